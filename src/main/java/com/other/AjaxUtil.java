/*
 * Answers AJAX requests: process finds the AjaxUtil cached for the request's context, and
 * processInstance checks req.mCurrent for a series of marker keys, runs the first branch whose key
 * is present and stores a string under AJAX_UTIL_RESPONSE. Depending on the branch, that string is
 * an HTML fragment, a JavaScript snippet for the page to evaluate, or a plain value. Some branches
 * write AJAX_UTIL_RESPONSE themselves and return early, skipping the shared put at the end. The
 * helper methods build the HTML for the field-grouping selector, the field listing of another
 * context and the list of contexts, which feed the fieldGroupings and ajaxContextInfo branches.
 */
package com.other;

import selroria.mod.campaign.CampaignTracker;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;

import ognl.Ognl;

/**
 * One instance is kept per context id in a static table, and requests are routed to it through
 * process, so each instance handles only requests for its own context.
 */
public class AjaxUtil implements Action
  {
  /**
   * Maps each Integer context id to its AjaxUtil, and getInstance fills it lazily. No shown code
   * removes entries, so the first instance made for a context is the one used for the rest of the
   * run.
   */
  private static Hashtable mInstanceTable = new Hashtable();
  /**
   * Stays -1 when the no-argument constructor is used, meaning no particular context.
   */
  private int mContextId = -1;
  public long mLastCleanTime = 0;
  
  /**
   * Constructors
   */
   
  public AjaxUtil()
    {
    }    
  public AjaxUtil(int contextId)
    {
    this.mContextId = contextId;
    }    
    
  /**
   * Get the unique AjaxUtil for a particular context
   */
  public static AjaxUtil getInstance(int contextId)
    {
    // Equal Integer values find the same table entry, so a boxed copy of the id works as the key.
    Integer ContextId = new Integer(contextId);
    AjaxUtil ret = (AjaxUtil) mInstanceTable.get(ContextId);
    // Creates and stores the instance only on the first request for this context. Later calls
    // return that stored object.
    if(ret == null) {
      ret = new AjaxUtil(contextId);
      mInstanceTable.put(ContextId,ret);
      }
    return ret;
    }
  
  /**
   * Resolves the context through the request's BugManager and passes the request to that context's
   * instance, which may be a different object from this one.
   */
  public void process(Request req)
    {
    BugManager bm = ContextManager.getBugManager(req);
    AjaxUtil au = AjaxUtil.getInstance(bm.mContextId);
    au.processInstance(req);
    }
              
  public void processInstance(Request req)
    {
    // Stays empty when no marker key matches, so the final put at the bottom then stores an empty
    // string.
    String response = new String();    
    BugManager bm = ContextManager.getBugManager(req);
       
    // The branches are tested in this order and only the first matching key is handled, so a
    // request carrying both JSON and another marker is treated as a JSON request.
    if (req.mCurrent.get("JSON") != null) {
      response = getJSON(req);
      }
    else if (req.mCurrent.get("skin15ContactUs") != null) {
      //specially format response
      response = "<SUB SKIN15_CONTACTUS>";      
      }
    else if (req.mCurrent.get("getStyleSheetOptions") != null) {
      // Builds the style list with an empty first argument and the styleName request value as the
      // current selection.
      response = bm.getStyleList("", (String) req.mCurrent.get("styleName"));
      }
    else if (req.mCurrent.get("fieldGroupings") != null) {
      response = getFieldGroupings(req);
      }
    else if (req.mCurrent.get("ridingFromPostalCode") != null) {
      response = getRidingFromPostalCode(req);
      }
    else if (req.mCurrent.get("changedHs")!= null) {
      System.currentTimeMillis();
      // Passes the name of the hierarchy field that changed and its new value, hsVal, and returns
      // whatever markup or script the hierarchy table builds for the dependent fields.
      response = FieldHierarchyTable.ajaxGetChildrenToUpdate(req, 
        (String)req.mCurrent.get("changedHs"), (String)req.mCurrent.get("hsVal"));
      System.currentTimeMillis();
      }
    else if (req.mCurrent.get("populateHs")!= null) {
      System.currentTimeMillis();
      // Fills the hierarchy field named by populateHs, using parentVal as the value of its parent.
      response = FieldHierarchyTable.ajaxPopulateField(req, 
        (String)req.mCurrent.get("populateHs"), (String)req.mCurrent.get("parentVal"));
      System.currentTimeMillis();
      } 
    else if (req.mCurrent.get("getEmailAddress")!= null) {
      // Stays empty if anything in the chain is missing, because a null profile or a null es1
      // throws and the catch swallows it.
      String email = "";
      try {
        // Reads the session's userProfile from the long-term store and takes the recipient of its
        // es1.
        UserProfile up1 = (UserProfile) req.mLongTerm.get("userProfile");
        email = up1.es1.recipient;
        }
      catch (Exception ex) {
        // no email?
        }
      // Stores the answer directly and returns, so the shared put at the end does not run.
      req.mCurrent.put("AJAX_UTIL_RESPONSE", email);
      return;
      } 
    else if (req.mCurrent.get("getFieldValue")!= null) {
      //given a userfield id, return the current value for the field 
      //on a specific bug
      String fieldId = (String) req.mCurrent.get("getFieldValue");
      // bugId may be a plain number or another item's unique id such as abc-3 or abc-sales-5.
      String bugId = (String) req.mCurrent.get("bugId");
      BugStruct bs = null;
      
      //if bugId is not valid number, assume the user field is referencing another bug (in the same database)
      //note: this assumes the other bug is in the same db (otherwise, easy to implement by expanding this part of the code)
      try 
        {
        // The parsed value is not kept. The parse only decides the path: a non-numeric bugId goes
        // to the catch, which looks the item up through a filter.
        long l = Long.parseLong(bugId);
        }
      catch (Exception ex)
        {
        //ok.. build a filter for the bug referenced
        FilterStruct fs = new FilterStruct(bm.mContextId);
        //bugId is really another unique id, might be abc-3, or abc-sales-5
        fs.mEnteredBy = new Vector(); 
        // The unique id is placed in mEnteredBy so that getBugList matches on it.
        fs.mEnteredBy.add(bugId);
        // Uses the set definition returned for this request and lets the filter below stand in for
        // its own.
        SetDefinition sd = MainMenu.getSetDefinition(req);        
        
        // The filter is swapped in only for the getBugList call and then put back, so the user's
        // set definition keeps its own filter afterwards.
        FilterStruct current = sd.mFilterStruct;
        sd.mFilterStruct = fs;
        // Only the first match is used if several items come back.
        Vector buglist = bm.getBugList(sd, req);
        sd.mFilterStruct = current;
        if (buglist.isEmpty())
          {
          //could not find bug ref, give up!
          req.mCurrent.put("AJAX_UTIL_RESPONSE", "");
          // An unknown reference gives an empty response, the same answer the security check below
          // gives.
          return;
          }
        else 
          bs = (BugStruct) buglist.firstElement(); //should only be one
        }
      //get actual bug
      if (bs == null) bs = bm.getBugFromBugTable(Long.parseLong(bugId));
      // When SECFILTER is set and the item neither bypasses security nor passes those filters, the
      // caller gets an empty string. That answer looks the same as an empty field.
      Vector secFilters = (Vector) req.mLongTerm.get("SECFILTER");
      if ((secFilters != null) &&
          (!FilterStruct.checkSecurityBypass(req, bs)) &&
          (!FilterStruct.bugPassesFilters(secFilters, bs, req))) {
        req.mCurrent.put("AJAX_UTIL_RESPONSE", "");
        return;
        }
      // fieldId must be the numeric user-field id, and the value is returned through its toString
      // form.
      Object obj = bs.getUserField(Integer.parseInt(fieldId));
      
      // Sends back the toString form of the stored value.
      req.mCurrent.put("AJAX_UTIL_RESPONSE", obj.toString());
      return;
      } 
    else if (req.mCurrent.get("ajaxModifyBug")!= null) {
      //given a bug id and a set of modified fields, change the bug using the
      //same code as ModifyBug
      BugStruct bs = null;
      // The value of the ajaxModifyBug key is the numeric id of the item to change.
      String id = (String) req.mCurrent.get("ajaxModifyBug");
      try {
        // A non-numeric id or any failure while loading the item turns into a JavaScript alert
        // that the page evaluates.
        bs = bm.getFullBug(Long.parseLong(id));
        }
      catch (Exception ex) {
        response = "alert('Quick Update failed - ID "+id+ " does not exist?');";               
        req.mCurrent.put("AJAX_UTIL_RESPONSE", response);
        return;
        }
        
      //check permissions
      Vector secFilters = (Vector) req.mLongTerm.get("SECFILTER");
      // The same permission rule as the read branch applies, but here a refusal comes back as an
      // alert instead of an empty string.
      if ((secFilters != null) &&
          (!FilterStruct.checkSecurityBypass(req, bs)) &&
          (!FilterStruct.bugPassesFilters(secFilters, bs, req))) {
        response = "alert('Quick Update failed - No permission');";               
        req.mCurrent.put("AJAX_UTIL_RESPONSE", response);
        return;        
        }
        
      // Builds a separate request that carries the context, login and user profile, so SubmitBug
      // handles it as a normal modify submission.
      Request oldDetails = new Request();
      UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
      
      oldDetails.mLongTerm.put("CONTEXT", new Integer(bm.mContextId));
      oldDetails.mCurrent.put("login", req.getAttribute("login"));
      // tweakBug runs before the request's keys are copied in, so any key the AJAX request carries
      // overwrites what this step put into oldDetails.
      ModifyBug.tweakBug(oldDetails, "", bs);
      
      // mSubject is set before the copy, so it keeps the stored subject unless the request sends
      // its own mSubject.
      oldDetails.mCurrent.put("mSubject", bs.mSubject);      
      Enumeration e = req.mCurrent.keys();
      while(e.hasMoreElements()) {
        Object key = e.nextElement();
        // Copies every current key, field values included, into the new request.
        oldDetails.mCurrent.put(key.toString(), req.mCurrent.get(key));
        }
      // Set after the copy, so the id from ajaxModifyBug wins over any mId the request carried.
      oldDetails.mCurrent.put("mId", id);
      oldDetails.mLongTerm.put("userProfile", up);
        
      SubmitBug sb = new SubmitBug();
      // This branch leaves response empty, so an empty string is stored afterwards.
      sb.process(oldDetails);
      }
    else if (req.mCurrent.get("addCustomRowsForRelatedItem") != null)
      {
      //trackRelField - the related item field id that is switched on
      int trackRelFieldId = Integer.parseInt(req.getAttribute("relTrackField"));
      // The field named by relTrackField supplies mOtherTrack, the context the related items are
      // loaded from.
      UserField trackRelField = bm.getField(trackRelFieldId);

      //relatedItemId - id of related item we are fetching value for
      String relatedItemIds = req.getAttribute("addCustomRowsForRelatedItem");
      
      //create js that will create addCustomRow commands which will be evaluated
      //by up.js eval after ajax call completes.  These commands will reference
      //and control ui elements that represent 1 or more child rows with 1 or more cells
      StringBuilder sb = new StringBuilder();

      //there may be more than one id (space delimited)
      StringTokenizer items = new StringTokenizer(relatedItemIds);
      // Handles each whitespace-separated id in turn. With "12 15", item 12 is processed and then
      // item 15.
      while(items.hasMoreTokens())
        {
        String relatedItemIdString = items.nextToken();

        // Stays -1 only until the parse. A token that is not a number is logged and skipped, and
        // the remaining ids are still processed.
        long relatedItemId = -1;
        try
          {
          relatedItemId = Long.parseLong(relatedItemIdString);
          }
        catch (Exception ex)
          {
          ExceptionHandler.handleException(ex);
          continue;
          }

        // Reread for every item. The values are request attributes, so they are the same on each
        // pass.
        String valueFieldIds = req.getAttribute("valueFieldIds"); //space delimited list
        int popFieldId = Integer.parseInt(req.getAttribute("popFieldId")); //target cell
        // Stays -1 when popAltFieldId is missing or not a number.
        int popAltFieldId = -1;
        try
          {
          popAltFieldId = Integer.parseInt(req.getAttribute("popAltFieldId")); //target cell for the alternative language value
          }
        catch (Exception ex)
          {
          }
        
        //rowFieldId (to describe structure)   
        int rowFieldId = Integer.parseInt(req.getAttribute("rowFieldId"));
        // rowField describes the child rows: its custom prefix names the UI elements and its
        // formula may switch on an alternative language.
        UserField rowField = bm.getField(rowFieldId);
        
        // With a formula such as enableAltDetail:fr, this becomes fr. Any other first token, or
        // fewer than two tokens, leaves it null.
        String altDetailLang = null;
        //see if we are using an alternative language for this field?
        try
          {
          StringTokenizer st = new StringTokenizer(rowField.mCustomClassFormula, ":");
          String prop = st.nextToken();
          String propVal = st.nextToken();
          if (prop.equals("enableAltDetail"))
            altDetailLang = propVal;
          }
        catch (Exception ex)
          {
          //fall through
          }
        
        //get related item & set current (displayed) values in UI
        BugManager bmOther = BugManager.getInstance(trackRelField.mOtherTrack);
        // The related item is read from the other context's BugManager, not from the current one.
        BugStruct relatedItem = bmOther.getBugFromBugTable(relatedItemId);
              
        //now write out commands to create the rows on the UI
        String rowFieldPrefix = rowField.getCustomUserField().customPrefix;

        // Row numbering starts again at 1 for each related item.
        int rowCount = 1;

        // USE_LANG is set on the request so that value translation uses the alternative language.
        // It stays set until it is removed after the loop.
        if (altDetailLang != null)
          req.mCurrent.put(UserField.USE_LANG, altDetailLang);
         
        StringTokenizer st = new StringTokenizer(valueFieldIds);
        while (st.hasMoreTokens())
          {
          // The ids use the +100 scheme for custom fields, so 105 reads user field 5 of the
          // related item.
          int fieldId = Integer.parseInt(st.nextToken());
          Object val = relatedItem.getUserField(fieldId - 100);
          UserField uf = bmOther.getField(fieldId - 100);

          //bugTrack may have more than one value for a given field type (checkbox)
          try
            {
            // A value that is not a Vector throws ClassCastException, and the catch then sends it
            // as a single row. A null value makes v.size() throw, and nothing is appended for it.
            Vector v = (Vector) val;
            for (int i=0;i<v.size();i++)
              {
              // Keeps the original value unless the translation succeeds, so a failed lookup
              // leaves the alternative cell unset.
              Object translated = v.get(i);
              try
                {
                if (altDetailLang != null)
                  translated = UserField.getValueTranslation(req, uf, (String)v.get(i));
                }
              catch (Exception ex)
                {
                //fall through
                }

              // Each list element gets a new row and fills its target cell. With prefix cr, row 2
              // and popFieldId 7, the element id is crRow2Cell7.
              sb.append("\n addCustomRow(\""+rowFieldPrefix+"\");");
              sb.append("\n document.getElementById(\""+rowFieldPrefix+"Row"+rowCount+"Cell"+popFieldId+"\").value = \""+ModifyBug.escapeForJavascript((String)v.get(i))+"\";");

              //populate alt detail field
              if (!Objects.equals(v.get(i), translated))
                sb.append("\n document.getElementById(\""+rowFieldPrefix+"Row"+rowCount+"Cell"+popAltFieldId+"\").value = \""+ModifyBug.escapeForJavascript((String)translated)+"\";");

              // Counts every row written for this item, so the next value goes to the following
              // row.
              rowCount++;
              }
            }
          catch (Exception ex)
            {
            //not a list of values, add the single value as a row
            if (val != null && val.toString().length() > 0)
              sb.append("\n addValueAsCustomRow(\""+rowFieldPrefix+"\","+popFieldId+",\""+ModifyBug.escapeForJavascript((String)val)+"\",true);");
            }
          }
        }

      // Removes the language override once all items are done, so later code using this request
      // does not see it.
      req.mCurrent.remove(UserField.USE_LANG);

      response = sb.toString();
      }
    else if (req.mCurrent.get("wfFieldLookupValue") != null) {
      // The value is lowercased before the lookup, so it only finds table keys stored in
      // lowercase.
      String value = ((String) req.mCurrent.get("wfFieldLookupValue")).toLowerCase();
      String wfId = (String) req.mCurrent.get("wfId");

      Hashtable wfList = bm.getWfList();
      // Sent when no workflow has a lookup entry for the value.
      response = "NOT_FOUND";
      Enumeration e = wfList.elements();
      // Scans all workflows. If several match, the last one in the table's iteration order that
      // has an entry sets the answer.
      while (e.hasMoreElements()) {
        WorkflowStruct wf = (WorkflowStruct) e.nextElement();
        // wfId is compared as a string against the request value, and getLookupFromCSV must return
        // true before that workflow's wfFieldLookup table is searched.
        if ((wf.wfId+"").equals(wfId) && wf.getLookupFromCSV()) {
          String ret = (String) wf.wfFieldLookup.get(value);
          if (ret != null) response = ret.trim();
          }
        }
      }
    else if (req.mCurrent.get("checkUniqueField") != null)
      {
      String value = (String) req.mCurrent.get("checkUniqueFieldValue");
      String fieldId = (String) req.mCurrent.get("checkUniqueField");
      String bugIdString = (String) req.mCurrent.get("checkUniqueFieldBug");

      // OK unless the uniqueness check reports a clash. Any exception is logged and also leaves
      // OK.
      response = "OK";
      try
        {
        // The field id is parsed as a double before the field is looked up.
        UserField uf = bm.getField(Double.parseDouble(fieldId));

        BugStruct bs = null;

        // An unsaved item has no numeric id, so bs stays null and the check runs without a current
        // item.
        try
          {
          long bugId = Long.parseLong(bugIdString);
          bs = bm.getBugFromBugTable(bugId);
          }
        catch (Exception ex)
          {
          //bug not found, likely not saved yet....
          }

        if (SubmitBug.checkUniqueFieldError(req, uf, bs, value))
          response = "The field ["+uf.mName+"] must have a unique value (another <SUB sBug> already has the value that was entered): "+value;
        }
      catch (Exception ex)
        {
        ExceptionHandler.handleException(ex);
        }
      }
    else if (req.mCurrent.get("updateFieldWithValue") != null)
      {
      //updateFieldWithValue=ID1234&refFieldId=100

      
      String refId = (String) req.mCurrent.get("refFieldId");
      // refFieldId names the field whose value is copied to the page. If no such field exists, the
      // response stays empty.
      UserField uf = bm.getField(Double.parseDouble(refId));
      
    
      if (uf != null)
        {
        //update ref in UI
        
        String bugId = (String) req.mCurrent.get("bugId");
        // The value of updateFieldWithValue is the id of the UI element that receives the value,
        // for example ID1234.
        String targetId = (String) req.mCurrent.get("updateFieldWithValue");
        

        try 
          {
          BugStruct bs = null;
          
          WorkflowStruct wf = null;
          // When a workflow key is present, the values come from that workflow's definition and no
          // item is loaded.
          if (req.mCurrent.get("workflow") != null)
            {
            bugId = (String) req.mCurrent.get("workflow");
            wf = bm.getWorkflow(bugId);
            }
          else
            {          
            // Converts a unique id to the numeric id before loading the item.
            bugId = ModifyBug.getIdByUniqueId(bugId, ContextManager.getContextId(req));
            bs = bm.getFullBug(Long.parseLong(bugId));
            Vector secFilters = (Vector) req.mLongTerm.get("SECFILTER");
            // Refused reads return an empty string directly, like the getFieldValue branch.
            if ((secFilters != null) &&
                (!FilterStruct.checkSecurityBypass(req, bs)) &&
                (!FilterStruct.bugPassesFilters(secFilters, bs, req))) {
              req.mCurrent.put("AJAX_UTIL_RESPONSE", "");
              return;
              }
            }


          //multiselect, show the values from the right
          //single select would not have more than one value returned
          if (uf.mType == UserField.LIST_TYPE && uf.mListCheckGroup)
            {
            Vector vals = null;
            String val = null;
            if (uf.mMultiSelect)
              {
              if (wf != null)
                {
                //create the click event for each item in the list
                vals = (Vector) wf.wfDef.mUserFields.get(uf.mId);
                }
              else
                vals = (Vector) bs.getUserField(uf);
              }
            else
              {
              if (wf != null)
                //single value (from drop down list)
                val = (String) wf.wfDef.mUserFields.get(uf.mId);
              else
                val = (String) bs.getUserField(uf);
              }

            if (vals != null)
              {
              response = "";
              // The checklist is cleared first and then every value is set. With target f1 and
              // values a and b, the result is clearChecklistField("f1");
              // setChecklistFieldValue("f1","a"); setChecklistFieldValue("f1","b");
              response += "clearChecklistField(\"" + ModifyBug.escapeForJavascript(targetId) + "\");";

              for (int i=0; i<vals.size(); i++)
                response += "setChecklistFieldValue(\"" + ModifyBug.escapeForJavascript(targetId) + "\",\"" + ModifyBug.escapeForJavascript("" + vals.get(i)) + "\");";
              }
            else if (val != null)
              {
              // A single selection also clears the checklist first, so no earlier check stays set.
              response = "clearChecklistField(\"" + ModifyBug.escapeForJavascript(targetId) + "\");";
              response += "setChecklistFieldValue(\"" + ModifyBug.escapeForJavascript(targetId) + "\",\"" + ModifyBug.escapeForJavascript(val) + "\");";
              }
            }
          else
            {
            // String concatenation turns a null value into the text null.
            String val = "" + ((wf != null) ? wf.wfDef.mUserFields.get(uf.mId) : bs.getUserField(uf));
            if (uf.mType == UserField.DATE_TYPE) //date field
              {
              UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

              // Date values are stored as epoch milliseconds and are shown in the user's input
              // date format. A value that is not numeric throws, and the exception is logged.
              val = ModifyBug.getDateFormatInput(up).format(new Date(Long.parseLong(val)));
              }
            //single value (readonly or from drop down list or text area)
            response += "setFieldValue(\""+ModifyBug.escapeForJavascript(targetId)+"\",\""+ModifyBug.escapeForJavascript(val)+"\")";
            }
            }
        catch (Exception ex)
          {
          // On any failure the error is logged and whatever response had been built so far is
          // sent.
          ExceptionHandler.handleException(ex);
          }
        }
      }
    else if (req.mCurrent.get("ognlTest") != null && req.mLongTerm.get("ADMIN") != null)
      { // the workflow admin page's formula test: only an admin's formula is run
      try
        {
        // The formula text arrives in autoAnyValue, and ognlTestBug gives the item to test it
        // against.
        String ognlExpr = (String) req.mCurrent.get("autoAnyValue");
        String bugId = (String) req.mCurrent.get("ognlTestBug");
        bugId = ModifyBug.getIdByUniqueId(bugId, ContextManager.getContextId(req));
        
        
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        
        // The id is trimmed, so an id made only of spaces gets the warning about a missing id.
        bugId = bugId.trim();

        if (bugId.length() > 0)
          {
          BugStruct bs = null;
          // ANY tests the formula against a new, empty item of this context instead of a stored
          // one.
          if ("ANY".equals(bugId))
            {
            bs = new BugStruct(bm.mContextId);
            }
          else
            {
            bs = bm.getFullBug(Long.parseLong(bugId));
            }
          
          //convert string expression into something the ognl parser can read (global and local values)
          Request rTemp = new Request();
          // The temporary request carries only the context and the item's values copied under a
          // bs. prefix, which is what substOgnl reads when it rewrites the expression.
          rTemp.mLongTerm.put("CONTEXT", new Integer(bs.mContextId));
          if (bs != null)
            HttpHandler.populateObject(rTemp.mCurrent, "bs.", bs, up);          
        
          String val = WorkflowStruct.substOgnl(ognlExpr, rTemp);
          
          // The substituted expression is evaluated with the item as the OGNL root object.
          Object obj = Ognl.getValue(val, bs);
          
          // A null result is shown as an empty string.
          val = (obj == null) ? "" : obj.toString();
        
          response = "ognlTestResult('Test Result: "+ModifyBug.escapeForJavascript(val)+"');";
          }
       else
         response = "ognlTestResult('Warning: No <SUB sBug> Id given!');";
        }
      catch (Exception e)
        {
        e.printStackTrace();
        String mess = "Problem with formula. "+e.toString();
        // The exception message is appended only when toString does not already contain it, so it
        // is not printed twice.
        if (e.getMessage() != null && !e.toString().contains(e.getMessage()))
          mess += e.getMessage();          
          
        response = "ognlTestResult(\""+ModifyBug.escapeForJavascript(mess)+"\");";
        }
      }
    else if (req.mCurrent.get("ajaxContextInfo") != null)
      { 
      try
        {
        // The dialog body starts with a line break, then the field details of the chosen context
        // if one is given, then the list of all contexts.
        String contextInfo = "<br>";
        String showContextId = (String) req.mCurrent.get("showContextId");
        if (showContextId != null && showContextId.length() > 0)
          {
          try
            {
            // A showContextId that is not a number is reported inline as an invalid context, and
            // the exception is logged.
            contextInfo += getContextFieldOptions(req, Integer.parseInt(showContextId));
            }
          catch (Exception ex)
            {
            contextInfo += "Invalid Context : "+showContextId+"<br>";
            ExceptionHandler.handleException(ex);
            }
          }
        else
          contextInfo += "No Association Context Set Yet<br>";

        contextInfo += getContextOptions(req);  
        
        // The whole fragment is wrapped in a bordered div and escaped into a fitDialog call for
        // the page to evaluate.
        response = "fitDialog(null,'"+ModifyBug.escapeForJavascript("<div style=\"margin:5px;padding:10px; xbackground-color: lightgray; border:1px solid black;\">"+contextInfo+"</div>")+"',true);";
        }
      catch (Exception e)
        {
        e.printStackTrace();
        response = "fitDialog(null,'Exception : " + ModifyBug.fixQuotes(e.getMessage())+"');";
        }
      }
    else if (req.mCurrent.get("dateTest") != null)
      { 
      try
        {
        String format = (String) req.mCurrent.get("formatString");

        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
       
        // Builds a formatter from the format string the user entered.
        SimpleDateFormat sdf = Util.getSimpleDateFormat(format);
        
        //apply the user's time zone
        ModifyBug.setTimeZone(sdf, up);
        
        // Formats the current time in the user's time zone, so the user sees how the format would
        // look right now.
        response = "dateTestResult('" + sdf.format(new Date()) + "');";
        }
      catch (Exception e)
        {
        e.printStackTrace();
        response = "dateTestResult(\"Exception : " + ModifyBug.fixQuotes(e.getMessage())+"\");";
        }
      }    
    else if (req.mCurrent.get("changeField") != null)
      {
      // The page is pointed at SubmitBug so that processChain runs the submit logic, then set back
      // to AjaxUtil for any later handling of this request.
      req.mCurrent.put("page", "com.other.SubmitBug");
      HttpHandler.getInstance().processChain(req);
      req.mCurrent.put("page", "com.other.AjaxUtil");
      // The answer is the errorMessage the submit chain left, which may be null.
      response = (String) req.mCurrent.get("errorMessage");
      }
    else if (req.mCurrent.get("formatUserList") != null)
      { 
      try
        {
        String groupList = (String) req.mCurrent.get("groupList");
        String listName = (String) req.mCurrent.get("listName");
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        DropdownHashtable dh = ci.mUserTagsDropdownHashtable;        

        Vector uSet = null;
        
        Vector groupNames = new Vector();
        // groupList is a comma-separated list of group names.
        StringTokenizer st = new StringTokenizer(groupList, ",");
        while (st.hasMoreElements())
          {
          String token = st.nextToken();
          groupNames.addElement(token);
          }
        Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
        // Collects the users of all the named groups, which limits the dropdown to those users.
        uSet = Group.getUserSetForGroups(groups, req);
        
        String dropdown = "";
        try
          {
          // If building the options fails, the error is logged and the select gets only its
          // NOTHING option.
          dropdown = dh.getDropdown("", null, uSet);
          }
        catch (Exception e)
          {
          ExceptionHandler.handleException(e);
          }
        // The NOTHING option comes first and the field is named by listName. A listName of owner
        // gives name=owner.
        dropdown = "<select class=formInput name="+listName+"><option value=NOTHING>"+dropdown+"</select>";
        
        response = "formatUserListResult('" + ModifyBug.escapeForJavascript(dropdown)+"');";
        }
      catch (Exception e)
        {
        e.printStackTrace();
        response = "formatUserListResult(\"Exception : " + ModifyBug.fixQuotes(e.getMessage())+"\");";
        }
      }

    // Shared exit for every branch that did not return early.
    req.mCurrent.put("AJAX_UTIL_RESPONSE", response);
    }

  /**
   * Returns an HTML description of another context: its default fields and its custom fields with
   * their ids, then a sample rendering of one of its items using the requested display and format
   * settings.
   */
  public String getContextFieldOptions(Request req, int otherContextId)
    {
    // An unknown context id gets a one-line message instead of the listing.
    if (!ContextManager.getInstance().isContextValid(otherContextId))
      {
      return "Invalid Context : "+otherContextId+"<br>";
      }
    
    String title = ContextManager.getInstance().getContext(new Integer(otherContextId)).mContextTitle;    
    StringBuffer sb = new StringBuffer("<u>Fields for context "+otherContextId+" ["+title+"]</u>: <br>");
    BugManager bmOther = BugManager.getInstance(otherContextId);
    ConfigInfo ciOther = ConfigInfo.getInstance(otherContextId);
    Hashtable fieldNames = ciOther.getHashtable(ConfigInfo.FIELDS);
    Enumeration e = new SortedEnumeration(MainMenu.mTitleTable.keys());
    sb.append("<p><div style=\"float:left;margin-left:50px;\">Default Fields<p>");
    while (e.hasMoreElements())
      {
      Integer i = (Integer) e.nextElement();
      // Default fields are listed in key order with their numeric ids as shown in
      // MainMenu.mTitleTable.
      sb.append("&nbsp;&nbsp;"+MainMenu.mTitleTable.get(i)+" ["+i+"]");
      sb.append("<br>");
      }
    e = new SortedEnumeration(fieldNames.keys());
    sb.append("</div><div style=\"float:left;margin-left:50px;\">Custom Fields  (+100)<p>");
    while (e.hasMoreElements())
      {
      String name = (String) e.nextElement();
      UserField uf = bmOther.getField(name);
      // Custom fields are shown with their id plus 100, so user field 5 appears as [105], the
      // numbering the display settings use.
      sb.append("&nbsp;&nbsp;"+uf.mName+" ["+(uf.mId+100)+"]");
      sb.append("<br>");
      }
    sb.append("</div><br clear=all><p>");
    
    // Without showDisplay, fields 1 2 3 are shown, and without showFormat the format ID:#1
    // Subject:#2 [#3] is used.
    String showDisplay = req.getAttribute("showDisplay").length() == 0 ? "1 2 3" : req.getAttribute("showDisplay");
    String showFormat = req.getAttribute("showFormat").length() == 0 ? "ID:#1 Subject:#2 [#3]" : req.getAttribute("showFormat");
    String showAttributes = (String) req.mCurrent.get("showAttributes");
    
    bmOther = BugManager.getInstance(otherContextId);
    Hashtable bugs = bmOther.getBugList();

    // The example is skipped when the other context has no items.
    if (bugs.size() > 0)
      {
      //use the first bug of the other context as an example
      Enumeration eb = bugs.elements();
      // Takes whichever item the Hashtable enumerates first, so the sample item is not chosen by
      // id.
      BugStruct bs = (BugStruct) eb.nextElement();
        
      BugManager bm = ContextManager.getBugManager(req);
      // A temporary UserField of the current context is pointed at the other context, so
      // getParentTrackColumnValue renders the sample with these settings.
      UserField uf = new UserField(bm.mContextId);
      uf.mOtherTrack = otherContextId;
      uf.mOtherTrackFields = Util.string2Vector(showDisplay);
      uf.mOtherTrackFormat = showFormat;
      uf.mOtherTrackAttributes = Util.string2hash(showAttributes);

      UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
      //for displaying
      sb.append("<p>");
      sb.append("&nbsp;&nbsp;display["+showDisplay+"] attributes["+showAttributes+"]<br>");
      sb.append("<u>Example: using format["+showFormat+"]</u><br>");
      sb.append("&nbsp;&nbsp;");
      sb.append(uf.getParentTrackColumnValue(req, bs, up, true));
      sb.append("<p>");
      // The second example, with an empty format, is shown only when the user gave no format.
      if (req.getAttribute("showFormat").length() == 0)
        {
        uf.mOtherTrackFormat = "";
        sb.append("<u>Example: using empty format :</u><br>");
        sb.append("&nbsp;&nbsp;");
        sb.append(uf.getParentTrackColumnValue(req, bs, up, true));
        sb.append("<p>");
        }
      }

    return sb.toString();
    }
  /**
   * Lists every context sorted by id as id:title, using the bug string when the title is empty,
   * and marks the request's current context with a trailing asterisk.
   */
  public String getContextOptions(Request req)
    {
    //for selecting new context
    StringBuffer sb = new StringBuffer("<u>Contexts</u>: <br>");
    //sorted by context id
    Enumeration e = new SortedEnumeration(ContextManager.getContextList());
    while(e.hasMoreElements())
      {
      Integer key = (Integer) e.nextElement();
      Context context = ContextManager.getInstance().getContext(key);
      ConfigInfo ci = ContextManager.getConfigInfo(key.intValue());
      BugManager bm = ContextManager.getBugManager(key.intValue());
      String title = context.mContextTitle;
      if (title == null || title.length() == 0)
        title = context.getBugString();
      sb.append("&nbsp;&nbsp;"+key+":"+title);
      // Compares against the request's context id, so only the caller's context gets the marker.
      if (key.intValue() == ContextManager.getContextId(req))
        sb.append(" *");
      sb.append("<br>");
      }
    return sb.toString();
    }      

  public String getJSON(Request req)
    {
      if (req.mCurrent.get("fieldSections") != null)
        {
        
        
        }
    return null;
    }  

  public static String getRidingFromPostalCode(Request req)
    {
    // Normalises the postal code with CampaignTracker.properPostalCode before the riding lookup.
    String pcode = req.getAttribute("ridingFromPostalCode");
    pcode = CampaignTracker.properPostalCode(pcode);
    return CampaignTracker.getRiding(pcode);
    }    
  
  
  /**
   * Uses a field list 7 rows tall.
   */
  public static String getFieldGroupings(Request req)
    {
    return getFieldGroupings(req, 7);
    }
  /**
   * Builds a section dropdown and a multi-select of fields from the FIELDORDER table, limited to
   * the section named by grouping. An empty grouping includes the fields of every section.
   */
  public static String getFieldGroupings(Request req, int size)
    {
    //selected section name (empty for all sections)
    String grouping = URLDecoder.decode(req.getAttribute("grouping"));
    String uid = req.getAttribute("uid");

    String inTab = null;
    String inSection = null;
    String sections = new String();
    String fields = new String();
    Hashtable fieldHash = new Hashtable();

    ConfigInfo ci = ContextManager.getConfigInfo(req);
    BugManager bm = ContextManager.getBugManager(req);
    Hashtable hFieldOrder = ci.getHashtable(ConfigInfo.FIELDORDER);
    Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL); 
    //get list of groups the user belongs to
    Vector groupNames = (Vector) req.mLongTerm.get("group");
    Vector groups = bm.getGroups(groupNames);
    
    // inSection holds the last SECTION entry seen in the enumeration, and the numeric keys that
    // follow are filed under it. Fields seen before any section are left out.
    Enumeration e = hFieldOrder.keys();
    while (e.hasMoreElements())
      {
      String key = (String) e.nextElement();
      String value = (String) hFieldOrder.get(key);
      // Entry values may contain substitution tags, which are expanded before use.
      value = HttpHandler.subst(value, req, null);
      Vector v = null;

      if (key.startsWith("TAB"))
        inTab = value;
      else if (key.startsWith("SECTION"))
        {
        inSection = value;
        // Each section becomes an option whose value is URL-encoded. It is marked selected when it
        // equals the decoded grouping.
        sections += "<option value=\""+URLEncoder.encode(value)+"\"";
        if (inSection.equals(grouping))
          sections += " selected";
        sections += ">"+value;
        }
      else if (inSection != null && inSection.length() > 0 && (grouping.length() == 0 || grouping.equals(inSection)))
        {
        try
          {
          int fieldCode = Integer.parseInt(key);
          String descVal = NewBug.controlVal(req, fieldCode, groups, fieldControl, null, false);
          // Fields the user's groups see as hidden are left out entirely.
          if (AdminFieldControl.HIDDEN.equals(descVal))
            continue;
          // Codes 1 to 100 are default fields titled from MainMenu.mTitleTable. Codes above 100
          // are custom fields with id code minus 100.
          if (0 < fieldCode && fieldCode <= 100)
            {
            //must be unique for sorted enumeration
            Integer id = new Integer(fieldCode);
            value = (String) MainMenu.mTitleTable.get(id);
            String fieldName = Filter.getFieldName(req, id);
            // A default field is listed only when it has both a field name and a title.
            if (fieldName != null && fieldName.length() > 0 && value != null && value.length() > 0)
              //could have been removed from the database
              {
              value = CheckMailSearch.escapeQuotes(HttpHandler.subst(value, req, null));
              
              fields += "<option value=\""+fieldCode+"\">"+value;                        
              // fieldHash is keyed by label so the options can be sorted by label, and an entry
              // with the same key overwrites the earlier one.
              fieldHash.put(value,"<option value=\""+fieldCode+"\">"+value);
              }
            }
          else if (fieldCode > 100)
            {
            try
              {
              // Code 105 looks up user field 5.
              UserField uf = bm.getField(fieldCode-100);

              value = CheckMailSearch.escapeQuotes(value);
              
              if (uf != null && uf.mType == UserField.CUSTOM_TYPE) //column prefs
                {
                //special handling needed
                CustomUserField cuf = uf.getCustomUserField();
                // When the custom field shows separate columns, each column filter gets its own
                // option, valued code.column. For field 105, column 2 is 105.2.
                if (cuf.showSeparateFieldsForColumnPrefs())
                  {
                  //add the filters associated with the fields (columns)
                  for (int i=1; i<=cuf.mFilterName.size(); i++)
                    {
                    String label = cuf.getFilterLabel(req, new Integer(i));
                    label = CheckMailSearch.escapeQuotes(label);
                    fields += "<option value=\""+fieldCode+"."+i+"\">"+label;
                    // The key adds -id so that column labels of different fields do not collide.
                    fieldHash.put(label+"-"+uf.mId,"<option value=\""+fieldCode+"."+i+"\">"+label);
                    }
                  }
                else
                  {
                  String name = UserField.getNameTranslation(req, uf);
                  name = CheckMailSearch.escapeQuotes(name);
                  fields += "<option value=\""+fieldCode+"\">"+name;   
                  // The key adds =id so that two fields with the same translated name both stay in
                  // the list.
                  fieldHash.put(name+"="+uf.mId,"<option value=\""+fieldCode+"\">"+name);   
                  }
                }
              else if (uf != null)
                {
                //must be unique for sorted enumeration
                String name = UserField.getNameTranslation(req, uf);
                name = CheckMailSearch.escapeQuotes(name);
                fields += "<option value=\""+fieldCode+"\">"+name;                        
                fieldHash.put(name+"="+uf.mId,"<option value=\""+fieldCode+"\">"+name);
                }
              }
            catch (Exception ex)
              {
              // A failure on one custom field is logged and the remaining fields are still listed.
              ExceptionHandler.handleException(ex);
              }
            }
          }
        catch (NumberFormatException nfe)
          {
          }
        }
      }

    //now sort things out
    fields = new String();
    // The options built during the scan are replaced by the fieldHash entries in key order, so the
    // list appears sorted by label.
    SortedEnumeration sortedEnum = new SortedEnumeration(fieldHash.keys());
    while(sortedEnum.hasMoreElements())
      {
      String key = (String) sortedEnum.nextElement();
      fields += fieldHash.get(key);
      }
    
    // The first section option, All, has an empty value. The field select gets size rows, and its
    // element ids and script calls carry the uid prefix so several of these widgets can share one
    // page. The SUB tags are left in the returned text as they are.
    return "<table cellpadding=0 cellspacing=4>" +
        "<tr><td class=fitlabel style='white-space:inherit'><SUB sSection>: <img title='Search' align=right src=\"<SUB REVISIONPREFIX>com/other/view3.gif\" onclick=\"toggleCombobox(event,'"+uid+"fieldSelect');\">" +
        "</td><td class=in><select style='width:100%;' id="+uid+"fieldGroupings onchange='initializeColumns("+uid+");'>"+
        "<option value=''>All"+sections+"</select></td></tr>" +
        "<tr><td class=in colspan=2><select multiple style='width:100%;' id="+uid+"fieldSelect size="+size+" ondblclick='fieldListAddButton("+uid+");'>" +fields+
        "</select></td></tr></table>"+
        "<input type=button onclick='fieldListAddButton("+uid+");' value='Add'>";
    }

  /**
   * A standalone console example, separate from the request handling above.
   */
  public static void main(String argv[])
    {
    /*
    here is more example code to play around with
    */
    Scanner input = new Scanner(System.in);
    // The loop below rejects any name shorter than this.
    int validLength = 6;

    System.out.print( "Please enter the username : " );
    String userName = input.nextLine();

    // Asks again until the name has at least 6 characters.
    while (userName.length() < validLength)
      {
      System.out.println("\nUsername needs to be 6 character long");
      System.out.print("\nPlease enter the username again: ");
      userName = input.nextLine();
      }
    System.out.println("Username is : " + userName);

    // Gson turns arrays into JSON arrays, as the printed examples show.
    Gson gson = new Gson();
    int [] ints = {1, 2, 3, 4, 5};
    String[] strings = {"abc", "def", "ghi"};

    System.out.println(gson.toJson(ints));     // ==> [1,2,3,4,5]
    System.out.println(gson.toJson(strings));  // ==> ["abc","def","ghi"]

//! Serialization
    Hashtable sections = new Hashtable();
    Vector section1 = new Vector();
    section1.add("a");
    section1.add("xxx");

    sections.put("section2", "b");
    sections.put("section1", section1);

    // Prints a JSON object in which section1 is the array ["a","xxx"] and section2 is "b". The key
    // order follows the Hashtable's iteration order.
    System.out.println(gson.toJson(sections));
    }
  }
