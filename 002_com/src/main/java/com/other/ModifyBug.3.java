package com.other;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Builds attachment listings for a bug: an HTML thumbnail picker, plain and linked name lists, an
 * export path list, and the full attachment manager table.
 */
public class ModifyBug implements Action
{
    public static String getAttachmentThumbnail(String bsId, int contextId) {
        // The select's onchange passes the bug id to changeThumbnailImage so the preview image can
        // follow the chosen option.
        String thumbnailJS = " onchange<SUB ACC_OVERRIDE>=\"changeThumbnailImage(" + bsId + ");\"";
        StringBuffer attachTextString = new StringBuffer();
        BugManager bm = ContextManager.getBugManager(contextId);
        Vector attachments = bm.getAttachments(Long.parseLong(bsId));
        if(attachments != null && attachments.size() > 0) {
            StringBuffer options = new StringBuffer( "<select id=thumbnailSelect" + bsId + thumbnailJS + ">");
            Enumeration e = new SortedEnumeration(attachments.elements(), new AttachmentComparer(bm));
            while (e.hasMoreElements()) {
                AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
                // Attachments with an empty original filename are skipped here and in the other
                // listings.
                if (ad.mOriginalFilename.length() == 0) {
                    continue;
                }
                String shortName = getAttachShortName(ad.mOriginalFilename);
                String link = "<SUB SHORTURL>?page=com.other.ViewAttachment&CONTEXT=" +
                    contextId + "&attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>";
                // Only the first listed attachment in sorted order seeds the preview image; later
                // ones only add options.
                if (attachTextString.length() == 0) {
                    attachTextString.append("<img id=thumbnailImg" + bsId  + " width=100 height=100 vspace=2 hspace=2 align=left src=\"" + link + "\"><br clear=all>");
                }

                // Names over 12 characters are cut to 12 plus "..", so "screenshot_final.png"
                // shows as "screenshot_f..".
                if(shortName.length() > 12) {
                    shortName = shortName.substring(0,12) + "..";
                }

                options.append("<option value=\"" + link + "\">" + escapeHtml(shortName) );
            }
            options.append("</select>");

            // The picker is added only when the bug has more than one attachment. This count
            // includes entries skipped for an empty filename.
            if(attachments.size() > 1) {
                attachTextString.append(options.toString());
            }
        }

        return attachTextString.toString();
    }

    /**
     * Plain name list without links.
     */
    public static String getAttachText(String bugId, int contextId) {
        return getAttachText(bugId, contextId, false);
    }
    /**
     * Returns one CRLF-terminated line per attachment, giving the path it would have under the
     * export folder.
     */
    public static String exportAttachText(long bugId, int contextId, boolean includeDir)
    {
        StringBuffer attachTextString = new StringBuffer();
        BugManager bm = ContextManager.getBugManager(contextId);
        Vector attachments = bm.getAttachments(bugId);
        if(attachments != null && attachments.size() > 0) {
            Enumeration e = new SortedEnumeration(attachments.elements(), new AttachmentComparer(bm));
            while (e.hasMoreElements()) {
                AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
                if (ad.mOriginalFilename.length() == 0) {
                    continue;
                }
                String basedir = "";
                // Context 0 gets no prefix. Context 3 gives "data3/exportedAttachments/<project
                // id>/<name>".
                if(bm.mContextId > 0) {
                    basedir = "data" + bm.mContextId + "/";
                }
                String dir = basedir + "exportedAttachments/" + Project.getUniqueProjectId(ad.mBugId, bm.mContextId);
                String shortName = getAttachShortName(ad.mOriginalFilename);
                // The comment is appended only when it is not blank and the
                // exportAttachmentComment key exists, whatever its value.
                if(ad.mComment != null && ad.mComment.trim().length() > 0
                   && ContextManager.getGlobalProperties(contextId).get("exportAttachmentComment") != null) {
                    shortName = shortName + " - " + ad.mComment;
                }
                attachTextString.append( dir + "/" + shortName + "\r\n");
            }
        }

        return attachTextString.toString();
    }

