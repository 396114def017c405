package selroria.custom.esa.reports;

import com.other.HttpHandler;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;

/**
 * Set up default parameters for WbsidTrend.
 */
public class WbsidTrendReport implements ReportAction {
    public void populateReportStruct(Request req, ReportStruct mData) {
    }

    public void populateRequest(Request req, ReportStruct mData) {
    }

    public void populateRequestForSelect(Request req, ReportStruct mData) {
    }

    /**
     * The (template) defaults to set for a new report.
     *
     * <p>This is just setting some of the parameters that this particular report uses.
     */
    public void setDefaults(Request req) {
        // Metric settings: dated from today, grouped by quarter, counted over field 154.
        req.mCurrent.put("metricEffectiveDate1", "today");
        req.mCurrent.put("metricType", "quarter");
        req.mCurrent.put("metricField", "154");

        // Chart size is 800 by 800.
        req.mCurrent.put("chart1Width", "800");
        req.mCurrent.put("chart1Height", "800");
        req.mCurrent.put("chart1ShowPercent", "on");

        req.mCurrent.put("page", "com.other.Report");

        // The page key is set just before this call, so the chain dispatches to the general report
        // engine with these defaults.
        com.other.HttpHandler.getInstance().processChain(req);
    }

    /**
     * Run the report.
     *
     * @param req              the request
     * @param reportVariables  holder for report variables defined.
     * @return always null
     */
    public String runReport(Request req, StringBuffer reportVariables) {
        // Returns null so the general report engine produces the output.
        return null;
    }
}
