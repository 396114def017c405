/*
 * Creates, edits and copies test runs. When the request carries "save", it validates the name and
 * merges the posted values into a TestRun: a new run, a loaded run, or one seeded from an original
 * run. It also builds a BugStruct of standard and user fields for the run to keep, stores the run
 * and its attachments, and forwards to the detail page. Otherwise, or after a save fails, it fills
 * request attributes that render the form. The static helpers prepare the bug-field form:
 * mandatory flags are dropped, some fields are hidden, and request parameters are parsed into a
 * BugStruct.
 */
package selroria.fts;

import com.other.Action;
import com.other.AdminFieldControl;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class EditTestRun
implements Action
{
	public static String[] NOTFIELD = {"page", "name", "save", "sessionId",
                                     "rand", "id"};
  /**
   * Maps the integer codes 1 to 15 to MainMenu standard field identifiers.
   */
  public static Hashtable mBulkToStandardTable = new Hashtable();
  static
  {
    mBulkToStandardTable.put(new Integer(1), MainMenu.STATUS);
    mBulkToStandardTable.put(new Integer(2), MainMenu.ASSIGNEDTO);
    mBulkToStandardTable.put(new Integer(3), MainMenu.DESCRIPTION);
    mBulkToStandardTable.put(new Integer(4), MainMenu.PRIORITY);
    mBulkToStandardTable.put(new Integer(5), MainMenu.PROJECT);
    mBulkToStandardTable.put(new Integer(6), MainMenu.AREA);
    mBulkToStandardTable.put(new Integer(7), MainMenu.ENVIRONMENT);
    mBulkToStandardTable.put(new Integer(8), MainMenu.VERSION);
    mBulkToStandardTable.put(new Integer(9), MainMenu.NOTIFYLIST);
    mBulkToStandardTable.put(new Integer(10), MainMenu.REQUESTEDDUEDATE);
    mBulkToStandardTable.put(new Integer(11), MainMenu.ACTUALCOMPLETIONDATE);
    mBulkToStandardTable.put(new Integer(12), MainMenu.PERCENTCOMPLETE);
    mBulkToStandardTable.put(new Integer(13), MainMenu.ESTIMATEDHOURS);
    mBulkToStandardTable.put(new Integer(14), MainMenu.ACTUALHOURS);
    mBulkToStandardTable.put(new Integer(15), MainMenu.PARENT);
  }
  
  /**
   * True only when the name begins with "tr.", the prefix that populateObject uses below to expose
   * TestRun members. For example, "tr.mName" gives true, while "name" or null gives false.
   */
  public static boolean isField(String name)
  {
    return (name != null && name.indexOf("tr.") == 0);
  }
  
  public void process(Request req)
  {
    // Nothing more is done when the access check reports no access.
    if (TestCaseManager.checkNoAccess(req, true)) return;
    boolean copyTestRun = req.mCurrent.get("copyTestRun") != null;
    // getAttribute is read with length(), so an absent parameter counts as empty. Both flags also
    // pick the page header and the name shown when the form is rendered.
    boolean createFromFailed = req.getAttribute("createFromFailed").length() != 0;
    ConfigInfo ci = ContextManager.getConfigInfo(req);
    if (req.mCurrent.get("save") != null)
    {
      try
      {
        int prompts = 0;
        try
        {
          // The attachment prompt count is needed when attachments are stored at the end. If this
          // check throws, the method returns without saving or rendering.
          prompts = SubmitBug.checkAttachmentPrompts(req, ContextManager.getGlobalProperties(req));
        }
        catch (Exception ex) { return; }
        TestCaseManager tcm = TestCaseManager.getInstance(req);
        TestRun root = new TestRun();
        if (req.mCurrent.get("id") != null && req.mCurrent.get("id").toString().length() > 0)
        {
          // An "id" selects an existing run to edit; without one, root stays a fresh run with a
          // negative id.
          root = tcm.getTestRun(Integer.parseInt(req.getAttribute("id")));
        }
        String origId = req.getAttribute("origId");
        // origId is set only when the form came from a copy or create-from-failed request (see the
        // display branch), and it seeds root's test set from that run.
        if (origId.length() > 0)
        {
          try
          {
            TestRun origTr = tcm.getTestRun(Integer.parseInt(origId));
            if (createFromFailed)
            {
              root.mTestSet = new Vector();
              for (int i = 0; i < origTr.mTestResults.size(); i++)
              {
                TestResult result = (TestResult) origTr.mTestResults.elementAt(i);
                // Only test cases whose result status is "Fail", in any letter case, go into the
                // new set.
                if ("Fail".equalsIgnoreCase(result.mStatus))
                {
                  root.addToTestSet(req, result.mTestCaseId);
                }
              }
            }
            else
            {
              root.mTestSet = (Vector) origTr.mTestSet.clone();
              root.mExcludeFromTestSet = (Vector) origTr.mExcludeFromTestSet.clone();
              try
              {
                // Any exception here, such as a null date on the original, is swallowed and leaves
                // the activation date unset.
                root.mLastActivationDate = (Date) origTr.mLastActivationDate.clone();
              } catch (Exception ex) {}
            }
          }
          catch (Exception ex)
          {
            // A failure while loading the original is logged, and the save continues without a
            // copied test set.
            ExceptionHandler.handleException(ex);
          }
        }
        // tr holds only the submitted values and metadata. It is passed with root to update, and
        // root is the object that gets stored.
        TestRun tr = new TestRun();
        tr.mCreatedBy = req.getAttribute("login");
        tr.mCreateDate = new Date();
        String name = (String) req.mCurrent.get("name");
        // A missing or whitespace-only name sends the request to the error page and stores
        // nothing.
        if (name == null || name.trim().length() == 0)
        {
          req.mCurrent.put("errorMessage", "<SUB sFTSTestRunNameError>");
          req.mCurrent.put("page", "com.other.error");
          HttpHandler.getInstance().processChain(req);
          return;
        }
        String currentlyEditing = (String) req.mCurrent.get("editing");
        // The duplicate check is skipped when the name equals the "editing" parameter, so a run
        // being edited can keep its own name. Otherwise any run whose name matches exactly, with
        // case counted, is rejected.
        if (!name.equals(currentlyEditing))
        {
          Enumeration e = tcm.getTestRuns().elements();
          while (e.hasMoreElements())
          {
            TestRun trCheck = (TestRun) e.nextElement();
            if (name.equals(trCheck.mName))
            {
              req.mCurrent.put("errorMessage", "<SUB sFTSTestRunDuplicateError>");
              req.mCurrent.put("page", "com.other.error");
              HttpHandler.getInstance().processChain(req);
              return;
            }
          }
        }
        tr.mName = name;
        Properties baseprops = ContextManager.getGlobalProperties(0);
        // The project is recorded only when enableTestRunProject is set in the global properties
        // of context 0. Picking the empty "None" option clears it to null.
        if (baseprops.get("enableTestRunProject") != null)
        {
          String project = req.getAttribute("project");
          if (project.length() > 0)
          {
            tr.mProject = project;
          }
          else
          {
            tr.mProject = null;
          }
        }
        // The "trfield" prefix is in place only for reading the run's custom fields and is removed
        // right after, so it does not reach later calls.
        req.mCurrent.put(ConfigInfo.FIELD_PREFIX, "trfield");
        CustomField.getCustomFieldsFromRequest(req, root, tr);
        req.mCurrent.remove(ConfigInfo.FIELD_PREFIX);
        root.update(req, tr);
        BugStruct bs = new BugStruct(ci.mContextId);
        try
        {
          // Conversion errors from populateFields are shown with their message on the error page
          // before anything is stored.
          bs = populateFields(req, bs);
        }
        catch (Exception ex)
        {
          req.mCurrent.put("errorMessage", ex.getMessage());
          req.mCurrent.put("page", "com.other.error");
          HttpHandler.getInstance().processChain(req);
          return;
        }
        root.populateFields(bs);
        // A negative id marks a run not yet stored. It takes the next "FTSCount" id and is
        // registered before being stored, while an existing run is only stored again.
        if (root.mId < 0)
        {
          root.mId = (int) TestCaseManager.getInstance(req).getGenericId("FTSCount");
          tcm.addTestRun(root);
        }
        tcm.storeObject(root);
        
        String errorMessage = "";
        try
        {
          // Attachments are handled after the store because they need root.mId. On failure the
          // error attributes are set and the method returns without forwarding.
          EditModule.populateAttachments(req, tcm, root.mId, prompts, errorMessage);
        }
        catch (Exception ex)
        {
          ExceptionHandler.handleException(ex);
          req.mCurrent.put("errorMessage", ex.getMessage());
          req.mCurrent.put("page", "com.other.error");
          return;
        }
        req.mCurrent.put("page", "selroria.fts.TestRunDetail");
        // On success the request is forwarded to the detail page with the run's id.
        req.mCurrent.put("id", "" + root.mId);
        HttpHandler.getInstance().processChain(req);
        return;
      }
      catch (Exception e)
      {
        // Any other failure during save is logged, and control falls through to render the form
        // again.
        ExceptionHandler.handleException(e);
      }
    }
    // The header stays "new" for create-from-failed; only a plain edit uses the edit header.
    req.mCurrent.put("pageHeader", "<SUB sFTSNewTestRun>");
    BugStruct bs = null;
    TestRun tr = new TestRun();
    if (req.mCurrent.get("id") != null)
    {
      if (copyTestRun)
      {
        req.mCurrent.put("pageHeader", "<SUB sFTSCopyTestRun>");
      }
      else if (!createFromFailed)
      {
        req.mCurrent.put("pageHeader", "<SUB sFTSEditTestRun>");
      }
      // A non-numeric id makes parseInt throw here.
      int trid = Integer.parseInt((String) req.mCurrent.get("id"));
      tr = TestCaseManager.getInstance(req).getTestRun(trid);
      if (tr != null)
      {
        // Copies the run's members into the request as "tr."-prefixed keys to prefill the form.
        HttpHandler.populateObject(req.mCurrent, "tr.", tr, null);
        if (tr.mFields != null && !tr.mFields.isEmpty())
        {
          // When the run keeps bug field values, they are rebuilt into a BugStruct and exposed as
          // "bs."-prefixed keys.
          bs = tr.autopopulateBug(new BugStruct(ci.mContextId));
          req.mCurrent.put("NO_RANK", "1");
          HttpHandler.populateObject(req.mCurrent, "bs.", bs, null);
        }
        else bs = new BugStruct(ci.mContextId);
        if (!copyTestRun && !createFromFailed)
        {
          // For a plain edit, the current name is kept so the form can send it back.
          req.mCurrent.put("editingTestRun", tr.mName);
        }
        else
        {
          // For a copy, tr.mId is dropped so the save builds a fresh run with a new id. origId
          // names the source run, and the name gets a copy prefix.
          req.mCurrent.remove("tr.mId");
          req.mCurrent.put("origId", "" + tr.mId);
          req.mCurrent.put("tr.mName", "<SUB sFTSTestRunCopyOf>" + tr.mName);
          if (createFromFailed)
          {
            // Create-from-failed replaces the copy name with the original name plus a
            // failed-test-cases suffix.
            req.mCurrent.put("tr.mName", tr.mName + " (failed <SUB sFTSTestCase>s)");
          }
        }
      }
      else
      {
        // An unknown id falls back to an empty run and BugStruct.
        tr = new TestRun();
        bs = new BugStruct(ci.mContextId);
      }
    }
    else bs = new BugStruct(ci.mContextId);
    Properties baseprops = ContextManager.getGlobalProperties(0);
    if (baseprops.get("enableTestRunProject") != null)
    {
      Vector selectedVector = new Vector();
      if (tr.mProject != null)
      {
        selectedVector.addElement(tr.mProject);
      }
      // The "None" option posts an empty value, which the save branch turns into a null project.
      String projectHtml = ("<tr><td class=fitlabel><SUB sFTSProject>:</td><td>"
        + "<select class=formInput name=\"project\">"
        + "<option value=\"\">None");
      projectHtml += TestCaseManager.getProjectDropdown(req, selectedVector);
      projectHtml += "</td></tr>";
      req.mCurrent.put("projectRow", projectHtml);
    }

    // The same temporary "trfield" prefix applies while the custom field rows are rendered.
    req.mCurrent.put(ConfigInfo.FIELD_PREFIX, "trfield");
    req.mCurrent.put("trCustomFields", CustomField.getCustomRows(req, tr, false, null));
    req.mCurrent.remove(ConfigInfo.FIELD_PREFIX);
    EditModule.getAttachmentsHtml(req, tr, false);
    UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
    req.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern());
    bs.mDateLastModified = new Date();
    req.mCurrent.put(ConfigInfo.ALT_HEADER_CLASS, "ftsTitle");
    // Uses the default overload, so dropdowns start blank.
    setupAutoPopulateForm(req, bs);
    String sectionArray = "";
    Hashtable fieldorder = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDORDER);
    // Builds a comma-separated list of quoted FIELDORDER keys that start with "SECTION". For
    // example, keys SECTION1 and SECTION2 give "SECTION1","SECTION2" in quotes, in Hashtable
    // enumeration order.
    Enumeration e = fieldorder.keys();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      if (key.indexOf("SECTION") == 0)
      {
        if (sectionArray.length() != 0) sectionArray += ",";
        sectionArray += "\"" + key + "\"";
      }
    }
    req.mCurrent.put("sectionArray", sectionArray);
    TestCaseManager.getInstance(req).populateRtfDefaultFieldJs(req);
  }
  
  public static void setupAutoPopulateForm(Request req, BugStruct bs)
  {
    // Dropdowns start blank by default.
    setupAutoPopulateForm(req, bs, true);
  }
  
  public static void setupAutoPopulateForm(Request req, BugStruct bs,
    boolean blankDropdowns)
  {
    // The field control has mandatory flags removed and history, description and attachments
    // hidden, as built by getAltFieldControl with true.
    req.mCurrent.put("ALT_FIELD_CONTROL", getAltFieldControl(req, true));
    // The global properties are cloned so that removing these three options affects only this
    // page's ALT_PROPS.
    Properties props = (Properties) ContextManager.getGlobalProperties(req).clone();
    props.remove("showRejectedCount");
    props.remove("enableFirstDesc");
    props.remove("enableLastDesc");
    req.mCurrent.put(ConfigInfo.ALT_PROPS, props);
    req.mCurrent.put(com.other.ConfigInfo.NO_WORKFLOW, "1");
    // The bug detail table is built as for a new bug, with workflow turned off.
    req.mCurrent.put("FOR_PAGE", "NEWBUG");
    if (blankDropdowns) req.mCurrent.put(com.other.ConfigInfo.BLANK_DROPDOWNS, "1");
    else req.mCurrent.remove(com.other.ConfigInfo.BLANK_DROPDOWNS);
    // SECFILTER is taken out of the long-term session while the detail table is built. It is put
    // back afterward, only if one was there.
    Object secFilters = req.mLongTerm.remove("SECFILTER");
    ModifyBug.setupBugDetailTable(bs, req);
    // A priority of -1 means none is set, so a priority dropdown is built separately.
    if (bs.mPriority == -1)
    {
      req.mCurrent.put("priDropdown", ContextManager.getConfigInfo(req).getDropdown(req, ConfigInfo.PRIORITY, "", null,
        ModifyBug.getFlowSet("mPriority", null, null), true));
    }
    if (secFilters != null) req.mLongTerm.put("SECFILTER", secFilters);
  }
  
  public static Hashtable getAltFieldControl(Request req)
  {
    return getAltFieldControl(req, false);
  }
  
  public static Hashtable getAltFieldControl(Request req, boolean forEditTestRun)
  {
    // The configured field control is cloned so changes here do not reach the shared
    // configuration.
    Hashtable fieldControl = (Hashtable) ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDCONTROL).clone();
    if (forEditTestRun)
    {
      Enumeration e = fieldControl.keys();
      while (e.hasMoreElements())
      {
        String key = (String) e.nextElement();
        // For the test run form, every key containing "Mand" is removed, so no field is required.
        if (key.indexOf("Mand") != -1) fieldControl.remove(key);
      }
    }
    Vector groups = (Vector) req.mLongTerm.get("group");
    if (groups != null)
    {
      BugManager bm = ContextManager.getBugManager(req);
      Enumeration e = groups.elements();
      while (e.hasMoreElements())
      {
        String groupname = (String) e.nextElement();
        Group g = bm.getGroup(groupname);
        if (forEditTestRun)
        {
          // Keys take the form "<groupId>-<field>". For example, group id 3 hides "3-HISTORY".
          fieldControl.put(g.mGroupId + "-" + MainMenu.ATTACHMENTS, AdminFieldControl.HIDDEN);
          fieldControl.put(g.mGroupId + "-" + MainMenu.DESCRIPTION, AdminFieldControl.HIDDEN);
        }
        fieldControl.put(g.mGroupId + "-HISTORY", AdminFieldControl.HIDDEN);
      }
    }
    else
    {
      // Without a group list in the session, the keys use the "-1-" prefix.
      if (forEditTestRun)
      {
        fieldControl.put("-1-" + MainMenu.ATTACHMENTS, AdminFieldControl.HIDDEN);
        fieldControl.put("-1-" + MainMenu.DESCRIPTION, AdminFieldControl.HIDDEN);
      }
      fieldControl.put("-1-HISTORY", AdminFieldControl.HIDDEN);
    }
    return fieldControl;
  }
  

  public static BugStruct populateFields(Request req, BugStruct bs) throws Exception
  {
    // Populate fields in http request here.
    UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
    // With LOADING set, date values arrive as millisecond strings instead of user-formatted dates.
    boolean loading = req.mCurrent.get("LOADING") != null;
    try
    {
      // Numeric and date standard fields are set only when their parameter is non-empty. Otherwise
      // the BugStruct keeps its current value.
      if (!req.getAttribute("mEstimatedHours").equals(""))
      {
        bs.mEstimatedHours = SubmitBug.getDouble(req, "mEstimatedHours");
      }
      if (!req.getAttribute("mActualHours").equals(""))
      {
        bs.mActualHours = SubmitBug.getDouble(req, "mActualHours");
      }
      if (!req.getAttribute("mPercentComplete").equals(""))
      {
        bs.mPercentComplete = SubmitBug.getDouble(req, "mPercentComplete");
      }
      if (!req.getAttribute("mRequestedDueDate").equals(""))
      {
        if (!loading) bs.mRequestedDueDate = SubmitBug.getDate(req, "mRequestedDueDate", up);
        else bs.mRequestedDueDate = new Date(Long.parseLong((String) req.mCurrent.get("mRequestedDueDate")));
      }
      if (!req.getAttribute("mActualCompletionDate").equals(""))
      {
        if (!loading) bs.mActualCompletionDate = SubmitBug.getDate(req, "mActualCompletionDate", up);
        else bs.mActualCompletionDate = new Date(Long.parseLong((String) req.mCurrent.get("mActualCompletionDate")));
      }
      if (!req.getAttribute("mParent").equals(""))
      {
        bs.mParent = SubmitBug.validateParent(req);
      }
      String status = req.getAttribute("mStatus");
      String assignTo = req.getAttribute("mAssignedTo");
      String desc = req.getAttribute("mDescription");
      bs.mCurrentStatus = status;
      bs.mCurrentAssignedTo = assignTo;
      bs.mProject = req.getAttribute("mProject");
      bs.mArea = req.getAttribute("mArea");
      bs.mEnvironment = req.getAttribute("mEnvironment");
      bs.mVersion = req.getAttribute("mVersion");
      bs.mNotifyList = BugStruct.extractNotifyElements(req, bs.mContextId,
        req.getAttribute("mNotifyList"), new String[1]);
      bs.mSubject = req.getAttribute("mSubject");
      try
      {
        // A missing or non-numeric priority leaves bs.mPriority unchanged.
        bs.mPriority = Integer.parseInt(req.getAttribute("mPriority"));
      } catch (Exception ex) {}
      // One entry gathers the submitter, status, assignee, description and every user field value,
      // and it is added to bs once the loop ends.
      BugEntry be = new BugEntry(req.getAttribute("login"), status, assignTo, desc);
      Enumeration keys = req.mCurrent.keys();
      while (keys.hasMoreElements())
      {
        String keyname = (String) keys.nextElement();
        // only numeric and date conversion errors are passed on to the caller
        boolean rethrow = false;
        try
        {
          // Parameters named "field<N>" carry user field values; for example, "field12" refers to
          // field id 12. A key like "fieldorder" fails the number parse and, since rethrow is
          // still false, is skipped.
          if (keyname.indexOf("field") == 0 && !((String) req.mCurrent.get(keyname)).trim().equals(""))
          {
            String fieldNoString = keyname.substring(5);
            long i = Long.parseLong(fieldNoString);
            int fieldId = (new Long(i)).intValue();
            UserField uf = ContextManager.getBugManager(req).getField(fieldId);
            String value = null;
            if (uf.mType == UserField.NUMBER_TYPE)
            {
              if (req.mCurrent.get(keyname) == null || req.mCurrent.get(keyname).equals(""))
              {
                value = "";
              }
              else
              {
                rethrow = true;
                // Only a conversion failure on a non-empty number field is passed on to the
                // caller.
                value = "" + SubmitBug.getDouble(req, keyname, uf.mName);
              }
            }
            else if (uf.mType == UserField.DATE_TYPE)
            {
              rethrow = true;
              Date date = null;
              // A date field is stored as its millisecond time, or as "" when no date results.
              if (!loading) date = SubmitBug.getDate(req, keyname, uf.mName, up, "");
              else date = new Date(Long.parseLong((String) req.mCurrent.get(keyname)));
              value = "";
              if (date != null) value += date.getTime();
            }
            else value = (String) req.mCurrent.get(keyname);
            be.setUserField(uf, value);
          }
        }
        catch (Exception ex)
        {
          // Other failures, such as an unknown field id, are ignored and the next parameter is
          // processed.
          if (rethrow) throw ex;
        }
      }
      bs.addBugEntry(be);
    }
    catch (Exception ex) { throw ex; }
    return bs;
  }
  
}
