/*
 * Renders a dashboard component that pages through a bug list as an HTML table, with mMaxBugs rows
 * per page and the columns in mColumns. getComponentDetails fetches the bugs for a set definition
 * and clamps the requested offset. It then writes a caption with ajaxDashboard paging links,
 * followed by a header and rows built by MainMenu. config takes the page size and column list from
 * the request, and encodeInfo and decodeInfo save both after the base class's data.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class DashboardObjectList extends DashboardComponent {

	/**
	 * These prefixes mark the two lines this class adds to the encoded form.
	 */
	private static String MAXITEMS = "MaxItems:";
	private static String COLUMNS = "Columns:";
	/**
	 * Rows per page, which is also the step used by the paging links.
	 */
	public int mMaxBugs = 5;
	/**
	 * Column ids kept as strings; getExtraConfigSections parses each one as a number.
	 */
	public Vector mColumns = new Vector();

	public DashboardObjectList(int uid) {
		super(uid);
	}

	/**
	 * The storage helper builds loaded components through this constructor before decoding them.
	 */
	public DashboardObjectList() {
	}

	/**
	 * The column Vector is copied so that a clone's column order can change independently; the
	 * elements themselves are shared.
	 */
	public Object clone() throws CloneNotSupportedException {
		DashboardObjectList	clone = (DashboardObjectList) super.clone();
		if (mColumns != null)	clone.mColumns = (Vector) mColumns.clone();
		return clone;
	}

	/**
	 * A new list starts with a copy of the user profile's menu columns.
	 */
	public DashboardObjectList(Request r) throws Exception {
		super(r);

		UserProfile up = (UserProfile) r.mLongTerm.get("userProfile");
		mColumns = (Vector) up.mMenu.clone();
	}

	/**
	 * Builds the HTML for one page. For example, 12 bugs, a page size of 5 and offset 5 give rows
	 * 5 to 9 and the caption "6-10 of 12".
	 */
	public String getComponentDetails(Request r, SetDefinition sd) {

		UserProfile up = (UserProfile) r.mLongTerm.get("userProfile");
		Vector groupNames = (Vector) r.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(r).getGroups(groupNames);
		ConfigInfo ci = ContextManager.getConfigInfo(r);

		Vector buglist= ContextManager.getBugManager(r).getBugList(sd, r);
		// An offset beyond the list falls back to its last index, and a negative one becomes 0. An
		// empty list therefore gives offset 0 and the caption "1-0 of 0".
		int offset=0;
		if (r.mCurrent.get("offset")!=null)
		offset = r.getAttributeAsInteger("offset");
		if (offset > buglist.size())
			offset = buglist.size()-1;
		if (offset < 0) offset=0;
		// This is the exclusive end index of the page, and it is clamped to the list size below.
		int maxBugs=offset+mMaxBugs;

		Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		// Permission filtering works on a copy, so the saved column list keeps columns the current
		// user cannot see.
		Vector columns = MainMenu.checkColumnPermissions(r,FilterStruct.getVectorCopy(mColumns),groups,fieldControl);
		// These attributes go to header and row generation; the "mw-" entries set 120 as the width
		// for the three date columns.
		Hashtable attr = new Hashtable();
		attr.put("DASHBOARD","true");
		attr.put("DASHBOARD_ID",""+mId);

		attr.put("mw-"+MainMenu.DATELASTMODIFIED,"120");
		attr.put("mw-"+MainMenu.ENTEREDDATE,"120");
		attr.put("mw-"+MainMenu.REQUESTEDDUEDATE,"120");

		Properties props0 = ContextManager.getGlobalProperties(0);
		// The extra row-check attribute is added only when the global property is "1" and the
		// component belongs to context 0.
		if ("1".equals(props0.get("CardiganGroup")) && (mContextId==0)) {
			attr.put("RowCheck113","113");
		}
		Vector allColumns = ViewBug.calcAllColumns(ci,r,columns,attr);
		int colspan=ViewBug.getColumnSpan(allColumns,attr);

		SimpleDateFormat sdf_d = ModifyBug.getShortDateFormat(up);
		SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat(up);

		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);

		StringBuffer sb = new StringBuffer();
		sb.append("<DIV id=\"componentDetails"+mId+"\" class=\"dashboardObjectList\" style=\"width: 100%; margin: 0px; padding: 0px;white-space:nowrap;\">");
		if (buglist.size()<maxBugs) {
			maxBugs = buglist.size();
		}

		sb.append("<div class=caption>"+(offset+1)+"-"+maxBugs+" of "+buglist.size());
		// The previous link can produce a negative offset: from offset 3 with a page size of 5 it
		// asks for -2, which the clamp above turns into 0.
		if (offset>0) {
			sb.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.UPDATECOMPONENT+"&uid="+mId+"&offset="+0+"')\">&lt;&lt;</A>");
			sb.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.UPDATECOMPONENT+"&uid="+mId+"&offset="+(offset-mMaxBugs)+"')\">&lt;</A>");
		}
		// The last-page link targets size minus the page size; with 12 bugs and 5 per page it goes
		// to offset 7, showing rows 8-12.
		if (maxBugs<buglist.size()) {
			sb.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.UPDATECOMPONENT+"&uid="+mId+"&offset="+(offset+mMaxBugs)+"')\">&gt;</A>");
			sb.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.UPDATECOMPONENT+"&uid="+mId+"&offset="+(buglist.size()-mMaxBugs)+"')\">&gt;&gt;</A>");
		}
		sb.append("</div>");

		AdminColorCode.setupColorCodesByPriority(r);

		if (mScroll)
			sb.append("<TABLE class=\"dashWideTable\" id=\"objectlist"+mId+"\" border=0 cellspacing=0>");
		else
			sb.append("<TABLE class=\"dashWideTable\" id=\"objectlist"+mId+"\" border=0 cellspacing=0>");
		sb.append(MainMenu.generateBugHeader(r,columns,attr,null,sd,false));

		// The loop index c is also passed to row generation as the row number.
		for (int c=offset;c<maxBugs;c++) {
			if (c<buglist.size()) {
				BugStruct bs = (BugStruct)buglist.elementAt(c);
				sb.append(MainMenu.generateBugRow(0,r, bs,colspan,allColumns,
						columns,attr,pri,sdf_d,sdf_dt,
						c,false,false,false,"com.other.ViewBug",false,false));
			} else {
				sb.append("<tr FITISSUE class=menurow1><td>&nbsp;");
				if (attr.toString().indexOf("Icon-")>=0) {
					sb.append("<IMG TITLE=\"Nov 16 2011 (22:32)\" SRC=\"<SUB REVISIONPREFIX>com/other/trans16.gif\">");
				}
				sb.append("</td></tr>");
			}
		}
		sb.append("</TABLE>");

		sb.append("</DIV>");
		// The colour-code CSS is returned to the caller through the request under COMPONENTHEAD,
		// not in the returned HTML.
		r.mCurrent.put("COMPONENTHEAD","<SUB COLORCODE_CSS>"+AdminColorCode.getComboCss(r)+"\n");
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.other.DashboardComponent#getExtraConfigSections(com.other.Request)
	 */
	public String getExtraConfigSections(Request r) {
		// Non-numeric entries are skipped, and each label comes from getRowTitle after placeholder
		// substitution.
		String selectedColumns = "";

		Enumeration<String> e = mColumns.elements();
		while (e.hasMoreElements()) {
			String next = e.nextElement();
			try {
				String fieldName = MainMenu.getRowTitle(r,Double.valueOf(next),false);
				fieldName = HttpHandler.subst(fieldName,r,null);

				selectedColumns+="<option value=\""+next+"\">"+fieldName;
			}
			catch (NumberFormatException ex) {
			}
		}


		// Element ids and the onclick handlers carry mId, so several components on one page do not
		// clash.
		return "<h2><a href=\"#\"><SUB sDashComponentColumns></a></h2><div  class='clicker'>"+
		"<table class=dashOptions><tr><td style='text-align:right'>"+
		 "<div id="+mId+"fieldSelect_div style='padding: 4px;text-align: right; background-color: #efefef; border: 1px solid gray;height:190px'>"+
		 "</div>"+
		 "</td>"+
		 "<td style='padding:10px;text-align:right;'>"+
		 "<div id="+mId+"fieldList_div style='padding: 4px;background-color: #efefef; border: 1px solid gray;height:190px'>"+
		"<table cellpadding=0 cellspacing=4>"+
		"<tr><td class=fitlabel style='text-align:center;padding:6px;white-space:nowrap;'><SUB sDashComponentSelectedColumns></td></tr>"+
		"<tr><td>"+
		"<select id="+mId+"fieldList style='width:100%;' size=7>"+selectedColumns+"</select>"+
		"</td></tr>"+
		"<tr><td style='text-align:right;'>"+
		"<img id=moveUp hspace=5 onclick='fieldListUp("+mId+");' src='<SUB REVISIONPREFIX>com/other/up_black.gif'>"+
		"<img id=moveDown hspace=5 onclick='fieldListDown("+mId+");' src='<SUB REVISIONPREFIX>com/other/down_black.gif'>"+
		"<input type=button onclick='fieldListRemove("+mId+");' value=Remove>"+
		"</td></tr></table>"+
		"</div>"+
		"</td>"+
		"</tr>"+
		"</table>"+
		"</div>";
	}

	/* (non-Javadoc)
	 * @see com.other.DashboardComponent#getComponentConfigFields(com.other.Request)
	 */
	public String getComponentConfigFields(Request r) {
		// The items field is prefilled with the current page size.
		return "<TR><TD class=dashlabel><SUB sDashComponentNumItems>: </TD><TD><INPUT id=\""+mId+"items\" name=\"items\" value=\""+mMaxBugs+"\"></TD></TR>";
	}

	/* (non-Javadoc)
	 * @see com.other.DashboardComponent#config(com.other.Request)
	 */
	public void config(Request r) {
		// The page size changes only if "items" was sent. If "fieldList" was sent, it replaces the
		// whole column list in the submitted order.
		super.config(r);

		if (r.mCurrent.get("items")!=null)
			mMaxBugs = r.getAttributeAsInteger("items");

		if (r.mCurrent.get("fieldList") != null) {
			String fieldList[] = r.getAttributes("fieldList");
			mColumns = new Vector();
			for (int c=0;c<fieldList.length;c++) {
				mColumns.addElement(fieldList[c]);
			}
		}
	}

	/**
	 * Lists the request parameters that config reads.
	 */
	public String getConfigParameters(Request r) {
		return "items,fieldList";
	}

	/* (non-Javadoc)
	 * @see com.other.DashboardComponent#encodeInfo()
	 */
	public String encodeInfo() {
		// With a page size of 5 and columns "1" and "3", this appends "MaxItems:5" and "Columns:1
		// 3 " as two lines; column ids therefore cannot contain spaces.
		StringBuffer sb = new StringBuffer(super.encodeInfo());
		sb.append(MAXITEMS+mMaxBugs+"\n");
		sb.append(COLUMNS);
		for (int c=0;c<mColumns.size();c++) {
			sb.append(mColumns.elementAt(c)+" ");
		}
		sb.append("\n");
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.other.DashboardComponent#decodeInfo(java.io.BufferedReader)
	 */
	public void decodeInfo(BufferedReader br) throws IOException {
		// Reads to the end of the stream after the base fields. Unrecognised lines are ignored, a
		// missing line keeps its default, and a non-numeric MaxItems throws NumberFormatException.
		super.decodeInfo(br);
		String line;
		while ((line=br.readLine()) != null) {
			if (line.indexOf(MAXITEMS)==0) {
				mMaxBugs = Integer.parseInt(line.substring(MAXITEMS.length()));
			} else if (line.indexOf(COLUMNS)==0) {
				mColumns = new Vector();
				String columns = line.substring(COLUMNS.length());
				StringTokenizer toke = new StringTokenizer(columns," ");
				while (toke.hasMoreTokens()) {
					String item = toke.nextToken();
					mColumns.addElement(item);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.other.DashboardComponent#getComponentType()
	 */
	public String getComponentType() {
		// The type label this component reports.
		return "Object List";
	}

}
