package com.other;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/******************************************************************************
*
*	Description
*
*		A FilenameFilter class. Only files whose name matches an entry or whose extension matches
*		an entry in the list will be returned.
*
*	Notes
*
*   To match an extension, make sure the first character of the entry is a dot.
******************************************************************************/
public class FileNameFilter implements FilenameFilter {

    // Fields
	public	Vector			entryList;
	public Hashtable		entryMap;
	public boolean			exclude	=	false;
  public boolean      prefixMatch = false;
		
	/**************************************************************************
	 * Checks a name without a directory.
	 * 
	 */
	public boolean acceptName (String name) {
		// No directory is passed; accept never reads dir, so only the name decides.
		return accept(null,name);
	}
	
    /**
     * Entries come from entryList when set, else from entryMap keys; with neither, every name is
     * rejected whatever exclude says. The first matching entry returns !exclude, and no match
     * returns exclude.
     */
    public boolean accept(File dir, String name) {
    	Enumeration e = null;
    	if ( entryList != null ) {
    		e = entryList.elements();    		
    	} else if ( entryMap != null ) {
    		e = entryMap.keys();
    	} else {
    		return false;
    	}
    	while ( e.hasMoreElements() ) {
    		String entry = (String)e.nextElement();
    		// An entry starting with a dot is matched as a suffix in every mode, e.g. ".txt"
    		// accepts "a.txt".
    		if ( entry.charAt(0) == '.' && name.endsWith(entry) ) {
	           	return (!exclude);
	        }
	        // Other entries need the whole name to be equal, or only a leading match when
	        // prefixMatch is set, e.g. "log" accepts "log1".
	        if ( prefixMatch ) {
                if ( name.startsWith(entry)) {
                    return (!exclude);
                }
            }
    		 else if ( name.equals(entry) ) {
  				return (!exclude);
    		 }
    	}    	
        return exclude;
    }

	/**
	 * New entries go to the map once one is set; otherwise they go to a list that is created on
	 * first use.
	 */
	public void addEntry (String entry) {
		if (entryMap != null)  {
			entryMap.put(entry,"1");
		} else {
			if ( entryList == null ) {
				entryList	=	new Vector ();
			}
			entryList.addElement (entry);
		}
	}

	public void setEntryList (Vector list) {
		entryList	=	list;
	}

	public void setEntryMap (Hashtable map) {
		entryMap	=	map;
	}

	public void setExclude (boolean exclude) {
		this.exclude	=	exclude;
	}

public void setPrefixMatch(boolean prefixMatch) {
    this.prefixMatch = prefixMatch;
}
}
