/*
 * Turns incoming email into bug records: newBug files a new bug from a message matched by a mail
 * rule, and modifyBug applies a reply to an existing bug once its security number checks out. Both
 * first cut quoted earlier mail off the body with stripOldInfo, then call populateFields to load
 * the static label tables that parseFieldUpdates consumes while it turns label and value pairs in
 * the text into request fields. The assembled Request goes to SubmitBug. Any error text it leaves
 * in errorMessage is rendered from the context strings and mailed back to the sender by
 * sendErrorMessage.
 */
package com.other;

import org.apache.oro.text.regex.MatchResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class MailModifyBug
{
	/**
	 * Built-in cut marker for stripOldInfo; language-defined markers that appear earlier in the
	 * text take precedence over it.
	 */
	public static final String FITNOTIFICATION_TAG = "FITNOTIFICATION_TAG";

	/**
	 * Maps a field label, as translated for every configured language, to the internal request
	 * key. populateFields refills it and parseFieldUpdates empties it entry by entry, so it must
	 * be repopulated before each message is parsed.
	 */
	public static Hashtable mFields = null;
	/**
	 * Maps custom field labels to UserField objects, with the same lifecycle as mFields; both are
	 * static and shared by every call in the process.
	 */
	public static Hashtable mCustoms=null;	

	/**
	 * Uses the new-bug comparison list; modifyBug passes update=true so that the Update-suffixed
	 * language string is read instead.
	 */
	public static String stripOldInfo(String in, int contextId)
	{
		return stripOldInfo(in, contextId, false);
	}
	
	/**
	 * Finds the earliest cut point, starting from the tag's own position and moving to any
	 * comma-separated marker from the language string that appears after position 0 and before it.
	 * With markers at 40 and 25 and the tag at 60, the cut lands at 25 and only the first 25
	 * characters are kept. A match at position 0 is ignored, and when nothing is found the text is
	 * returned whole.
	 */
	public static String stripOldInfo(String in, int contextId, boolean update)
	{
		int tagMarker = in.indexOf(FITNOTIFICATION_TAG);
		Context context = ContextManager.getInstance().getContext(contextId);
		String origMessageComp = context.getLanguageStringConverted("sOriginalMessageComparison" + (update ? "Update" : ""), null);
		StringTokenizer st = new StringTokenizer(origMessageComp, ",");
		String matchedTag = FITNOTIFICATION_TAG;
		while(st.hasMoreTokens())
		{
			String nextOrig = st.nextToken();
			if(nextOrig != null && nextOrig.length()>0)
			{
				int origMarker = in.indexOf(nextOrig);
				if(origMarker>0 && (tagMarker==-1 || origMarker<tagMarker))
				{
					tagMarker = origMarker;
					matchedTag = nextOrig;
				}
			}
		}
		
		// The trace of a throwaway exception is written to the debug log only to record which
		// caller got here; nothing is thrown.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		(new Exception("Trace")).printStackTrace(pw);
		Debug.println("STRIPOLDINFO", sw + "Comparison: " + origMessageComp + "\r\nTagged " + tagMarker + ": " + matchedTag + "\r\nContent:\r\n" + (tagMarker>0 ? in.substring(0, tagMarker) : in));
		
		String sfrString = context.getLanguageStringConverted("sStripFromRetrieval", null);
		if(sfrString != null && sfrString.length()>0)
		{
			int sfrMarker = in.indexOf(sfrString);
			// The strip marker can only move an existing cut point earlier; while tagMarker is
			// still -1 this test never passes.
			if(sfrMarker>0 && sfrMarker<tagMarker)
				tagMarker = sfrMarker;
		}
		
		// remove old info
		if(tagMarker>0)
			in = in.substring(0, tagMarker);
		return in;
	}


	/**
	 * Field updates are parsed into a scratch request so they reach the caller's req. The work
	 * then continues on a clone of req, so the explicit status, assignee and login override
	 * anything parsed from the mail. Returns "OK" when no errorMessage is left; otherwise it mails
	 * the rendered error to enteredBy and returns the localized user error text.
	 */
	public static String newBug( Request req, BugStruct bs, MailRule mr, String subject, String enteredBy, String assignTo, String status, String content) throws Exception
	{
		content = stripOldInfo(content, bs.mContextId);
		
		//build a list of fieldnames
		populateFields(bs.mContextId);

		//replace fieldnames with correct field name
		Request tempReq = new Request();
		ConfigInfo ci = ContextManager.getConfigInfo(bs.mContextId);
		Hashtable h = ci.getHashtable(ConfigInfo.MAIL_SERVER);
		if ( h.get("disableMailFieldUpdates") == null )
			parseFieldUpdates(tempReq, content, subject);
		req.mCurrent.putAll(tempReq.mCurrent);
		tempReq.mCurrent = (Hashtable)req.mCurrent.clone();
		tempReq.mCurrent.put("mStatus", status); 
		tempReq.mCurrent.put("mAssignedTo", assignTo);
		tempReq.mLongTerm.put("login", enteredBy);

		// The body goes to the description unless mailContentField is 100 or more, which names
		// custom field n-100: 105 puts the body in field5. A missing or non-numeric setting keeps
		// the default 22, which also selects the description.
		int contentField = 22;
		try {
			contentField = Integer.parseInt((String)h.get("mailContentField"));
		} catch ( Exception ex ) {}
		if(contentField<100)
			tempReq.mCurrent.put("mDescription", content);
		else
			tempReq.mCurrent.put("field"+(contentField-100), content);

		tempReq.mLongTerm.put("CONTEXT",new Integer( bs.mContextId ));
		// The mail rule's expression pulls a value out of the body; an empty result leaves the
		// target custom field untouched. The value is written to req as well, so the caller sees
		// it.
		if ( mr.mUpdateByFieldValue > 0 ) {
			String fieldValue = CheckMailSearch.findGroup(content, mr.mExpression);
			if ( !"".equals(fieldValue) ) {
				tempReq.mCurrent.put("field" + (mr.mUpdateByFieldValue-100), fieldValue);
				req.mCurrent.put("field" + (mr.mUpdateByFieldValue-100), fieldValue); //put it here, since it'll get checked below already etc.
			}
		}

		if ( h.get("disableMailFieldUpdates") == null )
			parseFieldUpdates(tempReq, content, subject);
		
		if ( mr.mUpdateByFieldValue > 0 ) {
			String fieldValue = CheckMailSearch.findGroup(content, mr.mExpression);
			if ( !"".equals(fieldValue) ) {
				tempReq.mCurrent.put("field" + (mr.mUpdateByFieldValue-100), fieldValue);
				req.mCurrent.put("field" + (mr.mUpdateByFieldValue-100), fieldValue); //put it here also
			}
		}
		
		// The outcome is judged by the errorMessage entry this may leave in tempReq.
		SubmitBug.populateBugStruct(bs,tempReq, status,false, new Vector(), new Vector()); //throws exception

		String errorMessage = (String)tempReq.mCurrent.get("errorMessage"); 
		if(errorMessage == null) 
			return "OK";
		
		// cut the error off before the type/notes hint
		int index = errorMessage.indexOf("<SUB sInvalidTypeNotes>");
		// substring(0, index-1) also drops the one character just before the hint.
		if(index!=-1)
			errorMessage = errorMessage.substring(0, index-1);
				
		Hashtable strings = ContextManager.getConfigInfo(bs.mContextId).getHashtable(ConfigInfo.STRINGS);
		errorMessage = CheckMail.strip(HttpHandler.subst(errorMessage, null, strings));
		sendErrorMessage(errorMessage, subject, enteredBy, content, bs.mContextId);	
		return HttpHandler.subst("<SUB sMailModifyUserError>", null, strings);
	}


	/**
	 * Returns "OK" on success, otherwise the localized error text that was also mailed to
	 * enteredBy. There are three failure paths: the bug is not found, the security number is
	 * rejected, or SubmitBug reports errors.
	 */
	public static String modifyBug( int contextId, MessageData m)
	{
		String bugId = m.mBugId;
		String seed = m.mSeed;
		String enteredBy = m.mEntered;
		String subject = m.mSubject;
		String content = m.mContent.toString();
		
		ContextManager.getGlobalProperties(contextId);		
		Vector attachments = m.mAttachments;
		
		content = stripOldInfo(content, contextId, true);
		
		populateFields(contextId); 
		
		//build up internal update request struct
		Request req = new Request();
		req.mLongTerm.put( "VALIDSESSION", "1" );
		req.mLongTerm.put( "CONTEXT", new Integer( contextId ) );
		req.mLongTerm.put( "login", enteredBy );

		Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);
		ConfigInfo ci = ContextManager.getConfigInfo(contextId);
		Hashtable h = ci.getHashtable(ConfigInfo.MAIL_SERVER);
		if ( h.get("disableMailFieldUpdates") == null )
			parseFieldUpdates(req, content, m.mSubject);

		// The global properties of context 0 decide whether a reply's subject replaces the bug's
		// subject.
		if ( ContextManager.getGlobalProperties(0).get("mailUpdatesSubject") != null )
			req.mCurrent.put("mSubject", subject);
		
		bugId = ImportConfirm.convertToUniqueId(bugId, contextId);
		req.mLongTerm.put("mId", bugId);

		//find the bug from db
		BugStruct bs = null;
		// Any failure converting or loading the id, including a non-numeric one, is reported as
		// not found, quoting the id as it arrived in the mail.
		try {
			bs = ContextManager.getBugManager(contextId).getFullBug(Long.parseLong(bugId));
		} catch ( Exception ex ) {
			String ret = HttpHandler.subst("<SUB sMailModifyNotFound>: [" + m.mBugId + "]",null, strings);
			ExceptionHandler.addMessage("Mail update failed: " + ret + " (" + bugId + ")");
			sendErrorMessage(ret, subject, enteredBy, content, contextId );
			return ret;
		}
		
		Hashtable mailServer = ci.getHashtable(ConfigInfo.MAIL_SERVER);
		
		String alternateSecurityString = (String)mailServer.get("alternateSecurityString");
		// the update is accepted with either a matching seed or an alternateSecurityString

		long seedDiff = 0x2328;
		try
		{			
			// The seed must equal the bug's entry time in milliseconds within ±2: a seed of 1000
			// against an entry time of 1001 gives -1, which becomes 0 and is accepted.
			seedDiff = Long.valueOf( seed ).longValue() - bs.mDateEntered.getTime();
			
			// allow a small tolerance around the entry time
			if ( seedDiff<=2 && seedDiff>=-2 ) {
				seedDiff = 0;
			}				
		} catch ( Exception ex ) {}
		
		// The update is authorized either by a non-blank alternateSecurityString equal to the
		// trimmed seed or by a seed within the tolerance.
		if ( ( alternateSecurityString != null && alternateSecurityString.trim().length()>0
				&& seed != null && alternateSecurityString.trim().equals(seed.trim()) ) || seedDiff==0 ) {
			Vector descriptors = new Vector();
			Vector contents = new Vector();
			Vector cidAtts = new Vector();
			// Builds three vectors that line up by index: descriptors, contents and content ids.
			// An attachment whose descriptor cannot be built is logged and skipped, so none of the
			// three vectors gets an entry for it.
			Enumeration e = attachments.elements();
			while ( e.hasMoreElements() ) {
				Hashtable attachment = (Hashtable)e.nextElement();
				try {
					AttachmentDescriptor ad = new AttachmentDescriptor(
						bs.mId, 
						(String)attachment.get("name"),
						(String)attachment.get("type"),
						"",
						enteredBy,
						"1.0",
						0,	//not yet in db
						ContextManager.getBugManager(contextId));
					ad.mContextId = contextId;
					descriptors.addElement( ad );
					
					contents.addElement( attachment.get("content") );
					if(attachment.get("cid")!=null) {
						// setSize pads with nulls so each cid sits at the same index as its
						// descriptor; trailing attachments without a cid leave cidAtts shorter
						// than descriptors.
						cidAtts.setSize(descriptors.size());
						cidAtts.set(descriptors.size()-1, attachment.get("cid"));
					}
				} catch ( Exception ex ) { ExceptionHandler.handleException(ex);}
			}
			req.mCurrent.put("mailDescriptors",descriptors);
			req.mCurrent.put("mailContents",contents);
			req.mCurrent.put("mailCids",cidAtts);
			int contentField = 22;
			try {
				contentField = Integer.parseInt((String)h.get("mailContentField"));
			} catch ( Exception ex ) {}
			if(contentField<100)
				req.mCurrent.put("mDescription", content);
			else
				req.mCurrent.put("field"+(contentField-100), content);		
			req.mCurrent.put("FROMMAILRULE", "1");

			new SubmitBug().process(req);
			
			String errorMessage = (String)req.mCurrent.get("errorMessage");

			// SubmitBug reports success through errorMessage too, as the updated-bugs banner, so
			// finding that banner is what marks the update as accepted.
			if ( errorMessage != null && errorMessage.indexOf("<CENTER><B><SUB sUpdatedBugs>:</B>") >= 0 )
				return "OK";
			
			// cut the error off before the type/notes hint
			int index = errorMessage.indexOf("<SUB sInvalidTypeNotes>");
			if(index!=-1)
				errorMessage = errorMessage.substring(0, index-1);
				
			errorMessage = CheckMail.strip(HttpHandler.subst(errorMessage, null, strings));
			sendErrorMessage(errorMessage, subject, enteredBy, content, contextId);		
			return HttpHandler.subst("<SUB sMailModifyUserError>", null, strings);
		}
		else {
			// The log records both the supplied seed and the entry time it was compared against.
			ExceptionHandler.addMessage("Update ID " + bs.mUniqueProjectId + " by email failed. Sec#: " + seed + ", actual Sec#: " + bs.mDateEntered.getTime());
			String ret = HttpHandler.subst("<SUB sMailModifyInvalidID>",null, strings);
			sendErrorMessage(ret, subject, enteredBy, content, contextId);
			return ret;
		}
	}

	/**
	 * Acts only when the global property stripRetrievalFieldUpdates is "1". It removes the first
	 * line that begins with updateString and follows a CRLF, keeping the CRLF after it. For
	 * "a\r\nmStatus=x\r\nb" and "mStatus" the match is at 1, the cut runs from 3 to the CRLF at
	 * 12, and the result is "a\r\n\r\nb". A match on the first line, or on a last line with no
	 * trailing CRLF, is left in place.
	 */
	public static String stripFieldUpdates(String content, String updateString) {
		Properties props = ContextManager.getGlobalProperties(0); 
		String stripUpdates = props.getProperty("stripRetrievalFieldUpdates");
		if ( "1".equals(stripUpdates) ) {
			int index = content.indexOf("\r\n"+updateString);
			if ( index >= 0 ) {
				index += 2;	//move past the new line
				int nextIndex = content.indexOf("\r\n", index);
				if (nextIndex > 0)
					content = content.substring(0,index) + content.substring(nextIndex);
			}
		}
		return content;
	}
	
	/**
	 * populateFields must have run first, since this reads and consumes mFields and mCustoms. Each
	 * label is applied once: its entry is removed after the first match, so a later repeat of the
	 * same label is ignored. The stripped content is returned, but the calls in this class discard
	 * it.
	 */
	public static String parseFieldUpdates(Request req, String content, String subject)
	{

		MatchResult mr = null;
		Hashtable mailServer = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.MAIL_SERVER);
		// With disableAddHeader set, the subject simply becomes the first line, so field updates
		// written in the subject are parsed too.
		if ( mailServer.get("disableAddHeader") != null )
			content = subject + "\n" + content;
		else
		{
			int offset = 0;
			try {
				//skip past the header line starting with 'From:'
				for (int i = 0; i< 3; i++) {
					int index = content.indexOf("From:");
					index = index + content.substring(index).indexOf("\n") + 1;
					offset = index;
				}

				if ( offset > 0 )
					content = subject + content.substring(offset);
			}
			catch ( Exception ex ) {}
		}

		//Now parse for headers like product=, assignedto= etc.
		String fieldUpdateRegex = HttpHandler.subst("<SUB sRegExForFieldUpdates>", req, null);
		int offset = 0;
		while(true) {
			// Each search starts just past the previous value; group 1 is taken as the label and
			// group 2 as the value.
			mr = CheckMailSearch.findGroups(content.substring(offset), fieldUpdateRegex);
			if (mr == null)
				break;
			
			String field = mr.group(1).trim();
			String value = mr.group(2).trim();
			
			if(mFields.get(field)!=null) {
				String fieldName = (String)mFields.get(field);
				req.mCurrent.put(fieldName, value);
				mFields.remove(field);
				content = stripFieldUpdates(content, fieldName);
			}
			else if (mCustoms.get(field)!=null) {
				UserField uf = (UserField)mCustoms.get(field);
				req.mCurrent.put("field"+uf.mId, value);
				mCustoms.remove(field);
				content = stripFieldUpdates(content, "field"+uf.mId);
			}
			
			// endOffset is relative to the searched substring, so it is added to the running
			// offset.
			offset = offset + mr.endOffset(2);
		}

		return content;
	}
	
	/**
	 * Must run before each parseFieldUpdates call, because parsing removes entries from both
	 * tables.
	 */
	public static void populateFields(int contextId)
	{
		mFields = getRegularFields(contextId);
		mCustoms = getCustomFields(contextId);
	}
	
	/**
	 * Merges the built-in field labels of every configured language into one table, so an update
	 * written in any of them is recognised; a label shared by two languages keeps whichever was
	 * put last.
	 */
	public static Hashtable getRegularFields(int contextId)
	{
		Hashtable ret = new Hashtable();
		
		ConfigInfo ci = ContextManager.getConfigInfo(contextId);
		Hashtable langs = ci.getHashtable(ConfigInfo.LANGUAGES);
		Enumeration e = langs.keys();
		while ( e.hasMoreElements() ) {
			Object language = e.nextElement();
			Hashtable stringsHash = AdminLanguage.getLanguage(ci, (String)language);
			getRegularFieldsForLanguage(ret, stringsHash, (String)language,contextId);

		}
		
		return ret;
	}
	
	/**
	 * Each column label is rendered in the given language and becomes the key for its internal
	 * field name; "Suppress" is passed as literal text rather than a SUB tag.
	 */
	public static void getRegularFieldsForLanguage(Hashtable fields, Hashtable strings, String language,int contextId)
	{
		Request req = new Request();
		req.mLongTerm.put("Language", language);
		req.mLongTerm.put("CONTEXT", new Integer(contextId));

		fields.put(HttpHandler.subst("<SUB sColumnAssignedTo>", req, strings), "mAssignedTo");
		fields.put(HttpHandler.subst("<SUB sColumnStatus>", req, strings), "mStatus");
		fields.put(HttpHandler.subst("<SUB sColumnArea>", req, strings), "mArea");
		fields.put(HttpHandler.subst("<SUB sColumnEnvironment>", req, strings), "mEnvironment");
		fields.put(HttpHandler.subst("<SUB sColumnVersion>", req, strings), "mVersion");
		fields.put(HttpHandler.subst("<SUB sColumnPriority>", req, strings), "mPriority");
		fields.put(HttpHandler.subst("<SUB sColumnProject>", req, strings), "mProject");
		fields.put(HttpHandler.subst("<SUB sColumnNotifyList>", req, strings), "mNotifyList");
		fields.put(HttpHandler.subst("<SUB sColumnRequestedDueDate>", req, strings), "mRequestedDueDate");
		fields.put(HttpHandler.subst("<SUB sColumnActualCompletionDate>", req, strings), "mActualCompletionDate");
		fields.put(HttpHandler.subst("<SUB sColumnEstimatedHours>", req, strings), "mEstimatedHours");
		fields.put(HttpHandler.subst("<SUB sColumnActualHours>", req, strings), "mActualHours");
		fields.put(HttpHandler.subst("<SUB sColumnPercentComplete>", req, strings), "mPercentComplete");
		fields.put(HttpHandler.subst("<SUB sColumnParent>", req, strings), "mParent");
		fields.put(HttpHandler.subst("Suppress", req, strings), "mSuppress");
	}
	
	/**
	 * Clones the bug manager's field list because parseFieldUpdates removes entries from it; the
	 * clone is shallow, so the UserField values themselves are shared.
	 */
	public static Hashtable getCustomFields(int contextId)
	{
		Hashtable ret = (Hashtable)ContextManager.getBugManager(contextId).getFldList().clone();
		return ret;
	}
	
	/**
	 * Mails the error back to the sender of the incoming message: the subject gets a localized
	 * prefix, and the body holds an intro, the error, and the sender's own content under a
	 * heading.
	 */
	public static void sendErrorMessage( String error,String subject,String to,String content, int contextId )
	{
		Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);
		String mailSubject = HttpHandler.subst("<SUB sMailModifyUpdateError> ",null, strings) + subject;
		MailMessage mm = new MailMessage(contextId);
		mm.mTo = to;
		mm.mSubject = mailSubject;
		mm.mMessageText = HttpHandler.subst("<SUB sMailModifyErrorMessage>\n\n", null, strings) + error + "\n\n" + HttpHandler.subst("<SUB sMailModifyYourMessage>", null, strings) + "\n\n" + content;
		MailManager.sendMail(mm);
	}
	

}
