/*
 * Holds one workflow rule, reads and writes it in a line-based "key:value" text form, builds
 * readable summaries of it, and applies it to items. matchNewEntryWf walks the configured rules
 * and merges each match into one combined clone through buildWf, combineField and replaceField,
 * following goto tags along the way. validateWorkflow checks restrictions and requirements on that
 * combined rule, then runs checkAutoChange, which pushes each auto-changed value through
 * setAutoVal into both the request and the item, and finally fires the triggers. processNewItems
 * and processUpdates carry the action list over to create or update other items, sometimes in
 * other contexts. The combined rule keeps wfBuildList and wfAutoChangeList, which later steps read
 * to find each merged rule's CSV lookup and its own batch of AutoChanges.
 */
package com.other;

import com.Ostermiller.util.ExcelCSVParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import ognl.Ognl;

/**
 * Cloneable lets clone() start from Object.clone, which copies every field by reference, before
 * the nested structures are copied one by one.
 */
public class WorkflowStruct implements Cloneable{
  /**
   * Shared by every rule. When true, the static wfDebug(String) passes its trace messages to
   * ExceptionHandler.addMessage; when false, those messages are dropped.
   */
  public static boolean wfDebug = false;

  /**
   * Stays -1 until decodeWfInfo reads a value. buildWf also resets the merged clone to -1, so a
   * combined rule does not claim the id of any stored rule.
   */
  public long wfId = -1;
  /**
   * Passed to every nested filter created in decodeWfInfo and used for every ContextManager and
   * BugManager lookup, so a rule only resolves fields and rules within its own context.
   */
  public int mContextId = -1;
  public String wfName = null;
  public String wfDescription = ""; // this can be longer than wfName
  public String wfTag = ""; // when set, another rule can GOTO this one
  public String wfGotoTag = ""; // when set, matching continues at the rule carrying this tag
  public boolean wfKeepBuilding = false; // continues to look for more workflow rules to combine with this one
  public boolean wfReplaceAll = false; // appended AutoChanges REPLACE parent autochanges after this one instead of being ADDED to them
  public boolean wfDisabled = false;
  /**
   * matchNewEntryWf skips a rule when this flag is set, just as it does for wfDisabled.
   * processNewItems checks only wfDisabled on the target rules it runs.
   */
  public boolean wfDisabledAllowForEventOrTrigger = false;
  /**
   * These three flags choose which kind of save the rule can match in matchNewEntryWf: an ordinary
   * change, a new entry, or a clone. Each pass of the matcher tests exactly one of them.
   */
  public boolean wfNormalChange = true;
  public boolean wfNewEntry = false;
  public boolean wfCloneEntry = false;
  public boolean wfNotification = false; // will only process this rule when going through notifications
  /**
   * The rule only matches when this filter is non-null and passes the item. wfPreDef is tested
   * against the item as it was before the change, while the two requirement filters are checked
   * later in validateWorkflow.
   */
  public WorkflowFilterStruct wfDef = null;
  public WorkflowFilterStruct wfPreDef = null;
  public WorkflowFilterStruct wfPreRequirement = null;
  public WorkflowFilterStruct wfPostRequirement = null;
  /**
   * Lists of login names and group names. They are compared by equals and contains in
   * passRestrictions.
   */
  public Vector wfAccess = null;
  public Vector wfDeny = null;
  public Vector wfAccessGroup = null;
  public Vector wfDenyGroup = null;
  public String wfNotify = null;
  public String wfNotifyReturnMessage = null;
  public boolean wfNotifyRetMessageForAll = false;
  public String wfSystemTrigger = null;
  public String wfCustomTrigger = null;
  /**
   * Keys are field numbers written as strings, such as "12" or "105", with no "auto-" prefix;
   * getDefault and toFieldDefaultsString parse them directly.
   */
  public Hashtable wfDefaults = null;
  /**
   * Keys have the form "auto-<field number>", plus "autoAnyKey" and "autoAnyValue" for the OGNL
   * catch-all row. buildWf also stores the marker keys "wfAutoChangeOverridePriorOgnl" and
   * "wfReplaceAll" here, and checkAutoChange removes them again.
   */
  public Hashtable wfAutoChange = null;
  public boolean wfAutoChangeAsSeparateEntry = false; // when set, the AutoChanges of this rule are applied as their own history entry
  public boolean wfAutoChangeOverridePriorOgnl = true; // this overrides prior autochanged OGNLs with the newer version of what was done with that field
  public Vector wfAutoChangeList = null; // this will contain one entry for each batch of auto generated values - when more than one rule causes autoGen to be set
  /**
   * Each entry has the form "<action type>:<rule name>". buildWf appends one entry for each merged
   * rule that has an action type, and processNewItems splits each entry at its first colon.
   */
  public Vector wfActionList = null;
  public Vector wfActionNewItemCountList = null; // parallels wfActionList - contains some info on how many New Items rules should make
  public String wfActionType = null; // one of (newItem, updateItems, createMe) - null means no action
  public Vector wfActionNewItemWorkflow = null; // vector of "context:workflow name" strings naming the rules for the items that will be created or modified by this rule
  /**
   * processUpdates stops going through matching items once this many of them have led to a new
   * item being created.
   */
  public int wfActionNewItemLimit = 1;
  public String wfActionNewItemCount = "1"; // should allow for a number
  public boolean wfUpdateItems = false;
  public boolean wfArchive = false;
  /**
   * The CSV file is resolved through BugManager.getUploadFile. The input and output field numbers
   * use the same rule as elsewhere: numbers above 100 are user fields at the number minus 100.
   */
  public String wfFieldLookupFilename = null;
  /**
   * This cache is filled by getLookupFromCSV. It maps the lower-cased first column of each row to
   * the second column.
   */
  public Hashtable wfFieldLookup = null;
  /**
   * Holds the file's lastModified time at the last load. A newer file time makes getLookupFromCSV
   * read the file again.
   */
  public long wfFieldLookupLastUpdated = -1;
  public int wfFieldLookupInputField = -1;
  public int wfFieldLookupOutputField = -1;
  /**
   * Holds the names of every rule that buildWf merged into this combined rule, in match order.
   * toActionString and checkAutoChange look each name up again to reach its CSV lookup; when the
   * list is null, only wfName is used.
   */
  public Vector wfBuildList = null;
  public String wfSoapHost = null;
  public String wfSoapMessage = null;
  public String wfSoapAction = null;
  public FilterStruct wfFlow = null;
  /**
   * Keys are either "section-<name>" or "<prefix>-<field number>". Values are section states or
   * field access codes from AdminWorkflowControl and AdminFieldControl, which toControlString
   * turns into short labels.
   */
  public Hashtable wfControl = null;
  /**
   * Values are "0", "1" or "2", which toControlString shows as N, Y and A. Keys end in "-<field
   * number>".
   */
  public Hashtable wfMandatory = null;
  public int wfLockBug = 0; // 0 for none, otherwise an index into AdminWorkflowControl.LOCK_OPTIONS
  public String wfLockMessage = null;
  public static final int LOCK = 1;
  public static final int UNLOCK = 2;

  // this is NOT saved with the rule
  public boolean wfImported = false;

  /**
   * Only the context id is set here. Every other field keeps its declared default until
   * decodeWfInfo or direct assignment changes it.
   */
  public WorkflowStruct(int inContextId){
    mContextId = inContextId;
  }

  /**
   * Filters, vectors and hashtables are each cloned so that buildWf, which adds to the clone's
   * tables and lists, leaves the stored rule untouched. Vector and Hashtable clones are shallow,
   * so their elements are shared. wfAutoChangeList, wfBuildList, wfActionList and
   * wfActionNewItemCountList keep the source's references; buildWf gives the first clone a fresh
   * build list and, when an action type is set, fresh action lists.
   */
  public Object clone() throws CloneNotSupportedException{
    WorkflowStruct clone = (WorkflowStruct) super.clone();

    if (wfDef != null) clone.wfDef = (WorkflowFilterStruct) this.wfDef.clone();
    if (wfPreDef != null) clone.wfPreDef = (WorkflowFilterStruct) this.wfPreDef.clone();
    if (wfPreRequirement != null) clone.wfPreRequirement = (WorkflowFilterStruct) this.wfPreRequirement.clone();
    if (wfPostRequirement != null) clone.wfPostRequirement = (WorkflowFilterStruct) this.wfPostRequirement.clone();
    if (wfAccess != null) clone.wfAccess = (Vector) this.wfAccess.clone();
    if (wfDeny != null) clone.wfDeny = (Vector) this.wfDeny.clone();
    if (wfAccessGroup != null) clone.wfAccessGroup = (Vector) this.wfAccessGroup.clone();
    if (wfDenyGroup != null) clone.wfDenyGroup =  (Vector) this.wfDenyGroup.clone();
    if (wfDefaults != null) clone.wfDefaults = (Hashtable) this.wfDefaults.clone();
    if (wfAutoChange != null) clone.wfAutoChange = (Hashtable) this.wfAutoChange.clone();
    if (wfFlow != null) clone.wfFlow = (FilterStruct) this.wfFlow.clone();
    if (wfControl != null) clone.wfControl = (Hashtable) this.wfControl.clone();
    if (wfMandatory != null) clone.wfMandatory = (Hashtable) this.wfMandatory.clone();
    if (wfActionNewItemWorkflow != null) clone.wfActionNewItemWorkflow = (Vector) this.wfActionNewItemWorkflow.clone();
    if (wfFieldLookup != null) clone.wfFieldLookup = (Hashtable) this.wfFieldLookup.clone();

    return clone;
  }

