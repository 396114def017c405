/*
 * Renders a custom bug field that displays the success and fail counts for the bug's current
 * version, read from the shared tables in SuccessFail. In read-only view it adds buttons that call
 * page scripts to report success or failure, and for bugs in the base context it adds the version,
 * a link to the log and either a link to the working revision or a button to create one. When the
 * field is editable it shows only the two counts. Filtering keeps a bug whose field text contains
 * the entered filter text, and sorting compares the stored field strings.
 */
package selroria.custom.adobe;

import com.other.BugComparer;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.WorkflowStruct;

import java.util.Hashtable;

/**
 * Custom user field showing the success and fail counts of a bug version,
 * with buttons to report success or failure.
 *
 */

public class SuccessFailCustomUserField extends CustomUserField {
	
		/**
		 * Keys into mTitles and mFilterName; only the SUCCESS filter name is used, by both the
		 * filter input and the filter check.
		 */
		public static Integer SUCCESS = new Integer(1);
		public static Integer FAIL = new Integer(2);

	public void setupTitles() {
		mTitles.put(SUCCESS,"Success");
		mTitles.put(FAIL,"Fail");
		mFilterName.put(SUCCESS,"Success");
		mFilterName.put(FAIL,"Fail");
        }

	public SuccessFailCustomUserField(UserField uf) { 
		super(uf,"SuccessFail"); 
		me = uf;
	}

	public String customQuickFormat(Request req, Object val, UserProfile up) {
		return customQuickFormat(mTitles,req,val,up);
	}
	
	/**
	 * The sortType argument is not used; the order comes only from comparing the two stored field
	 * values as strings.
	 */
	public int customCompare(BugStruct bs1, BugStruct bs2, double sortType) {
		String s1 = (String)bs1.getUserField(me.mId);
		String s2 = (String)bs2.getUserField(me.mId);
		return BugComparer.compareString(s1,s2);
	}

