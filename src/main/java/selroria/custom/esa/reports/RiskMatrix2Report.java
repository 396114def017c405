package selroria.custom.esa.reports;

import com.other.BugManager;
import com.other.ContextManager;
import com.other.Report;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SwitchContext;
import com.other.UserProfile;
import com.other.riskmgr.RiskCustomUserField;

import java.util.Vector;

/*
 * Customization for Reports in MultiReq - Modify the methods below
 * to perform client-specific customizations.
 * 
 */
 
// DO NOT MODIFY THE IMPORTS unless the change is required for the customizations performed
// in this class.
 
public class RiskMatrix2Report implements ReportAction {

	// This method takes the request (user input for the report), and a report structure (which
	// is going to eventually be used to display the report on a page).  Any fields that come
	// from a normal form (a form the user fills out to indicate which parts of the report to
	// display) should be set into the report structure (rs).
	// The request is passed in as well so any request parameters can be accessed (e.g. user id)
	// 
	// This method's name "populateReportStruct" strangely, has just what we need:
	//     The user's input is in the Request
	//     The input necessary to display the report is going to live in the REPORT STRUCT
	public void populateReportStruct(Request req, ReportStruct rs)
	{
		
	}
	
	// The next method, populateRequest, has a request param (as the populateReportStruct method does)
	// The populateRequest method should copy data from a report struct (rs) into
	// the request to display the form the user filled out to edit the report.
	public void populateRequest(Request req, ReportStruct rs)
	{
		
	}
	
	// THe next method populates the HTML select objects in the request for the form to setup the report
	// Call util.getFieldAreaList(..) to get the list of areas (fields)
	// Call Util.getFieldAreaListForBug(..)  to get a filtered list of fields for the chosen "chart subject"
	// Don't forget to set the list of areas into the request (that is what is passed into the method)
	public void populateRequestForSelect(Request req, ReportStruct rs)
	{
		
	}
	
	// Sets the default values used to create the report.
	// You generally won't need to change this.
	public void setDefaults(Request req)
	{
		
	}
	
	// This is the workhorse method - it creates the report
	// You will be able to lookup information from the database here if necessary.
	public String runReport(Request req, StringBuffer reportVariables)
	{
		// The context value is overwritten with "0" before the switch, so any context already in
		// the request is replaced and this report always runs in the one the switch sets up from
		// "0".
		req.mCurrent.put("CONTEXT", "0");
		SwitchContext.switchContext(req);
		// The bug manager is looked up only after the switch, so it comes from the switched
		// request; moving this line above the switch would read from whatever context was there
		// before.
		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		SetDefinition sd = Report.getReportSetDefinition(req);
		// The bug list is limited by the report's set definition, taken from the same request.
		Vector buglist = bm.getBugList(sd, req);
		// The string built here is returned unchanged as the report output.
		return RiskCustomUserField.generateRiskMatrixTable(req, buglist);
	}
	
	//  You will be able to copy and alter methods in Util, ModifyBug, etc to add the "magic" you need...
}
