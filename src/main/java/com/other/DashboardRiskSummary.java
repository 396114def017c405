/*
 * Renders the same tile as the risk matrix, but first sets RiskSummary to ONLY in the request
 * before delegating.
 */
package com.other;

public class DashboardRiskSummary extends DashboardRiskMatrix {
    public DashboardRiskSummary(int uid) {
        super(uid);
    }

    public DashboardRiskSummary() {
        super();
    }

    public DashboardRiskSummary(Request r) throws Exception {
        super(r);
    }

    public String getComponentDetails(Request r, SetDefinition sd) {
        r.mCurrent.put("RiskSummary", "ONLY");
        return (super.getComponentDetails(r, sd));
    }
}
