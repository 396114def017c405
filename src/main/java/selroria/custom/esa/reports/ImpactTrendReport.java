/*
 * Report action whose only work happens in setDefaults. It seeds a quarterly metric on field 143,
 * effective today, with an 800 by 800 chart, then dispatches to the generic report page. runReport
 * returns null and the populate hooks do nothing.
 */
package selroria.custom.esa.reports;

import com.other.HttpHandler;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;

/** This class is for displaying the trend
 *  of the likelihood and (max) impacts of the
 *  Risks.
 */
public class ImpactTrendReport implements ReportAction{

	@Override
	public void populateReportStruct(Request req, ReportStruct rs) {
	}

	@Override
	public void populateRequest(Request req, ReportStruct rs) {

	}

	@Override
	public void populateRequestForSelect(Request req, ReportStruct rs) {

	}

	@Override
	public void setDefaults(Request req) {
		
		req.mCurrent.put("metricEffectiveDate1", "today");
		
		req.mCurrent.put("metricType", "quarter");
		req.mCurrent.put("metricField", "143");

		req.mCurrent.put("chart1Width", "800");
		req.mCurrent.put("chart1Height", "800");

	    // The page key must be set before processChain so the chain routes to com.other.Report.
	    req.mCurrent.put("page", "com.other.Report");
	    HttpHandler.getInstance().processChain(req);
		
	}

	@Override
	public String runReport(Request req, StringBuffer reportVariables) {
		return null;
	}

}
