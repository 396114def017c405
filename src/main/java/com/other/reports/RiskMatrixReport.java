/*
 * Builds a five-by-five risk matrix report. It counts how many items in the current report set
 * fall into each likelihood-and-impact cell and renders the counts as an HTML table whose cells
 * are colored by risk score and link to a filtered item list. The two axis field ids are kept as
 * rmField1 and rmField2 in the report's attribute table: populateReportStruct saves them from the
 * request, and populateRequest and populateRequestForSelect copy them back. runReport maps each
 * item's field text to a number through riskNameToNum, using option lists from probOptions and
 * impactOptions, and scores cells with riskScore. The static helpers let other code color a single
 * item the same way, using a ranked score table or a plain product depending on the ESANOIRLAB
 * global property.
 */
package com.other.reports;

import selroria.custom.esa.EsaRiskResidualCustomUserField;

import com.other.AdminChart;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.MainMenu;
import com.other.Report;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.RiskMatrixColor;
import com.other.SetDefinition;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.riskmgr.ImpactSelectCustomUserField;
import com.other.riskmgr.LikelihoodSelectCustomUserField;
import com.other.riskmgr.ResidualRiskCustomUserField;
import com.other.riskmgr.RiskCustomUserField;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class RiskMatrixReport implements ReportAction {

    /**
     * Copies each saved axis field id from the report attributes into the request; an absent
     * attribute leaves the request untouched.
     */
    public void populateRequest(Request req, ReportStruct rs) {
	String rmField1 = "";
	if (rs.mAttributes != null && rs.mAttributes.get("rmField1")!=null) {
	    rmField1 = (String)rs.mAttributes.get("rmField1");
	    req.mCurrent.put("rmField1", rmField1);
	}
	String rmField2 = "";
	if (rs.mAttributes != null && rs.mAttributes.get("rmField2")!=null) {
	    rmField2 = (String)rs.mAttributes.get("rmField2");
	    req.mCurrent.put("rmField2", rmField2);
	}
    }

    /**
     * Does the same for the report editor, also marking the custom risk matrix panel as active and
     * supplying a field picker for each axis with the saved id preselected, or an empty id when
     * none is saved.
     */
    public void populateRequestForSelect(Request req, ReportStruct rs) {
	req.mCurrent.put("activeCustomReportPanel", "customRiskMatrixPanel");

	String rmField1 = "";
	if (rs.mAttributes != null && rs.mAttributes.get("rmField1")!=null) {
	    rmField1 = (String)rs.mAttributes.get("rmField1");
	    req.mCurrent.put("rmField1", rmField1);
	}
	req.mCurrent.put("rmField1_fieldsForSelect", AdminChart.getFieldsForSelect(req, rmField1, true)); 

	String rmField2 = "";
	if (rs.mAttributes != null && rs.mAttributes.get("rmField2")!=null) {
	    rmField2 = (String)rs.mAttributes.get("rmField2");
	    req.mCurrent.put("rmField2", rmField2);
	}
	req.mCurrent.put("rmField2_fieldsForSelect", AdminChart.getFieldsForSelect(req, rmField2, true)); 
    }
    
    /**
     * Saves only non-empty axis ids, so a blank value in the request keeps whatever id the
     * attribute table already held instead of clearing it.
     */
    public void populateReportStruct(Request req, ReportStruct rs) {
	if (rs.mAttributes == null) {
	    rs.mAttributes = new Hashtable();
	}

	String rmField1 = (String)req.mCurrent.get("rmField1");
	if (rmField1 != null && rmField1.length()>0)
	    rs.mAttributes.put("rmField1", rmField1);

	String rmField2 = (String)req.mCurrent.get("rmField2");
	if (rmField2 != null && rmField2.length()>0)
	    rs.mAttributes.put("rmField2", rmField2);
    }
    public void reportCustomSave(Request req) {
    }

    public void setDefaults(Request req) {
    }

    /**
     * Default option labels; index i of riskNames pairs with riskValues[i], so "Low" maps to 2 and
     * the "-" placeholder at index 0 maps to -1.
     */
    public static String []riskNames = new String[] {"-", "Very Low", "Low", "Medium", "High", "Very High"};
    public static int []riskValues = new int[] {-1, 1,2,3,4,5};
    /**
     * Field ids above 100 denote user fields, looked up by id minus 100. The likelihood custom
     * class wins, then the field's own list of values, then the likelihood options if ESARISKMGR
     * is set. Otherwise, as for every built-in field, the result is riskNames.
     */
    public String [] probOptions(BugManager bm, Integer fld) {
	String []options = riskNames;
	if (fld.intValue() > 100) {
	    UserField uf = bm.getField(fld.intValue()-100);
	    if ("com.other.riskmgr.LikelihoodSelectCustomUserField".equals(uf.mCustomClass))
		options = LikelihoodSelectCustomUserField.options;
	    else if (uf.mList != null)
		options = Util.string2Array(Util.hash2String(uf.mList));
	    else {
		Properties props0 = ContextManager.getGlobalProperties(0);
		if (props0.get("ESARISKMGR")!=null)
		    options = LikelihoodSelectCustomUserField.options;
	    }
	}
	return options;
    }

    /**
     * Mirrors probOptions for the impact axis, preferring the impact custom class options.
     */
    public String [] impactOptions(BugManager bm, Integer fld) {
	String []options = riskNames;
	if (fld.intValue() > 100) {
	    UserField uf = bm.getField(fld.intValue()-100);
	    if ("com.other.riskmgr.ImpactSelectCustomUserField".equals(uf.mCustomClass))
		options = ImpactSelectCustomUserField.options;
	    else if (uf.mList != null)
		options = Util.string2Array(Util.hash2String(uf.mList));
	    else {
		Properties props0 = ContextManager.getGlobalProperties(0);
		if (props0.get("ESARISKMGR")!=null)
		    options = ImpactSelectCustomUserField.options;
	    }
	}
	return options;
    }

    /**
     * Looks up the text in options and takes the riskValues entry at the same index, so "High" in
     * riskNames gives 4. It then always tries to parse the text as an integer, which overrides the
     * lookup when the text is numeric, so "3" gives 3. A null or non-numeric text keeps the lookup
     * result, or the default score when nothing matched.
     */
    public static int riskNameToNum(String []options, String in) {
	int num = RiskCustomUserField.defaultScore;
	boolean found = false;
	for (int i=0; i<options.length; i++) {
	    if (options[i].equals(in)) {
		num = riskValues[i];
		break;
	    }
	}
	if (!found) {
	    // try parsing as a number
	    try {
		num = Integer.parseInt(in);
	    } catch (Exception ignore) { }
	}
	return num;
    }

    /**
     * Requires rmField1 and rmField2 to hold numeric field ids; rows count likelihood from field 1
     * and columns count impact from field 2.
     */
    public String runReport(Request req, StringBuffer reportVariables) {
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        BugManager bm = ContextManager.getBugManager(req);
	SetDefinition sd = Report.getReportSetDefinition(req);
	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
	SimpleDateFormat dateSDF = Util.getSimpleDateFormat("MMM dd yyyy");

	Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
	Properties props0 = ContextManager.getGlobalProperties(0);
	Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

	// Carries the drill-down set id into every cell link so a clicked count filters within the
	// same set.
	String RepDDSDparm = "";
	if (req.mCurrent.get("RepDDSD_id") != null) {
	    try {
		RepDDSDparm = "&RepDDSD_id=" + URLEncoder.encode(String.valueOf(req.mCurrent.get("RepDDSD_id")), "UTF-8");
	    } catch (UnsupportedEncodingException e) { }
	}

	// matrix[prob-1][impact-1] holds the item count for that likelihood and impact, each from 1 to
	// 5.
	int [][]matrix = new int[5][5];
	    String fieldId1 = req.getAttribute("rmField1");
	    Integer f1 = new Integer(fieldId1);
	    Field field1 = (Field)MainMenu.mFieldTable.get(f1);
	    // Name of the stored score field for a user field, used as the filter parameter when that
	    // field is of custom type.
	    String field1Name = "mCustomUF" + (f1.intValue() - 100) + "_Score";
            String field1Label = bm.getFieldName(f1);
	
	    String fieldId2 = req.getAttribute("rmField2");
	    Integer f2 = new Integer(fieldId2);
	    Field field2 = (Field)MainMenu.mFieldTable.get(f2);
	    String field2Name = "mCustomUF" + (f2.intValue() - 100) + "_Score";
            String field2Label = bm.getFieldName(f2);

        String [] probs = probOptions(bm, f1);
        String [] imps = impactOptions(bm, f2);

	for (int idx=0; idx<buglist.size(); idx++) {
	    BugStruct bs = (BugStruct)buglist.elementAt(idx);

	    int prob = RiskCustomUserField.defaultScore;
	    int impact = RiskCustomUserField.defaultScore;
	    try {
		try {
		    String field1Val = Report.getFieldValue(req, bm,  up, pri, field1, f1.intValue(), false, bs);
		    String field2Val = Report.getFieldValue(req, bm,  up, pri, field2, f2.intValue(), false, bs);

		    prob = riskNameToNum(probs, field1Val);
		    impact = riskNameToNum(imps, field2Val);
		} catch (Exception e) {
		    // If reading or mapping a value fails, the item is skipped when skipZeroRiskScores is
		    // set; otherwise it falls through with the default scores.
		    if (props0.get("skipZeroRiskScores") != null)
			continue;
		}
		// Scores of zero or below are not counted; a score above 5 overflows the array and is
		// dropped by the outer catch.
		if (prob>0 && impact>0)
		    matrix[prob-1][impact-1]++;
	    } catch (Exception e) {
		// scores outside the matrix are skipped
	    }
	}


	String padding = "20";
	String verticalCss = "";
	String tableWidth = "";
	String tableStyle = "xborder: 1px solid black;";
	// Dashboard embedding uses tighter padding and full width, with no table border style.
	if ("com.other.DashboardObjectList".equals(req.mCurrent.get("page"))) {
	    padding = "4";
	    tableWidth = "width: 100%;";
	    tableStyle = "";
	}

	StringBuffer matrixTable = new StringBuffer();

	StringBuffer rotate = new StringBuffer();

	String labelfont = "1";
	matrixTable.append("<style>table.riskMatrix { Xborder: 2px solid black; padding:2px; table-layout: fixed; width: 50%; } ");
	matrixTable.append("       .riskMatrix td {  font-size: "+labelfont+"em; color: black; padding:10px; font-weight:bold;text-align:center; } ");
	matrixTable.append("       .riskMatrix a { font-size: 1em; xtext-decoration: none; padding:0px; }"); // override td css
	matrixTable.append("       td.tdInfo { color: #aaa; font-size: .8em; }");
	matrixTable.append("</style>");
	matrixTable.append("<center><table class=riskMatrix cellspacing=0 cellpadding="+padding+" style=\"border-collapse: separate;"+tableWidth+"\">\n");
	// Rows run from likelihood 5 down to 1 so the highest likelihood is on top; the axis title
	// cell spans all five rows and is emitted only with the first row.
	for (int p=5;p>0;p--) { 
	matrixTable.append("<tr>"); 
	if (p==5) { 
	matrixTable.append("<td class=tdTitle rowspan='5' style='" + verticalCss + "valign: middle;'><b>" + field1Label + "</b></td>"); 
	} 
	// Labels are indexed by the score itself, so option index 0 is never shown.
	matrixTable.append("<td class=tdInfo style=\"text-align:center; border-right: 1px solid black;\">" + probs[p] + "<br>" + p + "</td>");
	for (int i=1; i<=5; i++) {
	    int score = riskScore(p,i);

	    String text = "0";
	    // Only non-zero cells get a link. Its filter pins each user-field axis to the cell's
	    // value, using the score field with operator 3 for custom-type fields and the plain field
	    // parameter otherwise. Built-in axes (id 100 or less) add no filter.
	    if (matrix[p-1][i-1]>0) {
		String filterOps = "&";

		if (f1.intValue() > 100) {
		    UserField uf1 = bm.getField(f1.intValue()-100);
		    if (uf1.mType == UserField.CUSTOM_TYPE) 
			filterOps += "&" + field1Name + "_Op=3&" + field1Name + "=" + p;
		    else 
			filterOps += "&field" + uf1.mId + "=" + p;

		}
		if (f2.intValue() > 100) {
		    UserField uf2 = bm.getField(f2.intValue()-100);
		    if (uf2.mType == UserField.CUSTOM_TYPE) 
			filterOps += "&" + field2Name + "_Op=3&" + field2Name + "=" + i;
		    else
			filterOps += "&field" + uf2.mId + "=" + i;
		}

		text = "<a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1" + RepDDSDparm + filterOps + "\">" + matrix[p-1][i-1] + "</a>"; 
	    }

	    // Cell color depends on the context, both coordinates and the score.
	    matrixTable.append("<td style=\"color: black; text-align:center; background-color: " + RiskMatrixColor.riskColor(ci.mContextId, p, i, score) + "; border-top: 1px solid black; border-right: 1px solid black;\">" + text + "</td>");
	}
	matrixTable.append("</tr>");
	}
	// Footer rows: an impact label under each column, then the impact field title under the five
	// matrix columns, with two leading cells left blank to line up with the title and label
	// columns above.
	matrixTable.append("<tr><td colspan=2>&nbsp;</td>");
	for (int i=1;i<=5; i++) 
	    matrixTable.append("<td class=tdInfo style=\"text-align:center; border-top: 1px solid black;\">" + imps[i] + "<br>" + i + "</td>");
	matrixTable.append("</tr>");
	matrixTable.append("<tr><td class=tdTitle colspan=2>&nbsp;</td><td colspan=5 align=center><b>" + field2Label + "</b></td></tr>");
	matrixTable.append("</table>");

	return matrixTable.toString();
    }

    public static String noHash(String str) {
	return str.replace("#","");
    }

    /**
     * Reads ESARISKCOLORCOLS, defaulting to the single id "105". The list splits on commas when a
     * comma appears after the first character, otherwise on spaces, so "105,110" gives two ids.
     */
    public static String []getRiskColorCols() {
	Properties props0 = ContextManager.getGlobalProperties(0);
	String str = (String)props0.get("ESARISKCOLORCOLS");
	String []cols = { "105" };
	if (str != null && str.length() > 0) {
	    String tok = " ";
	    if (str.indexOf(",") > 0)
		tok = ",";
	    cols = Util.string2Array(str, tok);
	}
	return cols;
    }

    /**
     * Plan-track items are colored from their residual scores. Other items use the stored impact
     * and likelihood scores, switching to the residual risk scores when ESANOIRLAB is set and
     * fieldId minus 100 is the residual risk score field. A score of zero or below yields an empty
     * string, meaning no color.
     */
    public static String colorByField(BugStruct risk, double fieldId) {
	if (risk.mContextId == RISKMGR_PLAN_TRACK)
	    return planColorByField(risk);

	double riskImpactScore = risk.getUserFieldAsDouble(RiskCustomUserField.IMPACTSCOREFIELD);
	double riskLikelihoodScore = risk.getUserFieldAsDouble(RiskCustomUserField.PROBABILITYSCOREFIELD);

	Properties props0 = ContextManager.getGlobalProperties(0);
	if (props0.get("ESANOIRLAB")!=null &&
	    fieldId - 100 == ResidualRiskCustomUserField.RISKSCOREFIELD) {
	    riskImpactScore = risk.getUserFieldAsDouble(ResidualRiskCustomUserField.IMPACTSCOREFIELD);
	    riskLikelihoodScore = risk.getUserFieldAsDouble(ResidualRiskCustomUserField.PROBABILITYSCOREFIELD);
	}

	double riskScore = riskScore((int)riskLikelihoodScore, (int)riskImpactScore);
	if (riskScore > 0)
	    return RiskMatrixColor.riskColor(risk.mContextId, (int)riskImpactScore, (int)riskLikelihoodScore, (int)riskScore);
	return "";
    }

    /**
     * Scores the residual impact and likelihood fields the same way, returning an empty string
     * when the score is not positive.
     */
    public static String planColorByField(BugStruct plan) {
	double resImpactScore = plan.getUserFieldAsDouble(EsaRiskResidualCustomUserField.R_IMPACTSCOREFIELD);
	double resLikelihoodScore = plan.getUserFieldAsDouble(EsaRiskResidualCustomUserField.R_LIKELIHOODSCOREFIELD);

	double resScore = riskScore((int)resLikelihoodScore, (int)resImpactScore);
	if (resScore > 0)
	    return RiskMatrixColor.riskColor(plan.mContextId, (int)resImpactScore, (int)resLikelihoodScore, (int)resScore);
	return "";
    }


    // ranked scores, rows from probability 5 down to 1, columns impact 1 to 5
    public static int []noirlabScores[] = { 
	{10,16,20,23,25},
	{ 7,13,18,22,24},
	{ 4, 9,15,19,21},
	{ 2, 6,11,14,17},
	{ 1, 3, 5, 8,12},
    };

    /**
     * With ESANOIRLAB set and both inputs positive, returns the ranked value at row 5 minus prob,
     * so prob 4 and impact 2 give 13. Otherwise it returns the product: 4 and 2 give 8, while -1
     * and 3 give -3.
     */
    public static int riskScore(int prob, int impact) {
	Properties props0 = ContextManager.getGlobalProperties(0);
	if (props0.get("ESANOIRLAB")!=null && prob>0 && impact>0) {
	    return noirlabScores[5-prob][impact-1];
	}
	return prob * impact;
    }


    /**
     * Context ids compared against an item's mContextId; in this class only RISKMGR_PLAN_TRACK is
     * tested, in colorByField.
     */
    static public int RISKMGR_RISK_TRACK = 0;
    static public int RISKMGR_PLAN_TRACK = 1;
    static public int RISKMGR_ACTION_TRACK = 2;
}