  /**
   * Reads header lines until the reader ends. Each line is dispatched on its prefix, and a nested
   * filter section hands the same reader to decodeFltInfo, which reads that section's lines.
   * Because the catch sits outside the loop, the first exception ends decoding, and fields read up
   * to that point stay set. For example, "wfDefault:12=High" stores key "12" with value "High".
   */
  public void decodeWfInfo(BufferedReader br) throws IOException{
    try {
      wfAutoChangeAsSeparateEntry = true; // rules read from file default to separate entries unless the header says otherwise

      String line = br.readLine();
      if (line != null){
        // The first line is taken as the id whatever its key is: the text after its first colon is
        // parsed, so "wfId:42" gives 42. With no colon, indexOf gives -1 and the whole line is
        // parsed.
        wfId = (new Long(line.substring(line.indexOf(":") + 1))).longValue();
      }
      while ((line = br.readLine()) != null){
        if (line.trim().length() == 0)
          continue;
        // Holds the text after the first colon. The list, map, trigger and message headers all use
        // it; the boolean headers cut at fixed offsets instead.
        String val = line.substring(line.indexOf(':') + 1);
        if (line.startsWith("wfId:")){
          wfId = Integer.parseInt(line.substring(5));
        } else if (line.startsWith("wfName:")){
          wfName = line.substring(7);
        } else if (line.startsWith("wfKeepBuilding:")){
          // 15 is the length of "wfKeepBuilding:". Boolean.valueOf gives true only for "true",
          // ignoring case, so any other text reads as false.
          wfKeepBuilding = Boolean.valueOf(line.substring(15)).booleanValue();
        } else if (line.startsWith("wfReplaceAll:")){
          wfReplaceAll = Boolean.valueOf(line.substring(13)).booleanValue();
        } else if (line.startsWith("wfDisabled:")){
          wfDisabled = Boolean.valueOf(line.substring(11)).booleanValue();
        } else if (line.startsWith("wfDisabledAllowForEventOrTrigger:")){
          wfDisabledAllowForEventOrTrigger = Boolean.valueOf(line.substring(33)).booleanValue();
        } else if (line.startsWith("wfDescription:")) {
          // encodeWfInfo writes the text length on this header line and the text itself after it,
          // so descriptions with line breaks survive. The helper is given 14, the length of
          // "wfDescription:".
          wfDescription = BugFileHelper.readVarString(br, line, 14, null);
        } else if (line.startsWith("wfLockMessage:")) {
          wfLockMessage = BugFileHelper.readVarString(br, line, 14, null);
        } else if (line.startsWith("wfTag:")) {
          wfTag = line.substring(6);
        } else if (line.startsWith("wfGotoTag:")) {
          wfGotoTag = line.substring(10);
        } else if (line.startsWith("wfNormalChange:")){
          wfNormalChange = Boolean.valueOf(line.substring(15)).booleanValue();
        } else if (line.startsWith("wfNewEntry:")){
          wfNewEntry = Boolean.valueOf(line.substring(11)).booleanValue();
        } else if (line.startsWith("wfCloneEntry:")){
          wfCloneEntry = Boolean.valueOf(line.substring(13)).booleanValue();
        } else if (line.startsWith("wfNotification:")){
          wfNotification = Boolean.valueOf(line.substring(15)).booleanValue();
        }
        // older header form
        else if (line.startsWith("wfNewEntryOnly:")){
          // The older single header means "new entries only": it turns off normal-change matching
          // and turns on new-entry matching without reading any value.
          wfNormalChange = false;
          wfNewEntry = true;
        } else if (line.startsWith("wfDefinition:")) {
          wfDef = new WorkflowFilterStruct(mContextId, false);
          wfDef.decodeFltInfo(br);
          // Only the main definition gets this back link to its owning rule; the other filters
          // decoded here do not.
          wfDef.mWf = this;
        } else if (line.startsWith("wfPreDef:")) {
          wfPreDef = new WorkflowFilterStruct(mContextId, false);
          wfPreDef.decodeFltInfo(br);
        } else if (line.startsWith("wfAccess:")) {
          if (wfAccess == null) wfAccess = new Vector();
          wfAccess.addElement(val);
        } else if (line.startsWith("wfAccessGroup:")) {
          if (wfAccessGroup == null) wfAccessGroup = new Vector();
          wfAccessGroup.addElement(val);
        } else if (line.startsWith("wfDeny:")) {
          if (wfDeny == null) wfDeny = new Vector();
          wfDeny.addElement(val);
        } else if (line.startsWith("wfDenyGroup:")) {
          if (wfDenyGroup == null) wfDenyGroup = new Vector();
          wfDenyGroup.addElement(val);
        } else if (line.startsWith("wfPreRequirement:")) {
          wfPreRequirement = new WorkflowFilterStruct(mContextId, false);
          wfPreRequirement.decodeFltInfo(br);
        } else if (line.startsWith("wfRequirement:") || line.startsWith("wfPostRequirement:")) {
          wfPostRequirement = new WorkflowFilterStruct(mContextId, false);
          wfPostRequirement.decodeFltInfo(br);
        } else if (line.startsWith("wfNotifyReturnMessage:")) {
          wfNotifyReturnMessage = val;
        } else if (line.startsWith("wfNotifyRetMessageForAll:")) {
          // The mere presence of this header sets the flag, and encodeWfInfo only writes it when
          // it is true. wfArchive and wfUpdateItems follow the same pattern.
          wfNotifyRetMessageForAll = true;
        } else if (line.startsWith("wfNotify:")) {
          wfNotify = val;
        } else if (line.startsWith("wfSystemTrigger:")) {
          // Only the first trigger line is kept; later duplicates are ignored.
          if (wfSystemTrigger == null) wfSystemTrigger = new String(val);
        } else if (line.startsWith("wfCustomTrigger")) {
          if (wfCustomTrigger == null) wfCustomTrigger = new String(val);
        } else if (line.startsWith("wfFieldLookupFilename")) {
          wfFieldLookupFilename = new String(val);
        } else if (line.startsWith("wfFieldLookupInputField")) {
          // A value that is not a number throws here, and the outer catch then stops decoding the
          // rest of the rule.
          wfFieldLookupInputField = Integer.parseInt(new String(val));
        } else if (line.startsWith("wfFieldLookupOutputField")) {
          wfFieldLookupOutputField = Integer.parseInt(new String(val));
        } else if (line.startsWith("wfLockBug")) {
          wfLockBug = Integer.parseInt(new String(val));
        } else if (line.startsWith("wfSoapMessage:")) {
          wfSoapMessage = BugFileHelper.readVarString(br, line, 14, null);
        } else if (line.startsWith("wfSoapAction")) {
          wfSoapAction = new String(val);
        } else if (line.startsWith("wfSoapHost")) {
          wfSoapHost = new String(val);
        } else if (line.startsWith("wfArchive:")) {
          wfArchive = true;
        } else if (line.startsWith("wfDefault:")) {
          if (wfDefaults == null) wfDefaults = new Hashtable();
          // The key/value split happens at the first '=', so "5=a=b" stores "5" mapped to "a=b". A
          // value with no '=' makes substring(0, -1) throw, which ends the decode.
          int index = val.indexOf('=');
          String key = val.substring(0,index);
          val = val.substring(index+1);
          wfDefaults.put(key, val);
        } else if (line.startsWith("wfAutoChange:")) {
          if (wfAutoChange == null) wfAutoChange = new Hashtable();
          int index = val.indexOf('=');
          String key = val.substring(0,index);
          val = val.substring(index+1);
          wfAutoChange.put(key, val);
        } else if (line.startsWith("wfAutoChangeAsSeparateEntry:")) {
          // 28 is the length of "wfAutoChangeAsSeparateEntry:". This header overrides the true set
          // at the start of decoding.
          wfAutoChangeAsSeparateEntry = (Boolean.valueOf(line.substring(28))).booleanValue();
        } else if (line.startsWith("wfUpdateItems:")) {
          wfUpdateItems = true;
        } else if (line.startsWith("wfAutoChangeOverridePriorOgnl:")) {
          wfAutoChangeOverridePriorOgnl = (Boolean.valueOf(line.substring(30))).booleanValue();
        } else if (line.startsWith("wfFlow:")) {
          wfFlow = new FilterStruct(mContextId, false);
          wfFlow.decodeFltInfo(br);
        } else if (line.startsWith("wfControl:")) {
          if (wfControl == null) wfControl = new Hashtable();
          int index = val.indexOf('=');
          String key = val.substring(0,index);
          val = val.substring(index+1);
          wfControl.put(key, val);
        } else if (line.startsWith("wfMandatory:")) {
          if (wfMandatory == null) wfMandatory = new Hashtable();
          int index = val.indexOf('=');
          String key = val.substring(0,index);
          val = val.substring(index+1);
          wfMandatory.put(key, val);
        } else if (line.startsWith("wfActionType:")) {
          wfActionType = val;
        } else if (line.startsWith("wfActionNewItemWorkflow:")) {
          if (wfActionNewItemWorkflow == null) wfActionNewItemWorkflow = new Vector();
          wfActionNewItemWorkflow.addElement(val);
        } else if (line.startsWith("wfActionNewItemLimit:")) {
          // 21 is the length of "wfActionNewItemLimit:".
          wfActionNewItemLimit = Integer.parseInt(line.substring(21));
        } else if (line.startsWith("wfActionNewItemCount:")) {
          wfActionNewItemCount = val;
        } else {
          // Unknown headers are reported on the console and skipped, so decoding goes on with the
          // next line.
          System.out.println("Un-recognized Wf header: ["+line+"]");
        }
      }
    } catch (Exception e) {
      // Exceptions are logged and not rethrown, so the caller gets back a partly filled rule.
      ExceptionHandler.handleException(e);
    }
  }

  /**
   * Writes CRLF-terminated lines in the form decodeWfInfo reads. Boolean flags that default to
   * false are only written when true, so decoding leaves them at their defaults. Each nested
   * filter section opens with a ":start" header and closes with a BREAK line. The Hashtable-backed
   * headers come out in whatever order the table enumerates, so that order can change between
   * saves.
   */
  public String encodeWfInfo(){
    StringBuffer buf = new StringBuffer();

    // The id must be the first line, because decodeWfInfo parses the first line as the id whatever
    // key it carries.
    buf.append("wfId:" + wfId+"\r\n");
    buf.append("wfName:" + wfName+"\r\n");
    if (wfKeepBuilding) buf.append("wfKeepBuilding:" + wfKeepBuilding+"\r\n");
    if (wfReplaceAll) buf.append("wfReplaceAll:" + wfReplaceAll+"\r\n");
    if (wfDisabled) buf.append("wfDisabled:" + wfDisabled+"\r\n");
    if (wfDisabledAllowForEventOrTrigger) buf.append("wfDisabledAllowForEventOrTrigger:" + wfDisabledAllowForEventOrTrigger+"\r\n");
    // The length goes on the header line and the text on the next line, matching the readVarString
    // call in decodeWfInfo.
    buf.append("wfDescription:" + wfDescription.length()+"\r\n" + wfDescription+"\r\n");
    if (wfTag != null && wfTag.length() > 0) buf.append("wfTag:" + wfTag+"\r\n");
    if (wfGotoTag != null && wfGotoTag.length() > 0) buf.append("wfGotoTag:" + wfGotoTag+"\r\n");
    buf.append("wfNormalChange:" + wfNormalChange+"\r\n");
    buf.append("wfNewEntry:" + wfNewEntry+"\r\n");
    buf.append("wfCloneEntry:" + wfCloneEntry+"\r\n");
    buf.append("wfNotification:" + wfNotification+"\r\n");
    if (wfActionType != null) { buf.append("wfActionType:" + wfActionType+"\r\n"); }
    if (wfActionNewItemCount != null) { buf.append("wfActionNewItemCount:" + wfActionNewItemCount+"\r\n"); }


    if (wfDef != null) {
      buf.append("wfDefinition:start" + "\r\n");
      buf.append(wfDef.encodeFltInfo());
      buf.append("<-- BREAK -- definition ends -->" + "\r\n");
    }

    if (wfPreDef != null) {
      buf.append("wfPreDef:start" + "\r\n");
      buf.append(wfPreDef.encodeFltInfo());
      buf.append("<-- BREAK -- predef ends -->" + "\r\n");
    }

    if (wfActionNewItemWorkflow != null) {
      for (Enumeration e = wfActionNewItemWorkflow.elements(); e.hasMoreElements(); ){
        buf.append("wfActionNewItemWorkflow:"+(String)e.nextElement()+"\r\n");
      }
    }

    if (wfAccess != null) {
      for (Enumeration e = wfAccess.elements(); e.hasMoreElements(); ){
        buf.append("wfAccess:"+(String)e.nextElement()+"\r\n");
      }
    }

    if (wfAccessGroup != null) {
      for (Enumeration e = wfAccessGroup.elements(); e.hasMoreElements(); ){
        buf.append("wfAccessGroup:"+(String)e.nextElement()+"\r\n");
      }
    }

    if (wfDeny != null) {
      for (Enumeration e = wfDeny.elements(); e.hasMoreElements(); ){
        buf.append("wfDeny:"+(String)e.nextElement()+"\r\n");
      }
    }

    if (wfDenyGroup != null) {
      for (Enumeration e = wfDenyGroup.elements(); e.hasMoreElements(); ){
        buf.append("wfDenyGroup:"+(String)e.nextElement()+"\r\n");
      }
    }

    if (wfPreRequirement != null) {
      buf.append("wfPreRequirement:start" + "\r\n");
      buf.append(wfPreRequirement.encodeFltInfo());
      buf.append("<-- BREAK -- Pre Requirement ends -->" + "\r\n");
    }

    if (wfPostRequirement != null) {
      buf.append("wfPostRequirement:start" + "\r\n");
      buf.append(wfPostRequirement.encodeFltInfo());
      buf.append("<-- BREAK -- Post Requirement ends -->" + "\r\n");
    }

    if (wfNotify != null) { buf.append("wfNotify:"+wfNotify+"\r\n"); }
    if (wfNotifyReturnMessage != null) { buf.append("wfNotifyReturnMessage:"+wfNotifyReturnMessage+"\r\n"); }
    if (wfNotifyRetMessageForAll) { buf.append("wfNotifyRetMessageForAll:"+wfNotifyRetMessageForAll+"\r\n"); }
    if (wfSystemTrigger != null) { buf.append("wfSystemTrigger:"+wfSystemTrigger+"\r\n"); }
    if (wfCustomTrigger != null) { buf.append("wfCustomTrigger:"+wfCustomTrigger+"\r\n"); }
    // The input and output field numbers are only saved together with a non-blank filename.
    if (wfFieldLookupFilename != null && wfFieldLookupFilename.trim().length() > 0) {
      buf.append("wfFieldLookupFilename:"+wfFieldLookupFilename+"\r\n");
      buf.append("wfFieldLookupInputField:"+wfFieldLookupInputField+"\r\n");
      buf.append("wfFieldLookupOutputField:"+wfFieldLookupOutputField+"\r\n");
    }
    if (wfLockBug > 0) { buf.append("wfLockBug:"+wfLockBug+"\r\n"); }
    // wfLockMessage and wfSoapMessage use the same length-prefixed form as wfDescription, so their
    // text can span several lines.
    if (wfLockMessage != null && wfLockMessage.length() > 0) { buf.append("wfLockMessage:" + wfLockMessage.length()+"\r\n" + wfLockMessage+"\r\n"); }
    if (wfSoapHost != null && wfSoapHost.trim().length() > 0) { buf.append("wfSoapHost:"+wfSoapHost+"\r\n"); }
    if (wfSoapMessage != null && wfSoapMessage.trim().length() > 0) { buf.append("wfSoapMessage:" + wfSoapMessage.length()+"\r\n" + wfSoapMessage+"\r\n"); }
    if (wfSoapAction != null && wfSoapAction.trim().length() > 0) { buf.append("wfSoapAction:"+wfSoapAction+"\r\n"); }
    if (wfArchive) { buf.append("wfArchive:" + wfArchive + "\r\n"); }

    if (wfDefaults != null){
      for (Enumeration e = wfDefaults.keys(); e.hasMoreElements(); ){
        String key = (String) e.nextElement();
        buf.append("wfDefault:"+key+"="+wfDefaults.get(key)+"\r\n");
      }
    }

    if (wfAutoChange != null){
      for (Enumeration e = wfAutoChange.keys(); e.hasMoreElements(); ){
        String key = (String) e.nextElement();
        buf.append("wfAutoChange:"+key+"="+wfAutoChange.get(key)+"\r\n");
      }
    }
    // This is written even when false, because decodeWfInfo starts by setting it to true; leaving
    // it out would turn a saved false back into true.
    buf.append("wfAutoChangeAsSeparateEntry:"+wfAutoChangeAsSeparateEntry+"\r\n");
    buf.append("wfAutoChangeOverridePriorOgnl:"+wfAutoChangeOverridePriorOgnl+"\r\n");
    if (wfUpdateItems) {
      buf.append("wfUpdateItems:"+wfUpdateItems+"\r\n");
    }

    if (wfFlow != null) {
      buf.append("wfFlow:start" + "\r\n");
      buf.append(wfFlow.encodeFltInfo());
      buf.append("<-- BREAK -- Flow ends -->" + "\r\n");
    }

    if (wfControl != null){
      for (Enumeration e = wfControl.keys(); e.hasMoreElements(); ){
        String key = (String) e.nextElement();
        buf.append("wfControl:"+key+"="+wfControl.get(key)+"\r\n");
      }
    }
    if (wfMandatory != null){
      for (Enumeration e = wfMandatory.keys(); e.hasMoreElements(); ){
        String key = (String) e.nextElement();
        buf.append("wfMandatory:"+key+"="+wfMandatory.get(key)+"\r\n");
      }
    }
    // Written last and without a condition, so the limit is saved even when it is the default 1.
    buf.append("wfActionNewItemLimit:" + wfActionNewItemLimit+"\r\n");

    return buf.toString();
  }

