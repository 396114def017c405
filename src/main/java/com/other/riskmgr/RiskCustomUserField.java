/*
 * Derives probability, impact and risk values for a bug from other user fields, and renders
 * risk-matrix summaries for a list of bugs. Static field ids and the impact-domain list are set by
 * setupFields, which the constructor calls, so every instance and the static table builders share
 * whatever the most recent call read. getScore is the core calculation, and the display, sort and
 * filter hooks mostly build on it. Which value a field shows is chosen by its mCustomClassFormula
 * code. generateRiskMatrixTable buckets bugs into a 5x5 matrix with red, yellow, green and TBD
 * totals, and hands off to generateComplexRiskMatrixTable when branch breakdown or preset flags
 * are set.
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

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class RiskCustomUserField extends CustomUserField {
	
	/**
	 * Bug field ids read by the calculations and matrix builders. They are static, so setupFields
	 * overwrites them for every instance at once. The cost and branch ids stay 0 unless
	 * configured, and the builders use cost and branch data only when bm.getField returns a field
	 * for those ids.
	 */
	public static int PROBABILITYFIELD = 1;
	public static int IMPACTFIELD = 2;
	public static int PROBABILITYSCOREFIELD = 3;
	public static int IMPACTSCOREFIELD = 4;
	public static int RISKSCOREFIELD = 5;
	public static int RISKCOSTFIELD = 0;
	public static int RISKBRANCHFIELD = 0;
	// the score taken when a probability or impact is not set, as in getScore
	public static int defaultScore = 1;
	
	/**
	 * Codes compared with mCustomClassFormula to choose what this field shows. Codes 1 to 3 are
	 * getScore modes; codes 4 to 8 select the index, range, impact text, domain list and
	 * percentage helpers.
	 */
	public static Integer PROBABILITY = new Integer(1);
	public static Integer IMPACT = new Integer(2);
	public static Integer RISK = new Integer(3);
	public static Integer RISKINDEX = new Integer(4);
	public static Integer RISKPROBABILITYRANGE = new Integer(5);
	public static Integer IMPACTTEXT = new Integer(6);
	public static Integer RISKDOMAINS = new Integer(7);
	public static Integer RISKPROBABILITYVALUE = new Integer(8);
	
	/**
	 * Key into mTitles and mFilterName. Its filter name, Score, forms request parameters such as
	 * mCustomUF<id>_Score.
	 */
	public static Integer SCORE = new Integer(1);
	@Override
	public void setupTitles() {
	    mTitles.put(SCORE, "Unused");
		mFilterName.put(SCORE, "Score");
	}
	/**
	 * Reloads the static field ids and impact domains from this field's context on each
	 * construction, so the last field created decides them for all instances.
	 */
	public RiskCustomUserField(UserField uf)
	{
		super(uf, "Risk");
		me = uf;
		int contextId = uf.mContextId;
		setupFields(contextId);
		ContextManager.getGlobalProperties(0);
	}
	@Override
	public String customQuickFormat(Request req, Object val, UserProfile up) {
		return customQuickFormat(mTitles,req,val,up);
	}

    /**
     * Works out probability, impact or their product for bs, selected by v (PROBABILITY, IMPACT or
     * RISK); any other code gives 0. Both values start at 1, so unset or blank fields count as 1,
     * and the field never reads itself as input. With impact domains configured, impact is the
     * largest domain score, each read from the Impact entry of a Hashtable value or from a plain
     * string. Example: domains holding "3", blank and "5", with probability "2", give impact 5 and
     * risk 10.
     */
    public int getScore(BugStruct bs, Integer v)
    {
        int prob = 1;
        int impact = 1;
        try {
            String str = null;
            
            if (me.mId != PROBABILITYFIELD)
            {
                str = (String)bs.getUserField(PROBABILITYFIELD);
                if (str != null && str.length() > 0) prob = Integer.parseInt(str);
            }
            if (impactDomains.length == 0)
            {
                if (me.mId != IMPACTFIELD)
                {
                    str = (String)bs.getUserField(IMPACTFIELD);
                    if (str != null && str.length() > 0) impact = Integer.parseInt(str);
                }
            }
            else
            {
                for (int i = 0; i < impactDomains.length; i++)
                {
                    // A domain that is blank or fails to parse scores 0, which never beats the
                    // starting impact of 1.
                    int score = 0;
                    Object obj = bs.getUserField(impactDomains[i]);
                    if (obj instanceof Hashtable) str = (String)((Hashtable)obj).get("Impact");
                    else str = (String)bs.getUserField(impactDomains[i]);
                    try {
                        if (str != null && str.trim().length() > 0)
                            score = Integer.parseInt(str);
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                    if (score > impact)
                        impact = score;
                }
            }
        } catch (Exception ex) {
            // A parse failure on probability or on the single impact field lands here and leaves
            // the values not yet read at 1. For example, a non-numeric probability also skips the
            // impact read.
            ExceptionHandler.handleException(ex);
        }
        // Calculate score for given field
        if (v.equals(PROBABILITY)) return prob;
        if (v.equals(IMPACT)) return impact;
        if (v.equals(RISK)) return prob * impact;
        return 0;
    }
    // Risk index codes ordered from highest to lowest severity
    public String [] IndexScoreOrder = { "5E", "4E", "5D", "3E", "4D", "5C", "3D", "2E", "4C", "5B", "3C", "2D", "4B", "1E", "3B", "2C", "5A", "4A", "1D", "2B", "3A", "1C", "2A", "1B", "1A" };
    
    /**
     * Ranks bs by its position in IndexScoreOrder, counting down from 25. "5E" scores 25, "5C" at
     * position 5 scores 20, and "1A" scores 1. An index not in the table also scores 1, so it
     * sorts with the lowest.
     */
    public int getRiskIndexScore(BugStruct bs)
    {
        String index = getRiskIndex(bs);
        for (int i = 0; i < IndexScoreOrder.length; i++)
            if (index.equals(IndexScoreOrder[i]))
                return (IndexScoreOrder.length - i);
        return 1;
    }
    
	/**
	 * Orders two bugs ascending, returning only -1, 0 or 1. When the global ESARISKMGR property is
	 * set, the order comes from the risk index rank. Otherwise it comes from getScore with this
	 * field's formula code, so codes above 3 make every pair compare equal at 0.
	 */
	@Override
	public int customCompare(BugStruct bs1, BugStruct bs2, double sortType) {
        int score1 = 0;
        int score2 = 0;
        Properties props = ContextManager.getGlobalProperties(0);
        if (props.get("ESARISKMGR") != null)
        {
            score1 = getRiskIndexScore(bs1);
            score2 = getRiskIndexScore(bs2);
        }
        else
        {
            score1 = getScore(bs1,new Integer(me.mCustomClassFormula));
            score2 = getScore(bs2,new Integer(me.mCustomClassFormula));
        }
        if (score1 < score2) return -1;
        if (score1 == score2) return 0;
        return 1;
    }
    
    /**
     * Keeps bs only when its score, as a decimal string, is among the values listed under
     * INTERNALV:Score in this field's filter hash. When no list is stored, the score must equal
     * the single Score value instead. When neither is present the vector is empty and every bug
     * fails.
     */
    public boolean BADcustomBugPass(Request req, Object bsValObj, FilterStruct fs,	BugStruct bs) 
    {
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
		
		String score = "" + getScore(bs,new Integer(me.mCustomClassFormula));
		Vector v = (Vector)cusHash.get("INTERNALV:" + (String)mFilterName.get(SCORE));
		
		if (v == null) { v = new Vector(); 
			if (cusHash.get((String)mFilterName.get(SCORE)) != null) v.addElement(cusHash.get((String)mFilterName.get(SCORE))); }
		if (v != null) { 
			if (!v.contains(score)) return false;
		}

		return true;
    }
	/**
	 * For formula codes 4 and 5, the bug's stored value must equal the filter's Score value
	 * exactly, and a missing Score value lets every bug pass. Other codes compare the computed
	 * score by passing the filter hash and the Score key to checkComplexNum.
	 */
	@Override
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs,	BugStruct bs) 
	{
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
		
		if (me.mCustomClassFormula.equals("4"))
		{
			if (cusHash.get((String)mFilterName.get(SCORE)) != null)
			{
				if (! bsValObj.equals(cusHash.get((String)mFilterName.get(SCORE)))) return false;
			}
		}
		else if (me.mCustomClassFormula.equals("5"))
		{
			if (cusHash.get((String)mFilterName.get(SCORE)) != null)
			{
				if (! bsValObj.equals(cusHash.get((String)mFilterName.get(SCORE)))) return false;
			}
		}
		else
		{
    		Double d = new Double(getScore(bs,new Integer(me.mCustomClassFormula)));
			if (!checkComplexNum(cusHash, (String)mFilterName.get(SCORE), d)) return false;
		}

		return true;
	}
	@Override
	public String customColumnHeading(UserProfile up, int id) {
		return me.mName;
	}
	/**
	 * Dispatches on the formula code like customFormatting but returns plain text. Codes 4 to 8
	 * use their helpers; any other code is parsed as a getScore mode, so codes 1 to 3 give a
	 * number and other numeric codes give "0".
	 */
	@Override
	public String customColumnValue(Request req, Object valO, int id, BugStruct bs) {
        if (me.mCustomClassFormula.equals(RISKINDEX.toString())) return getRiskIndex(bs);
        if (me.mCustomClassFormula.equals(RISKPROBABILITYRANGE.toString())) return getProbabilityRange(bs);
        if (me.mCustomClassFormula.equals(IMPACTTEXT.toString())) return getImpactText(bs);
        if (me.mCustomClassFormula.equals(RISKDOMAINS.toString())) return getRiskDomains(bs);
        if (me.mCustomClassFormula.equals(RISKPROBABILITYVALUE.toString())) return "" + getProbabilityValue(bs);
		return "" + getScore(bs,Integer.valueOf(me.mCustomClassFormula));
	}
	/**
	 * Writes one filter-form row whose operator controls getFilterOps builds from the name
	 * mCustomUF<id>_Score. customSetupFilterValues and customSetUserFieldOps fill in the same
	 * names.
	 */
	@Override
    public void customForFilter(Request req, boolean readonly, boolean newBug,	Object val, int span, String fieldPrefix, 
	        UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb,
			StringBuffer sbTextOnly) {
		new Integer(me.mCustomClassFormula);
		
		sb.append("<tr id=\"customRow" + me.mId + ".1\">");
		sb.append("<td class=fitlabel><!-- options --></td>");
		sb.append("<td class=fitlabel>" + me.mName + ":</td>");
		String internal = "mCustomUF" + me.mId + "_" + (String)mFilterName.get(SCORE);
		sb.append(UserField.getFilterOps(internal));
		sb.append("</tr>");
	}
	/**
	 * Copies a saved Score filter back into req.mCurrent so the form shows it again. The value
	 * goes under its plain name, and the chosen operator becomes a key with the operator number
	 * appended, set to "selected". Example: field 7 with Score 5 and Score_Op 4 puts
	 * mCustomUF7_Score=5 and mCustomUF7_Score_Op4=selected. The second clause is copied only when
	 * Score_2 is non-empty, and formula code 4 is skipped entirely.
	 */
	@Override
	public void customSetupFilterValues(Request req, FilterStruct fs,
			UserProfile up) {
		if (!me.mCustomClassFormula.equals("4"))
		{
			Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
			String internal = "mCustomUF" + me.mId;
	        
				String key = (String)mFilterName.get(SCORE);
				if (cusHash.get(key) != null) 
				{
					req.mCurrent.put(internal+"_"+key,cusHash.get(key));
					req.mCurrent.put(internal+"_"+key+"_Op" + cusHash.get(key+"_Op"),"selected");
					String val2 = (String)cusHash.get(key+"_2");
					if (val2 != null && val2.length() > 0)
					{
						req.mCurrent.put(internal+"_"+key+"_AndOr" + cusHash.get(key+"_AndOr"),"selected");
						req.mCurrent.put(internal+"_"+key+"_2",cusHash.get(key+"_2"));
						req.mCurrent.put(internal+"_"+key+"_2Op" + cusHash.get(key+"_2Op"),"selected");
					}
				}
		}
	}
	/**
	 * Preselects operator 3 for both clauses and AndOr 1, using the same key-plus-number scheme as
	 * customSetupFilterValues.
	 */
	@Override
	public void customSetUserFieldOps(Request req, FilterStruct fs) 
	{
			String internal = "mCustomUF" + me.mId;
			String key = (String)mFilterName.get(SCORE);
			req.mCurrent.put(internal+"_"+key +"_Op" + 3,"selected");
			req.mCurrent.put(internal+"_"+key +"_2Op" + 3, "selected");
			req.mCurrent.put(internal+"_"+key +"_AndOr" + 1,"selected");
	}
	/**
	 * The filter link for the bugs whose risk score (custom field fieldId) is in color band c of
	 * the risk matrix; the band after the last color is the risks with no score.
	 */
	public static String getPartitionFilter(Request req, int c, int fieldId)
	{
		int [] low = RiskMatrixColor.initializeRiskColors(ContextManager.getBugManager(req).mContextId).lowScores;
		String score = "&mCustomUF" + fieldId + "_Score";
		String filter = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1";
		if (req.mCurrent.get("RepDDSD_id") != null)
			filter += "&RepDDSD_id=" + URLEncoder.encode(req.mCurrent.get("RepDDSD_id").toString());
		if (c >= low.length)
			return filter + score + "_Op=1" + score + "=1";
		// Band c takes low[c] as its lower bound, and bands after the first also get a second
		// clause ending one below the previous band's lower bound. Example: with lowScores {13, 5,
		// 1}, c = 1 gives Score=5 and Score_2=12, while c = 0 has no upper clause.
		filter += score + "_Op=4" + score + "=" + low[c];
		if (c > 0)
			filter += score + "_AndOr=1" + score + "_2Op=2" + score + "_2=" + (low[c - 1] - 1);
		return filter;
	}

	/**
	 * Maps a risk product to a colour: above 12 is red, 5 to 12 is yellow, and lower is darkgreen.
	 * With ESARISKMGR set, a product of exactly 4 is also yellow unless it comes from 2 x 2, so 1
	 * x 4 and 4 x 1 turn yellow while 2 x 2 stays green.
	 */
	public static String riskColor(int prob, int impact, int risk)
    {
        if (risk > 12) return "red";
        if (risk >= 5) return "yellow";
        Properties props = ContextManager.getGlobalProperties(0);
        if (props.get("ESARISKMGR") != null && risk >= 4 && (prob != 2 || impact != 2)) return "yellow";
            
        return "darkgreen";
    }
	@Override
	public boolean isCalculatedField() {
		return true;
	}
	
	/**
	 * Renders the read-only cell for the formula code. Codes up to 3 show the getScore value, and
	 * only the risk product is tinted with riskColor. Codes 4 to 8 show their helper's text, with
	 * a percent sign after the probability value, and any other code appends nothing.
	 */
	@Override
	 public void customFormatting(Request req, BugStruct bs, boolean mandatory,	boolean readonly, boolean newBug, 
	    		boolean forFilter, Object val, int span, String fieldPrefix, 
					UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb,
					StringBuffer sbTextOnly)
		{
		    String color = "";
		    int type = new Integer(me.mCustomClassFormula);
			if (type <= RISK.intValue()) {
			    if (RISK.equals(type))
			    {
	                int prob = getScore(bs, PROBABILITY);
	                int impact = getScore(bs, IMPACT);
	                int risk = getScore(bs, RISK);
	                color = " style=\"background-color: " + riskColor(prob,impact,risk) + ";\"";
			    }
			    int score = getScore(bs, Integer.valueOf(me.mCustomClassFormula));
                sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in" + color + " id=field" + me.mId + " name=field" + me.mId + ">" + score + "&nbsp;</DIV></td>");
			} else if (type == RISKINDEX.intValue()) {
	                sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getRiskIndex(bs) + "&nbsp;</DIV></td>");
			} else if (type == RISKPROBABILITYRANGE.intValue()) {
                    sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getProbabilityRange(bs) + "&nbsp;</DIV></td>");
		    } else if (type == RISKPROBABILITYVALUE.intValue()) {
                    sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getProbabilityValue(bs) + "%&nbsp;</DIV></td>");
                } else if (type == IMPACTTEXT.intValue()) {
                    sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getImpactText(bs) + "&nbsp;</DIV></td>");
                } else if (type == RISKDOMAINS.intValue()) {
                       sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + getRiskDomains(bs) + "&nbsp;</DIV></td>");
                } 
		 }

    /**
     * Letters for probability 1 to 5. getRiskIndex writes the impact and then the letter, so
     * impact 4 with probability 2 gives "4B". The probability must stay within 1 to 5 to index
     * this array.
     */
    public static String[] probIndex = { "A", "B", "C", "D", "E" };
    
    public String getRiskIndex(BugStruct bs)
    {
        int prob = getScore(bs, PROBABILITY);
        int impact = getScore(bs, IMPACT);
        return impact + probIndex[prob-1];
    }
    
    /**
     * Parallel to probability scores 1 to 5. Score 3 shows "30-50%" in getProbabilityRange and 50
     * in getProbabilityValue.
     */
    String [] probRange = { "<10%", "10-30%", "30-50%", "50-70%", ">70%" };
    int [] probValues = { 10, 30, 50, 70, 90 };

    public String getProbabilityRange(BugStruct bs)
    {
        int prob = getScore(bs, PROBABILITY);
        return probRange[prob-1];
    }
    
    public int getProbabilityValue(BugStruct bs)
    {
        int prob = getScore(bs, PROBABILITY);
        return probValues[prob-1];
    }    

    
    /**
     * Uses the impact score itself as the index into ImpactSelectCustomUserField.options, without
     * subtracting 1 as the probability helpers do.
     */
    public String getImpactText(BugStruct bs)
    {
        int impact = getScore(bs, IMPACT);
        return ImpactSelectCustomUserField.options[impact];
    }
    
    /**
     * Lists, comma-separated and in impactDomains order, the first letter of the name of each
     * domain field whose score on bs is positive. Values are read the same way as in getScore, so
     * a domain that is 0, blank or unparsable is left out. With no domains configured the result
     * is empty.
     */
    public String getRiskDomains(BugStruct bs)
    {
        String ret = "";
        for (int i = 0; i < impactDomains.length; i++)
        {
            int score = 0;
            String str = "";
            Object obj = bs.getUserField(impactDomains[i]);
            if (obj instanceof Hashtable) str = (String)((Hashtable)obj).get("Impact");
            else str = (String)bs.getUserField(impactDomains[i]);
            try {
                if (str != null && str.trim().length() > 0)
                    score = Integer.parseInt(str);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            if (score > 0)
            {
                if (ret.length() > 0) ret += ",";
                UserField uf = ContextManager.getBugManager(bs.mContextId).getField(impactDomains[i]);
                ret += uf.mName.substring(0,1);
            }
        }
        return ret;
    }
	    
	    // Builds the filter query parameter for a branch value
	    public static String branch(String key)
	    {
	        String ret = "";
            // Blank is the placeholder the complex matrix uses for bugs with no branch value, and
            // it becomes mSp-field<id+100>=Null. Any other key becomes field<id>=<key>,
            // URL-encoded, so id 30 with "North Branch" gives field30=North+Branch.
            if ("Blank".equals(key)) return "mSp-field" + (RISKBRANCHFIELD + 100) + "=Null";
            else ret += "field";
	        ret += RISKBRANCHFIELD + "=" + URLEncoder.encode(key);
	        return ret;
	    }
	/**
	 * Takes the first character of each whitespace-separated word when it is a letter, so "North
	 * Sea 2" gives "NS". An empty or blank input gives an empty string.
	 */
	public static String acronym(String in) {
		String out = new String();
		StringTokenizer st = new StringTokenizer(in);
		while (st.hasMoreElements()) {
			String item = (String) st.nextElement();
			if (item.length() > 0) {
				char c = item.charAt(0);
				if (Character.isLetter(c))
					out += c;
			}
		}
		return out;
	}
	static BigDecimal hundthou = new BigDecimal(100000);
	/**
	 * Truncates toward zero to a multiple of 100000: 1234567 becomes 1200000, and -150000 becomes
	 * -100000. Dividing by a power of ten always terminates, so divide cannot throw here.
	 */
	public static BigDecimal roundHundThou(BigDecimal bd) {
		bd = new BigDecimal(bd.divide(hundthou).intValue());
		bd = bd.multiply(hundthou);
		return bd;
	}
	/**
	 * Also the divisor that turns summed costs into millions for the summary tables.
	 */
	static BigDecimal millions = new BigDecimal(1000000);
	/**
	 * Same truncation as roundHundThou, at the millions: 2999999 becomes 2000000.
	 */
	public static BigDecimal roundMillions(BigDecimal bd) {
		bd = new BigDecimal(bd.divide(millions).intValue());
		bd = bd.multiply(millions);
		return bd;
	}
	/**
	 * Counts bugs into a 5 x 5 likelihood-by-impact matrix from the probability and impact score
	 * fields. When a cost field exists, it also sums cost and counts per red, yellow and green
	 * band and per branch value. It emits the matrix, plus a summary table with one column per
	 * branch when RiskSummary is set.
	 */
	public static String generateComplexRiskMatrixTable(Request req, Vector buglist)
	{
        int [][] matrix = new int[5][5];

        BugManager bm = ContextManager.getBugManager(req);
        UserField probUf = bm.getField(PROBABILITYSCOREFIELD);
        UserField impactUf = bm.getField(IMPACTSCOREFIELD);
        UserField riskScoreUf = bm.getField(RISKSCOREFIELD);
        UserField riskCostUf = bm.getField(RISKCOSTFIELD);
        UserField riskBranchUf = bm.getField(RISKBRANCHFIELD);
        
        int[] colorCount = new int[3];
        BigDecimal[] colorCost = new BigDecimal[3];
        colorCost[0] = new BigDecimal(0);
        colorCost[1] = new BigDecimal(0);
        colorCost[2] = new BigDecimal(0);
        Hashtable []branches = { new Hashtable(), new Hashtable(), new Hashtable() };
        
        for (int idx = 0; idx < buglist.size(); idx++) {
            BugStruct bs = (BugStruct)buglist.elementAt(idx);
            try {
                    // Scores come from the score fields' column values. A parse failure, or a
                    // score above 5, throws, and the outer catch then drops the bug from every
                    // count.
                    int prob = Integer.parseInt(probUf.customColumnValue(req, null, PROBABILITYSCOREFIELD, bs));
                    int impact = Integer.parseInt(impactUf.customColumnValue(req, null, IMPACTSCOREFIELD, bs));
                    // Zero or negative scores are clamped into the lowest row and column rather
                    // than skipped.
                    if (prob < 1) prob = 1;
                    if (impact < 1) impact = 1;
                    matrix[prob-1][impact-1]++;
                    if (riskCostUf != null)
                    {
	                   int score = prob * impact;
	                   // Band index from the product: above 12 is 0 (red), 5 to 12 is 1 (yellow),
	                   // and anything lower is 2 (green).
	                   int index = (score > 12 ? 0 : (score >= 5 ? 1 : 2));
	                   String str = riskCostUf.customColumnValue(req, null, RISKCOSTFIELD, bs);
	                   if (str != null)
	                   {
	                       try {
		                       str = Util.convertNumberFromLocale(str);
		                       str = Util.removeNonNumeric(str);
		                       BigDecimal bd = new BigDecimal(str);
		                       // Band counts include only bugs whose cost parses, so the summary
		                       // totals can be lower than the number of bugs in the matrix.
		                       colorCount[index]++;
		                       colorCost[index] = bd.add(colorCost[index]);
		                       if (riskBranchUf != null)
		                       {
    	                           String branch = (String)bs.getUserField(RISKBRANCHFIELD);
    	                           // Bugs with no branch are grouped under Blank, which the header
    	                           // shows as - and branch() turns into a Null filter parameter.
    	                           if (branch == null) branch = "Blank";
    	    	                   // Adding 0 to every band before adding 1 to the bug's own band
    	    	                   // keeps the three tables' keys in step. The summary rows read
    	    	                   // all three bands for every key taken from branches[0].
    	    	                   Util.totalIncrement(branches[0],branch,0.0);
    	    	                   Util.totalIncrement(branches[1],branch,0.0);
    	    	                   Util.totalIncrement(branches[2],branch,0.0);
    	    	                   Util.totalIncrement(branches[index],branch,1.0);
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

        String padding = "20";
        String verticalCss = "";
        String tableWidth = "";
        String tableStyle = "xborder: 1px solid black;";
        // On the dashboard list page the tables are made compact and stretched to full width.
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
        
        if ("YES".equals(req.mCurrent.get("RiskSummary")))
        {
            matrixTable.append("<br><br>");
            matrixTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskMatrix>:</strong></span><p>\n");
        }
        
        String labelfont = "1";
        Properties props = ContextManager.getGlobalProperties(0);
        if ("1".equals(props.get("RISKDEMO")) || "1".equals(props.get("OLRT"))) labelfont = "1.2";
        matrixTable.append("<style>table.riskMatrix { border: 2px solid black; padding:20px; background-color:#fafafa; } ");
        matrixTable.append("       .riskMatrix td {  font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; } ");
        matrixTable.append("       .riskMatrix a { font-size: 1em; xtext-decoration: none; padding:0px;}");
        matrixTable.append("</style>");
        
        matrixTable.append("<table class=riskMatrix cellspacing=0 cellpadding=" + padding + " style=\"border-collapse: separate;" + tableWidth + "\">\n");
        // Rows run from likelihood 5 down to 1, so the highest likelihood is on top. Each
        // non-empty cell links to a filter on both score fields, using operator 3 and that cell's
        // two values.
        for (int p = 5; p > 0; p--) {
            matrixTable.append("<tr>");
            if (p == 5) 
            {
                matrixTable.append("<td rowspan='5' style='" + verticalCss + "valign: middle;'><b><SUB sRiskLikelihood></b></td>");
            }
            matrixTable.append("<td style=\"text-align:center; border-right: 1px solid black;\"><SUB sRiskProbString" + p + "></td>");
            for (int i = 1; i <= 5; i++) {
                int score = p * i;
                String text = "0";
                if (matrix[p-1][i-1] > 0) {
                    text = "<a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1" +
                             "&mCustomUF" + probUf.mId + "_Score_Op=3&mCustomUF" + probUf.mId + "_Score=" + p + 
                             "&mCustomUF" + impactUf.mId + "_Score_Op=3&mCustomUF" + impactUf.mId + "_Score=" + i + "\">" + matrix[p-1][i-1] + "</a>";
                }
                // The colour depends only on the cell's position, not its count, so empty cells
                // are coloured too.
                matrixTable.append("<td style=\"color: black; text-align:center; background-color: " + riskColor(p,i,score) + "; border-top: 1px solid black; border-right: 1px solid black;\">" + text + "</td>");
            }
            matrixTable.append("</tr>");
        }
        matrixTable.append("<tr><td colspan=2>&nbsp;</td>");
        for (int i = 0; i < 5; i++)
        {
            matrixTable.append("<td style=\"text-align:center; border-top: 1px solid black;\"><SUB sRiskImpactString" + (i+1) + "></td>");
        }
        matrixTable.append("</tr>");
        matrixTable.append("<tr><td colspan=2>&nbsp;</td><td colspan=5 align=center><b><SUB sRiskImpact></b></td></tr>");
        matrixTable.append("</table>"); 
        
        // The summary needs both a cost field and a RiskSummary value. Otherwise
        // ADDRISKSUMMARYTODASHBOARD is set on the request instead.
        if (riskCostUf != null && req.mCurrent.get("RiskSummary") != null)
        {
            matrixTable.append("</td><td align=center valign=top>");
            
            if ("YES".equals(req.mCurrent.get("RiskSummary")))
            {
                summaryTable.append("<br><br>");
                summaryTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskSummary>:</strong></span><p>\n");
            }
            
            summaryTable.append("<style>table.riskTotals { width: 100%; border: 2px solid black; padding:20px; border-collapse: separate; background-color:#fafafa}");
            summaryTable.append("      .riskTotals td, .riskTotals th { font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; }");
            summaryTable.append("      .riskTotals a { font-size: 1em; }");
            summaryTable.append("      .riskNotes  { color: black; font-size: 10px; font-weight:bold; text-align:center; }");
            summaryTable.append("</style>"); 
            summaryTable.append("<table class=riskTotals cellspacing=0 cellpadding=0>\n");
            // A global flag switches the header caption from Branch to Risk Cost.
            if ("1".equals(props.get("CardiganGroup"))) summaryTable.append("<tr><td colspan=50>Risk Cost</td>");
            else 
            	summaryTable.append("<tr><td colspan=50>Branch</td>");
            summaryTable.append("<tr><th>Risk</th>");
            Vector branchKeys = new Vector();
            // Branch columns come from the sorted keys of branches[0]. The zero entries added
            // earlier make the same keys exist in all three bands.
            SortedEnumeration e = new SortedEnumeration(branches[0].keys());
            while (e.hasMoreElements())
            {
                String key = (String)e.nextElement();
                branchKeys.add(key);
                // Headers abbreviate each branch name after Util.replaceString removes the word
                // Branch from it.
                summaryTable.append("<th>" + ("Blank".equals(key) ? "-" : acronym(Util.replaceString(key,"Branch",""))) + "</th>");
            }
            String currency = "$";
        		if (props.get("ESARISKMGR") != null || props.get("USEEURO") != null) currency = "\u20AC";
            summaryTable.append("<th>Total</th><th style='text-align: right; white-space: nowrap;'>Risk Cost<br>&Sigma; EMV(" + currency + "M)</th></tr>");

            // Red
            String filter0 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" +
                     "mCustomUF" + riskScoreUf.mId + "_Score_Op=5&mCustomUF" + riskScoreUf.mId + "_Score=12";
            // riskColor(3,4,13) is called only to get the red colour name for this row; the yellow
            // and green rows use fixed triples the same way.
            summaryTable.append("<tr style='background-color:" + riskColor(3,4,13) + ";'><td>Red</td>");
            SortedEnumeration redKeys = new SortedEnumeration(branches[0].keys());
            while (redKeys.hasMoreElements())
            {
                String key = (String)redKeys.nextElement();
                summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter0 + "&" + branch(key) + "\">" + ((Double)branches[0].get(key)).intValue() + "</a></td>");
            }
            // Costs are divided by a million and shown through formatMillions, so a total of
            // 2500000 is passed as 2.5.
            String num = UserField.formatMillions(req, (new BigDecimal(colorCost[0].divide(millions).doubleValue())).toPlainString());
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter0 + "\">" + colorCount[0] + "</a></td><td style='text-align: right;'>" + num + 
                      "</td></tr>");

            // Yellow
            String filter1 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" +
                    "mCustomUF" + riskScoreUf.mId + "_Score_Op=4&mCustomUF" + riskScoreUf.mId + "_Score=5&" + 
                    "mCustomUF" + riskScoreUf.mId + "_Score_AndOr=1&mCustomUF" + riskScoreUf.mId + "_Score_2Op=2&mCustomUF" + riskScoreUf.mId + "_Score_2=12";
            summaryTable.append("<tr style='background-color:" + riskColor(1,5,5) + ";'><td>Yellow</td>");
            SortedEnumeration yellowKeys = new SortedEnumeration(branches[0].keys());
            while (yellowKeys.hasMoreElements())
            {
                String key = (String)yellowKeys.nextElement();
                summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter1 + "&" + branch(key) + "\">" + ((Double)branches[1].get(key)).intValue() + "</a></td>");
            }
            num = UserField.formatMillions(req, (new BigDecimal(colorCost[1].divide(millions).doubleValue())).toPlainString());
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter1 + "\">" + colorCount[1] + "</a></td><td style='text-align: right;'>" + num +
                              "</td></tr>");
            
            // Green
            String filter2 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" +
                    "mCustomUF" + riskScoreUf.mId + "_Score_Op=1&mCustomUF" + riskScoreUf.mId + "_Score=5";
            summaryTable.append("<tr style='background-color:" + riskColor(1,1,1) + ";'><td>Green</td>");
            SortedEnumeration greenKeys = new SortedEnumeration(branches[0].keys());
            while (greenKeys.hasMoreElements())
            {
                String key = (String)greenKeys.nextElement();
                summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter2 + "&" + branch(key) + "\">" + ((Double)branches[2].get(key)).intValue() + "</a></td>");

            }
            num = UserField.formatMillions(req, (new BigDecimal(colorCost[2].divide(millions).doubleValue())).toPlainString());
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter2 + "\">" + colorCount[2] + "</a></td><td style='text-align: right;'>" + num + 
                              "</td></tr>");
                    

            
            // Totals
            BigDecimal bd = colorCost[0].add(colorCost[1]).add(colorCost[2]);
            summaryTable.append("<tr><td>Total</td>");
            SortedEnumeration totalKeys = new SortedEnumeration(branches[0].keys());
            while (totalKeys.hasMoreElements())
            {
                String key = (String)totalKeys.nextElement();
                int totalForBranch = ((Double)branches[0].get(key)).intValue() + ((Double)branches[1].get(key)).intValue() + 
                    ((Double)branches[2].get(key)).intValue();
                summaryTable.append("<td><a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" + branch(key) + "\">" + totalForBranch + "</a></td>");
            }
            num = UserField.formatMillions(req, (new BigDecimal(bd.divide(millions).doubleValue())).toPlainString());
            summaryTable.append("<td>" + (colorCount[0] + colorCount[1] + colorCount[2]) + "</td><td style='text-align: right;'>" + num + 
                                    "</td></tr>");
                
            summaryTable.append("</table>");
            matrixTable.append(summaryTable);
        }
        else req.mCurrent.put("ADDRISKSUMMARYTODASHBOARD", " ");
        matrixTable.append("</td></tr></table>");

        // With RiskSummary set to ONLY, the summary alone is returned; it is empty if the summary
        // block above did not run.
        if ("ONLY".equals(req.mCurrent.get("RiskSummary"))) return summaryTable.toString();
        
	    return matrixTable.toString();
	}	
	/**
	 * Field ids whose values getScore combines into impact and getRiskDomains lists. An empty
	 * array means impact comes from IMPACTFIELD alone. The array is static and replaced by
	 * setupFields.
	 */
	public static int [] impactDomains = new int[0];

	/**
	 * Reads each field id from the context's properties, keeping the previous value when a
	 * property is absent or is not an integer. Impact domains come from a fixed preset under the
	 * global OLRT flag, whose first id changes under RISKDEMO. A comma-separated RISKDOMAINFIELDS
	 * list overrides the preset. When neither applies, the array keeps whatever an earlier call
	 * set.
	 */
	public static void setupFields(int contextId)
	{
	    Properties props = ContextManager.getGlobalProperties(contextId);
        if (props.get("PROBABILITYFIELD") != null)
            try { PROBABILITYFIELD = Integer.parseInt((String)props.get("PROBABILITYFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("IMPACTFIELD") != null)
            try { IMPACTFIELD = Integer.parseInt((String)props.get("IMPACTFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("PROBABILITYSCOREFIELD") != null)
            try { PROBABILITYSCOREFIELD = Integer.parseInt((String)props.get("PROBABILITYSCOREFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("IMPACTSCOREFIELD") != null)
            try { IMPACTSCOREFIELD = Integer.parseInt((String)props.get("IMPACTSCOREFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RISKSCOREFIELD") != null)
            try { RISKSCOREFIELD = Integer.parseInt((String)props.get("RISKSCOREFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RISKCOSTFIELD") != null)
            try { RISKCOSTFIELD = Integer.parseInt((String)props.get("RISKCOSTFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        if (props.get("RISKBRANCHFIELD") != null)
            try { RISKBRANCHFIELD = Integer.parseInt((String)props.get("RISKBRANCHFIELD")); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        
        Properties globalProps = ContextManager.getGlobalProperties(0);
        if ("1".equals(globalProps.get("OLRT")))
        {
            impactDomains = new int[3];
            impactDomains[0] = 28;
            impactDomains[1] = 23;
            impactDomains[2] = 24;
            if ("1".equals(globalProps.get("RISKDEMO"))) impactDomains[0] = 22;
        }

        String str = (String)props.get("RISKDOMAINFIELDS");
        if (str != null && str.length() > 0)
        {
            try {
                Vector v = Util.string2Vector(str, ",");
                impactDomains = new int[v.size()];
                for (int i = 0; i < v.size(); i++)
                    impactDomains[i] = Integer.parseInt((String)v.elementAt(i));
            } catch (Exception ex) {
                // A bad entry in RISKDOMAINFIELDS empties the whole list, so impact falls back to
                // IMPACTFIELD.
                impactDomains = new int[0];
                ExceptionHandler.handleException(ex);
            }
        }
	}

	/**
	 * Builds the plain matrix and a red, yellow, green and TBD summary from the bugs' raw
	 * probability and impact values. It delegates to generateComplexRiskMatrixTable when branch
	 * breakdown or either preset flag is set. Unlike the complex table, counts here do not depend
	 * on cost: without a cost field the summary simply omits its cost column.
	 */
	public static String generateRiskMatrixTable(Request req, Vector buglist)
	{
        int [][] matrix = new int[5][5];
        BugManager bm = ContextManager.getBugManager(req);

        UserField probUf = bm.getField(PROBABILITYSCOREFIELD);
        UserField impactUf = bm.getField(IMPACTSCOREFIELD);
        UserField riskScoreUf = bm.getField(RISKSCOREFIELD);
        UserField riskCostUf = bm.getField(RISKCOSTFIELD);
        
        Properties globalProps = ContextManager.getGlobalProperties(0);
        if ("1".equals(globalProps.get("AddBranchesToRiskMatrix")) || "1".equals(globalProps.get("RISKDEMO")) || "1".equals(globalProps.get("OLRT")))
        	return generateComplexRiskMatrixTable(req,buglist);
        
        int[] colorCount = new int[4];
        BigDecimal[] colorCost = new BigDecimal[4];
        colorCost[0] = new BigDecimal(0);
        colorCost[1] = new BigDecimal(0);
        colorCost[2] = new BigDecimal(0);
        colorCost[3] = new BigDecimal(0);
        Hashtable []branches = { new Hashtable(), new Hashtable(), new Hashtable() };
        
        for (int idx = 0; idx < buglist.size(); idx++) {
            BugStruct bs = (BugStruct)buglist.elementAt(idx);
            
            int prob = 0;
            int impact = 0;
            try {
            		// A missing or non-numeric value leaves the unread scores at 0, making the
            		// product 0 and the bug TBD. When skipZeroRiskScores is set, such a bug is
            		// dropped instead. Example: probability "3" with impact unset gives 3 x 0 = 0.
            		try {
            			prob = Integer.parseInt((String)bs.getUserField(probUf));
            			impact = Integer.parseInt((String)bs.getUserField(impactUf));
            		} catch (Exception e) {
            			if (globalProps.get("skipZeroRiskScores") != null) {
            				continue;
            			}
            		}
                    
                    int score = prob * impact;
                    // Index 3 collects products of 0 or below, which are shown as the gray TBD
                    // row.
                    int index = (score > 12 ? 0 : (score >= 5 ? 1 : (score > 0 ? 2 : 3)));
                    // The count is taken before the matrix update. An item whose prob or impact is
                    // outside 1 to 5, such as a TBD item, is counted and has no cell, but its cost
                    // is kept.
                    colorCount[index]++;

                    if (prob >= 1 && prob <= 5 && impact >= 1 && impact <= 5)
                        matrix[prob-1][impact-1]++;
                    if (riskCostUf != null)
                    {
		                   String str = riskCostUf.customColumnValue(req, null, RISKCOSTFIELD, bs);
		                   if (str != null)
		                   {
		                       try {
			                       str = Util.convertNumberFromLocale(str);
			                       str = Util.removeNonNumeric(str);
			                       BigDecimal bd = new BigDecimal(str);
			                       colorCost[index] = bd.add(colorCost[index]);
			                   } catch (Exception ex) {
				                   ExceptionHandler.handleException(ex);
		                       }
		                   }
                    }
            } catch (Exception e) {}		
        }

        String padding = "20";
        String verticalCss = "";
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
        
        matrixTable.append("<table width=100% cellspacing=10 cellpadding=0 style=\"" + tableWidth + tableStyle + "\">\n");
        matrixTable.append("<tr><td>");
        
        if ("YES".equals(req.mCurrent.get("RiskSummary")))
        {
            matrixTable.append("<br><br>");
            matrixTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskMatrix>:</strong></span><p>\n");
        }
        
        String labelfont = "1";
        Properties props = ContextManager.getGlobalProperties(0);
        if ("1".equals(props.get("RISKDEMO")) || "1".equals(props.get("OLRT"))) labelfont = "1.2";
        matrixTable.append("<style>table.riskMatrix { border: 2px solid black; padding:20px; } ");
        matrixTable.append("       .riskMatrix td {  font-size: " + labelfont + "em; color: black; padding:10px; font-weight:bold;text-align:center; } ");
        matrixTable.append("       .riskMatrix a { font-size: 1em; xtext-decoration: none; padding:0px;}");
        matrixTable.append("</style>");
        
        matrixTable.append("<table class=riskMatrix cellspacing=0 cellpadding=" + padding + " style=\"border-collapse: separate;" + tableWidth + "\">\n");
        for (int p = 5; p > 0; p--) {
            matrixTable.append("<tr>");
            if (p == 5) 
            {
                matrixTable.append("<td rowspan='5' style='" + verticalCss + "valign: middle;'><b><SUB sRiskLikelihood></b></td>");
            }
            matrixTable.append("<td style=\"text-align:center; border-right: 1px solid black;\"><SUB sRiskProbString" + p + "></td>");
            for (int i = 1; i <= 5; i++) {
                int score = p * i;
                String text = "0";
                if (matrix[p-1][i-1] > 0) {
                    // Cell links filter on the Likelihood and Impact parameter names rather than
                    // the Score names used by the complex table.
                    text = "<a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1" +
                             "&mCustomUF" + probUf.mId + "_Likelihood_Op=3&mCustomUF" + probUf.mId + "_Likelihood=" + p + 
                             "&mCustomUF" + impactUf.mId + "_Impact_Op=3&mCustomUF" + impactUf.mId + "_Impact=" + i + "\">" + matrix[p-1][i-1] + "</a>";
                }
                matrixTable.append("<td style=\"color: black; text-align:center; background-color: " + riskColor(p,i,score) + "; border-top: 1px solid black; border-right: 1px solid black;\">" + text + "</td>");
            }
            matrixTable.append("</tr>");
        }
        matrixTable.append("<tr><td colspan=2>&nbsp;</td>");
        for (int i = 0; i < 5; i++)
        {
            matrixTable.append("<td style=\"text-align:center; border-top: 1px solid black;\"><SUB sRiskImpactString" + (i+1) + "></td>");
        }
        matrixTable.append("</tr>");
        matrixTable.append("<tr><td colspan=2>&nbsp;</td><td colspan=5 align=center><b><SUB sRiskImpact></b></td></tr>");
        matrixTable.append("</table>");  
        
        // Only RiskSummary is required here; the cost header and cost cells are added only when a
        // cost field exists.
        if (req.mCurrent.get("RiskSummary") != null)
        {
            matrixTable.append("</td><td align=center valign=top>");
            
            if ("YES".equals(req.mCurrent.get("RiskSummary")))
            {
                summaryTable.append("<br><br>");
                summaryTable.append("<span style='color: black; font-size:1.3em;'><center><strong><SUB sRiskSummary>:</strong></span><p>\n");
            }
            
            summaryTable.append("<style>table.riskTotals { width: 100%; border: 2px solid black; padding:20px; border-collapse: separate; background-color:#fafafa}");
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
            if (props.get("ESARISKMGR") != null || props.get("USEEURO") != null) currency = "\u20AC";
            summaryTable.append("<th style='text-align: right; white-space: nowrap;'>Risk Cost<br>&Sigma; EMV(" + currency + "M)</th>");     
        }
        summaryTable.append("</tr>");

            // Red
            String filter0 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" +
                     "mCustomUF" + riskScoreUf.mId + "_Amount_Op=5&mCustomUF" + riskScoreUf.mId + "_Amount=12";
            summaryTable.append("<tr style='background-color:" + riskColor(3,4,13) + ";'><td>Red</td>");
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter0 + "\">" + colorCount[0] + "</a></td>");
            if (riskCostUf != null)
            {
		        String num = UserField.formatMillions(req, (new BigDecimal(colorCost[0].divide(millions).doubleValue())).toPlainString());
		        summaryTable.append("<td style='text-align: right;'>" + num + "</td>");
            }
            summaryTable.append("</tr>");

            // Yellow
            String filter1 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" +
                    "mCustomUF" + riskScoreUf.mId + "_Amount_Op=4&mCustomUF" + riskScoreUf.mId + "_Amount=5&" + 
                    "mCustomUF" + riskScoreUf.mId + "_Amount_AndOr=1&mCustomUF" + riskScoreUf.mId + "_Amount_2Op=2&mCustomUF" + riskScoreUf.mId + "_Amount_2=12";
            summaryTable.append("<tr style='background-color:" + riskColor(1,5,5) + ";'><td>Yellow</td>");
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter1 + "\">" + colorCount[1] + "</a></td>");
            if (riskCostUf != null)
            {
		        String num = UserField.formatMillions(req, (new BigDecimal(colorCost[1].divide(millions).doubleValue())).toPlainString());
		        summaryTable.append("<td style='text-align: right;'>" + num + "</td>");
            }
            summaryTable.append("</tr>");
            
            // Green
            String filter2 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" +
                    "mCustomUF" + riskScoreUf.mId + "_Amount_Op=1&mCustomUF" + riskScoreUf.mId + "_Amount=5";
            summaryTable.append("<tr style='background-color:" + riskColor(1,1,1) + ";'><td>Green</td>");
            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter2 + "\">" + colorCount[2] + "</a></td>");
            if (riskCostUf != null)
            {
		        String num = UserField.formatMillions(req, (new BigDecimal(colorCost[2].divide(millions).doubleValue())).toPlainString());
		        summaryTable.append("<td style='text-align: right;'>" + num + "</td>");
            }
            summaryTable.append("</tr>");
                    
            // Gray (no score yet)
            if (colorCount[3] > 0)
            {
	            String filter3 = "<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1&" +
	                    "mCustomUF" + riskScoreUf.mId + "_Amount_Op=3&mCustomUF" + riskScoreUf.mId + "_Amount=0";
	            summaryTable.append("<tr style='background-color:#e0e0e0;'><td>TBD</td>");
	            summaryTable.append("<td><a style=\"color:black;\" href=\"" + filter3 + "\">" + colorCount[3] + "</a></td>");
	            if (riskCostUf != null)
	            {
			        String num = UserField.formatMillions(req, (new BigDecimal(colorCost[3].divide(millions).doubleValue())).toPlainString());
			        summaryTable.append("<td style='text-align: right;'>" + num + "</td>");
	            }
	            summaryTable.append("</tr>");
            }
            
            // Totals
            BigDecimal bd = colorCost[0].add(colorCost[1]).add(colorCost[2]).add(colorCost[3]);
            summaryTable.append("<tr><td>Total</td>");
            summaryTable.append("<td>" + (colorCount[0] + colorCount[1] + colorCount[2] + colorCount[3]) + "</td>");
            if (riskCostUf != null)
            {
		        String num = UserField.formatMillions(req, (new BigDecimal(bd.divide(millions).doubleValue())).toPlainString());
		        summaryTable.append("<td style='text-align: right;'>" + num + "</td>");
            }
            summaryTable.append("</tr>");
                    
            summaryTable.append("</table>");
            matrixTable.append(summaryTable);
        }
        else req.mCurrent.put("ADDRISKSUMMARYTODASHBOARD", " ");
        matrixTable.append("</td></tr></table>");

        if ("ONLY".equals(req.mCurrent.get("RiskSummary"))) return summaryTable.toString();
        
	    return matrixTable.toString();
	}
}
