/*
 * Contract for a report type: moving settings between requests and ReportStruct, setting defaults,
 * and running it.
 */
package com.other;

public interface ReportAction {
	public void populateReportStruct( Request r, ReportStruct rs);
	public void populateRequest( Request r, ReportStruct rs);
	public void populateRequestForSelect( Request r, ReportStruct rs);
	public void setDefaults( Request r);
	public String runReport (Request r, StringBuffer attachments);
}
