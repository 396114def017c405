/*
 * A calculated custom field that names the map region containing a bug's GPS position. loadConfig
 * reads a text file whose path is the field's mCustomClassFormula. Each line of that file holds a
 * region name and then space-separated "lat,long" points, which are cached in three parallel
 * structures. The file is reread only when its modified time passes the stored one. runFormula
 * turns each region into a closed polygon in file order and returns the first one that contains
 * the bug's point. Sorting, filtering, list columns and the view page all use that result.
 */
package com.other;

import java.awt.geom.Path2D;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class MapRegionCustomUserField extends CustomUserField
{
	/**
	 * Modified time of the config file at the last complete read; -1 until a read succeeds, so the
	 * first call with an existing file always reads it.
	 */
	long mConfigLastModified = -1;
	/**
	 * Region names in file order; this order decides which region runRegion returns when polygons
	 * overlap and the order of the filter options.
	 */
	Vector mRegionNames = new Vector();
	/**
	 * Maps a region name to a Vector of Double latitudes, index-aligned with the longitudes in
	 * mRegionLong.
	 */
	Hashtable mRegionLat = new Hashtable();
	Hashtable mRegionLong = new Hashtable();
	
	/**
	 * Key under which this field's title and filter name ("MapRegion") are stored.
	 */
	public static Integer MAPREGION = new Integer(1);

	public void setupTitles ()
    {
		mTitles.put (MAPREGION, "MapRegion");
		
		mFilterName.put (MAPREGION, "MapRegion");
    }
    
    UserField me;
    public MapRegionCustomUserField (UserField uf)
    {
        super(uf, "Formula");
        // Kept so the config path (mCustomClassFormula), the id used in form names and the display
        // name can be read later.
        me = uf;
    }
    
    public String customQuickFormat (Request req, Object val, UserProfile up)
    {
        return customQuickFormat (mTitles, req, val, up);
    }
    
    /**
     * Returns the latitude of vertex i of the named region; an unknown region or an index out of
     * range throws.
     */
    public double getLat (String region, int i)
    {
    	Vector rlats = (Vector) mRegionLat.get (region);
    	return ((Double) rlats.get (i)).doubleValue();
    }

    public double getLong (String region, int i)
    {
    	Vector rlongs = (Vector) mRegionLong.get (region);
    	return ((Double) rlongs.get (i)).doubleValue();
    }

    public void loadConfig ()
    {
    	File config = new File (me.mCustomClassFormula);
    	// With no file, the tables from the previous read, or the empty initial ones, stay in use.
    	if (!config.exists()) return;
    	
    	// if file not updated, return
    	if (mRegionNames != null && config.lastModified() <= mConfigLastModified) return;
    	
    	// Tables are replaced before reading, so an exception part way through leaves only the
    	// regions read so far, and mConfigLastModified stays unchanged so the next call tries
    	// again.
    	mRegionNames = new Vector();
    	mRegionLat = new Hashtable();
    	mRegionLong = new Hashtable();
    	
    	// read in config: each line is "region,lat,long lat,long ..."
    	DataInputStream dis = null;
    	try
    	{
	    	dis = new DataInputStream (new FileInputStream (config));
	    	for (String line=dis.readLine(); line != null; line=dis.readLine()) // read regions
	    	{
	    		// Example: "North,1.5,2.5 3.0,4.0" gives region "North" with lats [1.5, 3.0] and
	    		// longs [2.5, 4.0]; a line with no comma throws here and ends the read.
	    		int comma = line.indexOf (',');
	    		String region = line.substring (0, comma);
	    		String points = line.substring (comma+1);
	    		
	    		mRegionNames.add (region);
	    		
	    		StringTokenizer st = new StringTokenizer (points, " "); 	
	    		Vector lats = new Vector();
	    		Vector longs = new Vector();
	    		while (st.hasMoreTokens())
	    		{
	    			String[] point = st.nextToken().split (",");
	    			lats.add (new Double(Double.parseDouble (point[0])));
	    			longs.add (new Double(Double.parseDouble (point[1])));
	    		}
	    		ExceptionHandler.addMessage (region + " lats:" + lats);
	    		ExceptionHandler.addMessage (region + " longs:" + longs);
	    		
	    		mRegionLat.put (region, lats);
	    		mRegionLong.put (region, longs);
	    	}
	    	dis.close();
	    	
	    	// Set only after the whole file was read without an exception.
	    	mConfigLastModified = config.lastModified();
    	}
    	catch (Exception ex) {}
    	finally
    	{
    		try { if (dis != null) dis.close(); } catch (Exception e) {}
    	}
    	
    }
    
    public Object runFormula (BugStruct bs)
    {
    	loadConfig();
    	
    	// get gps field
	    double gpsField = -1;
	    
	    try
		{
		    Properties props = ContextManager.getGlobalProperties(bs.mContextId);
			// The property is read through string concatenation, so a missing key becomes "null",
			// fails to parse, and the field shows the message below.
			gpsField = Double.parseDouble ("" + props.get ("gpsField"));
		} catch (Exception ex) { return "GPS field not configured"; }
			
    	for (int i=0; i<mRegionNames.size(); i++)
    	{
    		String region = (String) mRegionNames.get (i);
	    	Vector lats = (Vector) mRegionLat.get (region);
	    	// Latitude is used as x and longitude as y, the same order in which the bug's point is
	    	// tested below.
	    	Path2D path = new Path2D.Double();
	    	path.moveTo (getLat (region, 0), getLong (region, 0));
	    	for (int p=1; p<lats.size(); p++)
	    	{
	    		path.lineTo (getLat (region, p), getLong (region, p));
	    	}
	    	path.closePath();
    	
	    	// The GPS value is read again for every region, but it is the same on each pass.
	    	String gps = (String) bs.getUserField (gpsField);
	    	try
	    	{
		    	StringTokenizer st = null;
		        // Accepts "lat,long" or "lat;long", e.g. "1.0;2.0" gives gpsLat 1.0 and gpsLong
		        // 2.0.
		        st = new StringTokenizer (gps, ",;");
		    	double gpsLat=0, gpsLong=0;
		    	try
		    	{
					gpsLat = Double.parseDouble (st.nextToken());
					gpsLong = Double.parseDouble (st.nextToken());
				}
				catch (Exception ex) { return ""; }
		    	if (path.contains (gpsLat, gpsLong))
		    	{
		    		return region;
		    	}
	    	} catch (Exception ex) {}
	    		    		
    	}
    	// Returned when no region polygon contains the point.
    	return "None";
    
    }
        
    public int customCompare (BugStruct bs1, BugStruct bs2, double sortType)
    {    	
    	int ret = 0;
		try
		{
		    String s1 = (String)this.runFormula(bs1);
		    String s2 = (String)this.runFormula(bs2);
		    // Both bugs are ordered by their region names as strings; if a NumberFormatException
		    // is thrown, the result stays 0.
		    ret = BugComparer.compareString(s1, s2);
		}
		catch (NumberFormatException nfe){}
    
        return ret;
    }
    
	// Filter
    public boolean customBugPass (Request req, Object bsValObj, FilterStruct fs,
    		BugStruct bs)
    {
    	loadConfig();
    	
        // Selected filter values sit under this field's id plus "_CustomUF"; a list under
        // "INTERNALV:MapRegion" wins, otherwise a single value under "MapRegion" is wrapped in a
        // Vector.
        Hashtable cusHash = (Hashtable) fs.mUserFields.get (me.mId + "_CustomUF");
		Vector v = (Vector)cusHash.get("INTERNALV:" + mFilterName.get(MAPREGION));
		if (v == null)
        {
            v = new Vector();
            if (cusHash.get(mFilterName.get(MAPREGION)) != null) v.addElement (cusHash.get(mFilterName.get(MAPREGION)));
        }
        String region = (String) runFormula (bs);
        // The bug passes only if its computed region, or "None" or "", is one of the selected
        // values.
        if (v != null && v.contains (region))
        	return true;
    	return false;
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////////
    // bug list

    public String customColumnHeading (UserProfile up, int id)
    {
        return UserField.getNameTranslation (up, me);    	
    }
    
    public String customColumnValue 
        (Request req, Object val, int id, BugStruct bs)
    {
    	String ret = "";

    	try
    	{
    		// Exceptions are logged and the cell falls back to an empty string.
    		return this.runFormula(bs).toString(); 
    	}
    	catch (Exception ex)
    	{
    		ExceptionHandler.handleException(ex);
        }
        
    	return ret;
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////////
    // filter
    
    public void customForFilter (Request req, boolean readonly, boolean newBug, Object val,
        int span, String fieldPrefix, UserProfile up, String bugInfo,
        WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
    {
    	loadConfig();
        // Form name is "mCustomUF" + field id + "_MapRegion".
        String internal = "mCustomUF" + me.mId 
            + "_"+  mFilterName.get(MAPREGION);

        Vector vals = null;
        try
        {
            Hashtable cusHash = (Hashtable) val;
            if(cusHash != null)
            {
                // Same lookup order as customBugPass, used here to mark the options that are
                // already selected.
                vals = (Vector)cusHash.get("INTERNALV:" + mFilterName.get(MAPREGION));
                if(vals == null)
                {
                    Object obj = cusHash.get(mFilterName.get(MAPREGION));
                    if(obj != null)
                    {
                        vals = new Vector();
                        vals.addElement(obj);
                    }
                }
            }
        }
        catch (Exception ex) 
        {
        }

        sb.append("<tr id=\"customRow" + me.mId + ".1\">");
        sb.append("<td width=\"10%\" class=fitlabel>&nbsp;<!-- options --></td>");
        sb.append("<td class=fitlabel style=\"white-space: nowrap;\">" + me.mName + ":</td>");
        // Multi-select listing every region from the config file; the option value and label are
        // both the region name.
        sb.append("<td class=input><select MULTIPLE size=4 class=formInput NAME=" + internal + ">");
        for (int i=0; i<mRegionNames.size(); i++)
        {
        	String region = (String) mRegionNames.get(i);
        	sb.append ("<option value=\"" + region + "\" "
                    + (vals != null && vals.contains(region) ? "SELECTED" : "")
                    + ">" + region);
        }
        sb.append("</select></td>");
        sb.append("");
        
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // view bug
    
    public void customFormatting (Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug,
								boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo,
								WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
    {
		String s = "";
		// Without a bug, the cell shows only the non-breaking space.
		if (bs != null)
		{
			try
			{
				s = this.runFormula (bs).toString();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException (ex);
			}
		}
	
		// The request's iconTable attribute is placed before the translated field name in the
		// label cell.
		String iconTable = req.getAttribute("iconTable");
		sb.append("<td class=fitlabel>" + iconTable + getNameTranslation (req, me) + ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + s + "&nbsp;</DIV></td>");
    }
    
    /**
     * Marks the value as computed by runFormula rather than entered.
     */
    public boolean isCalculatedField ()
    {
        return true;
    }
    
}
