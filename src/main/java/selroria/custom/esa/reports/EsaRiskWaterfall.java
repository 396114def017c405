/*
 * Builds a waterfall report for one risk chosen by the riskId request attribute. The risk is
 * loaded, and the plan ids listed in its field 13 are resolved through bug manager context 1. For
 * the risk and for each plan not listed in "omits", it works out likelihood and impact scores, a
 * three-point cost estimate, expected monetary value (EMV), residual EMV and risk saving. The
 * results go into req.mCurrent as three HTML tables plus a 5x5 risk matrix per entry. The same
 * figures are gathered into waterfallHash in req.mLongTerm for the bar chart page whose image tag
 * is emitted. Static helpers turn a 1–5 score into a percentage and colour the matrix cells.
 */
package selroria.custom.esa.reports;

import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMail;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.riskmgr.ImpactSelectCustomUserField;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class EsaRiskWaterfall implements Action {
  /**
   * Maps a 1–5 score to a percentage in steps of 20: 1 gives 10, 3 gives 50, 5 gives 90.
   */
  public static double esaConvertImpact(double val) {
    return val * 20 - 10;
  }
  public static double esaConvertLikelihood(double val) {
    return val * 20 - 10;
  }

  /**
   * Key prefixes for waterfallHash. Each per-plan entry appends the plan's unique project id, for
   * example RISK_SAVING + id.
   */
  public static String BASE="BASE";
  public static String SCORE="Score";
  public static String EMV="Expected Monetary Value";
  public static String EMVR=EMV + " Residual";
  public static String RESPONSE_PLANS="Response Plans";
  public static String RESPONSE_PLAN_COST="Response Plan Cost";
  public static String RISK_SAVING="Risk Saving";
  public static String EMVRPRPC=EMV+" + " + RESPONSE_PLAN_COST;

DecimalFormat df0 = new DecimalFormat("0");
	DecimalFormat df2 = new DecimalFormat("0.00");

  public void process(Request req) {
		BugManager bmRisks = ContextManager.getBugManager(req);
		Hashtable planlist = null;
		// The plans are gathered inside the try, so a parse or lookup failure leaves planlist
		// empty or partly filled and only prints the trace.
		String bugId = req.getAttribute("riskId").trim();
    BugStruct risk = null;
  	try {
	  	risk = bmRisks.getFullBug(Long.parseLong(bugId));
			Object relatedPlans = risk.getUserField(13);
			StringTokenizer st;
			planlist = new Hashtable();
			if (relatedPlans != null) {
				st = new StringTokenizer(relatedPlans.toString());
				BugManager bmPlan = ContextManager.getBugManager(1);
				while (st.hasMoreTokens()) {
					long planId = Long.parseLong(st.nextToken());
					BugStruct next = bmPlan.getBugFromBugTable(planId);
					// The key adds the requested due date in milliseconds to the id. Entries whose
					// key collides replace each other in the Hashtable.
					long uniqueId = next.mId;
					if (next.mRequestedDueDate != null) { 
						uniqueId += next.mRequestedDueDate.getTime();
					}
					planlist.put(uniqueId, next);
				}
	  	}
		} catch (Exception ex) {ex.printStackTrace();}

		ContextManager.getConfigInfo(req);
	  ContextManager.getBugManager(req);
    // This step and everything after it assume the risk loaded above.
    String strippedDescription = risk.getUserField(6).toString();
    strippedDescription = com.other.CheckMail.stripRetrievalJunk(strippedDescription);
    req.mCurrent.put("RiskDetails", "<b>Risk Id</b>: "+risk.mUniqueProjectId
			+"<br><b>Risk Title</b>: "+escapeHtml(risk.mSubject)
			+"<br><b>Risk Description</b>: "+ escapeHtml(strippedDescription));


	double riskImpactScore = risk.getUserFieldAsDouble(4);
	double riskLikelihoodScore = risk.getUserFieldAsDouble(3);	//Likelihood of riskbug chosen from select list
	double riskScore = riskLikelihoodScore * riskImpactScore;
	// Probability is a percentage here and is divided by 100 wherever it is used; a likelihood of
	// 4 gives 70.
	double riskProbability = esaConvertLikelihood(riskLikelihoodScore);


	StringBuffer matrixTable = new StringBuffer("<table class=plans border=1 cellspacing=0 cellpadding=0>");
	StringBuffer planTable = new StringBuffer("<table class=plans border=1 cellspacing=0 cellpadding=0>");
	StringBuffer numbersTable = new StringBuffer();

	planTable.append("<tr><th>&nbsp;</th>"
		+"<th>Id</th>"
		+"<th>Title</th>"
		+"<th>Likelihood Score</th>"
		+"<th>Impact Score</th>"
		+"<th>Response Plan Cost (&euro;)</th>"
		+"<th>Score</th>"
		+"<th class=cost>Expected Monetary Value (&euro;)</th></tr>");
	matrixTable.append("<td style='text-align:center'>");
	matrixTable.append("Initial Assessment<br>");
	// Clicking the score shows the raw likelihood and impact, and validScore keeps the displayed
	// product at least 1.
	matrixTable.append("<b>Pre Score</b>: <a onclick=\"alert('Prob: " + riskLikelihoodScore + "\\nImpact: " + riskImpactScore + ";')\">"+ validScore(riskScore) + "</a>"
		);
	matrixTable.append(getMatrix(req, riskLikelihoodScore, riskImpactScore));
	matrixTable.append("</td>");

	// cost estimates of the risk bug
	double minCost = risk.getUserFieldAsDouble(24);
	double maxCost = risk.getUserFieldAsDouble(26);
	double likelyCost = risk.getUserFieldAsDouble(28);

	// weighted three-point estimate
	double expectedCostImpact = (minCost + (4*likelyCost) + maxCost) / 6;  

	planTable.append("<tr>");	
	planTable.append("<td></td>");
	planTable.append("<td><a href='<SUB URLADDWITHOUTCONTEXT>&page=com.other.ViewBug&CONTEXT=0&bugId="
					+ risk.mId + "'>" + risk.mUniqueProjectId + "</a></td>");
	planTable.append("<td>" + escapeHtml(risk.mSubject) + "</td>");
	planTable.append("<td>" + (int)riskLikelihoodScore + "</td>");
	planTable.append("<td>" + (int)riskImpactScore + "</td>");
	planTable.append("<td>" + 0 + "</td>");	// response plan cost, not applicable to this row
	planTable.append("<td>" + validScore(riskScore)+ "</td>");
	// Example: min 100, likely 400 and max 1000 give (100 + 1600 + 1000) / 6 = 450. At likelihood
	// 3 (50%) the EMV is 225. It is rounded to a whole number before display and before being
	// stored under EMV.
	double expectedMV = (int)Math.round((expectedCostImpact * riskProbability / 100));
	planTable.append("<td class=cost>" + UserField.formatCurrencyValue(req, new Double(expectedMV)) + "</td>");
	planTable.append("</tr>");

	DropdownHashtable waterfallHash = new DropdownHashtable();
	waterfallHash.put(EMV, new Double(expectedMV));

	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
	ModifyBug.getShortDateFormat(up);
	int count = 0;
	String checked = "";
	String plans = "";
	Vector omits = Util.string2Vector(req.getAttribute("omits"));
	// The order of this enumeration sets the order of rows in the plan table and of matrices
	// across the matrix row.
	SortedEnumeration se = new SortedEnumeration(planlist.keys(), false);
	while (se.hasMoreElements()) {
		Long key = (Long)se.nextElement();
		BugStruct eBs = (BugStruct)planlist.get(key);
		// A plan whose id appears in the "omits" attribute is skipped entirely: it gets no row,
		// matrix, numbers block or chart entries, and is left out of the plans list.
		checked = (omits.size() > 0 && omits.indexOf(""+eBs.mId) >= 0)? "": "checked";
		if (checked.length() > 0) {
			if (plans.length() > 0) {
				plans += ",";
			}
			plans += eBs.mUniqueProjectId;

			// Set up all the variables for each plan
			double likelihoodScore = eBs.getUserFieldAsDouble(73);	//Likelihood of Response Plan chosen from select list
			double impactScore = eBs.getUserFieldAsDouble(74);		// impact score of Response Plan chosen from select list
			double score = likelihoodScore * impactScore;
			// displays so you can see the numbers.
			StringBuffer exTable = new StringBuffer("");
		exTable.append("<br><br><table style='min-width: 500px;' class=plans border=1 cellspacing=0 cellpadding=0>");
		exTable.append("<tr><th>Plan                </th><td>"+eBs.mUniqueProjectId+"</td><th></th><td></td></tr>");
		exTable.append("<tr><th>Likelihood                </th><td>"+riskLikelihoodScore+" "+ImpactSelectCustomUserField.options[(int)riskLikelihoodScore]+"</td><th>Probability</th><td>" + Math.round(riskProbability) + "%</td></tr>");
		exTable.append("<tr><th>Minimum Cost               </th><td>"+minCost+"</td><th>Expected Cost Impact</th><td>" + Math.round(expectedCostImpact)+ "</td></tr>");
		exTable.append("<tr><th>Maximum Cost               </th><td>"+maxCost+"</td><th></th><td></td></tr>");
		exTable.append("<tr><th>Likely Cost                </th><td>"+likelyCost+"</td><th>Expected Cost Impact</th><td>" + Math.round(expectedCostImpact)+ "</td></tr>");
		double expectedMonetaryValue = (expectedCostImpact * riskProbability / 100);
		exTable.append("<tr><th>                           </th><td></td><th>Expected Monetary Value = Expected Cost Impact * Probability</th><td>" 
			+ Math.round(expectedMonetaryValue) 
			+ "</td></tr>");
		double reductionToLikelihood = eBs.getUserFieldAsDouble(7);	//likelihood percentage reduction of response plan
		// Example: likelihood 4 with a 50% reduction gives round(2.0) = 2, so the residual
		// probability is 30. Results below 1 are raised to 1 so the score stays on the 1–5 scale.
		double residualLikelihoodScore = Math.round(riskLikelihoodScore * (1 - (reductionToLikelihood/100))); 
		if (residualLikelihoodScore < 1) {
			residualLikelihoodScore = 1.0;
		}
		double residualProbability = esaConvertLikelihood(residualLikelihoodScore);
		exTable.append("<tr><th>Residual Likelihood        </th><td>"+ residualLikelihoodScore +"</td><th>Residual Probability</th><td>" + residualProbability + "</td></tr>");
			 double reductionToImpact = 0;
			 double residualImpactScore = 0;
			 // Checks the six impact categories in fields 43–49, skipping 46. Each risk score is
			 // reduced by the plan's percentage in the same field number, and the largest rounded
			 // result is kept. For example, scores 4 and 3 with reductions 50 and 0 give 2 and 3,
			 // so 3 is kept.
			 for (int i=43; i<=49; i++) {
				 if (i != 46) {
					 double nextscore = risk.getUserFieldAsDouble(i);
					 double reduction = eBs.getUserFieldAsDouble(i);
					 double nextImpact = Math.round(nextscore*(1-(reduction/100)));
					 // Choose the max residual impact score
					 if (nextImpact > residualImpactScore) {
						 residualImpactScore = nextImpact;
						 reductionToImpact = reduction;
					 }
				 }
			 }
			// Same floor of 1 as for likelihood, so the matrix always has a cell to mark even when
			// every category is reduced to 0.
			if (residualImpactScore < 1) {
				residualImpactScore = 1.0;
			}
			double costReduction = eBs.getUserFieldAsDouble(82);	// cost reduction	
			// Example: an expected cost of 450 with a 20% cost reduction gives 360. At 30%
			// residual probability the residual EMV is 108.
			double residualCostImpact = (expectedCostImpact * (1-(costReduction/100)));
			exTable.append("<tr><th>Cost Reduction %        </th><td>" + costReduction + "%" + "</td><th>Residual cost impact(&euro;)=Expected Cost Impact* (1-Cost Reduction)</th><td>"+ Math.round(residualCostImpact)+ "</td></tr>");
			double expectedMonetaryValueResidual = (residualCostImpact * residualProbability / 100);
			exTable.append("<tr><th></th><td></td><th>Expected Monetary Value Residual(&euro;)=Residual cost impact*Residual Likelihood</th><td>" + Math.round(expectedMonetaryValueResidual)+ "</td></tr>");
			double responsePlanCost = eBs.getUserFieldAsDouble(8);	// response plan cost
			exTable.append("<tr><th>Response plan Cost</th><td>"+responsePlanCost+"</td><th>Expected monetary value Residual(&euro;)+Response Plan(&euro;)</th><td>" + Math.round(expectedMonetaryValueResidual+responsePlanCost) + "</td></tr>");
			// Continuing the example with a plan cost of 50: 225 − 108 − 50 = 67. The saving is
			// negative when the plan costs more than the exposure it removes.
			double riskSaving = (Math.round(expectedMonetaryValue-expectedMonetaryValueResidual-responsePlanCost));
			exTable.append("<tr><th></th><td></td><th>Risk Saving (&euro;)=Expected Monetary Value-Expected monetary value Residual-Response Plan</th><td>" 
				+ riskSaving
				+ "</td></tr>");
			exTable.append("</table>");

			double emvPlusRPC = Math.round((expectedMonetaryValueResidual+responsePlanCost));

			// Inserting at position 0 puts each plan's breakdown before those of plans processed
			// earlier, so they appear in reverse order.
			numbersTable.insert(0, "<br clear=both><div id=numbers"+eBs.mId+">" + exTable.toString() + "</div>");


		planTable.append("<tr>");	
		// Every row built here is for an included plan, so the box always renders checked;
		// unchecking it presumably feeds the "omits" attribute on the next request.
		planTable.append("<td><input type=checkbox id=omit-"+eBs.mId+" " + checked + "></td>");
		planTable.append("<td><a href='<SUB URLADDWITHOUTCONTEXT>&page=com.other.ViewBug&CONTEXT=1&bugId="
						+ eBs.mId + "'>" + eBs.mUniqueProjectId + "</a></td>");
		planTable.append("<td>" + escapeHtml(eBs.mSubject) + "</td>");
		planTable.append("<td>" + (int)residualLikelihoodScore + "</td>");
		planTable.append("<td>" + (int)residualImpactScore + "</td>");
		planTable.append("<td>" + (int)responsePlanCost + "</td>");
		planTable.append("<td>" + (int)Math.round(residualLikelihoodScore * residualImpactScore) + "</td>");
		planTable.append("<td class=cost>" + UserField.formatCurrencyValue(req, new Double(expectedMonetaryValueResidual)) + "</td>");
		planTable.append("</tr>");

		matrixTable.append("<td style='text-align:center'>");
		matrixTable.append("Plan "+ eBs.mUniqueProjectId + "<br>");
		matrixTable.append("<b>Post Score</b>: <a onclick=\"alert('Prob: " + residualLikelihoodScore + "\\nImpact: " + residualImpactScore + ";')\">"
					+ validScore(residualLikelihoodScore * residualImpactScore) + "</a>"
			);
		matrixTable.append(getMatrix(req, residualLikelihoodScore, residualImpactScore));
		matrixTable.append("</td>");

		// Values are stored unrounded, except the combined EMV plus plan cost, which was rounded
		// above.
		waterfallHash.put(EMVR+eBs.mUniqueProjectId, new Double(expectedMonetaryValueResidual));
		waterfallHash.put(RESPONSE_PLAN_COST+eBs.mUniqueProjectId, new Double(responsePlanCost));
		waterfallHash.put(RISK_SAVING+eBs.mUniqueProjectId, new Double(riskSaving));
		waterfallHash.put(EMVRPRPC+eBs.mUniqueProjectId, new Double(emvPlusRPC));
		// Written only when at least one plan is included, so a risk with no included plans leaves
		// this key out of the chart data.
		waterfallHash.put("riskUniqueProjectId", risk.mUniqueProjectId);
		count++;
	}
	}
	planTable.append("</table>");
	matrixTable.append("</tr></table>");
	req.mCurrent.put("PLANLIST", planTable.toString());
	req.mCurrent.put("PLANMATRICES", matrixTable.toString());
	req.mCurrent.put("NUMBERSTABLE", numbersTable.toString());
	waterfallHash.put(RESPONSE_PLANS, plans);
	req.mCurrent.put("EMVCHART", "<div id=exChart><img src='<SUB URLADD>&page=selroria.custom.esa.reports.EsaRiskWaterfallBarChart'></div>");

	// Stored in long-term request state rather than the page, because the chart image is fetched
	// by a separate request that reads it.
	req.mLongTerm.put("waterfallHash", waterfallHash);

    if ("1".equals(req.getAttribute("update"))) {
      req.mCurrent.put("page", "com.other.AjaxUtil");
      req.mCurrent.put("AJAX_UTIL_RESPONSE", "alert('update not working');");
      return;
    }

  }

  public double findResidualLikelihood(BugStruct risk, BugStruct plan) {
    double residual = 1;
    for (int i=43; i<=49; i++) {
	  if (i != 46) {
	     double score = risk.getUserFieldAsDouble(49);
	     double reduction = plan.getUserFieldAsDouble(49);
	     double nextImpact = score*reduction;
	     if (nextImpact > residual) {
	       residual = nextImpact;
	     }
	  }
	}
	return residual;
  }

  /**
   * Escapes the five HTML-special characters, including both quote kinds so the text is also safe
   * inside attribute values. Null passes through unchanged.
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Rounds half up and raises anything below 1 to 1: 0.4 gives 1, 2.5 gives 3, 12.49 gives 12.
   */
  public int validScore(double val) {
    int ret = (int)Math.round(val);
    if (ret < 1) ret = 1;
    return ret;
  }

  /**
   * Colours by the product of the two scores. Above 12 is red, so 4×4 = 16 is red. From 4 to 12 is
   * yellow, such as 3×4 = 12, except 2×2, which stays dark green. Below 4 is dark green.
   */
  public static String esaRiskColor(int impact, int likelihood) {
	int risk = impact * likelihood;
    if (risk > 12) { 
    	return "red"; 
    }
    if (risk >= 4) { 
		if ((impact == 2) && (likelihood==2)) {
      		return "darkgreen";
		} else {
			return "yellow";
		}
	}
    return "darkgreen"; 
  }

  /**
   * Callers pass likelihood first and impact second. The first argument selects the row and the
   * second the column, and each is normalised through validScore before matching.
   */
  public String getMatrix(Request req, double riskImpact, double riskProb) {
 	  String padding = "20";
	  String verticalCss = "";
	  StringBuffer matrixTable = new StringBuffer();
	  StringBuffer header = new StringBuffer();

	  ContextManager.getGlobalProperties(0);


	  matrixTable.append("<div class=divMatrix>");

	  //NOTE: assuming 5x5
	  matrixTable.append("<table class=riskMatrix cellspacing=0 cellpadding=" + padding 
	  		+ " style='margin: 0 auto;'>\n" );

	  // Rows run from 5 at the top down to 1, so higher values appear higher in the grid. Columns
	  // run from 1 to 5, left to right.
	  for (int p = 5; p > 0; p--) {	// probability order
			String bordercss = (p == 5) ? "" : "border-top: 1px solid black;";
			matrixTable.append("<tr>");
			for (int i = 1; i <=5; i++) {	// impact order
			 	bordercss = bordercss + ((i==1) ? "" : "border-left: 1px solid black;" );
				int score = p * i;
				// Exactly one cell gets an X when both normalised scores fall within 1–5. A value
				// rounding above 5 marks no cell.
				String text = ((p == validScore(riskImpact)) && (i == (validScore(riskProb)))) ? "X" : "&nbsp;";
				matrixTable.append("<td style='" + bordercss + " color: black; text-align:center; background-color: " + esaRiskColor(i,p) + ";'>" + text + "</td>");
			}
			matrixTable.append("</tr>");
	  }
	  matrixTable.append("</table></div>");

	  return matrixTable.toString();

  }
}
