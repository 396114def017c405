/*
 * Computes risk values for a bug from its probability and impact user fields and renders them as
 * calculated columns, filter rows, form cells and a 5x5 risk matrix with a cost summary. The field
 * ids are static and setupFields overwrites them from context properties each time an instance is
 * constructed, so every instance and every static helper shares the last values set. getScore is
 * the core: it reads probability and impact (or the largest of several impact-domain fields), and
 * the index, range, text and colour helpers all derive from its results. The wrapped field's
 * mCustomClassFormula selects which derived value an instance shows, sorts on and filters on.
 * generateRiskMatrixTable is static and counts bugs per matrix cell through the score fields'
 * column values, then totals cost per colour band and per branch.
 */
package com.other.riskmgr;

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

public class RiskCustomUserField extends CustomUserField
{

    /**
     * Field ids used to read values off a bug. setupFields replaces each one whose property key is
     * present in the context properties; the cost and branch ids start at 0, and
     * generateRiskMatrixTable null-checks the fields it looks up with them.
     */
    public static int PROBABILITYFIELD        	= 1;
    public static int IMPACTFIELD             	= 2;
    public static int PROBABILITYSCOREFIELD   	= 3;
    public static int IMPACTSCOREFIELD        	= 4;
    public static int RISKCOSTFIELD           	= 0;
    public static int RISKBRANCHFIELD           = 0;

    /**
     * Formula codes compared with mCustomClassFormula. Codes 1 to 3 are the numeric results of
     * getScore, and codes 4 to 8 select the text or derived outputs in customColumnValue and
     * customFormatting.
     */
    public static Integer PROBABILITY   = new Integer (1);
    public static Integer IMPACT        = new Integer (2);
    public static Integer RISK          = new Integer (3);
    public static Integer RISKINDEX     = new Integer (4);
    public static Integer RISKPROBABILITYRANGE  = new Integer (5);
    public static Integer IMPACTTEXT    = new Integer (6);
    public static Integer RISKDOMAINS   = new Integer (7);
    public static Integer RISKPROBABILITYVALUE	= new Integer (8);

    /**
     * Key into mTitles and mFilterName. Its filter name "Score" forms request keys such as
     * mCustomUF<id>_Score.
     */
    public static Integer SCORE         = new Integer (1);

	public void setupTitles()
	{
		// mFilterName's "Score" entry is the one the filter methods use to build parameter and
		// hashtable keys.
		mTitles.put(SCORE 		, "Unused");

        mFilterName.put(SCORE, "Score");

	}

	public RiskCustomUserField (UserField uf)
	{
		super (uf, "Risk");
		me	= uf;
		// Runs on every construction and resets the shared static ids and impactDomains from this
		// field's context.
		setupFields(uf.mContextId);

		// The returned properties are discarded.
		ContextManager.getGlobalProperties(0);

	}

	public String customQuickFormat(Request req, Object val, UserProfile userProfile)
	{
		return customQuickFormat(mTitles, req, val, userProfile);
	}

	public int getScore (BugStruct bs, Integer v)
	{
		// Both factors default to 1, so a blank or missing value leaves the product driven by the
		// other factor. For example, probability "3" with a blank impact gives a RISK of 3.
		int prob	= 1;
		int impact	= 1;
		try
        {
		    String value = null;
		    // When this field is itself the probability field, its value is not read and prob
		    // stays 1.
		    if (me.mId != PROBABILITYFIELD)
		    {
                value = (String) bs.getUserField(PROBABILITYFIELD);
                if ((value != null) && (value.length() > 0))
                {
                    prob = Integer.parseInt(value);
                } // value!=null
		    } // probabilityField

            // With no impact domains configured, impact comes from the single IMPACTFIELD.
            if (impactDomains.length == 0)
            {
                if (me.mId != IMPACTFIELD)
                {
                    value = (String) bs.getUserField(IMPACTFIELD);
                    if ((value != null) && (value.length() > 0))
                    {
                        impact = Integer.parseInt(value);
                    } // value != null
                } // impactField
            } // no impact domains
            else
            {
                // With domains configured, impact is the largest numeric value across them, with a
                // floor of 1. A domain stored as a Hashtable contributes its "Impact" entry. For
                // example, domain values "2", blank and "4" give an impact of 4.
                for (int i = 0; i < impactDomains.length; i++)
                {
                    int score = 0;
                    Object obj = bs.getUserField(impactDomains[i]);
                    if (obj instanceof Hashtable)
                    {
                        value = (String) ((Hashtable) obj).get("Impact");
                    } // object instance of Hashtable
                    else
                    {
                        value = (String) bs.getUserField(impactDomains[i]);
                    }
                    // A domain that fails to parse is logged and counts as 0, so one bad domain
                    // does not stop the others from being read.
                    try
                    {
                        if ((value != null) && (value.trim().length() > 0))
                        {
                            score = Integer.parseInt(value);
                        }
                    } // value != null
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                    if (score > impact)
                        impact = score;
                } // for loop
            }
		   }
		   catch (Exception ex)
		   {
		       // A non-numeric probability or single impact value is logged, and the factors keep
		       // whatever they held at that point.
		       ExceptionHandler.handleException(ex);
		   }

		   // Codes other than 1 to 3 return 0. For example, prob 3 with impact 4 returns 12 for
		   // RISK.
		   if (v.equals(PROBABILITY))
		   	return prob;
		   else if (v.equals(IMPACT))
		   	return impact;
		   else if (v.equals(RISK))
		   	return prob*impact;
		   return 0;
	}