  /**
   * Joins labels for the kinds of change the rule applies to, then the definition's text, with ",
   * " only between non-empty parts. For example, normal and new with a definition text
   * "Status=Open" gives "<SUB sWfNormalChange>, <SUB sWfNewEntry>, Status=Open". The SUB tags are
   * left in the returned text as they are.
   */
  public String toDefString(UserProfile up){
    StringBuffer ret = new StringBuffer();

    if (wfNormalChange){
      ret.append("<SUB sWfNormalChange>");
    }
    if (wfNewEntry){
      if (ret.length() > 0)
        ret.append(", ");
      ret.append("<SUB sWfNewEntry>");
    }
    if (wfCloneEntry){
      if (ret.length() > 0)
        ret.append(", ");
      ret.append("<SUB sWfCloneEntry>");
    }
    if (wfDef == null) {
      ret.append("Definition was cleared improperly before.  Please clear again for this rule to work!");
    } else {
      String def = wfDef.toString(up);
      if (ret.length() > 0 &&
          def.length() > 0)
        ret.append(", ");
      ret.append(def);
    }

    return ret.toString();
  }

  /**
   * Returns the pre-definition filter's text, or an empty string when there is no pre-definition.
   */
  public String toPreDefString(UserProfile up){
    StringBuffer ret = new StringBuffer();

    if (wfPreDef != null) {
      String preDef = wfPreDef.toString(up);
      if (ret.length() > 0 &&
          preDef.length() > 0)
        ret.append(", ");
      ret.append(preDef);
    }

    return ret.toString();
  }

  /**
   * Each non-empty list is shown through Vector.toString, so access for two users and one denied
   * user reads "Access = [user1, user2], Deny = [user3]". The parts are joined with ", ".
   */
  public String toRestrictionString(UserProfile up){
    StringBuffer ret = new StringBuffer();

    if (wfAccess != null && wfAccess.size() > 0){
      ret.append("Access = "+wfAccess);
    }
    if (wfAccessGroup != null && wfAccessGroup.size() > 0){
      if (ret.length() > 0)
        ret.append(", ");
      ret.append("AccessGroup = "+wfAccessGroup);
    }
    if (wfDeny != null && wfDeny.size() > 0){
      if (ret.length() > 0)
        ret.append(", ");
      ret.append("Deny = "+wfDeny);
    }
    if (wfDenyGroup != null && wfDenyGroup.size() > 0){
      if (ret.length() > 0)
        ret.append(", ");
      ret.append("DenyGroup = "+wfDenyGroup);
    }
    return ret.toString();
  }

  public String toPreRequirementString(UserProfile up) {
    StringBuffer ret = new StringBuffer();

    if (wfPreRequirement != null) {
      ret.append(wfPreRequirement.toString(up));
    }
     return ret.toString();
   }

  public String toPostRequirementString(UserProfile up) {
    StringBuffer ret = new StringBuffer();

    if (wfPostRequirement != null) {
      ret.append(wfPostRequirement.toString(up));
    }
     return ret.toString();
   }

  /**
   * Gives the full, not short, summary without an item or profile, so any tags in the notify list
   * are escaped rather than filled in.
   */
  public String toActionString(Request req) {
    return toActionString(false, req, null, null);
  }

  /**
   * Builds a one-line summary of what the rule does. Notify, return message, goto and triggers are
   * appended back to back; a ", " separator is added from the CSV lookup part onward. With bShort
   * the AutoChange part lists field names only, and without it each one is shown with its value.
   */
  public String toActionString(boolean bShort, Request req, BugStruct bs, UserProfile up){
    StringBuffer ret = new StringBuffer();

    int count = 0;
    if (wfNotify != null && wfNotify.length() > 0){
      if (bs == null) {
        ret.append(AdminLanguage.escapeSubs("Notify = [" + BugStruct.notifyListWithTags(mContextId, wfNotify, ", ") + "]"));
      } else      {
        String notify = wfNotify;
        // When an item is given and the notify list holds SUB tags, a temporary request filled
        // with that item's values under "bs." fills in the tags before the list is formatted.
        if (wfNotify.indexOf("<SUB") != -1){
          Request rTemp = new Request();
          rTemp.mLongTerm.put("CONTEXT", new Integer(bs.mContextId));
          if (bs != null)  HttpHandler.populateObject(rTemp.mCurrent, "bs.", bs, up);
          notify = HttpHandler.subst(notify, rTemp, null);
        }
        ret.append("Notify = [" + BugStruct.notifyListWithTags(mContextId, notify, ", ") + "]");
      }
    }

    if (wfNotifyReturnMessage != null){
      ret.append("Return Message = ["+wfNotifyReturnMessage);
      if (wfNotifyRetMessageForAll){
        ret.append(" (**ForAll)");
      }
      ret.append("]");
    }

    if (wfGotoTag != null && wfGotoTag.length() > 0) {
      ret.append("Goto=[" + wfGotoTag + "]");
    }

    if (wfSystemTrigger != null && wfSystemTrigger.length() > 0){
      ret.append(AdminLanguage.escapeSubs("System Trigger = [" + wfSystemTrigger + "]"));
    }

    if (wfCustomTrigger != null && wfCustomTrigger.length() > 0){
      ret.append(AdminLanguage.escapeSubs("Custom Trigger = [" + wfCustomTrigger + "]"));
    }

    StringBuffer lookupString = new StringBuffer();
    // A merged rule has a build list, so the lookups of every merged rule are shown. Each rule is
    // fetched again by name, so the stored rule's own lookup settings are the ones used.
    Vector buildList = wfBuildList;
    if (buildList == null) {
      buildList = new Vector();
      buildList.addElement(wfName);
    }

    for (int i = 0; i < buildList.size(); i ++) {
      try{
        String name = (String) (buildList.elementAt(i));
        WorkflowStruct wf = ContextManager.getBugManager(mContextId).getWorkflow(name);
        if (wf.wfFieldLookupFilename != null && wf.wfFieldLookupFilename.trim().length() > 0) {
          // A false result from getLookupFromCSV means the file is missing or could not be read,
          // and a warning is shown in place of the link.
          if (!wf.getLookupFromCSV()) {
            if (lookupString.length() > 0) lookupString.append(", ");
            lookupString.append(AdminLanguage.escapeSubs("CSV Lookup = [Warning! " + wf.wfFieldLookupFilename + " does not exist!]"));
          } else {
            BugManager bm = ContextManager.getBugManager(mContextId);

            try {
              // Field numbers above 100 name user fields at the number minus 100, so 105 means
              // user field 5. Other numbers, 100 included, are looked up in the title table and
              // have their tags filled in from the request.
              String fieldA =  (wf.wfFieldLookupInputField > 100 ? bm.getField(wf.wfFieldLookupInputField-100).mName : HttpHandler.subst((String) MainMenu.mTitleTable.get(new Integer(wf.wfFieldLookupInputField)),req,null));
              String fieldB =  (wf.wfFieldLookupOutputField > 100 ? bm.getField(wf.wfFieldLookupOutputField-100).mName : HttpHandler.subst((String) MainMenu.mTitleTable.get(new Integer(wf.wfFieldLookupOutputField)),req,null));

              if (lookupString.length() > 0) lookupString.append(", ");
              lookupString.append("CSV Lookup = <a href=\"<SUB SHORTURL>" + wf.wfFieldLookupFilename + "\" target=new>" + wf.wfFieldLookupFilename + "</a> " + AdminLanguage.escapeSubs("[" + fieldA + " - " + fieldB + "] "));
            } catch (Exception ex) {}
          }
        }
      } catch (Exception ex){
        ExceptionHandler.handleException(ex);
      }
    }

    if (lookupString.length() > 0) {
      if (ret.length() > 0) ret.append(", ");
      ret.append(lookupString);
    }

    if (wfSoapHost != null || wfSoapMessage != null || wfSoapAction != null) {
      if (ret.length() > 0) ret.append(", ");
      ret.append("Send SOAP Request");
      if (wfSoapAction != null && wfSoapAction.length() > 0) {
        ret.append(" (" + wfSoapAction + ")");
      }
    }

    // This manager comes from the request's context and is used below to look up user field names
    // for numbers of 100 and above.
    BugManager bm = ContextManager.getBugManager(req);
    if ("newItem".equals(wfActionType) || "updateItems".equals(wfActionType)) {
      if (ret.length() > 0) ret.append(", ");
      String desc = "Create New Item based on Workflow: ";
      if ("updateItems".equals(wfActionType)) { desc = "Update items matching Workflow: "; }
      ret.append("AutoChange - " + desc + wfActionNewItemWorkflow + " ");
    } else if ("createMe".equals(wfActionType)) {
      if (ret.length() > 0) ret.append(", ");
      ret.append("AutoChange - Create New Item based on this rule ");
    }

    if (wfAutoChange != null && wfAutoChange.size() > 0){
      if (ret.length() > 0)
        ret.append(", ");
      ret.append("AutoChange [");

      if (!bShort){
        if (wfAutoChangeAsSeparateEntry){
          ret.append("SeparateEntry, ");
        }
        if (wfAutoChangeOverridePriorOgnl){
          ret.append("OverridePriorOGNL, ");
        }
      }
      for (Enumeration e = wfAutoChange.keys(); e.hasMoreElements(); ){
        String key = (String) e.nextElement();
        String val = (String) wfAutoChange.get(key);

        // Only keys with a '-' are listed here, so the marker keys and the autoAnyKey/autoAnyValue
        // pair are skipped in this loop. "auto-12" gives standard field 12, and "auto-105" gives
        // user field 5.
        int index = key.indexOf("-");
        if (index < 0)
          continue;
        int fld = Integer.parseInt(key.substring(index+1));

        // count is shared with the catch-all row below, so that the ", " separators come out right
        // across both.
        if (count++ > 0)
          ret.append(", ");
        if (fld < 100){
          Integer i = new Integer(fld);
          ret.append(MainMenu.mTitleTable.get(i));
          if (!bShort){
            String fieldVal = ModifyBug.escapeHTML(val, null, mContextId, true);
            // Values that still hold SUB tags are wrapped in FBTNOSUB tags instead of being shown
            // bare.
            if (fieldVal.indexOf("<SUB ") >= 0){
              ret.append("=<FBTNOSUB>" + fieldVal + "</FBTNOSUB>");
            } else {
              ret.append("="+fieldVal);
            }
          }
        } else {
          UserField uf = bm.getField(new Long(fld-100).intValue());
          if (uf != null){
            ret.append(uf.mName);
            if (!bShort){
              String fieldVal = ModifyBug.escapeHTML(val, null, mContextId, true);
              if (fieldVal.indexOf("<SUB ") >= 0){
                ret.append("=<FBTNOSUB>" + fieldVal + "</FBTNOSUB>");
              } else {
                ret.append("="+fieldVal);
              }
            }
          }
        }
      }
      // The catch-all row stores a bare field number in autoAnyKey, without the "auto-" prefix.
      // Its value is an OGNL formula, and it is shown here as text without being evaluated.
      String key = (String) wfAutoChange.get("autoAnyKey");
      String val = (String) wfAutoChange.get("autoAnyValue");
      if (key != null && key.length() > 0) {
        if (count++ > 0)
          ret.append(", ");
        int fld = Integer.parseInt(key);
        if (fld < 100){
          Integer i = new Integer(fld);
          ret.append(MainMenu.mTitleTable.get(i));
        } else {
          UserField uf = bm.getField(new Long(fld-100).intValue());
          if (uf != null) {
            ret.append(uf.mName);
          }
        }
        if (!bShort){
          String fieldVal = ModifyBug.escapeHTML(val, null, mContextId, true);
          if (fieldVal.indexOf("<SUB ") >= 0){
            ret.append("=<FBTNOSUB>" + fieldVal + "</FBTNOSUB>");
          } else {
            ret.append("="+fieldVal);
          }
        }
      }
      ret.append("]");
    }
    return ret.toString();
  }

