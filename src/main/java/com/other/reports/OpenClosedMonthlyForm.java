/*
 * Puts the list of selectable fields into the request for the report form.
 */
package com.other.reports;

import com.other.Action;
import com.other.AdminChart;
import com.other.Request;

public class OpenClosedMonthlyForm implements Action {
  
  public void process(Request req) {
    req.mCurrent.put("fieldsForSelect", AdminChart.getFieldsForSelect(req, "", true));
  }
}
