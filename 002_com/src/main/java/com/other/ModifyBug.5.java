package com.other;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class ModifyBug implements Action
{	 
  
	/**
	 * Gets the HTML for the attachment editing links (edit, delete, restore)
	 */
	public static String getEditAttachmentLinks(Long attId){
		// Only the edit link starts visible; the delete and restore links start hidden. Their ids
		// end in attId, matching the ids in getAttachShowTable.
		StringBuffer attachString = new StringBuffer();
		
		// Edit link
		attachString.append("<div id=editAttachLink"+attId+" style=\"display:inline\">");
		attachString.append("\r\n[<a href=\"javascript:editAttach("+attId+");\"><SUB sEdit></a>]");
		attachString.append("</div>");
		
		// Delete link
		attachString.append("<div id=deleteAttachLink"+attId+" style=\"display:none\">");
		attachString.append("\r\n[<a href=\"javascript:deleteAttach("+attId+");\"><SUB sAttachmentDeleteLink></a>]");
		attachString.append("</div>");
		
		// Restore link
		attachString.append("<div id=restoreAttachLink"+attId+" style=\"display:none\">");
		attachString.append("\r\n[<a href=\"javascript:restoreAttach("+attId+");\"><SUB sAttachmentRestoreLink></a>]");
		attachString.append("</div>");
		
		return attachString.toString();
	}
	
	/**
	 * Build HTML for an attachment table.
	 * (Table contains attachment information and view/edit table)
	 * @param	req						The current request
	 * @param	attachments			The vector of AttachmentDescriptor objects to include
	 * @param	am						The attachment manager to use
	 * @param	sdf					A simple date formatter for formatting created dates
	 * @param	editFlag				If true, show editing controls
	 * @param	anonymous			If true, always show attachments as the anonymous view attach page
	 * @param	finalAttachString	Receives the HTML for the attachments
	 * @param	javaScriptHtml		The stringBuffer containing the javascript html for the page
	 * @param	folderRoot			Root of the folder tree to which attachments are being added
	 * @param	folder				Folder to which attachments are being added
	 */
	public static void getAttachShowTable(
				Request req,
				Vector attachments,
				Hashtable attachmentId,
				AttachmentManager am,
				SimpleDateFormat sdf,
				boolean editFlag,
				boolean anonymous,
				StringBuffer finalAttachString,
				StringBuffer javaScriptHtml,
				StringBuffer finalAttachStringTextOnly,
				AttachmentFolder folderRoot,
				AttachmentFolder folder
			) {
		Properties props = ContextManager.getGlobalProperties(req);
		// Any value other than null, empty or "0" turns this on, so "1", "yes" and even "false"
		// all hide comments.
		boolean hideComment = (props.getProperty("attachmentHideComment") != null && !"".equals(props.getProperty("attachmentHideComment")) && !"0".equals(props.getProperty("attachmentHideComment")));
		boolean hideVersion = (props.getProperty("attachmentHideVersion") != null && !"".equals(props.getProperty("attachmentHideVersion")) && !"0".equals(props.getProperty("attachmentHideVersion")));
		// Put each attachment in reverse order
		// Build table for each attachment

		for(int i = attachments.size()-1; i >= 0; i--) {
			StringBuffer attachString = new StringBuffer();
			AttachmentDescriptor ad = (AttachmentDescriptor)attachments.get(i);
			// attId comes from the map keyed by the descriptor. Every element name built for this
			// attachment, here and in the helper methods, is suffixed with it.
			Long attId = (Long)attachmentId.get(ad);
			// Entries with an empty original filename produce neither HTML nor a script entry.
			if(ad.mOriginalFilename.length() == 0) {
				continue;
			}
			String shortName=getAttachShortName(ad.mOriginalFilename);
			String page = am.getViewAttachmentPage();
			if(anonymous) {
				// The anonymous flag overrides whatever view page the manager reports.
				page = "com.other.AnonViewAttach";
			}
			
			// Extract version information for this attachment
			long atsStart = System.currentTimeMillis();	
			Hashtable vList = am.getAttachmentVersionList(ad);
			double time = (System.currentTimeMillis()-atsStart)/1000.0;
			atsStart = System.currentTimeMillis();
			long f_size = ad.getFileSize();
			boolean uploading = (f_size == AttachmentDescriptor.FILE_UPLOADING);
			
			// The whole attachment table is rendered hidden.
			attachString.append("<table class=attachment id=rowAttach"+attId+" style=\"display:none\"><tr>");
			attachString.append("<td style=\"vertical-align:top;white-space:nowrap;\">");
			
			// If we have versions, build a link to display them
			if(vList.size()>0){
				// The image name and the versionAttach{id}_INNER div built in
				// getAttachmentVersionTable share the prefix passed to toggleInnerSection, so both
				// must keep the same id pattern.
				attachString.append("<img name=versionAttach"+attId+"_IMG"+" src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" onClick=\"toggleInnerSection('versionAttach"+attId+"');\">");
			}

			attachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page="+page+"&CONTEXT="+am.getContextId()+"&attachment="+ad.mAttachmentFilename+"<SUB SESSION><SUB RANDOM>\" target=\"_blank\">"+escapeHtml(shortName)+"</A> ");
			
			// File size
			String size = ad.getPresentationFileSize();
			attachString.append("("+size+") </td>");
			attachString.append("\r\n<td style=\"text-align:left;\">");
			
			attachString.append(getAttachEditTable(req, ad,sdf,editFlag,attId,folderRoot,folder));


			attachString.append("</td>");
			
			StringBuffer downloadUrl = new StringBuffer();
			// One URL serves the view link, the download link (with &BINARY=1 added) and the
			// script object.
			downloadUrl.append("<SUB SHORTURL>?page="+page+"&CONTEXT="+am.getContextId()+"&attachment="+ad.mAttachmentFilename+"<SUB SESSION><SUB RANDOM>");
			
			attachString.append("\r\n\r\n<td style=\"text-align:right;vertical-align:top;white-space:nowrap;\">");
			
			attachString.append("<div id=viewAttachLink"+attId+" style=\"display:inline\">");
			attachString.append("\r\n[<A HREF=\""+downloadUrl+"\" target=\"_blank\">View<SUB sAttachmentViewLink></a>]");
			
			// Download link
			attachString.append("<div id=downloadAttachLink"+attId+" style=\"display:inline\">");
			attachString.append("\r\n[<A HREF=\""+downloadUrl+"&BINARY=1\" target=\"_blank\"><SUB sAttachmentDownloadLink></a>]");
			attachString.append("</div>\r\n");
			// Edit, delete, restore links
			if(editFlag && req.mCurrent.get("cloneBugSetup") == null){
				attachString.append(getEditAttachmentLinks(attId));
			}
			
			attachString.append("\r\n</td>");
			attachString.append("</tr>\r\n");

			String comment = "";
			if (!hideComment) {
				comment = new String(ad.mComment);
				comment.replaceAll("\"", "");
			}
			// Javascript to create new attachment
			javaScriptHtml.append("attachment=new Attachment("+ad.mAttachmentId+","+ad.mFolderId+",\""+escapeJs(ad.mOriginalFilename)+"\",\""+size+"\",\""+downloadUrl+"\",\""+escapeJs(comment)+"\",\""+escapeJs(ad.mVersion)+"\",\""+escapeJs(ad.mCreatedBy)+"\",\""+sdf.format(ad.mAttachmentDate)+"\");\r\n");
			javaScriptHtml.append("am.addAttachment(attachment);\r\n");
			// Version rows go inside this attachment's table, so they must be appended before the
			// closing table tag below.
			attachString.append(getAttachmentVersionTable(req, ad,am, sdf,editFlag,attId,vList, javaScriptHtml));
			attachString.append("</table>\r\n");
			finalAttachString.append(attachString);
		}
	}

	
	/**
	 * Gets the HTML for the show/edit attachment table
	 */
	public static String getAttachEditTable(Request req, AttachmentDescriptor ad,SimpleDateFormat sdf,boolean editFlag,Long attId, AttachmentFolder folderRoot, AttachmentFolder folder){
		// The show table starts visible and the edit table hidden, both under ids ending in attId.
		StringBuffer htmlString = new StringBuffer();
		// Properties
		Properties props = ContextManager.getGlobalProperties(req);
		boolean hideComment = (props.getProperty("attachmentHideComment") != null && !"".equals(props.getProperty("attachmentHideComment")) && !"0".equals(props.getProperty("attachmentHideComment")));
		boolean hideVersion = (props.getProperty("attachmentHideVersion") != null && !"".equals(props.getProperty("attachmentHideVersion")) && !"0".equals(props.getProperty("attachmentHideVersion")));

		
		// Show/Edit tables
		
		// Show table
		htmlString.append("<div id=showAttachTable"+attId+" style=\"display:block\">\r\n");
		htmlString.append("<table>\r\n");
		htmlString.append("<tr>\r\n");
		String size="?";
		// This row shows the raw byte count, while the header in getAttachShowTable shows
		// getPresentationFileSize.
		size = ""+ad.getFileSize();
		htmlString.append("<td><SUB sAttachmentSize>:</td><td>"+size+"</td>\r\n");
		htmlString.append("</tr>\r\n");
		if (!hideVersion){
			htmlString.append("<tr>\r\n");
			htmlString.append("<td><SUB sAttachmentVersion>:</td><td>"+escapeHtml(ad.mVersion)+"</td>\r\n");
			htmlString.append("</tr>\r\n");
		}
		htmlString.append("<tr>\r\n");
		if(ad.mCreatedBy!=null) {
			htmlString.append("<td valign=\"top\" nowrap><SUB sAttachmentUploadedBy>:</td><td>"+escapeHtml(ad.mCreatedBy));
			if (ad.mAttachmentDate != null){
				htmlString.append(" ("+sdf.format(ad.mAttachmentDate)+")");
			}
			htmlString.append("</td>\r\n");
		}
		htmlString.append("</tr>\r\n");
		htmlString.append("<tr>\r\n");
		htmlString.append("<td><SUB sAttachmentUploadedBy>:</td><td>"+escapeHtml(ad.mCreatedBy)+"</td>\r\n");
		htmlString.append("</tr>\r\n");
		if (!hideComment){
			htmlString.append("<tr><td><SUB sAttachmentComment>:</td><td>\r\n");
			if(ad.mComment != null && ad.mComment.length() > 0) {
				htmlString.append(escapeHtml(ad.mComment));
				if(editFlag && req.mCurrent.get("cloneBugSetup") != null){
					htmlString.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment"+attId+" value=\""+escapeHtml(ad.mComment)+"\">");
				}
			}else if(req.mCurrent.get("cloneBugSetup") != null) {
				htmlString.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment"+attId+">");
			}			
			htmlString.append("</td></tr>\r\n");
		}
		htmlString.append("</table>\r\n");
		htmlString.append("</div>\r\n");
		
		// Edit table (inside hidden div (until edit button is clicked))
		htmlString.append("<div id=editAttachTable"+attId+" style=\"display:none\">\r\n");
		// The hidden attId field carries the stored attachment filename, keyed by attId, so the
		// submitted edits can be matched to the file.
		htmlString.append("<input name=\"attId"+attId+"\" type=hidden value=\""+ad.mAttachmentFilename+"\">");
		htmlString.append("<table>\r\n");
		// Currently modifiable :
		// Comment, version, file, folder
		if (!hideComment){
			htmlString.append("<tr><td><SUB sAttachmentComment>:</td>");
			htmlString.append("<td><input name=editAttachComment"+attId+" size=40 type=text "+
							"value=\""+escapeHtml(ad.mComment)+"\"></td></tr>\r\n");
		}
		if (!hideVersion){
			htmlString.append("<tr><td><SUB sAttachmentVersion>:</td><td><input name=editAttachVersion"+attId+" size=10 type=text "+
							"value=\""+escapeHtml(ad.mVersion)+"\"></td></tr>\r\n");
		}
		htmlString.append("<tr><td><SUB sAttachmentUpdate>:</td>");
		htmlString.append("<td><input name=updateAttach"+attId+" type=file></td></tr>\r\n");
		htmlString.append("<tr><td><SUB sAttachmentMove>:</td><td>"+getFolderMoveHtml(folderRoot,folder,"moveAttach"+attId,0,true)+"</td></tr>\r\n");
		htmlString.append("</table>\r\n");
		htmlString.append("</div>\r\n");
		// input fields needed to process transactions
		// editedAttach, deletedAttach, swappedAttach, deletedVersion record the changes made to the attachment
		
		htmlString.append("<input name=editedAttach"+attId+" type=hidden value=\"\">");
		htmlString.append("<input name=deletedAttach"+attId+" type=hidden value=\"\">");
		htmlString.append("<input name=swappedAttach"+attId+" type=hidden value=\"\">");
		htmlString.append("<input name=deletedVersion"+attId+" type=hidden value=\"\">");
		
		return htmlString.toString();
	}
	
	public static String getAttachmentVersionTable(Request req, AttachmentDescriptor ad_parent, AttachmentManager am, SimpleDateFormat sdf,boolean editFlag,Long attId, Hashtable vList, StringBuffer javaScriptHtml) {
		StringBuffer htmlString = new StringBuffer();
		// Properties
		Properties props = ContextManager.getGlobalProperties(req);
		boolean hideComment = (props.getProperty("attachmentHideComment") != null && !"".equals(props.getProperty("attachmentHideComment")) && !"0".equals(props.getProperty("attachmentHideComment")));
		boolean hideVersion = (props.getProperty("attachmentHideVersion") != null && !"".equals(props.getProperty("attachmentHideVersion")) && !"0".equals(props.getProperty("attachmentHideVersion")));

		// vId is counted up even for skipped versions, so each version keeps its position in
		// sorted order. For example, if the third version has no filename, the next one is
		// numbered 4. The versionList, swap, delete and restore element ids all use this same
		// number.
		int vId = 1;
		if(vList.size() > 0) {
			htmlString.append("<tr><td></td><td colspan=2><div id=versionAttach"+attId+"_INNER style=\"display:none\"><table cellpadding=0 cellspacing=0 width=\"100%\">");
			// Versions are listed in AttachmentComparer order, not in the map's own order.
			Enumeration e = new SortedEnumeration(vList.elements(), new AttachmentComparer(am));
			while(e.hasMoreElements()) {
				StringBuffer attachString = new StringBuffer();
				AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
				if(ad.mOriginalFilename.length() == 0) {
					vId++;
					continue;
				}
	
				attachString.append("<tr><td colspan=2><hr size=1></td></tr>\r\n");
				attachString.append("<tr><td><div id=versionList"+attId+"_"+vId+" style=\"display:block\">");
				attachString.append("<table cellpadding=0 cellspacing=0 width=\"100%\">");
				//Version row starts here
				if (!hideVersion){
					attachString.append("<tr>\r\n");
					attachString.append("<td><SUB sAttachmentVersion>:</td><td>"+escapeHtml(ad.mVersion)+"</td>\r\n");
					attachString.append("</tr>\r\n");
				}
				attachString.append("<tr>\r\n");
				if(ad.mCreatedBy!=null) {
					attachString.append("<td style=\"vertical-align:top;white-space:nowrap;\"><SUB sAttachmentUploadedBy>:</td><td>"+escapeHtml(ad.mCreatedBy));
					if (ad.mAttachmentDate != null){
						attachString.append(" ("+sdf.format(ad.mAttachmentDate)+")");
					}
					attachString.append("</td>\r\n");
				}
				attachString.append("</tr></table></div></td>\r\n");
				attachString.append("<td style=\"text-align:right;vertical-align:top;white-space:nowrap;\">");
				// Swap and delete start visible and restore starts hidden; all three are left out
				// when not editing.
				if(editFlag) {
					// Swap link
					attachString.append("<div id=swapVersionLink"+attId+"_"+vId+" style=\"display:inline\">");
					attachString.append("[<a href=\"javascript:swapVersion("+attId+","+vId+",'"+ad.mAttachmentFilename+"');\">");
					attachString.append("<SUB sAttachmentSwapLink>]</a>");
					attachString.append("</div>\r\n");
					// Delete link
					attachString.append("<div id=deleteVersionLink"+attId+"_"+vId+" style=\"display:inline\">");
					attachString.append("[<a href=\"javascript:deleteVersion("+attId+","+vId+",'"+ad.mAttachmentFilename+"');\">");
					attachString.append("<SUB sAttachmentDeleteLink>]</a>");
					attachString.append("</div>\r\n");
					
					// Restore link
					attachString.append("<div id=restoreVersionLink"+attId+"_"+vId+" style=\"display:none\">");
					attachString.append("[<a href=\"javascript:restoreVersion("+attId+","+vId+",'"+ad.mAttachmentFilename+"');\">");
					attachString.append("<SUB sAttachmentRestoreLink>]</a>");
					attachString.append("</div>\r\n");
				}
				attachString.append("</td>\r\n");
				//Row ends
				attachString.append("</tr>\r\n");
				htmlString.append(attachString);
				String size = ad.getPresentationFileSize();
				String page = am.getViewAttachmentPage();
				StringBuffer downloadUrl = new StringBuffer();
				// A version link carries both the parent attachment filename and the version
				// filename.
				downloadUrl.append("<SUB SHORTURL>?page="+page+"&CONTEXT="+am.getContextId()+"&attachment="+ad_parent.mAttachmentFilename+"&version="+ad.mAttachmentFilename+"<SUB SESSION><SUB RANDOM>");
				String comment = "";
				if (!hideComment){
					comment = new String(ad.mComment);
					// Double quotes are removed before escapeJs runs, so the comment sent to the
					// script never holds one.
					comment = comment.replaceAll("\"", "");
				}
				// Javascript to add the version to the attachment
				javaScriptHtml.append("attachment.addVersion(new AttachmentVersion("+ad.mVersionId+","+ad.mAttachmentId+",\""+size+"\",\""+downloadUrl+"\",\""+escapeJs(comment)+"\",\""+escapeJs(ad.mVersion)+"\",\""+escapeJs(ad.mCreatedBy)+"\",\""+sdf.format(ad.mAttachmentDate)+"\"));\r\n");				
				vId++;
			}
			htmlString.append("</table></td></div></td></tr>\r\n");
		}
		
		return htmlString.toString();
	}
	
	/**
	 * A null value becomes the text "null". All five characters that can end a tag or a quoted
	 * attribute value, single or double, are replaced by entities.
	 */
	private static String escapeHtml(Object value) {
		String in = String.valueOf(value);
		StringBuffer out = new StringBuffer(in.length());
		for(int c = 0; c < in.length(); c++) {
			char ch = in.charAt(c);
			switch(ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * A null value becomes "null". Escaping <, > and & means the output can never contain
	 * "</script>" or an HTML entity inside a script block.
	 */
	private static String escapeJs(Object value) {
		String in = String.valueOf(value);
		StringBuffer out = new StringBuffer(in.length());
		for(int c = 0; c < in.length(); c++) {
			char ch = in.charAt(c);
			switch(ch) {
				case '\\': out.append("\\\\"); break;
				case '"': out.append("\\\""); break;
				case '\'': out.append("\\'"); break;
				case '\r': out.append("\\r"); break;
				case '\n': out.append("\\n"); break;
				case '<': out.append("\\u003c"); break;
				case '>': out.append("\\u003e"); break;
				case '&': out.append("\\u0026"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	public static String getCurrentVal(Request req, Vector groups, Integer fieldNo, String current, Hashtable fieldControl, WorkflowStruct wf) {
		String mand = NewBug.controlVal(req, fieldNo, groups, fieldControl, wf, true);
		// Only a control value of "2" blanks the field; any other result, including null, keeps
		// the current value.
		if("2".equals(mand)) {
			return "";
		} else {
			return current;
		}
	}
	
	/**
	 * Fix the string to display quotes.
	 *
	 * @param in  String to fix.
	 * @return the fixed up string.
	 */
	public static String fixQuotes(String in) {
		// Only double quotes are replaced; in must not be null.
		StringBuffer out = new StringBuffer("");
		for(int c = 0; c < in.length(); c++) {
			char ch = in.charAt(c);
			if(ch == '"') {
				out.append("&quot;");
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}
	
	/**
	 * Fix a string to limit the number of decimal places
	 *
	 * @param in The string number to fix
	 * @param dp The number of decimal places to keep
	 * @return The new string
	 */
	public static String fixDecimalPlaces(String in, int dp){
		// Rounds half away from zero, e.g. "2.345" with dp 2 gives "2.35", "-2.345" gives "-2.35",
		// and "1.5" with dp 0 gives "2". toPlainString keeps "1E+3" as "1000". Null or empty gives
		// "", and non-numeric text throws NumberFormatException.
		String ret="";
		if(in!=null && in.length()>0){
			BigDecimal bd = new BigDecimal(in);
			bd = bd.setScale(dp, BigDecimal.ROUND_HALF_UP);
			return bd.toPlainString();
		}
		return ret;
	}

	/**
	 * Timezone setting helper function
	 */
	public static void setTimeZone(SimpleDateFormat sdf, UserProfile up) {
		sdf.setTimeZone(getTimeZone(up));
	}

	/**
	 * Get the system's default time zone
	 *
	 */
	public static TimeZone getSystemTimeZone(int contextId){
		Properties props = ContextManager.getGlobalProperties(contextId);
		String tz = (String)props.get("serverTimeZone");
		if(tz != null && tz.length()>0){
			// An unrecognised zone id yields GMT rather than an error.
			return TimeZone.getTimeZone(tz);
		}else{
			return TimeZone.getDefault();
		}
	}
	
	/**
	 * Timezone setting helper function
	 */
	public static TimeZone getTimeZone(UserProfile up) {
		// A null profile reads the properties of context 0.
		int contextId = 0;
		if(up != null){
			contextId = up.mContextId;
		}
		Properties props = ContextManager.getGlobalProperties(contextId);
		String tz = (String)props.get("serverTimeZone");
		
		// A non-empty user adjustment overrides serverTimeZone; an empty string counts as unset.
		// An unrecognised id makes TimeZone.getTimeZone return GMT.
		if(up != null && up.mTimeZoneAdjustment != null && up.mTimeZoneAdjustment.length()>0){
			tz = up.mTimeZoneAdjustment;
		}
		
		if(tz != null && tz.length()>0){
			return TimeZone.getTimeZone(tz);
		}else{
			return TimeZone.getDefault();
		}
	}
	
	public static SimpleDateFormat getShortDateTimeFormat(UserProfile up) {
		SimpleDateFormat sdf = null;
		// Format strings always come from context 0, whatever the user's context.
		ConfigInfo ci = ContextManager.getConfigInfo(0);
		try {
			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
			String format = HttpHandler.subst("<SUB sShortDateTimeFormat>", null, strings, up);
			
			sdf = Util.getSimpleDateFormat(format);
			setTimeZone(sdf, up);
			
			// Test here and fall back to default on exception
			sdf.format(new Date());
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
			// The fallback has no time fields, even though a date-time format was asked for.
			sdf = Util.getSimpleDateFormat("MMM dd yyyy");
		}
		return sdf;
	}
	
	public static SimpleDateFormat getShortDateFormat(UserProfile up) { 
		SimpleDateFormat sdf = null;
		try
	  {
			ConfigInfo ci = ContextManager.getConfigInfo(0);
			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
			String format = HttpHandler.subst("<SUB sShortDateFormat>", null, strings, up);
			
			sdf = Util.getSimpleDateFormat(format);
			setTimeZone(sdf, up);
			
			// Test here and fall back to default on exception
			sdf.format(new Date());
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
			sdf = Util.getSimpleDateFormat("MMM dd yyyy");
		}
		return sdf;
	}
    
  public static String fixDate(Date d, UserProfile up) {
        return fixDate(d, up, false);
    }
  
    public static String fixDate(Date d, UserProfile up, boolean includeTime) {
    	// A null date gives an empty string rather than an error.
    	if (d == null)
    		return "";
    	
    	ConfigInfo ci = ContextManager.getConfigInfo(0);
			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
			
			String format = "<SUB sShortDateFormat>";
			
			if(includeTime){
				format = "<SUB sShortDateTimeFormat>";
			}

			
		  SimpleDateFormat sdf = Util.getSimpleDateFormat(HttpHandler.subst(format, null, strings, up));
			
			//Dates at midnight shown without a time are formatted in the server time zone,
			//so the user's time zone does not shift them to another day.
		 	if(d.getSeconds() == 0 &&
		 			     d.getMinutes() == 0 &&
		 			     d.getHours() == 0 &&
		 			     sdf.toPattern().indexOf("HH")==-1){
		 				setTimeZone(sdf, null);
		 	}else{
		 		setTimeZone(sdf, up);
		 	}
					
    	return sdf.format(d);
    }

    
    
    public static SimpleDateFormat getDateFormatInput(UserProfile up) {
    	return getDateFormatInput(up,false);
    }
    
    public static SimpleDateFormat getDateFormatInput(UserProfile up,boolean time) {
		SimpleDateFormat sdf = null;
		String dateFormat = "sDateFormatInput";
		if(time){
			dateFormat = "sDateFormatTimeInput";
		}
    	try
    	{
			int context = 0;
			if (up != null)
				context = up.mContextId;
			
    		Request tempReq= new Request();
    		tempReq.mCurrent.put("CONTEXT", "" + context);
    		
    		String format = HttpHandler.subst("<SUB " + dateFormat + ">", tempReq, null, up);
    		
    		// A blank pattern would format every date as an empty string, so it is turned into an
    		// exception to reach the fallback below.
    		if (format.trim().length() == 0)
    		{
    			throw new Exception(dateFormat + " string is blank!");
    		}
    		
    		sdf = Util.getSimpleDateFormat(format);
    		
    		// Only the literal "HH" counts as a time field here. A date-only input pattern gets a
    		// profile built from the context id instead of the user's own. If up is null, that
    		// construction throws, tempUp stays null, and the context 0 server zone applies.
    		if(format.indexOf("HH")==-1){
    			UserProfile tempUp = null;
    			try {
    				tempUp = new UserProfile(up.mContextId);
    			} catch(Exception ex) {}
    			setTimeZone(sdf, tempUp);
    		}else{
    			setTimeZone(sdf, up);
    		}
    		
    		// Test here and fall back to default on exception
    		sdf.format(new Date());
    	}
    	catch (Exception e)
    	{
    		// A failing time format retries once as date-only (time=false), which falls back to
    		// "yyyy/MM/dd", so the recursion is at most one level deep.
    		if(time){
    			return getDateFormatInput(up);
    		}else{
    			ExceptionHandler.handleException(e);
    			sdf = Util.getSimpleDateFormat("yyyy/MM/dd");
    		}
    	}
    	return sdf;
    }
    
    public static String fixDateInput(Date d, UserProfile up) {
    	if (d == null)
    		return "";
    	
    	// Asks for the time variant first; if that fails, the date-only input format is used.
    	SimpleDateFormat sdf = getDateFormatInput(up,true); 
    	
    	return sdf.format(d);
    }
    
    public static String fixHistoryDate(Date d, UserProfile up) {
    	if (d == null)
    		return "";
    	
    	ConfigInfo ci = ContextManager.getConfigInfo(0);
		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
		
		SimpleDateFormat sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sHistoryDateFormat>", null, strings, up));
		
		// History dates always use the user's zone, with no midnight exception.
		setTimeZone(sdf, up);
		return sdf.format(d);
    }

    /**
     * Return the text version of a priority code.
     *
     *@param req       The current request.
     *@param priority  The priority code.
     *@return   the priority text.
     */
    public static String priorityText(Request req, int priority) {
				String priorityText = "";

				try {
							String pString = AdminDefaultTranslations.getDefaultValueTranslation(req, ConfigInfo.PRIORITY,Integer.toString(priority));
							// A missing translation gives "", and so does an exception, which is
							// logged.
							if (pString == null) return priorityText;
							return pString;
				} catch (Exception e) {
							ExceptionHandler.handleException(e);
				}

				return priorityText;
    }
}
