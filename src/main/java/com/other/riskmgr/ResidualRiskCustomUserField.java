/*
 * Works out residual-risk values for a tracked item from configured probability and impact fields,
 * and shows them as column values, form cells, filter controls and sort keys. It also renders HTML
 * risk matrices with summary tables for a list of items. The field's mCustomClassFormula picks
 * what one instance shows: codes 1 to 3 are numeric scores, and codes 4 to 8 are derived texts
 * such as the risk index or probability range. getScore is the shared core that almost every other
 * method calls. The field ids it reads are static, set by setupFields from context properties, and
 * shared by all instances.
 */
package com.other.riskmgr;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.RiskMatrixColor;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.WorkflowStruct;
import com.other.reports.RiskMatrixReport;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One calculated user field whose displayed quantity is chosen by parsing me.mCustomClassFormula
 * as one of the Integer codes declared below. Every method reads the same static field ids, so all
 * instances in the JVM see the ids the last setupFields call left.
 */
public class ResidualRiskCustomUserField extends CustomUserField {
    /**
     * Default field ids for the probability, impact and score fields. setupFields overwrites them
     * from the RESIDUAL* context properties, and because they are static a change applies to every
     * instance at once.
     */
    public static int PROBABILITYFIELD = 94;
    public static int IMPACTFIELD = 92;
    public static int PROBABILITYSCOREFIELD = 95;
    public static int IMPACTSCOREFIELD = 93;
    public static int RISKSCOREFIELD = 97;
    /**
     * With 0 left in place, the matrix builders look up field id 0. Their cost and branch sections
     * run only when that lookup gives a non-null field.
     */
    public static int RISKCOSTFIELD = 0;
    public static int RISKBRANCHFIELD = 0;

    public static Integer PROBABILITY = new Integer(1);
    public static Integer IMPACT = new Integer(2);
    public static Integer RISK = new Integer(3);
    public static Integer RISKINDEX = new Integer(4);
    public static Integer RISKPROBABILITYRANGE = new Integer(5);
    public static Integer IMPACTTEXT = new Integer(6);
    public static Integer RISKDOMAINS = new Integer(7);
    public static Integer RISKPROBABILITYVALUE = new Integer(8);

    /**
     * Key of the single sub-value this field exposes. Its filter name "Score" becomes part of
     * every request parameter, as in "mCustomUF" + id + "_Score".
     */
    public static Integer SCORE = new Integer(1);

    /**
     * Registers the one sub-value under SCORE. mFilterName maps it to "Score", which
     * customBugPass, customForFilter and the matrix links all build their parameter names from.
     */
    public void setupTitles()
    {
        mTitles.put(SCORE, "Unused");

        mFilterName.put(SCORE, "Score");
    }

	/**
	 * Keeps the field definition in me, then loads the field ids for its context. setupFields runs
	 * on every construction but returns at once after impact domains have been set.
	 */
	public ResidualRiskCustomUserField(UserField uf)
	{
		super(uf,"ResidualRisk");
		me = uf;
		setupFields(uf.mContextId);
	}

    /**
     * Builds the CSS class list for the menu entry from the item's risk colour. For field id 5 the
     * class is "mmField105", so the result is "mmField105" followed by the noHash form of the
     * colour, a space, and "mmField105" again.
     */
    public String customMenuSpan(Request req, BugStruct bs)
    {
		String cusClass = "mmField" + (me.mId + 100);

        RiskMatrixColor rmc = RiskMatrixColor.initializeRiskColors(bs.mContextId);
        int prob = getScore(bs, PROBABILITY);
        int impact = getScore(bs, IMPACT);
        // Probability and impact come from getScore, so an unset value arrives here as
        // defaultScore and takes part in riskScore and the colour lookup like any other number.
        int riskScore = RiskMatrixReport.riskScore(prob,impact);
        String col = rmc.riskColor(prob,impact, riskScore);
        String mSpan = "";

        rmc.riskColorArray();

        mSpan = cusClass + RiskMatrixReport.noHash(col) + " ";

        return mSpan + cusClass;
    }

	/**
	 * Passes this field's own titles table to the shared superclass formatter.
	 */
	public String customQuickFormat(Request req, Object val, UserProfile up)
	{
		return customQuickFormat(mTitles, req, val, up);
	}

    /**
     * Value used wherever a score is missing, unparsable or out of range. Several callers treat
     * anything below 1 as unset and print it blank, so at 0 unset scores vanish from display. It
     * is public static, so changing it affects every instance.
     */
    public static int defaultScore = 0;

