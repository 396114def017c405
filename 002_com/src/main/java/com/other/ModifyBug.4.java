package com.other;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModifyBug implements Action {

	/**
	 * Builds the flat attachment table. Returns an empty string when there are no attachments. It
	 * always stores the plain-text list under TEXTONLYATTACHMENTLIST in req.mCurrent. bugId must
	 * parse as a long.
	 */
	public static String getAttachTableOld(Request req, String bugId, AttachmentManager am, boolean editFlag, boolean anonymous, UserProfile up) {
		StringBuffer finalAttachString = new StringBuffer();
		StringBuffer finalAttachStringTextOnly = new StringBuffer();
		Vector attachments = am.getAttachments(Long.parseLong(bugId));
		int attId = 1;
		if (attachments != null && attachments.size() > 0) {
			SimpleDateFormat sdf = getShortDateTimeFormat(up);
			Enumeration e = new SortedEnumeration(attachments.elements(), new AttachmentComparer(am));
			while (e.hasMoreElements()) {
				StringBuffer attachString = new StringBuffer();
				StringBuffer attachStringTextOnly = new StringBuffer();
				AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
				if (ad.mOriginalFilename.length() != 0) {
					String shortName = getAttachShortName(ad.mOriginalFilename);
					attachStringTextOnly.append(shortName);
					attachString.append("<tr>");
					attachString.append("<td nowrap valign=top>");
					if (ad.mAttachmentDate != null) {
						attachString.append(" " + sdf.format(ad.mAttachmentDate) + " ");
					}        
					String page = am.getViewAttachmentPage();
					// Anonymous viewers always get the anonymous view page instead of the
					// manager's page.
					if (anonymous)
						page = "com.other.AnonViewAttach";
					attachString.append("</td>");           
					// mailAtt
					if (ContextManager.getGlobalProperties(req).get("enableMailAtt") != null) {
						attachString.append("\r\n<td nowrap valign=top><td>");
						if (ContextManager.isAccessible(req))
							attachString.append("<label for=\"mailAtt" + ad.mAttachmentId + "\">Attach to Notification</label>");
						else
							attachString.append("<img src=\"<SUB REVISIONPREFIX>com/other/mailAtt.png\" border=0 alt=\"Attach to Notification\" title=\"Attach to Notification\">");
						attachString.append("<input name=mailAtt" + ad.mAttachmentId + " id=mailAtt" + ad.mAttachmentId + " type=checkbox></td>");
					}
					attachString.append("\r\n<td nowrap valign=top>");
					attachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page + "&CONTEXT=" + am.getContextId() + "&" + "attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" target=\"_blank\">" + escapeHtml(shortName) + "</A> ");
					// Same link as above, with BINARY=1 added for the Save action.
					attachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page + "&CONTEXT=" + am.getContextId() + "&" + "attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>&BINARY=1\" target=\"_blank\">" + "[Save]" + "</a>");
					String size = ad.getPresentationFileSize();
					attachString.append("(" + size + ")");
					if (ad.mCreatedBy != null)
						attachString.append(" [" + escapeHtml(ad.mCreatedBy) + "] ");
					attachString.append("</td>");
					if (editFlag) {
						String editPage = am.getEditAttachmentPage();
						// During clone setup the edit link is replaced by a checkbox that selects
						// the attachment for cloning.
						if (req.mCurrent.get("cloneBugSetup") == null) { 
							String editUrl = "<SUB SHORTURL>?page=" + editPage + "&CONTEXT=" + am.getContextId() + "&" + "attId=" + ad.mAttachmentFilename + "<SUB SESSION>";
							attachString.append("\r\n<td align=right>[<A target=\"_blank\" HREF=\"" + editUrl + "\" " + "onclick=\"window.open('" + editUrl + "','_blank','scrollbars=no,width=640,height=200,left='+((screen.width-640)/2)+',top='+((screen.height-200)/2));return false;\"" + "><SUB sEdit></A>]</td>");
						}
						else {
							attachString.append("<td align=left><input type=checkbox name=cloneAttachment" + attId + " value=\"" + ad.mAttachmentFilename + "\"><B><SUB sClone>:</B> " + escapeHtml(shortName) + "</td>");
						}
					}
					attachString.append("</tr>");
					if (ad.mComment != null && ad.mComment.length() > 0) {
						attachString.append("<tr>");
						attachString.append("<td></td>");
						if (ad.mComment != null) {
							attachString.append("\r\n<td>" + escapeHtml(ad.mComment) + "</td>");
							attachStringTextOnly.append("-" + ad.mComment);
						}
						else 
							attachString.append("\r\n<td></td>");            
						if (editFlag) {
							if (req.mCurrent.get("cloneBugSetup") != null)
								attachString.append("\r\n<td align=left>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<strong><label for=\"cloneAttComment" + attId + "\"><SUB sAttachmentComment></label>: </strong><input type=text id=\"cloneAttComment" + attId + "\" name=\"cloneAttComment" + attId + "\" value=\"" + "" + escapeHtml(ad.mComment) + "\"></td>");
							else
								attachString.append("<td></td>");
						}
						attachString.append("</tr>");            
					}
					else if (req.mCurrent.get("cloneBugSetup") != null) {
						attachString.append("<td></td>");
						attachString.append("<td></td>");
						attachString.append("<td align=left>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<strong><label for=\"cloneAttComment" + attId + "\"><SUB sAttachmentComment></label>: </strong><input type=text id=\"cloneAttComment" + attId + "\" name=\"cloneAttComment" + attId + "\"></td>");
					}         
					attachStringTextOnly.append("\n");
					// Each row is prepended to the rows built so far. The table therefore lists
					// attachments in reverse of the comparer's order. getAttachTableHtml gets the
					// same order by walking its sorted list backwards.
					finalAttachString = attachString.append(finalAttachString.toString());
					finalAttachStringTextOnly = attachStringTextOnly.append(finalAttachStringTextOnly.toString());
				}
				// attId advances even for attachments skipped for an empty original filename, so
				// the clone field numbers can have gaps. cloneAttachment and cloneAttComment
				// fields with the same number belong to the same attachment.
				attId++;
			}
			// The table wrapper is added whenever the list was non-empty, even if every entry was
			// skipped.
			finalAttachString.insert(0, "<table class=\"view rounded-corners rounded-corners-padding\">");
			finalAttachString.append("</table>");
		}
		req.mCurrent.put("TEXTONLYATTACHMENTLIST", finalAttachStringTextOnly.toString());
		return finalAttachString.toString();  
	}

	/**
	 * Renders the bug's attachment folder tree into the caller's buffers and returns the number of
	 * folders rendered.
	 */
	public static int getFolderTable(long bugId, Request req, Vector attachments, Hashtable attachmentId, AttachmentManager am, SimpleDateFormat sdf, boolean editFlag, boolean anonymous, StringBuffer finalAttachString, StringBuffer finalAttachStringTextOnly, StringBuffer attachHtml, StringBuffer editAttachHtml, StringBuffer javaScriptHtml, boolean isEmail) {
		int folderId = 0;
		AttachmentFolder folderRoot = null;
		// Any failure to build the folder root is treated as having no folders: nothing is written
		// and 0 is returned.
		try {
			folderRoot = am.getAttachmentFolderRoot(bugId, attachments);
		} catch (Exception e) {
			folderRoot = null;
		}
		if (folderRoot != null) {
			folderId = getFolderTableHtml(req, attachments, attachmentId, am, sdf, editFlag, anonymous, finalAttachString, finalAttachStringTextOnly, attachHtml, editAttachHtml, javaScriptHtml, folderRoot, folderRoot, folderId, 0, isEmail);
		}
		return folderId;
	}

	/**
	 * Recursively renders one folder, its subfolders and its files into the shared buffers.
	 * Returns the updated folder counter.
	 */
	public static int getFolderTableHtml(Request req, Vector attachments, Hashtable attachmentId, AttachmentManager am, SimpleDateFormat sdf, boolean editFlag, boolean anonymous, StringBuffer finalAttachString, StringBuffer finalAttachStringTextOnly, StringBuffer attachHtml, StringBuffer editAttachHtml, StringBuffer javaScriptHtml, AttachmentFolder folderRoot, AttachmentFolder folder, int folderId, int indent, boolean isEmail) {
		SortedEnumeration se = new SortedEnumeration(folder.getFolderList().elements(), new AttachmentFolderComparer(am));
		Vector subFolderList = se.getAsVector();

		StringBuffer indentString = new StringBuffer();
		StringBuffer indentStringTextOnly = new StringBuffer();
		
		// Registers the folder with the client script. The name is JS-escaped because it sits
		// inside a double-quoted string literal.
		javaScriptHtml.append("am.addFolder(new Folder(" + folder.mFolderId + ",\"" + escapeJs(folder.mFolderName) + "\"," + folder.mParentFolderId + (folder.mGlobal ? ",true" : ",false") + "));\r\n");

		for (int i = 0; i < indent; ++i) {
			indentString.append("<img src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" style=\"visibility:hidden;\"> ");
			indentStringTextOnly.append("       ");
		}
		folderId++;

		// The email, clone setup and VAB_INDEX renderings lay out each folder and file as a table
		// row, without hidden inputs, toggle icons or collapsible sections. The interactive view
		// uses divs instead. These three-way checks must stay in step throughout this method and
		// getAttachTableHtml.
		if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
			finalAttachString.append("<tr><td style=\"vertical-align:top;white-space:nowrap;\">");
		}
		else {
			finalAttachString.append("<input name=folderId" + folderId + " type=hidden value=\"" + folder.mFolderId + "\">\r\n");
		}
		
		Vector attachmentList = folder.getAttachmentList();
		
		finalAttachString.append("<div id=\"attachFolder" + folderId + "\" ");

		if (req.mCurrent.get("cloneBugSetup") == null) {
			finalAttachString.append("onClick=\"selectFolder(" + folderId + ",[");
			// Lists the ids of this folder's direct attachments, looked up in attachmentId. An
			// attachment missing from the map is written as null.
			for (int j = 0; j < attachmentList.size(); j++) {
				AttachmentDescriptor ad = (AttachmentDescriptor)attachmentList.get(j);
				Long id = (Long)attachmentId.get(ad);
				finalAttachString.append(id);
				if (j < attachmentList.size() - 1) {
					finalAttachString.append(",");
				}
			}
			finalAttachString.append("]);\" ");
		}
		finalAttachString.append("style=\"padding:0px 8px 0px 8px;cursor:pointer;position:relative;\">");

		finalAttachString.append(indentString);
		finalAttachStringTextOnly.append(indentStringTextOnly);

		if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
			// Do nothing for Cloning (this ensures there is never a toggle box for a folder)
		}
		else {
			String visibility = "";
			// An empty folder still gets its toggle icon, but hidden, so its name stays aligned
			// with folders that can be toggled.
			if (subFolderList.size() == 0 && attachmentList.size() == 0) {
				visibility = " style=\"visibility:hidden\"";
			}
			finalAttachString.append("<img name=toggleFolder" + folderId + "_IMG" + " src=\"<SUB REVISIONPREFIX>com/other/");
			// Only the top level starts expanded and nested folders start collapsed. This must
			// match the display value of the inner section opened below.
			if (indent == 0) {
				finalAttachString.append("minus_black.gif");
			}
			else {
				finalAttachString.append("plus_black.gif");
			}
			finalAttachString.append("\" onClick=\"toggleInnerSection('toggleFolder" + folderId + "');\"" + visibility + "> ");
		}

		finalAttachString.append("<img src=\"");
		// Email for a signed-in user refers to the icon as an inline part (cid:) instead of a
		// server path.
		if (isEmail && !anonymous) {
				finalAttachString.append("cid:folder.gif");
		}
		else {
			finalAttachString.append("<SUB REVISIONPREFIX>com/other/folder.gif");
		}
		finalAttachString.append("\"> " + escapeHtml(folder.mFolderName));

		finalAttachStringTextOnly.append("[FLDR] " + folder.mFolderName + "\n");

		if (editFlag && req.mCurrent.get("cloneBugSetup") == null) {
			finalAttachString.append("<div style=\"display:inline;text-align:right;position:absolute;top:0pt;right:0pt;\"" + " onmouseover=\"showEditFolderMenu(" + folderId + ");\" onmouseout=\"hideEditFolder(" + folderId + ");\">");
			finalAttachString.append("Edit</div>\r\n");
		}
		finalAttachString.append("</div>");
		
		if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
			finalAttachString.append("</td><td colspan=5></td></tr>\r\n");
		}
		else {
			finalAttachString.append("<div id=toggleFolder" + folderId + "_INNER" + " style=\"display:");
			if (indent == 0) {
				finalAttachString.append("block");
			}
			else {
				finalAttachString.append("none");
			}
			finalAttachString.append("\">");
		}
		
		// Each folder gets one editedFolder and one deletedFolder hidden input, numbered by the
		// same folderId as the folder's div.
		editAttachHtml.append("<input name=editedFolder" + folderId + " type=hidden value=\"\">");
		editAttachHtml.append("<input name=deletedFolder" + folderId + " type=hidden value=\"\">");

		// Subfolders are rendered before this folder's own files. Both come before the inner
		// section is closed, so they all collapse with it.
		for (int i = 0; i < subFolderList.size(); i++) {
			AttachmentFolder subfolder = (AttachmentFolder)subFolderList.get(i);
            // folderId is a running counter shared across the whole tree. Each call returns the
            // last number it used, and the next sibling continues from there. Numbering is
            // depth-first with parents first: a root with child A (which has child A1) and child B
            // gives root 1, A 2, A1 3, B 4.
            folderId = getFolderTableHtml(req, attachments, attachmentId, am, sdf, editFlag, anonymous, finalAttachString, finalAttachStringTextOnly, attachHtml, editAttachHtml, javaScriptHtml, folderRoot, subfolder, folderId, indent + 1, isEmail);
		}
		
		getAttachTableHtml(req, folder.getAttachmentList(), attachmentId, am, sdf, editFlag, anonymous, finalAttachString, finalAttachStringTextOnly, attachHtml, editAttachHtml, javaScriptHtml, folderRoot, folder, (indent + 1), isEmail);

		if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
			// Do nothing for Cloning
		}
		else {
			finalAttachString.append("</div>\r\n");
		}
		
		return folderId;
	}
	
	/**
	 * Builds the option list for a move dropdown, indented two non-breaking spaces per level. Only
	 * the call at indent 0 can emit the select tags, since recursive calls run at deeper indents.
	 */
	public static String getFolderMoveHtml(AttachmentFolder folderRoot, AttachmentFolder folder, String selectName, int indent, boolean moveAttach) {
		StringBuffer html = new StringBuffer();
		
		String indentString = "";
		
		if (indent == 0) {
			if (selectName!="") {
				html.append("<select class=formInput "+Filter.getNameAndId(selectName)+">");
			}
		}

		for (int i = 0; i < indent; ++i) {
			indentString = indentString.concat("&nbsp;&nbsp;");
		}

		// When moving a folder, recursion stops at that folder. So neither it nor any of its
		// descendants is offered as a destination. When moving an attachment, every folder is
		// listed.
		if (folderRoot != folder || moveAttach) {
			html.append("<option value=\"" + folderRoot.mFolderId + "\"");
			// This pre-selects one of three options. When moving a folder, it picks the folder's
			// current parent. When the folder has no positive parent id and this option's id is
			// also not positive, it picks this option. When moving an attachment, it picks the
			// option that is the folder itself.
			if ((!moveAttach && folder.mParentFolderId > 0 && folder.mParentFolderId == folderRoot.mFolderId) || (folder.mParentFolderId <= 0 && folderRoot.mFolderId <= 0) ||
			   (moveAttach && folder == folderRoot)) {
				html.append(" selected");
			}
			html.append(">" + indentString + escapeHtml(folderRoot.mFolderName));
	
			SortedEnumeration se = new SortedEnumeration(folderRoot.getFolderList().elements(), new AttachmentFolderComparer(null));
			Vector subFolderList = se.getAsVector();
	
			for (int i = 0; i < subFolderList.size(); i++) {
				AttachmentFolder subFolder = (AttachmentFolder)subFolderList.get(i);
	            html.append(getFolderMoveHtml(subFolder, folder, "", indent + 1, moveAttach));
			}
		}

		if (indent == 0) {
			if (selectName!="") {
				html.append("</select>");
			}
		}
		return html.toString();
	}
	
	/**
	 * Renders one folder's files into the tree, the detail rows in attachHtml and the text-only
	 * list. Always returns 1.
	 */
	public static int getAttachTableHtml(Request req, Vector attachments, Hashtable attachmentId, AttachmentManager am, SimpleDateFormat sdf, boolean editFlag, boolean anonymous, StringBuffer finalAttachString, StringBuffer finalAttachStringTextOnly, StringBuffer attachHtml, StringBuffer editAttachHtml, StringBuffer javaScriptHtml, AttachmentFolder folderRoot, AttachmentFolder folder, int indent, boolean isEmail) {
		int numAttachments = 1;

		SortedEnumeration se = new SortedEnumeration(attachments.elements(), new AttachmentComparer(am));
		Vector attachList = se.getAsVector();

		StringBuffer indentString = new StringBuffer();
		StringBuffer indentStringTextOnly = new StringBuffer();

		for (int i = 0; i < indent; ++i) {
			if (isEmail && !anonymous) {
				indentString.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			}
			else {
				indentString.append("<img src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" style=\"visibility:hidden;\"> ");
			}
			indentStringTextOnly.append("       ");
		}
		
		if (attachList.size() > 0) {
			Properties props = ContextManager.getGlobalProperties(req);
			// A hide setting counts as on when it is present and neither empty nor "0".
			boolean hideComment = props.getProperty("attachmentHideComment") != null && !"".equals(props.getProperty("attachmentHideComment")) && !"0".equals(props.getProperty("attachmentHideComment"));
			boolean hideVersion = props.getProperty("attachmentHideVersion") != null && !"".equals(props.getProperty("attachmentHideVersion")) && !"0".equals(props.getProperty("attachmentHideVersion"));
			
			for (int i = attachList.size()-1; i >= 0; --i) {
	        	AttachmentDescriptor ad = (AttachmentDescriptor) attachList.get(i);
	        	if (ad.mOriginalFilename.length() != 0) {
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						finalAttachString.append("<tr><td style=\"vertical-align:top;white-space:nowrap;\">");
					}

					Long id = (Long)attachmentId.get(ad);
					// mComment must be non-null here, because new String(null) throws
					// NullPointerException. Double quotes are removed outright, not turned into
					// &quot;, and the rest is then escaped. The result goes into alt and title
					// attribute values and into table cells.
					String comment = new String(ad.mComment);
					comment = comment.replaceAll("\"","");
					comment = escapeHtml(comment);
  
					finalAttachString.append("<div id=\"attachFile" + id + "\" ");

	        		if (req.mCurrent.get("cloneBugSetup") == null) {
		        		finalAttachString.append("onClick=\"selectFile(" + id + ");\" ");
	        		}
	        		
					finalAttachString.append("style=\"padding:0px 8px 0px 8px;cursor:pointer;");
		
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						// Do nothing for Cloning
					}
					else {
						// In the interactive view, file entries start hidden.
						finalAttachString.append("display:none;");
					}
		
					finalAttachString.append("\">");
		
					finalAttachString.append(indentString);

					String text_gif;
					if (isEmail && !anonymous) {
					    text_gif = "cid:text.gif";
					}
					else {
					    text_gif = "<SUB REVISIONPREFIX>com/other/text.gif";
					}

					String page = am.getViewAttachmentPage();
					if (anonymous)
						page = "com.other.AnonViewAttach";
					
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
					    finalAttachString.append("<a href=\"<SUB SHORTURL>?page=" + page + "&CONTEXT=" + am.getContextId() + "&" + "attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" " + "style=\"{color:black;font-weight:normal;text-decoration:none}\">");
					}
					else {
					    // An invisible icon takes the place of a folder's toggle icon, so file
					    // names line up with folder names.
					    finalAttachString.append("<img src=\"" + text_gif + "\" style=\"visibility:hidden\"> ");
					}
					finalAttachString.append("<img src=\"" + text_gif + "\" alt=\"" + comment + "\" title=\"" + comment + "\" border=0> " + escapeHtml(ad.mOriginalFilename));
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						finalAttachString.append("</a>");
					}
					finalAttachString.append("</div>");

					finalAttachStringTextOnly.append(indentStringTextOnly + "[FILE] " + ad.mOriginalFilename);

					if (!hideComment) {
						if (ad.mComment != null && ad.mComment.length() > 0) {
							finalAttachStringTextOnly.append(" : " + ad.mComment);
						}
					}

					if (!hideVersion) {
						if (ad.mVersion != null && ad.mVersion.length() > 0) {
						    finalAttachStringTextOnly.append(" (" + ad.mVersion + ")");
						}
					}

					finalAttachStringTextOnly.append("\n");

					attachHtml.append("<tr id=showAttachFile" + id + " style=\"");

					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						// Do nothing for Cloning
					}
					else {
						attachHtml.append("display:none;");
					}

					attachHtml.append("cursor:pointer;\" onClick=\"selectAttach(" + id + ");\">");
					attachHtml.append("<td valign=top>");

					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						attachHtml.append("<a href=\"<SUB SHORTURL>?page=" + am.getViewAttachmentPage() + "&CONTEXT=" + am.getContextId() + "&" + "attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" " + "style=\"{color:black;font-weight:normal;text-decoration:none}\">");
					}
						
					if (!hideComment) {
					    attachHtml.append("<img src=\"com/other/comment.gif\" alt=\"" + comment + "\" title=\"" + comment + "\" border=0 onclick=\"showComment(event,"+id+");\"> ");
					}
					attachHtml.append("<img src=\"" + text_gif + "\" alt=\"" + comment + "\" title=\"" + comment + "\" border=0>" + escapeHtml(ad.mOriginalFilename));

					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						attachHtml.append("</a>\r\n");
					}
					attachHtml.append("</td><td>");
					String size = ad.getPresentationFileSize();
					attachHtml.append(size + "</td>");
					if (!hideVersion) {
					    attachHtml.append("<td>" + escapeHtml(ad.mVersion) + "</td>");
					}
					attachHtml.append("<td>" + escapeHtml(ad.mCreatedBy) + "</td>");
					attachHtml.append("<td>");
					String date;
					if (ad.mAttachmentDate != null) {
				    	date = sdf.format(ad.mAttachmentDate);
					} else {
				    	// This placeholder appears in both the detail rows and the email or clone
				    	// rows.
				    	date = "Unknown";
					}
					attachHtml.append(date + "</td>");
					attachHtml.append("</tr>\r\n");

					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						finalAttachString.append("</td>");
						if (req.mCurrent.get("cloneBugSetup") != null) {
							// Clone fields here are numbered by the attachment id from
							// attachmentId, not by a position counter.
							finalAttachString.append("<td style=\"vertical-align:bottom;\"><input name=cloneAttachment"+id+" type=checkbox value=\"" + ad.mAttachmentFilename + "\"></td>");
							if (!hideComment) {
								finalAttachString.append("<td style=\"vertical-align:bottom;\"><input name=cloneAttComment"+id+" type=textfield value=\"" + comment + "\"></td>");
							}
						}
						else {
							if (!hideComment) {
								finalAttachString.append("<td style=\"vertical-align:bottom;\">" + comment + "</td>");
							}
						}
						finalAttachString.append("<td style=\"vertical-align:bottom;\">" + size + "</td>");
						if (!hideVersion) {
						    finalAttachString.append("<td style=\"vertical-align:bottom;\">" + escapeHtml(ad.mVersion) + "</td>");
						}
						finalAttachString.append("<td style=\"vertical-align:bottom;\">" + escapeHtml(ad.mCreatedBy) + "</td>");
						finalAttachString.append("<td style=\"vertical-align:bottom;\">" + date + "</td></tr>\r\n");
					}
				}
			}
			// This runs once per folder that has at least one file.
			getAttachShowTable(req, attachList, attachmentId, am, sdf, editFlag, anonymous, editAttachHtml, javaScriptHtml, finalAttachStringTextOnly, folderRoot, folder);
		}
		return numAttachments;
	}

	/**
	 * Null input returns null, which string concatenation renders as the text "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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
	 * Null input returns null.
	 */
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			}
			else {
				String hex = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			}
		}
		return sb.toString();
	}

}
