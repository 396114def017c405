/*
 * Serves an admin page that maps the allowed values of a child field to the values of a parent
 * field, and offers a helper that decides whether one value is hidden for a user's groups. process
 * resolves both field ids to their value tables, fills parallel value and label vectors through
 * populateHsHashes, optionally writes the chosen pairs into the child's HierarchyStruct, and then
 * renders multi-select lists and dropdowns into the request. Each mapping is a flag keyed
 * "parentValue:childValue" in HierarchyStruct.mFlags, and saving stores the struct, logs the flag
 * changes and rebuilds the shared hierarchy check data.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FieldHierarchyEdit
    implements
        Action {
    /**
     * Decides whether the value at vals[pos] of field fld is hidden; field ids of 100 and up name
     * user fields at index fld - 100. Only assignee and user-list fields, which look at group
     * membership, and the project field, which looks at group project lists, can report true;
     * every other field returns false.
     */
    public boolean isHidden(int pos,
                            Integer fld,
                            Vector vals,
                            Vector groupVector,
                            Vector hideGroupIdVector,
                            int contextId) {
        Enumeration e;
        boolean hidden = false;
        BugManager bm = ContextManager.getBugManager(contextId);
        UserField uf = bm.getField(fld.intValue() - 100);
        // For user values, the value is hidden as soon as any group in hideGroupIdVector contains
        // that user; group ids that resolve to no group are skipped.
        if(fld.equals(MainMenu.ASSIGNEDTO) ||
                (uf != null && uf.mType == UserField.USER_LIST_TYPE)) {
            e = hideGroupIdVector.elements();
            while(e.hasMoreElements()) {
                Group g = bm.getGroup((String) (e.nextElement()));
                if(g != null) {
                    if(bm.getUsersInGroup(g).contains(vals.elementAt(pos))) {
                        hidden = true;
                        break;
                    }
                }
            }
        } else {
            // Groups are checked in groupVector order: a group that lists the project and is in
            // the hide set marks it hidden, but the first listing group not in the hide set makes
            // it visible and stops the scan. Example: G1 (hidden) and G2 (not hidden) both list
            // the project, scanned G1 then G2, giving false.
            if(fld.equals(MainMenu.PROJECT)) {
                e = groupVector.elements();
                while(e.hasMoreElements()) {
                    String sGroup = (String) (e.nextElement());
                    Group g = bm.getGroup(sGroup);
                    if(g != null) {
                        if(g.mProjectList.contains(vals.elementAt(pos))) {
                            if(hideGroupIdVector.contains(sGroup)) {
                                hidden = true;
                            } else {
                                hidden = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return hidden;
    }
    /**
     * Appends one entry per selectable value of a field to vals and its display label to labels at
     * the same index, so callers read both by one position. Parent-track fields take their entries
     * from the item list of another track; all other fields read the keys and labels of hashName
     * from valHash.
     */
    public static void populateHsHashes(Request r,
                                        ConfigInfo ci,
                                        UserField uf,
                                        Hashtable valHash,
                                        String hashName,
                                        Vector vals,
                                        Vector labels) {
        Enumeration e;
        UserProfile up = (UserProfile) (r.mLongTerm.get("userProfile"));
        if(uf != null && uf.mType == UserField.PARENTTRACK_TYPE) {
            int useFieldValId = 0;
            // The global property relTrackHs<fieldId>UseFieldVal names a field whose value
            // replaces the item id; a missing or non-numeric property leaves 0, which falls back
            // to ids.
            try {
                useFieldValId = Integer.parseInt((String)
                                                 (ContextManager.
                                                  getGlobalProperties(ci.mContextId)
                                                  .get("relTrackHs" + uf.mId +
                                                       "UseFieldVal")));
            } catch(Exception ex) {
                //nothing to do
            }
            // The query is built in the other track's context with a fresh filter, so the list
            // comes from that track rather than the current one.
            Request tempRequest = DashboardComponent.getTempRequestForContext(r,uf.
                    mOtherTrack);
            SetDefinition sd = MainMenu.initSetDefinition(tempRequest);
            sd.mFilterStruct = new FilterStruct(uf.mOtherTrack);
            // Closed items stay hidden unless the context-0 global property parentPickerShowClosed
            // is set at all; its value is not examined.
            if(ContextManager.getGlobalProperties(0).get("parentPickerShowClosed") !=
                    null)
                sd.mFilterStruct.mHideClosed = false;
            BugManager otherBugManager = ContextManager.getBugManager(uf.mOtherTrack);
            Vector v = otherBugManager.getBugList(sd,tempRequest);
            Vector itemVector = new Vector();
            // Walks the list from its last element to its first, so entries are added in reverse
            // of the list order.
            for(int i = v.size() - 1; i >= 0;i--) {
                BugStruct bs = (BugStruct) (v.elementAt(i));
                String fieldVal = null;
                // A user field id maps to mUserFields index id - 100, e.g. a property of 103 reads
                // index 3; a failed lookup is reported, and both that and a missing value fall
                // back to the item id.
                if(useFieldValId > 0 && useFieldValId > 100) {
                    try {
                        fieldVal = (String)
                                   (bs.mUserFields.get(useFieldValId - 100));
                    } catch(Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }
                if(fieldVal != null)
                    vals.add(fieldVal);
                else
                    vals.add(bs.mId + "");
                // Each item adds one value and one label, so the two vectors grow in step.
                labels.add(uf.getParentTrackColumnValue(r,bs,up,true));
            }
        } else {
            // Keys and labels come from two separate enumerations and are paired only by position,
            // so both must yield the same entries in the same order.
            for(e = ci.getKeysForList(valHash,hashName,null);
                    e.hasMoreElements();) {
                vals.addElement(e.nextElement());
            }
            for(e = ci.getList(valHash,hashName,null);
                    e.hasMoreElements();) {
                labels.addElement(e.nextElement());
            }
        }
    }
    @Override
    public void process(Request r) {
        // Only sessions carrying the ADMIN marker may view or change hierarchies; others get the
        // no-permission error page.
        if(r.mLongTerm.get("ADMIN") == null) {
            r.mCurrent.put("page","com.other.error");
            r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
            return;
        }
        ConfigInfo ci = ContextManager.getConfigInfo(r);
        BugManager bm = ContextManager.getBugManager(r);
        try {
            // Missing or non-numeric child or parent ids throw here and end in the Invalid
            // Parameters page from the catch block.
            Integer childInt = new Integer((String) (r.mCurrent.get("child")));
            Integer parentInt = new Integer((String) (r.mCurrent.get("parent")));
            // Equal ids are refused before any lookup, with an error asking for different fields.
            if(childInt.equals(parentInt)) {
                r.mCurrent.put("page","com.other.error");
                r.
                mCurrent.
                put("errorMessage",
                    "Cannot select parent and child with the same fields.  Press back and select new values.");
                return;
            }
            String parentHashname = "";
            String parentFieldName = "";
            String parentName = "";
            Hashtable parent;
            UserField ufParent = null;
            // Ids below 100 are built-in fields resolved through static ConfigInfo lookup tables;
            // ids of 100 and up are user fields at index id - 100, whose values come from the
            // shared user or group tables for user-list and group-list types and from the field's
            // own list otherwise.
            if(parentInt.intValue() < 100) {
                parentHashname = (String) (ConfigInfo.mFieldLookup.get(parentInt));
                parent = ci.getHashtable(parentHashname);
                parentFieldName = (String)
                                  (ConfigInfo.mFieldNameLookup.get(parentInt));
                parentName = (String) (MainMenu.mTitleTable.get(parentInt));
            } else {
                ufParent = bm.getField(parentInt.intValue() - 100);
                if(ufParent.mType == UserField.USER_LIST_TYPE) {
                    parent = ci.getHashtable(ConfigInfo.USERS);
                    parentHashname = ConfigInfo.USERS;
                } else {
                    if(ufParent.mType == UserField.GROUP_LIST_TYPE) {
                        parent = ci.getHashtable(ConfigInfo.GROUPS);
                        parentHashname = ConfigInfo.GROUPS;
                    } else {
                        parent = ufParent.mList;
                    }
                }
                // User fields are addressed in forms as field<id>, e.g. field7.
                parentFieldName = "field" + ufParent.mId;
                parentName = ufParent.mName;
            }
            r.mCurrent.put("parentName",parentName);
            String childHashname = "";
            String childFieldName = "";
            String childName = "";
            Hashtable child;
            UserField ufChild = null;
            if(childInt.intValue() < 100) {
                childHashname = (String) (ConfigInfo.mFieldLookup.get(childInt));
                child = ci.getHashtable(childHashname);
                childFieldName = (String)
                                 (ConfigInfo.mFieldNameLookup.get(childInt));
                childName = (String) (MainMenu.mTitleTable.get(childInt));
            } else {
                ufChild = bm.getField(childInt.intValue() - 100);
                if(ufChild.mType == UserField.USER_LIST_TYPE) {
                    child = ci.getHashtable(ConfigInfo.USERS);
                    childHashname = ConfigInfo.USERS;
                } else {
                    if(ufChild.mType == UserField.GROUP_LIST_TYPE) {
                        child = ci.getHashtable(ConfigInfo.GROUPS);
                        childHashname = ConfigInfo.GROUPS;
                    } else {
                        child = ufChild.mList;
                    }
                }
                childFieldName = "field" + ufChild.mId;
                childName = ufChild.mName;
            }
            r.mCurrent.put("childName",childName);
            // Hierarchies are fetched by child field id and each struct records a single parent
            // id, so the rest of this method edits the one struct for this child.
            HierarchyStruct hs = bm.getHierarchyStruct(childInt);
            Hashtable oldFlags = null;
            // Flags are cloned before any edit so the change log can compare the old mapping with
            // the new one; oldFlags stays null when no hierarchy exists yet.
            if(hs != null)
                oldFlags = (Hashtable) (hs.mFlags.clone());
            // In group-based mode the child values are replaced by the group list, whether that
            // mode is already stored or just requested by the form.
            if((hs != null && hs.mGroupBased) ||
                    ("on").equals(r.mCurrent.get("groupBased"))) {
                child = bm.getGroupList();
                childHashname = ConfigInfo.GROUPS;
            }
            boolean checkall = false;
            // Choosing a different parent starts from an empty struct; the stored one is replaced
            // only if this request also saves.
            if(hs == null ||
                    parentInt.intValue() !=
                    hs.mParentId) // create scratch hierarchy
            {
                hs = new HierarchyStruct(childInt.intValue(),parentInt.intValue());
                if(r.mCurrent.get("update") == null)
                    checkall = true;
            }
            Vector parentVals = new Vector();
            Vector parentLabels = new Vector();
            Vector childVals = new Vector();
            Vector childLabels = new Vector();
            // Both lists are filled before any save so a quickSave can clear flags for every
            // current child value.
            populateHsHashes(r,
                             ci,
                             ufParent,
                             parent,
                             parentHashname,
                             parentVals,
                             parentLabels);
            populateHsHashes(r,
                             ci,
                             ufChild,
                             child,
                             childHashname,
                             childVals,
                             childLabels);
            String LoadedParent = "";
            String LoadedChild = "";
            // Without a save action the page only shows the mapping for a loaded parent or,
            // failing that, a loaded child; loadParent wins when both are given.
            if(r.mCurrent.get("quickUpdate") == null &&
                    r.mCurrent.get("quickSave") == null) {
                if(r.mCurrent.get("loadParent") != null &&
                        r.mCurrent.get("loadParent").toString().length() > 0) {
                    LoadedParent = r.getAttribute("loadParent");
                } else {
                    if(r.mCurrent.get("loadChild") != null &&
                            r.mCurrent.get("loadChild").toString().length() >
                            0) {
                        LoadedChild = r.getAttribute("loadChild");
                    }
                }
            } else {
                // Saving pairs every selected parent with every selected child, each pair stored
                // as flag "parent:child" = "1"; no selected parents means no flag changes.
                String[] selectedParentsArray = r.getAttributes("selectedParents");
                String[] selectedChildrenArray = r.getAttributes("selectedChildren");
                for(int p = 0;
                        selectedParentsArray != null &&
                        p < selectedParentsArray.length;p++) {
                    // quickSave first clears each selected parent's flags for all current child
                    // values, so the selection replaces its mapping; quickUpdate only adds pairs.
                    // Example: P1 mapped to A and B with only B selected: quickSave leaves P1:B,
                    // quickUpdate keeps both.
                    if(r.mCurrent.get("quickSave") != null) {
                        for(int c = 0;c < childVals.size();c++) {
                            String next = (String) (childVals.elementAt(c));
                            hs.mFlags.
                            remove(selectedParentsArray[p] + ":" + next);
                        }
                    }
                    for(int c = 0;
                            selectedChildrenArray != null &&
                            c < selectedChildrenArray.length;c++) {
                        hs.mFlags.
                        put(selectedParentsArray[p] + ":" + selectedChildrenArray[c],
                            "1");
                    }
                }
                // Any non-empty disable value turns the hierarchy off; an absent or empty one
                // turns it on.
                String disable = r.getAttribute("disable");
                if(disable != null && disable.length() > 0)
                    hs.mActive = false;
                else
                    hs.mActive = true;
                if(("on").equals(
                                 (r.getAttribute("groupBased")))) {
                    hs.mGroupBased = true;
                } else {
                    hs.mGroupBased = false;
                }
                bm.storeHs(hs);
                //add history in Field Changes
                FieldHierarchyTable.logFieldHierarchyChanges(r,
                        hs.mChildId,
                        oldFlags,
                        hs.mFlags);
                // After storing, the bug manager's cached check data is dropped and rebuilt so
                // later requests see the new mapping.
                bm.mFieldHierarchyCheck = null;
                ClientThread.rebuildHierarchyCheckHash(false);
            }
            // The single-select loaders list every parent or child value; the multi-selects below
            // also mark the values tied to the loaded item.
            String LoadParent = "<SELECT class=input name=loadParent><OPTION value=\"\">";
            String s = "<SELECT class=input name=loadChild><OPTION value=\"\">";
            String SelectedParents = new String("<SELECT MULTIPLE name=selectedParents size=15>");
            int p = 0;
            for(p = 0;p < parentVals.size();p++) {
                String next = (String) (parentVals.elementAt(p));
                String label = (String) (parentLabels.elementAt(p));
                String selected = "";
                if(LoadedParent.equals(next)) {
                    selected = "SELECTED";
                }
                // When a child was loaded, each parent that has a flag for that child is
                // preselected.
                if(hs.mFlags.get(next + ":" + LoadedChild) != null)
                    selected = "SELECTED";
                SelectedParents =
                        SelectedParents + "<OPTION value=\"" + next + "\" " +
                        selected + ">" + label + "\n";
                LoadParent = LoadParent + "<OPTION value=\"" + next + "\">" +
                             label + "\n";
            }
            SelectedParents += "</SELECT>";
            LoadParent += "</SELECT>";
            String SelectedChildren = new String("<SELECT MULTIPLE name=selectedChildren size=15>");
            for(p = 0;p < childVals.size();p++) {
                String next = (String) (childVals.elementAt(p));
                String label = (String) (childLabels.elementAt(p));
                String selected = "";
                if(LoadedChild.equals(next)) {
                    selected = "SELECTED";
                }
                // When a parent was loaded, a child is preselected if a flag matches either its
                // value or its label.
                if(hs.mFlags.get(LoadedParent + ":" + next) != null ||
                        hs.mFlags.
                        get(LoadedParent + ":" + childLabels.elementAt(p)) !=
                        null)
                    selected = "SELECTED";
                SelectedChildren =
                        SelectedChildren + "<OPTION value=\"" + next + "\" " +
                        selected + ">" + label + "\n";
                s = s + "<OPTION value=\"" + next + "\">" + label + "\n";
            }
            SelectedChildren += "</SELECT>";
            s += "</SELECT>";
            r.mCurrent.put("LoadParent",LoadParent);
            r.mCurrent.put("LoadChild",s);
            r.mCurrent.put("SelectedParents",SelectedParents);
            r.mCurrent.put("SelectedChildren",SelectedChildren);
            if(hs.mActive == false) {
                r.mCurrent.put("disableChecked","CHECKED");
            }
            if(hs.mGroupBased == true) {
                r.mCurrent.put("groupBasedChecked","CHECKED");
            }
            // Built-in fields use the ConfigInfo dropdown for their table; user fields use their
            // own DropdownHashtable for list types and the user tags dropdown for any other type.
            // Only the parent dropdown calls changeField when it changes.
            if(parentInt.intValue() < 100) {
                r.mCurrent.put("parentDropdown","<SELECT name=\"" +
                               parentFieldName +
                               "\" onChange=\"javascript:changeField(this);\">" +
                               ci.getDropdown(r,
                                              (String)
                                              (ConfigInfo.
                                               mFieldLookup.
                                               get(parentInt)),
                                              "") + "</select>");
            } else {
                DropdownHashtable dh;
                if(ufParent.mType == UserField.LIST_TYPE) {
                    dh = (DropdownHashtable) (ufParent.mList);
                } else {
                    dh = ci.mUserTagsDropdownHashtable;
                }
                r.mCurrent.put("parentDropdown","<SELECT name=\"" +
                               parentFieldName +
                               "\" onChange=\"javascript:changeField(this);\">" +
                               dh.getDropdown("",null,null) + "</select>");
            }
            if(childInt.intValue() < 100) {
                r.mCurrent.put("childDropdown","<SELECT name=\"" + childFieldName +
                               "\">" + ci.getDropdown(r,
                                                      (String)
                                                      (ConfigInfo.
                                                       mFieldLookup.
                                                       get(childInt)),
                                                      "") + "</select>");
            } else {
                DropdownHashtable dh;
                if(ufChild.mType == UserField.LIST_TYPE) {
                    dh = (DropdownHashtable) (ufChild.mList);
                } else {
                    dh = ci.mUserTagsDropdownHashtable;
                }
                r.mCurrent.put("childDropdown","<SELECT name=\"" +
                               childFieldName + "\">" +
                               dh.getDropdown("",null,null) + "</select>");
            }
            Vector groupNames = (Vector) (r.mLongTerm.get("group"));
            Vector groups = bm.getGroups(groupNames);
            // FBTONLOAD is cleared first because getJsVars adds onload script to it in the
            // request, and the result is wrapped below.
            r.mCurrent.put("FBTONLOAD",
                           ""); //reset to blank before getJsVars fills it
            r.mCurrent.put("jsInitVar",
                           FieldHierarchyTable.getJsVars(r,groups,null,hs,null,
                                                         null));
            String fbtOnLoad = (String) (r.mCurrent.get("FBTONLOAD"));
            // The collected script becomes the body of fbtOnLoad, which ends by setting
            // onLoadDefaultsDone to true.
            fbtOnLoad = "function fbtOnLoad() { \n" + fbtOnLoad +
                        "  onLoadDefaultsDone = true;\n} \n";
            r.mCurrent.put("FBTONLOAD",fbtOnLoad);
        } catch(Exception ex) {
            // Any failure, such as unparsable ids or a failed lookup, is reported and shown as
            // Invalid Parameters.
            ExceptionHandler.handleException(ex);
            r.mCurrent.put("page","com.other.error");
            r.mCurrent.put("errorMessage","Invalid Parameters");
        }
    }
}
