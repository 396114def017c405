/*
 * Custom field that shows a residual risk value for an entry, derived from the plan risk in
 * context 0 whose id leads field 2. Impact takes the worst of the risk's fields 43 to 49, skipping
 * 46, each cut by the percentage in this entry's matching field. Likelihood is the risk's field 3
 * cut by this entry's field 7 percentage. Both are rounded and clamped to 1..5, and the risk score
 * is their product. mCustomClassFormula picks which value a column or form cell shows, and the
 * form also emits script variables with the plan risk's raw scores.
 */
package selroria.custom.esa;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;
import com.other.riskmgr.ImpactSelectCustomUserField;
import com.other.riskmgr.LikelihoodSelectCustomUserField;
import com.other.riskmgr.RiskCustomUserField;

import java.util.Hashtable;

public class EsaRiskResidualCustomUserField extends CustomUserField
{
	public static Hashtable instanceTable		  = new Hashtable();

	/**
	 * Caches one RiskCustomUserField per context id, creating one with a fresh UserField the first
	 * time a context is requested.
	 */
	public static RiskCustomUserField getInstance(int contextId)
	{
		ContextManager.invalidContextCheck(contextId);
		Integer contextKey = new Integer(contextId);

		if (instanceTable.get(contextKey) == null)
		{
			instanceTable.put(contextKey, new RiskCustomUserField(new UserField(contextId)));
			System.out.println("RiskCustomUserField.getInstance(" + contextId + ") should never happen ??");
		}

		return ((RiskCustomUserField)(instanceTable.get(contextKey)));
	}

	public int			R_IMPACTFIELD			  = 72;
	public static int	R_IMPACTSCOREFIELD		  = 74;
	public int			R_LIKELIHOODFIELD		  = 71;
	public static int	R_LIKELIHOODSCOREFIELD	  = 73;
	public int			R_PROBABILITYFIELD		  = 40;
	public int			R_RISKSCOREFIELD		  = 75;
	public static Integer IMPACT				  = new Integer(1);
	public static Integer IMPACTSCORE			  = new Integer(2);
	public static Integer LIKELIHOOD			  = new Integer(3);
	public static Integer LIKELIHOODSCORE		  = new Integer(4);
	public static Integer RISKPROBABILITYRANGE	  = new Integer(5);
	public static Integer RISKSCORE				  = new Integer(6);
	public static Integer RISKPROBABILITYVALUE	  = new Integer(7);
	/**
	 * SCORE shares the value 1 with IMPACT but only keys mTitles and mFilterName, not formula
	 * selection.
	 */
	public static Integer SCORE					  = new Integer(1);

	@Override public void setupTitles()
	{
		mTitles.put(SCORE, "Unused");
		mFilterName.put(SCORE, "Score");
	}

	public EsaRiskResidualCustomUserField(UserField uf)
	{
		super(uf, "RiskResidual");
		me = uf;
		setupTitles();
		ContextManager.getGlobalProperties(0);
	}

	@Override public String customQuickFormat(Request req, Object val, UserProfile up)
	{
		return customQuickFormat(mTitles, req, val, up);
	}

	public String getFormulaValue(BugStruct bs)
	{
		// The formula is matched against the decimal text of each constant, so "6" returns the
		// risk score and any unmatched value returns an empty string.
		if (me.mCustomClassFormula.equals(IMPACT.toString()))
			return (getImpact(bs));
		if (me.mCustomClassFormula.equals(IMPACTSCORE.toString()))
			return ("" + getImpactScore(bs));
		if (me.mCustomClassFormula.equals(LIKELIHOOD.toString()))
			return (getLikelihood(bs));
		if (me.mCustomClassFormula.equals(LIKELIHOODSCORE.toString()))
			return ("" + getLikelihoodScore(bs));
		if (me.mCustomClassFormula.equals(RISKPROBABILITYRANGE.toString()))
			return (getProbabilityRange(bs));
		if (me.mCustomClassFormula.equals(RISKSCORE.toString()))
			return ("" + getRiskScore(bs));
		if (me.mCustomClassFormula.equals(RISKPROBABILITYVALUE.toString()))
			return (getProbabilityValue(bs));
		return ("");
	}

	@Override public String customColumnHeading(UserProfile up, int id)
	{
		return me.mName;
	}

	@Override public String customColumnValue(Request req, Object val, int id, BugStruct bs)
	{
		return ("" + getFormulaValue(bs));
	}