    /**
     * Reads probability from PROBABILITYFIELD. Impact comes from IMPACTFIELD, or, when impact
     * domains are configured, from the largest score among the domain fields. The method then
     * returns the quantity named by v. Both values start at defaultScore, so any field that is
     * absent, empty or fails to parse leaves the default in place.
     */
    public int getScore(BugStruct bs, Integer v)
    {
        int prob = defaultScore;
        int impact = defaultScore;

        try {
            String str = null;
            // When this field is itself the probability field it does not read its own value, and
            // prob stays at defaultScore.
            if (me.mId != PROBABILITYFIELD) {
                str = (String)bs.getUserField(PROBABILITYFIELD);
                if (str != null && str.length() > 0)
                    prob = Integer.parseInt(str);
            }

            // With no domains configured, the single IMPACTFIELD supplies the impact, with the
            // same self-skip as probability.
            if (impactDomains.length == 0)
            {
                if (me.mId != IMPACTFIELD) {
                    str = (String)bs.getUserField(IMPACTFIELD);
                    if (str != null && str.length() > 0)
                        impact = Integer.parseInt(str);
                }
            } else {
                // the impact is the highest score over all impact domains
                for (int i = 0; i < impactDomains.length; i++)
                {
                    int score = defaultScore;
                    // A domain value may be stored as a Hashtable, in which case its "Impact"
                    // entry is the score; otherwise the value itself is cast to String.
                    Object obj = bs.getUserField(impactDomains[i]);
                    if (obj instanceof Hashtable)
                        str = (String)((Hashtable) obj).get("Impact");
                    else
                        str = (String)bs.getUserField(impactDomains[i]);

                    // This per-domain catch means one bad value only drops that domain. With
                    // domain values "3", "x" and "4", the "x" is reported and counted as
                    // defaultScore, and impact ends as 4.
                    try {
                        if (str != null && str.trim().length() > 0)
                            score = Integer.parseInt(str);
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                    // impact starts at defaultScore, so the maximum never drops below it. With the
                    // default 0, negative domain scores have no effect.
                    if (score > impact)
                        impact = score;
                }
            }
        } catch (Exception ex) { ExceptionHandler.handleException(ex); }

        // A non-positive probability is reset to defaultScore. IMPACTTEXT gets the plain impact
        // number. RISK combines both through RiskMatrixReport.riskScore. Every other code, 4 to 8
        // included, returns defaultScore.
        if (v.equals(PROBABILITY)) {
            if (prob <= 0)
                prob = defaultScore;
            return prob;
        } else if (v.equals(IMPACT) || v.equals(IMPACTTEXT)) {
            return impact;
        } else if (v.equals(RISK)) {
            return RiskMatrixReport.riskScore(prob,impact);
        }
        return defaultScore;
    }

    /**
     * Risk index strings, made of impact digit then probability letter, ranked from most to least
     * severe. getRiskIndexScore turns position i into 25 - i, so "5E" scores 25, "3E" scores 22
     * and "1A" scores 1.
     */
    public String [] IndexScoreOrder = new String [] {"5E", "4E", "5D", "3E", "4D", "5C", "3D", "2E", "4C", "5B", "3C", "2D", "4B", "1E", "3B", "2C", "5A", "4A", "1D", "2B", "3A", "1C", "2A", "1B", "1A"};

    /**
     * An empty index, from unset probability or impact, or any string not in the list, falls
     * through to defaultScore and so sorts as least severe.
     */
    public int getRiskIndexScore(BugStruct bs)
    {
        String index = getRiskIndex(bs);
        for (int i = 0; i < IndexScoreOrder.length; i++)
            if (index.equals(IndexScoreOrder[i]))
                return 25 - i;
        return defaultScore;
    }

    //comparison for sorting
    public int customCompare(BugStruct bs1, BugStruct bs2, double sortType)
    {
        // Sorts either by risk-index rank, when any of three global properties in context 0 is
        // set, or by getScore with this field's formula code. In the second mode, codes 4 to 8
        // make getScore return defaultScore for every item, so all items compare equal.
        int score1 = 0;
        int score2 = 0;

		Properties props0 = ContextManager.getGlobalProperties(0);
		if (props0.get("ESAGALILEO") != null || props0.get("ESAHRE") != null || props0.get("SCOREBYRISKINDEX") != null)
        {
            score1 = getRiskIndexScore(bs1);
            score2 = getRiskIndexScore(bs2);
        } else {
            // The formula is parsed anew for each comparison, and a non-numeric formula makes the
            // Integer constructor throw NumberFormatException.
            score1 = getScore(bs1, new Integer(me.mCustomClassFormula));
            score2 = getScore(bs2, new Integer(me.mCustomClassFormula));
        }
        // Ascending order: a lower score sorts first and equal scores keep 0.
        if (score1 < score2)
            return -1;
        else if (score1 == score2)
            return 0;
        else
            return 1;
    }

	//is the bug data within the filter criteria
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		// The filter's criteria for this field sit in fs.mUserFields under id + "_CustomUF", which
		// must hold a Hashtable. Formulas 4 and 5 need the raw value to equal the stored "Score"
		// entry, if one is set. All other formulas compare the numeric score through
		// checkComplexNum.
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");

        if (me.mCustomClassFormula.equals("4")) {
            if (cusHash.get(mFilterName.get(SCORE)) != null &&
                    !bsValObj.equals(cusHash.get(mFilterName.get(SCORE))))
                return false;
        } else if (me.mCustomClassFormula.equals("5")) {
            if (cusHash.get(mFilterName.get(SCORE)) != null &&
                    !bsValObj.equals(cusHash.get(mFilterName.get(SCORE))))
                return false;
        } else {
            // For formula "3" with probability 4 and impact 5, the value checked against the
            // filter is riskScore(4,5) turned into a Double.
            Double d = new Double(getScore(bs, new Integer(me.mCustomClassFormula)));
            if (!checkComplexNum(cusHash,(String)mFilterName.get(SCORE),d))
                return false;
        }
		return true;
	}

	/**
	 * The heading is the translated name of this field, whichever column id is asked for.
	 */
	public String customColumnHeading(UserProfile up, int id)
	{
		return getNameTranslation(up, me);
	}

	/**
	 * Text codes return their helper's string directly. Numeric codes return the score as digits,
	 * and a score below 1 becomes an empty cell rather than "0".
	 */
	public String customColumnValue(Request req, Object val, int id, BugStruct bs)
	{
        if (me.mCustomClassFormula.equals(RISKINDEX.toString())) {
            return getRiskIndex(bs);
        } else if (me.mCustomClassFormula.equals(RISKPROBABILITYRANGE.toString())) {
            return getProbabilityRange(bs);
        } else if (me.mCustomClassFormula.equals(IMPACTTEXT.toString())) {
            return getImpactText(bs);
        } else if (me.mCustomClassFormula.equals(RISKDOMAINS.toString())) {
            return getRiskDomains(bs);
        } else if (me.mCustomClassFormula.equals(RISKPROBABILITYVALUE.toString())) {
            return "" + getProbabilityValue(bs);
        }

        // Integer.valueOf throws on a non-numeric formula, and this is reached only when none of
        // the text codes matched.
        int score = getScore( bs, Integer.valueOf ( me.mCustomClassFormula ) );
		if (score < 1)
			return "";
		return "" + score;
	}