    /**
     * Risk-index strings from highest to lowest rank. Each is an impact digit followed by a
     * probability letter, as built by getRiskIndex. Position i scores 25-i, so "5E" scores 25 and
     * "1A" scores 1.
     */
    public String[] IndexScoreOrder =
    {
        "5E","4E",
        "5D","3E","4D",
        "5C","3D","2E","4C",
        "5B","3C","2D","4B","1E",
        "3B","2C","5A","4A","1D",
        "2B","3A","1C",
        "2A","1B",
        "1A" };

    public int getRiskIndexScore (BugStruct bs)
    {
        // getRiskIndex indexes probIndex with prob-1, so a probability outside 1 to 5 raises
        // ArrayIndexOutOfBoundsException here.
        String index = getRiskIndex(bs);
        for (int i=0; i < IndexScoreOrder.length; i++)
        {
            if (index.equals(IndexScoreOrder[i]))
                return (25-i);
        }
        // An index not in the table ranks the same as "1A".
        return 1;
    }

	public int customCompare (BugStruct bs1, BugStruct bs2, double asc)
	{
        int score1 = 0;
        int score2 = 0;

        // With ESARISKMGR set, bugs are ordered by matrix-index rank; otherwise they are ordered
        // by getScore for this field's formula, which must parse as an integer.
        Properties globalProps  = ContextManager.getGlobalProperties (0);
        if (globalProps.get("ESARISKMGR") != null)
        {
		    score1 = getRiskIndexScore (bs1);
		    score2 = getRiskIndexScore (bs2);
        }
        else
        {
		    score1 = getScore(bs1, new Integer(me.mCustomClassFormula));
		    score2 = getScore(bs2, new Integer(me.mCustomClassFormula));
        }


		// Returns only the sign. For example, scores 6 and 12 give -1.
		if (score1 < score2)
			return -1;
		if (score1 == score2)
			return 0;
		return 1;
	}

	public boolean BADcustomBugPass (Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		// The filter state for this field is stored under "<id>_CustomUF". The bug's score is
		// compared as a string against the selected scores.
		Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId + "_CustomUF");
		String score = ""+getScore(bs, new Integer(me.mCustomClassFormula));


		// Selected scores come from the "INTERNALV:Score" vector when present, otherwise from the
		// single "Score" value. With neither present, the vector is empty, contains fails, and the
		// bug is rejected.
		Vector scores = (Vector) cusHash.get("INTERNALV:" + (mFilterName.get(SCORE)));
		if (scores == null)
		{
			scores	= new Vector();
			if (cusHash.get(mFilterName.get(SCORE)) != null)
				scores.addElement(cusHash.get(mFilterName.get(SCORE)));
		}

		if (scores != null && scores.contains(score) == false)
		{
			return false;
		}

