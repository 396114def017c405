/*
 * Records attachment downloads and reports on them. The process action serves an admin page that
 * can back up the log file, save the enable flag and the notification text, or search the log for
 * one issue and context. Except after a successful search, it then fills the page fields.
 * logDownload appends a templated line to the log and skips quick repeats. It then mails the
 * recipients found by expanding the issue's notification field through buildRecipientVector.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class LogAttachmentViews
implements Action
	{
	public static String logFile = "attachmentViews.log";
	public static String logDir = "viewAttachmentLogs";
	public static String logViewNL = "attachmentViewsNL.txt";
	/**
	 * Milliseconds. A repeat download of the same attachment in the same session within this
	 * window is neither logged nor mailed.
	 */
	static final int IGNORE_TIME = 3000; // if less than 3 seconds, ignore
	  /**
	   * Action is looking for keys "resetLogFile", "saveLoggingInfo" and "logSearch" to 
	   * perform actions accordingly.
	   */
  public void process(Request req)
    {
    Properties baseProps = ContextManager.getGlobalProperties(0);
    // RESET FILE AND BACK UP OLD LOG
    if(req.mCurrent.get("resetLogFile") != null)
    	{
    	File fLogDir = new File(logDir);
    	if(fLogDir.exists())
    		{
    		File fNL = new File(logDir,logFile);
    		// The backup name ends in the current epoch milliseconds, so each reset gets a
    		// distinct file, and the next logged download starts a new log.
    		File fNLBack = new File(logDir,logFile+(new Date().getTime()));
    		fNL.renameTo(fNLBack);
    		}
    	} 
    // SAVE LOGGING NOTIFICATION LOGIC AND ENABLE LOGGING FLAG
    else if(req.mCurrent.get("saveLoggingInfo") != null)
    	{
    	boolean enabled = false;
    	if("on".equals(req.mCurrent.get("enableLogging"))) 
    		enabled = true;
    	// Only the value "1" counts as enabled when the page is rendered below, so disabling
    	// removes the key.
    	if(enabled) baseProps.put("enableViewAttachmentLogging","1");
    	else baseProps.remove("enableViewAttachmentLogging");
    	try
    		{
    		ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER,baseProps);
    		String loggingNL = req.getAttribute("loggingNL");
    		File fLogDir = new File(logDir);
    		if(!fLogDir.exists()) fLogDir.mkdir();
        File fNL = new File(logDir,logViewNL);
        PrintWriter pw = new PrintWriter(fNL);
        // Overwrites the notification text file with the trimmed form input, which getLoggingNL
        // reads back for the page.
        pw.print(loggingNL.trim());
        pw.close();
    		}
    	catch(Exception ex)
    		{
    		ExceptionHandler.handleException(ex);
    		}
    	}
    // PERFORM SEARCH ON LOG BASED ON PARAMS "CONTEXT" and "bugId"
    else if(req.mCurrent.get("logSearch") != null)
    	{
    	String bugId = req.getAttribute("bugId");
    	try
				{
    		// The issue id and each matched line are HTML-escaped because they are placed into an
    		// HTML message.
    		StringBuffer ret = new StringBuffer("All viewed attachments for issue : " + escapeHtml(bugId) + "<p>");
    		for(String line : FileUtils.readLines(new File(logDir, logFile)))
    			{
					// Group 2 is the numeric issue id and group 3 the track name. Lines of another
					// shape are skipped, and both values must exactly equal the request's bugId
					// and CONTEXT.
					Pattern p = Pattern.compile(".* was downloaded by (.*) for Release ID#(\\d*) \\[Track (.*)\\].*");
					Matcher m = p.matcher(line);
					if(m.find())
						{
						String id = m.group(2);
						String track = m.group(3);
						if(req.getAttribute("CONTEXT").equals(track) && bugId.equals(id))
							ret.append(escapeHtml(line) + "<br>\r\n");
						}
    			}
    		req.mCurrent.put("page", "com.other.info");
    		req.mCurrent.put("infoMessage",ret.toString());
        HttpHandler.getInstance().processChain(req);    		
      	// Returning here skips the page field setup below, since the request has already been
      	// passed on to the info page.
      	return;
				} 
    	catch (Exception ex)
				{
    		ExceptionHandler.handleException(ex);
				}
    	}
    
    // Reached after a reset, a save, a failed search or a plain page view.
    if("1".equals(baseProps.get("enableViewAttachmentLogging")))
    	req.mCurrent.put("loggingEnabledCHECKED","CHECKED");
    req.mCurrent.put("currentLoggingNL",getLoggingNL());
    req.mCurrent.put("pastLogFiles","<a target=_new href=\"" + logDir + "/" + logFile + "\">Log File</a>");
    }
  	
  private static String escapeHtml(String s)
  	{
  	// A null input yields the text "null" rather than an empty string.
  	if(s == null) return String.valueOf(s);
  	StringBuilder sb = new StringBuilder(s.length());
  	for(int i = 0; i < s.length(); i++)
  		{
  		char c = s.charAt(i);
  		switch(c)
  			{
  			case '&': sb.append("&amp;"); break;
  			case '<': sb.append("&lt;"); break;
  			case '>': sb.append("&gt;"); break;
  			case '"': sb.append("&quot;"); break;
  			case '\'': sb.append("&#39;"); break;
  			default: sb.append(c);
  			}
  		}
  	return sb.toString();
  	}

  /**
   * Get the value of the custom field for view attachment logs, where the
   * text notification logic can be set (unique for each issue).
   */
  public static String getIssueNL(Request req, BugStruct bs)
  	{
    BugManager bm = ContextManager.getBugManager(req);
    UserField logField = null;
		Hashtable fHash = bm.getFldList();
    Enumeration e = fHash.elements();
    while(e.hasMoreElements())
    	{
    	UserField fld = (UserField)e.nextElement();
    	// The first field with this custom class is used. With no such field the method returns an
    	// empty string.
    	if("selroria.custom.discretix.ViewAttachmentLogsCustomUserField".equals(fld.mCustomClass))
    		{
    		logField = fld;
    		break;
    		}
    	}
    String value = "";
    if(logField != null)
    	{
      System.out.println("using field : " + logField.mId);
      // Column values for user fields are addressed by field id plus 100, so field 7 is read as
      // column 107.
      value = (String)bs.getColumnValue(req,100+logField.mId); 
    	}
    return value;
  	}
  
  public static String getLoggingNL()
  	{
		StringBuffer loggingNL = new StringBuffer(); 
    File fNL = new File(logDir,logViewNL);
    if(fNL.exists())
    	{
    	try
    		{
    		BufferedReader br = new BufferedReader(new FileReader(fNL));
    		String line = br.readLine();
    		while(line != null)
    			{
    			loggingNL.append(line);
    			// Each line, the last included, is followed by the platform line separator.
    			loggingNL.append(System.getProperty("line.separator"));
    			line = br.readLine();
    			}
    		br.close();
    		}
    	catch(Exception ex)
    		{
    		ExceptionHandler.handleException(ex);
    		}
    	}
  	return loggingNL.toString();
  	}
  
	public static void logDownload(Request req,AttachmentDescriptor ad)
		{
		BugManager bm = ContextManager.getBugManager(req);
		BugStruct bs = bm.getBugFromBugTable(ad.mBugId);
		UserProfile up = (UserProfile)req.mLongTerm.get(Login.REQ_USERPROFILE);
		// Copies issue and attachment values into the request so the log line, subject and message
		// templates can refer to them.
		HttpHandler.populateObject(req.mCurrent,"bs.",bs,up);
		req.mCurrent.put("ad.mAttachmentFilename",ad.mAttachmentFilename);
		req.mCurrent.put("ad.mOriginalFilename",ad.mOriginalFilename);
		req.mCurrent.put("ad.mContextId",ad.mContextId);
		req.mCurrent.put("ad.mAttachmentId",ad.mAttachmentId);
		req.mCurrent.put("ad.mBugId",ad.mBugId);
		Date lastTime = (Date)req.mLongTerm.get("lastViewAttachmentTime");
		String lastAttachmentId = (String)req.mLongTerm.get("lastViewAttachmentId");
		Date d = new Date();
		if(lastTime != null)
			{
			// Example: a second download of attachment 12 after 2.5 seconds returns here, while
			// one after 3 seconds, or of attachment 13, is logged. The stored time and id change
			// only when logging goes ahead.
			if((d.getTime()-lastTime.getTime())<IGNORE_TIME)
				{
				if(lastAttachmentId != null)
					{
					if(lastAttachmentId.equals(""+ad.mAttachmentId)) return;					
					} 				
				}
			}
		req.mLongTerm.put("lastViewAttachmentTime",d);
		req.mLongTerm.put("lastViewAttachmentId",""+ad.mAttachmentId);
		req.mCurrent.put("ViewAttachmentTime",d+"("+d.getTime()+")");
		
		try
			{
			File theDir = new File(logDir);
			if(!theDir.exists()) theDir.mkdir();
	    String logFileName = logDir + System.getProperty("file.separator") + logFile;
	    // Append mode keeps earlier entries, one line per download.
	    FileWriter out = new FileWriter(logFileName,true);
	    out.write(HttpHandler.subst("<SUB sViewAttachmentNotificationLog>",req,null)+"\n");
	    out.close();
			}
		catch (Exception ex)
			{
			ExceptionHandler.handleException(ex);
			}

		String nl = getIssueNL(req,bs);
		
	  ArrayList fullList = buildRecipientVector(req,nl);
	
	  // Removing duplicates through a HashSet does not keep the original recipient order.
	  List<String> noDupList = new ArrayList<String>(new HashSet(fullList)); 
	  String recipients = Util.vector2String(noDupList,",");

	  // No mail is sent when the notification field expands to no addresses.
	  if(recipients != null && recipients.trim().length() > 0)
	  	{
		  MailMessage mm = new MailMessage(ContextManager.getContextId(req));
		  mm.mSubject = HttpHandler.subst("<SUB sViewAttachmentNotificationSubject>",req,null);
		  mm.mTo = recipients;
		  mm.mContentType = "text/html";
		  mm.mContent = HttpHandler.subst("<SUB sViewAttachmentNotificationMessage>",req,null);
	  	MailManager.sendMail(mm);
	  	}
		}
	  
	  /**
	   * Splits the input on the mail address delimiters. A token with @ after its first character
	   * is kept as an address, a user name is replaced by the recipients of its two escalation
	   * levels, and a group name by its member user names. Tokens matching none of these are
	   * dropped.
	   */
	  public static ArrayList buildRecipientVector(Request req,String in)
	  	{
		  BugManager bm = ContextManager.getBugManager(req);
		  ArrayList unknown = new ArrayList();
		  ArrayList known = new ArrayList();
		  StringTokenizer st = new StringTokenizer(in,MailManager.ADDRESSTOKE);
		  while(st.hasMoreElements())
		  	{
		  	String rec = (String)st.nextElement();
		    // case 1 - e-mail address
		    if(rec.indexOf("@") > 0)
		    	{
		      known.add(rec);
		    	}
		    else
		    	{
		      UserProfile up = bm.getUserProfile(rec);
		      // case2 - escalation matrix
		      if(up != null)
		      	{
		       if(up.es1.recipient != null) unknown.addAll(buildRecipientVector(req,up.es1.recipient));
		       if(up.es2.recipient != null) unknown.addAll(buildRecipientVector(req,up.es2.recipient));
		      	}
		      else // case 3 - group
		        {
		      	Group grp = bm.getGroup(rec);
		      	if(grp != null)
		      		{
		      		Vector users = grp.getUsers();
		      		Enumeration u = users.elements();
		      		while(u.hasMoreElements())
		      			{
		      			String user = (String)u.nextElement();
		      			unknown.add(user);
		      			}
		      		}
		        }  
		    	}
		  	}
		  // Names gathered in this pass are joined and expanded again, so the result ends as
		  // addresses. The recursion stops once a pass yields no more names.
		  if(unknown.size() > 0) known.addAll(buildRecipientVector(req,Util.vector2String(unknown,",")));
		  return known;
	  	}
	}