  /**
   * Starts from the rule's default for the field number. Date fields are converted to the user's
   * input date format. A value already in the request under "bs.<field name>" replaces the result.
   * When the field is the project and the global CardiganGroup property is "1", the first masked
   * area replaces it in turn. If none of these apply, the result is the empty string.
   */
  public static String getDefault(Request req, UserProfile up, WorkflowStruct wf, Integer fld){
    String ret = "";

    if (wf != null && wf.wfDefaults != null){
      ret = (String) wf.wfDefaults.get(fld.toString());
    }
    if (ret == null){
      Properties props0 = ContextManager.getGlobalProperties(0);
      if (fld == MainMenu.PROJECT &&
          "1".equals(props0.get("CardiganGroup"))){
        Vector mask_v = (Vector) req.mLongTerm.get("FilterMask_Area");
        if (mask_v != null && mask_v.size() > 0) {
          String defProj = (String) (mask_v.firstElement());
        }
      }
      // With no rule default for this field, the value falls back to the empty string; only the
      // request value and the project mask below can still replace it.
      ret = "";
    } else if (ret.length() > 0){
      if (fld.intValue() < 100){
        if (fld.equals(MainMenu.REQUESTEDDUEDATE) || fld.equals(MainMenu.ACTUALCOMPLETIONDATE)){
          RelativeDate rd = null;
          try {
            // The stored value is read first as a millisecond count, and if that fails, as
            // relative date text for the profile. If both fail, rd stays null and the raw text is
            // returned as it is.
            rd = new RelativeDate(Long.parseLong(ret));
          } catch (Exception e){
            try {
              rd = new RelativeDate(up, ret);
            } catch (Exception ex) {}
          }

          if (up != null && rd != null){
            SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
            ret = sdf.format(rd.getDate(up));
          }
        }
      } else {
        // Numbers of 100 and above are user fields at the number minus 100, so 100 is user field
        // 0. Only DATE_TYPE user fields get the date conversion.
        BugManager bm = BugManager.getInstance(wf.mContextId);
        UserField uf = bm.getField(fld.intValue()-100);
        if (uf.mType == UserField.DATE_TYPE){
          RelativeDate rd = null;
          try {
            rd = new RelativeDate(Long.parseLong(ret));
          } catch (Exception e){
            try {
              rd = new RelativeDate(up, ret);
            } catch (Exception ex) {}
          }

          if (up != null && rd != null){
            SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
            ret = sdf.format(rd.getDate(up));
          }
        }
      }
    }
    // A value the user has already entered in the request wins over the rule's default.
    if (req.getAttribute("bs." + MainMenu.mFieldNameTable.get(fld)).length() > 0){
      return req.getAttribute("bs." + MainMenu.mFieldNameTable.get(fld));
    }

    Properties props0 = ContextManager.getGlobalProperties(0);
    if (fld == MainMenu.PROJECT &&
        "1".equals(props0.get("CardiganGroup"))){
      Vector mask_v = (Vector) req.mLongTerm.get("FilterMask_Area");
      if (mask_v != null && mask_v.size() > 0)
        ret = (String) (mask_v.firstElement());
    }
    return ret;
  }

  /**
   * Lists each default as "name=value" inside "Field Defaults [...]". Keys are bare field numbers,
   * and values have their SUB tags escaped. A user field that cannot be found adds nothing,
   * although its separator has already been written.
   */
  public String toFieldDefaultsString(UserProfile up){
    BugManager bm = ContextManager.getBugManager(mContextId);

    StringBuffer ret = new StringBuffer();
    int count = 0;

    if (wfDefaults != null && wfDefaults.size() > 0){
      ret.append("Field Defaults [");
      for (Enumeration e = wfDefaults.keys(); e.hasMoreElements(); ){
        String key = (String) e.nextElement();
        String val = (String) wfDefaults.get(key);
        val = AdminLanguage.escapeSubs(val);

        if (count++ > 0)
          ret.append(", ");

        int fld = Integer.parseInt(key);
        if (fld < 100){
          Integer i = new Integer(fld);
          ret.append(MainMenu.mTitleTable.get(i)+"="+val);
        } else {
          UserField uf = bm.getField(new Long(fld-100).intValue());
          if (uf != null){
            ret.append(uf.mName+"="+val);
          }
        }
      }
      ret.append("]");
    }
    return ret.toString();
  }

  public String toFlowString(UserProfile up){
    StringBuffer ret = new StringBuffer();

    if (wfFlow != null){
      ret.append(wfFlow.toString(up));
    }
    return ret.toString();
  }

  /**
   * Puts together the lock option label, then the "Control [...]" entries, then the "Mandatory
   * [...]" entries, joined with ", ". Section keys map to section names through the FIELDORDER
   * table, except for HISTORY. Field keys map to titles or user field names, using the same rule
   * as the other summaries: below 100 is a standard field, and 100 or more is a user field at the
   * number minus 100.
   */
  public String toControlString(UserProfile up){
    BugManager bm = ContextManager.getBugManager(mContextId);

    StringBuffer ret = new StringBuffer();
    int count = 0;

    if (wfLockBug > 0) {
      // wfLockBug is used directly as an index into LOCK_OPTIONS, and 0 means no lock, so nothing
      // is shown for it.
      ret.append(AdminWorkflowControl.LOCK_OPTIONS[wfLockBug]);
    }

    if (wfControl != null && wfControl.size() > 0){
      if (ret.length() > 0) ret.append(", ");
      ret.append("Control [");
      for (Enumeration e = wfControl.keys(); e.hasMoreElements(); ){
        String key = (String) e.nextElement();
        String val = (String) wfControl.get(key);

        if (count++ > 0)
          ret.append(", ");

        // The text after the first '-' is the section name or the field number. For
        // "section-HISTORY", the section value is "HISTORY".
        int index = key.indexOf("-");
        String value = key.substring(index+1);

        if (key.startsWith("section")){
          if (val.equals(AdminWorkflowControl.SECTION_OPEN)){
            val = "Open";
          } else if (val.equals(AdminWorkflowControl.SECTION_CLOSED)){
            val = "Closed";
          } else if (val.equals(AdminWorkflowControl.SECTION_HIDDEN)){
            val = "Hidden";
          }
          Hashtable fieldOrder = ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.FIELDORDER);
          if (!value.equals("HISTORY")){
            value = (String) fieldOrder.get(value);
          }

          ret.append(value + "=" + val);
        } else {
          if (val.equals(AdminFieldControl.READWRITE)){
            val = "R/W";
          } else if (val.equals(AdminFieldControl.READONLY)){
            val = "RO";
          } else if (val.equals(AdminFieldControl.HIDDEN)){
            val = "H";
          } else if (val.equals(AdminFieldControl.AC)){
            val = "AC";
          }

          int fld = Integer.parseInt(value);
          if (fld < 100){
            Integer i = new Integer(fld);
            ret.append(MainMenu.mTitleTable.get(i) + "=" + val);
          } else {
            UserField uf = bm.getField(new Long(fld-100).intValue());
            if (uf != null){
              ret.append(uf.mName + "=" + val);
            }
          }
        }
      }
      ret.append("]");
    }