    /**
     * With links set, each name is wrapped in an anchor to ViewAttachment that opens in a new
     * window. Each entry ends with a <br>.
     */
    public static String getAttachText(String bugId, int contextId, boolean links)
    {
        StringBuffer attachTextString = new StringBuffer();
        BugManager bm = ContextManager.getBugManager(contextId);
        Vector attachments = bm.getAttachments(Long.parseLong(bugId));
        if(attachments != null && attachments.size() > 0) {
            Enumeration e = new SortedEnumeration(attachments.elements(), new AttachmentComparer(bm));
            while (e.hasMoreElements()) {
                AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
                if (ad.mOriginalFilename.length() == 0) {
                    continue;
                }
                String shortName = getAttachShortName(ad.mOriginalFilename);
                String preLink = "", postLink = "";
                if(links) {
                    preLink = "<A HREF=\"<SUB SHORTURL>?page=com.other.ViewAttachment&CONTEXT=" +
                        contextId + "&attachment=" + ad.mAttachmentFilename +
                        "<SUB SESSION><SUB RANDOM>\" target=\"_blank\">";
                    postLink = "</A>\r\n";
                }
                attachTextString.append( preLink + escapeHtml(shortName) + postLink + "<br>\r\n");
            }
        }
        return attachTextString.toString();
    }
    private static String escapeHtml(String s) {
        // A null input becomes the text "null" rather than throwing.
        String value = String.valueOf(s);
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    public static String getAttachShortName(String fullName) {
        // A backslash is looked for only when there is no forward slash. "C:\docs\a.txt" gives
        // "a.txt", but "a/b\c.txt" gives "b\c.txt". A name ending in a separator gives an empty
        // string.
        int fnIndex = fullName.lastIndexOf("/");
        if(fnIndex == -1) {
            fnIndex = fullName.lastIndexOf("\\");
        }

        if(fnIndex != -1 && fullName.length() > fnIndex) {
            fullName = fullName.substring(fnIndex + 1);
        }

        // Reads the context 0 properties whatever context the attachment belongs to. Only the
        // key's presence matters.
        if(ContextManager.getGlobalProperties(0).get("removeAttNameSpaces") != null) {
            fullName = CheckMailSearch.substitute(fullName, " ", "");
        }


        return fullName;
    }

    public static String getAttachTable(Request req, String bugId, int contextId, boolean editFlag, UserProfile up) {
        return getAttachTable(req, bugId, contextId, editFlag, false, up);
    }
    public static String getAttachTable(Request req, String bugId, int contextId, boolean editFlag, boolean anonymous, UserProfile up) {
        BugManager bm = ContextManager.getBugManager(contextId);
        return getAttachTable(req, bugId, bm, editFlag, anonymous, up);
    }
    /**
     * Renders the folder-based attachment manager. It also stores a text-only list in the request
     * under TEXTONLYATTACHMENTLIST.
     */
    public static String getAttachTable(Request req, String bugId, AttachmentManager am, boolean editFlag, boolean anonymous, UserProfile up) {

        long submitStart = System.currentTimeMillis(), submitNext = 0, submitLast = submitStart;
        StringBuffer submitLog = new StringBuffer();
        int submitCount = 0;
        String submitPrefix = "getAttachTable id:" + bugId;
        Properties baseProps = ContextManager.getGlobalProperties(0);
        // The old model is checked first, so none of the settings below apply to it.
        if(baseProps.getProperty("oldAttachmentModel") != null) {
            return getAttachTableOld(req, bugId, am, editFlag, anonymous, up);
        }
        Properties props = ContextManager.getGlobalProperties(req);
        boolean hideComment = false;
        // Only a non-empty value other than "0" turns hiding on. hideVersion follows the same
        // rule.
        if(props.getProperty("attachmentHideComment") != null &&
           !"".equals(props.getProperty("attachmentHideComment")) &&
           !"0".equals(props.getProperty("attachmentHideComment"))) hideComment = true;

        boolean hideVersion = false;
        if(props.getProperty("attachmentHideVersion") != null &&
           !"".equals(props.getProperty("attachmentHideVersion")) &&
           !"0".equals(props.getProperty("attachmentHideVersion"))) hideVersion = true;

        StringBuffer finalAttachString = new StringBuffer();
        StringBuffer finalAttachStringTextOnly = new StringBuffer();
        submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
        Vector attachments = am.getAttachments(Long.parseLong(bugId));
        submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;

        // The accessible view is chosen before a null list is replaced, so it returns before
        // TEXTONLYATTACHMENTLIST is set. getAttachTableAccessible handles null itself.
        if(ContextManager.isAccessible(req)) {
            return getAttachTableAccessible(req, bugId, am, editFlag, anonymous, up, attachments);
        }

        if (attachments == null) {
            attachments = new Vector();
        }
        // The table is also rendered with no attachments when editing or when PASSIT is set.
        if((attachments != null && attachments.size() > 0) || editFlag || ServerConstants.PASSIT) {
            SortedEnumeration se = new SortedEnumeration(attachments.elements(), new AttachmentComparer(am));
            // The sorted copy replaces the list, so the numbering below and the hidden numAttach
            // both follow display order.
            attachments = se.getAsVector();
            Hashtable attachmentId = new Hashtable();
            int attId = 1;
            submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
            // Numbers are 1-based and keyed by descriptor, so the third attachment in sorted order
            // maps to 3.
            for (attId = 1; attId <= attachments.size(); attId++) {
                attachmentId.put(attachments.get(attId - 1), new Long(attId));
            }
            SimpleDateFormat sdf = getShortDateTimeFormat(up);
            String sHideLinks = req.getAttribute("HideLinks");
            boolean isEmail = false;
            // Only the exact value "true" counts as email output.
            if(sHideLinks != null && sHideLinks.length() != 0 && sHideLinks.compareTo("true") == 0) {
                isEmail = true;
            }
            finalAttachString.append("<div id=updatedAttach style=\"color:red;display:none;width:100%;text-align:center;\"><SUB sAttachmentUpdated></div>");
            finalAttachString.append("<div id=AttachmentManager>\r\n");
            finalAttachString.append("<table class=\"attachmentHolder\" frame=\"hsides\" rules=\"groups\">\r\n");
            finalAttachString.append("<colgroup align=\"left\" width=\"33%\"><colgroup align=\"left\">\r\n");
            finalAttachString.append("<tr><td><table class=\"attachment\" cellpadding=0 cellspacing=0>\r\n");
            finalAttachString.append("<thead><tr><th style=\"border-right:none\"><a name=\"AttachmentManager\"></a>");
            // Email, clone setup and VAB_INDEX all switch off the folder UI in favour of the flat
            // column header. Every later block tests the same three conditions, so the opened
            // cells and tables stay balanced.
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                finalAttachString.append("<img id=showAttachImg src=\"<SUB REVISIONPREFIX>com/other/text.gif\" style=\"float:right;\" onclick=\"showAttachInFolder();\" title=\"Click to show attachment files in the folder list below\">" +
                                         "<img id=hideAttachImg src=\"<SUB REVISIONPREFIX>com/other/folder.gif\" style=\"float:right;display:none;\" onclick=\"hideAttachInFolder();\" title=\"Click to hide attachment files in the folder list below\">" );
            }
            finalAttachString.append("Folders</th>");
            if(isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
                finalAttachString.append("<th style=\"border-left:1px solid black;\">");
                // Clone setup adds a leading clone column before the comment column.
                if(req.mCurrent.get("cloneBugSetup") != null) {
                    finalAttachString.append("<SUB sClone></th><th>");
                }
                String sVer = hideVersion ? "" : "<th><SUB sAttachmentVersion></th>";
                finalAttachString.append("<SUB sAttachmentComment></th><th><SUB sAttachmentSize></th>" +
                                         sVer +
                                         "<th><SUB sAttachmentUploadedBy></th><th style=\"border-right:none\"><SUB sAttachmentDateUploaded></th>");
            }

            finalAttachString.append("</tr></thead>\r\n");
            finalAttachString.append("<tbody>");

            //////////////////////////////////////////////////////////////////////////////////
            //Folder edit menu
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                finalAttachString.append("<tr><td style=\"padding:0pt;white-space:nowrap;\">\r\n");
                finalAttachString.append("<div id=attachFolderEditMenu style=\"display:none;position:absolute;background:white;\">");
                finalAttachString.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder><tr id=editFolderCreate onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"createSubFolder();\"><td><SUB sAttachmentCreateSubFolder></td></tr></table></div>");
                finalAttachString.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder style=\"border-top:none;\"><tr id=editFolderRename onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"renameFolder();\"><td><SUB sAttachmentRenameFolder></td></tr></table></div>");
                finalAttachString.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder style=\"border-top:none;border-bottom:none;\"><tr id=EditFolderDelete onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"deleteFolder();\"><td><SUB sAttachmentDeleteFolder></td></tr></table></div>");
                finalAttachString.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder><tr id=EditFolderGlobal onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"globalFolder();\"><td><SUB sAttachmentFolderGlobal></td></tr></table></div>");
                finalAttachString.append("</div>");
            }
            StringBuffer attachHtml = new StringBuffer();
            StringBuffer editAttachHtml = new StringBuffer();
            StringBuffer javaScriptHtml = new StringBuffer();

            /////////////////////////////////////////////////////////////////////////////////////////////
            //Set all Attachment manager options
            javaScriptHtml.append("<script language=JavaScript>var am=new AttachmentManager();var attachment;");
            if(ContextManager.getGlobalProperties(req).get("enableMailAtt") != null) {
                javaScriptHtml.append("enableMailAtt = 1;");
            }
            javaScriptHtml.append("var am=new AttachmentManager();var attachment;");
            if (editFlag) {
                javaScriptHtml.append("am.setAttachmentsEditable(true);");
                String foldersEditable = "true";
                if(props.getProperty("attachmentFolderEditAdminOnly") != null) {
                    String s = props.getProperty("attachmentFolderEditAdminOnly");
                    // Folder editing is withheld only from non-admins, and only when the setting
                    // is non-empty and not "0".
                    if(s.length() > 0 && !"0".equals(s) && req.mLongTerm.get("ADMIN") == null) {
                        foldersEditable = "false";
                    }
                }
                javaScriptHtml.append("am.setFoldersEditable(" + foldersEditable + ");");
                if(req.mLongTerm.get("ADMIN") != null) {
                    javaScriptHtml.append("am.setGlobalEditable(true);");
                }
            }
            // This runs after the edit block, so it overrides its flags for non-admins. Here any
            // value, even "0", applies.
            if(props.getProperty("attachmentChangesOnlyByAdmin") != null && req.mLongTerm.get("ADMIN") == null) {
                javaScriptHtml.append("am.setAttachmentsEditable(false);");
                javaScriptHtml.append("am.setAllowDelete(false);");
                javaScriptHtml.append("am.setGlobalEditable(false);");
            }
            if(hideComment) {
                javaScriptHtml.append("am.setHideComments(true);");
            }
            if(hideVersion) {
                javaScriptHtml.append("am.setHideVersion(true);");
            }



            submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
            // Fills the folder tree, the info rows, the edit markup and the script calls into the
            // buffers passed in. The returned value is written out as numFolder.
            int folderId = getFolderTable(Long.parseLong(bugId), req, attachments,
                                          attachmentId, am, sdf, editFlag, anonymous,
                                          finalAttachString, finalAttachStringTextOnly, attachHtml, editAttachHtml, javaScriptHtml, isEmail);
            javaScriptHtml.append("am.refreshHtml();</script>");
            submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                finalAttachString.append("</td></tr>");
            }
            finalAttachString.append("</tbody></table></td>\r\n");
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                finalAttachString.append("<td><table class=\"attachment\" id=\"attachmentInfoTable\" cellspacing=0 cellpadding=0>");
                finalAttachString.append("<thead><tr><th>Name</th><th><SUB sAttachmentSize></th>");
                if(!hideVersion) finalAttachString.append("<th><SUB sAttachmentVersion></th>");
                finalAttachString.append("<th><SUB sAttachmentUploadedBy></th><th style=\"border-right:none\"><SUB sAttachmentDateUploaded></th></tr></thead>\r\n");
                finalAttachString.append("<tbody>\r\n");
                // 5 matches the header columns Name, Size, Version, Uploaded by and Date. It drops
                // to 4 when the version column is hidden.
                int attachColSpan = 5;
                if(hideVersion) attachColSpan--;
                finalAttachString.append("<tr id=\"attachFolderEmpty\" style=\"display:none\"><td colspan=" + attachColSpan + "><SUB sAttachmentFolderEmpty></td></tr>\r\n");
                finalAttachString.append(attachHtml);
                finalAttachString.append("</tbody></table>\r\n");
                finalAttachString.append(editAttachHtml);
                finalAttachString.append("</td>");
            }
            finalAttachString.append("</tr></table>\r\n");
            // Opens folder 1 on load by calling its onclick handler.
            javaScriptHtml.append("<script language=\"JavaScript\">if (document.createElement) {  // unit test cases fail calling onclick without this \n  document.getElementById('attachFolder1').onclick();\n}\n</script>\r\n");
            // Counts every sorted attachment, including ones with an empty filename.
            finalAttachString.append("<input name=numAttach type=hidden value=" + attachments.size() + ">");
            finalAttachString.append("<input name=numFolder type=hidden value=" + folderId + ">");
            finalAttachString.append("</div>\r\n");
            if (!editFlag && ServerConstants.PASSIT) {
                finalAttachString.append("<br><a href=\"<SUB URLADD>&page=com.other.ModifyBug&bugId=" + bugId + "#AttachmentManager\">Add</a>\r\n");
            }

            if(baseProps.getProperty("oldAttachmentModel") == null) {
                finalAttachString.append("<div style='text-align:right'><a href='<SUB URLADD>&page=com.other.AttachmentArchive&BugId=" + bugId + "'><SUB sDownloadAttachmentArchive></a></div>");

            }
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                // The script is emitted only with the folder UI. In email, clone or VAB_INDEX
                // output it is built but dropped.
                finalAttachString.append(javaScriptHtml);
            }
        }

        // The timing log is printed only when logTimeToProcess reports the total as too long.
        submitNext = System.currentTimeMillis(); boolean submitTooLong = Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
        if(submitTooLong) Debug.println("VIEW_PROCESS_TIMES", submitLog.toString());

        // Stays empty when nothing was rendered, so readers always find a value after this path.
        req.mCurrent.put("TEXTONLYATTACHMENTLIST", finalAttachStringTextOnly.toString());
        return finalAttachString.toString();
    }
    /**
     * Flat table for accessible mode, one row per attachment with its folder path. An empty or
     * null list gives an empty string.
     */
    public static String getAttachTableAccessible(Request req, String bugId, AttachmentManager am, boolean editFlag, boolean anonymous, UserProfile up, Vector attachments) {
        if (attachments == null || attachments.size() == 0) {
            return "";
        }
        StringBuffer finalAttachString = new StringBuffer();
        // A one-element array lets the recursive calls share and advance the same counter.
        int attachmentCount[] = new int [1];
        attachmentCount[0] = 1;
        try {
            AttachmentFolder af = am.getAttachmentFolderRoot(Long.parseLong(bugId), attachments);
            getAccessibleAttachmentTable(req, am,anonymous, af, "", finalAttachString, attachmentCount);
            // The counter starts at 1 and is bumped after each attachment. Three attachments leave
            // it at 4, so numAttach becomes 3.
            attachmentCount[0]--;
            finalAttachString.append("<input type=hidden name=numAttach value=\"" + attachmentCount[0] + "\">");
        }catch(Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        return finalAttachString.toString();
    }

    public static void getAccessibleAttachmentTable(Request req, AttachmentManager am, boolean anonymous, AttachmentFolder af, String folderPrefix, StringBuffer finalAttachString, int attachmentCount[]) {
        Vector folderAttachments = af.getAttachmentList();
        String page = am.getViewAttachmentPage();
        // Anonymous viewers get AnonViewAttach links instead of the manager's page.
        if(anonymous) page = "com.other.AnonViewAttach";
        // The folder cell spans all of this folder's rows. Folders without attachments print no
        // row.
        if(folderAttachments.size() > 0) {
            finalAttachString.append("<tr><td rowspan=\"" + folderAttachments.size() + "\" valign=\"top\">" + escapeHtml(folderPrefix + af.mFolderName) + "</td>");
        }
        for (int c = 0; folderAttachments != null && c < folderAttachments.size(); c++) {
            AttachmentDescriptor ad = (AttachmentDescriptor) folderAttachments.elementAt(c);
            String shortName = getAttachShortName(ad.mOriginalFilename);
            // The first attachment shares the row opened with the folder cell; the rest open their
            // own.
            if(c > 0) {
               finalAttachString.append("<tr>");
            }


            finalAttachString.append("<td colspan=" + BugManager.getExtraSpan(req) + ">");
            // The hidden fields are numbered by the shared counter, so field names stay unique
            // across all folders.
            finalAttachString.append("<input name=editedAttach" + attachmentCount[0] + " type=hidden value=\"\">" +
                                     "<input name=deletedAttach" + attachmentCount[0] + " type=hidden value=\"\">" +
                                     "<input name=swappedAttach" + attachmentCount[0] + " type=hidden value=\"\">" +
                                     "<input name=deletedVersion" + attachmentCount[0] + " type=hidden value=\"\">" +
                                     "<input name=attId" + attachmentCount[0] + " type=hidden value=\"" + ad.mAttachmentFilename + "\">");

            finalAttachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page +
                                     "&CONTEXT=" + am.getContextId() + "&attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" target=\"_blank\">" + escapeHtml(shortName) + "</A> ");
            finalAttachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page +
                                     "&CONTEXT=" + am.getContextId() + "&attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>&BINARY=1\" target=\"_blank\">[Save]</a>");
            finalAttachString.append( "\r\n<span id=\"deleteAttachLink" + attachmentCount[0] + "\">") //to align links
                 .append("<A HREF=\"javascript:document.entry_form.deletedAttach" + attachmentCount[0] + ".value='1';") //set deletedAttach
                 .append("displaySection('deleteAttachLink" + attachmentCount[0] + "',false);\">[Delete]</A></span>"); //change links


            // String.valueOf keeps a null version or uploader printing as "null" instead of
            // failing.
            finalAttachString.append( " Size: " + ad.getPresentationFileSize() + " Comment: " + escapeHtml(ad.mComment) + " Version:" + escapeHtml(String.valueOf(ad.mVersion)) + " Uploaded by: " + escapeHtml(String.valueOf(ad.mCreatedBy)) + "</td></tr>");
            attachmentCount[0]++;
        }
        Vector subFolders = af.getFolderList();
        for(int c = 0; c < subFolders.size(); c++) {
            AttachmentFolder subFolder = (AttachmentFolder) subFolders.elementAt(c);
            // Subfolder names build on the parent path, giving names such as "Docs/Specs" in the
            // folder cell.
            getAccessibleAttachmentTable(req, am, anonymous, subFolder, folderPrefix + af.mFolderName + "/", finalAttachString, attachmentCount);
        }
    }
}
