/*
 * Builds an HTML risk register, one template page per risk from the current filtered list, limited
 * to the first ten when topTen is set. For each risk, a hashtable is filled with display values, a
 * risk colour, and the linked response plan that has the highest residual expected monetary value.
 * HTML rows for that plan's actions are added, and the hashtable is substituted into
 * riskRegisterTemplate. Risks are read after switching to context 0, plans come from bug manager 1
 * and actions from bug manager 2. Plans and actions are linked through whitespace-separated id
 * lists in user field 13 of the risk and user field 1 of the plan.
 */
package selroria.custom.esa.reports;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SwitchContext;
import com.other.UserProfile;
import com.other.Util;
import com.other.ViewBug;
import com.other.riskmgr.ImpactSelectCustomUserField;
import com.other.riskmgr.LikelihoodSelectCustomUserField;
import com.other.riskmgr.RiskCustomUserField;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class RiskRegisterReport implements ReportAction {

	@Override
	public void populateReportStruct(Request req, ReportStruct rs) {

	}

	@Override
	public void populateRequest(Request req, ReportStruct rs) {

	}

	@Override
	public void populateRequestForSelect(Request req, ReportStruct rs) {

	}

	@Override
	public void setDefaults(Request req) {


	}

	@Override
	public String runReport(final Request req, final StringBuffer reportVariables) {
		// Context 0 is forced before the bug manager and set definition are read, so risks always
		// come from that context.
		req.mCurrent.put("CONTEXT", "0");
		SwitchContext.switchContext(req);

		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");


		SetDefinition sd = MainMenu.getSetDefinition(req);
		int max = -1;
		// Any non-empty topTen value caps the list. With c >= max, exactly indices 0 to 9 are
		// rendered.
		if(req.getAttribute("topTen").length() > 0){
			max = 10;
		}
		Vector buglist = bm.getBugList(sd, req);

		String template = HttpHandler.loadTemplate("selroria.custom.esa.reports.riskRegisterTemplate");

		// Per-action table cells. Each <SUB action.*> placeholder is replaced by plain string
		// substitution for each action below.
		String actionTemplate = "<td style=\"max-width:800px; overflow: hidden; border-top: none; border-left: none; border-bottom: solid black 1.0pt; border-right: solid black 1.0pt; mso-border-top-alt: solid black .75pt; mso-border-left-alt: solid black .75pt; mso-border-alt: solid black .75pt; padding: 0cm 5.25pt 0cm 5.25pt; height: 32.25pt;\" colspan=\"2\" valign=\"top\"><p class=\"MsoNormal\"><strong><span style=\"font-size: 10.0pt; font-family: 'Calibri',sans-serif;\">Action ID</span></strong><span style=\"font-size: 10.0pt; font-family: 'Calibri',sans-serif;\">: <SUB action.mUniqueProjectId> &nbsp; &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;   <strong>Action Title:</strong> <SUB action.mSubject><br><br><strong>Action Description:</strong><br> <SUB action.field3> <br><br> <strong>Action Status Description:</strong> <br><SUB action.discussion></span></p></td><td style=\"border-top: none; border-left: none; border-bottom: solid black 1.0pt; border-right: solid black 1.0pt; mso-border-top-alt: solid black .75pt; mso-border-left-alt: solid black .75pt; mso-border-alt: solid black .75pt; padding: 0cm 5.25pt 0cm 5.25pt; height: 32.25pt;\" colspan=\"1\" valign=\"top\"><p class=\"MsoNormal\"><strong><span style=\"font-size: 10.0pt; font-family: 'Calibri',sans-serif;\">Action Status</span></strong><span style=\"font-size: 10.0pt; font-family: 'Calibri',sans-serif;\">: <SUB action.mCurrentStatus> <br> <strong>Due Date:</strong> <SUB action.mRequestedDueDate><br /> <br> <strong>Assigned To (Entity):</strong> <SUB action.field4></span></p></td>";
		StringBuffer sb = new StringBuffer("");
		String latestProject = "";
		
		for (int c = 0; c < buglist.size(); c++) {
			if (max > 0 && c >= max) {
				break;
			}
			BugStruct risk = (BugStruct)buglist.elementAt(c);

			Hashtable h = new Hashtable();
			// The "risk." keys from populateObject are the defaults, and the display-text puts
			// below overwrite selected ones.
			HttpHandler.populateObject(h, "risk.", risk, up);			

			/*
			 * Grab Impact fields
			 */
			for (int i = 43; i <= 49; i++) {
				if(i!=46) {
					double impact = 1;
					if(risk != null) {
						impact = risk.getUserFieldAsDouble(i);
					}
					String impactVal = ImpactSelectCustomUserField.options[(int)impact];
					h.put("risk.field" + i, impactVal);
				}
			}
			
			//get likelihood options
			risk.getUserField(1);
			double likelihood = 1;
			if(risk != null) {
				likelihood = risk.getUserFieldAsDouble(3);
			}
			String likelihoodVal = LikelihoodSelectCustomUserField.options[(int)likelihood];
			// The likelihood label is read from field 3 but published under the key risk.field1
			// that the template uses.
			h.put("risk.field1", likelihoodVal);

			String desc = (String)risk.getUserField(6);
			// Text fields are replaced only when non-null, so otherwise the populateObject value
			// stays.
			if(desc != null){
				h.put("risk.field6", desc);
			}
			desc = (String)risk.getUserField(15);
			if(desc != null){
				h.put("risk.field15", desc);
			}
			desc = (String)risk.getUserField(16);
			if(desc != null){
				h.put("risk.field16", desc);
			}
			desc = risk.getUserFieldDiscussion(30);
			if(desc != null){
				h.put("risk.field30", desc);
			}
			
			//riskScore stuff...
			double riskImpactScore = risk.getUserFieldAsDouble(4);
			double riskLikelihoodScore = risk.getUserFieldAsDouble(3);
			// For example, likelihood 3 and impact 4 give a score of 12. All three values are
			// truncated to int before picking the colour.
			double riskScore = riskLikelihoodScore*riskImpactScore;
			h.put("riskColor", RiskCustomUserField.riskColor((int)riskLikelihoodScore, (int)riskImpactScore, (int)riskScore));

			EsaRiskWaterfall.esaConvertLikelihood(riskLikelihoodScore);

			double minCost = risk.getUserFieldAsDouble(24);
			double maxCost = risk.getUserFieldAsDouble(26);
			double likelyCost = risk.getUserFieldAsDouble(28);
			// Three-point (PERT-style) weighted mean. Min 100, likely 400 and max 1300 give (100 +
			// 1600 + 1300) / 6 = 500.
			double expectedCostImpact = (minCost + 4 * likelyCost + maxCost) / 6;
						
			// With the null check at the comparison, the first existing plan is always taken, even
			// if its residual value is not above -1.
			double high = -1;
			BugStruct highPlan = null;
			

			// Now get the response plan that reduces the risk exposure
			try {
	
				Object relatedPlans = risk.getUserField(13);
				if (relatedPlans != null) {
					// The tokenizer splits on whitespace. A non-numeric token throws
					// NumberFormatException, which is caught below, so the remaining plans for
					// this risk are skipped but any plan already chosen is kept.
					StringTokenizer st = new StringTokenizer(relatedPlans.toString());
					BugManager bmPlan = ContextManager.getBugManager(1);
	
					while (st.hasMoreTokens()) {
						long planId = Long.parseLong(st.nextToken());
						BugStruct plan = bmPlan.getBugFromBugTable(planId);
						if (plan != null) {
	
							double likelihoodScore = plan.getUserFieldAsDouble(73);
							double impactScore = plan.getUserFieldAsDouble(74);
							double score = likelihoodScore * impactScore;
	
							// Allowing that the plan will possibly not reduce likelyCost
							// by 100% ...
							double costReduction = plan.getUserFieldAsDouble(82);
							// With an expected cost of 500 and field 82 at 40, the residual cost
							// is 500 × 0.6 = 300.
							double residualCostImpact = expectedCostImpact * (1 - costReduction / 100);
	
							// Allowing that the plan will possibly not reduce the likelihood
							// by 100%
							double reductionToLikelihood = plan.getUserFieldAsDouble(7);
							// The risk's likelihood score is scaled by field 7 as a percentage and
							// rounded, for example 4 × 50 / 100 = 2. The floor of 1 keeps it a
							// valid score.
							double residualLikelihoodScore = Math.round(riskLikelihoodScore
									* reductionToLikelihood / (double)100);
							if (residualLikelihoodScore < 1)
								residualLikelihoodScore = 1;
	
							double residualProbability = EsaRiskWaterfall.esaConvertLikelihood(residualLikelihoodScore);
	
							// Dividing by 100 treats the converted likelihood as a percentage.
							double expectedMonetaryValueResidual = residualCostImpact * residualProbability / 100;
	
							// The comparison is strict, so of two plans with equal residual value
							// the earlier one in the list is kept.
							if (expectedMonetaryValueResidual > high || highPlan == null) {
								high = expectedMonetaryValueResidual;
								highPlan = plan;
								// The residual colour and index come from the plan's own fields 73
								// and 74, not from the residual likelihood computed above.
								h.put("residualRiskIndexColor", RiskCustomUserField.riskColor((int)likelihoodScore, (int)impactScore, (int)score));
								// probIndex is indexed by likelihood score minus 1. A score below
								// 1 removes the key so that an earlier plan's index is not left
								// behind.
								if ((int)likelihoodScore >= 1) {
									h.put("residualRiskIndex", (int)impactScore + RiskCustomUserField.probIndex[(int)likelihoodScore - 1]);
								} else {
									h.remove("residualRiskIndex");
								}
							}
						} else {
							// A plan id with no matching plan is only noted, and the loop moves
							// on.
							ExceptionHandler.appendMessage("Risk " + risk.mId + " - plan does not exist : " + planId + "\n");
						}
					}
				}
			}
			catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			int count = 0;
			// The "None" cell stays when there is no chosen plan or none of its action ids
			// resolve. count then stays 0.
			String actions = new String("<td style='border: solid black 1.0pt;' colspan=3>&nbsp;None</td>");
			if(highPlan!=null){
				HttpHandler.populateObject(h, "plan.", highPlan, up);
				desc = (String)highPlan.getUserField(3);
				if(desc != null){
					h.put("plan.field3", desc);
				}
				/*
				 * Grab residual likelihood
				 */
				String likeVal = (String)highPlan.getUserField(71);
				h.put("plan.field71", likeVal);
				
				// Grab plan owner
				Object planOwner = highPlan.getUserField(84);
				if(planOwner != null){
					// Strips list brackets, so for example "[A, B]" becomes "A, B".
					planOwner = Util.replaceString(planOwner.toString(), "[", "");
					planOwner = Util.replaceString(planOwner.toString(), "]", "");
					h.put("plan.field84", planOwner.toString());
				}

				// Now if the highPlan exists ... get all the related actions
				try {
					Object relatedActions = highPlan.getUserField(1);
					if (relatedActions != null) {
						StringTokenizer st = new StringTokenizer(relatedActions.toString());
						BugManager bmAction = ContextManager.getBugManager(2);
						
						while (st.hasMoreTokens()) {
							long actionId = Long.parseLong(st.nextToken());
							BugStruct action = bmAction.getBugFromBugTable(actionId);
							if (action != null) {
								// The first found action replaces the "None" cell. Later actions
								// are separated by "</tr><tr>", so each action gets its own table
								// row.
								if(count==0) {
									actions = "";
								} else {
									actions = actions + "</tr><tr>";
								}
								String nextActionStr = Util.replaceString(actionTemplate, "<SUB action.mUniqueProjectId>", action.mUniqueProjectId);
								// Subject, description and status go through escapeHtml. The
								// discussion comes from ViewBug as HTML and is inserted as is.
								nextActionStr = Util.replaceString(nextActionStr, "<SUB action.mSubject>", escapeHtml(action.mSubject));
								desc = (String)action.getUserField(3);
								if(desc != null){
									nextActionStr = Util.replaceString(nextActionStr, "<SUB action.field3>", escapeHtml(desc));
								}
								StringBuffer discussion = ViewBug.getDiscussion(req, action, up);
								if(discussion != null){
									desc = discussion.toString();
									nextActionStr = Util.replaceString(nextActionStr, "<SUB action.discussion>", desc);
								}
								nextActionStr = Util.replaceString(nextActionStr, "<SUB action.mCurrentStatus>", escapeHtml(action.mCurrentStatus));
								if(action.mRequestedDueDate != null){
									SimpleDateFormat sdf = ModifyBug.getShortDateFormat(up);
									String dateStr = sdf.format(action.mRequestedDueDate);
									nextActionStr = Util.replaceString(nextActionStr, "<SUB action.mRequestedDueDate>", dateStr);
								}
								Object assTo = action.getUserField(4);
								if(assTo != null){
									assTo = Util.replaceString(assTo.toString(), "[", "");
									assTo = Util.replaceString(assTo.toString(), "]", "");
									nextActionStr = Util.replaceString(nextActionStr, "<SUB action.field4>", assTo.toString());
								}
								actions = actions + nextActionStr;
								count++;
							}
						}
					}
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
			// A rowspan is emitted only for two or more actions, so the template's risk cells can
			// span all action rows.
			if(count > 1){
				h.put("actionRowSpan", " rowspan="+count);
			}

			h.put("riskRegisterActions", actions);
			String next = HttpHandler.tightSubst(template, HttpHandler.subTag, h, req, false, 1);
			// Every risk after the first starts on a new printed page.
			if(c>0){
				sb.append("<br clear=\"all\" style=\"page-break-before: always\" />");
			}
			sb.append(next);
		}
		sb.append("</table>");

		// The title uses the first FilterMask_Area entry when present, and otherwise shows empty
		// quotes.
		Vector mask_v = (Vector) req.mLongTerm.get("FilterMask_Area");
		String mask = "";
		if (mask_v != null && mask_v.size() > 0)
			mask = (String) mask_v.firstElement();
		req.mCurrent.put("reportTitle",
				"<h3>Risk Register - '"
				+ mask + "' (<SUB reportDateOnly>)</h3>");
		return sb.toString();
	}

	/**
	 * Replaces &, <, >, " and ' with HTML entities and returns null for null. For example, "R&D
	 * <x>" becomes "R&amp;D &lt;x&gt;".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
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

}
