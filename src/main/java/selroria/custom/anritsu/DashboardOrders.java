/*
 * Renders an "Orders" dashboard panel with three counts. getComponentDetails swaps the
 * SetDefinition's filter twice: once for records whose user field 52 is "No", and once for field
 * 21 matching "today" with operator 3. It then restores the caller's filter before building the
 * HTML. The static averageIgnoreField returns "SKIP" for a record whose DIVISION field is "MMD"
 * and null otherwise.
 */
package selroria.custom.anritsu;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DashboardComponent;
import com.other.FilterStruct;
import com.other.Request;
import com.other.SetDefinition;

import java.util.Vector;

public class DashboardOrders extends DashboardComponent {
  public static final int DIVISION = 14;

  public DashboardOrders(int uid) {
    super(uid);
  }

  public DashboardOrders() { }

  public DashboardOrders(Request r) throws Exception {
    super(r);
  }

  @Override
  public String getComponentDetails(Request r, SetDefinition sd) {
    ConfigInfo ci = ContextManager.getConfigInfo(r);
    BugManager bm = ContextManager.getBugManager(ci.mContextId);
    // Saved so the caller's filter can be put back after the two queries reuse sd.
    FilterStruct current = sd.mFilterStruct;
    FilterStruct notEntered = new FilterStruct(ci.mContextId);
    Vector values = new Vector();
    values.add("No");
    notEntered.setUserField(bm.getField(52.0), values);
    sd.mFilterStruct = notEntered;
    Vector buglist = ContextManager.getBugManager(r).getBugList(sd, r);
    int ordersNotEntered = buglist.size();

    FilterStruct receivedToday = new FilterStruct(ci.mContextId);
    values.clear();
    values.add("today");
    receivedToday.setUserField(bm.getField(21.0), values);
    // The comparison operator is stored in mUserFields under the field number plus "_Op".
    receivedToday.mUserFields.put("21_Op", new Integer(3));
    sd.mFilterStruct = receivedToday;
    buglist = ContextManager.getBugManager(r).getBugList(sd, r);
    int ordersReceivedToday = buglist.size();

    // Negative when more orders are not entered than were received today; for example, 4 received
    // and 6 not entered gives -2.
    int ordersAhead = ordersReceivedToday - ordersNotEntered;
    // Restoring the filter before returning keeps sd unchanged for the caller.
    sd.mFilterStruct = current;
    StringBuffer ret = new StringBuffer();
    ret.append("<DIV class=\"dashboardObjectList\" style=\"width: 30%; margin: 0px; padding: 0px;\">");
    ret.append("<table><tr><td class=fitlabel style=\"white-space: nowrap;\"># of Orders Not Entered</td><td align=right style=\"width: 100px;\">"+ordersNotEntered+"</td><tr>");
    ret.append("<tr><td class=fitlabel style=\"white-space: nowrap;\"># of Orders Received Today</td><td align=right style=\"width: 100px;\">"+ordersReceivedToday+"</td><tr>");
    ret.append("<table><tr><td class=fitlabel style=\"white-space: nowrap;\"># of Orders Ahead (Behind)</td><td align=right style=\"width: 100px;\">"+ordersAhead+"</td><tr></table>");
    ret.append("</DIV>");
    return ret.toString();
  }

  @Override
  public String getComponentConfigFields(Request r) {
    return "";
  }

  @Override
  public String getComponentType() {
    return "Orders";
  }

  public static String averageIgnoreField(Request req, Object bsObj) {
      BugStruct bs = (BugStruct)bsObj;

      if ("MMD".equals(bs.getUserField(DashboardOrders.DIVISION))) {
          return "SKIP";
      }
      return null;
  }
}
