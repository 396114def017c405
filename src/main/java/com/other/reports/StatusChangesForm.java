/*
 * Prepares the report options form by storing HTML selects for the heading, the detail fields, the
 * grouping and a top heading list into the request, together with the current month. The default
 * choices depend on whether externalHostname matches the same host that StatusChanges checks.
 */
package com.other.reports;

import com.other.Action;
import com.other.AdminChart;
import com.other.ContextManager;
import com.other.Request;
import com.other.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class StatusChangesForm implements Action {
    @Override
    public void process(Request req) {
        Vector vSelected = new Vector();
        String selectedGrouping = "";
        String selectedHeading = "";
        Properties props0 = ContextManager.getGlobalProperties(0);
        if ("reports.customer.example".equals(props0.get("externalHostname"))) {
            // Field ids of 100 and above are user fields, and lower ids are built-in fields.
            vSelected = Util.string2Vector("107 122 5 116 120 119 121 115 112");
            selectedGrouping = "120";
            selectedHeading = "101";
        } else {
            vSelected = Util.string2Vector("1 2 3 4 5 6 22");
            selectedGrouping = "9";
            selectedHeading = "9";
        }
        req.mCurrent.put("headingsForSelect", AdminChart.getFieldsForSelect(req, selectedHeading, true));
        req.mCurrent.put("fieldsForSelect", AdminChart.getFieldsForSelect(req, vSelected, false, null, false, true));
        req.mCurrent.put("groupingFieldsForSelect", AdminChart.getFieldsForSelect(req, selectedGrouping, false));

        Vector listFields = new Vector();
        // The top heading select is limited to fields 2 and 6.
        listFields.addElement("2");
        listFields.addElement("6");
        req.mCurrent.put("topHeadingSelect", AdminChart.getFieldsForSelect(req, Util.string2Vector(selectedGrouping), true, null, false, false, listFields));

        req.mCurrent.put("topSummaryValues", "<SUB sNoheadingSelected>");

        // The MM/yyyy format matches how StatusChanges parses the datepicker value.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
        req.mCurrent.put("CurrentMonth", sdf.format(new Date()));
    }
}
