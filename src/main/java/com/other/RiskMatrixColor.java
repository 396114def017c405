package com.other;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The colors of the risk matrix of a context. There are three bands (high, medium, low) or, with
 * the OTTAWARISK setting or after set5Color, five. riskColor returns the band constants
 * themselves, so callers may compare them by reference. resetColors drops the context's colors,
 * which are then made afresh from the settings.
 */
public class RiskMatrixColor
{
	public String RED = "#ff0000";
	public String LIGHTRED = "#ff8c69";
	public String YELLOW = "#ffff00";
	public String LIGHTGREEN = "#90ee90";
	public String GREEN = "#006400";

	public String [] colorArray;
	public String [] colorNamesArray;
	public String [] colorNamesArray5Legend = { "13-25", "10-12", "5-9", "3-4", "1-2" };
	// lowest risk score of each band, highest band first
	public int [] lowScores;

	/**
	 * One instance per context id, shared by all callers. It is only read and changed inside the
	 * synchronized static methods.
	 */
	static Hashtable mColors = new Hashtable();

	public RiskMatrixColor()
	{
		colorArray = new String [] { RED, YELLOW, GREEN };
		colorNamesArray = new String [] { "High", "Medium", "Low" };
		lowScores = new int [] { 13, 5, 1 };
	}

	public static synchronized RiskMatrixColor initializeRiskColors(int contextId)
	{
		RiskMatrixColor rmc = (RiskMatrixColor)mColors.get(new Integer(contextId));
		if (rmc == null)
		{
			rmc = new RiskMatrixColor();
			// The setting is read from the global properties of context 0, whatever context is
			// asked for.
			if (ContextManager.getGlobalProperties(0).get("OTTAWARISK") != null)
				rmc.set5Color();
			mColors.put(new Integer(contextId), rmc);
		}
		return rmc;
	}

	public static synchronized void resetColors(int contextId)
	{
		mColors.remove(new Integer(contextId));
	}

	public static String riskColor(int contextId, int prob, int impact, int risk)
	{
		return initializeRiskColors(contextId).riskColor(prob, impact, risk);
	}

	public void set5Color()
	{
		colorArray = new String [] { RED, LIGHTRED, YELLOW, LIGHTGREEN, GREEN };
		colorNamesArray = new String [] { "Very High", "High", "Medium-High", "Medium", "Low" };
		lowScores = new int [] { 13, 10, 5, 3, 1 };
	}

	/**
	 * Above 12 is the top band. Under ESARISKMGR a risk of 4 is also medium in three bands,
	 * except for prob 2 with impact 2.
	 */
	public String riskColor(int prob, int impact, int risk)
	{
		Properties globalProps = ContextManager.getGlobalProperties(0);
		if (colorArray.length == 3 && globalProps.get("ESARISKMGR") != null &&
			risk == 4 && !((prob == 2) && (impact == 2)))
			return YELLOW;
		// The last band is never tested: any lower risk, including zero or a negative value, gets
		// the last color. With three bands, risk 12 gives YELLOW (12 >= 5) and risk 4 gives GREEN.
		for (int c = 0; c < lowScores.length - 1; c++)
		{
			if (risk >= lowScores[c])
				return colorArray[c];
		}
		return colorArray[colorArray.length - 1];
	}

	public String [] riskColorArray()
	{
		return colorArray;
	}

	public String [] riskColorNamesArray()
	{
		return colorNamesArray;
	}
}
