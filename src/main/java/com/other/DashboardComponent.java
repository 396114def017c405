package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

/**
 * Base class for Dashboard Components.
 * A new component extends DashboardComponent and implements the abstract methods.
 */
public abstract class DashboardComponent {

	// variables and strings used for persistence of dash components
	public static String TITLE = "Title:";
	public static String CONTEXT = "Context:";
	public static String WIDTH = "Width:";
	public static String WIDTHUNITS = "Width Units:";
	public static String HEIGHT = "Height:";
	public static String HEIGHTUNITS = "Height Units:";
	public static String SCROLL = "Scroll:";
	public static String FONTSIZE = "Font Size:";
	public static String FONTSIZEUNITS = "Font Size Units:";
	public static String CSS =  "CSS:";  // misc CSS settings
	private static String COLLAPSED = "Collapsed: ";
	private static String FILTERSTART = "Filter: start";
	private static String BUGCOMPARER = "COMPARER:";
	private static String DCEND = "<!-- END OF DC -->";

	
	// component identifier - not persisted
	public long mId = -1;
	
	// Title for Component
	public String mTitle;
	
	// is this component collapsed on display
	public boolean mCollapsed = false;
	
	// Context for this component
	public int mContextId;
	
	// bugComparer if needed
	public BugComparer mBugComparer;
	
	// FilterStruct for this dashboard component - stored so we can change it and keep within context for a dashboard component
	public FilterStruct mFs;
	
	// Layout options
	public String mWidth = null;  		// supports % and px units
	public String mWidthUnits = null; 			// null or % or px
	
	public String mHeight = null;		// supports % and px units
	public String mHeightUnits = null; 		// null or % or px
	
	public String mOverflow = null; 		// not used yet

	public String mFontSize = null;
	public String mFontSizeUnits = null; 		// null or em or px
	
	public boolean mScroll = false;
	
	public String mCss = null;
	
	public DashboardComponent() {}
	public DashboardComponent(int id) {
		mId = (long)id;
	}
	
	public Object clone() throws CloneNotSupportedException {
		DashboardComponent clone = (DashboardComponent)super.clone();
		if (mFs != null) clone.mFs = (FilterStruct)mFs.clone();
		if (mBugComparer != null) clone.mBugComparer = (BugComparer)mBugComparer.clone();
		return clone;
	}

	//
	// creates a new dashboard component based on the current context
	// 
	public DashboardComponent(Request r) throws Exception {
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		SetDefinition sd = MainMenu.getSetDefinition(r);
		
		// clean up the filter
		FilterStruct fs = sd.mFilterStruct;
		String currentName = fs.mFilterName;
		fs.mFilterName = "";
		String stringRep = fs.encodeFltInfo();
		fs.mFilterName = currentName;
		FilterStruct copyFs = new FilterStruct(fs.mContextId);
		copyFs.decodeFltInfo(new BufferedReader(new StringReader(stringRep)));
		
		mTitle = copyFs.getFilterName(up);
		if (mTitle == null || mTitle.equals("null")) {
			mTitle = copyFs.toString(up);
		}
		mTitle = "<SUB sBug>: " + mTitle;
		mContextId = copyFs.mContextId;
		mFs = copyFs;
		mBugComparer = (BugComparer)sd.mBugComparer.clone();
	}
	
	public void setCollapsed(boolean val) {
		mCollapsed = val;
	}
	public boolean isCollapsed() {
		return mCollapsed;
	}

	//
	// renders the title of the dashboard component 
	public String getComponentTitle(Request req, boolean readonly) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("  <DIV id=\"dash_" + mId + "-title\"" + " class=\"dashboardTitle skinBackground" + mContextId + " rounded-corners-top\">");
		sb.append("   <TABLE border=\"0\" style=\"width: 100%; margin: 0px;\"><TR><TD width=\"90%\" class=\"componentTitle handle\"><div style='margin: 2px; color: inherit !important;'> " + mTitle + "&nbsp;&nbsp;&nbsp;</div></TD><TD align=\"right\" nowrap>");
		if (! readonly) {
			sb.append("    <A HREF=\"javascript:configComponent(" + mId + ")\"><img src=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" title=\"<SUB sOptions>\" border=\"0\"></A>");
			sb.append("    <A HREF=\"javascript:expcolComponent(" + mId + ")\"><img src=\"<SUB REVISIONPREFIX>com/other/minus_black.gif\" title=\"<SUB sExpCol>\" border=\"0\"></A>");
		}
		sb.append("    <A HREF=\"javascript:fullComponent(" + mId + ")\"><img src=\"<SUB REVISIONPREFIX>com/other/full_black.gif\" title=\"<SUB sOptions>\" border=\"0\"></A>");
		if (! readonly) {
			sb.append("    <A HREF=\"javascript:delComponent(" + mId + ")\" onclick=\"return confirm('<SUB sDashboardRemoveComponent>')\"><img src=\"<SUB REVISIONPREFIX>com/other/close_black.gif\"  title=\"<SUB sClose>\" border=\"0\"></A>");
		}
		sb.append("   &nbsp;</TD></TR></TABLE>");
		sb.append("  </DIV>");
		
