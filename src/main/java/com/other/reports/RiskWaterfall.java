/*
 * Shows how a risk's score falls as its linked response plans are applied in turn, and prepares
 * the data for the waterfall charts. The risk is loaded from the request's bug context by riskId,
 * and its plans are loaded from context 1 by the ids in user field 13. Each plan not listed in the
 * omits attribute cuts the running likelihood and impact by its own percentages and adds its cost.
 * The results fill an HTML plan table, pre and post scores, and two 5x5 risk matrices from
 * getMatrix. Per-plan scores and the base score are stored as waterfallHash in the long-term
 * request data, where the line chart action reads them.
 */
package com.other.reports;

import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMail;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.riskmgr.RiskCustomUserField;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class RiskWaterfall implements Action {

  /**
   * Maps a 1-to-5 rating onto a 10-to-90 scale: 1 gives 10, 3 gives 50, 5 gives 90, so a drop from
   * 4 to 2 counts as 40.
   */
  public double esaConvertImpact(double val) {
    // w =  20v - 10
    return (val * 20) - 10;
  }
  public double esaConvertLikelihood(double val) {
    // w =  20v - 10
    return (val * 20) - 10;
  }

  /**
   * Key parts for waterfallHash: per-plan scores go under SCORE plus the plan id, the unmitigated
   * score under SCORE plus BASE, and the monetary figures under EMV, EMVR and RESPONSE_PLAN, none
   * of which start with SCORE.
   */
  public static String BASE = "BASE";
  public static String SCORE = "Score";
  public static String EMV = "Expected Monetary Value";
  public static String EMVR = EMV + "Residual";
  public static String RESPONSE_PLAN = "Response Plan";

  DecimalFormat df0 = new DecimalFormat("0");
  DecimalFormat df2 = new DecimalFormat("0.00");

  public void process(Request req) {
    Properties props0 = ContextManager.getGlobalProperties(0);

    // check to see if we're running ESA and want to jump over to their version
    //
    if ("1".equals(props0.get("ESARISKMGR"))) {
      req.mCurrent.put("page", "selroria.custom.esa.reports.EsaRiskWaterfall");
      // When the global ESARISKMGR property is 1 the request is handed on through processChain and
      // nothing below runs.
      HttpHandler.getInstance().processChain(req);
      return;
    }

    // we're going to get the requested bugid and figure out what that bug contains
    // as well as the risk data and then as a list of already selected (assigned) items

    BugManager bmRisks = ContextManager.getBugManager(req);
    Hashtable buglist = null;
    String bugId = req.getAttribute("riskId").trim();
    BugStruct risk = null;
    try {
      risk = bmRisks.getFullBug(Long.parseLong(bugId));
      Object relatedPlans = risk.getUserField(13);
      buglist = new Hashtable();
      if (relatedPlans != null) {
        // User field 13 holds the linked plan ids as tokens, which StringTokenizer splits on
        // whitespace with its default delimiters.
        StringTokenizer st = new StringTokenizer(relatedPlans.toString());
        BugManager bmPlan = ContextManager.getBugManager(1);
        while(st.hasMoreTokens()) {
          // A token that is not a number throws here and ends the loop, so plans listed after it
          // are not loaded.
          long planId = Long.parseLong(st.nextToken());
  
          // now we need the list of individual risk UFs from each plan...
          // so we need to get the plan data and the bug info
          BugStruct next = bmPlan.getBugFromBugTable(planId);
          // make a unique id based on planId and date required
          long uniqueId = next.mId;
          // The key is the plan id plus the due date in milliseconds when there is one. It is
          // boxed to a Long, matching the cast when the keys are read back. A plan id listed twice
          // gives the same key and is kept once.
          if (next.mRequestedDueDate != null)
            uniqueId += next.mRequestedDueDate.getTime();
          buglist.put(uniqueId, next);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }


    ContextManager.getConfigInfo(req);
    bmRisks = ContextManager.getBugManager(req);
    // A missing description becomes an empty string before stripping and escaping; the title and
    // the description are both escaped before they go into the HTML.
    String strippedDescription = risk.getUserField(6) == null ? "" : risk.getUserField(6).toString();
    strippedDescription = CheckMail.stripRetrievalJunk(strippedDescription);
    req.mCurrent.put("RiskDetails", 
      "<b>Risk Id</b>: " + risk.mUniqueProjectId +
      "<br><b>Risk Title</b>: " + escapeHtml(risk.mSubject) + 
      "<br><b>Risk Description</b>: " + ModifyBug.escapeHTML(strippedDescription, req, false, true)
    );

    double riskImpact = risk.getUserFieldAsDouble(4);
    double riskLikelihood = risk.getUserFieldAsDouble(3);

    StringBuffer planTable = new StringBuffer();
    planTable.append("<table class=plans border=1 cellspacing=0 cellpadding=0>");
    planTable.append("<tr><th>&nbsp;</th><th>Plan Id</th><th>Response Plan Title</th><th>Date</th><th>R. Likelihood</th><th>R. Impact</th><th>Risk Score</th><th class=cost>Plan Cost</th></tr>");

    // start the waterfall chain
    DropdownHashtable waterfallHash = new DropdownHashtable();

    double aggregateImpact = riskImpact;
    double aggregateLikelihood = riskLikelihood;
    double totalCost = 0;

    // get the user profile
    //
    UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
    ModifyBug.getShortDateFormat(up);
    int count = 0;
    String checked = "";
    String plans = "";
    // omits holds the ids of unchecked plans; a plan is checked unless its id, as text, is found
    // in that list.
    Vector omits = Util.string2Vector(req.getAttribute("omits"));
    // Plans are walked in the order SortedEnumeration gives for the numeric keys built above.
    SortedEnumeration se = new SortedEnumeration(buglist.keys(), false);
    while(se.hasMoreElements()) {
      Long key = (Long)se.nextElement();
      BugStruct plan = (BugStruct)buglist.get(key);
      checked = omits.size() > 0 && omits.indexOf(""+plan.mId) >= 0 ? "" : "checked";
      // Plan user fields 7 and 6 hold percentage reductions to likelihood and impact, so 30
      // becomes 0.3; field 8 is the plan cost.
      double lReduction = plan.getUserFieldAsDouble(7)/100;
      double iReduction = plan.getUserFieldAsDouble(6)/100;
      double cost = plan.getUserFieldAsDouble(8);
      double score = 0;
      double lastScore = aggregateLikelihood * aggregateImpact;

      // subtract (removing items
      if (checked.length() > 0) {
        if (plans.length() > 0)
          plans += ",";
        plans += plan.mId;
        totalCost += cost;
        // multiply risk * reduction percent
        aggregateLikelihood -= aggregateLikelihood * lReduction;
        aggregateImpact -= aggregateImpact * iReduction;
        score = aggregateLikelihood * aggregateImpact;
        waterfallHash.put(SCORE + plan.mId, new Double(score));
      }
      planTable.append("<tr>");
      planTable.append("<td><input type=checkbox id=omit-" + plan.mId + " "+checked+"></td>");
      planTable.append("<td><a href='<SUB URLADDWITHOUTCONTEXT>&page=com.other.ViewBug&CONTEXT=1&bugId="+plan.mId+"'>"+plan.mUniqueProjectId+"</a></td>");
      planTable.append("<td>"+escapeHtml(plan.mSubject) + "</td>");
      planTable.append("<td>" + df0.format(lReduction*100) + "%" + "</td>");
      planTable.append("<td>" + df0.format(iReduction*100) + "%" + "</td>");
      planTable.append("<td>" + (score > 0 ? df0.format(score) : "") + "</td>");
      planTable.append("<td class=cost>" + UserField.formatCurrencyValue(req, Double.valueOf(cost)) + "</td>");
      planTable.append("</tr>");
      count++;
    }
    planTable.append("</table>");
    req.mCurrent.put("PLANLIST", planTable.toString());
    waterfallHash.put(SCORE + BASE, new Double(riskLikelihood * riskImpact));

    String preInfo = "<b>Pre Score</b>: <a onclick=\"alert('Prob: "+riskLikelihood+"\\nImpact: "+riskImpact+";')\">" + validScore(riskLikelihood * riskImpact) + "</a>";
    String postInfo = "<b>Post Score</b>: <a onclick=\"alert('Prob: "+aggregateLikelihood+"\\nImpact: "+aggregateImpact+";')\">" + validScore((int)Math.round(aggregateLikelihood * aggregateImpact)) + "</a>" +
        "<br><span style='text-align:center;'>Total Mitigation Cost<br>" + UserField.formatCurrencyValue(req, Double.valueOf(totalCost)) + "</span>";

    String pre = preInfo + getMatrix(req,riskLikelihood,riskImpact);
    // The post matrix gets the aggregates rounded to whole numbers so they can land on a 1-to-5
    // cell, e.g. 2.4 becomes 2; the likelihood is passed first and so picks the row.
    String post = postInfo + getMatrix(req,Math.round(aggregateLikelihood),Math.round(aggregateImpact));

    // update the information
    //
    req.mCurrent.put("preMatrix", pre);
    req.mCurrent.put("postMatrix", post);

    // for esa
    if ("1".equals(props0.get("ESARISKMGR"))) {
      // create the esa split and risk savings concept
      StringBuffer exTable = new StringBuffer("");
      exTable.append("<table style='min-width: 500px;' class=plans border=1 cellspacing=0 cellpadding=0>");

      //1. Probability = Convert likelihood measure to Percentage scale
      double probability = (riskLikelihood * 20) - 10;

      exTable.append("<tr><th>Likelihood                 </th><td>" + riskLikelihood + "</td><th>Probability</th><td>" + Math.round(probability) + "%</td></tr>");
      //2.  Cost Impact(€) = (Minimum Cost+(Likely Cost*4)+Maximum Cost)/6
      double minCost = risk.getUserFieldAsDouble(24);
      double maxCost = risk.getUserFieldAsDouble(26);
      double likelyCost = risk.getUserFieldAsDouble(28);
      // A three-point estimate weighting the likely cost four times: min 100, likely 200, max 400
      // gives (100+800+400)/6 ≈ 216.67, and at 50% probability the expected monetary value is
      // about 108.33.
      double expectedCostImpact = (minCost + (likelyCost*4) + maxCost) / 6;
      exTable.append("<tr><th>Minimum Cost               </th><td>" + minCost + "</td><th>Expected Cost Impact</th><td>" + Math.round(expectedCostImpact) + "</td></tr>");
      exTable.append("<tr><th>Maximum Cost               </th><td>" + maxCost + "</td><th></th><td></td></tr>");
      exTable.append("<tr><th>Likely Cost                </th><td>" + likelyCost + "</td><th></th><td></td></tr>");
      //3.  Expected Monetary Value(€) = Probability*Cost Impact(€)
      double expectedMonetaryValue = (expectedCostImpact * probability) / 100;
      exTable.append("<tr><th>                           </th><td></td><th>Expected Monetary Value</th><td>" + Math.round(expectedMonetaryValue) + "</td></tr>");
      //4.  Reduction to Impact = Risk Impact(w) - POST Risk Impact (w)
      double reductionToImpact = esaConvertImpact(riskImpact) - esaConvertImpact(aggregateImpact);
      //5.  Residual Cost Impact(€)=Expected Cost Impact*(1-Reduction to Impact)
      double residualCostImpact = expectedCostImpact * (1 - reductionToImpact/100);
      // reductionToImpact is the drop between the risk's impact and the aggregated impact on the
      // 10-to-90 scale, read as a percentage: impact 5 reduced to 4 gives 90-70 = 20, so the
      // residual cost impact is 80% of the expected one.
      exTable.append("<tr><th>Reduction to Impact        </th><td>" + Math.round(reductionToImpact) + "%</td><th>Residual cost impact(&euro;)=Expected Cost Impact* (1-Reduction to Impact)</th><td>" + Math.round(residualCostImpact) + "</td></tr>");
      //6.  Reduction to Likelihood = Risk Likelihood(w) – POST Risk Likelihood (w)
      double reductionToLikelihood = esaConvertLikelihood(riskLikelihood) - esaConvertLikelihood(aggregateLikelihood);
      //7.  Residual Likelihood = Probability - Reduction to likelihood
      double residualLikelihood = probability - reductionToLikelihood;
      // The residual likelihood subtracts the scaled likelihood drop from the probability, e.g.
      // likelihood 3 reduced to 2 gives 50 - 20 = 30%.
      exTable.append("<tr><th>Reduction to Likelihood    </th><td>" + Math.round(reductionToLikelihood) + "%</td><th>Residual likelihood=Probability-Reduction to likelihood</th><td>" + Math.round(residualLikelihood) + "%</td></tr>");
      //8.  Residual Risk Exposure = Residual Impact * Residual Probability
      double expectedMonetaryValueResidual = (residualCostImpact * residualLikelihood) / 100;
      //9.  Risk Savings = Expected Monetary Value - Residual Risk Exposure - Response Plan Cost
      double plan = reductionToImpact + reductionToLikelihood;
      // The Response Plan figure shown and charted is the sum of the two scaled reductions, and
      // the savings row below subtracts it as it stands.
      exTable.append("<tr><th>Response Plan             </th><td>" + Math.round(plan) +"</td><th>Expected Monetary Value Residual(&euro;)=Residual cost impact*Residual Likelihood</th><td>" + Math.round(expectedMonetaryValueResidual) + "</td></tr>");
      exTable.append("<tr><th>Plan Ids                           </th><td>[" + plans + "]</td><th>Expected monetary value Residual(&euro;)+Response Plan(&euro;)</th><td>" + Math.round(expectedMonetaryValueResidual+plan)+"</td></tr>");
      exTable.append("<tr><th>                           </th><td></td><th>Risk Saving (&euro;)=Expected Monetary Value-Expected monetary value Residual-Response Plan</th><td>" + Math.round(expectedMonetaryValue-expectedMonetaryValueResidual-plan)+"</td></tr>");

      waterfallHash.put(SCORE + BASE, new Double(riskLikelihood * riskImpact));
      
      exTable.append("</table><br clear=both>");

      exTable.append("<table style='min-width: 500px;' class=plans border=1 cellspacing=0 cellpadding=0>");
      exTable.append("<tr><th>Expected Monetary Value</th><td>" + Math.round(expectedMonetaryValue) + "</td></tr>");
      exTable.append("<tr><th>Expected monetary value Residual+Response Plan</th><td>" + Math.round(expectedMonetaryValueResidual+plan)+"</td></tr>");
      exTable.append("</table><br clear=both>");
      req.mCurrent.put("EXLIST", exTable.toString());

      // These three figures are stored under keys outside the SCORE prefix, so the line chart
      // skips them.
      waterfallHash.put(EMV, new Double(expectedMonetaryValue));
      waterfallHash.put(EMVR, new Double(expectedMonetaryValueResidual));
      waterfallHash.put(RESPONSE_PLAN, new Double(plan));
      req.mCurrent.put("EXCHART", "<div id=exChart style='clear:both;'><center><img src='<SUB URLADD>&page=com.other.reports.RiskWaterfallBarChart'></center></div>");

    }

    // store the waterfall chart for display
    //
    req.mLongTerm.put("waterfallHash", waterfallHash);

    // if update, switch page to proxy call..
    if ("1".equals(req.getAttribute("update"))) {
      // For an update request the page switches to AjaxUtil with only the post-score HTML as the
      // response.
      req.mCurrent.put("page", "com.other.AjaxUtil");
      req.mCurrent.put("AJAX_UTIL_RESPONSE", post);
    }

  }

  /**
   * Rounds half up and floors the result at 1 with no upper bound: 0.3 gives 1, 12.5 gives 13.
   */
  public int validScore(double val) {
    int ret = (int)Math.round(val);
    if (ret < 1)
      ret = 1;
    return ret;
  }

  private static String escapeHtml(String s) {
    if (s == null)
      return "";
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Draws a 5x5 grid with row p running from 5 at the top down to 1 and column i from 1 to 5. The
   * cell where p equals validScore of the first value and i equals validScore of the second gets
   * an X. A value above 5 after rounding marks no cell.
   */
  public String getMatrix(Request req,double riskImpact,double riskProb) {
    // configuration
    String padding = "20";
    String verticalCss = "";
    StringBuffer matrixTable = new StringBuffer();
    StringBuffer matrixTableLabels = new StringBuffer();

    Properties props0 = ContextManager.getGlobalProperties(0);

    matrixTable.append("<div class=divMatrix>" +
        "<table class=riskMatrix cellspacing=0 cellpadding="+padding+">\n");
    for (int p=5; p>0; p--) {
      String bordercss = p == 5 ? "" : "border-top: 1px solid black;";
      matrixTable.append("<tr>");
      for (int i=1; i<=5; i++) {
        bordercss += i == 1 ? "" : "border-left: 1px solid black;";
        int score = (p * i);
        String text = p == validScore(riskImpact) && i == validScore(riskProb) ? "X" : "&nbsp;";
        // Each cell's colour comes from RiskCustomUserField.riskColor with the row, the column and
        // their product, which ranges from 1 to 25.
        matrixTable.append("<td style='"+bordercss+" color: black; text-align:center; background-color: " + RiskCustomUserField.riskColor(p,i,score) + ";'>" + text + "</td>");
      }
      matrixTable.append("</tr>");
    }
    matrixTable.append("</table></div>");
    return matrixTable.toString();
  }

}
