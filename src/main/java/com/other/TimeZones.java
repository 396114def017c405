/*
 * Renders every TimeZone ID, with the current HttpHandler date formatted in that zone, into the
 * zones request value; one formatter is reused and its zone is reset before each row.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeZones implements Action
{
    public void process(Request req)
    {
        StringBuffer zones = new StringBuffer();
        String ids[] = TimeZone.getAvailableIDs();
        SimpleDateFormat sdf = Util.getSimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
        zones.append("<TABLE>\n");
        for (int i=0; i<ids.length;i++)
        {
            sdf.setTimeZone(TimeZone.getTimeZone(ids[i]));
            zones.append("<TR><TD><B>" + ids[i] + "</B></TD><TD> - " + sdf.format(HttpHandler.currentDate ) +"</TD></TR>\n");
        }
        zones.append("</TABLE>\n");
        req.mCurrent.put("zones",zones.toString());
    }
}
