/*
 * Report action that only sets defaults for a top ten listing: the title, totals, selected
 * columns, sorting on column 118 with the sort order flag false, and the "topTen" flag. It then
 * dispatches to the generic report page. runReport returns null and the populate hooks are empty.
 */
package selroria.custom.esa.reports;

import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.Util;

public class TopTenReport implements ReportAction {

    public TopTenReport() {
    }

    public void populateReportStruct(Request req, ReportStruct rs) {
    }

    public void populateRequest(Request req, ReportStruct rs) {
    }

    public void populateRequestForSelect(Request req, ReportStruct rs) {
    }

    public void setDefaults(Request req) {
    	req.mCurrent.put("reportTitle", "Top Ten Risk Report");
        req.mCurrent.put("heading1", "9");
        req.mCurrent.put("totalsOnBottom", "on");
        req.mCurrent.put("totalFields", "1 109");
        req.mCurrent.put("INTERNALV:totalFields", Util.string2Vector("1 109"));
        req.mCurrent.put("selectedColumns", 
        		Util.string2Vector("1 118 2 5 105 109"));
        SetDefinition sd = MainMenu.getSetDefinition(req);
        // This changes the shared set definition's comparer, so the report chain below orders
        // risks by column 118 before the list is cut to ten.
        sd.mBugComparer.setType(118.0);
        sd.mBugComparer.setSortOrder(false);
        // "topTen" is the name RiskRegisterReport checks to stop after its first ten risks.
        req.mCurrent.put("topTen", "on");
        req.mCurrent.put("page", "com.other.Report");
        HttpHandler.getInstance().processChain(req);

    }


    public String runReport(Request req, StringBuffer reportVariables) {
    	return null;
    }
    
}
