/*
 * Wraps a Hashtable of dropdown keys and labels with a Vector that fixes the keys' display order,
 * and renders the entries as HTML option elements. Every put and remove keeps that Vector in step
 * with the table, while the move methods reorder only the Vector and treat entries whose text
 * starts with SECTION as group headers. A SORTORDER put, or setSortOrder, decides whether getList
 * and getDropdown walk the Vector, the keys or the values. keys() itself returns the Vector, so
 * anything enumerating keys follows load order. Translations are parallel DropdownHashtables, one
 * per language, matched to this one by position in their load orders.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The dropdown hashtable keeps its keys in an explicit load order besides the
 * usual key and value sortings.
 * This is suitable for dropdown boxes where alphabetical ordering isn't best.
 */
public class DropdownHashtable extends Hashtable implements Cloneable
{
    /**
     * Sort modes for mSortOrder, compared by value in getList and getDropdown: VALUE walks the
     * labels through a SortedEnumeration, KEY the keys, and LOAD the load-order Vector.
     */
    public static int VALUE = 0;
    public static int KEY = 1;
    public static int LOAD = 2;

    /**
     * Keys in display order; put, remove and the move methods keep it in step with the table, and
     * keys() hands out its elements.
     */
    private Vector mLoadOrder = new Vector();
    /**
     * Per-language translation tables, stays null until the first setTranslation call.
     */
    private Hashtable mTranslations = null;
    /**
     * Listing mode; a put of SORTORDER sets it instead of storing an entry.
     */
    private int mSortOrder = KEY;
    private boolean mHideVals = false;

    /**
     * hideVals will make sure that getDropdown will only print out keys,
     * and makes getList return keys as well.
     */
    public void hideVals(boolean val)
    {
        mHideVals = val;
    }
    
    public Object put(Object key, Object val)
    {
    	// With no anchor key, an existing key keeps its place and a new key goes to the end.
    	return put(key, val, null);
    }

    public Object put(Object key, Object val, Object orig)
    {
        Object ret = null;
        // The slot is read before the key is removed below, so reinserting at it keeps a present
        // key where it was. When orig is present, its slot is used instead: a new key with orig at
        // index 3 lands at 3, just ahead of orig.
        int index = mLoadOrder.indexOf(key);
        if (orig != null && mLoadOrder.indexOf(orig) >= 0)
        {
        	index = mLoadOrder.indexOf(orig);
        }

        while (mLoadOrder.removeElement(key));

        // Every copy of the key has just left the load order; dropping the table entry as well
        // means a SORTORDER put leaves neither behind, since it is not reinserted.
        super.remove(key);
        // SORTORDER is a control key, not an entry: it is skipped here and only sets mSortOrder
        // below, so ret stays null for it.
        if (!"SORTORDER".equals(key))
        {
	    	// After the removal the saved slot is at most the new size, so insertElementAt stays
	    	// within the Vector.
	    	if (index >= 0)
	    	{
	    		mLoadOrder.insertElementAt(key, index);
	    	}
	    	else
	    	{
	    		mLoadOrder.addElement(key);
	    	}
        	ret = super.put(key, val);
        }

        try
        {
            if ("SORTORDER".equals(key))
            {
                // A String such as "2" is parsed, selecting LOAD; any other value must be an
                // Integer. A bad value goes to ExceptionHandler and leaves mSortOrder unchanged.
                if (val instanceof String)
                {
                    mSortOrder = Integer.parseInt((String) val);
                }
                else
                {
                    mSortOrder = ((Integer) val).intValue();
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandler.handleException(e);
        }
        
        return ret;
    }

    public Object remove(Object key)
    {
        while (mLoadOrder.removeElement(key));
        // Every copy is dropped from the load order first, so the key leaves LOAD listings even if
        // the table never held it.
        return super.remove(key);
    }

    public void moveup(Object key)
    {
	// Starts at 1 because the first entry has nothing above it; a first or absent key is left
	// alone, and only the first match trades places with its predecessor.
	for (int c = 1; c < mLoadOrder.size(); c++)
	{
	    if (mLoadOrder.elementAt(c).equals(key))
	    {
		Object temp = mLoadOrder.elementAt(c - 1);
		mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c - 1);
		mLoadOrder.setElementAt(temp, c);
		return;
	    }
	}
    }

    public void movedown(Object key)
    {
	// Stops before the last entry, which cannot move down; otherwise the key trades places with
	// its successor.
	for (int c = 0; c < mLoadOrder.size() - 1; c++)
	{
	    if (mLoadOrder.elementAt(c).equals(key))
	    {
		Object temp = mLoadOrder.elementAt(c + 1);
		mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c + 1);
		mLoadOrder.setElementAt(temp, c);
		return;
	    }
	}
    }

