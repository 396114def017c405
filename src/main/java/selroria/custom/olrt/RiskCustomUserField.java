/*
 * Computes a risk rating for each bug from probability and impact labels held in its user fields,
 * and renders it as a column, a filter row, a colored form cell and a dashboard risk matrix with
 * an optional cost summary. Label text is turned into a 1 to 5 value by scoreToVal, and getScore
 * multiplies the two values to get the risk. The field ids used are static and shared by all
 * instances; the constructor calls setupFields to load them from context properties.
 * generateRiskMatrixTable uses the same color thresholds as riskColor to bucket bugs into red,
 * yellow and green.
 */
package selroria.custom.olrt;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.WorkflowStruct;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class RiskCustomUserField extends CustomUserField {
	/**
	 * Default field ids; setupFields replaces them from context properties, and since they are
	 * static every instance uses the values from the most recent call.
	 */
	public static int PROBABILITYFIELD = 1;
	public static int IMPACTFIELD = 2;
	public static int PROBABILITYSCOREFIELD = 3;
	public static int IMPACTSCOREFIELD = 4;
	public static int RISKCOSTFIELD = 0;
	public static int RISKBRANCHFIELD = 0;

	/**
	 * Score types, compared against the field's mCustomClassFormula to choose what getScore
	 * returns.
	 */
	public static Integer PROBABILITY = new Integer(1);
	public static Integer IMPACT = new Integer(2);
	public static Integer RISK = new Integer(3);

	/**
	 * Setup titles
	 */
	public static Integer SCORE = new Integer(1);
	/**
	 * Registers "Score" as the filter key, which forms request names such as "mCustomUF<id>_Score"
	 * that the filter methods below read and write.
	 */
	public void setupTitles() {
		mTitles.put(SCORE, "Unused");
		mFilterName.put(SCORE, "Score");
	}

	/** Normal constructor */
	public RiskCustomUserField(UserField uf) {
		// The field ids must be loaded before any score is computed, so setupFields runs as soon
		// as the field is built.
		super(uf, "Risk");
		me = uf;
		setupFields(uf.mContextId);

		Properties props = ContextManager.getGlobalProperties(0);
		// The property is read from context 0, not the field's own context, and changes the shared
		// static label table for every instance; scoreToVal still maps "Almost Certain" to 5
		// because "Certain" is a substring of it.
		if ("1".equals(props.get("CardiganGroup"))) {
			options[0][4] = "Certain";
		}

	}

	/**
	 * Display a nice summary of this object
	 */
	public String customQuickFormat(Request req, Object val, UserProfile up) {
		// Delegates to the superclass overload with this field's titles map.
		return customQuickFormat(mTitles, req, val, up);
	}

	/**
	 * Return score string
	 */
	static String[][] options = {
		{ "Rare", "Unlikely", "Possible", "Likely", "Almost Certain" },
		{ "Minimal", "Minor", "Moderate", "Major", "Extreme" }
	};
	/**
	 * Returns the 1-based position of the first label found as a substring of s, or 0 if none is
	 * found; an empty field arrives as "null" and gives 0. The scan order matters: "Unlikely" is
	 * checked before "Likely", so "Unlikely" gives 2 while "Likely" skips it and gives 4.
	 */
	public int scoreToVal(int type, String s) {
		for (int i = 0; i < options[type-1].length; i++) {
			if (s.indexOf(options[type-1][i]) > -1) return i+1;
		}
		return 0;
	}
	public String scoreToString(int type, int i) {
		// Unlike scoreToVal, i is a 0-based index here, so pass a score minus one.
		return options[type-1][i];
	}

	/**
	 * Return the score
	 */
	public int getScore(BugStruct bs, Integer v) {
		// Probability and impact are read from the configured fields and mapped to 1 to 5 through
		// the label table.
		int prob = scoreToVal(PROBABILITY, "" + bs.getUserField(PROBABILITYFIELD));
		int impact = scoreToVal(IMPACT, "" + bs.getUserField(IMPACTFIELD));
	
		Properties props = ContextManager.getGlobalProperties(0);
		// With OLRT set, the impact field is ignored: impact starts at 1 and becomes the highest
		// impact label found in the listed fields (field 22 replaces 28 under RISKDEMO).
		if ("1".equals(props.get("OLRT"))) {
			impact = 1;
			// the highest of this set
			int[] highestOfThese = { 28, 23, 24 };
			if ("1".equals(props.get("RISKDEMO"))) {
				highestOfThese[0] = 22;
			}
			for (int i = 0; i < highestOfThese.length; i++) {
				int s = scoreToVal(IMPACT, "" + bs.getUserField(highestOfThese[i]));
				if (s > impact) {
					impact = s;
				}
			}
		}
		if (v.equals(PROBABILITY)) return prob;
		if (v.equals(IMPACT)) return impact;
		// Example: "Likely" (4) and "Major" (4) give a risk of 16; an unrecognised score type
		// gives 0.
		if (v.equals(RISK)) return prob*impact;
		return 0;
	}

	/**
	 * Compare two bugs by score for sorting
	 */
	public int customCompare(BugStruct bs1, BugStruct bs2, double sortType) {
		// Both bugs are scored with the type this field is configured for, and the result sorts in
		// ascending score order.
		int score1 = getScore(bs1, new Integer(me.mCustomClassFormula));
		int score2 = getScore(bs2, new Integer(me.mCustomClassFormula));
		if (score1 < score2) return -1;
		if (score1 == score2) return 0;
		return 1;
	}

	/**
	 * Return whether the bug passes the filter
	 */
	public boolean BADcustomBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs) {
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
		String score = "" + getScore(bs, new Integer(me.mCustomClassFormula));
		Vector v = (Vector)cusHash.get("INTERNALV:" + mFilterName.get(SCORE));
		if (v == null) {
			v = new Vector();
			if (cusHash.get(mFilterName.get(SCORE)) != null) {
				v.addElement(cusHash.get(mFilterName.get(SCORE)));
			}
		}
		if (v != null) {
			if (!v.contains(score)) return false;
		}
		return true;
	}
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs) {
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
		// The score is passed as a Double to the inherited numeric check against the filter values
		// stored under the "Score" key in this field's filter hashtable.
		Double d = new Double(getScore(bs, new Integer(me.mCustomClassFormula)));
		if (!checkComplexNum(cusHash, (String)mFilterName.get(SCORE), d)) return false;
		return true;
	}

	/**
	 * Do this to display the column heading
	 */
	public String customColumnHeading(UserProfile up, int id) {
		return me.mName;
	}

	/**
	 * Do this to display the column value
	 * @id Reference to the int value for this in the subclass that extended CustomUserField
	 */
	public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
		// The column shows the same number getScore returns for the configured type, as a decimal
		// string.
		return getScore(bs, new Integer(me.mCustomClassFormula)) + "";
	}

	/**
	 * Display HTML for this custom user field in filter row
	 */
	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly) {
		Integer type = new Integer(me.mCustomClassFormula);

		sb.append("<tr id=\"customRow" + me.mId + ".1\">");
		sb.append("<td class=fitlabel><!-- options --></td>");	// OPTIONS
		sb.append("<td class=fitlabel>" + me.mName + ":</td>");

		// This input name matches the keys customSetupFilterValues and customSetUserFieldOps put
		// into req.mCurrent, so the filter row shows saved values.
		String internal = "mCustomUF" + me.mId + "_" + mFilterName.get(SCORE);


		sb.append(UserField.getFilterOps(internal));
		sb.append("</tr>");

	}

	/**
	 * Fill in the current filter values for this custom user field
	 */
	public void customSetupFilterValues(Request req, FilterStruct fs, UserProfile up) {
		// Saved filter values are copied into req.mCurrent under the form's field names so the
		// filter row is redrawn with them selected.
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");

		String internal = "mCustomUF" + me.mId;
		{
			String key = (String)mFilterName.get(SCORE);
			if (cusHash.get(key) != null) {
				req.mCurrent.put(internal + "_" + key, cusHash.get(key));
				// The operator is marked by a key that ends with its value, for example
				// "..._Score_Op3" set to "selected".
				req.mCurrent.put(internal + "_" + key + "_Op" + cusHash.get(key + "_Op"), "selected");
				String val2 = (String)cusHash.get(key + "_2");
				// The and/or choice and second operator are restored only when a second value was
				// saved and is not empty.
				if (val2 != null && val2.length() > 0) {
					req.mCurrent.put(internal + "_" + key + "_AndOr" + cusHash.get(key + "_AndOr"), "selected");
					req.mCurrent.put(internal + "_" + key + "_2", cusHash.get(key + "_2"));
					req.mCurrent.put(internal + "_" + key + "_2Op" + cusHash.get(key + "_2Op"), "selected");
				}
			}
		}
	}

    /**
     * Set user field ops when doing filtering on reload.
     */
	public void customSetUserFieldOps(Request req, FilterStruct fs) {
		String internal = "mCustomUF" + me.mId;
		String key = (String)mFilterName.get(SCORE);
		// Sets default operator choices: 3 for both comparisons and 1 for the and/or join.
		req.mCurrent.put(internal + "_" + key + "_Op" + 3, "selected");
		req.mCurrent.put(internal + "_" + key + "_2Op" + 3, "selected");
		req.mCurrent.put(internal + "_" + key + "_AndOr" + 1, "selected");
	}

	/**
	 * Return the color for a risk score
	 */
	public static String riskColor(int prob, int impact, int risk) {
		// Only risk is used: above 12 is red, 5 to 12 is yellow, below 5 is dark green; for
		// example 3 by 4 gives 12, which is yellow, and 4 by 4 gives 16, which is red.
		if (risk > 12) return "red";
		if (risk >= 5) return "yellow";
		return "darkgreen";
	}


	/**
	 * Display HTML for this field
	 */
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly) {
		String color = "";
		Integer type = new Integer(me.mCustomClassFormula);
		// Background color applies only when the field shows the combined risk, not probability or
		// impact alone.
		if (RISK.equals(type)) {
			int prob = getScore(bs, PROBABILITY);
			int impact = getScore(bs, IMPACT);
			int risk = getScore(bs, RISK);
			color = " style=\"background-color: " + riskColor(prob, impact, risk) + ";\"";
		}
		// The shown number is the score for the configured type.
		sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in" + color + " name=field" + me.mId + ">" + getScore(bs, new Integer(me.mCustomClassFormula)) + "</DIV></td>");
	}


	/**
	 * Return the filter parameter for a branch
	 */
	public static String branch(String key) {
		String ret = "";

		// A "Blank" branch stands for bugs with no branch value, so the link filters on a null
		// branch field (mSp- ids put user fields at id + 100) instead of matching the branch text.
		if ("Blank".equals(key)) {
			return "mSp-field" + (RISKBRANCHFIELD + 100) + "=Null";
		} else {
			ret += "field";
		}
		// Example: key "North Branch" with RISKBRANCHFIELD 7 gives "field7=North+Branch".
		ret += RISKBRANCHFIELD + "=" + URLEncoder.encode(key);
		return ret;
	}

	/**
	 * Return acronym
	 */
	public static String acronym(String in) {
		// Takes the first character of each whitespace-separated word, keeping it only if it is a
		// letter; for example "North Ridge 2" gives "NR".
		String out = new String();
		StringTokenizer st = new StringTokenizer(in);
		while(st.hasMoreElements()) {
			String item = (String)st.nextElement();

			// Take first char of string if letter
			if (item.length() <= 0) continue;
			char c = item.charAt(0);
			if (Character.isLetter(c)) {
				out += c;
			}
		}
		return out;
	}

	static BigDecimal hundthou = new BigDecimal(100000);
	public static BigDecimal roundHundThou(BigDecimal bd) {
		// Divides exactly, then intValue truncates toward zero; for example 1,234,567 becomes 12
		// and then 1,200,000, and -150,000 becomes -100,000.
		bd = new BigDecimal(bd.divide(hundthou).intValue());
		bd = bd.multiply(hundthou);
		return bd;
	}

	static BigDecimal millions = new BigDecimal(1000000);
	public static BigDecimal roundMillions(BigDecimal bd) {
		// Same truncation at the million: 2,750,000 becomes 2,000,000.
		bd = new BigDecimal(bd.divide(millions).intValue());
		bd = bd.multiply(millions);
		return bd;
	}

	/**
	 * Generate a matrix table for inclusion in dashboard
	 */
	public static String generateRiskMatrixTable(Request req, Vector buglist) {
        // Counts bugs per cell, with matrix[prob-1][impact-1] for values 1 to 5.
        int[][]matrix = new int[5][5];
		BugManager bm = ContextManager.getBugManager(req);
        UserField probUf = bm.getField(PROBABILITYSCOREFIELD);
        UserField impactUf = bm.getField(IMPACTSCOREFIELD);
        UserField riskCostUf = bm.getField(RISKCOSTFIELD);
        UserField riskBranchUf = bm.getField(RISKBRANCHFIELD);
        // Index 0 is red, 1 is yellow and 2 is green, using the same thresholds as riskColor.
        int[]colorCount = new int[3];
        BigDecimal[]colorCost = new BigDecimal[3];
		colorCost[0] = new BigDecimal(0);
		colorCost[1] = new BigDecimal(0);
		colorCost[2] = new BigDecimal(0);
		// One table per color, each keyed by branch name and holding a count for that branch.
		Hashtable[]branches = new Hashtable[3];
		branches[0] = new Hashtable();
		branches[1] = new Hashtable();
		branches[2] = new Hashtable();

        // Loop through all the bugs
        for (int idx = 0; idx < buglist.size(); idx++) {
            BugStruct bs = (BugStruct)buglist.elementAt(idx);

            int prob, impact;
            // A score that is not a number, or above 5 so the matrix index is out of range, throws
            // here; the error is reported and that bug is skipped.
            try {
                // Get probability and impact
                prob = Integer.parseInt(probUf.customColumnValue(req, null, PROBABILITYSCOREFIELD, bs));
                impact = Integer.parseInt(impactUf.customColumnValue(req, null, IMPACTSCOREFIELD, bs));
				// Scores below 1, including the 0 given by an unknown label, are counted in the
				// lowest row or column.
				if (prob < 1) prob = 1;
				if (impact < 1) impact = 1;
                matrix[prob-1][impact-1]++;

				if (riskCostUf != null) {
					int score = prob * impact;

					// Example: prob 3 and impact 5 give 15, above 12, so index 0 (red); 2 by 3
					// gives 6, index 1 (yellow).
					int index = score > 12 ? 0 : score >= 5 ? 1 : 2;
					String str = riskCostUf.customColumnValue(req, null, RISKCOSTFIELD, bs);
					if (str != null) {
						try {
							// Dollar signs and commas are stripped so "$1,250,000" parses as
							// 1250000; a value that still won't parse skips the cost, count and
							// branch totals, but the bug stays counted in the matrix.
							str = Util.replaceString(str, "$", "");
							str = Util.replaceString(str, ",", "");
							BigDecimal bd = new BigDecimal(str);
							colorCount[index]++;
							colorCost[index] = bd.add(colorCost[index]);
							if (riskBranchUf != null) {
								String branch = (String)bs.getUserField(RISKBRANCHFIELD);
								if (branch == null) {
									branch = "Blank";
								}

								// Adding 0.0 to all three tables before adding 1.0 to this color's
								// table puts the branch in each table; the summary rows list the
								// keys of branches[0] and read each one from all three tables as a
								// Double.
								Util.totalIncrement(branches[0], branch, 0.0);
								Util.totalIncrement(branches[1], branch, 0.0);
								Util.totalIncrement(branches[2], branch, 0.0);
								Util.totalIncrement(branches[index], branch, 1.0);
							}
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					}
				}
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }

		String labelfont = "1";
		String padding = "20";
		String verticalCss = "";
		String tableWidth = "";
		String tableStyle = "xborder: 1px solid black;";
		// The dashboard list page gets tighter padding and full width.
		if ("com.other.DashboardObjectList".equals(req.mCurrent.get("page"))) {
			padding = "4";
			tableWidth = "width: 100%;";
			tableStyle = "";
		}

        StringBuffer matrixTable = new StringBuffer();
        StringBuffer summaryTable = new StringBuffer();
        matrixTable.append("<table width=100% cellspacing=10 cellpadding=0 style=\"" + tableWidth + tableStyle + "\">\n");
		matrixTable.append("<tr><td>");

		// RiskSummary "YES" adds headings above each table; "ONLY" returns only the summary table;
		// when it is absent no summary is built.
		if ("YES".equals(req.mCurrent.get("RiskSummary"))) {
			matrixTable.append("<br><br>");
			matrixTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskMatrix>:</strong></span><p>\n");
		}
        Properties props = ContextManager.getGlobalProperties(0);
		{
			if ("1".equals(props.get("RISKDEMO")) || "1".equals(props.get("OLRT"))) {
				labelfont = "1.2";
			}
			matrixTable.append("<style>table.riskMatrix { border: 2px solid black; padding:20px; } ");
			matrixTable.append("       .riskMatrix td {  font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; } ");
			matrixTable.append("       .riskMatrix a { font-size: 1em; xtext-decoration: none; padding:0px;}");
			matrixTable.append("</style>");
			matrixTable.append("<table class=riskMatrix cellspacing=0 cellpadding=" + padding + " style=\"border-collapse: separate;" + tableWidth + "\">\n");

			// Rows run from probability 5 down to 1, so the most likely row is on top, and impact
			// runs 1 to 5 from left to right.
			for (int p = 5; p > 0; p--) {
				matrixTable.append("<tr>");
				{
					if (p == 5) {
						if ("1".equals(props.get("CardiganGroup"))) {
							matrixTable.append("<td rowspan='5' style='" + verticalCss + "valign: middle;'><b>Likelihood</b></td>");
						} else {
							matrixTable.append("<td rowspan='5' style='" + verticalCss + "valign: middle;'><b>Probability</b></td>");
						}
					}
					matrixTable.append("<td style=\"text-align:center; border-right: 1px solid black;\">" + options[0][p-1] + "</td>");
				}
	
				for (int i = 1; i <= 5; i++) {
					int score = (p*i);
					String text = "0";
					if (matrix[p-1][i-1] > 0) {
						// A cell with bugs links to a bug filter that sets fields 3 and 4 to this
						// cell's probability and impact with operator 3.
						text = "<a style=\"color:black;\" href=\"" + "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&mCustomUF3_Score_Op=3&mCustomUF3_Score=" + p + "&mCustomUF4_Score_Op=3&mCustomUF4_Score=" + i + "\">" + matrix[p-1][i-1] + "</a>";
					}
					// Each cell is colored from the product of its row and column, matching the
					// bucket rules used for costs above.
					matrixTable.append("<td style=\"color: black; text-align:center; background-color: " + riskColor(p, i, score) + "; border-top: 1px solid black; border-right: 1px solid black;\">" + text + "</td>");
				}
				matrixTable.append("</tr>");
			}
			matrixTable.append("<tr><td colspan=2>&nbsp;</td>");
			for (int i = 0; i < 5; i++) {
				matrixTable.append("<td style=\"text-align:center; border-top: 1px solid black;\">" + options[1][i] + "</td>");
			}
			matrixTable.append("</tr>");
			matrixTable.append("<tr><td colspan=2>&nbsp;</td><td colspan=5 align=center><b>Impact</b></td></tr>");
			matrixTable.append("</table>");
		}

		// A summary needs both a cost field and a RiskSummary value; otherwise the key set in the
		// else branch is added, and an "ONLY" request returns an empty string.
		if (riskCostUf != null && req.mCurrent.get("RiskSummary") != null) {
			matrixTable.append("</td><td align=center valign=top>");
			if ("YES".equals(req.mCurrent.get("RiskSummary"))) {
				summaryTable.append("<br><br>");
				summaryTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskSummary>:</strong></span><p>\n");
			}

			summaryTable.append("<style>table.riskTotals { width: 100%; border: 2px solid black; padding:20px; border-collapse:separate; }");
			summaryTable.append("      .riskTotals td, .riskTotals th { font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; }");
			summaryTable.append("      .riskTotals a { font-size: 1em; }");
			summaryTable.append("      .riskNotes  { color: black; font-size: 10px; font-weight:bold; text-align:center; }");
			summaryTable.append("</style>");
			summaryTable.append("<table class=riskTotals cellspacing=0 cellpadding=0>\n");

			if ("1".equals(props.get("CardiganGroup"))) {
				summaryTable.append("<tr><td colspan=50>Risk Cost</td>");
			} else {
				summaryTable.append("<tr><td colspan=50>Branch</td>");
			}
			summaryTable.append("<tr><th>Risk</th>");
			Vector branchKeys = new Vector();
			{
				// Branch columns are listed in sorted key order, and each row uses the same order
				// so the cells line up; "Blank" is shown as "-".
				SortedEnumeration sehals2 = new SortedEnumeration(branches[0].keys());
				while(sehals2.hasMoreElements()) {
					String key = (String)sehals2.nextElement();
					branchKeys.add(key);
					summaryTable.append("<th>" + ("Blank".equals(key) ? "-" : acronym(Util.replaceString(key, "Branch", ""))) + "</th>");
				}
			}
			summaryTable.append("<th>Total</th><th style='text-align: right; white-space: nowrap;'>Risk Cost<br>&Sigma; EMV($M)</th></tr>");

			// Here are the red contributions
			{
				// Each color row links to filter settings on field 5 whose values 12 and 5 match
				// the riskColor thresholds, with a per-branch link that adds the branch condition.
				String filter = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&mCustomUF5_Score_Op=5&mCustomUF5_Score=12";
				summaryTable.append("<tr style='background-color:" + riskColor(0, 0, 13) + ";'><td>Red</td>");
				{
					SortedEnumeration sehals2 = new SortedEnumeration(branches[0].keys());
					while(sehals2.hasMoreElements()) {
						String key = (String)sehals2.nextElement();
						summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter + "&" + branch(key) + "\">" + ((Double)branches[0].get(key)).intValue() + "</a></td>");
					}
				}
				// Cost is shown in millions, so 2,500,000 becomes 2.5 before being formatted.
				String num = UserField.formatMillions(req, new BigDecimal(colorCost[0].divide(millions).doubleValue()).toPlainString());
				summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter + "\">" + colorCount[0] + "</a></td><td style='text-align: right;'>" + num + "</td></tr>");
			}

			// Here are the yellow contributions
			{
				String filter = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" +
					"mCustomUF5_Score_Op=4" +
					"&mCustomUF5_Score=5" +
					"&mCustomUF5_Score_AndOr=1" +
					"&mCustomUF5_Score_2Op=2" +
					"&mCustomUF5_Score_2=12";

				summaryTable.append("<tr style='background-color:" + riskColor(0, 0, 5) + ";'><td>Yellow</td>");
				{
				SortedEnumeration sehals2 = new SortedEnumeration(branches[0].keys());
					while(sehals2.hasMoreElements()) {
						String key = (String)sehals2.nextElement();
						summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter + "&" + branch(key) + "\">" + ((Double)branches[1].get(key)).intValue() + "</a></td>");
					}
				}
				String num = UserField.formatMillions(req, new BigDecimal(colorCost[1].divide(millions).doubleValue()).toPlainString());
				summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter + "\">" + colorCount[1] + "</a></td><td style='text-align: right;'>" + num + "</td></tr>");
			}

			// Here are the green contributions
			{
				String filter = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&mCustomUF5_Score_Op=1&mCustomUF5_Score=5";
				summaryTable.append("<tr style='background-color:" + riskColor(0, 0, 1) + ";'><td>Green</td>");
				{
				SortedEnumeration sehals2 = new SortedEnumeration(branches[0].keys());
					while(sehals2.hasMoreElements()) {
						String key = (String)sehals2.nextElement();
						summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter + "&" + branch(key) + "\">" + ((Double)branches[2].get(key)).intValue() + "</a></td>");
					}
				}
				String num = UserField.formatMillions(req, new BigDecimal(colorCost[2].divide(millions).doubleValue()).toPlainString());
				summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter + "\">" + colorCount[2] + "</a></td><td style='text-align: right;'>" + num + "</td></tr>");
			}

			// Here are the totals
			{
				// The total cost is the sum of the three color buckets, and each branch total sums
				// its three color counts.
				BigDecimal bd = colorCost[0].add(colorCost[1]).add(colorCost[2]);
				summaryTable.append("<tr><td>Total</td>");
				{
					SortedEnumeration sehals2 = new SortedEnumeration(branches[0].keys());
					while(sehals2.hasMoreElements()) {
						String key = (String)sehals2.nextElement();
						// The filter string also closes the href attribute and its tag, so the
						// link text is appended right after it.
						String filter = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" + branch(key) + "\">";
						summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter + (((Double)branches[0].get(key)).intValue() + ((Double)branches[1].get(key)).intValue() + ((Double)branches[2].get(key)).intValue()) + "</a></td>");
					}
				}
				String num = UserField.formatMillions(req, new BigDecimal(bd.divide(millions).doubleValue()).toPlainString());
				summaryTable.append("<td>" + (colorCount[0] + colorCount[1] + colorCount[2]) + "</td><td style='text-align: right;'>" + num + "</td></tr>");
				summaryTable.append("</table>");
			}
			matrixTable.append(summaryTable);
		} else {
			req.mCurrent.put("ADDRISKSUMMARYTODASHBOARD", " ");
		}

        matrixTable.append("</td></tr></table>");
		if ("ONLY".equals(req.mCurrent.get("RiskSummary"))) {
			 // Only the summary is returned, without the matrix.
			 return summaryTable.toString();
		}
        return matrixTable.toString();
	}

	public static void setupFields(int contextId) {
		// Fill things in
		Properties props = ContextManager.getGlobalProperties(contextId);
		// A value that is not a number is reported and leaves the earlier id in place; a missing
		// key also leaves it unchanged.
		if (props.get("PROBABILITYFIELD") != null) {
			try { PROBABILITYFIELD = Integer.parseInt((String)props.get("PROBABILITYFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
		}
		if (props.get("IMPACTFIELD") != null) {
			try { IMPACTFIELD = Integer.parseInt((String)props.get("IMPACTFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
		}
		if (props.get("PROBABILITYSCOREFIELD") != null) {
			try { PROBABILITYSCOREFIELD = Integer.parseInt((String)props.get("PROBABILITYSCOREFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
		}
		if (props.get("IMPACTSCOREFIELD") != null) {
			try { IMPACTSCOREFIELD = Integer.parseInt((String)props.get("IMPACTSCOREFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
		}
		if (props.get("RISKCOSTFIELD") != null) {
			try { RISKCOSTFIELD = Integer.parseInt((String)props.get("RISKCOSTFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
		}
		if (props.get("RISKBRANCHFIELD") != null) {
			try { RISKBRANCHFIELD = Integer.parseInt((String)props.get("RISKBRANCHFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
		}

		// The class of the same name in the riskmgr package gets the same context id, so both load
		// their settings together.
		com.other.riskmgr.RiskCustomUserField.setupFields(contextId);
	}
}
