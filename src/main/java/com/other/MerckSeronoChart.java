/*
 * Turns a report request into a GIF bar chart. process reads the report number and asks the
 * matching phase, regular, month or punch generator for a ChartLoader; those generators call back
 * into buildChart with their counts. buildChart sets the title and axis labels from the report and
 * type. It also turns the per-row count arrays into one pipe-separated series per column and sizes
 * the Y axis from the largest value. drawChart then paints the chart into an image and stores a
 * complete raw HTTP response under "RAW" in req.mCurrent.
 */
package com.other;

import com.peltanor.rchart.ChartLoader;
import com.peltanor.rchart.gc.GraphicsProvider;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class MerckSeronoChart extends Chart implements Action{
	
	/**
	 * Report selectors read from the "report" attribute; values 3 to 5 are the ones the punch
	 * report page puts in its chart links.
	 */
	public static final int SYSTEM_A = 0;
	public static final int SYSTEM_B = 1;
	public static final int SYSTEM_C = 2;
	public static final int PUNCH_A = 3;
	public static final int PUNCH_B = 4;
	public static final int PUNCH_C = 5;
	
	/**
	 * Value kinds read from the "type" attribute; with PUNCH each count array holds only column
	 * values, with the other kinds slot 0 holds a row total and the columns follow.
	 */
	public static final int PUNCH = 0;
	public static final int PERCENT = 1;
	public static final int NUMBER = 2;
	public static final int TOTAL = 3;
	
	public void process (Request req)
	{
	  // Nothing is drawn unless DRAWCHART is set in req.mCurrent.
	  if (req.mCurrent.get("DRAWCHART") == null)
	    return;
	    
	  try {  
	    int report = Integer.parseInt(req.getAttribute("report"));
	    ChartLoader loader = null;
	    // Each generator gets csv false and chart true, which makes it return the ChartLoader from
	    // buildChart instead of table text; a report number outside 0 to 5 leaves loader null.
	    switch (report) {
	    case SYSTEM_A:  loader = (ChartLoader) MerckSeronoReport.generatePhaseReport (req, MerckSeronoReport.PROJECTAREA, false, true); break;
	    case SYSTEM_B:  loader = (ChartLoader) MerckSeronoReport.generatePhaseReport (req, MerckSeronoReport.HANDOVER, false, true); break;
	      
	    case SYSTEM_C:  loader = (ChartLoader) MerckSeronoReport.generateRegularReport (req, MerckSeronoReport.PROJECTAREA, MerckSeronoReport.HANDOVER, false, true); break;
	     
	    case PUNCH_A:  loader = (ChartLoader) MerckSeronoPunchReport.generateMonthReport (req, false, true); break;
	      
	    case PUNCH_B:  loader = (ChartLoader) MerckSeronoPunchReport.generatePunchReport (req, MerckSeronoPunchReport.PUNCHRAISED, false, true); break;
	     
	    case PUNCH_C:  loader = (ChartLoader) MerckSeronoPunchReport.generatePunchReport (req, MerckSeronoPunchReport.PROJECTAREA, false, true); break;
	    		
	    }
    	drawChart (req, loader);
  }catch (Exception ex) {
	  // A failure while parsing, generating or drawing goes to ExceptionHandler and no RAW
	  // response is stored.
	  ExceptionHandler.handleException (ex);
  }  
  }

	/**
	 * Builds a bar chart loader with one row per sideValues entry and one series per topValues
	 * entry. values maps each side value to its count array, or for SYSTEM_C to a table read with
	 * getKey; dataLength is not read.
	 */
	public static ChartLoader buildChart (Request req, Hashtable values, String[] sideValues, int dataLength, String[] topValues){
		
	
	
	ChartLoader loader = new ChartLoader(null);
	COLOUR = 0;
    loader.setParameter("LEGEND", "TRUE"); 
    loader.setParameter("CHART_FILL", "WHITE");
    loader.setParameter("CHART_BORDER", "0.2|BLACK|LINE");
    
    loader.setParameter("LEGEND_BORDER", "0.2|BLACK|LINE");
    
    loader.setParameter("LEGEND_FILL", "WHITE");
    
	StringBuffer sb = new StringBuffer();
	
	// Both attributes must hold integers, otherwise parseInt throws out of this method.
	int type = Integer.parseInt(req.getAttribute("type"));
	
	int report = Integer.parseInt(req.getAttribute("report"));
		
		switch (report) {
	    case SYSTEM_A:  
	    case SYSTEM_B:  loader.setParameter ("TITLECHART", "System/Subsystem Report - Phase"); break;
	    case SYSTEM_C:  loader.setParameter ("TITLECHART","System/Subsystem Report - Handover Priorty Group"); break;
	     
	    case PUNCH_A:  
	    case PUNCH_B:  
		case PUNCH_C:  loader.setParameter ("TITLECHART", "Punch Report"); break;
	    		
	    }
	
		// PUNCH and NUMBER both keep the current-count label; the punch reports below use fixed
		// labels without it.
		String typeString = " (Current Nb.)";
		
		if (type == PERCENT) typeString = " (Total %)";
		else if (type == TOTAL) typeString = " (Total Nb.)";
	
		switch (report) {
	    case SYSTEM_A:  loader.setParameter("XLABEL", "Project Area" + typeString); break;
	    case SYSTEM_B:  loader.setParameter("XLABEL","Handover Priority Group" + typeString); break;
	    case SYSTEM_C:  loader.setParameter("XLABEL", "Project Area" + typeString); break;
	     
	    case PUNCH_A:  loader.setParameter("XLABEL", "Month"); break;
	    case PUNCH_B:  loader.setParameter("XLABEL", "Phase"); break;
		case PUNCH_C:  loader.setParameter("XLABEL", "Project Area"); break;
	    		
	    }

	
	// Joins the row labels with "|", e.g. {"USP","DSP"} gives "USP|DSP".
	for (int i = 0; i < sideValues.length; i++){
	if (sb.length() != 0)
		sb.append ("|");
	sb.append (sideValues[i]);
	}
	  loader.setParameter("XAXIS_LABELS", sb.toString());
	  
	  loader.setParameter("XSCALE_MIN", "0");
	  loader.setParameter("XSCALE_MAX", "" + (sideValues.length + 0.5));
	  loader.setParameter("YSCALE_MIN", "0");
	  loader.setParameter("BIG_TICK_INTERVALX", "1");
	  
	
	// One entry per column, each collecting that column's value from every row in row order.
	String [] serieData = new String[topValues.length];
	
	//build series
	int max = 0;
	for (int c=0; c < sideValues.length; c++)
	{
		Object value = sideValues[c];
		int [] data = null;
		try {
		// The cast throws when the map holds a Hashtable for this key (SYSTEM_C); the exception is
		// ignored and data falls back to the zero array below, as for rows with no entry.
		data = (int []) values.get(value);
		}catch (Exception ex){}
		// The fallback has the same layout as real arrays: one slot per column, plus a leading
		// total slot unless type is PUNCH.
		if (data == null)
		{
			
			if (type  == PUNCH)
				data = new int [topValues.length];
			else
			data = new int [topValues.length +1];
		}
		
		Hashtable columnValues = null;
		
		if (report == SYSTEM_C) columnValues = (Hashtable) values.get(value);
		
		double total = data[0];
			
		//append each value to data series
		for (int i = 0; i < data.length; i++)
		{
			// For non-PUNCH types slot 0 is the total, so data[i] feeds column i-1.
			if (i == 0 && type != PUNCH)			
				continue;
			
			int index = i;
			if (type != PUNCH) index--;
			
				
			// The first row starts the string and later rows add a separator first, so three rows
			// give "a|b|c".
			if (serieData[index] == null)
				serieData[index] = "";
			else
				serieData[index] += "|";
			
			if (type == PERCENT) {
				double current = data[i];
				
				String percentage = "0";
				
				// A zero count prints "0" without dividing. E.g. data {20, 5, 10}: column 0 gets
				// round(5/20*100) = 25, column 1 gets 50.
				if (current != 0){
					int val = (int) Math.round (current / total * 100);
					if (val > max) max = val;
					percentage = "" + val;
					
				}
				
				serieData[index] += "" + percentage;
			}
			else if (report == SYSTEM_C)
			{
				// SYSTEM_C reads each count from the row's table by column name, with "-total"
				// appended for TOTAL; a missing key gives 0.
				if (type == TOTAL) {
				
				int val = MerckSeronoReport.getKey  (columnValues, topValues[index] + "-total");
				serieData[index] += val;
				if (val > max) max = val;
				}else								
				{
					int val = MerckSeronoReport.getKey  (columnValues, topValues[index]);
				serieData[index] += val;
				if (val > max) max = val;
				}
			}
			else {
				serieData[index] += "" + data[i];
				if (data[i] > max) max = data[i];
			}
		}
		
		
		
	}
	
	try {
	// Series are numbered from 1; each gets its column name and data string, then is registered
	// through Chart.setSerie as a 3D column series.
	for (int i = 0; i < serieData.length; i++){
		
		loader.setParameter("SERIE_" + (i+1), topValues[i]);
		loader.setParameter("SERIE_DATA_" + (i+1), serieData[i]);
		Chart.setSerie(i + 1, loader,  COL3D, new Request ());
	}
	}catch (Exception ex) {
		ExceptionHandler.handleException (ex);
	}

	// max is raised to at least 5. Above 60, bigTick grows by 10 until max/bigTick is at most 10,
	// then smallTick becomes half of it and bigTick becomes 2. E.g. max 137: 137/10 = 13, 137/20 =
	// 6, so smallTick is 10 and bigTick 2.
	int smallTick = 0;
	int bigTick = 10;
	
	if (max < 5) max = 5;

	if (max > 60) {
		while (max / bigTick > 10) bigTick += 10;
		smallTick = bigTick / 2;
		bigTick = 2;
		
	}else {
		bigTick = 5; smallTick = 1;
	}

	// Rounds up to the next multiple of 10 and always adds at least 1: 137 gives 140, 40 gives 50,
	// and 5 stays 5.
	if (max > 5) max += 10 - (max % 10);
	
	// Percentage charts that peak at 10 or more use a fixed 0 to 100 scale.
	if (type == PERCENT && max >= 10) {
		max = 100; bigTick = 2; smallTick = 5;
	}
	
	
	
	loader.setParameter("BARCHART3D_FULL_DEPTH", "TRUE");
	loader.setParameter("YAXIS_GRID", "0.2|LIGHTGRAY|LINE");
	loader.setParameter("TICK_INTERVALY", "" + smallTick);
	loader.setParameter("BIG_TICK_INTERVALY", "" + bigTick);
		
	loader.setParameter("YSCALE_MAX", "" + max);
	
	return loader;
	
	}
	
	/**
	 * Renders the chart at a fixed 800 by 500 pixels and stores the GIF as a raw HTTP 200 response
	 * under "RAW"; build and encode exceptions go to the caller.
	 */
	public static void drawChart (Request req, ChartLoader loader) throws Exception{
		
		
		
		int cWidth = 800;
	int cHeight = 500;
	
	com.peltanor.rchart.Chart chart = loader.build(false, false);
	chart.setSize(cWidth, cHeight);
		
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    BufferedImage chartImage = new BufferedImage (cWidth,  cHeight, BufferedImage.TYPE_INT_RGB);
	Graphics imgGraphics = chartImage.createGraphics();
	
	chart.paint (GraphicsProvider.getGraphics(imgGraphics));
	
	// The graphics context is released after painting is complete and before the image is encoded.
	imgGraphics.dispose();
	
	ImageIO.write(chartImage,  "gif", baos);
	
	StringBuffer raw = new StringBuffer("");
	
    raw.append("HTTP/1.1 200\r\n");
    raw.append("Content-Type: image/gif\r\n");
	raw.append("\r\n");
  
    // toString(0) is the deprecated hibyte form: each byte becomes a char with high byte 0, so
    // byte values 0 to 255 map one to one onto chars.
    raw.append(baos.toString(0));
   
    req.mCurrent.put("RAW", raw.toString());
  }
}