    public void movetop(Object key)
    {
	// Only the first copy of the key is moved; an absent key is ignored.
	int index = mLoadOrder.indexOf(key);
	if (index >= 0)
	{
		Object temp = mLoadOrder.elementAt(index);
		mLoadOrder.removeElementAt(index);
		mLoadOrder.insertElementAt(temp, 0);
	}
    }

    public void movebottom(Object key)
    {
	int index = mLoadOrder.indexOf(key);
	if (index >= 0)
	{
		Object temp = mLoadOrder.elementAt(index);
		mLoadOrder.removeElementAt(index);
		mLoadOrder.addElement(temp);
	}
    }

    public void movepos(Object key, int pos)
    {
    	// pos is clamped to 0..size, counted before the key is taken out; the key then ends up at
    	// that index of the shortened Vector.
    	if (pos < 0)
    	{
    		pos = 0;
    	}
    	if (pos > mLoadOrder.size())
    	{
    		pos = mLoadOrder.size();
    	}
	    int index = mLoadOrder.indexOf(key);
	    if (index >= 0)
	    {
			Object temp = mLoadOrder.elementAt(index);
			mLoadOrder.removeElementAt(index);
			mLoadOrder.insertElementAt(temp, pos);
	    }
    }


    /**
     * Moves the key to the top of a section. From inside a section it climbs to just under that
     * section's header; from directly under a header it first hops over it and then climbs to the
     * top of the section above. For [SECTION1, a, b, SECTION2, c, d], moving d gives [SECTION1, a,
     * b, SECTION2, d, c], and moving it again gives [SECTION1, d, a, b, SECTION2, c].
     */
    public void moveupSection(Object key)
    {
        for (int c = 1; c < mLoadOrder.size(); c++)
        {
            if (mLoadOrder.elementAt(c).equals(key))
            {
                // The neighbour is held as a String, so each entry stepped over is written back in
                // its string form.
                String temp = "" + mLoadOrder.elementAt(c - 1);
                if (temp.toString().indexOf("SECTION") == 0)
                {
                    mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c - 1);
                    mLoadOrder.setElementAt(temp, c);
                    // c follows the key, which now sits one slot higher.
                    c--;
                }
                try
                {
                    // Reading index -1 throws once the key has reached the top, and the move ends
                    // there.
                    temp = "" + mLoadOrder.elementAt(c - 1);
                }
                catch (Exception e)
                {
                    break;
                }
                // Each pass swaps the key up one slot until the entry above starts with SECTION or
                // the start of the Vector is reached.
                while (temp.indexOf("SECTION") != 0)
                {
                    mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c - 1);
                    mLoadOrder.setElementAt(temp, c);
                    try
                    {
                        temp = "" + mLoadOrder.elementAt(--c - 1);
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Moves the key to just below the next SECTION entry. It first steps down one slot and stops
     * if that passed a header; otherwise it keeps sinking to the next header and hops over it. For
     * [SECTION1, a, b, SECTION2, c], moving a gives [SECTION1, b, SECTION2, a, c]. With no later
     * header, the key sinks to the end of the Vector.
     */
    public void movedownSection(Object key)
    {
        for (int c = 0; c < (mLoadOrder.size() - 1); c++)
        {
            if (mLoadOrder.elementAt(c).equals(key))
            {
                String temp = "" + mLoadOrder.elementAt(c + 1);
                mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c + 1);
                mLoadOrder.setElementAt(temp, c);
                if (temp.toString().indexOf("SECTION") == 0)
                {
                    return;
                }
                try
                {
                    // c advances to the key's new slot; reading past the end throws, which ends
                    // the move with the key last.
                    temp = "" + mLoadOrder.elementAt(++c + 1);
                }
                catch (Exception e)
                {
                    break;
                }
                while (temp.indexOf("SECTION") != 0)
                {
                    mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c + 1);
                    mLoadOrder.setElementAt(temp, c);
                    try
                    {
                        temp = "" + mLoadOrder.elementAt(++c + 1);
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                }
                // The loop ends either on a header or at the end of the Vector; only the header
                // case takes this final swap past it.
                if (temp.indexOf("SECTION") == 0)
                {
                    mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c + 1);
                    mLoadOrder.setElementAt(temp, c);
                }
                return;
            }
        }
    }

    /**
     * Swaps the key with the entry above unless that entry is NUMBLANKS or NUMSECTIONS, which the
     * key never passes. The result is true only when the entry just passed is a numeric field id
     * whose control value is HIDDEN while showHidden is false, or which AdminFieldOrder reports as
     * a disabled default field. A non-numeric neighbour fails the Integer parse and gives false
     * after the swap.
     */
    public boolean moveupNoHidden(Vector groups, Hashtable fieldControl, Object key, boolean showHidden, Request req)
    {
        for (int c = 1; c < mLoadOrder.size(); c++)
        {
            if (mLoadOrder.elementAt(c).equals(key))
            {
                Object temp = mLoadOrder.elementAt(c - 1);
                if (("" + temp).equals("NUMBLANKS") ||
                    ("" + temp).equals("NUMSECTIONS"))
                {
                    return false;
                }

                mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c - 1);
                mLoadOrder.setElementAt(temp, c);
                try
                {
                    Integer id = new Integer("" + temp);
                    String val = NewBug.controlVal(req, id.intValue(), groups, fieldControl, null, false);
		    if ((!showHidden && val != null && val.equals(AdminFieldControl.HIDDEN)) ||
			AdminFieldOrder.defaultFieldDisabled(ContextManager.getGlobalProperties(req), id))
                    {
                        return true;
                    }
                    
                    return false;
                }
                catch (Exception e)
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Same rules as moveupNoHidden, but the swap is with the entry below; a last or absent key
     * gives false with no change.
     */
    public boolean movedownNoHidden(Vector groups, Hashtable fieldControl, Object key, boolean showHidden, Request req)
    {
	for (int c = 0; c < mLoadOrder.size() - 1; c++)
        {
            if (mLoadOrder.elementAt(c).equals(key))
            {
                Object temp = mLoadOrder.elementAt(c + 1);
                if (("" + temp).equals("NUMBLANKS") ||
                    ("" + temp).equals("NUMSECTIONS"))
                {
                    return false;
                }

                mLoadOrder.setElementAt(mLoadOrder.elementAt(c), c + 1);
                mLoadOrder.setElementAt(temp, c);
                try
                {
                    Integer id = new Integer("" + temp);
                    
                    String val = NewBug.controlVal(req, id.intValue(), groups, fieldControl, null, false);
		    if ((!showHidden && val != null && val.equals(AdminFieldControl.HIDDEN)) ||
			AdminFieldOrder.defaultFieldDisabled(ContextManager.getGlobalProperties(req), id))
                    {
                        return true;
                    }
                    
                    return false;
                }
                catch (Exception e)
                {
                    return false;
                }
            }
        }
	return false;
    }

    /**
     * Returns the load-order index of the first SECTION entry whose label, after
     * HttpHandler.subst, equals section, or -1 if there is none. Entries are cast to String, so
     * this needs String keys.
     */
    public int getSectionPosition(String section)
    {
        String sectionKey = null;
        Iterator itr = mLoadOrder.iterator();
        int position = 0;

        while (itr.hasNext())
        {
            String next = (String) itr.next();
            if (next.startsWith("SECTION"))
            {
                String key = (String) super.get(next);
                if (HttpHandler.subst(key, null, null).equals(section))
                {
                    sectionKey = key;
                    return position;
                }
            }
            position++;
        }
        
        return -1;
    }
    
    /**
     * This move a field to a position in the field order which is inside
     * a specific section
     * <p>
     * @param section the section to move to
     * @param id the field id to move
     */
    public void moveToSection(String section, String id)
    {
        int position = getSectionPosition(section);
        if (position >= 0)
        {
            // skip the section entry, then find the end of the section
            position++;
            // The scan stops at the next SECTION or TAB entry, or at the size, so position ends
            // just past the section's last field.
            while (position < mLoadOrder.size())
            {
                String next = (String) mLoadOrder.elementAt(position);
                if (next.startsWith("SECTION") || next.startsWith("TAB"))
                {
                    break;
                }
                position++;
            }
            
            // Read before inserting, because the new copy is added first and the old one is
            // removed after. Example: for [SECTION1, a, SECTION2, b], moving b into SECTION1
            // inserts at 2, which shifts the old b from 3 to 4, and index 4 is then removed.
            int oldindex = mLoadOrder.indexOf(id); 
            if (position < mLoadOrder.size())
            {
                mLoadOrder.insertElementAt(id, position);
                // the old entry shifted if it was at or after the insert position
                if (oldindex >= position)
                {
                    oldindex++;
                }
            }
            else
            {
                // When appending, the old index lies before the new copy and needs no shift.
                mLoadOrder.addElement(id);
            }
            mLoadOrder.removeElementAt(oldindex);
        }
    }

    /**
     * This method should not be used for general puts.
     * <p>
     * Puts a custom field just before the CUSTOM entry in the load order,
     * unless the key is already present.
     */
    public void putCustom(String key, String name)
    {
        // A key already in the load order is left unchanged, label included.
        int index = mLoadOrder.indexOf(key);
        if (index >= 0)
            return;
        // super.put skips put's SORTORDER handling and load-order upkeep, so the Vector is updated
        // by hand on the next lines.
        super.put(key, name);
        index = mLoadOrder.indexOf("CUSTOM");
        mLoadOrder.insertElementAt(key, index);
    }

    public void replaceCustom(String oldKey, String key, String name)
    {
        int index = mLoadOrder.indexOf(oldKey);
        if (index == -1)
            return;
        
        super.remove(oldKey);
        super.put(key, name);
        // The new key takes oldKey's slot: inserting at index pushes oldKey to index + 1, and that
        // entry is then removed.
        mLoadOrder.insertElementAt(key, index);
        mLoadOrder.removeElementAt(index + 1);
    }

    public Vector getLoadOrder()
    {
        // Returns the live Vector, not a copy, so changes made through it reorder this table.
        return mLoadOrder;
    }
    
    public int getSortOrder()
    {
        return mSortOrder;
    }

    public void setSortOrder(int order)
    {
        mSortOrder = order;
    }

    /**
     * Moves the given keys to the end of the load order, in the given order.
     * Omitted keys keep their existing order in front of them.
     */
    public void reorder(Object[] keys)
    {
	// remove clears each key's slot, so the following put appends it; the keys are pushed to the
	// end one by one, in array order.
	for (int c = 0; c < keys.length; c++)
	{
	    Object key = keys[c];
	    Object val = remove(key);
	    put(key, val);
	}
    }

    /**
     * Builds the option element for one key and value of the dropdown.
     */
    public String getString(Object key, Object val, String in, Vector ids, Vector set)
    {
        // Control keys and translation keys never become options.
        if (key.equals("SORTORDER") ||
        	key.toString().startsWith("FIT_TRANSLATION: ")  )
            return "";        

        // Should this key be included in the dropdown?
        if (set != null)
        {
            if (!set.contains(key))
                return "";
        }

        StringBuffer ret = new StringBuffer("");

        // Quotes and angle brackets in the key become entities so the key cannot close the value
        // attribute or open a tag; for example, a"b becomes a&quot;b.
        String fixKey = Util.replaceString(Util.replaceString(Util.replaceString(key.toString(), "\"", "&quot;"), "<", "&lt;"), ">", "&gt;");
        ret.append("<option value=\"" + fixKey + "\"");
        // Is this key selected?
        // the value is compared as well as the key.
        if (key.equals(in) || (ids != null && ids.contains(key)) ||
                val.equals(in) || (ids != null && ids.contains(val)))
        {
            ret.append(" selected");
        }
        // The label gets the same escaping before it becomes the option text.
        val = Util.replaceString(Util.replaceString(Util.replaceString(val.toString(), "\"", "&quot;"), "<", "&lt;"), ">", "&gt;");
        ret.append(">" + val + "</option>\n");
        return ret.toString();
    }

    public String firstElement()
    {
        String fe = null;
        // Returns null when the load order is empty; the first key is cast to String.
        if (mLoadOrder != null && mLoadOrder.size() > 0)
        {
            fe = (String) mLoadOrder.firstElement();
        }
        return fe;
    }
    
    public Enumeration keys()
    {
        // Overrides Hashtable.keys to follow load order; the table's own keys are reached through
        // super.keys(), which the sorting code uses.
        return mLoadOrder.elements();
    }

    public Enumeration getKeysForList(Vector set)
    {
        return getKeysForList(set, false);
    }
    
    public Enumeration getKeysForList(Vector set, boolean sortByElements)
    {
        // Maps each label from getList back to a key by a linear scan of the load order. It takes
        // the first key whose value equals the label, or the key equal to the label when values
        // are hidden. A label with no match yields a null entry, and a label shared by several
        // keys always maps to the first of them.
        Enumeration list = getList(set, sortByElements);
        Vector keysForList = new Vector();
        
        while (list.hasMoreElements())
        {
            Object label = list.nextElement();
            Object key = null;
            Enumeration k = keys();
            while (k.hasMoreElements())
            {
                Object nextKey = k.nextElement();
                // If hiding values we'd expect to find the label and the key are the same
                if (mHideVals && nextKey.equals(label) ||
                        !mHideVals && get(nextKey).equals(label))
                {
                    key = nextKey;
                    break;
                }
            }
            keysForList.addElement(key);
        }
        
        return keysForList.elements();
    }

    public Enumeration getList(Vector set)
    {
        return getList(set, false);
    }
    
    public Enumeration getList(Vector set, boolean sortByElements)
    {
        Vector list = new Vector();
        Enumeration e = null;
        // The source is the load order in LOAD mode, the keys in KEY mode unless sortByElements is
        // set, and the values otherwise; set is tested against whatever this source yields.
        if (mSortOrder == LOAD)
        {
            e = mLoadOrder.elements();
        }
        else
        {
            if ((mSortOrder == KEY) && !sortByElements)
            {
                e = new SortedEnumeration(super.keys());
            }
            else
            {
                e = new SortedEnumeration(super.elements());
            }
        }
    
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            // Should this key be included?
            if (set != null && !set.contains(key))
                continue;

            // With sortByElements or hidden values the item is kept as enumerated: a key in LOAD
            // and KEY modes, a value otherwise.
            if (sortByElements ||
                mHideVals)
            {
                list.addElement(key);
                continue;
            }
                
            // In VALUE mode the item is a value, so the first key found holding it is looked up,
            // and get then returns that same value.
            if (mSortOrder == VALUE)
            {
                Object actualKey = null;
                Enumeration k = super.keys();
                while (k.hasMoreElements())
                {
                    Object tempKey = k.nextElement();
                    if (super.get(tempKey).equals(key))
                    {
                        key = tempKey;
                        break;
                    }
                }
            }
            
            // The entry for an empty key goes to the front; for example, a blank choice keyed by
            // "" leads the list whatever the sort order.
            if (key.toString().length() == 0)
            {
                list.insertElementAt(get(key), 0);
                continue;
            }

            list.addElement(get(key));
        }
        return list.elements();
    }

    public String getDropdown(String in)
    {
        // Defaults: add a missing selection, no sorting by values, no translation.
        return getDropdown(in, null, null, true);
    }    
    
    public String getDropdown(String in, Vector ids, Vector set)
    {
    	return getDropdown(in, ids, set, true);
    }

    public String getDropdown(String in, Vector ids, Vector set, boolean bAddMissing)
    {
        return getDropdown(in, ids, set, bAddMissing, false);
    }
    
    public String getDropdown(String in, Vector ids, Vector set, boolean bAddMissing, boolean sortByElements)
    {
    	return getDropdown(in, ids, set, bAddMissing, sortByElements, null);
    }
    
    public String getDropdown(String in, Vector ids, Vector set, boolean bAddMissing, boolean sortByElements, DropdownHashtable dhTrans)
    {
        StringBuffer ret = new StringBuffer("");
        boolean added = false;
        
        // Makes sure the selected value appears. It joins the caller's set, which this changes,
        // and when it is not yet a key it is stored as in to in for this call only. An empty value
        // or the marker gdhOverride skips this step.
        if (bAddMissing &&
        	in != null && !in.equals("") && !in.equals("gdhOverride"))
        {
            if (set != null)
            {
                set.addElement(in);
            }
            // Add the missing value for this dropdown; it is removed again at the end.
            if (get(in) == null)
            {
                put(in, in);
                added = true;
            }
        }

        // Options follow the load order. With dhTrans, the label for the key at index i is the key
        // at index i of dhTrans's load order, when that key is non-empty.
        if (mSortOrder == LOAD)
        {
            Enumeration e = mLoadOrder.elements();
            while (e.hasMoreElements())
            {
                Object key = e.nextElement();
                Object value = get(key);
                if (mHideVals)
                {
                    value = key;
                }
                if (dhTrans != null)
                {
                	int index = mLoadOrder.indexOf(key);
                	if (index >= 0 && index < dhTrans.size())
                	{
                		String val = (String)dhTrans.mLoadOrder.elementAt(index);
        				if (val != null && val.length() > 0)
        				{
        					value = val;
        				}
        			}
                	// Selected ids are mapped the same positional way, so they match the
                	// translated labels that getString compares.
                	if (ids != null)
                	{
                		Vector transIds = new Vector();
                		for (int i = 0; i < ids.size(); i++)
                		{
	                		String nxt = (String) ids.elementAt(i);
                			index = mLoadOrder.indexOf(nxt);
		                	if (index >= 0 && index < dhTrans.size())
		                	{
		                		String val = (String)dhTrans.mLoadOrder.elementAt(index);
		        				if (val != null && val.length() > 0)
		        				{
		        					nxt = val;
		        				}
		        			}
		        			transIds.add(nxt);
		        		}
	                	ids = transIds;
                	}
                }
                ret.append(getString(key, value, in, ids, set));
            }
        }
        else
        {
            if (mSortOrder == KEY && !sortByElements)
            {
                if (dhTrans != null)
                {
	                // Options follow dhTrans's keys through a SortedEnumeration; each translated
	                // label finds this table's key by sharing its position in the two load orders.
	                Enumeration e = new SortedEnumeration(dhTrans.keys());
	                while (e.hasMoreElements())
	                {
	                    Object val = e.nextElement();
	                    int index = dhTrans.mLoadOrder.indexOf(val);
	                	// The bound uses this table's entry count, so a position at or past it
	                	// yields no option.
	                	if (index >= 0 && index < size())
	                	{
	                		Object key = mLoadOrder.elementAt(index);
				            if (mHideVals)
				            {
				                val = key;
				            }
		                    ret.append(getString(key, val, in, ids, set));
		                }
	                }
	            }
	            else
	            {
	                // Keys come from super.keys(), the table's own keys, not the load order.
	                Enumeration e = new SortedEnumeration(super.keys());
	                while (e.hasMoreElements())
	                {
	                    Object key = e.nextElement();
	                    Object val = get(key);
	                    if (mHideVals)
	                    {
	                        val = key;
	                    }
	                    ret.append(getString(key, val, in, ids, set));
	                }
	            }
            }
            else
            {
                Enumeration e = new SortedEnumeration(super.elements());
                while (e.hasMoreElements())
                {
                    Object val = e.nextElement();
                    Object key = null;
                    // Linear search for the key holding this value
                    Enumeration k = super.keys();
                    while (k.hasMoreElements())
                    {
                        Object tempKey = k.nextElement();
                        if (super.get(tempKey).equals(val))
                        {
                            key = tempKey;
                        }
                    }
                    if (mHideVals)
                    {
                        val = key;
                    }
                    ret.append(getString(key, val, in, ids, set));
                }
            }
        }
        
        if (added)
        {
            // The temporary entry added at the start is removed, which restores the table; the
            // caller's set keeps the added value.
            remove(in);
        }
        
        return ret.toString();
    }

    public Object clone()
    {
        // super.clone copies the table. The load order and the translation map get their own
        // copies, so reordering the clone leaves this one alone, but the translation tables inside
        // are shared.
        DropdownHashtable ret = (DropdownHashtable) super.clone();
        ret.mLoadOrder = (Vector) mLoadOrder.clone();
        if (mTranslations != null)
        {
        	ret.mTranslations = (Hashtable) mTranslations.clone();
        }
        return ret;
    }

	public DropdownHashtable getTranslation(String lang)
	{
		// Returns null when no translations were set or none exists for lang.
		if (mTranslations != null)
		{
			return (DropdownHashtable) mTranslations.get(lang);
		}
		return null;
	}

	public void setTranslation(String lang, DropdownHashtable dh)
	{
		if (mTranslations == null)
		{
			mTranslations = new Hashtable();
		}
		mTranslations.put(lang, dh);
	}

	public Hashtable getTranslations()
	{
		return mTranslations;
	}
	
	public void clearLoadOrder()
	{
		// Only the order is reset. The table entries stay, so get still finds them, while keys()
		// and LOAD listings are empty until keys are put again.
		mLoadOrder = new Vector();
	}
}
