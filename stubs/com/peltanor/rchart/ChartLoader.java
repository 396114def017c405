package com.peltanor.rchart;

import java.awt.Component;
import java.util.Hashtable;

/*
 * Stand-in for the com.peltanor.rchart charting library: collects the chart parameters
 * (TITLECHART, SERIE_DATA_n, XAXIS_LABELS, ...) and builds the Chart that draws them.
 */
public class ChartLoader
{
	Hashtable mParameters = new Hashtable();

	public ChartLoader()
	{
	}

	/**
	 * The owner is the component the chart would be shown in; charts are painted on request
	 * here, so it is not kept.
	 */
	public ChartLoader(Component owner)
	{
	}

	/** A null value removes the parameter. */
	public void setParameter(String key, String value)
	{
		if (value == null)
			mParameters.remove(key);
		else
			mParameters.put(key, value);
	}

	/** The two flags of the library's build change nothing here. */
	public Chart build(boolean first, boolean second)
	{
		return new Chart(mParameters);
	}
}
