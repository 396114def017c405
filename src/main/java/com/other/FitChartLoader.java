package com.other;

import com.peltanor.rchart.ChartLoader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 *		A chart loader that records every parameter it is given, so that
 *		the parameters can be written to a file in the chartLogs folder.
 */
public class FitChartLoader extends ChartLoader {
	static String CHARTLOGS="chartLogs";
	Hashtable parameters=new Hashtable ();

	@Override
	public void setParameter (String key, String value){
		// The superclass still gets every parameter; the copy here only feeds the log file.
		super.setParameter (key,value);
		parameters.put (key,value);
	}

	/**
	 * Writes one key=value line per recorded parameter into chartLogs, creating the folder first.
	 * The line order follows the Hashtable, not the order the parameters were set.
	 */
	public void createParameterFile (String filename) {
		File dir=new File (CHARTLOGS);
			if (!dir.exists ()){
			dir.mkdir ();
		}

		try {
			DataOutputStream dos=new DataOutputStream (new FileOutputStream (new File (CHARTLOGS,filename)));
			Enumeration e=parameters.keys ();
			while (e.hasMoreElements ()){
				String key=(String)e.nextElement ();
				dos.writeBytes (key + "=" + parameters.get (key) + "\n");
			}
			dos.close ();
		}catch (Exception ex){
			ExceptionHandler.handleException (ex);
		}

	}


}
