package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Hashtable that also keeps its keys in a separate order vector. keys() follows that order. The
 * entry under "SORTORDER" is never stored as data; it only sets the sort mode.
 */
public class OrderedHashtable extends Hashtable implements Cloneable {
    public static int SORT_BY_VALUE = 0;
    public static int SORT_BY_KEY = 1;
    public static int SORT_CUSTOM = 2;
    /**
     * Every stored key should appear exactly once in order. Only putBefore, remove,
     * putBeforeCustom and replaceKey keep the table and this vector in step; the move methods only
     * reorder it.
     */
    private Vector order = new Vector();
    private int sortMode = SORT_BY_KEY;
    private boolean keysAsValues = false;
    
    /*
     * If set to true, the collection will display the keys
     * as the value fields in the option lists, rather than
     * the values field.
     */
    public void setKeysAsValues(boolean keysAsValues) {
        this.keysAsValues = keysAsValues;
    }
    
    public Object put(Object key, Object value) {
        return putBefore (key, value, null);
    }

    /**
     * Inserts key just before k when k is present. Otherwise a key that already exists keeps its
     * old position, and a new key goes at the end.
     */
    public Object putBefore(Object key, Object value, Object k) {
        Object return_value = null;
        // The old position is taken before the key is removed. The later insert at that index then
        // puts the key back in the same slot.
        int index = order.indexOf(key);
        if (k != null && order.indexOf(k) >= 0)
            index = order.indexOf(k) - ((index >= 0 && index < order.indexOf(k)) ? 1 : 0);

        // Every copy of the key is removed from order, so no duplicates are left.
        while (order.removeElement(key)) {}
        super.remove(key);
        if (!"SORTORDER".equals(key)) {
            if (index >= 0)
                order.insertElementAt(key, index);
            else
                order.addElement(key);
            return_value = super.put(key, value);
        }
        
        try {
            if ("SORTORDER".equals(key)) {
                // The value may be a String such as "2" or an Integer. Anything else is passed to
                // the exception handler, and the sort mode stays as it was.
                if (value instanceof String) 
                    sortMode = Integer.parseInt((String)value); 
                else
                    sortMode = ((Integer)value).intValue();
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        return return_value;
    }

    public Object remove(Object key) {
        while (order.removeElement(key)) {}
        return super.remove(key);
    }

    /**
     * Swaps the key with the one before it. The first key, or a key not in order, is left alone.
     */
    public void moveUp(Object skey) {
        for (int i = 1; i < order.size(); i++) {
            if ((order.elementAt(i)).equals(skey)) {
                Object old = order.elementAt(i - 1);
                order.setElementAt(order.elementAt(i), i - 1);
                order.setElementAt(old, i);
                break;
            }
        }
    }

    public void moveDown(Object skey) {
        for (int i = 0; i < order.size() - 1; i++) {
            if ((order.elementAt(i)).equals(skey)) {
                Object old = order.elementAt(i + 1);
                order.setElementAt(order.elementAt(i), i + 1);
                order.setElementAt(old, i);
                break;
            }
        }
    }

    public void moveToFirst(Object skey) {
        int index = order.indexOf(skey);
        if (index < 0) return;
        Object s = order.elementAt(index);
        order.removeElementAt(index);
        order.insertElementAt(s, 0);
    }

    public void moveToLast(Object skey) {
        int index = order.indexOf(skey);
        if (index < 0) return;
        Object s = order.elementAt(index);
        order.removeElementAt(index);
        order.addElement(s);
    }

    /**
     * This method pretty much just checks the range of i and passes it to the Vector
     * @param skey the key to move
     * @param where the destination index in the Vector
     */
    public void moveTo(Object skey, int where) {
        // An out-of-range target is clamped to 0..size-1. For example, moveTo(k, 99) with 5 keys
        // puts k last.
        if (where < 0)
            where = 0;
        if (where >= order.size())
            where=order.size() - 1;

        int index = order.indexOf(skey);
        if (index < 0) return;
        Object s = order.elementAt(index);
        order.removeElementAt(index);
        order.insertElementAt(s,where);
    }
    
    /**
     * Moves the key above the previous "SECTION..." marker, along with the rows between the key
     * and that marker. If the key directly follows a marker, it first swaps past it and then keeps
     * climbing up to the next marker. Reaching index 0 raises an exception, which ends the loop.
     */
    public void moveSectionUp(Object skey) {
        for (int i = 1; i < order.size(); i++) {
            if ((order.elementAt(i)).equals(skey)) {
                String section_name = order.elementAt(i - 1) + "";
                if (section_name.toString().indexOf("SECTION") == 0) {
                    //Move section
                    order.setElementAt(order.elementAt(i), i - 1);
                    order.setElementAt(section_name, i);
                    i--;
                }
                try {
                    section_name = order.elementAt(i - 1) + "";
                }
                catch (Exception e) {return;}
                while (section_name.toString().indexOf("SECTION") != 0) {
                    order.setElementAt(order.elementAt(i), i - 1);
                    order.setElementAt(section_name, i);
                    i--;
                    try {
                        section_name = order.elementAt(i - 1) + "";
                    }
                    catch (Exception e) {break;}
                }
                break;
            }
        }
    }

    /**
     * The mirror of moveSectionUp. The key moves down past the non-section rows below it and then
     * past the next "SECTION..." marker, and stops at the end of the vector.
     */
    public void moveSectionDown(Object skey) {
        for (int i = 0; i < order.size() - 1; i++) {
            if ((order.elementAt(i)).equals(skey)) {
                String section_name = order.elementAt(i + 1) + "";
                order.setElementAt(order.elementAt(i), i + 1);
                order.setElementAt(section_name, i);
                i++;
                if (section_name.toString().indexOf("SECTION") == 0)
                    break;
                try {
                    section_name = order.elementAt(i + 1) + "";
                }
                catch (Exception e) {
                    break;
                }
                while (section_name.toString().indexOf("SECTION") != 0) {
                    order.setElementAt(order.elementAt(i), i + 1);
                    order.setElementAt(section_name, i);
                    i++;
                    try {
                        section_name = order.elementAt(i + 1) + "";
                    }
                    catch (Exception e) {
                        break;
                    }
                }
                if ((section_name.toString().indexOf("SECTION") == 0)) {
                    //Move other section
                    order.setElementAt(order.elementAt(i), i + 1);
                    order.setElementAt(section_name, i);
                }
                break;
            }
        }
    }

    public boolean moveUpIfVisible(Vector product_list, Hashtable ht, Object skey, boolean ignoreOverride, Request r) {
        for (int i = 1; i < order.size(); i++) {
            if ((order.elementAt(i)).equals(skey)) {
                Object old = order.elementAt(i - 1);
                // NUMBLANKS and NUMSECTIONS rows are fixed in place, so no key may swap with them.
                if ((old + "").equals("NUMBLANKS") || (old + "").equals("NUMSECTIONS"))
                    return false;

                order.setElementAt(order.elementAt(i), i - 1);
                order.setElementAt(old, i);
                try {
                    // The swap has already happened. The return value only reports whether the
                    // displaced key is hidden or disabled. It is false when that key is not numeric, and
                    // false when the key is not in order at all.
                    Integer ot = new Integer(old + "");
                    String visible = NewBug.controlVal(r, ot.intValue(), product_list, ht, null, false);
                    if ((!ignoreOverride && visible != null && visible.equals(AdminFieldControl.HIDDEN)) || AdminFieldOrder.defaultFieldDisabled(ContextManager.getGlobalProperties(r), ot))
                        return true;
                    else {
                        String permission_level = "hidden";
                        return false;
                    }
                }
                catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    public boolean moveDownIfVisible(Vector product_list, Hashtable ht, Object skey, boolean ignoreOverride, Request r) {
        for (int i = 0; i < order.size() - 1; i++) {
            if ((order.elementAt(i)).equals(skey)) {
                Object old = order.elementAt(i + 1);
                if ((old + "").equals("NUMBLANKS") || (old + "").equals("NUMSECTIONS"))
                    return false;
                order.setElementAt(order.elementAt(i), i + 1);
                order.setElementAt(old, i);
                try {
                    Integer ot = new Integer(old + "");
                    String visible = NewBug.controlVal(r, ot.intValue(), product_list, ht, null, false);
                    if ((!ignoreOverride && visible != null && visible.equals(AdminFieldControl.HIDDEN)) || AdminFieldOrder.defaultFieldDisabled(ContextManager.getGlobalProperties(r), ot))
                        return true;
                    else {
                        return false;
                    }
                }
                catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    public void putBeforeCustom(String skey, String value) {
        // A key already present is left unchanged.
        if (order.indexOf(skey) >= 0)
            return;
        super.put(skey, value);
        // If there is no "CUSTOM" key, the index is -1 and the insert throws.
        int index = order.indexOf("CUSTOM");
        order.insertElementAt(skey, index);
    }

    public void replaceKey(String oldkey, String newkey, String value) {
        int index = order.indexOf(oldkey);
        if(index == -1) {
            return;
        }
        super.remove(oldkey);
        super.put(newkey, value);
        // The new key takes the old key's position in order.
        order.insertElementAt(newkey, index);
        order.removeElementAt(index + 1);
    }

    public Vector getOrder() {
        // This is the live vector, not a copy. Callers that change it change this table's order.
        return order;
    }

    public int getSortMode() {
        return sortMode;
    }
    
    public void setSortMode(int mode) {
        sortMode = mode;
    }
    
    public void moveEntriesToEnd(Object[] entries) {
        for (int i=0; i < entries.length; i++) {
            Object key = entries[i];
            // remove runs first, so put appends the key at the end of order.
            put(key,remove(key));
        }
    }
    
    /**
     * SORTORDER and keys outside a non-null allowed list produce no output. Keys and values are
     * HTML-escaped before they go into the HTML.
     */
    public String renderOptionHtml (Object key, Object value, String initial_ver, Vector v_initial, Vector allowed) {
        if (key.equals("SORTORDER"))
            return "";
        if ((allowed != null) && !allowed.contains(key))
            return "";
        StringBuffer out = new StringBuffer("");
        out.append("<option value=\"" + escapeHtml(key) + "\"");
        String dot = "";
        if (key.equals(initial_ver) || ((v_initial != null) && v_initial.contains(key)))
            out.append(" selected");
        out.append(">" + escapeHtml(value) + dot + "</option>\n");
        return out.toString();        
    }

    private static String escapeHtml(Object o) {
        String s = String.valueOf(o);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String getFirstKey() {
        String fKey = null;
        if ((order != null) && (order.size() > 0))
            fKey = (String)order.firstElement();
        return fKey;
    }
     
    public Enumeration keys() {
        return order.elements();
    }

    public Enumeration getKeysForValues(Vector v_values) {
        return getKeysForValuesOrdered(v_values, false);
    }

    /**
     * For each entry, the first key in display order that matches is used. Values that repeat all
     * map to that same key, and an entry with no match gives a null key.
     */
    public Enumeration getKeysForValuesOrdered(Vector v_values, boolean sortByValue) {
        Enumeration e = getOrderedEntries (v_values, sortByValue);
        Vector v_keys = new Vector();
        while (e.hasMoreElements()) {
            Object element = e.nextElement();
            Object key = null;
            for (Enumeration e2 = keys(); e2.hasMoreElements();) {
                Object o = e2.nextElement();
                //If we are treating keys as the values then we can guess the key by just comparing the same.            
                //Note that the get will be out of the HashTable contained in the OrderedMap.
                if ((keysAsValues && o.equals(element)) || (!keysAsValues && (get(o)).equals(element))) {
                    key = o;
                    break;
                }
            }
            v_keys.addElement(key);
        }
        return v_keys.elements();
    }     


    /**
     *  Detmine the next element of this option list, in the correct sort order.
     *  It depends on the sort_mode:
     *
     *  SORT_CUSTOM
     *  Enumeration is ordered based on the order Vector.
     *
     *  SORT_BY_VALUE
     *  If not returning values then everything has to be done with the values.
     *  Just get the elements of these values and sort them.
     *  Return either those values, or the keys that were used to get them.
     *
     *  SORT_BY_KEY
     *  If not wanting the values at the end then just sort the keys and go with it.
     *      
     * @return Enumeration that is ordered based on the selected sort mode.
     */
    public Enumeration getOrderedEntries (Vector v_values) {
        return getOrderedEntries(v_values, false);
    }
    
    public Enumeration getOrderedEntries (Vector v_values, boolean withValues) {
        Vector v_ords = new Vector();
        Object key = null;

        Enumeration ordElements = order.elements();
        Enumeration vals;
        if (sortMode == SORT_CUSTOM) {
            vals = ordElements;
        }   			
        else if (sortMode == SORT_BY_KEY && !withValues) {
            // Only SORT_BY_KEY without withValues sorts keys. Every other mode sorts the values.
            // The keys and values from super are in hash order until they are sorted.
            vals = new SortedEnumeration(super.keys());
        }
        else {
            vals = new SortedEnumeration(super.elements());
        } 
        while (vals.hasMoreElements()) {
            Object el = vals.nextElement();

            if ((v_values == null) || v_values.contains(el)) {
                if (withValues) {
                    v_ords.addElement((sortMode == SORT_CUSTOM && !keysAsValues) ? get(el) : el);
                }
                else if (keysAsValues) {
                        v_ords.addElement(el);
                }
                else {
                    if (sortMode == SORT_BY_VALUE) {
                        key = null;
                        for (Enumeration e2 = super.keys(); e2.hasMoreElements();) {
                            Object o = e2.nextElement();
                            if ((super.get(o)).equals(el)) {
                                key = o;
                                break;
                            }
                        }
                        // Keep the value itself when no key maps to it
                        if (key != null)
                            el = key;
                    }
                    // get is called on a key here, which yields the value, so the result holds
                    // values in sorted order.
                    v_ords.addElement(get(el)); 
                }
            }
        }

        return v_ords.elements();
    }

    /**
     * Return HTML for the options screen.
     * Use the sort order defined by the calling collection.
     * Use the specified element as the default 'selected' value.
     *
     * @return String HTML representing the options menu.
     */
	public String getOptionsHtml( String initial_ver ) {
        return getOptionsHtmlAdding(initial_ver, null, null, true);
    }
    
    /**
     * Return HTML for the options screen.
     * Use the sort order defined by the calling collection.
     * Use the specified element as the default 'selected' value.
     * Select all the elements that are scpecified,
     * The target array can be used to limit which elements are listed.
     *
     */
	public String getOptionsHtmlSelected( String initial_ver, Vector v_initial, Vector allowed ) {
        return getOptionsHtmlAdding(initial_ver, v_initial, allowed, true);
    }

    /**
     * addOverride tells us if we want to set the initial obj that was passed in as
     * an entry in the list.
     * When this data is put into the list, then we need to get rid of it right after.
     * this flag is used to protect us against putting it in and forgetting to remove it later.
     */
	public String getOptionsHtmlAdding( String initial_ver, Vector v_initial, Vector allowed, boolean addOverride ) { 
        return buildOptionsHtml(initial_ver, v_initial, allowed, addOverride, false);
    }
    
    public String buildOptionsHtml( String initial_ver, Vector v_initial, Vector allowed, boolean addOverride, boolean sortByValue ) {
        StringBuffer buff = new StringBuffer("");
        boolean readdInitial = false;

        // A selected value that is missing from the table is added for the length of this render
        // so that it shows as an option. If allowed is given, initial_ver is added to it for good.
        if ((addOverride) && (initial_ver != null) && !initial_ver.equals("") && !initial_ver.equals("gdhOverride")) {
            if (allowed != null)
                allowed.addElement(initial_ver);    
            if (get(initial_ver) == null) {
                this.put (initial_ver, initial_ver);
                readdInitial = true;
            }
        }
        if (sortMode == SORT_CUSTOM) {
            Enumeration e = order.elements();
            while (e.hasMoreElements()) {
                Object eltKey = e.nextElement();
                Object eltValue = get(eltKey);
                if (keysAsValues)
                    eltValue = eltKey;
                buff.append(renderOptionHtml(eltKey,eltValue,initial_ver,v_initial,allowed));
            }
        }
		else if (sortMode == SORT_BY_KEY && !sortByValue) {
            Enumeration e = new SortedEnumeration(super.keys());
            while(e.hasMoreElements()) {
                Object eltKey = e.nextElement();
                Object eltValue = get(eltKey);
                if (keysAsValues)
                    eltValue = eltKey;
                buff.append(renderOptionHtml(eltKey,eltValue,initial_ver,v_initial,allowed));
            }
        }
        else {
            Enumeration e = new SortedEnumeration(super.elements());
            while(e.hasMoreElements()) {
                Object eltValue = e.nextElement();
                //Get the key for this value
                Object eltKey = null;
                for (Enumeration e2 = super.keys(); e2.hasMoreElements();) {
                    Object anEltKey = e2.nextElement();
                    // There is no break, so the last matching key wins. Values that appear more
                    // than once each render with that same key.
                    if (super.get(anEltKey).equals(eltValue)) 
                        eltKey = anEltKey;
                }
                if (keysAsValues) 
                    eltValue = eltKey;
                buff.append(renderOptionHtml(eltKey,eltValue,initial_ver,v_initial,allowed));
            }			
        }
        //Now remove the final element if necessary.
        if (readdInitial)
            remove(initial_ver);
		return buff.toString();
	} 

    public Object clone() {
         OrderedHashtable o2 = (OrderedHashtable) super.clone();
         // The order vector is copied so the clone can be reordered on its own. The keys and
         // values themselves are shared with the original.
         o2.order = (Vector) order.clone();
         return o2;
    }
}
