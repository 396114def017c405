/*
 * Lets members of selected groups edit the option lists of particular user fields.
 * checkSpecialAdminPermission intersects the group names in the global listFieldAdminGroups
 * property with the user's groups. getListAdminFields collects the field ids those groups may edit
 * from listFieldAdminGroup<name> properties, stored as the field id plus 100. process loads a
 * field's list as text on "edit" or writes the text back on "save". It then builds the select of
 * allowed fields, which always leaves out ids 1 to 28, and the field hierarchy table.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminListFieldMenu implements Action {
    public void process(Request req) {
        BugManager bm = ContextManager.getBugManager(req);

        Properties props = ContextManager.getGlobalProperties(0);
        //if user doesn't have this permission, display the error
        Vector adminGroups = checkSpecialAdminPermission(req, "listFieldAdminGroups");

        // An empty result means the property is missing or the user is in none of the listed
        // groups.
        if (adminGroups.isEmpty()) {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put ("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        if(req.mCurrent.get("edit")!=null) {
            //editing a field list; listField is the field id offset by 100
            try {
                // listField carries the field id plus 100, so "105" selects field 5.
                UserField uf = bm.getField(Double.parseDouble((String)req.mCurrent.get("listField"))-100);
                StringBuffer sb = new StringBuffer();
                // type 11 keeps its list in the '#'-separated custom class formula
                if(uf.mType == UserField.CUSTOM_TYPE) {
                    // The formula is assumed to have one leading character before the '#' list.
                    // Empty text throws, and the error goes to the exception log.
                    String[] vals = uf.mCustomClassFormula.substring(1).split("#");
                    for(int i=0; i<vals.length; i++) {
                        sb.append(vals[i]+"\n");
                    }
                } else {
                    // For other field types, each key of mList is put on its own line, in
                    // hashtable enumeration order.
                    Enumeration e = uf.mList.keys();
                    while(e.hasMoreElements()) {
                        sb.append((String)e.nextElement()+"\n");
                    }
                }
                req.mCurrent.put("mList", sb.toString());
                req.mCurrent.put("editing", uf.mName);
            } catch(Exception ex) {
                ExceptionHandler.handleException(ex);
                req.mCurrent.put("errorMessage","Error editing field. Check Exception Log for details.");
            }

        } else if(req.mCurrent.get("save")!=null) {
            try {
                // On save the field is found by the name placed in "editing" during the edit step,
                // not by id.
                String key = (String)req.mCurrent.get("editing");
                UserField uf = bm.getField(key);
                // Permission is checked against the allowed id list using the same offset: a field
                // with mId 7 must appear as "107".
                if(!Util.arraycontains(getListAdminFields(props, adminGroups), ""+(uf.mId+100))) {
                    req.mCurrent.put("page", "com.other.error");
                    req.mCurrent.put ("errorMessage", "<SUB sErrorNoPermission>");
                    return;
                }
                String listString =(String)req.mCurrent.get("mList");
                if(uf.mType == UserField.CUSTOM_TYPE) {
                    // The lines are passed to CheckMailSearch.substitute with "\r\n" and "#", and
                    // a '#' is prefixed so the edit step's substring(1) drops it again.
                    uf.mCustomClassFormula = "#"+CheckMailSearch.substitute(listString, "\r\n", "#");
                } else {
                    DropdownHashtable dh = new DropdownHashtable();
                    // StringTokenizer treats CR and LF each as a delimiter, so blank lines are
                    // dropped, and because each item is both key and value, duplicate lines
                    // collapse into one entry.
                    StringTokenizer toke = new StringTokenizer(listString, "\r\n");
                    while(toke.hasMoreElements()) {
                        String item = (String)toke.nextElement();
                        dh.put(item, item);
                    }
                    uf.mList = dh;
                }
                AdminField.storeUserFieldAndSetup(bm, uf, key, key);
                req.mCurrent.put("errorMessage", "Saved changes to field "+key);
                // Removing these keys returns the page to the plain field list after a successful
                // save.
                req.mCurrent.remove("mList");
                req.mCurrent.remove("editing");
            } catch(Exception ex) {
                ExceptionHandler.handleException(ex);
                req.mCurrent.put("errorMessage","Error saving changes - See Exception Log for details");
            }
        }
        String[] listAdminFields = getListAdminFields(props, adminGroups);
        Vector noAccessFields = new Vector();
        Hashtable fields = ContextManager.getBugManager(req).getFldList();
        Enumeration e = fields.elements();
        while(e.hasMoreElements()) {
            UserField uf = (UserField)e.nextElement();
            // Fields not granted to any of the user's groups are excluded from the select, using
            // the same id-plus-100 form.
            if(!Util.arraycontains(listAdminFields,""+(uf.mId+100))) {
                noAccessFields.addElement(new Integer(""+(uf.mId+100)));
            }
        }
        //Exclude system fields
        for(int i=1;i<29; i++) {
            noAccessFields.addElement(new Integer(i));
        }
        String fieldsForSelect = AdminChart.getFieldsForSelect(req, null, false, noAccessFields, false, false, null);
        req.mCurrent.put("listFields", fieldsForSelect);
        req.mCurrent.put("fhTable", "<table cellspacing=0 cellpadding=3>"+ AdminFieldHierarchy.getAdminFieldHierarchyTable(req, false, null, "com.other.AdminListFieldMenu")+ "</table>");
    }

    /**
     * Spaces are removed from each group name before building the property key, so group "QA Team"
     * reads listFieldAdminGroupQATeam. The values are joined with commas. With no values,
     * "".split(",") yields one empty element, which matches no field id.
     */
    private static String[] getListAdminFields(Properties props, Vector adminGroups) {
        String fieldListString="";
        Enumeration e = adminGroups.elements();
        while(e.hasMoreElements()) {
            String adminGroup = e.nextElement().toString().replace(" ","");
            String toAdd = (String)props.get("listFieldAdminGroup"+adminGroup);
            if(toAdd!=null&&toAdd.trim().length()>0) {
                if(fieldListString.length()>0) fieldListString+=",";
                fieldListString += toAdd;
            }
        }
        return fieldListString.split(",");
    }

    /**
     * Returns the names listed in the given property that also appear in the session's group
     * vector, in property order. A missing property makes s null, and the exception is swallowed,
     * giving an empty vector. The names are split on "," without trimming, so "A, B" compares " B"
     * with the space.
     */
    static Vector checkSpecialAdminPermission(Request req, String property) {

        Vector adminGroups = new Vector();
        String[] listFieldAdminGroupNames = null;

        ContextManager.getBugManager(req);
        Properties props = ContextManager.getGlobalProperties(0);

        try {
            String s = props.getProperty(property);
            listFieldAdminGroupNames = s.split(",");
        } catch(Exception ex) {
            /*  not permissioned */
        }

        if(listFieldAdminGroupNames == null) return adminGroups;

        Vector groupNames = (Vector)req.mLongTerm.get("group");
        for(int i=0;i<listFieldAdminGroupNames.length;i++) {
            if(groupNames.contains(listFieldAdminGroupNames[i])) {
                adminGroups.addElement(listFieldAdminGroupNames[i]);
            }
        }
        return adminGroups;
    }
}