    // count is reset so that the Mandatory list starts without a leading comma.
    count = 0;
    if (wfMandatory != null && wfMandatory.size() > 0){
      if (ret.length() > 0) ret.append(", ");
      ret.append("Mandatory [");
      for (Enumeration e = wfMandatory.keys(); e.hasMoreElements(); ){
        String key = (String) e.nextElement();
        String val = (String) wfMandatory.get(key);
        if (val.equals("0")){
          val = "N";
        } else if (val.equals("1")){
          val = "Y";
        } else if (val.equals("2")){
          val = "A";
        }

        int index = key.indexOf("-");
        int fld = Integer.parseInt(key.substring(index+1));

        if (count++ > 0)
          ret.append(", ");

        if (fld < 100){
          Integer i = new Integer(fld);
          ret.append(MainMenu.mTitleTable.get(i) + "=" + val);
        } else {
          UserField uf = bm.getField(new Long(fld-100).intValue());
          if (uf != null){
            ret.append(uf.mName + "=" + val);
          }
        }
      }
      ret.append("]");
    }
    return ret.toString();
  }

  /**
   * Checks run in a fixed order. A denied login fails at once. The deny-group check fails when the
   * user has no group list, or when every one of the user's groups is in the deny list. If any
   * access list is non-empty, the user must then match by login or by at least one group. With no
   * lists set, the result is true. For example, groups [dev, qa] with deny group [qa] are not
   * denied, because dev is not in the list.
   */
  public boolean passRestrictions(Request req, String loggedIn, BugStruct bs){
    boolean ret = true;
    if (wfDeny != null && wfDeny.size() > 0){
      for (Enumeration e = wfDeny.elements(); e.hasMoreElements(); ){
        String next = (String) e.nextElement();

        if (loggedIn.equals(next))
          return false;
      }
    }

    if (wfDenyGroup != null && wfDenyGroup.size() > 0){
      Vector groups = (Vector) req.mLongTerm.get("group");
      // When deny groups are set but the session has no group list, the user is treated as denied.
      if (groups == null) return false;

      boolean denied = true;
      for (Enumeration e = groups.elements(); e.hasMoreElements(); ){
        String next = (String) e.nextElement();

        if (!wfDenyGroup.contains(next)){
          denied = false;
          break;
        }
      }

      if (denied == true){
        return false;
      }
    }

    if ((wfAccess != null && wfAccess.size() > 0) ||
        (wfAccessGroup != null && wfAccessGroup.size() > 0)){
      // Once an access list exists, access is refused unless the login or one of the groups
      // matches below.
      ret = false;
      if (wfAccess != null && wfAccess.size() > 0){
        for (Enumeration e = wfAccess.elements(); e.hasMoreElements(); ){
          String next = (String) e.nextElement();

          if (loggedIn.equals(next))
            return true;
        }
      }

      Vector groups = (Vector) req.mLongTerm.get("group");
      if (groups == null) return false;

      for (Enumeration e = groups.elements(); e.hasMoreElements(); ){
        String next = (String) e.nextElement();

        if (wfAccessGroup != null && wfAccessGroup.contains(next)){
          return true;
        }
      }
    }
    return ret;
  }

  /**
   * With no pre-requirement filter, the check passes.
   */
  public boolean passPreRequirements(Request req, BugStruct bs) {
    boolean ret = true;

    if (wfPreRequirement != null) {
      ret = wfPreRequirement.bugPass(bs, req);
    }


    return ret;
  }


  /**
   * With no post-requirement filter, the check passes.
   */
  public boolean passPostRequirements(Request req, BugStruct bs) {
    boolean ret = true;

    if (wfPostRequirement != null) {
      ret = wfPostRequirement.bugPass(bs, req);
    }

    return ret;
  }


  /**
   * Applies one auto-changed value and returns true when it counts as a change. Standard fields,
   * numbered below 100, are set on currentValues by reflection using the name from
   * mFieldNameTable, and the description goes to the last history entry. User fields live in
   * mUserFields at the number minus 100. In both cases the value is also put into the request so
   * that the later save sees it.
   */
  public boolean setAutoVal(Request req, BugStruct bs, BugStruct currentValues, Integer iVal, String val) {
    if (iVal.intValue() < 100){
      String fieldname = (String) MainMenu.mFieldNameTable.get(iVal);
      try {
        if ("mDescription".equals(fieldname)){
          // An item with no history takes the description only through the request.
          if (currentValues.mBugHistory == null ||
            currentValues.mBugHistory.size() == 0){
            req.mCurrent.put("mDescription", val);
            return true;
          }
          BugEntry cvbe = (BugEntry) currentValues.mBugHistory.lastElement();
          Class cls = cvbe.getClass();
          Field f = cls.getField(fieldname);

          Object obj = f.get(cvbe);
          // A description equal to the one in the last history entry does not count as a change.
          if (obj != null &&
            obj.toString().equals(val)){
            return false;
          }

          // Only items that are already stored, with an id above 0, have the text of their last
          // history entry replaced.
          if (currentValues.mId > 0){
            BugEntry be = (BugEntry) currentValues.mBugHistory.lastElement();
            be.mDescription = val;
          }
          req.mCurrent.put("mDescription", val);
          return true;
        } else {
          if (fieldname.equals("mAssignedTo")) {
            // The item holds the current assignee and status in the mCurrent* fields. The request
            // names are restored after the try block.
            fieldname = "mCurrentAssignedTo";
          } else if (fieldname.equals("mStatus")) {
            fieldname = "mCurrentStatus";
          }
          Class cls = currentValues.getClass();
          Field f = cls.getField(fieldname);

          Object obj = f.get(currentValues);

          // The value is written when the rule feeds items in other workflows, when the field was
          // empty, or when the value differs. The write is skipped when the target and source
          // items are in different contexts, or for createMe rules. An unchanged value on a stored
          // item returns false; on a new item (mId -1) it is still recorded in the request.
          if ((wfActionNewItemWorkflow != null && !wfActionNewItemWorkflow.isEmpty()) ||
            obj == null ||
            !obj.toString().equals(val)) {
            if (bs.mContextId == currentValues.mContextId &&
                !"createMe".equals(wfActionType)) {
              f.set(currentValues, val);
            }
          } else if (bs.mId != -1) { // unchanged value on an existing entry
            return false;
          }
        }
      } catch (Exception ex){
        ExceptionHandler.handleException(ex);
      }

      if (fieldname.equals("mCurrentAssignedTo")) {
        fieldname = "mAssignedTo";
      } else if (fieldname.equals("mCurrentStatus")) {
        fieldname = "mStatus";
      }
      req.mCurrent.put(fieldname, val);
      // In bulk edits, the matching check box marker is also set, so that the field is included in
      // the bulk change.
      if (req.mCurrent.get("BULK") != null){
        req.mCurrent.put("check" + iVal.intValue(), "on");
      }
      return true;
    } else {
      // For example, field number 105 becomes user field 5, stored as "field5" and, in bulk edits,
      // marked with "uf5".
      int fVal = iVal.intValue() - 100;

      // The comparison and the store into currentValues only happen when bs has a user-field
      // table; the request entry below is written either way.
      if (bs.mUserFields != null){
        Object obj = currentValues.mUserFields.get(new Integer(fVal));
        if (obj != null &&
          obj.toString().equals(val)){
          return false;
        }

        currentValues.mUserFields.put(new Integer(fVal), val);
      }
      req.mCurrent.put("field" + fVal, val);
      if (req.mCurrent.get("BULK") != null){
        req.mCurrent.put("uf" + (iVal.intValue() - 100), "on");
      }
      return true;
    }
  }

  /**
   * Predicts the id pair a new item would get without using up a counter. Projects with unique ids
   * briefly put the next project id on bs to compute the unique project id, then reset bs to -1.
   * Other projects use the next global id with the project prefix, so a prefix of "PRJ" and id 57
   * give {"57", "PRJ57"}. If an exception occurs, bs.mId is reset to -1 and any values already set
   * stay in the result.
   */
  public static String[] getIdForNewBug(BugStruct bs){
    BugManager bm = ContextManager.getBugManager(bs.mContextId);
    Project proj = bm.getProject(bs.mProject);
    String id = "-1";
    String uniqueid = "-1";

    try {
      if (proj != null && proj.mUniqueId){
        bs.mId = proj.getNextIdNoIncrement();

        uniqueid = Project.getUniqueProjectId(bs);
        id = "" + bs.mId;
        bs.mId = -1;
      } else {
        String pre = "";
        if (proj != null && proj.mPrefix != null)
          pre = proj.mPrefix;

        id = "" + bm.getBugIdNoIncrement();
        uniqueid = pre + id;
      }
    } catch (Exception ex) {
      bs.mId = -1;
    }

    return new String[]{id, uniqueid};
  }

  /**
   * Fills in the tags of an OGNL formula as HttpHandler.subst does, but a value the request holds
   * (an item's field) goes in as OGNL string text: escaped inside a quoted string of the formula,
   * and quoted where the formula has it bare unless it is a number, true or false. So the text of
   * a field is never run as part of the formula.
   */
  public static String substOgnl(String expr, Request rTemp) {
    StringBuilder ret = new StringBuilder();
    // Holds the quote character of the OGNL string that is currently open, or 0 when the scan is
    // outside any string. It decides whether a filled-in value gets escaped in place or wrapped in
    // quotes.
    char quote = 0;
    for (int i = 0; i < expr.length(); i++) {
      char ch = expr.charAt(i);
      int end;
      // Without a closing '>', the tag opener is copied as plain characters.
      if (expr.startsWith(HttpHandler.subTag, i) && (end = expr.indexOf('>', i)) > 0) {
        String val = HttpHandler.subst(expr.substring(i, end + 1), rTemp, null);
        // Only values the request actually holds are treated as text. Bare numbers and true/false
        // outside quotes stay as they are, so a bare tag worth 42 stays 42, while a bare tag worth
        // Open becomes "Open" with quotes.
        if (rTemp.getAttributeOrDefaultAsObject(expr.substring(i + HttpHandler.subTag.length(), end), null) != null
            && (quote != 0 || !val.matches("-?\\d+(\\.\\d+)?|true|false"))) {
          val = val.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
          if (quote == 0)
            val = "\"" + val + "\"";
        }
        ret.append(val);
        // Moving i to the '>' makes the loop continue just after the tag.
        i = end;
        continue;
      }
      // Inside a string, a backslash and the character after it are copied together, so an escaped
      // quote does not close the string.
      if (quote != 0 && ch == '\\' && i + 1 < expr.length()) {
        ret.append(ch);
        ch = expr.charAt(++i);
      } else if (ch == '"' || ch == '\'') {
        // A quote opens a string when none is open, and closes it only when it matches the opening
        // quote. The other quote kind inside a string is kept as literal text.
        quote = (quote == 0) ? ch : (quote == ch ? 0 : quote);
      }
      ret.append(ch);
    }
    return ret.toString();
  }

  /**
   * Processes each AutoChange batch in order: the batches of earlier merged rules in
   * wfAutoChangeList, then this rule's own table. Each value has its tags filled in from a
   * temporary request that holds currentValues under prefix, is applied through setAutoVal, and is
   * remembered in ongoingChanges so that later values can refer to it. After the batches come the
   * OGNL catch-all rows, the CSV lookups of every merged rule, and an optional SOAP or REST send.
   * The result is true if any setAutoVal call reported a change.
   */
  public boolean checkAutoChange(Request req, BugStruct bs, BugStruct currentValues, UserProfile up, String prefix) {
    boolean ret = false;
    Object currentUser = req.mLongTerm.get("login");

    Vector autoChangeList = null;
    if (wfAutoChangeList != null) {
      // When the merged list exists, this rule's own table is appended to that same vector below,
      // so it is processed last.
      autoChangeList = wfAutoChangeList;
    } else {
      autoChangeList = new Vector();
    }

    if (wfAutoChange != null && wfAutoChange.size() > 0) {
      autoChangeList.addElement(wfAutoChange);
    }

    Integer iVal = null;
    Hashtable ongoingChanges = new Hashtable();
    for (int i = 0; i < autoChangeList.size(); i ++) {
      Hashtable ac = (Hashtable) (autoChangeList.elementAt(i));
      String key;
      String val = null;
      Request rTemp = null;
      Boolean overrideOgnl = false;
      // The marker keys are removed from the table itself before the keys are enumerated, so they
      // are not treated as field keys; after this call they are no longer in the table.
      if (ac.remove("wfAutoChangeOverridePriorOgnl") != null) { overrideOgnl = true; }
      Boolean replaceAll = false;
      if (ac.remove("wfReplaceAll") != null) { replaceAll = true; }
      for (Enumeration e = ac.keys(); e.hasMoreElements(); ){
        key = (String) e.nextElement();
        val = (String) ac.get(key);

        // The CURRENT_USER token becomes the login of the session. Without a login, that key is
        // skipped.
        if (val.equals("CURRENT_USER")){
          if (currentUser == null) continue;
          val = (String) currentUser;
        }

        // if we have a change to make, prepare the tempRequest (just once)
        if (rTemp == null) {
          // The temporary request is built only once, on the first key. It holds every field of
          // currentValues under prefix, the description from the live request, and the login.
          rTemp = new Request();
          rTemp.mLongTerm.put("CONTEXT", new Integer(bs.mContextId));
          if (currentValues != null) {
            HttpHandler.populateObject(rTemp.mCurrent, prefix, currentValues, up);
            rTemp.mCurrent.put(prefix + "mDescription", req.getAttribute("mDescription"));
            // This check reads the "trigger.mId" key, which is only filled when prefix is
            // "trigger.". A value of -1 marks a new item, so the predicted id and unique id are
            // filled in for its tags.
            if ("-1".equals(rTemp.mCurrent.get("trigger.mId"))) {
              String[] ids = getIdForNewBug(currentValues);
              rTemp.mCurrent.put(prefix + "mId", ids[0]);
              rTemp.mCurrent.put(prefix + "mUniqueProjectId", ids[1]);
            }
          }

          if (req.mLongTerm.get("login") != null) {
            rTemp.mLongTerm.put("login", req.mLongTerm.get("login"));
          }
        } // if rTemp
        // Unless replaceAll is set, changes made earlier in this call are merged into the
        // temporary request, so a later value such as "<field A> copy" sees the new value of A.
        // With replaceAll, the tags see the item's own values.
        if (!replaceAll) { rTemp.mCurrent = combineHashes(rTemp.mCurrent, ongoingChanges); }

        val = HttpHandler.subst(val, rTemp, null);

        // keys look like "auto-<field number>"
        int index = key.indexOf("-");
        // Keys without a '-', such as autoAnyKey and autoAnyValue, are skipped here; the catch-all
        // block below handles them.
        if (index < 0)
          continue;
        iVal = new Integer(key.substring(index+1));

        if (currentValues == null) {
          currentValues = new BugStruct(bs.mContextId);
        }
        // The |= keeps ret true once any field has changed.
        ret |= setAutoVal(req, bs, currentValues, iVal, val);

        // remember the change so later substitutions can see it
        if (val != null) {
          // Standard fields are remembered as "bs.<field name>" and user fields as "field" plus
          // the full number, so user field 5, stored under key "auto-105", is remembered as
          // "field105".
          if (iVal.intValue() < 100) {
            ongoingChanges.put("bs." + MainMenu.mFieldNameTable.get(iVal), val);
          } else {
            ongoingChanges.put("field" + iVal, val);
          }
        } // if val != null
      }

      // there can also be catch-all rows (i.e. autoAnyKey, autoAnyValue)
      // first, remove the last changed value from the temp request if override is set
      if (iVal != null && overrideOgnl) {
        // iVal still holds the last field set in this batch or an earlier one, and its entry is
        // dropped so the catch-all formula reads that field's value from before the change.
        if (iVal.intValue() < 100) {
          rTemp.mCurrent.remove("bs." + MainMenu.mFieldNameTable.get(iVal));
        } else {
          rTemp.mCurrent.remove("field" + iVal);
        }
      } // if overrideOgnl

      // then we're free to set the "catch-all" data
      try{
        key = (String) ac.get("autoAnyKey");
        val = (String) ac.get("autoAnyValue");
        if (key != null && key.length() > 0 && val != null && val.trim().length() > 0) {
          // The formula has its tags filled in by substOgnl and is then evaluated with
          // currentValues as the OGNL root. A Date result is adjusted with ModifyBug.fixDateInput
          // before it is applied as text.
          val = substOgnl(val, rTemp);
          Object obj = Ognl.getValue(val, currentValues);
          if (obj instanceof Date){
            obj = ModifyBug.fixDateInput((Date)obj, up);
          }

          // autoAnyKey holds a bare field number, not an "auto-" key.
          iVal = new Integer(key);
          if (currentValues == null) {
            currentValues = new BugStruct(bs.mContextId);
          }

          ret |= setAutoVal(req, bs, currentValues, iVal, obj.toString());
          if (obj != null) {
            if (iVal.intValue() < 100) {
              ongoingChanges.put("bs." + MainMenu.mFieldNameTable.get(iVal), obj.toString());
            } else {
              ongoingChanges.put("field" + iVal, obj.toString());
            } // if iVal
          } // if obj != null
        }
      } catch (Exception ee){
        // A failing catch-all is logged, and processing goes on with the next batch.
        ExceptionHandler.handleException(ee);
      }
    }

    // Each merged rule is looked up again by name, so every rule's own CSV lookup is applied, not
    // only that of this combined rule.
    Vector buildList = wfBuildList;
    if (buildList == null) {
      buildList = new Vector();
      buildList.addElement(wfName);
    }

    for (int i = 0; i < buildList.size(); i ++) {
      try{
        String name = (String) (buildList.elementAt(i));
        WorkflowStruct wf = ContextManager.getBugManager(mContextId).getWorkflow(name);
        if (wf.getLookupFromCSV() && wf.wfFieldLookup != null) {
          String currentVal = null;
          // An input field above 100 is read as user field number minus 100, and other numbers as
          // a standard column. The lookup key is lower-cased, so "Red" matches a row whose first
          // column is "red".
          if (wf.wfFieldLookupInputField > 100) {
            currentVal = (String) (currentValues.getUserField(wf.wfFieldLookupInputField - 100));
          } else {
            currentVal = (String) (currentValues.getColumnValue(req, new Integer(wf.wfFieldLookupInputField)));
          }

          if (currentVal != null) {
            String targetVal = (String) (wf.wfFieldLookup.get(currentVal.toLowerCase()));
            if (targetVal != null) {
              ret |= setAutoVal(req, bs, currentValues, new Integer(wf.wfFieldLookupOutputField), targetVal);
            }
          }
        }
      } catch (Exception ex){
        ExceptionHandler.handleException(ex);
      }
    }

    if (wfSoapHost != null) {
      Request rTemp = new Request();
      // The SOAP or REST request works on a copy of the live request's values, with the item's
      // values added under prefix, so the values added here do not reach the live request.
      rTemp.mCurrent = (Hashtable) req.mCurrent.clone();
      if (currentValues != null) {
        HttpHandler.populateObject(rTemp.mCurrent, prefix, currentValues, up);
        rTemp.mCurrent.put(prefix + "mDescription", rTemp.getAttribute("mDescription"));
        if (bs.mId == -1) {
          String[] ids = getIdForNewBug(currentValues);
          rTemp.mCurrent.put(prefix + "mId", ids[0]);
          rTemp.mCurrent.put(prefix + "mUniqueProjectId", ids[1]);
        } // if newItem
      } // currentvalues

      // The action value "REST" selects a REST send. Any other value is passed as the SOAP action.
      // The message template goes in under "RESPONSE" for both.
      if ("REST".equals(wfSoapAction)) {
        RestSender rs = new RestSender(wfSoapHost);
        rTemp.mCurrent.put("RESPONSE", wfSoapMessage);
        rs.sendMessage(rTemp, "com.other.Response");
        if (rs.getResponse() != null) {
          ExceptionHandler.addMessage("WF Rule sent REST Request. Response:\r\n" + rs.getResponse());
        } // if response
      } else {
        SoapSender ss = new SoapSender(wfSoapHost);
        rTemp.mCurrent.put("RESPONSE", wfSoapMessage);
        ss.sendMessage("com.other.Response", wfSoapAction, rTemp);
        if (ss.getResponse() != null) {
          SoapLogger.addMessage(req, "WF Rule sent SOAP Request ("+wfSoapAction+"). Response:\r\n" + ss.getResponse());
        } // if response
      }
    }

    return ret;
  }

  /**
   * Matches rules for an ordinary change or a clone; new-entry rules are only tried when the
   * caller asks for them directly.
   */
  public static WorkflowStruct matchWf(Request req, BugStruct bs, BugStruct preBs){
    return matchNewEntryWf(req, bs, preBs, false);
  }

  /**
   * Does nothing unless the static wfDebug flag is set.
   */
  public static void wfDebug(String message) {
    if (wfDebug){
      ExceptionHandler.addMessage(message);
    }
  }

  /**
   * Returns the pending goto tag of the given rule and clears it, so the matcher follows each tag
   * only once from that merged rule. buildWf copies wfGotoTag from every newly merged rule, which
   * can set a new tag.
   */
  public static String checkGotoTag(WorkflowStruct ws){
    String ret = null;

    if (ws.wfGotoTag != null && ws.wfGotoTag.length() > 0) {
      ret = ws.wfGotoTag;
      ws.wfGotoTag = null;
    }
    return ret;
  }

  /**
   * Walks the rules in the context's WORKFLOW table and merges every match into one clone through
   * buildWf. A match returns at once, unless it carries a goto tag or has wfKeepBuilding set. A
   * goto tag restarts the scan at the rule whose wfTag equals it and continues from there. Each
   * tag is followed at most once per call; reaching it again is reported as a loop. The result is
   * null when nothing matched.
   */
  public static WorkflowStruct matchNewEntryWf(Request req, BugStruct bs, BugStruct preBs, boolean newEntry){
    WorkflowStruct wfNext = null;
    WorkflowStruct wfRet = null;
    String hashName = ConfigInfo.WORKFLOW;
    BugManager bm = ContextManager.getBugManager(req);

    boolean populatingNotification = (req.mCurrent.get("populatingNotification") != null);
    Hashtable h = ContextManager.getConfigInfo(req).getHashtable(hashName);
    if (bs != null){
      wfDebug("matchNewEntryWf looking for valid rules on id: "+bs.mId);
    } else {
      wfDebug("matchNewEntryWf looking for valid rules");
    }

    Hashtable tagHash = null;
    String gotoTag = null;
    // The loop keeps going while rules remain or a goto is pending, so a goto on the last rule is
    // still followed.
    for (Enumeration e = h.keys(); e.hasMoreElements() || (gotoTag != null && gotoTag.length() > 0); ){
      // Once "gotoLoop" is set on the request, goto tags are no longer followed for the rest of
      // that request.
      if (req.mCurrent.get("gotoLoop") == null &&
          gotoTag != null && gotoTag.length() > 0){
        if (tagHash == null) tagHash = new Hashtable();

        if (gotoTag != null && tagHash.get(gotoTag) == null) {
          tagHash.put(gotoTag, new Integer(0));
        }

        Integer count = (Integer) (tagHash.get(gotoTag));
        // A count below 1 means this tag has not yet been followed during this call.
        if (count != null && count.intValue() < 1) {
          // go through and get the wfNext whose tag matches gotoTag
          Enumeration newE = h.keys();
          boolean foundTag = false;
          while (newE.hasMoreElements()) {
            String next = (String) newE.nextElement();
            wfNext = bm.getWorkflow(next);
            if (wfNext != null && wfNext.wfTag != null && wfNext.wfTag.equals(gotoTag)) {
              foundTag = true;
              tagHash.put(gotoTag, new Integer(((Integer) (tagHash.get(gotoTag))).intValue() + 1));
              break;
            } // if found tag
            if (wfNext == null) {
              System.out.println("missing wf : "+next);
            }
          }

          // newE has stopped just after the tagged rule, so the scan continues from there, while
          // the tagged rule itself is tried in this pass.
          if (foundTag) {
            // set our old enumerator to the new enumerator we built above for searching for tags
            e = newE;
          } else {
            wfDebug("WF tag not found : " + gotoTag);
          } // if - else foundTag
        } else {
          // Reaching an already followed tag means the rules jump in a circle. The message is
          // printed and stored only once per request, guarded by the gotoLoop marker.
          String mess = "\r\n******\r\nWF appears to be an infinite tag loop.   count for ["+gotoTag+"]: "+count;
          if (req.mCurrent.get("gotoLoop") == null) {
            req.mCurrent.put("gotoLoop", 1);
            System.out.println(mess);
            req.mCurrent.put("errorMessage", mess);
          }
          wfDebug(mess);
        } // if - else tagHash < 1
        // The tag has been used, so the next pass takes the next rule from the enumeration.
        gotoTag = null;
      } else {
        wfNext = bm.getWorkflow((String) e.nextElement());
        // Rules that are missing are skipped, and notification-only rules are skipped unless the
        // request is populating a notification.
        if (wfNext == null || (wfNext.wfNotification && !populatingNotification)) continue; // this is a notification wf and we're not populating for a notification, so skip
      } // if use nextInLine tag OR use element
      wfDebug("Trying WF rule : "+wfNext.wfId+": "+wfNext.wfName);

      // Rules without a definition, or disabled in either way, cannot match.
      if (wfNext.wfDef == null ||
        wfNext.wfDisabled ||
        wfNext.wfDisabledAllowForEventOrTrigger) continue;

      if (newEntry){
        if (wfNext.wfNewEntry &&
          wfNext.wfDef.bugPass(bs, req) &&
          (preBs == null || wfNext.wfPreDef == null || wfNext.wfPreDef.bugPass(preBs, req))){
          wfDebug("Workflow MATCH : "+wfNext.wfName);
          wfRet = buildWf(wfRet, wfNext);

          // The goto comes from the merged result, which buildWf has just set from the rule merged
          // last.
          gotoTag = checkGotoTag(wfRet);
          if (Util.blank(gotoTag) && !wfNext.wfKeepBuilding){
            wfDebug("WF new test returning : "+wfRet.wfName);
            return wfRet;
          }
        }
      } else if (req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("cloneBugFlag") == null){
        if (wfNext.wfNormalChange &&
          wfNext.wfDef.bugPass(bs, req) &&
          (preBs == null || wfNext.wfPreDef == null || wfNext.wfPreDef.bugPass(preBs, req))){
          wfDebug("Workflow MATCH : "+wfNext.wfName);
          wfRet = buildWf(wfRet, wfNext);

          gotoTag = checkGotoTag(wfRet);
          if (Util.blank(gotoTag) && !wfNext.wfKeepBuilding){
            wfDebug("WF update test returning : "+wfRet.wfName);
            return wfRet;
          }
        }
      } else {
        if (wfNext.wfCloneEntry &&
          wfNext.wfDef.bugPass(bs, req) &&
          (preBs == null || wfNext.wfPreDef == null || wfNext.wfPreDef.bugPass(preBs, req))){
          wfRet = buildWf(wfRet, wfNext);

          gotoTag = checkGotoTag(wfRet);
          if (Util.blank(gotoTag) && !wfNext.wfKeepBuilding){
            wfDebug("WF clone test returning : "+wfRet.wfName);
            return wfRet;
          }
        }
      }
    }

    if (wfRet != null){
      wfDebug("WF returning : "+wfRet.wfName);
    } else {
      wfDebug("WF returning : "+wfRet);
    }
    return wfRet;
  }

  public void clearWfErrorMessage(Request req) {
    req.mCurrent.remove("wfErrorMessage");
  }

  public void generateWfErrorMessage(Request req, BugStruct bs, String problem) {
    // Stores an HTML table naming the rule, its description and the problem under
    // "wfErrorMessage". A new item (mId -1) is described with the new-item label in place of its
    // id.
    String sId = Project.getUniqueProjectId(bs);
    if (bs.mId == -1) {
      sId = "new <SUB sBug>";
    } else {
      sId = "<SUB sBug> [" + sId + "]";
    }

    String ret = "<table width=80% cellpadding=2 cellspacing=10>";
    ret += "<tr><td valign=top colspan=2>" +
           "<font color=red>Workflow Error editing " + sId + "</font>" +
           "<BR></td><td>&nbsp;</td></tr>\n";
    ret += "<tr><td valign=top><B>Rule Name:</B> </td><td>" + wfName + "</td></tr>\n";
    ret += "<tr><td valign=top><B>Rule Description:</B> </td><td>" + ModifyBug.fixDescription(wfDescription) + "</td></tr>\n";
    ret += "<tr><td valign=top><B>Problem Details:</B> </td><td>" + problem + "</td></tr>";
    ret += "</table>";
    req.mCurrent.put("wfErrorMessage", ret);
  }

  /**
   * Runs the system trigger string as a process through Runtime.exec, then loads the custom
   * trigger class through ZipReader and calls its static doAction(String, String), with both
   * arguments null. Failures of either trigger are logged, and the other trigger still runs.
   */
  public void doTriggers(BugStruct bs){
    if (wfSystemTrigger != null) {
      try {
        Runtime.getRuntime().exec(wfSystemTrigger);
      } catch (Exception e){
        ExceptionHandler.handleException(e);
      }
    }

    if (wfCustomTrigger != null){
      String className = wfCustomTrigger;
      try {
        Class cls = ZipReader.getInstance().loadClass(className);
        Class[] args = new Class[2];
        args[0] = String.class;
        args[1] = String.class;
        Object[] obj = new Object[2];
        Method mtd = cls.getMethod("doAction", args);
        Boolean ret = (Boolean)mtd.invoke(null, obj);
      } catch (Exception e){
        ExceptionHandler.handleException(e);
      }
    }
  }
  /**
   * Creates one item in this rule's context from the triggering item bs. checkAutoChange fills
   * newBs with bs as its current values under the "trigger." prefix, so formulas can refer to the
   * triggering item. The item is stored with mId -1 and read back by the id it has after storeBug.
   * The request is marked with CREATED_NEW_ITEM, which processUpdates counts.
   */
  public BugStruct createNewItem(Request req, BugStruct bs, UserProfile up, boolean bulk) throws Exception{
    BugStruct newBs = new BugStruct(mContextId);
    Request tempRequest = DashboardComponent.getTempRequestForContext(req, mContextId, false);
    Vector addOtherTrackList = new Vector();
    Vector removeOtherTrackList = new Vector();

    try {
      if (bs == null) {
        EventSchedulingLogger.addMessage(req, "  Event creating new item");
      } else {
        EventSchedulingLogger.addMessage(req, "  Event creating new item from workflow on bs.mId:" + bs.mId);
      }
      // The new item is only filled from the request when an AutoChange took effect; otherwise an
      // empty item is stored.
      if (checkAutoChange(tempRequest, newBs, bs, up, "trigger.")){
        String status = "";
        if (bs != null){
          // The status is chosen in order: the triggering item's status, then a status in the
          // request, then this rule's own AutoChange status. The last one found wins.
          status = bs.mCurrentStatus;
        }
        if (req.mCurrent.get("mStatus") != null){
          status = req.getAttribute("mStatus");
        }
        boolean isParent = false;
        if (bs != null){
          isParent = ContextManager.getBugManager(tempRequest).isParent(bs.mId);
        }

        if (wfAutoChange.get("auto-" + MainMenu.STATUS) != null){
          status = (String) wfAutoChange.get("auto-" + MainMenu.STATUS);
        }

        req.mCurrent.put("AutoChange", HttpHandler.subst(toActionString(true, tempRequest, bs, up), null, null));
        // In bulk mode, the chosen status goes into "newStatus" and the value "BULK" is passed on
        // instead.
        if (bulk){
          req.mCurrent.put("newStatus", status);
          status="BULK";
        }
        SubmitBug.populateBugStruct(newBs, tempRequest, status, isParent, addOtherTrackList, removeOtherTrackList);
      }
    } catch (Exception ex){
      ExceptionHandler.handleException(ex);
    }

    newBs.mId = -1;
    BugManager bm = ContextManager.getBugManager(mContextId);
    bm.storeBug(newBs);

    req.mCurrent.put(EventStruct.CREATED_NEW_ITEM, "1");
    SubmitBug.processReverseRelationships(tempRequest, bm, newBs, addOtherTrackList, removeOtherTrackList);
    newBs = bm.getFullBug(newBs.mId);

    SubmitBug.sendNotifications(tempRequest, newBs, null, null, newBs.mEnteredBy);
    return newBs;
  }

  /**
   * Checks restrictions, then the pre-requirement (only when preBs is given), then the
   * post-requirement. Each failure stores an error message and returns bs unchanged. When the rule
   * has AutoChanges or a lookup file, it applies them and fills the item from the request. The
   * returned item can be a different object from the one passed in, so callers must use the return
   * value. Triggers only run when all checks pass.
   */
  public BugStruct validateWorkflow(Request req, BugStruct bs, BugStruct preBs, UserProfile up, boolean bulk) throws Exception{

    String login = req.getAttribute("login");
    clearWfErrorMessage(req);

    if (!passRestrictions(req, login, bs)){
      generateWfErrorMessage(req, bs, "Restrictions \"" + toRestrictionString(up) +"\"");
      return bs;
    }

    if ((preBs != null) &&
      !passPreRequirements(req, preBs)){
      generateWfErrorMessage(req, bs, "Pre Requirement \"" + toPreRequirementString(up) +"\"");
      return bs;
    }


    if (!passPostRequirements(req, bs)){
      generateWfErrorMessage(req, bs, "Post Requirement \"" + toPostRequirementString(up) +"\"");
      return bs;
    }

    BugManager bm = ContextManager.getBugManager(req);
    if ((wfAutoChange != null && wfAutoChange.size() > 0) || wfFieldLookupFilename != null){
      // checkAutoChange will change the values of bs directly, so pull aside a clone intended to hold "old" values
      // make clone BEFORE changing bs
      BugStruct oldBs = (BugStruct) bs.clone();

      if (!wfAutoChangeAsSeparateEntry){
        // When AutoChanges are not a separate entry, they are applied to a base: for a new entry,
        // a fresh item that keeps only the entering user, the assignee and the project; otherwise,
        // the stored copy of the item.
        if (preBs == null){
          bs = new BugStruct(oldBs.mContextId);
          bs.mEnteredBy = oldBs.mEnteredBy;
          bs.mCurrentAssignedTo = oldBs.mCurrentAssignedTo;
          bs.mProject = oldBs.mProject;
        } else {
          // re-read the stored item so the AutoChanges are applied on top of it
          long mId = bs.mId;
          // For a clone entry with a negative id, the source item is read, its history is cleared
          // if requested, and the item's own id is put back afterwards.
          if (mId < 0 && wfCloneEntry){
            bs.mId = preBs.mId;
          }
          bs = bm.getFullBug(bs.mId, false);
          if (mId < 0 && wfCloneEntry &&
            req.mCurrent.get("clearOriginalHistory") != null){
            bs.mBugHistory = new Vector();
          }
          bs.mId = mId;
        }
      }

      // oldBs supplies the current values
      boolean checkAutoChangeRun = false;
      // createMe rules do not change this item; createNewItem runs their AutoChanges on the new
      // item instead.
      if (!"createMe".equals(wfActionType)) {
        checkAutoChangeRun = checkAutoChange(req, bs, oldBs, up, "bs.");
      }
      if (checkAutoChangeRun) {
        String status = bs.mCurrentStatus;
        if (req.mCurrent.get("mStatus") != null){
          status = req.getAttribute("mStatus");
        }

        boolean isParent = ContextManager.getBugManager(req).isParent(bs.mId);

        if (wfAutoChange != null && wfAutoChange.get("auto-" + MainMenu.STATUS) != null){
          status = (String) wfAutoChange.get("auto-" + MainMenu.STATUS);
        }
        req.mCurrent.put("AutoChange", HttpHandler.subst(toActionString(true, req, oldBs, up), null, null));
        if (bulk){
          req.mCurrent.put("newStatus", status);
          status="BULK";
        }

        Vector addOtherTrackList = new Vector();
        Vector removeOtherTrackList = new Vector();

        SubmitBug.populateBugStruct(bs, req, status, isParent, addOtherTrackList, removeOtherTrackList);

        SubmitBug.processReverseRelationships(req, bm, bs, addOtherTrackList, removeOtherTrackList);
      } else {
        // nothing was auto-changed, so keep the original values
        bs = oldBs;
      }
    }

    doTriggers(bs);
    return bs;
  }

  /**
   * Runs the rule against every item matching its definition, acting as the user "auto". A rule
   * with a custom filter class gets a request holding the rule. A request holding "triggerBs" gets
   * that item's values under "trigger.". An item is stored and notifications are sent only when
   * validation added history to it; after that the rule's actions run, and the item may be
   * archived.
   */
  public static void processUpdates(Request origReq, WorkflowStruct wf) {
    SetDefinition sd = new SetDefinition();
    sd.mFilterStruct = wf.wfDef;

    Request req = null;

    if (wf.wfDef.mCustomClass != null){
      req = new Request();
      req.mCurrent.put("WORKFLOW_RULE", wf);
    }

    if (origReq != null && origReq.mCurrent.get("triggerBs") != null &&
        req == null){
      req = new Request();

      BugStruct bs = (BugStruct) (origReq.mCurrent.get("triggerBs"));
      HttpHandler.populateObject(req.mCurrent, "trigger.", bs, null);
      req.mCurrent.put("triggerBs", bs);
      req.mLongTerm.put("CONTEXT", ""+wf.mContextId);
    }

    BugManager bm = ContextManager.getBugManager(wf.mContextId);
    Vector buglist = bm.getBugList(sd, req);
    int newItemCount = 0;

    int archiveCount = 0;
    // archiveMax stays -1 when maxEventArchive is missing or not a number. Since archiveCount
    // starts at 0 and only goes up, it cannot equal -1, so there is then no archive limit; a value
    // of 50 stops the loop after 50 archived items.
    int archiveMax = -1;
    try {
      archiveMax = Integer.parseInt((String)
          ContextManager.getGlobalProperties(0).get("maxEventArchive"));
    } catch (Exception ex){}

    for (int d = 0; d < buglist.size() && newItemCount < wf.wfActionNewItemLimit &&
         archiveCount != archiveMax; d ++) {
      BugStruct bs = (BugStruct) (buglist.elementAt(d));
      try{
        bs = QuickSearch.getFullBugStruct(bs);
        req = new Request();
        req.mLongTerm.put("VALIDSESSION", "1");
        req.mLongTerm.put("login", "auto");
        req.mLongTerm.put("CONTEXT", new Integer(wf.mContextId));
        BugStruct preBs = bm.getFullBug(bs.mId, false);
        UserProfile up = null;
        int oldSize = bs.mBugHistory.size();

        boolean oldAutoChange = wf.wfAutoChangeAsSeparateEntry;
        // AutoChanges are forced to be a separate entry for the run, so the history grows and the
        // size check below can detect the change; the rule's own setting is restored afterwards.
        wf.wfAutoChangeAsSeparateEntry = true;
        wf.validateWorkflow(req, bs, preBs, up, false);
        wf.wfAutoChangeAsSeparateEntry = oldAutoChange;
        if (req.mCurrent.get(EventStruct.CREATED_NEW_ITEM) != null){
          newItemCount++;
          req.mCurrent.remove(EventStruct.CREATED_NEW_ITEM);
        }

        int newSize = bs.mBugHistory.size();

        // Growth in the history means the rule changed something, and only then is the item saved
        // and notified.
        if (newSize != oldSize){
          bm.storeBug(bs);
          bs = bm.getFullBug(bs.mId);
          SubmitBug.sendNotifications(req, bs, up, wf, "auto");
          bs.clearBugEntries();
        }

        if (wf != null) {
          wf.processNewItems(req, bs, preBs, up, false);
        }

        if (wf.wfArchive){
          archiveCount++;
          bs.mArchived = 1;
          AjaxMainMenuUpdate.getInstance(bs.mContextId).processMmUpdates(bs);
          bm.archiveBug(bs.mId);
        }

        bs.clearBugEntries();
      } catch (Exception ex){
        ExceptionHandler.handleException(ex);
      }
    }
  }

  /**
   * Carries out the rule's action list. Each entry names an action type and a rule. newItem and
   * updateItems read that rule's "context:rule" targets: updateItems runs processUpdates on the
   * target rule with bs as "triggerBs", while newItem creates copies through the target rule and
   * runs the actions of the new-entry rule each new item matches. createMe creates an item from
   * the named rule. Any failure is logged and rethrown as a general exception, which stops the
   * remaining entries.
   */
  public void processNewItems(Request req, BugStruct bs, BugStruct preBs, UserProfile up, boolean bulk) throws Exception{
    BugManager bm = ContextManager.getBugManager(req);

    if ((wfActionList == null || wfActionList.isEmpty()) &&
        ("newItem".equals(wfActionType) || "updateItems".equals(wfActionType))) {
      // A single rule that was not built by buildWf still has an action type, so a one-entry list
      // is made from its own name.
      wfActionList = new Vector();
      wfActionList.add(wfActionType+":"+wfName);
    }

    if (wfActionList != null && !wfActionList.isEmpty()) {

      for (int i = 0; i < wfActionList.size(); i ++){
        String wfName = null;
        String actionType = null;

        WorkflowStruct wf = null;

        int otherTrack = -1;

        String nextRule, otherWfName = null;

        try {
          String s = (String) wfActionList.get(i);
          actionType = s.substring(0, s.indexOf(':'));
          wfName = s.substring(s.indexOf(':') + 1);
          wf = bm.getWorkflow(wfName);
          if ("newItem".equals(actionType) || "updateItems".equals(actionType)) {
            for (int ruleCount = 0; ruleCount < wf.wfActionNewItemWorkflow.size(); ruleCount ++) {
              nextRule = (String) wf.wfActionNewItemWorkflow.get(ruleCount);
              int colonIndex = nextRule.indexOf(':');
              // A target such as "3:Escalate" means the rule "Escalate" in context 3.
              otherTrack = Integer.parseInt(nextRule.substring(0, colonIndex));
              otherWfName = nextRule.substring(colonIndex + 1);

              BugManager otherContextBm = ContextManager.getBugManager(otherTrack);
              WorkflowStruct otherWf = otherContextBm.getWorkflow(otherWfName);
              // Disabled target rules are skipped.
              if (otherWf.wfDisabled) {
              } else if ("updateItems".equals(actionType)){
                req.mCurrent.put("triggerBs", bs);
                processUpdates(req, otherWf);
              } else {
                int numCopies = 0;
                try {
                  // The count for action i has its tags filled in from the request, so a count of
                  // "2" makes two copies. A count of 0, or text that is not a number, gives one
                  // copy.
                  String subbed = HttpHandler.subst(""+wfActionNewItemCountList.get(i), req, null);
                  numCopies = Integer.parseInt(subbed);
                } catch (Exception ex) { }

                if (numCopies == 0){
                  System.out.println("numCopies 0 for "+otherWfName);
                  numCopies = 1;
                }

                for (int c = 0; c < numCopies; c ++){
                  BugStruct newBs = otherWf.createNewItem(req, bs, up, bulk);
                  newBs = BugManager.getInstance(newBs.mContextId).getFullBug(newBs.mId, false);
                  Request tempReq = new Request();
                  tempReq.mLongTerm.put("VALIDSESSION", "1");
                  tempReq.mLongTerm.put("login", req.getAttribute("login"));
                  tempReq.mLongTerm.put("CONTEXT", new Integer(newBs.mContextId));
                  tempReq.mCurrent.put("triggerBs", bs);

                  // Each new item is matched against the new-entry rules of its own context, with
                  // the triggering item in the request, and that rule's actions run in turn.
                  WorkflowStruct matchedWf = matchNewEntryWf(tempReq, newBs, null, true);
                  if (matchedWf != null) {
                    matchedWf.processNewItems(tempReq, newBs, null, null, false);
                  } // if matchedWf
                } // for loop based on newItemCount
              } // if disabled
            } // for loop for workflow rules action/action count combo
          } else if ("createMe".equals(actionType)) {
            wf.createNewItem(req, bs, up, bulk);
          } // if newItem -> elseif - createme
        } catch (Exception ex){
          ExceptionHandler.handleException(ex);
          throw new Exception("Error processing workflow action list - check Exception Log for details");
        }
      }
    } // if wfActionList != null
  }

  /**
   * Concatenates the two strings with no separator, so "a" and "b" give "ab". When both are null,
   * the result is null.
   */
  public static String combineStrings(String buildStr, String nextStr){
    String str = new String();

    if (buildStr != null) str += buildStr;
    if (nextStr != null) str += nextStr;

    if (str.length() == 0) str = buildStr;
    return str;
  }

  /**
   * Adds to buildV itself each element of nextV that it does not already contain, and returns
   * buildV. [a, b] and [b, c] give [a, b, c]. A null buildV gives a copy of nextV.
   */
  public static Vector combineVectors(Vector buildV, Vector nextV){
    Vector vec = buildV;

    if (nextV != null){
      if (buildV == null) return (Vector) nextV.clone();

      for (int i = 0; i < nextV.size(); i ++){
        Object next = nextV.elementAt(i);

        if (!vec.contains(next)){
          vec.addElement(next);
        }
      }
    }
    return vec;
  }

  /**
   * Copies nextH's entries into buildH itself. Vector values are merged with any vector already
   * stored under the same key, and other values overwrite. A null buildH is replaced by a new
   * table, so callers must use the return value.
   */
  public static Hashtable combineHashes(Hashtable buildH, Hashtable nextH){
    Hashtable hash = buildH;

    if (nextH != null){
      if (buildH == null) {
        buildH = new Hashtable();
        hash = buildH;
      }
      for (Enumeration e = nextH.keys(); e.hasMoreElements(); ){
        Object key= e.nextElement();
        Object value = nextH.get(key);

        Object exists = buildH.get(key);
        if (value != null && value instanceof Vector){
          value = combineVectors((Vector) exists, (Vector) value);
        }
        hash.put(key, value);
      }
    }
    return hash;
  }

  /**
   * The first match becomes a clone with id -1 and a build list naming it. Each later match is
   * appended to the build list. Every public field is then merged from next into build, replaced
   * when next has wfReplaceAll and combined otherwise. The marker keys are written into the
   * AutoChange table so checkAutoChange can read them for each batch.
   */
  public static WorkflowStruct buildWf(WorkflowStruct build, WorkflowStruct next){
    Object buildVal;
    Object nextVal;

    if (build == null){
      try {
        build = (WorkflowStruct) next.clone();
        build.wfId = -1;
        build.wfBuildList = new Vector();
        build.wfBuildList.addElement(next.wfName);

        wfDebug("buildWf returning clone of "+next.wfName);

        // Per-rule flags are kept as marker keys inside the table, because each table in
        // wfAutoChangeList is later processed on its own and the struct flags only describe the
        // merged rule.
        if (build.wfAutoChange != null &&
          build.wfAutoChangeOverridePriorOgnl) {
          build.wfAutoChange.put("wfAutoChangeOverridePriorOgnl", "1");
        }

        if (build.wfAutoChange != null &&
          build.wfReplaceAll) {
          build.wfAutoChange.put("wfReplaceAll", "1");
        }

        if (next.wfActionType != null) {
          build.wfActionList = new Vector();
          build.wfActionList.addElement(next.wfActionType+":"+next.wfName);
          build.wfActionNewItemCountList = new Vector();

          // A missing count is stored as "0", which processNewItems turns into one copy.
          if (build.wfActionNewItemCount == null){
            build.wfActionNewItemCount = "0";
          }
          build.wfActionNewItemCountList.addElement(next.wfActionNewItemCount);
        }
        return build;
      } catch (Exception e){
        e.printStackTrace();
      }
    } else {
      wfDebug("buildWf combining "+next.wfName);

      if (build.wfBuildList == null) {
        build.wfBuildList = new Vector();
      }

      build.wfBuildList.addElement(next.wfName);

      // Build's current table is saved as its own batch and set to null, so the field loop below
      // takes next's table as a fresh copy through replaceField.
      if (next.wfAutoChange != null &&
        next.wfAutoChange.size() > 0 &&
        build.wfAutoChange != null) {
        if (build.wfAutoChangeList == null) {
          build.wfAutoChangeList = new Vector();
        }
        build.wfAutoChangeList.addElement(build.wfAutoChange.clone());
        build.wfAutoChange = null;
      }

      if (next.wfActionType != null) {
        if (build.wfActionList == null) {
          build.wfActionList = new Vector();
        }

        build.wfActionList.addElement(next.wfActionType+":"+next.wfName);

        if (build.wfActionNewItemCountList == null){
          build.wfActionNewItemCountList = new Vector();
        }

        if (build.wfActionNewItemCount == null){
          build.wfActionNewItemCount = "0";
        }
        build.wfActionNewItemCountList.addElement(next.wfActionNewItemCount);
      }

      // getFields returns every public field, static ones included. The ids and the two lists
      // maintained above are left out of the merge.
      Field[] fields = build.getClass().getFields();

      for (int c = 0; c < fields.length; c ++){
        String fieldName = fields[c].getName();

        if (fieldName.equals("wfId") ||
            fieldName.equals("wfAutoChangeList") ||
            fieldName.equals("wfBuildList")) continue;
        try {
          buildVal = fields[c].get(build);
          nextVal  = fields[c].get(next);

          // Primitive fields come back boxed and are not null, so they always reach the merge
          // helpers.
          if (nextVal == null) continue;
          Object fieldObj;
          if (next.wfReplaceAll){
            fieldObj = replaceField(fields[c], build, next, buildVal, nextVal);
          } else {
            fieldObj = combineField(fields[c], build, next, buildVal, nextVal);
          }

          // combineField usually sets the field itself and returns null, so only values returned
          // by the early cases or by replaceField are set here. In replace mode, primitive fields
          // other than wfReplaceAll and wfAutoChangeAsSeparateEntry keep build's value.
          if (fieldObj != null){
            fields[c].set(build, fieldObj);
          }

        } catch (Exception e){
          e.printStackTrace();
        }
      }

      if (build.wfAutoChange != null) {

        if (build.wfAutoChangeOverridePriorOgnl) {
          build.wfAutoChange.put("wfAutoChangeOverridePriorOgnl", "1");
        } // if - put in wfAutoChangeOverridePriorOgnl

        if (build.wfReplaceAll) {
          build.wfAutoChange.put("wfReplaceAll", "1");
        } // if - put in wfReplaceAll
      } // if - put in wfAutoChangeOverridePriorOgnl and wfReplaceAll
    } // if - else is null build

    // notifications: take the latest version if wfReplaceAll is on, otherwise append
    if (next.wfNotify != null && next.wfNotify.length() > 0) {
      if (next.wfReplaceAll) {
        build.wfNotify = next.wfNotify;
      } else {
        build.wfNotify = build.wfNotify + "," + next.wfNotify;
      }
    }
    if (next.wfNotifyReturnMessage != null){
      build.wfNotifyReturnMessage = next.wfNotifyReturnMessage;
    }
    if (next.wfNotifyRetMessageForAll){
      build.wfNotifyRetMessageForAll = next.wfNotifyRetMessageForAll;
    }

    // The goto is always taken from the latest rule, even when it is empty, and checkGotoTag reads
    // it right after.
    build.wfGotoTag = next.wfGotoTag;

    return build;
  }

  /**
   * A null next value keeps build's value, and a null build value takes a copy of next's. When
   * both are present, strings are joined with a comma, so merging rules "A" and "B" gives the name
   * "A,B". Vectors and hashtables are merged, and filters are combined by their own classes. Among
   * primitive fields, only the AutoChange flags, taken from next when it has an AutoChange table,
   * and a positive wfLockBug are copied.
   */
  public static Object combineField(Field field, Object build, Object next, Object buildVal, Object nextVal) throws Exception{
    Object ret = null;

    if (nextVal == null) {
      // the next rule had nothing in this field so considering the buildVal is fine
      return buildVal;
    } else if (buildVal == null) {
      // the buildval is empty, so take the next value
      return replaceField(field, build, next, buildVal, nextVal);
    } // if - else - else null build - return next or return buildVal or do the combine

    WorkflowStruct wfNext = null;
    WorkflowStruct wfBuild = null;
    // A cast failure leaves both references null.
    try {
      wfNext = (WorkflowStruct) next;
      wfBuild = (WorkflowStruct) build;
    } catch (Exception ex) { };

    // The count is a String but is handled before the general string case, so it is replaced
    // rather than comma-joined, and only when next names target workflows.
    if (field.getName().equals("wfActionNewItemCount")) {
      if (wfNext.wfActionNewItemWorkflow != null && wfNext.wfActionNewItemWorkflow.size() > 0) {
        wfBuild.wfActionNewItemCount = wfNext.wfActionNewItemCount;
      }
    } else if (nextVal instanceof String){
      if (nextVal != null && nextVal.toString().trim().length() > 0) {
        field.set(build, (String) buildVal + "," + (String) nextVal);
      }
    } else if (nextVal instanceof Vector){
      field.set(build, (combineVectors((Vector) buildVal, (Vector)nextVal)));
    } else if (nextVal instanceof Hashtable){
      field.set(build, (combineHashes((Hashtable) buildVal, (Hashtable) nextVal)));
    } else if (nextVal instanceof WorkflowFilterStruct){
      field.set(build, (WorkflowFilterStruct.combineWfFields((WorkflowFilterStruct)buildVal, (WorkflowFilterStruct)nextVal)));
    } else if (nextVal instanceof FilterStruct){
      field.set(build, (FilterStruct.combineWfFields((FilterStruct) buildVal, (FilterStruct) nextVal)));
    } else {
      // Note: wfReplaceAll doesn't matter if the autoChange wasn't in there

      if (field.getName().equals("wfAutoChangeAsSeparateEntry") &&
        wfNext.wfAutoChange != null) {

        if (wfNext.wfAutoChangeAsSeparateEntry) {
          wfBuild.wfAutoChangeAsSeparateEntry = true;
        } else {
          wfBuild.wfAutoChangeAsSeparateEntry = false;
        }
      } // if check wfAutoChangeAsSeparateEntry

      if (field.getName().equals("wfAutoChangeOverridePriorOgnl") &&
        wfNext.wfAutoChange != null) {
          wfBuild.wfAutoChangeOverridePriorOgnl = wfNext.wfAutoChangeOverridePriorOgnl;
      } // if wfAutoChangeOverridePriorOgnl

      if (field.getName().equals("wfReplaceAll") &&
        wfNext.wfAutoChange != null) {
          wfBuild.wfReplaceAll = wfNext.wfReplaceAll;
      }
      
      if (field.getName().equals("wfLockBug") && wfNext.wfLockBug > 0) {
        wfBuild.wfLockBug = wfNext.wfLockBug;
      }

    }

    return ret;
  }

  /**
   * Returns a copy of next's object value: the same string for strings, and a clone for vectors,
   * tables and filters. For primitive fields it returns null, except that wfReplaceAll and
   * wfAutoChangeAsSeparateEntry are set directly on build.
   */
  public static Object replaceField(Field field, Object build, Object next, Object buildVal, Object nextVal) throws Exception{
    Object ret = null;

    if (nextVal != null) {
      if (nextVal instanceof String){
          ret = ((nextVal)).toString();
      } else if (nextVal instanceof Vector){
          ret = ((Vector)nextVal).clone();
      } else if (nextVal instanceof Hashtable){
          ret = ((Hashtable)nextVal).clone();
      } else if (nextVal instanceof FilterStruct){
          ret = ((FilterStruct)nextVal).clone();
      } else if (nextVal instanceof WorkflowFilterStruct){
          ret = ((WorkflowFilterStruct)nextVal).clone();
      } else {
          if (field.getName().equals("wfReplaceAll")){
              WorkflowStruct wfNext = (WorkflowStruct) next;
              WorkflowStruct wfBuild = (WorkflowStruct) build;
              wfBuild.wfReplaceAll = wfNext.wfReplaceAll;
          }
          if (field.getName().equals("wfAutoChangeAsSeparateEntry")){
            WorkflowStruct wfNext = (WorkflowStruct) next;
            WorkflowStruct wfBuild = (WorkflowStruct) build;
            if (wfNext.wfAutoChange != null) {
              if (wfNext.wfAutoChangeAsSeparateEntry){
                wfBuild.wfAutoChangeAsSeparateEntry = true;
              } else {
                wfBuild.wfAutoChangeAsSeparateEntry = false;
              }
            }
          }
      }
    }
    return ret;
  }

  /**
   * Loads the CSV file only when no cache exists or the file is newer than the last load. It
   * returns true whenever the file exists and was read or was already cached. Each row maps its
   * lower-cased first value to its second value, or to "" when there is none, so "Red,Stop" stores
   * "red" mapped to "Stop" and "Blue" stores "blue" mapped to "".
   */
  public boolean getLookupFromCSV() {
    if (wfFieldLookupFilename == null || wfFieldLookupFilename.trim().length() == 0) { return false; }
    try {
      File f = BugManager.getUploadFile(wfFieldLookupFilename);
      if (!f.exists()) { return false; }

      if (wfFieldLookup == null || f.lastModified() > wfFieldLookupLastUpdated) {
        wfFieldLookup = new Hashtable();
        DataInputStream dis = new DataInputStream(new FileInputStream(f));
        String line = null;
        // The file time is recorded before reading, so the file is read again only after it is
        // modified.
        wfFieldLookupLastUpdated = f.lastModified();
        while ((line = dis.readLine()) != null) {
          ExcelCSVParser parser = new ExcelCSVParser(new StringReader(line));
          String name = parser.nextValue();
          Object val = parser.nextValue();
          if (val == null) {
            val = "";
          }
          if (name != null && val != null) {
            wfFieldLookup.put(name.toLowerCase(), val);
          }
        } // while
      } // if recently updated or empty
      return true;
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
      return false;
    }
  }

  public String toString() {
    // Gives, for example, "WorkflowStruct C:2 ID:15: Escalate" for context 2, id 15 and the name
    // "Escalate".
    return "WorkflowStruct C:" + mContextId + " ID:" + wfId + ": " + wfName;
  }
}