	//Custom text form for the FilterBugs page
	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		// Emits one filter row: an empty options cell, the translated label, and the operator and
		// value controls from UserField.getFilterOps.
		int type = new Integer(me.mCustomClassFormula).intValue();
		sb.append("<tr id=\"customRow" + me.mId + ".1\">");
		sb.append("<td class=fitlabel><!-- options --></td>");
		sb.append("<td class=fitlabel>" + getNameTranslation(up, me) + ":</td>");
		// This name must match the parameter names that customSetupFilterValues fills and that the
		// matrix cell links send, so all three change together.
		String internal = "mCustomUF" + me.mId + "_" + (String)mFilterName.get(SCORE);
		sb.append(UserField.getFilterOps(internal));
		sb.append("</tr>");
	}

	/**
	 * Copies a saved filter back into the request so the form shows it again. For a saved Score of
	 * 12 with Score_Op 5 on field 97, mCurrent gets "mCustomUF97_Score" = 12 and
	 * "mCustomUF97_Score_Op5" = "selected". Formula "4" is skipped here.
	 */
	public void customSetupFilterValues(Request req, FilterStruct fs, UserProfile up)
	{
		if (!me.mCustomClassFormula.equals("4"))
		{
			Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
			String internal = "mCustomUF" + me.mId;
			String key = (String)mFilterName.get(SCORE);
			if (cusHash.get(key) != null)
			{
				req.mCurrent.put(internal + "_" + key, cusHash.get(key));
				req.mCurrent.put(internal + "_" + key + "_Op" + cusHash.get(key + "_Op"), "selected");
				String val2 = (String)cusHash.get(key + "_2");
				// The second clause, with its AndOr and 2Op selections, is restored only when a
				// second value was saved and is non-empty.
				if (val2 != null && val2.length()>0)
				{
					req.mCurrent.put(internal + "_" + key + "_AndOr" + cusHash.get(key + "_AndOr"), "selected");
					req.mCurrent.put(internal + "_" + key + "_2", cusHash.get(key + "_2"));
					req.mCurrent.put(internal + "_" + key + "_2Op" + cusHash.get(key + "_2Op"), "selected");
				}
			}
		}
	}

	/**
	 * Pre-selects default choices for a fresh filter form: operator 3 for both clauses and AndOr
	 * option 1. These names follow the same "_Op" + number pattern that customSetupFilterValues
	 * marks.
	 */
	public void customSetUserFieldOps(Request req, FilterStruct fs)
	{
		String internal = "mCustomUF" + me.mId;
		String key = (String)mFilterName.get(SCORE);
		req.mCurrent.put(internal+"_"+key+"_Op"+3, "selected");
		req.mCurrent.put(internal+"_"+key+"_2Op"+3, "selected");
		req.mCurrent.put(internal+"_"+key+"_AndOr"+1, "selected");
	}

	/**
	 * The value is always derived from other fields, never typed in.
	 */
	public boolean isCalculatedField()
	{
		return true;
	}

	//Custom text form for the AddBugs and ModifyBugs page
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		// Builds the add/modify page cell. Codes up to RISK show the score, with a risk-colour
		// background for RISK only. Codes 4 to 8 show their text. Any code above 8 appends nothing
		// to sb.
		String color = "";
		int type = new Integer(me.mCustomClassFormula).intValue();

		if (type <= RISK.intValue())
		{
			// type is auto-boxed to an Integer here, so equals compares by value.
			if (RISK.equals(type))
			{
                int prob = getScore(bs, PROBABILITY);
                int impact = getScore(bs, IMPACT);
                int risk = getScore(bs, RISK );

				color = " style=\"background-color: " + RiskMatrixColor.riskColor(bs.mContextId, prob, impact, risk) + ";\"";
			}

			// An unset score clears both the text and the colour, so no coloured empty box
			// appears.
			int score = getScore( bs, Integer.valueOf ( me.mCustomClassFormula ) );
            String scoreText = "" + score;
			if (score < 1) {
                color = "";
                scoreText = "";
            }

			sb.append("<td class=fitlabel>" + getNameTranslation(up, me) + ":</td>" +
				"<td colspan=1 class=in><DIV class=in" + color + " id=field" + me.mId + " name=field" + me.mId + ">" + scoreText + "&nbsp;</DIV></td>");
		} else if (type == RISKINDEX.intValue()) {
			sb.append("<td class=fitlabel>" + getNameTranslation(up, me) + ":</td>" +
				"<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getRiskIndex(bs) + "&nbsp;</DIV></td>");
		} else if (type == RISKPROBABILITYRANGE.intValue()) {
			sb.append("<td class=fitlabel>" + getNameTranslation(up, me) + ":</td>" +
				"<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getProbabilityRange(bs) + "&nbsp;</DIV></td>");
        } else if (type == RISKPROBABILITYVALUE.intValue()) {
			// The probability value is shown as a percentage; probability 3 shows "50%".
			sb.append("<td class=fitlabel>" + getNameTranslation(up, me) + ":</td>" +
				"<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getProbabilityValue(bs) + "%&nbsp;</DIV></td>");
		} else if (type == IMPACTTEXT.intValue()) {
			sb.append("<td class=fitlabel>" + getNameTranslation(up, me) + ":</td>" +
				"<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getImpactText(bs) + "&nbsp;</DIV></td>");
		} else if (type == RISKDOMAINS.intValue()) {
			sb.append("<td class=fitlabel>" + getNameTranslation(up, me) + ":</td>" +
				"<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getRiskDomains(bs) + "&nbsp;</DIV></td>");
		}
	}

    public int getColorCodeType()
	{
		return 4;
	}

    /**
     * Probability 1 to 5 mapped to letters A to E through index prob - 1.
     */
    public static String [] probIndex = { "A", "B", "C", "D", "E" };
    /**
     * Joins the impact digit and the probability letter: probability 3 with impact 4 gives "4C".
     * Either score at 0 gives "". The probability must lie in 1 to 5, because index prob - 1 has
     * to fall inside probIndex.
     */
    public String getRiskIndex(BugStruct bs)
    {
        int prob = getScore(bs, PROBABILITY);
        int impact = getScore(bs, IMPACT);

        if (prob == 0 || impact == 0)
            return "";

        return impact + probIndex[prob-1];
    }

    /**
     * Parallel tables indexed by prob - 1: probability 2 maps to "10-30%" and to the value 30.
     */
    String [] probRange = { "<10%", "10-30%", "30-50%", "50-70%", ">70%" };
    int [] probValues = { 10, 30, 50, 70, 90 };

    public String getProbabilityRange(BugStruct bs)
    {
        int prob = getScore(bs, PROBABILITY);
        if (prob < 1)
            return "";

        return probRange[prob-1];
    }

    /**
     * Returns defaultScore, not 0, for an unset probability, so the displayed value follows that
     * setting.
     */
    public int getProbabilityValue(BugStruct bs)
    {
        int prob = getScore(bs, PROBABILITY);
        if (prob < 1)
            return defaultScore;

        return probValues[prob-1];
    }

    /**
     * Looks up ImpactSelectCustomUserField.options using the impact score itself as the index, so
     * impact 2 reads options[2].
     */
    public String getImpactText(BugStruct bs)
    {
        int impact = getScore(bs, IMPACT);
        if (impact < 1)
            return "";

        return ImpactSelectCustomUserField.options[impact];
    }

    /**
     * Lists the first letter of the name of each domain field that has a positive impact, in
     * impactDomains order and separated by commas. With domains named "Safety" and "Cost" scored 3
     * and 0, the result is "S". With no domains configured it is "".
     */
    public String getRiskDomains(BugStruct bs)
    {
        String ret = "";

        for (int i = 0; i < impactDomains.length; i++)
        {
            int score = 0;
            String str = "";
            // The Hashtable-or-String reading matches getScore, so a domain counts here exactly
            // when it can raise the impact there.
            Object obj = bs.getUserField(impactDomains[i]);
            if (obj instanceof Hashtable)
                str = (String)((Hashtable) obj).get("Impact");
            else
                str = (String)bs.getUserField(impactDomains[i]);

            try {
                if (str != null && str.trim().length() > 0)
                    score = Integer.parseInt(str);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            if (score > 0) {
                if (ret.length() > 0)
                    ret += ",";
                // The domain field is looked up again in the item's own context for every scored
                // domain.
                UserField uf = ContextManager.getBugManager(bs.mContextId).getField(impactDomains[i]);
                ret += uf.mName.substring(0,1);
            }
        }
        return ret;
    }

    /**
     * Builds the filter parameter for one branch. "Blank" stands for no branch and is turned into
     * a "Null" match on the mSp- parameter, whose ids put user fields at id + 100.
     */
    public static String branch(String key)
	{
		String ret = "";
		if ("Blank".equals(key))
		{
			return "mSp-field" + (RISKBRANCHFIELD + 100) + "=Null";
		} else {
			ret += "field";
		}
		// For a non-blank key the result is "field" + id + "=" + encoded key. With RISKBRANCHFIELD
		// 40, "North Branch" becomes "field40=North+Branch", because the one-argument
		// URLEncoder.encode uses the platform encoding and turns spaces into '+'.
		ret += RISKBRANCHFIELD + "=" + URLEncoder.encode(key);
		return ret; 
	}

	/**
	 * Builds a short label from the first character of each whitespace-separated word, keeping
	 * letters only. "North East" gives "NE", and "3rd Street" gives "S" because the digit is
	 * dropped. The summary header calls it after removing "Branch" from the branch name.
	 */
	public static String acronym(String in)
	{
		// Declare compiler-managed String object to hold return
		// value as we work...
		String out = new String();

		// Instantiate tokenizer, using spaces as delimiters...
        StringTokenizer st = new StringTokenizer(in);

		// ...and then grab each string while one exists...
		while (st.hasMoreElements())
		{
			// ...cast the next element in the enumeration to 
			// a String object; if this is successful call charAt 
			// on it to return the first character and append 
			// this to the String object being returned....
			String item = (String)st.nextElement();
			// Kept as a guard even though StringTokenizer does not yield empty tokens, so
			// charAt(0) always has a character.
			if (item.length()>0)
			{
				char c = item.charAt(0);
				if (Character.isLetter(c))
					out = out + c;
			}
		}
		// ...return the String once tokenises are depleted.
		return out;
	}

    /**
     * Truncates toward zero to a multiple of 100,000: 1,234,567 divides to 12.34567, intValue
     * keeps 12, and the result is 1,200,000. Dividing by a power of ten always terminates, so
     * divide without a MathContext cannot throw here.
     */
    static BigDecimal hundthou = new BigDecimal(100000);
    public static BigDecimal roundHundThou(BigDecimal bd)
    {
        bd = new BigDecimal(bd.divide(hundthou).intValue());
        bd = bd.multiply(hundthou);
        return bd;
    }

    static BigDecimal millions = new BigDecimal(1000000);
    /**
     * Same truncation at the million: 2,750,000 gives 2,000,000, and -1,500,000 gives -1,000,000.
     */
    public static BigDecimal roundMillions(BigDecimal bd)
    {
        bd = new BigDecimal(bd.divide(millions).intValue());
        bd = bd.multiply(millions);
        return bd;
    }

    /**
     * Counts items into a 5x5 probability-by-impact grid using the score fields' column values.
     * Items that have a cost also go into three bands by the product probability × impact, with
     * per-branch counts, and cost totals per band. The grid is rendered with a link in each cell,
     * and, when a cost field and RiskSummary are present, a branch-by-band summary table is added.
     * With RiskSummary "ONLY", just the summary is returned.
     */
    public static String generateComplexRiskMatrixTable(Request req, Vector buglist)
    {
        int [][] matrix = new int [5][5];
        BugManager bm = ContextManager.getBugManager(req);
        RiskMatrixColor rmc = RiskMatrixColor.initializeRiskColors(bm.mContextId);
        UserField probUf = bm.getField(PROBABILITYSCOREFIELD);
        UserField impactUf = bm.getField(IMPACTSCOREFIELD);
        UserField riskScoreUf = bm.getField(RISKSCOREFIELD);
        UserField riskCostUf = bm.getField(RISKCOSTFIELD);
        UserField riskBranchUf = bm.getField(RISKBRANCHFIELD);
        int [] colorCount = new int [3];
        BigDecimal [] colorCost = new BigDecimal [3];

        colorCost[0] = new BigDecimal(0);
        colorCost[1] = new BigDecimal(0);
        colorCost[2] = new BigDecimal(0);

        Hashtable [] branches = { new Hashtable(), new Hashtable(), new Hashtable() };

        for (int idx = 0 ; idx < buglist.size(); idx++) {
            BugStruct bs = (BugStruct)buglist.elementAt(idx);
            try {
                // An unset score renders as "" in customColumnValue, so parseInt throws and the
                // outer catch skips the item entirely.
                int prob = Integer.parseInt(probUf.customColumnValue(req, null, PROBABILITYSCOREFIELD, bs));
                int impact = Integer.parseInt(impactUf.customColumnValue(req, null, IMPACTSCOREFIELD, bs));
                // Any remaining score below 1 becomes defaultScore, and with the default 0 the
                // check below then keeps the item out of the grid.
                if (prob < 1)
                    prob = defaultScore;
                if (impact < 1)
                    impact = defaultScore;
                if (prob >= 1 && impact >= 1)
                {
                    // A score above 5 has no cell and throws an index error, which the outer catch
                    // reports, skipping the item.
                    matrix[prob-1][impact-1]++;
                    if (riskCostUf != null)
                    {
                        int score = prob * impact;
                        // Bands by product: 4 × 4 = 16 is above 12 and goes to band 0, 2 × 3 = 6
                        // goes to band 1, and 2 × 2 = 4 goes to band 2. The summary links use the
                        // same 12 and 5 thresholds.
                        int index = (score > 12 ? 0 :(score >= 5 ? 1:2));

                        // The cost is normalised from the user's locale and stripped of
                        // non-numeric characters. Band counts and branch counts are raised only
                        // after BigDecimal accepts it, so an item whose cost cannot be parsed
                        // appears in the grid but not in the summary.
                        String str = riskCostUf.customColumnValue(req, null, RISKCOSTFIELD, bs);
                        if (str != null)
                        {
                            try {
                                str = Util.convertNumberFromLocale(str);
                                str = Util.removeNonNumeric(str);
                                BigDecimal bd = new BigDecimal(str);
                                colorCount[index]++;
                                colorCost[index] = bd.add(colorCost[index]);
                                if (riskBranchUf != null) {
                                    // A missing branch is filed under "Blank", which the header
                                    // shows as "-" and branch() turns into a Null match.
                                    String branch = (String)bs.getUserField(RISKBRANCHFIELD);
                                    if (branch == null)
                                        branch = "Blank";
                                    // make sure every branch has an entry in all three tables
                                    Util.totalIncrement(branches[0], branch, 0.0);
                                    Util.totalIncrement(branches[1], branch, 0.0);
                                    Util.totalIncrement(branches[2], branch, 0.0);
                                    // The three zero-amount calls above give the branch a key in
                                    // every band table, which the summary rows rely on when they
                                    // read and cast each entry to Double. This call counts the
                                    // item in its own band.
                                    Util.totalIncrement(branches[index], branch, 1.0);
                                }
                            } catch (Exception ex) { ExceptionHandler.handleException(ex); }
                        }
                    }
                }
            } catch (Exception e) { ExceptionHandler.handleException(e); }
        }

        // A RepDDSD_id in the request is URL-encoded and carried into every filter link, so the
        // drill-down keeps that context.
        String RepDDSDparm = "";
        if (req.mCurrent.get("RepDDSD_id") != null)
            RepDDSDparm = "&RepDDSD_id=" + URLEncoder.encode(req.mCurrent.get("RepDDSD_id").toString());

        String padding = "20";
        String verticalCss = "margin:2px;writing-mode:vertical-rl;transform: rotate(180deg);";
        String tableWidth = "";
        String tableStyle = "xborder: 1px solid black;";
        // On the dashboard page the tables use small padding and full width.
        if ("com.other.DashboardObjectList".equals(req.mCurrent.get("page")))
        {
            padding = "4";
            tableWidth = "width: 100%;";
            tableStyle = "";
        }

        StringBuffer matrixTable = new StringBuffer();
        StringBuffer summaryTable = new StringBuffer();

        matrixTable.append("<table width=100% cellspacing=10 cellpadding=0 style=\"" + tableWidth + tableStyle + "\">\n");
        matrixTable.append("<tr><td>");
        if ("YES".equals(req.mCurrent.get("RiskSummary"))) {
            matrixTable.append("<br><br>");
            matrixTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskMatrix>:</strong></span><p>\n");
        }

        String labelfont = "1";
		Properties props0 = ContextManager.getGlobalProperties(0);
        // Two global properties enlarge the label font of both tables.
        if ("1".equals(props0.get("RISKDEMO")) || "1".equals(props0.get("OLRT")))
            labelfont = "1.2";

        matrixTable.append("<style>table.riskMatrix { Xborder: 2px solid black; padding:2px; background-color:#fafafa; table-layout: fixed; width: 100%;} ");
        matrixTable.append("       .riskMatrix td {  font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; } ");
        matrixTable.append("       .riskMatrix a { font-size: 1em; xtext-decoration: none; padding:0px;}");
        matrixTable.append("</style>");

        matrixTable.append("<table class=riskMatrix cellspacing=0 cellpadding=" + padding + " style=\"border-collapse: separate;" + tableWidth + "\">\n");
        // Rows run from probability 5 down to 1, so the most likely risks sit at the top, and
        // columns run impact 1 to 5 left to right. The cell score here is the plain product p × i,
        // matching the band rule above.
        for (int p = 5; p > 0; p--) {
            matrixTable.append("<tr>");
            if (p == 5)
                matrixTable.append("<td rowspan='5' style='" + verticalCss + "valign: middle;'><b><SUB sRiskLikelihood></b></td>");
            matrixTable.append("<td style=\"text-align:center; border-right: 1px solid black;\"><SUB sRiskProbString" + p + "></td>");
            for (int i = 1; i <= 5; i++)
            {
                int score = p*i;

                String text = "0";
                // Only non-empty cells get a link, which opens FilterBugs with the probability and
                // impact score filters set to this cell's p and i.
                if (matrix[p-1][i-1] > 0)
                    text = "<a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs" + RepDDSDparm + "&useCurrent=1&mCustomUF" + probUf.mId + "_Score_Op=3&mCustomUF" + probUf.mId + "_Score=" + p + "&mCustomUF" + impactUf.mId + "_Score_Op=3&mCustomUF" + impactUf.mId + "_Score=" + i + "\">" + matrix[p-1][i-1] + "</a>";
                matrixTable.append("<td style=\"color: black; text-align:center; background-color: " + rmc.riskColor(p, i, score) + "; "+
                                    "border-top: 1px solid black; border-right: 1px solid black;\">" + text + "</td>");
            }
            matrixTable.append("</tr>");
        }
        matrixTable.append("<tr><td colspan=2>&nbsp;</td>");
        for (int i = 0; i < 5; i++)
            matrixTable.append("<td style=\"text-align:center; border-top: 1px solid black;\"><SUB sRiskImpactString" + (i+1) + "></td>");
        matrixTable.append("</tr>");
        matrixTable.append("<tr><td colspan=2>&nbsp;</td><td colspan=5 align=center><b><SUB sRiskImpact></b></td></tr>");
        matrixTable.append("</table>");

        // The summary needs both a cost field and a RiskSummary request value. Otherwise the
        // request is marked with ADDRISKSUMMARYTODASHBOARD, and summaryTable stays empty.
        if (riskCostUf != null && req.mCurrent.get("RiskSummary") != null)
        {
            matrixTable.append("</td><td align=center valign=top>");

            if ("YES".equals(req.mCurrent.get("RiskSummary"))) {
                summaryTable.append("<br><br>");
                summaryTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskSummary>:</strong></span><p>\n");
            }

            summaryTable.append("<style>table.riskTotals { width: 100%; xborder: 2px solid black; padding:20px; border-collapse: separate; background-color:#fafafa}");
            summaryTable.append("      .riskTotals td, .riskTotals th { font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; }");
            summaryTable.append("      .riskTotals a { font-size: 1em; }");
            summaryTable.append("      .riskNotes  { color: black; font-size: 10px; font-weight:bold; text-align:center; }");
            summaryTable.append("</style>");

            summaryTable.append("<table class=riskTotals cellspacing=0 cellpadding=0>\n");
            if ("1".equals(props0.get("CardiganGroup")))
                summaryTable.append("<tr><td colspan=50>Risk Cost</td>");
            else
                summaryTable.append("<tr><td colspan=50>Branch</td>");
            summaryTable.append("<tr><th>Risk</th>");

            Vector branchKeys = new Vector();
            // Branch columns follow the sorted keys of branches[0]. Every branch has a key in all
            // three tables, so each row below walks the same keys in the same order.
            SortedEnumeration e = new SortedEnumeration(branches[0].keys());
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                branchKeys.add(key);
                summaryTable.append("<th>" + ("Blank".equals(key) ? "-" : acronym(Util.replaceString(key, "Branch", ""))) + "</th>");
            }

            // Costs are labelled in euros when either of two global properties is set, and in
            // dollars otherwise.
            String currency = "$";
            if (props0.get("ESARISKMGR") != null || props0.get("USEEURO") != null)
                currency = "\u20ac";
            summaryTable.append("<th>Total</th><th style='text-align: right; white-space: nowrap;'>Risk Cost<br>&Sigma; EMV" + "(" + currency + "M)</th></tr>");

            // The red row's link filters the risk score field against 12, the same threshold that
            // puts an item in band 0.
            String filter0 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1" + RepDDSDparm + "&mCustomUF" + riskScoreUf.mId + "_Score_Op=5&mCustomUF" + riskScoreUf.mId + "_Score=12"; 
            summaryTable.append("<tr style='background-color:" + rmc.RED + ";'><td><SUB sRiskSummaryName1></td>"); 
            SortedEnumeration e1 = new SortedEnumeration(branches[0].keys());

            while (e1.hasMoreElements()) {
                String key = (String)e1.nextElement();
                summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter0 + "&" + branch(key) + "\">" + ((Double)branches[0].get(key)).intValue() + "</a></td>");
            }
            // Cost is shown in millions: 2,500,000 divides exactly to 2.5, passes through double
            // and back to BigDecimal, and is then formatted by UserField.formatMillions.
            String num = UserField.formatMillions(req, new BigDecimal(colorCost[0].divide(millions).doubleValue()).toPlainString());
            // The band's total count links to the band filter without any branch clause.
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter0 + "\">" + colorCount[0] + "</a>" + "</td><td style='text-align: right;'>" + num + "</td></tr>");

            // The yellow row combines two clauses on the score, at 5 and at 12, joined by AndOr 1,
            // matching band 1.
            String filter1 = "<SUB URLADD>&page=com.other.FilterBugs" + RepDDSDparm + "&useCurrent=1&mCustomUF" + riskScoreUf.mId + "_Score_Op=4&mCustomUF" + riskScoreUf.mId + "_Score=5&mCustomUF" + riskScoreUf.mId + "_Score_AndOr=1&mCustomUF" + riskScoreUf.mId + "_Score_2Op=2&mCustomUF" + riskScoreUf.mId + "_Score_2=12";
            summaryTable.append("<tr style='background-color:" + rmc.YELLOW + ";'><td><SUB sRiskSummaryName2></td>");
            SortedEnumeration e2 = new SortedEnumeration(branches[0].keys());

            while (e2.hasMoreElements()) {
                String key = (String)e2.nextElement();
                summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter1 + "&" + branch(key) + "\">" + ((Double)branches[1].get(key)).intValue() + "</a></td>");
            }
            num = UserField.formatMillions(req, new BigDecimal(colorCost[1].divide(millions).doubleValue()).toPlainString());
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter1 + "\">" + colorCount[1] + "</a>" + "</td><td style='text-align: right;'>" + num + "</td></tr>");

            String filter2 = "<SUB URLADD>&page=com.other.FilterBugs" + RepDDSDparm + "&useCurrent=1&mCustomUF" + riskScoreUf.mId + "_Score_Op=1&mCustomUF" + riskScoreUf.mId + "_Score=5";
            summaryTable.append("<tr style='background-color:" + rmc.GREEN + ";'><td><SUB sRiskSummaryName3></td>");
            SortedEnumeration e3 = new SortedEnumeration(branches[0].keys());

            while (e3.hasMoreElements()) {
                String key = (String)e3.nextElement();
                summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter2 + "&" + branch(key) + "\">" + ((Double)branches[2].get(key)).intValue() + "</a></td>");
            }
            num = UserField.formatMillions(req, new BigDecimal(colorCost[2].divide(millions).doubleValue()).toPlainString());
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter2 + "\">" + colorCount[2] + "</a>" + "</td><td style='text-align: right;'>" + num + "</td></tr>");

            // The grand total cost is the sum of the three band totals.
            BigDecimal bd = colorCost[0].add(colorCost[1]).add(colorCost[2]);

            summaryTable.append("<tr><td>Total</td>");
            SortedEnumeration e4 = new SortedEnumeration(branches[0].keys());
            while (e4.hasMoreElements()) {
                String key = (String)e4.nextElement();
                // Each branch total adds the three band counts for that key, and its link filters
                // on the branch only.
                summaryTable.append("<td><a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs&" + RepDDSDparm + "&useCurrent=1&" + branch(key) + "\">" + (((Double)branches[0].get(key)).intValue() + ((Double)branches[1].get(key)).intValue() + ((Double)branches[2].get(key)).intValue()) + "</a></td>");
            }
            num = UserField.formatMillions(req, new BigDecimal(bd.divide(millions).doubleValue()).toPlainString());
            summaryTable.append("<td>" + (colorCount[0] + colorCount[1] + colorCount[2]) + "</td><td style='text-align: right;'>" + num + "</td></tr>");
            summaryTable.append("</table>");

            matrixTable.append(summaryTable);
        } else {
            req.mCurrent.put("ADDRISKSUMMARYTODASHBOARD", " ");
        }

        matrixTable.append("</td></tr></table>");

        // "ONLY" returns just the summary. If the summary was skipped above, that is an empty
        // string.
        if ("ONLY".equals(req.mCurrent.get("RiskSummary")))
            return summaryTable.toString();
        else
            return matrixTable.toString();
    }

    /**
     * Returns the live static array, not a copy, so a change to its elements also changes what
     * getScore and getRiskDomains read.
     */
    public static int[] getImpactFields()
    {
        return impactDomains; 
    }

    /**
     * An empty array means impact comes from IMPACTFIELD alone. A non-empty one also makes
     * setupFields return at once.
     */
    public static int [] impactDomains = new int[0];

    /**
     * Loads field ids for a context. Each RESIDUAL* property that parses replaces its static id,
     * and one that fails to parse is reported and leaves the previous id. The impact domains then
     * come from a language string and may be replaced by a fixed set chosen by global properties.
     */
    public static void setupFields(int contextId)
    {
        // Only the domain array is checked, so while no domains are set every construction
        // re-reads the id properties, possibly from another context. Once domains exist, no later
        // context is read at all.
        if (impactDomains.length > 0)
            return;
		Properties props = ContextManager.getGlobalProperties(contextId);
        if (props.get("RESIDUALPROBABILITYFIELD") != null)
            try { PROBABILITYFIELD = Integer.parseInt((String)props.get("RESIDUALPROBABILITYFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RESIDUALIMPACTFIELD") != null)
            try { IMPACTFIELD = Integer.parseInt((String)props.get("RESIDUALIMPACTFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RESIDUALPROBABILITYSCOREFIELD") != null)
            try { PROBABILITYSCOREFIELD = Integer.parseInt((String)props.get("RESIDUALPROBABILITYSCOREFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RESIDUALIMPACTSCOREFIELD") != null)
            try { IMPACTSCOREFIELD = Integer.parseInt((String)props.get("RESIDUALIMPACTSCOREFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RESIDUALRISKSCOREFIELD") != null)
            try { RISKSCOREFIELD = Integer.parseInt((String)props.get("RESIDUALRISKSCOREFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RESIDUALRISKCOSTFIELD") != null)
            try { RISKCOSTFIELD = Integer.parseInt((String)props.get("RESIDUALRISKCOSTFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RESIDUALRISKBRANCHFIELD") != null)
            try { RISKBRANCHFIELD = Integer.parseInt((String)props.get("RESIDUALRISKBRANCHFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }

        String str = ContextManager.getInstance().getContext(contextId).getLanguageString("sResidualRiskDomainImpactFieldIds", null);

        if (str != null && str.length() > 0)
        {
            try
            {
                // Quotes and spaces are removed before the comma split, so "\"12\", \"15\"" yields
                // the ids 12 and 15.
                str = Util.replaceString(str, "\"", "");
                str = Util.replaceString(str, " ", "");
                Vector v = Util.string2Vector(str, ",");
                impactDomains = new int[v.size()];
                for (int i = 0; i < v.size(); i++)
                    impactDomains[i] = Integer.parseInt((String)v.elementAt(i));
            } catch (Exception ex) {
                // A single bad id discards the whole list, leaving impact to IMPACTFIELD.
                impactDomains = new int[0];
                ExceptionHandler.handleException(ex);
            }
        }

		Properties props0 = ContextManager.getGlobalProperties(0);

        // This fixed set replaces whatever the language string gave, and a second property changes
        // only its first id.
        if ("1".equals(props0.get("OLRT")))
        {
            impactDomains = new int[3];
            impactDomains[0] = 28;
            impactDomains[1] = 23;
            impactDomains[2] = 24;
            if ("1".equals(props0.get("RISKDEMO")))
                impactDomains[0] = 22;
        }
    }

   /**
    * Sets "Residual " and "R. " prefixes in the request, then either hands off to
    * generateComplexRiskMatrixTable or builds its own grid. This grid reads the stored score
    * values directly and groups items by the colour RiskMatrixColor gives. That makes three
    * partitions, or five when a global property asks, plus a final slot for items without a score.
    */
   public static String generateRiskMatrixTable(Request req, Vector buglist)
    {
        req.mCurrent.put("residualPrefix", "Residual ");
        req.mCurrent.put("residualPrefixSm", "R. ");
        int [][] matrix = new int [5][5];
        BugManager bm = ContextManager.getBugManager(req);
        RiskMatrixColor rmc = RiskMatrixColor.initializeRiskColors( bm.mContextId );
        UserField probUf = bm.getField(PROBABILITYSCOREFIELD);
        UserField impactUf = bm.getField(IMPACTSCOREFIELD);
        UserField riskScoreUf = bm.getField(RISKSCOREFIELD);
        UserField riskCostUf = bm.getField(RISKCOSTFIELD);

		Properties props0 = ContextManager.getGlobalProperties(0);

        if ("1".equals(props0.get("AddBranchesToRiskMatrix")) || "1".equals(props0.get("RISKDEMO"))
                || "1".equals(props0.get("OLRT")))
            return generateComplexRiskMatrixTable(req, buglist);

        // Five partitions follow the five-colour scale used below, and three follow red, yellow
        // and green.
        int colorPartitions = 3;
        if (props0.get("OTTAWARISK") != null)
            colorPartitions = 5;

        // the extra last slot counts risks without a score
        String [] colorLabels = new String [colorPartitions + 1];
        String [] colorCodes = new String [colorPartitions + 1];
        int [] colorCount = new int [colorPartitions + 1];
        BigDecimal [] colorCost = new BigDecimal [colorPartitions + 1];
        for (int c = 0; c <= colorPartitions; c++)
        {
            colorCost[c] = new BigDecimal(0);
        }

        for (int idx = 0 ; idx < buglist.size(); idx++) {
            BugStruct bs = (BugStruct)buglist.elementAt(idx);
            try {
                int prob = 0;
                int impact = 0;
                try {
                    // If either value fails to parse, the item is skipped when skipZeroRiskScores
                    // is set. Otherwise it carries on with what was parsed: a good probability
                    // with a bad impact keeps the probability and an impact of 0.
                    prob = Integer.parseInt((String)bs.getUserField(probUf));
                    impact = Integer.parseInt((String)bs.getUserField(impactUf));
                } catch (Exception e) {
                    if (props0.get("skipZeroRiskScores") != null)
                        continue;
                }
                // A negative score on either axis keeps the item out of every count.
                if (prob >= 0 && impact >= 0)
                {
                    int score = RiskMatrixReport.riskScore(prob, impact);
                    String color = rmc.riskColor(prob, impact, score);

                    // A score of 0 goes to the unset slot. The colour is compared by reference
                    // (==) with rmc's fields, so only a string that is one of those objects picks
                    // red or yellow, and every other value falls to the last band.
                    int colorIndex = 3;
                    if (score > 0)
                        colorIndex = (color == rmc.RED ? 0 : (color == rmc.YELLOW ? 1 : 2));

                    // Labels and colour codes are set inside the loop for each item, and the
                    // summary reads them after the loop.
                    colorLabels = new String [] { "<SUB sRiskSummaryName1>", "<SUB sRiskSummaryName2>", "<SUB sRiskSummaryName3>", "Unset" };
                    colorCodes = new String [] { rmc.RED, rmc.YELLOW, rmc.GREEN, ""};

                    if (props0.get("OTTAWARISK") != null)
                    {
                        colorLabels = new String [] { "Very High", "High", "Medium-High", "Medium", "Low", "Unset"};
                        colorCodes = new String [] { rmc.RED, rmc.LIGHTRED, rmc.YELLOW, rmc.LIGHTGREEN, rmc.GREEN, ""};

                        colorIndex = 5;
                        if (score > 0)
                            colorIndex = (color == rmc.RED ? 0 : (color == rmc.LIGHTRED ? 1 : (color == rmc.YELLOW ? 2 : (color == rmc.LIGHTGREEN ? 3 : 4))));
                    }
                    // The band is counted before the matrix cell. An unset bug (0), or one above
                    // 5, has no cell, but its cost still reaches its band.
                    colorCount[colorIndex]++;
                    // Only scores from 1 to 5 have a grid cell; the band count above is taken
                    // regardless.
                    if (prob >= 1 && prob <= 5 && impact >= 1 && impact <= 5)
                        matrix[prob-1][impact-1]++;

                    if (riskCostUf != null)
                    {
                        // Unlike the branch version, the item is already counted in its band here,
                        // so a cost that cannot be parsed changes only the cost total.
                        String str = riskCostUf.customColumnValue(req, null, RISKCOSTFIELD, bs);
                        if (str != null)
                        {
                            try {
                                str = Util.convertNumberFromLocale(str);
                                str = Util.removeNonNumeric(str);
                                BigDecimal bd = new BigDecimal(str);

                                colorCost[colorIndex] = bd.add(colorCost[colorIndex]);
                            } catch (Exception ex) { ExceptionHandler.handleException(ex); }
                        }
                    }
                }
            } catch (Exception e) { }
        }

        String padding = "20";
        String verticalCss = "margin:2px;writing-mode:vertical-rl;transform: rotate(180deg);  ";
        String tableWidth = "";
        String tableStyle = "xborder: 1px solid black;";
        if ("com.other.DashboardObjectList".equals(req.mCurrent.get("page")))
        {
            padding = "4";
            tableWidth = "width: 100%;";
            tableStyle = "";
        }

        StringBuffer matrixTable = new StringBuffer();
        StringBuffer summaryTable = new StringBuffer();

        matrixTable.append("<table width=100% Xcellspacing=10 cellpadding=0 style=\"" + tableWidth + tableStyle + "\">\n");
        matrixTable.append("<tr><td>");
        if ("YES".equals(req.mCurrent.get("RiskSummary"))) {
            matrixTable.append("<br><br>");
            matrixTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskMatrix>:</strong></span><p>\n");
        }

        String labelfont = "1";
        if ("1".equals(props0.get("RISKDEMO")) || "1".equals(props0.get("OLRT")))
            labelfont = "1.2";

        matrixTable.append("<style>table.riskMatrix { XXborder: 2px solid black; padding:5px; table-layout: fixed; width: 100%;} ");
        matrixTable.append("       .riskMatrix td {  font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold; text-align:center; width:40px; height: 40px} ");
        matrixTable.append("       .riskMatrix a { font-size: 1em; xtext-decoration: none; padding:0px;}");
        matrixTable.append("</style>");

        matrixTable.append("<table class=riskMatrix cellspacing=0 cellpadding=" + padding + " style=\"margin:auto;border-collapse: separate;" + tableWidth + "\">\n");
        String RepDDSDparm = "";
        if (req.mCurrent.get("RepDDSD_id") != null)
            RepDDSDparm = "&RepDDSD_id=" + URLEncoder.encode(req.mCurrent.get("RepDDSD_id").toString());

        // Probability runs from 5 at the top down to 1. Cell colour and score here come from
        // RiskMatrixReport.riskScore, not from a plain product.
        for (int p = 5; p > 0; p--) {
            matrixTable.append("<tr>");
            if (p == 5)
                matrixTable.append("<td rowspan='5' style='" + verticalCss + "valign: middle;'><b><SUB sResidualRiskLikelihood></b></td>");

            // The axis shows the number p, with the localised probability label as a tooltip.
            matrixTable.append("<td data-toggle=\"tooltip\" style=\"text-align:center; color:#ccc ; border-right: 1px solid black;\" title=\"<SUB sRiskProbString" + p + ">\">" + p +"</td>");
            for (int i = 1; i <= 5; i++)
            {
                int score = RiskMatrixReport.riskScore(p, i);
                String text = "0";
                if (matrix[p-1][i-1] > 0)
                    text = "<a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs" + RepDDSDparm +
                                "&useCurrent=1&mCustomUF" + probUf.mId +
                                "_Score_Op=3&mCustomUF" + probUf.mId + "_Score=" + p + "&" +
                                "mCustomUF" + impactUf.mId +
                                "_Score_Op=3&mCustomUF" + impactUf.mId + "_Score=" + i +
                                "\">" + matrix[p-1][i-1] + "</a>";

                // The tooltip names both axis labels and the cell score, rendered as HTML.
                String htmltitle = "data-html=true data-title=\"<SUB sRiskProbString" + p + ">/<SUB sRiskImpactString" + i + "><br><strong>Score: " + score + "</strong>\"";

                matrixTable.append("<td " + htmltitle + " data-toggle=\"tooltip\" style=\"color: black; text-align:center; background-color: " + rmc.riskColor(p, i, score) + "; " +
                                    "border-top: 1px solid black; border-right: 1px solid black;\">" + text + "</td>");
            }
            matrixTable.append("</tr>");
        }
        matrixTable.append("<tr><td colspan=2>&nbsp;</td>");
        for (int i = 1; i <= 5; i++)
            matrixTable.append("<td data-toggle=\"tooltip\" style=\"text-align:center; color:#ccc; border-top: 1px solid black;\" title=\"<SUB sRiskImpactString" + i +">\">" + i +"</td>");
        matrixTable.append("</tr>");
        matrixTable.append("<tr><td xcolspan=2><i class='Xfa Xfa-question-circle-o'></i></td><td>&nbsp;</td><td colspan=5 align=center><b><SUB sResidualRiskImpact></b></td></tr>");
        matrixTable.append("</table>");

        // Here the summary needs only RiskSummary; the cost column appears only when a cost field
        // exists.
        if (req.mCurrent.get("RiskSummary") != null) {
            matrixTable.append("</td><td align=center valign=top>");

            if ("YES".equals(req.mCurrent.get("RiskSummary"))) {
                summaryTable.append("<br><br>");
                summaryTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskSummary>:</strong></span><p>\n");
            }

            summaryTable.append("<style>table.riskTotals { width: 100%; xborder: 2px solid black; padding:20px; border-collapse: separate; background-color:#fafafa}");
            summaryTable.append("      .riskTotals td, .riskTotals th { font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; }");
            summaryTable.append("      .riskTotals a { font-size: 1em; }");
            summaryTable.append("      .riskNotes  { color: black; font-size: 10px; font-weight:bold; text-align:center; }");
            summaryTable.append("</style>");

            summaryTable.append("<table class=riskTotals cellspacing=0 cellpadding=0>\n");

            summaryTable.append("<tr><th>Risk</th>");
            summaryTable.append("<th>Total</th>");

            if (riskCostUf != null)
            {
                String currency = "$";
                if (props0.get("ESARISKMGR") != null || props0.get("USEEURO") != null)
                    currency = "\u20ac";
                summaryTable.append("<th style='text-align: right; white-space: nowrap;'>Risk Cost<br>&Sigma; EMV" + "(" + currency + "M)</th>");
            }

            summaryTable.append("</tr>");

            BigDecimal bd = new BigDecimal(0);
            int totalCount = 0;

            // Totals add every slot, including an unset slot that is not shown. Such a slot has a
            // count of 0 and so no cost, so the totals equal the sum of the shown rows.
            for (int c = 0; c <= colorPartitions; c++)
            {
                // the unset row is shown only when it has entries
                if (c < colorPartitions || colorCount[c] > 0)
                {
                    // The row link comes from RiskCustomUserField.getPartitionFilter for slot c on
                    // the risk score field.
                    String filter = RiskCustomUserField.getPartitionFilter(req, c, riskScoreUf.mId);

                    summaryTable.append("<tr style='background-color:" + colorCodes[c] + ";'><td style='white-space:nowrap'>" + colorLabels[c] + "</td>");
                    summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter + "\">" + colorCount[c] + "</a>" + "</td>"); 

                    if (riskCostUf != null)
                    {                    
                        // Same conversion to millions as the cost totals elsewhere, done per
                        // partition.
                        String num = UserField.formatMillions(req, new BigDecimal(colorCost[c].divide(millions).doubleValue()).toPlainString());
                        summaryTable.append("<td style='text-align: right;'>" + num + "</td>");
                    }
                    summaryTable.append("</tr>");
                }
                bd = bd.add(colorCost[c]);
                totalCount += colorCount[c];
            }

            summaryTable.append("<tr><td>Total</td>");
            summaryTable.append("<td>" + totalCount + "</td>");

            if (riskCostUf != null)
            {
                String num = UserField.formatMillions(req, new BigDecimal(bd.divide(millions).doubleValue()).toPlainString());
                summaryTable.append("<td style='text-align: right;'>" + num + "</td>");
            }
            summaryTable.append("</tr>");
            summaryTable.append("</table>");
            matrixTable.append(summaryTable);
        } else {
            req.mCurrent.put("ADDRISKSUMMARYTODASHBOARD", " ");
        }

        matrixTable.append("</td></tr></table>");

        // "ONLY" returns the summary alone, which is an empty string when RiskSummary was absent.
        if ("ONLY".equals(req.mCurrent.get("RiskSummary")))
            return summaryTable.toString();
        else
            return matrixTable.toString();
    }
}
