package selroria.custom.esa.reports;

import com.other.HttpHandler;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.Util;

/**
 * Set up default parameters for WbsidReport.
 * The defaults are handed on to the general report engine.
 */
public class WbsidReport implements ReportAction {
    /**
     * Left empty; this report only supplies defaults and relies on the general engine for the
     * rest.
     */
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
        // Heading and column values are field numbers passed as strings; the report engine reads
        // them from the request, so the same numbers appear in the column list below.
        req.mCurrent.put("heading1", "9");
        req.mCurrent.put("heading2", "154");
        req.mCurrent.put("totalsOnBottom", "on"); // put the totals on the bottom

        // show the total for each of these fields
        req.mCurrent.put("totalFields", "1 109");
        // The plain string and the vector form carry the same list "1 109"; both keys are set, so
        // change them together or the two will disagree.
        req.mCurrent.put("INTERNALV:totalFields", Util.string2Vector("1 109"));

        // the columns to show in the report
        req.mCurrent.put("selectedColumns", Util.string2Vector("1 2 5 9 154 105 109"));

        req.mCurrent.put("chart1Type", "bar");
        req.mCurrent.put("chart1ReverseAxes", "on");
        req.mCurrent.put("chart1ShowPercent", "on");

        // use the general report "engine"
        req.mCurrent.put("page", "com.other.Report");

        // The page key must be set before this call, since the chain dispatches to whatever page
        // is named in the request at that point.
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