		return true;
	}

	public boolean customBugPass (Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		// cusHash must exist for this field id, or the lookups below throw NullPointerException.
		Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId + "_CustomUF");
		// Formulas 4 and 5 compare bsValObj with the stored Score value by exact equality. A
		// missing stored value lets every bug pass.
		if (me.mCustomClassFormula.equals("4"))
		{
			if (cusHash.get(mFilterName.get(SCORE)) != null && bsValObj.equals(cusHash.get(mFilterName.get(SCORE))) == false)
				return false;
		}
		else if (me.mCustomClassFormula.equals("5"))
		{
			if (cusHash.get(mFilterName.get(SCORE)) != null && bsValObj.equals(cusHash.get(mFilterName.get(SCORE))) == false)
				return false;
		}
		else
		{
			// Other formulas compare the numeric getScore result, passed as a Double, through
			// checkComplexNum under the Score key, so operator and second-range settings apply.
			Double d = new Double(getScore(bs, new Integer(me.mCustomClassFormula)));
			if (checkComplexNum(cusHash, (String)mFilterName.get(SCORE), d) == false)
				return false;
		}

		return true;
	}

	public String 	customColumnHeading 	(UserProfile up, int span)
	{
		return me.mName;
	}

	public String 	customColumnValue 	(Request req, Object val, int span, BugStruct bs)
	{
        // Formulas 4 to 8 return text or percentage helpers. Codes 1 to 3 fall through to
        // getScore, and any other integer code shows "0". A non-numeric formula makes
        // Integer.valueOf throw.
        if (me.mCustomClassFormula.equals (RISKINDEX.toString()))
            return getRiskIndex(bs);
        if (me.mCustomClassFormula.equals (RISKPROBABILITYRANGE.toString()))
            return getProbabilityRange(bs);
        if (me.mCustomClassFormula.equals (IMPACTTEXT.toString()))
            return getImpactText(bs);
        if (me.mCustomClassFormula.equals (RISKDOMAINS.toString()))
            return getRiskDomains(bs);
        if (me.mCustomClassFormula.equals (RISKPROBABILITYVALUE.toString()))
            return getProbabilityValue(bs) + "";

		return getScore(bs, Integer.valueOf(me.mCustomClassFormula))+"";
	}

	public void customForFilter (Request req, boolean mandatory, boolean newBug, Object val, int format, String type, UserProfile userProfile, String oldValue, WorkflowStruct wfs, StringBuffer info, StringBuffer textOnly)
	{
		// The parsed value is discarded; a non-numeric formula throws NumberFormatException here
		// before any HTML is appended.
		new Integer(me.mCustomClassFormula);

		info.append("<tr id=\"customRow"+ me.mId + ".1\">");

		info.append("<td class=fitlabel><!-- options --></td>");
		info.append ("<td class=fitlabel>" + me.mName + ":</td>");

		// The control name mCustomUF<id>_Score must match the keys customSetupFilterValues writes
		// and the parameters in the matrix links.
		String internal = "mCustomUF" + me.mId  + "_" + ((String)mFilterName.get(SCORE));
		info.append (UserField.getFilterOps(internal));

		info.append("</tr>");
	}

	/**
	 * Copies the stored filter values back into req.mCurrent so the rendered controls show them.
	 * Selection keys carry the operator value as a suffix; for example, a stored Op of "3" sets
	 * mCustomUF<id>_Score_Op3 to "selected".
	 */
	public void customSetupFilterValues (Request req, FilterStruct fs, UserProfile up)
	{
		// Formula 4 restores nothing.
		if (me.mCustomClassFormula.equals("4"))
			return;

		Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId + "_CustomUF");
		String internal = "mCustomUF" + me.mId ;
		String key	= (String) mFilterName.get(SCORE);
		if (cusHash.get(key) != null)
		{
			req.mCurrent.put(internal +"_" + key, cusHash.get(key));
			req.mCurrent.put(internal + "_" + key +"_Op"+ cusHash.get(key+"_Op"), "selected");

			// check for second range controls
			String v	= (String)cusHash.get(key + "_2");
			// The second range is restored only when its "_2" value is non-empty. The AndOr
			// choice, second value and second operator are restored together.
			if (v != null && v.length() > 0)
			{
				req.mCurrent.put(internal +"_" + key + "_AndOr"+ cusHash.get(key+"_AndOr"), "selected");
				req.mCurrent.put(internal +"_" + key + "_2", cusHash.get(key+"_2"));
				req.mCurrent.put(internal +"_" + key + "_2Op"+ cusHash.get(key+"_2Op"), "selected");
			}
		}
	}


	public void customSetUserFieldOps (Request req, FilterStruct fs)
	{
		// Default selections: operator 3 for both clauses and AndOr 1, using the same suffix
		// scheme as customSetupFilterValues.
		String internal = "mCustomUF" + me.mId ;
		String key	    = (String) mFilterName.get(SCORE);
		req.mCurrent.put(internal + "_" + key +"_Op" + 3, "selected");
		req.mCurrent.put(internal + "_" + key +"_2Op" + 3, "selected");
		req.mCurrent.put(internal + "_" + key +"_AndOr" + 1, "selected");
	}


	public static String riskColor (int prob, int impact, int risk)
	{
		// Bands by product: above 12 is red and 5 to 12 is yellow. Under ESARISKMGR a product of 4
		// is also yellow unless both factors are 2. For example, 1x4 is yellow there while 2x2
		// stays darkgreen. The cost banding in generateRiskMatrixTable uses only the 12 and 5
		// cut-offs.
		if (risk > 12)
			return "red";
		if (risk >= 5)
			return "yellow";

        Properties globalProps = ContextManager.getGlobalProperties(0);
        if ((globalProps.get("ESARISKMGR") != null) &&
            (risk >= 4) && !((prob == 2) && (impact == 2)))
			return "yellow";

		return "darkgreen";
	}

	public boolean isCalculatedField()
	{
		return true;
	}

	public void customFormatting (Request req, BugStruct bug, boolean readOnly, boolean hilightOn, boolean newBug, boolean menuItem, Object val, int format, String hiliteColor, UserProfile userProfile, String extra, WorkflowStruct wfs, StringBuffer info, StringBuffer textOnly)
	{
		String color	= "";
		// Unboxing the parsed formula throws NumberFormatException if the formula is not numeric.
		int type = new Integer(me.mCustomClassFormula);
		// Codes up to 3, including 0 and negatives (which show 0), render the numeric score. Only
		// RISK gets a background colour, which needs all three getScore calls. Codes above 8
		// append nothing.
		if (type <= RISK.intValue())
		{
			// type is autoboxed, so this equality check is by value.
			if (RISK.equals(type))
			{
				int prob = getScore(bug, PROBABILITY);
				int impact = getScore(bug, IMPACT);
				int risk = getScore(bug, RISK);
				color	= " style=\"background-color: " +  riskColor(prob, impact, risk) + ";\"";
			}
			int score = getScore(bug, Integer.valueOf(me.mCustomClassFormula));
			info.append ("<td class=fitlabel>" + me.mName + ":</td>"
							+ "<td colspan=1 class=in><DIV class=in" + color + " id=field" + me.mId + " name=field" + me.mId + ">"
							+ score
							+ "&nbsp;</DIV></td>");
		}
		else if (type == RISKINDEX.intValue())
		{
			info.append ("<td class=fitlabel>" + me.mName + ":</td>"
							+ "<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">"
							+ getRiskIndex(bug)
							+ "&nbsp;</DIV></td>");

		}
		else if (type == RISKPROBABILITYRANGE.intValue())
		{
			info.append ("<td class=fitlabel>" + me.mName + ":</td>"
							+ "<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">"
							+ getProbabilityRange(bug)
							+ "&nbsp;</DIV></td>");

		}
		else if (type == RISKPROBABILITYVALUE.intValue())
		{
			// probValues holds a bare number, so the percent sign is added here.
			info.append ("<td class=fitlabel>" + me.mName + ":</td>"
							+ "<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">"
							+ getProbabilityValue(bug) + "%"
							+ "&nbsp;</DIV></td>");

		}
		else if (type == IMPACTTEXT.intValue())
		{
			info.append ("<td class=fitlabel>" + me.mName + ":</td>"
							+ "<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">"
							+ getImpactText(bug)
							+ "&nbsp;</DIV></td>");
		}
		else if (type == RISKDOMAINS.intValue())
		{
			info.append ("<td class=fitlabel>" + me.mName + ":</td>"
							+ "<td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">"
							+ getRiskDomains(bug)
							+ "&nbsp;</DIV></td>");
		}
	}

    /**
     * Maps probability 1 to 5 onto letters A to E.
     */
    public static String[] probIndex = { "A", "B", "C", "D", "E" };

    public String getRiskIndex (BugStruct bug)
    {
			// For example, impact 4 with probability 2 gives "4B". Probability outside 1 to 5
			// throws on the array access; impact is not range-checked.
			int prob = getScore(bug, PROBABILITY);
            int impact = getScore(bug, IMPACT);

            return (impact+probIndex[prob-1]);
    }

    /**
     * Labels indexed by probability minus 1, parallel to probValues.
     */
    String probRange[] =
    {
            "<10%",
            "10-30%",
            "30-50%",
            "50-70%",
            ">70%"
    };

    /**
     * Percentages shown for probability 1 to 5, indexed by probability minus 1.
     */
    int probValues[] =
    {
            10,
            30,
            50,
            70,
            90
    };

    public String getProbabilityRange(BugStruct bug)
    {
		int prob = getScore(bug, PROBABILITY);
        return probRange[prob-1];
    }

    public int getProbabilityValue(BugStruct bug)
    {
		int prob = getScore(bug, PROBABILITY);
        return probValues[prob-1];
    }

    public String getImpactText(BugStruct bug)
    {
        // The int is autoboxed back to Integer to match getScore's parameter.
        int impact = getScore(bug, IMPACT.intValue());
        // Unlike the prob-1 lookups above, this uses impact itself as the index into the options
        // array.
        return ImpactSelectCustomUserField.options[impact];

    }

    /**
     * Lists, comma-separated, the first letter of each impact-domain field's name whose value
     * parses above 0. For example, domains named Cost, Schedule and Quality scoring 3, 0 and 1
     * give "C,Q".
     */
    public String getRiskDomains (BugStruct bug)
    {
        String ret = "";

        for (int i = 0; i < impactDomains.length; i++)
        {
            int score = 0;
            String value = "";

            Object obj = bug.getUserField(impactDomains[i]);
            if (obj instanceof Hashtable)
            {
                value = (String) ((Hashtable) obj).get("Impact");
            } // object instance of Hashtable
            else
            {
                value = (String) bug.getUserField(impactDomains[i]);
            }
            try
            {
                if ((value != null) && (value.trim().length() > 0))
                {
                    score = Integer.parseInt(value);
                }
            } // value != null
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
            if (score > 0)
            {
                if (ret.length() > 0)
                {
                    ret += ",";
                }
                UserField uf = ContextManager.getBugManager(bug.mContextId).getField(impactDomains[i]);
                // An empty field name would throw StringIndexOutOfBoundsException.
                ret += uf.mName.substring(0, 1);
            }
        } // for loop
        return ret;
    }

    /**
     * Builds the filter parameter for one branch. "Blank" stands for buckets with no branch and
     * filters on the Null value through the mSp- prefix, whose ids put user fields at id + 100;
     * all other keys are URL-encoded as a field=value pair.
     */
    public static String branch (String key)
	{
		String ret	= "";
		if ("Blank".equals(key))
			return "mSp-field" + (RISKBRANCHFIELD + 100) + "=Null";
		else
			ret += "field";

		// The single-argument encode uses the platform default charset. For example, key "North
		// Branch" becomes field<id>=North+Branch.
		ret	+= RISKBRANCHFIELD + "=" + URLEncoder.encode(key);
		return ret;
	}

	/**
	 * Keeps the first character of each whitespace-separated token when it is a letter. For
	 * example, "North West" gives "NW" and "2nd Line" gives "L"; empty input gives an empty
	 * string.
	 */
	public static String acronym (String in)
	{
		String out	= new String();
		StringTokenizer tokenizer = new StringTokenizer(in);
		while (tokenizer.hasMoreElements ())
		{
			String item = (String) tokenizer.nextElement ();
			if (item.length () > 0)
			{
				char c = item.charAt(0);
				if (Character.isLetter (c))
					out	+= c;
			}
		}
		return out;
	}

    /**
     *
     * @param bd BigDecimal
     * @return BigDecimal
     *
     * Truncates the amount down to a whole multiple of 100,000.
     */
    static BigDecimal hundthou = new BigDecimal(100000);
    public static BigDecimal	roundHundThou (BigDecimal bd)
	{
		// Dividing by a power of ten always terminates, so divide cannot throw here. intValue
		// truncates toward zero: 2,345,678 becomes 23.45678, then 23, then 2,300,000, and -150,000
		// becomes -100,000. Quotients beyond int range keep only the low 32 bits.
		bd	= new BigDecimal(bd.divide(hundthou).intValue());
		bd	= bd.multiply (hundthou);
		return bd;
	}

    /**
     *
     * @param bd
     * @return BigDecimal
     *
     *  Truncates the amount down to a whole multiple of 1,000,000.
     */
	static BigDecimal millions = new BigDecimal(1000000);
	public static BigDecimal	roundMillions (BigDecimal bd)
	{
		// Same truncation scheme at millions. For example, 7,900,000 becomes 7,000,000.
		bd	= new BigDecimal(bd.divide(millions).intValue());
		bd	= bd.multiply (millions);
		return bd;
	}

	public static String generateRiskMatrixTable (Request req, Vector buglist)
	{
		int 		idx;
		int			prob, impact;
		int			risk;
		int 		i,p;
		// Counts per cell, indexed [prob-1][impact-1].
		int 		matrix[][]		= new int[5][5];
		BugManager bm				= ContextManager.getBugManager(req);
		UserField probUf			= bm.getField(PROBABILITYSCOREFIELD);
		UserField impactUf			= bm.getField(IMPACTSCOREFIELD);
		UserField riskCostUf		= bm.getField(RISKCOSTFIELD);
		UserField riskBranchUf		= bm.getField(RISKBRANCHFIELD);
		// Index 0 is red, 1 yellow and 2 green, matching the three summary rows.
		int[] 		colorCount		= new int[3];
		BigDecimal[] colorCost		= new BigDecimal[3];
		colorCost[0]				= new BigDecimal (0);
		colorCost[1]				= new BigDecimal (0);
		colorCost[2]				= new BigDecimal (0);
		// Per band, maps each branch key to a count stored as a Double.
		Hashtable[] branches		= new Hashtable[3];
		branches[0] 				= new Hashtable();
		branches[1] 				= new Hashtable();
		branches[2] 				= new Hashtable();

		for (idx=0; idx<buglist.size(); idx++)
		{
			BugStruct bs = (BugStruct) buglist.elementAt(idx);
			try
			{
				// Values come from the score fields' rendered column values, so those fields must
				// render plain integers. A parse failure, or a value above 5 overrunning the
				// matrix, skips this bug entirely through the outer catch.
				prob		= Integer.parseInt(probUf.customColumnValue(req, null, PROBABILITYSCOREFIELD, bs));
				impact		= Integer.parseInt(impactUf.customColumnValue(req, null, IMPACTSCOREFIELD, bs));
				if (prob < 1)
					prob 	= 1;
				if (impact < 1)
					impact 	= 1;
				matrix[prob-1][impact-1]++;

				if (riskCostUf != null)
				{
					risk = prob * impact;
					// For example, 3x5=15 gives band 0, 2x3=6 gives band 1 and 2x2=4 gives band 2.
					int	c	= (risk > 12) ? 0 : (risk >= 5) ? 1 : 2;
					String cost	= riskCostUf.customColumnValue (req, null, RISKCOSTFIELD, bs);
					if (cost != null)
					{
						try
						{
							// If the cost still cannot become a BigDecimal, the bug stays counted
							// in the matrix but not in the cost totals or branch counts.
							cost			= Util.convertNumberFromLocale (cost);
							cost			= Util.removeNonNumeric (cost);
							BigDecimal bd	= new BigDecimal(cost);
							colorCount[c]++;
							colorCost[c]	= bd.add(colorCost[c]);
                            if (riskBranchUf != null)
                            {
                                String key = (String) bs.getUserField(RISKBRANCHFIELD);
                                // A bug with no branch value is grouped under "Blank", which
                                // branch() turns into a Null filter.
                                if (key == null)
                                    key = "Blank";
								// Adding 0.0 to every band first gives each band's table the same
								// keys, so the summary rows, which enumerate branches[0]'s keys,
								// find a Double in branches[1] and [2] too.
								Util.totalIncrement(branches[0], key, 0.0);
								Util.totalIncrement(branches[1], key, 0.0);
								Util.totalIncrement(branches[2], key, 0.0);
								Util.totalIncrement(branches[c], key, 1.0);
                            } // risk branch not null
						} // not empty cost
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
					}
				} // risk cost field not null
			} // try
			catch (Exception e)
			{
				ExceptionHandler.handleException (e);
			}
		} // for each bug

		String padding = "20";
		String vtext	= "";
		String width	= "";
		String style	= "xborder: 1px solid black;";


		// The dashboard list page gets tighter padding, full width and no border style.
		if ("com.other.DashboardObjectList".equals(req.mCurrent.get("page")))
		{
			padding = "4";
			width	= "width: 100%;";
			style	= "";
		}

		StringBuffer buf	= new StringBuffer();
		StringBuffer summary	= new StringBuffer();
		buf.append ("<table width=100% cellspacing=10 cellpadding=0 style=\"" + width + style + "\">\n");
		buf.append ("<tr><td>");

		// "YES" adds headings above the matrix and the summary; "ONLY" returns just the summary at
		// the end.
		if ("YES".equals(req.mCurrent.get("RiskSummary")))
		{
			buf.append("<br><br>");
			buf.append ("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskMatrix>:</strong></span><p>\n");
		}

		String labelfont	= "1";
        Properties globalProps = ContextManager.getGlobalProperties (0);
        if ("1".equals (globalProps.get("RISKDEMO")) || "1".equals(globalProps.get("OLRT")))
			labelfont	= "1.2";

		buf.append ("<style>table.riskMatrix { border: 2px solid black; padding:20px; } ");
		buf.append ("       .riskMatrix td {  font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; } ");
		buf.append ("       .riskMatrix a { font-size: 1em; xtext-decoration: none; padding:0px;}");
		buf.append ("</style>");

		buf.append ("<table class=riskMatrix cellspacing=0 cellpadding=" + padding +" style=\"border-collapse: separate;" + width +  "\">\n");
		// Rows run from probability 5 down to 1, so the highest likelihood is at the top; columns
		// run from impact 1 to 5.
		for (p=5; p>0; p--)
		{
			buf.append ("<tr>");
			if (p==5)
				buf.append ("<td rowspan='5' style='" + vtext + "valign: middle;'><b><SUB sRiskLikelihood></b></td>");
			buf.append ("<td style=\"text-align:center; border-right: 1px solid black;\"><SUB sRiskProbString" + p + "></td>");
			for (i=1; i<=5; i++)
			{
				risk	= p*i;
				String lineval	= "0";
				// Non-empty cells link to a bug filter on fields 3 and 4 with operator 3 and this
				// cell's probability and impact. These ids are fixed in the string, not taken from
				// the static field ids.
				if (matrix[p-1][i-1] > 0)
					lineval = "<a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&mCustomUF3_Score_Op=3&mCustomUF3_Score="+p+"&mCustomUF4_Score_Op=3&mCustomUF4_Score=" + i + "\">" + matrix [p-1][i-1] + "</a>";
				buf.append ("<td style=\"color: black; text-align:center; background-color: " + riskColor(p, i, risk) + "; border-top: 1px solid black; border-right: 1px solid black;\">" + lineval  + "</td>");
			}
			buf.append ("</tr>");
		}
		buf.append ("<tr><td colspan=2>&nbsp;</td>");
		for (i=0; i < 5; i++)
			buf.append ("<td style=\"text-align:center; border-top: 1px solid black;\"><SUB sRiskImpactString"+ (i+1) +"></td>");
		buf.append ("</tr>");
		buf.append ("<tr><td colspan=2>&nbsp;</td><td colspan=5 align=center><b><SUB sRiskImpact></b></td></tr>");
		buf.append ("</table>");


		// The summary is built only when a cost field exists and RiskSummary is set. Otherwise a
		// flag is left in req.mCurrent for the caller.
		if (riskCostUf != null && req.mCurrent.get("RiskSummary") != null)
		{
			buf.append ("</td><td align=center valign=top>");

			if ("YES".equals(req.mCurrent.get("RiskSummary")))
			{
				summary.append("<br><br>");
				summary.append ("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskSummary>:</strong></span><p>\n");
			}

			summary.append ("<style>table.riskTotals { width: 100%; border: 2px solid black; padding:20px; border-collapse: separate; }");
			summary.append ("      .riskTotals td, .riskTotals th { font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; }");
			summary.append ("      .riskTotals a { font-size: 1em; }");
			summary.append ("      .riskNotes  { color: black; font-size: 10px; font-weight:bold; text-align:center; }");
			summary.append ("</style>");

			summary.append ("<table class=riskTotals cellspacing=0 cellpadding=0>\n");

            if ("1".equals(globalProps.get("CardiganGroup")))
                summary.append ("<tr><td colspan=50>Risk Cost</td>");
            else
                summary.append ("<tr><td colspan=50>Branch</td>");


			summary.append ("<tr><th>Risk</th>");
			Vector vector	= new Vector();

			// Every row builds a fresh enumeration over branches[0]'s keys, so each row's columns
			// come out in the same order as these headers.
			SortedEnumeration kenum = new SortedEnumeration(branches[0].keys());
			while (kenum.hasMoreElements ())
			{
				String key	= (String)kenum.nextElement();
				vector.add(key);
				// "Blank" shows as "-"; other keys show as the acronym of the key with "Branch"
				// removed, so "North West Branch" gives "NW".
				summary.append ("<th>" + ("Blank".equals(key) ? "-" : acronym (Util.replaceString(key, "Branch", ""))) + "</th>");
			}

            // The euro sign is used when ESARISKMGR or USEEURO is set.
            String currency = "$";
            if ((globalProps.get("ESARISKMGR") != null) ||
                    (globalProps.get("USEEURO") != null))
                currency = "\u20ac";
			summary.append ("<th>Total</th><th style='text-align: right; white-space: nowrap;'>Risk Cost<br>&Sigma; EMV("+currency+"M)</th></tr>");

            // The band links filter field 5's score at 12 for red, 5 and 12 for yellow and 5 for
            // green, matching the 12 and 5 cut-offs used for the band index.
            String filter0 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1"
                                    + "&mCustomUF5_Score_Op=5&mCustomUF5_Score=12";

			// riskColor is fed products that land in each band (13, 5 and 1), so the row colours
			// match the matrix.
			summary.append ("<tr style='background-color:" + riskColor(3, 4, 13) + ";'><td>Red</td>");
			SortedEnumeration benum = new SortedEnumeration(branches[0].keys());
			while (benum.hasMoreElements ())
			{
				String key	= (String)benum.nextElement();
				summary.append ("<td><a style=\"color:black;\" href=\"" + filter0 + "&" + branch(key) + "\">" + ((Double)branches[0].get (key)).intValue()  + "</a></td>");
			}
			// The cost is shown in millions: divided exactly, then passed through double before
			// formatMillions.
			String num	= UserField.formatMillions (req, (new BigDecimal(colorCost [0].divide (millions).doubleValue())).toPlainString());

			summary.append ("<td><a style=\"color:black;\" href=\"" +  filter0 + "\">" + colorCount[0] + "</a></td><td style='text-align: right;'>"+ num + "</td></tr>");


            String filter1 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1"
                                    + "&mCustomUF5_Score_Op=4&mCustomUF5_Score=5&mCustomUF5_Score_AndOr=1&mCustomUF5_Score_2Op=2&mCustomUF5_Score_2=12";

			summary.append ("<tr style='background-color:" + riskColor(1, 5, 5) + ";'><td>Yellow</td>");
			benum = new SortedEnumeration(branches[0].keys());
			while (benum.hasMoreElements ())
			{
				String key	= (String)benum.nextElement();
				summary.append ("<td><a style=\"color:black;\" href=\"" + filter1 + "&" + branch(key) + "\">" + ((Double)branches[1].get(key)).intValue() + "</a></td>");
			}

			num	= UserField.formatMillions (req, (new BigDecimal (colorCost[1].divide (millions).doubleValue())).toPlainString());
			summary.append ("<td><a style=\"color:black;\" href=\"" + filter1 + "\">" + colorCount[1] + "</a></td><td style='text-align: right;'>"+ num + "</td></tr>");

            String filter2 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1"
                                    + "&mCustomUF5_Score_Op=1&mCustomUF5_Score=5";

			summary.append ("<tr style='background-color:" + riskColor(1, 1, 1) + ";'><td>Green</td>");
			benum = new SortedEnumeration(branches[0].keys());
			while (benum.hasMoreElements ())
			{
				String key	= (String)benum.nextElement();
				summary.append ("<td><a style=\"color:black;\" href=\"" + filter2 + "&" + branch(key) + "\">" + ((Double)branches[2].get(key)).intValue() + "</a></td>");
			}
			num	= UserField.formatMillions (req, (new BigDecimal (colorCost[2].divide (millions).doubleValue())).toPlainString());
			summary.append ("<td><a style=\"color:black;\" href=\"" + filter2 + "\">" + colorCount[2] + "</a></td><td style='text-align: right;'>"+ num + "</td></tr>");

			// Grand total cost across all three bands.
			BigDecimal bd	= colorCost[0].add (colorCost[1]).add (colorCost[2]);

			summary.append ("<tr><td>Total</td>");
			benum = new SortedEnumeration(branches[0].keys());
			while (benum.hasMoreElements ())
			{
				String key	= (String)benum.nextElement();
				// Each branch's total is the sum of its three band counts and links to a filter on
				// the branch alone.
				summary.append ("<td><a style=\"color:black;\" href=\"" + "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" + branch(key) + "\">" + (((Double)branches[0].get(key)).intValue() + ((Double)branches[1].get(key)).intValue() + ((Double)branches[2].get(key)).intValue())  + "</a></td>");
			}

			num	= UserField.formatMillions (req, (new BigDecimal (bd.divide(millions).doubleValue())).toPlainString());
			summary.append ("<td>" + (colorCount[0] + colorCount[1] + colorCount[2]) + "</td><td style='text-align: right;'>" + num + "</td></tr>");
			summary.append ("</table>");

			buf.append (summary);
		}
		else
			req.mCurrent.put ("ADDRISKSUMMARYTODASHBOARD", " ");

		buf.append ("</td></tr></table>");

		// "ONLY" returns the summary buffer, which is empty when the summary branch above did not
		// run.
		if ("ONLY".equals(req.mCurrent.get("RiskSummary")))
		{
			return summary.toString();
		}

		return buf.toString();
	}

    /**
     * Shared by all instances. An empty array means impact comes from the single IMPACTFIELD.
     */
    public static int[] impactDomains = new int[0];

    public static void setupFields(int contextId)
    {
        // Each key that parses replaces the shared id. A bad value is logged and the previous id
        // kept.
        Properties props = ContextManager.getGlobalProperties(contextId);
        if (props.get("PROBABILITYFIELD") != null)
        {
            try
            {
                PROBABILITYFIELD = Integer.parseInt((String) props.get("PROBABILITYFIELD"));
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        if (props.get("IMPACTFIELD") != null)
        {
            try
            {
                IMPACTFIELD = Integer.parseInt((String) props.get("IMPACTFIELD"));
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        if (props.get("PROBABILITYSCOREFIELD") != null)
        {
            try
            {
                PROBABILITYSCOREFIELD = Integer.parseInt((String) props.get("PROBABILITYSCOREFIELD"));
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        if (props.get("IMPACTSCOREFIELD") != null)
        {
            try
            {
                IMPACTSCOREFIELD = Integer.parseInt((String) props.get("IMPACTSCOREFIELD"));
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        if (props.get("RISKCOSTFIELD") != null)
        {
            try
            {
                RISKCOSTFIELD = Integer.parseInt((String) props.get("RISKCOSTFIELD"));
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        if (props.get("RISKBRANCHFIELD") != null)
        {
            try
            {
                RISKBRANCHFIELD	= Integer.parseInt((String) props.get("RISKBRANCHFIELD"));
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

		Properties globalProps = ContextManager.getGlobalProperties (0);
        // The OLRT flag is read from global context 0, not from contextId, and installs a fixed
        // three-domain list; RISKDEMO replaces its first entry.
        if ("1".equals (globalProps.get ("OLRT")))
        {
            impactDomains = new int[3];
            impactDomains[0] = 28;
            impactDomains[1] = 23;
            impactDomains[2] = 24;

            if ("1".equals (globalProps.get("RISKDEMO")))
				impactDomains [0] = 22;
        } // OLRT = 1

        // RISKDOMAINFIELDS from this context overrides any OLRT list. A parse error resets the
        // array to empty, so impact falls back to the single impact field.
        String fields = (String) props.get("RISKDOMAINFIELDS");
        if ((fields != null) && (fields.length() > 0))
        {
            try
            {
                Vector vec         = Util.string2Vector(fields, ",");
                impactDomains      = new int[vec.size()];
                for (int i = 0; i < vec.size(); i++)
                {
                     impactDomains[i] = Integer.parseInt((String) vec.elementAt(i));
                } // for all domains
            }
            catch (Exception ex)
            {
                impactDomains = new int[0];
                ExceptionHandler.handleException(ex);
            }
        }
    }
}
