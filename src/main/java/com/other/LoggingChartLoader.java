/*
 * Chart loader that also records every parameter it is given, so they can be written as key=value
 * lines to a file under chartLogs.
 */
package com.other;

import com.peltanor.rchart.ChartLoader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class LoggingChartLoader extends ChartLoader
{
	static String logDirectory = "chartLogs";
	
	Hashtable parameters = new Hashtable();
	
	public LoggingChartLoader()
	{
	}
	
	public void setParameter(String parameter,String value)
	{
		super.setParameter(parameter,value);
		// Setting the same name again replaces the earlier value, so only the latest value is
		// saved.
		parameters.put(parameter,value);
	}

	public void saveParameters(String fileName)
	{
		File file = new File(logDirectory);
		if(!file.exists())
		{
			file.mkdir();
		}
		
		try
		{
			// Overwrites any existing file. Keys are written in Hashtable order, not insertion
			// order.
			DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(logDirectory,fileName)));
			Enumeration enumerate = parameters.keys();
			while(enumerate.hasMoreElements())
			{
				String key = (String) enumerate.nextElement();
				o.writeBytes(key+"="+parameters.get(key)+"\n");
			}
			o.close();
		} 
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
}