	@Override public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span,
	  String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		// fails on a non-numeric formula
		new Integer(me.mCustomClassFormula);

		sb.append("<tr id=\"customRow" + me.mId + ".1\">");

		sb.append("<td class=fitlabel><!-- options --></td>");
		sb.append("<td class=fitlabel>" + me.mName + ":</td>");

		String internal = "mCustomUF" + me.mId + "_" + mFilterName.get(SCORE);
		sb.append(UserField.getFilterOps(internal));

		sb.append("</tr>");
	}

	@Override public void customSetupFilterValues(Request req, FilterStruct fs, UserProfile up)
	{
		// With formula "4" nothing is restored. Otherwise saved filter values are copied into
		// req.mCurrent so the form shows them, with operator choices marked as
		// mCustomUF<id>_Score_Op<op> = "selected". The second condition is restored only when its
		// value is non-empty.
		if (!me.mCustomClassFormula.equals("4"))
		{
			Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
			String internal = "mCustomUF" + me.mId;
			String key = (String)mFilterName.get(SCORE);
			if (cusHash.get(key) != null)
			{
				req.mCurrent.put(internal + "_" + key, cusHash.get(key));
				req.mCurrent.put(internal + "_" + key + "_Op" + cusHash.get(key + "_Op"), "selected");
				// add second condition
				String val = (String)cusHash.get(key + "_2");
				if (val != null && val.length() > 0)
				{
					req.mCurrent.put(internal + "_" + key + "_AndOr" + cusHash.get(key + "_AndOr"), "selected");
					req.mCurrent.put(internal + "_" + key + "_2", cusHash.get(key + "_2"));
					req.mCurrent.put(internal + "_" + key + "_2Op" + cusHash.get(key + "_2Op"), "selected");
				}
			}

		}
	}

	@Override public void customSetUserFieldOps(Request req, FilterStruct fs)
	{
		String internal = "mCustomUF" + me.mId;
		String key = (String)mFilterName.get(SCORE);
		// Default selections are operator 3 for both conditions and AndOr choice 1.
		req.mCurrent.put(internal + "_" + key + "_Op" + 3, "selected");
		req.mCurrent.put(internal + "_" + key + "_2Op" + 3, "selected");
		req.mCurrent.put(internal + "_" + key + "_AndOr" + 1, "selected");
	}

	public static String riskColor(int prob, int impact, int risk)
	{
		// Only risk is read: above 12 is red, 5 through 12 yellow, below 5 dark green. For
		// example, 4 x 4 = 16 gives red and 2 x 3 = 6 gives yellow.
		if (risk > 12)
			return "red";
		if (risk >= 5)
			return "yellow";
		return "darkgreen";
	}

	@Override public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly,
	  boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo,
	  WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		String color = "";
		BugStruct risk = getPlanRisk(bs);

		String riskDomainValues = "<script>";
		// Emits riskImpactScore43 through riskImpactScore49, skipping 46, from the plan risk; each
		// is 1.0 when there is no plan risk.
		for (int i = 43; i <= 49; i++)
		{
			if (i != 46)
			{

				double impact = 1.0;
				if (risk != null)
				{
					impact = risk.getUserFieldAsDouble(i);
				}
				riskDomainValues = riskDomainValues + "var riskImpactScore" + i + "=" + impact + ";\n";
			}
		}
		double likelihood = 1.0;
		if (risk != null)
		{
			// The script likelihood comes from the risk's field 1.
			likelihood = risk.getUserFieldAsDouble(1);
		}
		riskDomainValues = riskDomainValues + "var riskLikelihoodScore=" + likelihood + ";\n";
		riskDomainValues = riskDomainValues + "</script>";
		req.mCurrent.put("RiskDomainValues", riskDomainValues);

		// A non-numeric formula throws NumberFormatException here.
		Integer type = new Integer(me.mCustomClassFormula);

		if (RISKSCORE.equals(type))
		{
			int likelihoodScore = getLikelihoodScore(bs);
			int impactScore = getImpactScore(bs);
			int riskScore = getRiskScore(bs);

			color = " style=\"background-color: " + RiskCustomUserField.riskColor(likelihoodScore, impactScore, riskScore)
			  + ";\"";

			sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in" + color + " id=field"
			  + me.mId + " name=field" + me.mId + ">" + riskScore + "&nbsp;</DIV></td>");
		}
		else
		{
			sb.append("<td class=fitlabel>" + me.mName + ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId
			  + " name=field" + me.mId + ">" + getFormulaValue(bs) + "&nbsp;</DIV></td>");
		}
	}

	/**
	 * Indexed by likelihood score minus one, so score 3 gives "30-50%" and value "50%".
	 */
	String[]			  probRange				  = { "<10%", "10-30%", "30-50%", "50-70%", ">70%" };
	int[]				  probValues			  = { 10, 30, 50, 70, 90 };

	public String getImpact(BugStruct bs)
	{
		int score = getImpactScore(bs);
		// The score, 1..5, indexes the options array directly, without the minus one used for the
		// probability tables.
		return (ImpactSelectCustomUserField.options[score]);
	}

	public int getImpactScore(BugStruct bs)
	{
		double reductionToImpact = bs.getUserFieldAsDouble(7);
		BugStruct risk = getPlanRisk(bs);
		if (risk == null)
		{
			return (1);
		}
		else
		{
			// find the worst
			double residualImpactScore = 0;
			// The worst residual wins: raw score 4 with a 30 percent reduction gives round(2.8) =
			// 3. A later field replaces it only when strictly larger.
			for (int i = 43; i <= 49; i++)
			{
				if (i != 46)
				{
					double nextscore = risk.getUserFieldAsDouble(i);
					double reduction = bs.getUserFieldAsDouble(i);
					double nextImpact = Math.round(nextscore * (1 - (reduction / 100)));
					if (nextImpact > residualImpactScore)
					{
						residualImpactScore = nextImpact;
						reductionToImpact = reduction;
					}
				}
			}
			// Clamped to 1..5; with no plan risk the method returns 1.
			if (residualImpactScore < 1)
			{
				residualImpactScore = 1;
			}
			if (residualImpactScore > 5)
			{
				residualImpactScore = 5;
			}
			return ((int)residualImpactScore);
		}
	}

	/**
	 * Uses the same direct 1..5 indexing as getImpact, into the likelihood options.
	 */
	public String getLikelihood(BugStruct bs)
	{
		int likelihoodScore = getLikelihoodScore(bs);
		return (LikelihoodSelectCustomUserField.options[likelihoodScore]);
	}

	public int getLikelihoodScore(BugStruct bs)
	{
		double reductionToLikelihood = bs.getUserFieldAsDouble(7);
		BugStruct risk = getPlanRisk(bs);
		double likelihood = 0;

		if (risk != null)
		{
			double riskLikelihoodScore = risk.getUserFieldAsDouble(3);
			// Rounds half up: likelihood 5 with a 50 percent reduction gives round(2.5) = 3.
			// Without a plan risk it stays 0 and is clamped to 1.
			likelihood = Math.round(riskLikelihoodScore * (1 - (reductionToLikelihood / 100)));
		}
		if (likelihood < 1)
		{
			likelihood = 1;
		}
		if (likelihood > 5)
		{
			likelihood = 5;
		}
		return ((int)likelihood);
	}

	public String getProbabilityRange(BugStruct bs)
	{
		int likelihoodScore = getLikelihoodScore(bs);
		return (probRange[likelihoodScore - 1]);
	}

	public String getProbabilityValue(BugStruct bs)
	{
		int likelihoodScore = getLikelihoodScore(bs);
		return (probValues[likelihoodScore - 1] + "%");
	}

	public int getRiskScore(BugStruct bs)
	{
		int iScore = getImpactScore(bs);
		int lScore = getLikelihoodScore(bs);
		// The product of two 1..5 scores, so the result is 1..25.
		int riskScore = iScore * lScore;
		return (riskScore);
	}

	public BugStruct getPlanRisk(BugStruct bs)
	{
		// figure out what risk this is for
		String riskId = (String)(bs.getUserField(2));
		if (riskId == null)
		{
			return (null);
		}
		riskId = riskId.trim();
		// clip off any messages at the end
		int space = riskId.indexOf(" ");
		if (space > 0)
		{
			riskId = riskId.substring(0, space);
		}
		BugStruct risk = null;
		try
		{
			// An empty id yields null; a non-numeric id or an exception in the lookup adds a
			// message and yields null.
			if (riskId.length() > 0)
			{
				BugManager bmRisks = BugManager.getInstance(0);
				risk = bmRisks.getFullBug(Long.parseLong(riskId));
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.addMessage("Risk " + riskId + " has no associated plan");
		}
		return (risk);
	}

}
