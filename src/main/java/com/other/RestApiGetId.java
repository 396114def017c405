/*
 * Returns one entry as JSON over the REST API. process resolves mId (numeric or unique id) to a
 * number, loads the full entry, and applies the session security filters and the Cardigan
 * permission check before calling getJsonBugStruct. That method builds the text by concatenation,
 * not through a serializer. Request options choose which builtin and custom fields appear, whether
 * they are shown flat or as detail objects, and whether discussion, history and an assignee list
 * are added. Each member is written with a trailing ",\r\n", and xmlRemoveLastComma strips the
 * last one before a closing brace.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RestApiGetId implements Action {
    
    public void process(Request req) {
        
        if (!AdminRestApi.isRestApiEnabled(req)) {
            RestHandler.sendError(req, "API Disabled");
            return;
        }
        
        Object content = req.mCurrent.get("mId");
        long id = -1;
        BugStruct bs = null;
        BugManager bm = ContextManager.getBugManager(req);
        //pick out id
        if (content != null) {
            // The unique id is converted to a numeric string, and any parse failure produces the
            // same usage error as a missing mId.
            String newId = ModifyBug.getIdByUniqueId(content.toString(), bm.mContextId);
            try {
                id = Long.parseLong(newId);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
                RestHandler.sendError(req, "GetId requires an integer Id or a unique Id string.");
                return;
            }
            try {
                // Data access failures report the manager's own error text. Any other failure gets
                // a generic message.
                bs = bm.getFullBug(id);
            } catch (SelroriaDataAccessException adae) {
                ExceptionHandler.handleException(adae);
                RestHandler.sendError(req, bm.getDataAccessError() + ". Check exception log.");
                return;
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
                RestHandler.sendError(req, "Unable to access ticket. Check exception log");
                return;
            }
            
            if (bs == null) {
                RestHandler.sendError(req, "Bug does not exist.");
                return;
            }
            
            // Security filters apply only when the session holds SECFILTER and the bypass check
            // fails.
            Vector v = (Vector) req.mLongTerm.get("SECFILTER");
            if (v != null) {
                
                if (!FilterStruct.checkSecurityBypass(req, bs)) {
                    
                    if (!FilterStruct.bugPassesFilters(v, bs, req)) {
                        // Both branches send the same error. When the request came from SubmitBug
                        // for this same id, errorMessage is also set in mCurrent.
                        if ("com.other.SubmitBug".equals(req.getAttribute("origPage")) && req.getAttribute("mId").equals("" + bs.mId)) {
                            req.mCurrent.put("errorMessage", "<SUB sWarnNoPermission>");
                            RestHandler.sendError(req, "<SUB sWarnNoPermission>");
                            return;
                        }
                        
                        RestHandler.sendError(req, "<SUB sWarnNoPermission>");
                        return;
                    }
                }
            }
            
            // The Cardigan permission check runs whether or not filters exist.
            boolean cardChk = CardiganGroupings.checkCardiganPermissions(req, bs);
            
            if (!cardChk) {
                RestHandler.sendError(req, "<SUB sWarnNoPermission>");
                return;
            }
            
            String login = req.getAttribute("login");
            UserProfile up = ContextManager.getBugManager(bs.mContextId).getUserProfile(login);
            
            String showAssignToOptions=req.getAttribute("showAssignToOptions");
            // getJsonBugStruct reads the user's groups from this profile to build the assignee
            // list, so that list requires a profile.
            if(showAssignToOptions.length()>0 && up==null) {
                RestHandler.sendError(req, "No login info to get profile for assignedTo options.");
                return;
            }
            
            if (bs != null) {
                String bugStruct = getJsonBugStruct(bs, req);
                // getJsonBugStruct returns members without outer braces, so they are wrapped here
                // together with the status.
                RestHandler.sendResponse(req, "{\"status\":\"OK\"," + bugStruct + "}");
                return;
            } else {
                RestHandler.sendError(req, "Bug does not exist.");
                return;
            }
            
        } else {
            RestHandler.sendError(req, "GetId requires an integer Id or a unique Id string.");
            return;
        }
        
    }
    
    /**
     * Custom field N matches the column list as "1N" offset by 100 or as "fieldN". For example, id
     * 7 matches "107" or "field7".
     */
    public static boolean showCustomColumn(java.util.Vector v, int fieldId) {
        return (showColumn(v, 100 + fieldId, "field" + fieldId));
    }
    
    /**
     * A null list means every column is shown. Otherwise either the numeric id as a string or the
     * field name selects the field.
     */
    public static boolean showColumn(java.util.Vector v, int field, String fieldName) {
        if (v == null)  //show all by default
            return true;
        else if (v.contains("" + field) || v.contains(fieldName))
            return true;
        return false;
    }
    
    /**
     * Values are inserted without escaping here. Callers pass values already run through
     * RestHandler.fixValueJSON.
     */
    public static String createFieldObject(int id, int type, String fieldName, String fieldLabel, String value) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"fieldTag\":\""+fieldName+"\",\"fieldLabel\":\""+fieldLabel+"\",\"value\":\"" + value + "\"}";
    }
    
    /**
     * Returns the members '"bugStruct":{...}' and, when requested,
     * ',"assignedToOptionsList":[...]', with no enclosing braces.
     */
    public static String getJsonBugStruct(BugStruct bs, Request req) {
        //get filter vector
        Vector v = req.getAttributesAsVector("mColumn");//parse if neccessary
        boolean fullFieldDetails=false;
        if("1".equals(req.mCurrent.get("fullFieldDetails"))) {
            fullFieldDetails=true;
        }
        
        // A single element that holds commas is split. For example, mColumn="1,mStatus" becomes
        // ["1","mStatus"].
        if (v != null)
            if (v.size() == 1) {
                String first = v.firstElement().toString();
                if (first.indexOf(",") >= 0)
                    v = Util.string2Vector(first,",");
            }
        
        if (v != null && v.isEmpty()) //treat as no parameter
            v = null;
        
        // The list is kept if some entry is a known field name or parses as a number. Otherwise,
        // as with ["foo"], v becomes null and every field is shown.
        if (v != null) { //verify at least one field is valid
            boolean found = false;
            for (int i = 0; i < v.size(); i++) {
                String next = "" + v.get(i);
                try {
                    if (MainMenu.mFieldNameTable.contains(next)) {
                        found = true;
                        break;
                    } else {
                        Double.valueOf(Double.parseDouble(next));
                        found = true;
                        break;
                    }
                } catch (Exception e) {
                }
                
            }
            if (!found) { //show everything if invalid
                v = null;
            }
        }
        
        String login = req.getAttribute("login");
        UserProfile up = ContextManager.getBugManager(bs.mContextId).getUserProfile(login);
        
        StringBuffer xml = new StringBuffer("\"bugStruct\":{\r\n");
        StringBuffer xmlFullDetails = new StringBuffer();
        // Builtin fields are read by reflection for ids 1 through NUM_FIELDS. Ids without a
        // reflected field are skipped.
        for (int c = 1; c <= MainMenu.NUM_FIELDS; c++) {
            try {
                Integer i = new Integer(c);
                java.lang.reflect.Field f = (java.lang.reflect.Field) MainMenu.mFieldTable.get(i);
                if (f != null) {
                    int type=1;
                    // The type code depends on the field number: 5 for 4, 7, 13 and 14 (the fields
                    // formatted as dates below), 2 for 3, 5, 6, 9 and 10, 4 for 15, 16 and 18, and
                    // 1 otherwise.
                    if(c==14 || c==4|| c==7 ||  c==13 ){
                        type=5;
                    }
                    if(c==10 || c==3 || c==6 || c==9|| c==5){
                        type=2;
                    }
                    if(c==16 || c==15 || c==18 ){
                        type=4;
                    }
                    String fieldName=f.getName();
                    if (showColumn(v, c, fieldName)) {
                        Object obj = f.get(bs);
                        // If formatting fails, for example because of a null date, the raw value
                        // is kept.
                        if (c == 7 || c == 4) {
                            try {
                                obj = ModifyBug.getShortDateTimeFormat(up).format((java.util.Date) obj);
                            } catch (Exception e) {
                            }
                        } else if (c == 13 || c == 14) {
                            try {
                                obj = ModifyBug.getDateFormatInput(up).format((java.util.Date) obj);
                            } catch (Exception e) {
                            }
                        }

                        // In full-details mode each field becomes an object in a separate array
                        // instead of a flat name/value member.
                        if(fullFieldDetails) {
                            String title=(String)MainMenu.mTitleTable.get(i);
                            
                            if(MainMenu.ENTEREDDATE.equals(i)) {
                                //uses date last modified title
                                title=(String)MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED);
                            }
                            String fieldLabel = HttpHandler.subst(title,req,null);
                            if (xmlFullDetails.length() > 0) {
                                xmlFullDetails.append(",");
                            }
                            xmlFullDetails.append(createFieldObject(i.intValue(), type, fieldName, fieldLabel, RestHandler.fixValueJSON(obj)));
                        } else {
                            xml.append("\"" + fieldName + "\":\"" + RestHandler.fixValueJSON(obj) + "\",\r\n");
                        }
                    }
                    // The id members follow field 1 whether or not the column filter shows it.
                    if (c == 1) { //id fields follow the first field
                        
                        xml.append("\"mId\":\""+bs.mId+"\",\r\n");
                        xml.append("\"mUniqueProjectId\":\""+RestHandler.fixValueJSON(Project.getUniqueProjectId(bs))+"\",\r\n");
                        xml.append("\"mContextId\":\""+bs.mContextId+"\",\r\n");
                    }
                }
            } catch (Exception e) {
                // A failure on one field is logged, and the loop goes on to the next id.
                ExceptionHandler.handleException(e);
            }
        }

        BugManager am = ContextManager.getBugManager(req);
        Vector attachments = am.getAttachments(bs.mId);
        int asize = 0;
        if (attachments != null) {
            asize = attachments.size();
        }
        // The attachment count is always included, and is 0 when the manager returns no list.
        xml.append("\"mNumAttachments\":\"" + asize + "\",\r\n");
        
        //custom fields
        Hashtable fieldList = ContextManager.getConfigInfo(bs.mContextId).getHashtable(ConfigInfo.FIELDS);
        BugManager bm = ContextManager.getBugManager(req);
        java.util.Hashtable userFieldTable = bm.getFieldTable();
        int numCustomFields = 0;
        if (fieldList.isEmpty() == false) {
            // The values of the configured FIELDS table are field names, which are resolved to
            // UserField definitions.
            Enumeration e = fieldList.elements();
            while (e.hasMoreElements()) {
                String fname = (String) e.nextElement();
                UserField uf = (UserField) userFieldTable.get(fname);
                if (uf != null && fname.length() > 0 && showCustomColumn(v, uf.mId)) {
                    Object value = bs.getUserField(uf);
                    fname = Export.fixNameXML(fname);
                    if (uf.mType == UserField.DATE_TYPE) { //format date fields
                        try {
                            // Custom dates are stored as milliseconds and formatted with the
                            // user's input format. A value that cannot be parsed is left as is.
                            value = ModifyBug.getDateFormatInput(up).format(new java.util.Date(Long.parseLong("" + value)));
                        } catch (Exception e2) {
                        }
                    }
                    value = RestHandler.fixValueJSON(value);
                    
                    String fieldName="field" + uf.mId;

                    if(fullFieldDetails) {
                        String fieldLabel = UserField.getNameTranslation(req, uf);
                        if (xmlFullDetails.length() > 0) {xmlFullDetails.append(",");}
                        // Custom ids carry the same 100 offset as the column filter, and the type
                        // is the field's own mType.
                        xmlFullDetails.append(createFieldObject(100 + uf.mId, uf.mType, fieldName, fieldLabel, value.toString()));
                    } else {
                        xml.append("\"" + fieldName + "\":\"" + value + "\",\r\n");
                    }
                    numCustomFields++;
                }
            }
        }

        // This entry ends with a comma like the others, and the comma trim removes it when nothing
        // follows.
        if(fullFieldDetails) {
            xml.append("\"fullFieldDetails\":["+xmlFullDetails.toString()+"],\r\n");
        }
        boolean showDiscussion = false;
        // Any non-empty value other than "false" turns the discussion on. For example, "0" enables
        // it.
        if(req.getAttribute("showDiscussion").length()>0) {
            showDiscussion=true;
            if("false".equals(req.getAttribute("showDiscussion"))) {
                showDiscussion=false;
            }
        }
        
        if(showDiscussion) {
			 StringBuffer discussionBuf = ViewBug.getDiscussion(req, bs, up);
			 String discussion = (discussionBuf == null) ? "" : discussionBuf.toString();
	     discussion=RestHandler.fixValueJSON(discussion);
	     xml.append("\"mDiscussion\":\""+discussion+"\",\r\n");
        }
        boolean showHistory = false;
        // History can be requested through the column list or through showHistory, and an explicit
        // showHistory="false" overrides the column list.
        if(v != null && v.contains("bugHistory")) {
            //history requested through the column list
            showHistory=true;
        }
        if(req.getAttribute("showHistory").length()>0) {
            showHistory=true;
            if("false".equals(req.getAttribute("showHistory"))) {
                showHistory=false;
            }
        }
        
        if(showHistory) {
            xml.append("\"mBugHistory\":[\r\n");
            if (bs.mBugHistory != null) {
                // Remembers the last value seen for each custom field, so entries that do not set
                // it repeat the earlier value.
                java.util.Hashtable lastValues = new java.util.Hashtable();
                for (int i = 0; i < bs.mBugHistory.size(); i++) {
                    BugEntry be = (BugEntry) bs.mBugHistory.elementAt(i);
                    xml.append("{\r\n");
                    xml.append("\"EntryId\":\""+RestHandler.fixValueJSON((i+1))+"\",\r\n"); //+1 so it starts at 1 not 0
                    // History fields start at 2, skipping field 1, and use the history field
                    // table. Failures are dropped silently.
                    for (int c = 2; c <= MainMenu.NUM_FIELDS; c++) {
                        try {
                            Integer id = new Integer(c);
                            java.lang.reflect.Field f = (java.lang.reflect.Field) MainMenu.mHistoryFieldList.get(id);
                            if (f != null) {
                                String fieldName=f.getName();
                                if (showColumn(v, c, fieldName)) {
                                    Object obj = f.get(be);
                                    if (c == 7 || c == 4) {
                                        try {
                                            obj = ModifyBug.getShortDateTimeFormat(up).format((java.util.Date) obj);
                                        } catch (Exception e) {
                                        }
                                    } else if (c == 13 || c == 14) {
                                        try {
                                            obj = ModifyBug.getDateFormatInput(up).format((java.util.Date) obj);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // A null value makes toString throw, and the catch absorbs it,
                                    // so that field is left out of this entry.
                                    obj=RestHandler.fixValueJSON(obj.toString());
                                    xml.append("\""+fieldName+"\":\""+obj+"\",\r\n");
                                }
                            }
                            
                        } catch (Exception e) {
                        }
                    }
                    //custom fields
                    if (fieldList.isEmpty() == false) {
                        Enumeration e = fieldList.elements();
                        while (e.hasMoreElements()) {
                            String fname = (String) e.nextElement();
                            UserField uf = (UserField) userFieldTable.get(fname);
                            if (uf != null && fname.length() > 0 && showCustomColumn(v, uf.mId)) {
                                Object value = be.getUserField(bs, uf.mId);
                                fname = Export.fixNameXML(fname);
                                if (value == null) {
                                    // Date, comment and cumulative fields stay null when absent.
                                    // Other fields repeat the last value, so a field set to "A" in
                                    // entry 1 and absent in entry 2 shows "A" in both.
                                    if (uf.mType == UserField.DATE_TYPE || uf.mCommentField || uf.mCumulative) {
                                        //do nothing
                                    } else {
                                        value = lastValues.get(fname);
                                    }
                                } else {
                                    // The raw value is stored before the date conversion below.
                                    lastValues.put(fname, value);
                                    if (uf.mType == UserField.DATE_TYPE) { //format date fields
                                        try {
                                            // History dates become a Date object rather than a
                                            // string in the user's format.
                                            value = new java.util.Date(Long.parseLong("" + value));
                                        } catch (Exception e2) {
                                        }
                                    }
                                }
                                value = RestHandler.fixValueJSON(value);
                                xml.append("\"field"+uf.mId+"\":\""+value+"\",\r\n");
                            }
                        }
                    }
                    // Each entry's trailing comma is stripped, and a comma separates entries
                    // except after the last one.
                    xml = xmlRemoveLastComma(xml);
                    String comma="";
                    if(i < bs.mBugHistory.size()-1) {
                        comma=",";
                    }
                    xml.append("}"+comma+"\r\n");
                }
            }
            xml.append("]");
        } else {
            // Without history, the last field's trailing comma must go before the closing brace.
            xml = xmlRemoveLastComma(xml);
        }
        xml.append("}\r\n");

        
        String showAssignToOptions=req.getAttribute("showAssignToOptions");
        // The assignee list is added after the closing brace as a sibling member starting with a
        // comma. It relies on the profile that process checked.
        if(showAssignToOptions.length()>0) {
            Vector groupNames = up.getGroups();
            Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
            
            WorkflowStruct wf=null;
            // A workflow is matched only when NO_WORKFLOW is absent, and an entry whose mId is -1
            // counts as new.
            if(req.mCurrent.get(ConfigInfo.NO_WORKFLOW) == null) {
                boolean newBug=bs.mId==-1;
                wf=WorkflowStruct.matchNewEntryWf(req,bs,null,newBug);
            }
            
            ExceptionHandler.addMessage("showAssignToOptions checking groups : "+Util.vector2String(groups)+"\n");
            
            java.util.Vector users = bm.getUsersForGroups(groups);
            ExceptionHandler.addMessage("users: "+Util.vector2String(users));
            if(users !=null && users.size()>0) {
                //sort values
                java.util.Vector sorted = new java.util.Vector(users.size());
                SortedEnumeration se = new SortedEnumeration(users.elements());
                while(se.hasMoreElements()) {
                    sorted.add(se.nextElement());
                }
                users=sorted;
            }
            if (wf != null) {
                java.util.Vector flowSet = ModifyBug.getFlowSet("mAssignedTo", wf, null);
                
                // A non-empty workflow flow set for mAssignedTo replaces the group-based users.
                if(flowSet != null && flowSet.isEmpty()==false) {
                    users=flowSet;
                }
            }
            xml.append(",\"assignedToOptionsList\":[\r\n");
            int index=0;
            // Names are sorted again on output, since the flow set may be unsorted, and ids are
            // numbered from 0.
            SortedEnumeration se = new SortedEnumeration(users.elements());
            while(se.hasMoreElements()) {
                String next=(String)se.nextElement();
                xml.append("{\""+"id\":\""+index+"\",\"value\":\""+RestHandler.fixValueJSON(next)+"\"}");
                if(se.hasMoreElements()) {
                    //add next element marker
                    xml.append(",");
                }
                index++;
            }
            xml.append("]\r\n");
        }
        return xml.toString();
    }

    
    /**
     * Replaces a trailing ",\r\n" with "\r\n". For example, '"a":"1",\r\n' becomes '"a":"1"\r\n'.
     * A new buffer is returned, so callers must use the result.
     */
    public static StringBuffer xmlRemoveLastComma(StringBuffer xml) {
        if (",\r\n".equals(xml.substring(xml.length() - 3))) {
            xml = new StringBuffer(xml.substring(0, xml.length() - 3) + "\r\n");
        }
        return xml;
    }
    
}
