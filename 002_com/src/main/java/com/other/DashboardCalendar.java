package com.other;

/**
 * Dashboard component showing a calendar of the issues of every accessible track, placed by each
 * track's calendarDateField (the events FullCalendar builds). Clicking an event opens the issue.
 */
public class DashboardCalendar extends DashboardComponent {
    public DashboardCalendar(int uid) {
        super(uid);
    }

    public DashboardCalendar() {
        super();
    }

    public DashboardCalendar(Request r) throws Exception {
        super(r);
        mTitle = "Calendar";
    }

    public String getComponentDetails(Request r, SetDefinition sd) {
        new FullCalendar().process(r);
        String calendarId = "dashCalendar" + mId;
        StringBuffer ret = new StringBuffer();
        ret.append("<DIV id=\"" + calendarId + "\" class=\"dashboardCalendar\"></DIV>\n");
        ret.append("<script type=\"text/javascript\">\n");
        ret.append("jQuery('#" + calendarId + "').fullCalendar({");
        ret.append("\n  header: { left: 'prev,next today', center: 'title', right: 'month,agendaWeek,agendaDay' },");
        ret.append("\n  eventClick: function(calEvent) {");
        ret.append("\n    window.location = '<SUB URLADD>&page=com.other.ViewBug&CONTEXT=' + calEvent.track + '&bugId=' + calEvent.id;");
        ret.append("\n    return false;");
        ret.append("\n  },");
        ret.append("<FBTNOSUB>" + r.mCurrent.get("calendarEvents") + "</FBTNOSUB>");
        ret.append("\n});\n</script>\n");
        return (ret.toString());
    }

    public String getComponentConfigFields(Request r) {
        return ("");
    }

    public String getComponentType() {
        return ("Calendar");
    }
}