	/**
	 * The filter text is looked up under the "Success" filter name; with no such entry every bug
	 * passes, otherwise the bug passes only when its field value contains that text, with a
	 * missing value treated as "".
	 */
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs) {
		String s = (String)bs.getUserField(me.mId);
		if (s == null)
			s = "";
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId+"_CustomUF");
		if (cusHash.get(mFilterName.get(SUCCESS)) != null && s.indexOf((String)cusHash.get(mFilterName.get(SUCCESS))) < 0) {
			return false;
		}
		return true;
	}

	public String customColumnHeading(UserProfile up, int id) {
		return me.mName;
	}

	public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
		if (val == null) return "";
		return val.toString();
	}

	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly) {
		sb.append("<tr id=\"customRow"+me.mId+".1\">");
		sb.append("<td class=fitlabel>"+me.mName+":</td>");
		// The input name ends in the same filter name that customBugPass looks up.
		sb.append("<td class=input valign=top><input name=\"mCustomUF"+me.mId+"_"+mFilterName.get(SUCCESS)+"\" value=\"\"></td>");
		sb.append("<td class=fitlabel><!-- options --></td>");
		sb.append("</tr>");
	}

	/**
	 * The titles table is ignored; the value is printed as is, and null prints as an empty string.
	 */
	public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up) {
		StringBuffer sb = new StringBuffer();
		if (val == null) val = "";
		sb.append(val);
		return sb.toString();
	}
	
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly) {
		ContextManager.getGlobalProperties(req);
		ContextManager.getConfigInfo(req);
		String version = "0";
		if (bs.mVersion.length() > 0) {
			version = bs.mVersion;
			// Removes ".0" so that "2.0" becomes "2", giving the key "15-2" that SuccessFail
			// builds for bug 15 from the integer cast.
			version = Util.replaceString(version,".0","");
		}
		String logId = bs.mId+"-"+version;
		int success = 0;
		int fail = 0;
		// Counts are only read here, never loaded, so a version that nothing has parsed or
		// reported shows 0 for both.
		if (SuccessFail.successInfo.get(logId) != null) {
			success = (Integer)SuccessFail.successInfo.get(logId);
		}
		if (SuccessFail.failInfo.get(logId) != null) {
			fail = (Integer)SuccessFail.failInfo.get(logId);
		}
		sb.append("<tr>"); 
		sb.append("<td class=fitlabel>");
		sb.append(me.mName+":");
		sbTextOnly.append(me.mName+": ");
		sb.append("</td>");
		if (readonly) {
			sb.append("<td colspan=10>");
			sb.append("<style>div.count { float:left; xheight: 50px; width:200px; margin:2px;vertical-align:top;xpadding:10px;text-align:left;display:inline-block;xborder: 1px solid black; }</style>");
			sb.append("<script type='text/javascript' src='<SUB URLADD>&page=selroria.custom.adobe.SuccessFailJs'></script><div style='border: 1px solid; background-color:#dddddd;overflow:auto;'><div class=count id=successCount>Success Count: "+success+"</div>");
			// The buttons pass the bug's context id and bug id to script functions loaded from the
			// SuccessFailJs page included above.
			sb.append("<div class=count><input type=submit onclick='return adobeSuccessClick("+bs.mContextId+","+bs.mId+");' value='Successful'></div>");
			if (bs.mContextId == CreateRevision.BASECONTEXT) {
				sb.append("<div class=count style='float:right; width: 50%;'><div class=count style='float:left'>Version: "+version+"</div>");
				sb.append("<div class=count style='float:left'><a target=log href='<SUB URLADD>&page=selroria.custom.adobe.SuccessFail&action=view&bugId="+bs.mId+"'>See Log</a></div>");
				try {
					BugManager bmRev = ContextManager.getBugManager(CreateRevision.REVCONTEXT);
					// The revision is looked up under the same bug id in the revision context;
					// when there is none, or its status is "Approved", a Create Revision button is
					// shown instead of a link.
					BugStruct bsRev = bmRev.getBugFromBugTable(bs.mId);
					if (bsRev != null) bsRev = bmRev.getFullBug(bs.mId);
					if (bsRev != null && !"Approved".equals(bsRev.mCurrentStatus)) {
						sb.append("<div class=count style='clear:both;float:left'><a href='<SUB URLADDWITHOUTCONTEXT>&CONTEXT="+CreateRevision.REVCONTEXT+"&page=com.other.ViewBug&bugId="+bs.mId+"'>Working Revision</a></div>");
					} else {
						sb.append("<div class=count style='clear:both;float:left'><input type=submit onclick='return ajaxAdobeCreateRevision("+bs.mContextId+","+bs.mId+");' value='Create Revision'></div>");
						sb.append("<div style='clear:both;' id=createRevisionNote></div>");
					}
				} catch (Exception ex) {
					// The closing div below is still appended after an exception, so the
					// surrounding markup stays balanced.
					ExceptionHandler.handleException(ex);
				}
				sb.append("</div>");
			}
			sb.append("<div class=count style='clear: both;' id=failCount>Fail Count: "+fail+"</div>");
			sb.append("<div class=count>");
			sb.append("Fail Reason: <textarea id=adobeFailReason cols=50></textarea>");
			sb.append("<input type=submit onclick='return adobeFailClick("+bs.mContextId+","+bs.mId+");' value='Unsuccessful'>");
			sb.append("</div>");
			sb.append("</div>");
		
			sb.append("</td>\n"); 
		} else { 
			// In editable mode only the counts are shown, with no report buttons and no revision
			// controls.
			sb.append("<td xcolspan=10>");
			sb.append("<style>div.count { float:left; xheight: 20px; width:200px; margin:2px;vertical-align:top;xpadding:10px;text-align:left;display:inline-block;xborder: 1px solid black; }</style>");
			sb.append("<div style='border: 1px solid; background-color:#dddddd;overflow:auto;'><div class=count id=successCount>Success Count: "+success+"</div>");
			sb.append("<div class=count style='clear: both;' id=failCount>Fail Count: "+fail+"</div>");
			sb.append("<div class=count>");
			sb.append("</div>");
			sb.append("</div>");
			sb.append("</td>\n");
		}
		sb.append("</tr>"); 
	}
}
