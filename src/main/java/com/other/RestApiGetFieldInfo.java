/*
 * Describes the fields of the new-entry form as JSON for REST clients. process first runs the
 * NewBug page chain so that the rendered HTML for each builtin field, custom field and dropdown is
 * placed in req.mCurrent. It then parses that HTML into fieldStruct records in orderHash, with
 * builtin fields keyed by id and custom fields by id plus 100. Next it walks the configured field
 * order, dropping disabled or hidden fields and marking mandatory ones. The reply carries that
 * list, serialized by Gson, and a JavaScript init string.
 */
package com.other;

import com.google.gson.Gson;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class RestApiGetFieldInfo implements Action {
   /**
    * One form field as Gson serializes it: mType is 0 for section headers, 1 by default, 2 for
    * builtin dropdowns and 3 for the description; custom fields carry their own UserField type.
    */
   class fieldStruct {
      int mId;
      String mName;
      String mFieldName;
      int mType;
      boolean mMandatory;
      /**
       * Null, a String holding the hidden input's value for read-only fields, or a Vector of
       * Hashtables with "value", "option" and optionally "selected".
       */
      Object mValues;
      /**
       * Flags joined with semicolons, such as ";readonly" or ";checked", starting from an empty
       * string.
       */
      String mSpecial;

      public fieldStruct(int id, String Name, String fieldName, int type, Object values, String special) {
         mId = id;
         mName = Name;
         mFieldName = fieldName;
         mType = type;
         // Starts false; process sets it from the field control configuration only for fields that
         // reach the output.
         mMandatory = false;
         mValues = values;
         mSpecial = special;
      }
      public Hashtable toHash() {
         Hashtable h = new Hashtable();
         h.put("mId",mId);
         h.put("mName",mName);
         h.put("mFieldName",mFieldName);
         h.put("mType","0");
         if (mValues != null)
            h.put("mValues",mValues);
         return h;
      }
   }

  /**
   * Turns a block of option tags, one per line, into a Vector of Hashtables. For example, '<option
   * value="3" selected>High</option>' sets selected, becomes '3">High' once the markup is
   * stripped, and splits into value "3" and option "High".
   */
  public Vector optionsToVector(String options) {
      Vector v = new Vector();
      // Returns null rather than an empty Vector, so the field's mValues stays null and Gson
      // leaves it out of the JSON.
      if (options == null || options.length()==0) // no data
         return null;
      // Both CR and LF are delimiters, and StringTokenizer skips runs of delimiters, so CRLF
      // endings give no empty tokens.
      StringTokenizer st = new StringTokenizer(options,"\r\n");
      while(st.hasMoreElements()) {
         String next = (String) st.nextElement();
         Hashtable h = new Hashtable();
         // Checked before the replacements below, which remove the " selected" marker.
         if (next.indexOf(" selected>")>0)
            h.put("selected",true);
         next = Util.replaceString(next," selected>",">");
         next = Util.replaceString(next,"<option value=\"","");
         next = Util.replaceString(next,"</option>","");
         // The -1 limit keeps a trailing empty string, so an option with an empty label yields ""
         // as its text.
         String s[] = next.split("\">", -1);
         h.put("value",s[0]);
         h.put("option",s[1]);
         v.addElement(h);
      }
      return v;
   }

   public void process(Request req) {
      if (!AdminRestApi.isRestApiEnabled(req)) {
         RestHandler.sendError(req, "API Disabled");
         return;
      }

      // The defaults chain fills the builtinN, customN and *Dropdown entries read below, so it
      // must run before any parsing.
      req.mCurrent.put("page","com.other.NewBug");
      HttpHandler.getInstance().processChain(req); //do defaults processing

      Hashtable orderHash = new Hashtable();
      //builtins
      SortedEnumeration e = new SortedEnumeration(MainMenu.mHistoryFieldList.keys());
      while (e.hasMoreElements()) {
         Integer id = (Integer)e.nextElement();
         String name = HttpHandler.subst((String)MainMenu.mTitleTable.get(id),req,null);
         String fname = (String)MainMenu.mFieldNameTable.get(id);
         int type = 1;
         Object values = null;

         String builtin = (String)req.mCurrent.get("builtin"+id);
         String special = "";
         if (builtin != null && builtin.length() > 0
             && id != MainMenu.ATTACHMENTS) {
            // A hidden input means the user cannot edit the field. The field is marked read-only
            // and takes the value attribute captured by the regex, or "" if the pattern fails.
            if (builtin.indexOf("type=hidden")>0) { //no user editing permission
               special += ";readonly";
               Pattern p = Pattern.compile(".*type=hidden name=\"?(.*)\"? value=\"(.*)\">.*");
               Matcher m = p.matcher(builtin);
               if (m.matches()) {
                  values = m.group(2);
               } else {
                  values = "";
               }
            } else if (id == MainMenu.DESCRIPTION) {
               type = 3;
            } else if (id == MainMenu.ASSIGNEDTO) {
               type = 2;
               values = optionsToVector((String)req.mCurrent.get("userDropdown"));
            } else if (id == MainMenu.PROJECT) {
               type = 2;
               values = optionsToVector((String)req.mCurrent.get("projectDropdown"));
            } else if (id == MainMenu.AREA) {
               type = 2;
               values = optionsToVector((String)req.mCurrent.get("areaDropdown"));
            } else if (id == MainMenu.ENVIRONMENT) {
               type = 2;
               values = optionsToVector((String)req.mCurrent.get("envDropdown"));
            } else if (id == MainMenu.STATUS) {
               type = 2;
               values = optionsToVector((String)req.mCurrent.get("statusDropdown"));
            } else if (id == MainMenu.PRIORITY) {
               type = 2;
               values = optionsToVector((String)req.mCurrent.get("priDropdown"));
            }
            
            // Keyed by the id string so that the numeric keys of the field order can look it up
            // directly.
            orderHash.put(""+id,new fieldStruct(id,name,fname,type,values,special));
         }
      } //end builtins
      ConfigInfo ci = ContextManager.getConfigInfo(req);
      BugManager bm = ContextManager.getBugManager(req);
      Hashtable fieldList = ci.getHashtable(ci.FIELDS);
      Hashtable userFieldTable = bm.getFieldTable();
      StringBuffer fieldValuesHTML = new StringBuffer("");

      // custom fields
      int[] count = {0};
      if (fieldList != null) {
         Enumeration e1 = fieldList.keys();
         while(e1.hasMoreElements()) {
            String fname = (String)e1.nextElement();
            // Custom fields are matched by name. A missing table or entry gives null, and the
            // field is skipped.
            UserField uf = userFieldTable != null ? (UserField) userFieldTable.get(fname) : null;
            Object values = null;

            String builtin = uf != null ? (String)req.mCurrent.get("custom"+uf.mId) : null;
            String special = "";
            if (uf != null && (builtin != null && builtin.length() > 0)) {
               if (builtin.indexOf("type=hidden")>0) { //no user editing permission
                  special += ";readonly";
                  Pattern p = Pattern.compile(".*type=hidden name=\"?(.*)\"? value=\"(.*)\">.*");
                  Matcher m = p.matcher(builtin);
                  if (m.matches()) {
                     values = m.group(2);
                  } else {
                     values = "";
                  }
               } else if (uf.mType == UserField.LIST_TYPE) { //list element
                  Vector v = new Vector();
                  Enumeration e2 = uf.mList.keys();
                  while (e2.hasMoreElements()) {
                     String next = (String) e2.nextElement();
                     Hashtable h = new Hashtable();
                     h.put("value",next);
                     h.put("option",next);
                     v.addElement(h);
                  }
                  values = v;
               } else if (uf.mType == UserField.CHECKBOX_TYPE) {
                  special += ";checked";
               }
               // The +100 offset keeps custom keys separate from builtin ids in the same table and
               // matches the numbering used by the field order.
               orderHash.put(""+(uf.mId+100),new fieldStruct(uf.mId,uf.mName,"field"+uf.mId,uf.mType,values,special));
            }
         }

            
         Properties props = ContextManager.getGlobalProperties(req);
         Hashtable fieldControl = ci.getHashtable(ci.FIELDCONTROL);
         Vector groups = ContextManager.getBugManager(req).getGroups((Vector) req.mLongTerm.get("group"));
         BugStruct bs = new BugStruct(ci.mContextId);
         // A blank entry for this context, together with the new-entry workflow, gives the
         // visibility and mandatory lookups below their context.
         WorkflowStruct wf = WorkflowStruct.matchNewEntryWf(req,bs,null,true);
         // Holds the most recent section header until a visible field follows it.
         fieldStruct latestSection = null; //used to skip sections if everything inside them is hidden
         Vector fieldVec = new Vector();

         DropdownHashtable dh_fieldOrder = (DropdownHashtable)ci.getHashtable(ci.FIELDORDER);
         Enumeration e2 = dh_fieldOrder.keys();
         while(e2.hasMoreElements()) {
            String key = (String) e2.nextElement();
            String val = (String) dh_fieldOrder.get(key);
            // Section headers only get their label substituted. They are kept with type 0 and
            // empty values.
            if (key.startsWith("SECTION")) { //this is a section header
               val = HttpHandler.subst(val,req,null);
               latestSection =  new fieldStruct(0,val,key,0,"","");
            } else {
               Integer field_int = null;
               try {
                  // Keys that are not numeric are neither headers nor fields and are skipped.
                  field_int = Integer.parseInt(key);
               } catch(Exception ex) {
                  continue;
               }
               if (field_int != null) { //ordinary field
                  fieldStruct fs = (fieldStruct)orderHash.get(key);
                  if (fs != null && AdminFieldOrder.defaultFieldDisabled(props, field_int) == false) {
                     String cval = NewBug.controlVal(req, field_int, groups, fieldControl, wf, false);
                     // A field whose control value is HIDDEN for this user's groups is left out.
                     if (field_int != null && (cval == null || cval.equals(AdminFieldControl.HIDDEN) == false)) { // not hidden from this user
                         String mand = NewBug.controlVal(req, field_int, groups, fieldControl, wf, true);
                         // A field counts as mandatory when the mandatory control value exists and
                         // is not "0".
                         fs.mMandatory = (mand != null && mand.equals("0") == false);

                         // A header is emitted just once, right before the first visible field
                         // after it. For the order SECTION1, 5 (hidden), SECTION2, 6, the output
                         // is SECTION2 then 6, and SECTION1 is dropped.
                         if (latestSection != null) {
                            fieldVec.addElement(latestSection);
                            latestSection = null;
                         }
                         fieldVec.add(fs);
                     }
                  }
               }
            }
         }
         
         
         // Builds the client's startup script: declarations of the FieldVal, FieldLabel and
         // FieldParent objects, the hierarchy variables, a completion flag, the page's FBTONLOAD
         // script, and a call to fbtOnLoad.
         String jsInitVar = FieldHierarchyTable.getJsVars(req,groups,bs,wf);
         jsInitVar = "var FieldVal = {}; var FieldLabel = {}; var FieldParent = {};"+jsInitVar;
         jsInitVar += "var onLoadDefaultsDone = true;";
         jsInitVar += (String)req.mCurrent.get("FBTONLOAD");
         jsInitVar += "fbtOnLoad();";
         jsInitVar = HttpHandler.subst(jsInitVar,req,null);   
         
         
         
         Gson gson = new Gson();
         String fieldJson = gson.toJson(fieldVec);

         // jsInitVar is escaped as a JSON string, while fieldJson is already JSON and is inserted
         // as an array.
         RestHandler.sendResponse(req, "{\"status\":\"OK\", \"testConnection\": \"valid\", \"jsInitVar\": \""+StringEscapeUtils.escapeJson(jsInitVar)+"\", \"fieldList\": "+fieldJson+"}");
         return;
      }
   }
}
