/*
 * Turns one stored mail-handling rule into action on an incoming message. decodeMailRuleInfo reads
 * a rule from "Key: value" text, and toString writes the same key prefixes back. For a message,
 * checkUpdateByFieldValue may first mark it as an update to an existing entry found by a user
 * field. instructions tests the rule's expression against the message; on a match it builds a new
 * entry, runs the assignment algorithm and workflow, stores the entry and its attachments, and
 * sends notifications. The public fields hold the rule's state, and the assignment algorithm reads
 * them because it receives the rule itself.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.knallgrau.utils.textcat.TextCategorizer;

public class MailRule {

  public int mId;
  public int mContextId = -1;
  public String mRuleName;


  public String mExpression;
  public String mAssignType;

  /**
   * Assignees come from the comma-separated AssignedTo line, and toString joins them back with
   * commas.
   */
  public Vector mAssignedTo;

  public String mProject;
  public String mArea;
  public String mEnvironment;
  public String mReturnMessage;
  public int mPriority;
  public String mNotifyList;
  public String mFilename;
  public boolean mIgnore;
  /**
   * Zero or less turns off the update lookup in checkUpdateByFieldValue. Larger values are a field
   * number offset by 100, so 103 selects user field 3.
   */
  public int mUpdateByFieldValue;

  /**
   * Scratch table shared with a language-identifier algorithm. instructions puts subject, content
   * and from here, and after AssignTo it reads back language and a possibly rewritten content.
   */
  public Hashtable mData;

  /**
   * Cached algorithm instance. instructions only fills it for a language-identifier algorithm, so
   * any other type is loaded anew on each call.
   */
  public MailAssignmentAlgorithm mMaa = null;

  public static final String IGNORED = "IGNORED";
  /**
   * Sentinel return message; instructions leaves it as is instead of replacing it with the
   * detected language.
   */
  public static final String NO_RETURN_MESSAGE = "XXXXXX";
  private static IMailRuleStorageHelper mMailRuleStorageHelper = null;

  public MailRule(int contextId) {
    mId = -1;
    mContextId = contextId;
    mRuleName = "";

    mExpression = "";
    mAssignType = null;

    mAssignedTo = new Vector();

    mProject = "";
    mArea = "";
    mEnvironment = "";
    mReturnMessage = "";
    mPriority = -1;
    mNotifyList = "";
    mData = null;
    mFilename = null;
    mIgnore = false;
    mUpdateByFieldValue = 0;
  }

  /**
   * Reads lines in the same format toString writes. The first line is taken as the id whatever its
   * key, by skipping past the first colon and one space, so "Id: 7" gives 7. Later lines are
   * matched by prefix, and blank lines and unknown keys are skipped. A non-numeric Id, Priority or
   * UpdateByFieldValue throws. The reader is closed at the end.
   */
  public void decodeMailRuleInfo(BufferedReader br) throws IOException {
    String line = br.readLine();
    if (line != null) {
      mId = new Integer(line.substring(line.indexOf(":") + 2));
    }
    while ((line = br.readLine()) != null) {
      if (line.trim().length() == 0) continue;
      if (line.indexOf("Id: ") == 0) mId = new Integer(line.substring(4));
      else if (line.indexOf("RuleName: ") == 0) mRuleName = line.substring(10);
      else if (line.indexOf("Expression: ") == 0) mExpression = line.substring(12);
      else if (line.indexOf("AssignType: ") == 0) mAssignType = line.substring(12);
      else if (line.indexOf("AssignedTo: ") == 0) {
        String temp = line.substring(12);
        mAssignedTo = CheckMailSearch.splitter(temp, ",");
      }
      else if (line.indexOf("Area: ") == 0) mArea = line.substring(6);
      else if (line.indexOf("Environment: ") == 0) mEnvironment = line.substring(13);
      else if (line.indexOf("Project: ") == 0) mProject = line.substring(9);
      else if (line.indexOf("ReturnMessage: ") == 0) mReturnMessage = line.substring(15);
      else if (line.indexOf("Priority: ") == 0) mPriority = Integer.parseInt(line.substring(10));
      else if (line.indexOf("NotifyList: ") == 0) mNotifyList = line.substring(12);
      else if (line.indexOf("Ignore: ") == 0) mIgnore = new Boolean(line.substring(8)).booleanValue();
      else if (line.indexOf("UpdateByFieldValue: ") == 0) mUpdateByFieldValue = Integer.parseInt(line.substring(20));
    }
    br.close();
  }

  /**
   * The stored form is exactly the toString output, which decodeMailRuleInfo reads back.
   */
  public String encodeMailRuleInfo() throws IOException {
    return toString();
  }

  //returns null if unaddressed
  //else bugid-seed of the new entry
  //Ex. 1234-23432345
  public String instructions(MessageData m) {
    // The text the expression is tested on is the content; the header is put in front only when
    // the mail server table has a disableAddHeader entry.
    Hashtable mailServer = ContextManager.getConfigInfo(m.mContextId).getHashtable(ConfigInfo.MAIL_SERVER);
    String check = m.mContent.toString();
    if ( mailServer.get("disableAddHeader") != null) {
      check = m.mHeader + check;
    }
    ExpressionTest et = new ExpressionTest(mExpression, check);
    // An empty expression matches every message. Otherwise a failed evaluation means the rule does
    // not address the message, and null is returned.
    if ( (!mExpression.equals("")) && (!et.eval())) return null;

    // Ignore rules stop here after a match, before any entry is created.
    if (mIgnore) return IGNORED;

    String enteredBy = m.mEntered;
    String subject = m.mSubject;
    String content = m.mContent.toString();
    Vector attachments = m.mAttachments;
    String notify = m.mNotify;


    content.matches("(?is).*\\[\\[image:cid.*");



    String status = "";
    String assignTo = null;
    String bugId = null;
    String seed = null;

    try {
      ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
      Hashtable stat = ci.getHashtable(ConfigInfo.STATUS);

      BugStruct bs = new BugStruct(mContextId);
      bs.mSubject = subject;
      bs.mEnteredBy = enteredBy;

      bs.mProject = this.mProject;
      bs.mArea = this.mArea;
      bs.mEnvironment = this.mEnvironment;
      bs.mPriority = this.mPriority;
      Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
      // Status comes from the configured default status string when that is a known status.
      // Otherwise the first key the status table enumerates is used, and on an empty table that
      // throws and ends in the UPDATEERROR return.
      String defaultStatus = HttpHandler.subst("<SUB sDefaultStatus>", null, strings);
      if (stat.containsKey(defaultStatus)) status = defaultStatus;
      else {
        Enumeration keys = stat.keys();
        status = (String) keys.nextElement();
      }
      String hashName = ConfigInfo.MAIL_SERVER;
      Hashtable h = ci.getHashtable(hashName);
      // The notify list is built in order: the sender when addFROM is set, then the message's
      // notify value, then the rule's own list. A comma is added only when something comes before.
      if (h.get("addFROM") != null) {
        if (bs.mNotifyList.length() > 0) bs.mNotifyList += ',';
        bs.mNotifyList += enteredBy;
      }
      if (notify.length() > 0) {
        if (bs.mNotifyList.length() > 0) bs.mNotifyList += ',';
        bs.mNotifyList += notify;
      }

      if (mNotifyList.length() > 0) {
        if (bs.mNotifyList.length() > 0) bs.mNotifyList += ',';
        bs.mNotifyList += mNotifyList;
      }

      bs.mVersion = "";

      MailAssignmentAlgorithm maa = null;
      if (mMaa == null) {
        // Without a cached instance, the algorithm class named by mAssignType is loaded and
        // instantiated on every call.
        maa = (MailAssignmentAlgorithm)  ZipReader.getInstance().loadClass(mAssignType).newInstance();
      } else {
        maa = mMaa;
      }

      // Language algorithms get the message text through mData, and the instance is cached so its
      // state carries over to later calls.
      if (maa instanceof LanguageIdentifierAssignAlg){

        if (mData == null) mData = new Hashtable();

        mData.put("subject", subject);
        mData.put("content", content);
        mData.put("from", enteredBy);
        mMaa = maa; //save state
      }

      Request req = new Request();

      assignTo = maa.AssignTo(this);

      // After assignment, the detected language is written into the configured language field when
      // that field id is positive. It also becomes the return message unless that is the sentinel,
      // and the content the algorithm may have rewritten replaces the original.
      if ((maa instanceof LanguageIdentifierAssignAlg) && (mData != null)){
        String language = (String) mData.get("language");
        int languageFieldId = ((LanguageIdentifierAssignAlg) mMaa).mLanguageFieldId;
        if (languageFieldId > 0) req.mCurrent.put("field" + languageFieldId, language);

        if (!NO_RETURN_MESSAGE.equals(mReturnMessage))mReturnMessage = language;
        content = (String) mData.get("content");
      }

      String outcome = MailModifyBug.newBug(req, bs, this, subject, bs.mEnteredBy, assignTo, status, content);
      // Any outcome other than OK from newBug stops processing and is returned after the
      // UPDATEERROR prefix.
      if (!outcome.equals("OK")) return "UPDATEERROR" + outcome;

      // These session values let the workflow and notification code treat the request as a
      // logged-in sender in this rule's context.
      req.mLongTerm.put("VALIDSESSION", "1");
      req.mLongTerm.put("login", enteredBy);
      req.mLongTerm.put("CONTEXT", new Integer(mContextId));

      WorkflowStruct wf = WorkflowStruct.matchNewEntryWf(req, bs, null, true);

      // Content field code 22 means the description; codes of 100 or more mean user field code
      // minus 100, so a mailContentField of 105 writes to field5. The default of 22 stays when the
      // setting is missing or not a number.
      int contentField = 22;

      if (wf != null) {
        req.mCurrent.put("mStatus", bs.mCurrentStatus);
        req.mCurrent.put("mSubject", bs.mSubject);
        try {
          contentField = Integer.parseInt((String) h.get("mailContentField"));
        } catch (Exception ex) {

        }
        if (contentField < 100) {
          req.mCurrent.put("mDescription", content);
        } else {
          req.mCurrent.put("field" + (contentField - 100), content);
        }

        req.mCurrent.put("mNotifyList", bs.mNotifyList);
        req.mCurrent.put("mArea", bs.mArea);

        req.mCurrent.put("mEnvironment", bs.mEnvironment);
        req.mCurrent.put("mPriority", "" + bs.mPriority);
        req.mCurrent.put("mEnteredBy", "" + bs.mEnteredBy);
        // Workflow validation may change the entry. An error it leaves in the request aborts with
        // the WFERROR prefix before anything is stored.
        bs = wf.validateWorkflow(req, bs, null, null, false);
        if (req.mCurrent.get("wfErrorMessage") != null) {
          return "WFERROR" + req.getAttribute("wfErrorMessage");
        }
      }


      BugManager bm = ContextManager.getBugManager(mContextId);
      // The entry is stored before the attachments so its id exists, then reloaded to get the full
      // history.
      bm.storeBug(bs);

      bs = bm.getFullBug(bs.mId);

      StringBuffer attachNote = new StringBuffer();
      Enumeration e = attachments.elements();
      Hashtable cidAtts = new Hashtable();

      while (e.hasMoreElements()) {
        Hashtable attachment = (Hashtable) e.nextElement();
        try {
          AttachmentDescriptor ad = new AttachmentDescriptor(bs.mId, (String) attachment.get("name"), (String) attachment.get("type"), "", bs.mEnteredBy, "1.0", 0L, bm);
          ad.mContextId = bm.mContextId;
          bm.storeAttachment(ad, (String) attachment.get("content"));
          bm.addAttachment(ad);
          // Inline images carry a content id. Each one is mapped to the new attachment id so
          // convertAttCids can rewrite the references in the content.
          if (attachment.get("cid") != null) {
            cidAtts.put(attachment.get("cid"), "" + ad.mAttachmentId);
          }

          attachNote.append("<SUB sAttachNote> " + SubmitBug.stripPathFromFilename(ad.mOriginalFilename) + "\r\n");
        } catch (Exception ex) {
          ExceptionHandler.handleException(ex);
        }

      }
      // Attachment notes go on the newest history entry, whose content also gets its cid
      // references replaced. The entry is then stored and reloaded again.
      if ((attachNote.length() > 0) && (bs != null)) {
        BugEntry be = (BugEntry) bs.mBugHistory.elementAt(bs.mBugHistory.size() - 1);
        be.setTraceField(bs.mContextId, MainMenu.ATTACHMENTS, HttpHandler.subst(attachNote.toString(), null, strings));
        be = convertAttCids(bs, be, contentField, cidAtts);

        bm.storeBug(bs);
        bs = bm.getFullBug(bs.mId);
      }
      req.mCurrent.put("FROMMAILRULE", "1");
      // The assignee from the algorithm is put in only when the request has none yet, such as one
      // set by the workflow.
      if (req.getAttribute("mAssignedTo").length() == 0) req.mCurrent.put("mAssignedTo", assignTo);
      SubmitBug.sendNotifications(req, bs, null, wf, bs.mEnteredBy);
      bugId = "" + bs.mId;
      // The seed is the entry date in milliseconds, giving a result like 1234-23432345.
      seed = "" + bs.mDateEntered.getTime();
    } catch (SelroriaDataAccessException adae){
      ExceptionHandler.handleException(adae);
      return "UPDATEERROR" + adae.getMessage();
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
      return "UPDATEERROR" + ex.getMessage();
    }
    return bugId + "-" + seed;
  }


  /**
   * Rewrites inline image references of the form [[image:cidKEY]], matched regardless of case,
   * into [[image:ID]] using the cid-to-attachment-id table. Code 22 reads and writes the
   * description. Any other code is treated as a user field number plus 100, and the new text is
   * set on both the history entry and the entry. The same history entry is returned.
   */
  public static BugEntry convertAttCids(BugStruct bs, BugEntry be, int contentField, Hashtable cidAtts) {
    String content = "";
    if (contentField == 22) {
      content = be.mDescription;
    } else {
      content = (String) be.getUserField(bs, contentField - 100);
    }
    Enumeration e = cidAtts.keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();

      content = content.replaceAll("(?i)\\[\\[image:cid" + key + "\\]\\]", "[[image:" + cidAtts.get(key) + "]]");
    }

    if (contentField == 22) {
      be.mDescription = content;
    } else {
      be.setUserField(Integer.valueOf(contentField - 100), content, bs.mContextId);
      bs.setUserField(Integer.valueOf(contentField - 100), content);
    }

    return be;
  }

  /**
   * Does nothing unless mUpdateByFieldValue is positive. The rule expression is applied to header
   * plus content to extract a value, and a non-empty value is matched against the user field
   * numbered mUpdateByFieldValue minus 100 over all entries, closed ones included. When at least
   * one entry passes, the first one the result table enumerates marks the message as an update of
   * that entry. Its id and seed take the same form instructions returns. The message is returned
   * in every case.
   */
  public MessageData checkUpdateByFieldValue(MessageData m) {
    if (mUpdateByFieldValue <= 0) return m;
    String content = m.mHeader + m.mContent.toString();
    String fieldValue = CheckMailSearch.findGroup(content, mExpression);

    if (!"".equals(fieldValue)) {
      FilterStruct fs = new FilterStruct(mContextId);
      fs.mHideClosed = false;

      BugManager bm = ContextManager.getBugManager(mContextId);

      Vector v = new Vector();

      v.addElement(fieldValue);
      UserField uf = bm.getField(mUpdateByFieldValue - 100);

      fs.setUserField(uf, v);

      Hashtable passed = fs.filterBugs(bm.getBugList().elements(), null, null);
      if (passed.size() >= 1) {
        Enumeration e = passed.elements();
        BugStruct bs = (BugStruct) e.nextElement();
        m.mUpdate = true;
        m.mBugId = "" + bs.mId;
        m.mSeed = "" + bs.mDateEntered.getTime();
      }
    }
    return m;
  }



  /**
   * Produces the "Key: value" lines decodeMailRuleInfo reads, one field per line. Assignees are
   * joined with commas, with no trailing comma.
   */
  public String toString() {
    String assigned = "";
    Enumeration e = mAssignedTo.elements();
    int n = 1;
    while (e.hasMoreElements()) {
      assigned += (String) e.nextElement();
      if (n != mAssignedTo.size()) assigned += ",";
      n++;
    }
    return "Id: " + mId + "\nRuleName: " + mRuleName + "\nExpression: " + mExpression + "\n" + "AssignType: " + mAssignType +

                     "\nAssignedTo: " + assigned + "\n" + "Project: " + mProject + "\nArea: " + mArea + "\n" + "Environment: " + mEnvironment + "\nReturnMessage: " + mReturnMessage + "\nPriority: " + mPriority + "\nNotifyList: " + mNotifyList + "\nIgnore: " + mIgnore + "\nUpdateByFieldValue: " + mUpdateByFieldValue + "\n";
  }


  /**
   * Compact one-line form with the id followed by the name and the expression in brackets.
   */
  public String toShortString() {
    return "MailRule" + mId + " [" + mRuleName + "] [" + mExpression + "]";
  }


  /**
   * Standalone check: creates a TextCategorizer, ignoring any failure, then prints the group
   * findGroup extracts from a sample option tag.
   */
  public static void main(String args[]) throws Exception {
    try{
      new TextCategorizer();
    }catch(Exception ex){
      ;
    }

    String next = "<option value=a>fa</option>";
    Pattern p = Pattern.compile("(.*)");
    p.matcher(next);

    String subRule = "^<option value=\"a\">(.*)</option>$";

    System.out.println("Matches");

    System.out.println(CheckMailSearch.findGroup("<option value=\"a\">fa</option>", subRule));
  }
}
