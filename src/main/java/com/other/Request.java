package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * mCurrent holds this request's attributes and mLongTerm the session's; lookups check mCurrent
 * first, so a current value hides a long-term one.
 */
public class Request{
    public Hashtable mCurrent;
    public Hashtable mLongTerm;
    public Hashtable mCookies;
    public Vector mHttpHeaders;
    public String mSessionId;
    /**
     * Constructor for an empty Request.
     */
    public Request(){
        mCurrent = new Hashtable();
        mLongTerm = new Hashtable();
        mHttpHeaders = new Vector();
        mCookies = new Hashtable();
        mSessionId = "";
    }
    /**
     * Seed the request with a set of hashtables.
     * The constructor without parameters and setting the data members is preferable.
     */
    public Request(Hashtable current, Hashtable longterm){
        // The given tables are used directly; with this constructor mCookies, mHttpHeaders and
        // mSessionId stay null.
        mCurrent = current;
        mLongTerm = longterm;
    }

    /**
     * Convenience method on the mCurrent and mLongTerm hashtables.
     */
    public String getAttribute( String aName){
        // Never returns null: a Hashtable holds no null values and the default is "".
        return getAttributeOrDefault( aName, "");
    }
    /**
     * Convenience method on the mCurrent and mLongTerm hashtables. Now returns a string representation of whatever is in there
     */
    public String getAttributeOrDefault( String aName, String aDefault){
    	// Returns null only when the name is absent from both tables and aDefault is null.
    	Object obj = getAttributeOrDefaultAsObject(aName, aDefault);
    	if (obj==null)
    		return null;
    	else
    		return obj.toString();
    }
    public Object getAttributeOrDefaultAsObject( String aName, Object aDefault){
        if (mCurrent.containsKey( aName))
            return mCurrent.get( aName);
        if (mLongTerm.containsKey( aName))
            return mLongTerm.get( aName);
        return aDefault;
    }    
    
    public Integer getAttributeAsInteger( String aName){
    	// Non-Integer values are parsed from their string form; an unparsable value throws
    	// NumberFormatException.
    	Object obj = getAttributeOrDefaultAsObject(aName, null);
    	if (obj==null)
    		return null;
    	else if (obj instanceof java.lang.Integer)
    		return (Integer)obj;
    	else
    		return Integer.valueOf(obj.toString());
    }
    
    public String[] getAttributes ( String aName) {
    	// A multi-valued attribute keeps all its values in a Vector under "INTERNALV:" plus the
    	// name, e.g. "INTERNALV:tag", alongside the plain key in mCurrent. Long-term values are
    	// always single, and null is returned when the name is absent.
    	String[] ret = null;
    	if (mCurrent.containsKey( aName)){
    		if(mCurrent.containsKey( "INTERNALV:" + aName)){
    			Vector v = (Vector)mCurrent.get( "INTERNALV:" + aName);
    			ret = new String[v.size()];
    			v.copyInto(ret);
    		}else{
    			ret = new String[1];
                ret[0] = mCurrent.get( aName).toString();
    		}
    	}else if (mLongTerm.containsKey( aName)){
    		ret = new String[1];
            ret[0] = mLongTerm.get( aName).toString();
    	}
    	return ret;
    }

	/**
     * Returns the multi-value vector for a current attribute, or the single value wrapped in a vector.
     * Only mCurrent is consulted; returns null when the attribute is absent.
     */ 
    public Vector getAttributesAsVector ( String aName) {
    	Vector ret = null;
    	if (mCurrent.containsKey( aName)){
    		if(mCurrent.containsKey( "INTERNALV:" + aName)){
    			// The stored Vector itself is returned, so changing it changes the request.
    			ret = (Vector)mCurrent.get( "INTERNALV:" + aName);    			
    		}else{    			 
                ret = new Vector();
                ret.addElement(mCurrent.get( aName));
    		}
    	}
    	return ret;
    }
    
    /**
     * Absent or non-numeric values give fallback; "abc", for example, returns fallback.
     */
    public int getAttributeAsInt( String key, int fallback){
        try{
            return Integer.parseInt( getAttribute( key));
        }catch ( Exception ex){
            return fallback;
        }
    }

    /**
     * Any non-empty value counts as checked, including "false" or "0".
     */
    public boolean getCheckboxValue( String key){
        String stringValue = getAttribute( key);
        if ((stringValue != null) && (stringValue.length() > 0))
            return (true);
        else
            return (false);
    }

    /**
     * The attribute with HTML markup characters escaped; NoQuotes also drops quotes.
     */
    public String getSafeAttribute( String aName){
        return getAttribute( aName).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    public String getSafeAttributeNoQuotes( String aName){
        return getSafeAttribute( aName).replace("\"", "").replace("'", "");
    }

    public String toString(){
        return "Request: " + mSessionId + "\n\tCurrent" + mCurrent.toString() + "\n\tLongTerm" + mLongTerm.toString() + "\n";
    }
}