		Request tempRequest = getTempRequestForContext(req,mContextId);
		return HttpHandler.subst(sb.toString(),tempRequest,null);
	}
	
	// this trivial implementation would need to be overriden in some components
	public String getConfigParameters(Request r) {
		return null;
	}
	
	public static Request getTempRequestForContext(Request r, int contextId) {
		return getTempRequestForContext(r,contextId,true);
	}
	
	//
	// creates a tempRequest contaminated with any stuff that the context might need
	// to display
	public static Request getTempRequestForContext(Request r, int contextId, boolean cloneCurrent) {
		Request tempRequest = new Request();	// new request so we do not pollute the real one
		tempRequest.mSessionId = r.mSessionId;
		if (cloneCurrent) {
			tempRequest.mCurrent = (Hashtable)r.mCurrent.clone();
		} else {
			tempRequest.mCurrent = new Hashtable();
		}
		tempRequest.mLongTerm.put("VALIDSESSION","1");

		if (r.getAttribute("login") != null) {
			tempRequest.mLongTerm.put("login", r.getAttribute("login"));
		}
		
		if (r.mLongTerm.get("userProfile") != null) {
			tempRequest.mLongTerm.put("userProfile", r.mLongTerm.get("userProfile"));
		}
		
		tempRequest.mLongTerm.put("Language",r.getAttribute("Language"));
		
		// check global filter
		if (r.mLongTerm.get("FilterMask_Area") != null) {
			tempRequest.mLongTerm.put("FilterMask_Area", r.mLongTerm.get("FilterMask_Area"));
		}
		if (r.mLongTerm.get("FilterMask_Project") != null) {
			tempRequest.mLongTerm.put("FilterMask_Project", r.mLongTerm.get("FilterMask_Project"));
		}
		
		
		// add any long term context specific stuff
		Hashtable contextLongterm = getContextLongterm(r,contextId);
		if (contextLongterm != null) {
			if (contextLongterm.get("SECFILTER") != null) {
				tempRequest.mLongTerm.put("SECFILTER",contextLongterm.get("SECFILTER"));
			}
			
			// the user's tracks (ContextManager.getAccessibleContextList), e.g. for the calendar
			if (contextLongterm.get(Dashboard.LONGTERMTABLE) != null) {
				tempRequest.mLongTerm.put(Dashboard.LONGTERMTABLE,contextLongterm.get(Dashboard.LONGTERMTABLE));
			}
			
			if (contextLongterm.get("userProfile") != null) {
				tempRequest.mLongTerm.put("userProfile", contextLongterm.get("userProfile"));
			} else {
				// fall back to the user profile of the current request
				UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
				if (up != null) {
					tempRequest.mLongTerm.put("userProfile", up);
				}
			
			}
			
		}
		
		tempRequest.mCurrent.put("CONTEXT", new Integer(contextId));
		HttpHandler.setBuiltInVariables(tempRequest);

		if (ServerConstants.PASSIT) {
      		String regCapitalOverride = (String)r.mLongTerm.get("sysSettingsTier1CapitalAmountOverride");
      		if (regCapitalOverride!=null && regCapitalOverride.length()>0) {
      			tempRequest.mLongTerm.put("sysSettingsTier1CapitalAmountOverride", regCapitalOverride);
      		}
      	}

		return tempRequest;
	}
	
	//
	// renders the contents of the dashboard component
	public String getComponentContents(Request r, DashboardStruct dash, String style) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("  <DIV id=\"dash_" + mId + "-contents\" class=\"dashboardContents\" ");
		if (mCollapsed) {
			style += "display: none";
		} 
		sb.append(" style=\"" + style + "\"");
		sb.append(">");
		
		// output the config form for the dashboard component
		sb.append(" <DIV id=\"dash_" + mId + "-config\" class=\"dashboardContentsConfig\" style=\"display: none\">");
		
		sb.append("<div id=\"dash_" + mId + "-configOptions\">");
		sb.append("<h2><a href=\"#\"><SUB sDashComponentProperties></a></h2>");
		sb.append("<div class='clicker'>");
		sb.append("<center><table class=dashOptions>");
		sb.append("<TR><TD class=dashlabel><SUB sDashComponentTitle>: </TD><TD><INPUT class=formInput id=\"" + mId + "title\" name=\"title\" value=\"" + mTitle + "\"></TD></TR>");
		sb.append(getComponentConfigFields(r));
		sb.append("</table></center>");
		sb.append("</div>");
		sb.append(getExtraConfigSections(r));

		sb.append("<h2><a href=\"#\"><SUB sDashComponentLayout></a></h2>");
		sb.append("<div  class='clicker'>");
		sb.append("<center><table style='padding-bottom:20px;'>");
		sb.append(getLayoutAttributes(r,dash));
		sb.append("</div>");
		
		sb.append("<h2><a href=\"#\"><SUB sDashComponentInfo></a></h2>");
		sb.append("<div  class='clicker'>");
		sb.append("<center><table class=dashOptions style='padding-bottom:20px;'>");
		if (mFs != null && mFs.mFilterName.equals("null")) {
			mFs.mFilterName = "";
		}
		sb.append("<TR><TD class=dashlabel><SUB sCurrentFilter>:</TD><TD>" + (mFs == null ? "" : mFs.toHtmlString("FORDASHBOARD", (Request)null)) + "</TD></TR>");    
		sb.append("<TR><TD class=dashlabel><SUB sDashComponentType>:</TD><TD>" + getComponentType() + "</TD></TR>");
		sb.append("<TR><TD class=dashlabel><SUB sDashComponentTrack>:</TD><TD>" + ContextManager.getInstance().getContext(new Integer(mContextId)).getTitleOrBugString() + "</TD></TR>");
		sb.append("<TR><TD colspan=2 align=center class=dashlabel><P><button onclick=\"showLargeConfig('" + mId + "');\">Expand As Dialog</button></TD></TR>");
		sb.append("</TABLE></center>");
		sb.append("</div>");
		sb.append("</div>");
		sb.append("<input type=hidden id=" + mId + "DcContext value=" + mContextId + ">");
		
		sb.append("<div style='padding:20px;'>");
		sb.append("<div style='display:inline; width:50%; padding:20px;'>");
		sb.append(" <INPUT type=\"button\" name=\"Cancel\" value=\"Cancel\" onclick=\"configComponent(" + mId + ")\">");
		sb.append("</div>");
		sb.append("<div style='display:inline; width:50%; padding:20px; text-align:right;'>");
    	sb.append("<INPUT type=\"button\" name=\"Save\" value=\"Save\" onclick=\"updateDashboard(" + mId);
    	if (getConfigParameters(r) != null) {
    		sb.append(",'" + getConfigParameters(r) + "'");
    	}
		sb.append(");\">");
		sb.append("</div>");
		sb.append("</div>");

		sb.append(" </DIV>");
		
		// show any filter details for the component and get the switches on the contents of the component itself
		
		// Setup a temprequest that contains stuff the component might need
		// The context and any user related stuff, etc
		
		Request tempRequest = getTempRequestForContext(r,mContextId);

		// copy in the filter details if we have them
		if (mFs != null) {
			SetDefinition sd = MainMenu.initSetDefinition(tempRequest);
			sd.mFilterStruct = mFs;
			
			// take the hide closed setting from the current filter
			mFs.mHideClosed = MainMenu.getSetDefinition(r).mFilterStruct.mHideClosed;
			if (FilterBugs.checkIfDisplayClosed(mFs,r)) {
				mFs.mHideClosed = false;
			}

			sd.mBugComparer = mBugComparer;
			sb.append(getComponentDetails(tempRequest,sd));
		} else {
			HttpHandler.getInstance().processChain(tempRequest);
			sb.append(tempRequest.mCurrent.get("dashboardValue"));
		}
		
		// end DIV for content
		sb.append("  </DIV>");
		String ret = HttpHandler.subst(sb.toString(),tempRequest,null);
		
		String header = HttpHandler.subst("<SUB COMPONENTHEAD>",tempRequest,null);
		if (header != null && header.length() > 0) {
			// if our component wants to add some stuff to the header
			// put that into the request
			if (r.mCurrent.get("COMPONENTHEAD") == null) {
				r.mCurrent.put("COMPONENTHEAD", header);
			} else {
				r.mCurrent.put("COMPONENTHEAD",r.mCurrent.get("COMPONENTHEAD") + header); // in case more than one component wants to add stuff to the header
			}
		}
		
		return ret;
	}
	
	// render the component details
	public abstract String getComponentDetails(Request r, SetDefinition sd);
	public abstract String getComponentType();
	
	// ACTUAL config options for this component
	public abstract String getComponentConfigFields(Request r);
	
	// underlying implementation could add extra sections
	public String getExtraConfigSections(Request r) {
		return "";
	}
	
	// layout options that all dash components can included
	public String getLayoutAttributes(Request r, DashboardStruct dash) {
		String ret = new String();
		
		ret += "<center><table class=dashOptions>";
		
		ret += "<tr><td class=dashlabel><SUB sDashType>:</td><td style='text-align:right'><select id=" + mId + "dashType name=" + mId + "dashType>";
		ret += "<option value=50_50 " + ("50_50".equals(dash.mDashType)?"selected":"") + ">50_50</option>";
		ret += "<option value=30_70 " + ("30_70".equals(dash.mDashType)?"selected":"") + ">30_70</option>";
		ret += "<option value=70_30 " + ("70_30".equals(dash.mDashType)?"selected":"") + ">70_30</option>";
		ret += "<option value=33_33_33 " + ("33_33_33".equals(dash.mDashType)?"selected":"") + ">33_33_33</option>";
		ret += "<option value=FloatLeft " + ("FloatLeft".equals(dash.mDashType)?"selected":"") + ">FloatLeft</option>";
		ret += "</td><td><img src=\"com/other/info.gif\" onclick=\"alert('<SUB sDashComponentHelp>');\" xonclick=\"fitDialogDiv(event,'#dashhelp');\">";
		ret += "</td></tr>";
		
		ret += "<tr><td colspan=2><hr></td></tr>";
		
		ret += "<tr><td class=dashlabel><SUB sDashComponentWidth>:</td><td style='text-align:right'><input style='width:60px;' id=" + mId + "width name=" + mId + "width value=" + (mWidth==null?"":mWidth) + ">";
		ret += "    <select id=" + mId + "widthUnits name=" + mId + "widthUnits><option value='%'>%</option><option value='px' " + ("px".equals(mWidthUnits)?"selected":"") + ">px</option></select></td></tr>";
		
		ret += "<tr><td class=dashlabel><SUB sDashComponentHeight>:</td><td style='text-align:right'><input style='width:60px;' id=" + mId + "height name=" + mId + "height value=" + (mHeight==null?"":mHeight) + ">";
		ret += "    <select id=" + mId + "heightUnits name=" + mId + "heightUnits><xoption value='%'>%</xoption><option value='px' " + ("%".equals(mHeightUnits)?"":"selected") + ">px</option></select></td></tr>";

		ret += "<tr><td class=dashlabel><SUB sDashComponentScroll>:</td><td style='text-align:right'><input type=checkbox id=" + mId + "scroll name=" + mId + "scroll " + (mScroll?"checked":"") + "></td></tr>";
		
		String disclaimer = "";
		if (this instanceof DashboardReport) {
			disclaimer = "<td><img src=\"com/other/info.gif\" onclick=\"alert('<SUB sDashComponentChartDisclaimer>');\"</td>";
		}
		ret += "<tr><td class=dashlabel><SUB sDashComponentFontSize>:</td><td style='text-align:right'><input style='width:60px;' id=" + mId + "fontSize name=" + mId + "fontSize value=" + (mFontSize==null?"":mFontSize) + ">";
		ret += "    <select id=" + mId + "fontSizeUnits name=" + mId + "fontSizeUnits><option value='em'>em</option><option value='px' " + ("px".equals(mFontSizeUnits)?"selected":"") + ">px</option></select></td><td>" + disclaimer + "</td></tr>";
		ret += "</table></center>";
		
		StringBuffer sb = new StringBuffer();
		sb.append("<div style='padding-top:50px;width:80%;text-align:left;'>");
		sb.append("<p><INPUT type=checkbox id=" + mId + "COPYLAYOUT name=" + mId + "COPYLAYOUT> <SUB sDashCopyToAll>");
		sb.append("</div>");
		ret += sb.toString();
		
		return ret;
	}
	
	// given a context - try and retrieve its long term variables
	public static Hashtable getContextLongterm(Request r, int contextId) {
		
		// see if maybe we are getting longterm details directly
		Integer lookingForContext = new Integer(contextId);
		Integer context = (Integer)r.mLongTerm.get("CONTEXT");
		if (lookingForContext.equals(context)) {
			return r.mLongTerm;
		}
		
		// find longterm context storage table if available
		Hashtable longtermTable = (Hashtable)r.mLongTerm.get(Dashboard.LONGTERMTABLE);
		if (longtermTable != null) {
			return (Hashtable)longtermTable.get(lookingForContext);
		}
		
		return null;
	}
	
	// sets the title and the layout options from the request
	public void config(Request req) {
		mTitle = escapeHtml(req.getAttribute("title"));
		configLayout(req);
	}
	
	private static String escapeHtml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	// sets up that component layout options that all dash components can included
	public void configLayout(Request req) {
		mWidth = null;
		if (req.getAttribute("width").length() > 0) {
			mWidth = req.getAttribute("width");
		}
		mWidthUnits = null;
		if (req.getAttribute("widthUnits").length() > 0) {
			mWidthUnits = req.getAttribute("widthUnits");
		}
		
		mHeight = null;
		if (req.getAttribute("height").length() > 0) {
			mHeight = req.getAttribute("height");
		}
		mHeightUnits = null;
		if (req.getAttribute("heightUnits").length() > 0) {
			mHeightUnits = req.getAttribute("heightUnits");
		}
		
		if ("on".equals(req.getAttribute("scroll"))) {
			mScroll = true;
		} else {
			mScroll = false;
		}

		mFontSize = null;
		if (req.getAttribute("fontSize").length() > 0) {
			mFontSize = req.getAttribute("fontSize");
		}
		mFontSizeUnits = null;
		if (req.getAttribute("fontSizeUnits").length() > 0) {
			mFontSizeUnits = req.getAttribute("fontSizeUnits");
		}
		
		mCss = null;
		if (req.getAttribute("css").length() > 0) {
			mCss = req.getAttribute("css");
		}
	}

	// rerender a dashboard component
	// this will output ids names so we can just use innerHTML to replace the component
	public String rerender(Request req, DashboardStruct dash) {
		StringBuffer html = new StringBuffer();
		
		html.append("<DIV id=\"dash_" + mId + "\" class=\"dashboardComponent rounded-corners xrounded-corners-padding\">");
		html.append(getComponentTitle(req,false));
		html.append(getComponentContents(req,dash,""));
		html.append("</DIV>");

		String ret =  "var dcWrap = document.getElementById('dashwrap_" + mId + "');\n";
		// put in the html
		ret += "jQuery('#dashwrap_" + mId + "').removeAttr('style');";
		ret += "jQuery('#dash_" + mId + "-contents').removeAttr('style');";
		ret += "dcWrap.innerHTML='" + html.toString().replace("'","\\'").replace("\n","").replace("\r","") + "';"; 
		
		// return other updated styles for wrap
		ret += "var dcContent = document.getElementById('dash_" + mId + "-contents');\n";

		if (mWidth != null) {
			ret += "dcWrap.style.width='" + ModifyBug.escapeForJavascript(mWidth + mWidthUnits) + "';";
		}
		
		if (mHeight != null) {
			ret += "dcContent.style.height='" + ModifyBug.escapeForJavascript(mHeight + mHeightUnits) + "';";			
		}
		
		if (mScroll) {
			ret += "dcContent.style.overflow='auto';";
		}
		
		if (mFontSize != null) {
			ret += "dcContent.style.fontSize='" + ModifyBug.escapeForJavascript(mFontSize + mFontSizeUnits) + "';";
		}

		// turn the css property names into javascript style names (font-size -> fontSize)
		String css = "";
		if (mCss != null) css += mCss;
		String[] parts = css.split(";");
		for (int i=0;i<parts.length;i++) {
			String[] def = parts[i].split(":");
			int dashindex = def[0].indexOf("-");
			if (dashindex > 0) {
				def[0] = def[0].substring(0,dashindex) + def[0].substring(dashindex+1).substring(0,1).toUpperCase() + def[0].substring(dashindex+2);
			}
			if (def.length == 2) {
				ret += "dcWrap.style['" + ModifyBug.escapeForJavascript(def[0].trim()) + "']='" + ModifyBug.escapeForJavascript(def[1].trim()) + "';\n";
			}
		}
		
		return ret;
	}
	
	// methods only used for persistence
	
	public void decodeInfo(BufferedReader br) throws IOException {
		String line;
		
		while((line = br.readLine()) != null) {
			if (line.trim().length() == 0) continue;

			if (line.indexOf(TITLE) == 0) {
				mTitle = line.substring(TITLE.length());
			} else if (line.indexOf(CONTEXT) == 0) {
				mContextId = Integer.parseInt(line.substring(CONTEXT.length()));
			} else if (line.indexOf(WIDTH) == 0) {
				mWidth = line.substring(WIDTH.length());
			} else if (line.indexOf(WIDTHUNITS) == 0) {
				mWidthUnits = line.substring(WIDTHUNITS.length());
			} else if (line.indexOf(HEIGHT) == 0) {
				mHeight = line.substring(HEIGHT.length());
			} else if (line.indexOf(HEIGHTUNITS) == 0) {
				mHeightUnits = line.substring(HEIGHTUNITS.length());
			} else if (line.indexOf(FONTSIZE) == 0) {
				mFontSize = line.substring(FONTSIZE.length());
			} else if (line.indexOf(FONTSIZEUNITS) == 0) {
				mFontSizeUnits = line.substring(FONTSIZEUNITS.length());
			} else if (line.indexOf(SCROLL) == 0) {
				mScroll = Boolean.parseBoolean(line.substring(SCROLL.length()));
			} else if (line.indexOf(CSS) == 0) {
				mCss = line.substring(CSS.length());
			} else if (line.indexOf(COLLAPSED) == 0) {
				mCollapsed = true;
			}  else if (line.indexOf(FILTERSTART) == 0) { 
				mFs = new FilterStruct(mContextId);
				mFs.decodeFltInfo(br);
			} else if (line.indexOf(BUGCOMPARER) == 0) {
				mBugComparer = new BugComparer(mContextId);
				mBugComparer.decode(br);
			} else if (line.indexOf(DCEND) == 0) {
				break;
			}
		}
	}
	
	public String encodeInfo() {
		StringBuffer ret = new StringBuffer();
		
		ret.append(getClass().getName());
		ret.append("\n" + TITLE + mTitle);
		ret.append("\n" + CONTEXT + mContextId);
		
		if (mWidth != null) {
			ret.append("\n" + WIDTH + mWidth);
			ret.append("\n" + WIDTHUNITS + mWidthUnits);
		}
		
		if (mHeight != null) {
			ret.append("\n" + HEIGHT + mHeight);
			ret.append("\n" + HEIGHTUNITS + mHeightUnits);
		}
		
		if (mScroll) {
			ret.append("\n" + SCROLL + mScroll);
		}
		
		if (mFontSize != null) {
			ret.append("\n" + FONTSIZE + mFontSize);
			ret.append("\n" + FONTSIZEUNITS + mFontSizeUnits);
		}
		
		if (mCss != null) {
			ret.append("\n" + CSS + mCss);
		}
		
		if (mCollapsed) {
			ret.append("\n" + COLLAPSED +  mCollapsed);
		}
		
		if (mFs != null) {
			ret.append("\n" +  FILTERSTART + "\r\n");
			ret.append(mFs.encodeFltInfo());
			ret.append("<-- BREAK -- filter ends -->\r\n");
		}
		

		if (mBugComparer != null) {
			ret.append("\n" + BUGCOMPARER + "\n");
			ret.append(mBugComparer.encode());
		} else {
			ret.append("\n");
		}

		ret.append(DCEND + "\n");
		
		return ret.toString();
	}
	
	// setup component specific style, escaped for the style attribute the page puts it in
	public String setupComponentStyle() {
		String componentStyle = new String();
		
		// set up width of whole component
		if (mWidth != null) {
			componentStyle += "width:" + mWidth + mWidthUnits + ";";
		}
		
		// put in any CSS directly
		if (mCss != null) componentStyle += mCss;

		return escapeHtml(componentStyle);
	}
	
	// set up content specific style, escaped for the style attribute the page puts it in
	public String setupContentStyle() {
		String contentStyle = new String();
		
		// set up height of component
		if (mHeight != null) {
			contentStyle += "height:" + mHeight + mHeightUnits + ";";
		}
	
		// set up overflow of content 
		if (mScroll) {
			contentStyle += "overflow:auto;"; 
		}
		
		// set up font size
		if (mFontSize != null) {
			contentStyle += "font-size:" + mFontSize + mFontSizeUnits + ";";
		}
		
		return escapeHtml(contentStyle);
	}
}
