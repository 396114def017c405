/*
 * Handles the admin pages for workflow rules: creating, renaming, copying, clearing parts of,
 * deleting and displaying them. process checks admin rights and builds the menu. It then either
 * flips the class-wide debug flag or hands the request to the inherited handleSort; the rule that
 * comes back drives the Prev/Next links. Rules live in the BugManager, and their names are
 * mirrored in a DropdownHashtable that is saved back through ConfigInfo.updateHashtable after each
 * change. The rendering helpers build HTML fragments holding <SUB ...> placeholders and put them
 * into r.mCurrent for the page template.
 */
package com.other;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Workflow-rule version of the generic admin list: it overrides the add, copy, edit, clear and
 * delete hooks and the per-row rendering hooks, and keeps the manager and the dropdown name list
 * in step.
 */
public class AdminWorkflow
extends GenericAdminList
implements Action 
{
  /**
   * Creates or updates a rule from the form fields. "key" is the new name and "original" is the
   * name the form was opened with. An empty key sends the user to the error page and returns null.
   * Any exception is passed to ExceptionHandler, and whatever wf held at that point is returned.
   */
  @Override
  public Object handleAdd(Request r, DropdownHashtable dh, String hashName) 
  {
    WorkflowStruct wf = null;
    BugManager bm = ContextManager.getBugManager(r);
    ConfigInfo ci = ContextManager.getConfigInfo(r);
    try
    {
      String wfName = safeAdminText(r.getAttribute("key"));
      if (wfName == null || wfName.length() == 0) {
        r.mCurrent.put("page", "com.other.error");
        r.mCurrent.put("errorMessage", "Invalid Workflow Name!");
        return null;
      }
      String original = safeAdminText(r.getAttribute("original"));
      // Rename case, for example original "A" and key "B": rule A is taken out of the manager and
      // the same struct is renamed to B below, so its id is kept. When original is empty or equal
      // to key, the rule is looked up by key alone.
      if (original != null && original.length() > 0 && !original.equals(wfName))
      {
        wf = bm.getWorkflow(original);
        if (wf != null) {
          bm.removeWorkflowStruct(wf);
        }
      }
      else {
        wf = bm.getWorkflow(wfName);
      }
      String logFunction = "updated";
      // No rule was found, which includes a rename whose original no longer exists, so a fresh
      // rule is built with an empty definition filter and logged as created.
      if (wf == null) {
        wf = new WorkflowStruct(bm.mContextId);
        wf.wfDef = new WorkflowFilterStruct(bm.mContextId, false);
        logFunction = "created";
      }
      wf.wfName = wfName;
      String wfDescription = r.getAttribute("wfDescription");
      if (wfDescription != null) {
        wf.wfDescription = wfDescription;
      }
      String wfTag = r.getAttribute("wfTag");
      if (wfTag != null) {
        wf.wfTag = wfTag;
      }
      // The checkboxes count as set when the attribute is non-empty. An unchecked box is absent
      // from the request, which is what clears the flag on a re-save.
      String sKeepBuilding = r.getAttribute("wfKeepBuilding");
      if (sKeepBuilding != null && sKeepBuilding.length() > 0) {
        wf.wfKeepBuilding = true;
      }
      else {
        wf.wfKeepBuilding = false;
      }
      String sNotification = r.getAttribute("wfNotification");
      if (sNotification != null && sNotification.length() > 0) {
        wf.wfNotification = true;
      }
      else {
        wf.wfNotification = false;
      }
      String sReplaceAll = r.getAttribute("wfReplaceAll");
      if (sReplaceAll != null && sReplaceAll.length() > 0) {
        wf.wfReplaceAll = true;
      }
      else {
        wf.wfReplaceAll = false;
      }
      // wfDebug is static, so saving any one rule turns debugging on or off for every rule.
      String sWfDebug = r.getAttribute("wfDebug");
      if (sWfDebug != null && sWfDebug.length() > 0) {
        WorkflowStruct.wfDebug = true;
      }
      else {
        WorkflowStruct.wfDebug = false;
      }
      String sDisable = r.getAttribute("wfDisable");
      if (sDisable != null && sDisable.length() > 0) {
        wf.wfDisabled = true;
      }
      else {
        wf.wfDisabled = false;
      }

      if (r.getAttribute("wfDisabledAllowForEventOrTrigger").length() > 0) {
        wf.wfDisabledAllowForEventOrTrigger = true;
      }
      else {
        wf.wfDisabledAllowForEventOrTrigger = false;
      }
      // The rule is stored and handed back to the manager before the dropdown name list is
      // updated.
      if (wf != null) {
        bm.storeWf(wf);
        bm.addWorkflow(wf);
      }
      // On a rename from A to B, B is put into the list and A is removed. When the names match,
      // the entry is only refreshed.
      dh.put(wf.wfName, wf.wfName, original);
      if (!wf.wfName.equals(original)) {
        dh.remove(original);
      }
      // Saves the changed name list under hashName, so the list shown by process matches the
      // manager.
      ci.updateHashtable(hashName, dh);
      AdminLogger.addMessage(r, "workflow", "Workflow rule [" + wf.wfId + ":" + wf.wfName + "] " + logFunction);
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
    }
    return wf;
  }

  /**
   * Duplicates the rule named by key under the first free name and returns the copy, or null plus
   * the error page when the source does not exist.
   */
  @Override
  public Object handleCopy(Request r, DropdownHashtable dh, String hashName)
  {
    String wfName = r.getAttribute("key");
    ConfigInfo ci = ContextManager.getConfigInfo(r);
    BugManager bm = ContextManager.getBugManager(r);

    WorkflowStruct wf = bm.getWorkflow(wfName);
    if (wf == null) {
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "Invalid Workflow Name!");
      return null;
    }

    WorkflowStruct wfCopy = null;
    try
    {
      // The loop tries name+2 up to name+999 and stops at the first one missing from the dropdown.
      // For example, with "Close2" already listed, the copy of "Close" becomes "Close3". If all of
      // them are taken, name+999 is used.
      String copyName = "temp";
      for (int i = 2; i < 1000; i++) {
        copyName = wf.wfName + i;
        if (dh.get(copyName) == null) {
          break;
        }
      }

      // The copy comes from loadWf by id rather than from the in-memory struct, and then only its
      // name and id are changed.
      wfCopy = bm.loadWf(wf.wfId);
      wfCopy.wfName = copyName;

      // Setting the id to -1 keeps the source rule's id out of the storeWf call for the copy.
      wfCopy.wfId = -1;
      bm.storeWf(wfCopy);
      bm.addWorkflow(wfCopy);

      dh.put(wfCopy.wfName, wfCopy.wfName);

      ci.updateHashtable(hashName, dh);
    }
    catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
    return wfCopy;
  }

  /**
   * Only returns the rule named by key; building the edit form is left to the code that receives
   * the result.
   */
  @Override
  public Object handleEdit(Request r, DropdownHashtable dh, String hashName)
  {
    String wfName = r.getAttribute("key");
    BugManager bm = ContextManager.getBugManager(r);
    return bm.getWorkflow(wfName);
  }

  /**
   * Resets one section of a rule, chosen by the "attribute" value in r.mCurrent. These values
   * match the att names that attributeDetail puts into its Clear links. An unknown value changes
   * nothing but the rule is still stored.
   */
  @Override
  public Object handleClear(Request r, DropdownHashtable dh, String hashName)
  {
    String wfName = r.getAttribute("key");
    BugManager bm = ContextManager.getBugManager(r);
    WorkflowStruct wf = bm.getWorkflow(wfName);
    try {
      String sAttribute = (String)r.mCurrent.get("attribute");
      // "Def" turns off the three trigger flags and replaces the definition with an empty filter
      // object instead of null.
      if (sAttribute.equals("Def")) {
        wf.wfNormalChange = false;
        wf.wfNewEntry = false;
        wf.wfCloneEntry = false;
        wf.wfDef = new WorkflowFilterStruct(bm.mContextId, false);
      }
      else if (sAttribute.equals("PreDef")) {
        wf.wfPreDef = null;
      }
      else if (sAttribute.equals("Restriction")) {
        wf.wfAccess = null;
        wf.wfAccessGroup = null;
        wf.wfDeny = null;
        wf.wfDenyGroup = null;
      }
      else if (sAttribute.equals("PreRequirement")) {
        wf.wfPreRequirement = null;
      }
      else if (sAttribute.equals("PostRequirement")) {
        wf.wfPostRequirement = null;
      }
      else if (sAttribute.equals("Action")) {
        wf.wfNotify = null;
        wf.wfDefaults = null;
        wf.wfAutoChange = null;
      }
      else if (sAttribute.equals("Flow")) {
        wf.wfFlow = null;
      }
      else if (sAttribute.equals("Control")) {
        wf.wfControl = null;
        wf.wfMandatory = null;
      }
      else if (sAttribute.equals("Defaults")) {
        wf.wfDefaults = null;
      }
      bm.storeWf(wf);
    }
    catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
    return wf;
  }

  /**
   * Removes the rule from the manager and logs it. The dropdown list is not changed here, and the
   * method always returns true.
   */
  @Override
  public boolean handleDelete(Request r, DropdownHashtable dh, String hashName)
  {
    String wfName = r.getAttribute("key");
    BugManager bm = ContextManager.getBugManager(r);
    WorkflowStruct wf = bm.getWorkflow(wfName);
    bm.removeWorkflowStruct(wf);

    AdminLogger.addMessage(r, "workflow", "Workflow rule [" + wf.wfId + ":" + wf.wfName + "] deleted");
    return true;
  }

  /**
   * Builds the HTML summary shown in the expandable row. It adds one labelled line per non-empty
   * section, in a fixed order. Build Options always appears, because getBuildOptions always
   * returns at least the bracket markup.
   */
  public String fullDesc(Request r, UserProfile up, WorkflowStruct wf, String key, int contextId) {
    StringBuffer buf = new StringBuffer();
    String next;
    // The description goes through escapeSubs and then fixDescription before it is embedded.
    next = ModifyBug.fixDescription(AdminLanguage.escapeSubs(wf.wfDescription));

    if (next.length() > 0) {
      buf.append("<U>Description</U>: " + next + "<BR>\n");
    }

    next = getBuildOptions(key, contextId);

    if (next.length() > 0) {
      buf.append("<U>Build Options</U>: " + next + "<BR>\n");
    }

    next = wf.toDefString(up);
    if (next.length() > 0) {
      buf.append("<U>Def</U>: " + next + "<BR>\n");
    }

    next = wf.toPreDefString(up);
    if (next.length() > 0) {
      buf.append("<U>PreDef</U>: " + next + "<BR>\n");
    }

    next = wf.toRestrictionString(up);
    if (next.length() > 0) {
      buf.append("<U>Rest</U>: " + next + "<BR>\n");
    }

    next = wf.toPreRequirementString(up);
    if (next.length() > 0) {
      buf.append("<U>Pre</U>: " + next + "<BR>\n");
    }

    next = wf.toPostRequirementString(up);
    if (next.length() > 0) {
      buf.append("<U>Post</U>: " + next + "<BR>\n");
    }

    next = wf.toFieldDefaultsString(up);
    if (next.length() > 0) {
      buf.append("<U>Defaults</U>: " + next + "<BR>\n");
    }
    next = wf.toFlowString(up);
    if (next.length() > 0) {
      buf.append("<U>Flow</U>: " + next + "<BR>\n");
    }

    next = wf.toControlString(up);
    if (next.length() > 0) {
      buf.append("<U>Control</U>: " + next + "<BR>\n");
    }

    next = wf.toActionString(r);
    if (next.length() > 0) {
      buf.append("<U>Action</U>: " + next + "<BR>\n");
    }
    return buf.toString();
  }

  /**
   * Disabled rules are drawn at 20% opacity, with both the old filter syntax and standard opacity.
   * Missing or enabled rules get no style.
   */
  @Override
  public String getSpecialCellStyle(String key, int contextId)
  {
    WorkflowStruct wf = ContextManager.getBugManager(contextId).getWorkflow(key);
    if ((wf != null) && (wf.wfDisabled)) {
      return " style=\"filter: alpha(opacity=20);opacity: .20;\"";
    }
    return "";
  }

  /**
   * Returns a hidden DIV holding fullDesc, with id "rule<wfId>_INNER". For wfId 7 this is
   * "rule7_INNER", the element shown and hidden by the toggleInnerSection('rule7') call that
   * getExtras attaches.
   */
  @Override
  public String getDescription(Request r, String key, int contextId)
  {
    StringBuffer sb = new StringBuffer();

    UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");

    WorkflowStruct wf = ContextManager.getBugManager(contextId).getWorkflow(key);
    if (wf != null) {
      String id = "rule" + wf.wfId;
      sb.append("<DIV id=\"" + id + "_INNER\" style=\"display: none;\"><TABLE bgcolor=lightgrey width=100%><TR><TD width=20>&nbsp;</TD><TD>" + 
        fullDesc(r, up, wf, key, contextId) + "</TD></TR></TABLE></DIV>");
    }

    return sb.toString();
  }

  /**
   * Adds a bold "Tagged" marker only when the rule exists and has a non-empty tag.
   */
  @Override
  public String titleTag(String key, int contextId) {
    WorkflowStruct wf = ContextManager.getBugManager(contextId).getWorkflow(key);
    if ((wf != null) && (wf.wfTag != null) && (wf.wfTag.length() > 0)) {
      return "&nbsp;[<b>Tagged: " + wf.wfTag + "]</b> ";
    }
    return "";
  }

  /**
   * Lists the rule's options as flags in brackets, followed by the tag marker. For example, a
   * disabled rule that stops building gives "[&nbsp;-Stop " then a red "-Disabled " then
   * "&nbsp;]". An unknown key gives just "-Stop".
   */
  public String getBuildOptions(String key, int contextId) {
    StringBuffer sb = new StringBuffer();

    WorkflowStruct wf = ContextManager.getBugManager(contextId).getWorkflow(key);
    sb.append("<nobr>[&nbsp;");
    if ((wf != null) && (wf.wfKeepBuilding)) {
      sb.append("-ContinueBuilding ");
    }
    else {
      sb.append("-Stop ");
    }
    if ((wf != null) && (wf.wfReplaceAll)) {
      sb.append("-Overwrite ");
    }
    if ((wf != null) && (wf.wfDisabled)) {
      sb.append("<FONT color=red>-Disabled </FONT>");
    }
    if ((wf != null) && (wf.wfDisabledAllowForEventOrTrigger)) {
      sb.append("<FONT color=red>-Special </FONT>");
    }
    if ((wf != null) && (wf.wfNotification)) {
      sb.append("-Only for Notifications ");
    }
    sb.append("&nbsp;]</nobr>");

    sb.append(titleTag(key, contextId));

    return sb.toString();
  }

  /**
   * Returns the first table cell of a row: a warning image when the rule is missing, otherwise a
   * plus icon with id "rule<wfId>_IMG" that expands the DIV built by getDescription.
   */
  @Override
  public String getExtras(String key, int contextId)
  {
    StringBuffer sb = new StringBuffer();

    WorkflowStruct wf = ContextManager.getBugManager(contextId).getWorkflow(key);
    if (wf == null)
      return "<TD width=20 valign=top><IMG alt=\"This Workflow Rule is missing!\" title=\"This Workflow Rule is missing!\" src=\"<SUB REVISIONPREFIX>com/other/req.gif\"></TD>";
    String id = "rule" + wf.wfId;
    String cellStyle = getSpecialCellStyle(key, contextId);
    sb.append("<TD " + cellStyle + " width=20 valign=top><IMG title=\"ID: " + wf.wfId + "\" id=" + id + "_IMG src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" onclick=\"toggleInnerSection('" + 
      id + "');\"></TD>");

    return sb.toString();
  }

  /**
   * Builds one table row for a rule section. The Edit link opens the section's own page with
   * wfName. The Clear link comes back to this page with action=clear and attribute=att, which
   * handleClear reads. The rule name is URL-encoded in both links.
   */
  public String attributeDetail(WorkflowStruct wf, String label, String desc, String page, String att) {
    StringBuffer ret = new StringBuffer();

    ret.append("  <TR>");
    ret.append("    <TD width=100 valign=top><nobr>" + label + "</nobr></TD> ");
    ret.append("    <TD colspan=2><DIV class=fullLine>&nbsp;" + desc + "</DIV></TD>");
    ret.append(new StringBuilder().append("    <TD width=50 align=right><nobr><a id=<SUB sEdit>").append(att).append(" href=\"<SUB URLADD>&wfName=").append(UrlEncoder.encode(wf.wfName)).append("&page=").append(page).append("\"><SUB sEdit></a> | <a id=<SUB sClear>").append(att).append(" href=\"").append("<SUB URLADD>&key=").append(UrlEncoder.encode(wf.wfName)).append("&page=com.other.AdminWorkflow&action=clear&attribute=").append(att).append("\"><SUB sClear></A></nobr></TD>").toString());

    ret.append("  </TR>\n");

    return ret.toString();
  }

  /**
   * Fills the detail form. "original" is set to the current name so that a later handleAdd can
   * detect a rename. The CHECKED markers are only put for flags that are true.
   */
  @Override
  public void showDetailInfo(Request r, Object obj)
  {
    WorkflowStruct wf = (WorkflowStruct)obj;
    r.mCurrent.put("page", "com.other.AdminWorkflowShow");

    if (wf != null) {
      r.mCurrent.put("wfId", "" + wf.wfId);
      r.mCurrent.put("wfName", ModifyBug.fixQuotes(wf.wfName));
      r.mCurrent.put("original", ModifyBug.fixQuotes(wf.wfName));
      r.mCurrent.put("wfDescription", AdminLanguage.escapeSubs(wf.wfDescription));
      r.mCurrent.put("wfTag", wf.wfTag);
      if (wf.wfKeepBuilding)
        r.mCurrent.put("wfKeepBuildingCHECKED", "CHECKED");
      if (wf.wfNotification)
        r.mCurrent.put("wfNotificationCHECKED", "CHECKED");
      if (wf.wfReplaceAll)
        r.mCurrent.put("wfReplaceAllCHECKED", "CHECKED");
      if (wf.wfDisabled) {
        r.mCurrent.put("wfDisabledCHECKED", "CHECKED");
      }
      if (wf.wfDisabledAllowForEventOrTrigger) {
        r.mCurrent.put("wfDisabledAllowForEventOrTriggerCHECKED", "CHECKED");
      }
    }

    UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");

    StringBuffer sbSummary = new StringBuffer();

    StringBuffer sbDefinition = new StringBuffer();
    StringBuffer sbRestrictions = new StringBuffer();
    StringBuffer sbRequirements = new StringBuffer();
    StringBuffer sbControls = new StringBuffer();
    StringBuffer sbActions = new StringBuffer();
    String desc;
    String attribute;
    String desc2;
    // Each section row always goes into its tab buffer (definition, restrictions, requirements,
    // controls or actions). It is added to the summary only when the section has content.
    desc = wf.toDefString(up);
    attribute = attributeDetail(wf, "<SUB sWfDefinition>", desc, "com.other.AdminWorkflowDef", "Def");
    sbDefinition.append(attribute);
    if (desc.length() > 0) {
      sbSummary.append(attribute.toString());
    }

    desc2 = wf.toPreDefString(up);
    attribute = attributeDetail(wf, "<SUB sWfPreDef>", desc2, "com.other.AdminWorkflowPreDef", "PreDef");
    sbDefinition.append(attribute);
    if (desc2.length() > 0) {
      sbSummary.append(attribute.toString());
    }

    desc = wf.toRestrictionString(up);
    attribute = attributeDetail(wf, "<SUB sWfRestrictions>", desc, "com.other.AdminWorkflowRestriction", "Restriction");
    sbRestrictions.append(attribute.toString());
    if (desc.length() > 0) {
      sbSummary.append(attribute.toString());
    }

    desc = wf.toPreRequirementString(up);
    attribute = attributeDetail(wf, "<SUB sWfPreRequirements>", desc, "com.other.AdminWorkflowPreRequirement", "PreRequirement");
    sbRequirements.append(attribute.toString());
    if (desc.length() > 0) {
      sbSummary.append(attribute.toString());
    }
    desc = wf.toPostRequirementString(up);
    attribute = attributeDetail(wf, "<SUB sWfPostRequirements>", desc, "com.other.AdminWorkflowPostRequirement", "PostRequirement");
    sbRequirements.append(attribute.toString());
    if (desc.length() > 0) {
      sbSummary.append(attribute.toString());
    }

    desc = wf.toFieldDefaultsString(up);
    attribute = attributeDetail(wf, "<SUB sWfFieldDefaults>", desc, "com.other.AdminWorkflowFieldDefaults", "Defaults");
    sbControls.append(attribute.toString());
    if (desc.length() > 0) {
      sbSummary.append(attribute.toString());
    }
    desc = wf.toFlowString(up);
    attribute = attributeDetail(wf, "<SUB sWfFlowControl>", desc, "com.other.AdminWorkflowFlow", "Flow");
    sbControls.append(attribute.toString());
    if (desc.length() > 0) {
      sbSummary.append(attribute.toString());
    }
    desc = wf.toControlString(up);
    attribute = attributeDetail(wf, "<SUB sWfFieldControl>", desc, "com.other.AdminWorkflowControl", "Control");
    sbControls.append(attribute.toString());
    if (desc.length() > 0) {
      sbSummary.append(attribute.toString());
    }

    desc = wf.toActionString(r);
    attribute = attributeDetail(wf, "<SUB sWfAction>", desc, "com.other.AdminWorkflowAction", "Action");
    sbActions.append(attribute.toString());
    if (desc.length() > 0) {
      sbSummary.append(attribute.toString());
    }
    // The help text is always appended last, so the summary is never empty even for a rule with no
    // sections.
    sbSummary.append("      <TR><TD style=\"font-weight: normal\" colspan=4>      <P><BR>    Workflow rules allow you to define advanced system behaviour.<BR>    The first thing you need to do is create a rule definition which defines constraints or advanced behaviour for <SUB sBug>s matching a specifically defined state.  Once the definition is defined, you can then set restrictions/requirements for <SUB sBug>s entering the defined state, or set Controls/Actions for <SUB sBug>s already matching that state.       <P>      </TD></TR>");

    r.mCurrent.put("wfSummary", sbSummary.toString());
    r.mCurrent.put("wfDefinition", sbDefinition.toString());
    r.mCurrent.put("wfRestrictions", sbRestrictions.toString());
    r.mCurrent.put("wfRequirements", sbRequirements.toString());
    r.mCurrent.put("wfControls", sbControls.toString());
    r.mCurrent.put("wfActions", sbActions.toString());
  }

  /**
   * Walks the dropdown list in its own order. prev is the last key before the current rule and
   * next is the first key after it. For example, with A, B, C and current B, prev is A and next is
   * C. If the current name is not in the list, prev ends as the last key and next stays null.
   */
  public void showPrevNextRules(Request r, DropdownHashtable dh, Object obj)
  {
    String prev = null;
    String next = null;
    String curr = ((WorkflowStruct)obj).wfName;
    boolean found = false;
    Enumeration e = dh.getList(null);
    while (e.hasMoreElements()) {
      Object key = e.nextElement();

      if (curr.equals(key)) {
        found = true;
      }
      else {
        if (!found)
          prev = key.toString();
        if ((found) && (next == null)) {
          next = key.toString();
          break;
        }
      }
    }
    if (prev != null) {
      r.mCurrent.put("PREVRULE", "<A HREF=\"<SUB URLADD>&page=com.other.AdminWorkflow&action=edit&category=workflow&key=" + UrlEncoder.encode(prev) + "\">Prev Rule</A>");
    }
    if (next != null)
      r.mCurrent.put("NEXTRULE", "<A HREF=\"<SUB URLADD>&page=com.other.AdminWorkflow&action=edit&category=workflow&key=" + UrlEncoder.encode(next) + "\">Next Rule</A>");
  }

  /**
   * Entry point for the page. Without "ADMIN" in the long-term session map it shows a
   * no-permission error and stops.
   */
  @Override
  public void process(Request r)
  {
    if (r.mLongTerm.get("ADMIN") == null) {
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
      return;
    }

    AdminMenu.getAdminSelectMenu(r);

    String hashName = ConfigInfo.WORKFLOW;
    ConfigInfo ci = ContextManager.getConfigInfo(r);
    DropdownHashtable dh = (DropdownHashtable)ci.getHashtable(hashName);

    Object obj = null;

    // A toggleDebug request only flips the static debug flag. handleSort is skipped, so no rule is
    // handled and no Prev/Next links are built.
    if (r.mCurrent.get("toggleDebug") != null)
    {
      WorkflowStruct.wfDebug = !WorkflowStruct.wfDebug;
    }
    else obj = handleSort(r, dh, hashName);

    // The list of existing rules is built after handleSort, so it already reflects any add, copy
    // or delete made in this request.
    String existing = generateExisting(r, dh, hashName, "com.other.AdminWorkflow&action=edit", "<SUB sEditRule>", false, ci.mContextId);

    if (obj != null) {
      showPrevNextRules(r, dh, obj);
    }

    if (WorkflowStruct.wfDebug)
      r.mCurrent.put("wfDebugSTATUS", "ON");
    else {
      r.mCurrent.put("wfDebugSTATUS", "OFF");
    }
    // The notification checkbox row is offered only when the global properties of context 0
    // contain wfNotificationOption, whatever the request's own context.
    Properties props = ContextManager.getGlobalProperties(0);
    if (props.get("wfNotificationOption") != null) {
      r.mCurrent.put("wfNotificationOption", "<TR>\n<TD> &nbsp; </TD>\n<TD> <input type=checkbox name=\"wfNotification\" <SUB wfNotificationCHECKED>> <SUB sWfNotification></TD>\n</TR>");
    }

    r.mCurrent.put("existing", existing.toString());
    r.mCurrent.put("menu", dh.getDropdown(""));
    int val = dh.getSortOrder();

    // Marks the current sort choice, for example a sort order of 2 sets "sort2checked".
    r.mCurrent.put("sort" + val + "checked", " checked");
  }
}
