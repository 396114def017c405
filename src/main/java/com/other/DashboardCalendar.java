package com.other;

/**
 * Dashboard component showing a calendar of the issues of every accessible track, placed by each
 * track's calendarDateField (the events FullCalendar builds): this month's events by date, each a
 * link to its issue.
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
        // Runs before calendarEvents is read from r.mCurrent below, so that read sees whatever
        // this call leaves in the request.
        new FullCalendar().process(r);
        String calendarId = "dashCalendar" + mId;
        StringBuffer ret = new StringBuffer();
        // this month's events, listed by date; each links to its issue
        ret.append("<DIV id=\"" + calendarId + "\" class=\"dashboardCalendar\"></DIV>\n");
        ret.append("<script type=\"text/javascript\">\n(function() {\n");
        // The value is placed inside braces, so it must be an object body holding an events array;
        // a missing value is printed as the text null.
        ret.append("var calendar = {<FBTNOSUB>" + r.mCurrent.get("calendarEvents") + "</FBTNOSUB>};");
        ret.append("\nvar now = new Date();");
        // This is a zero-padded month key: month 3 gives '03', and month 12 gives '012', sliced to
        // '12'. Each e.start must begin with this key to be kept.
        ret.append("\nvar month = now.getFullYear() + '-' + ('0' + (now.getMonth() + 1)).slice(-2);");
        ret.append("\nvar events = calendar.events.filter(function(e) { return e.start.indexOf(month) == 0; });");
        ret.append("\nevents.sort(function(a, b) { return a.start < b.start ? -1 : 1; });");
        ret.append("\nvar html = '<table class=calendarEvents>';");
        ret.append("\nevents.forEach(function(e) {");
        ret.append("\n  var a = document.createElement('a');");
        ret.append("\n  a.href = '<SUB URLADD>&page=com.other.ViewBug&CONTEXT=' + e.track + '&bugId=' + e.id;");
        // The title is set as text, so outerHTML writes it out escaped.
        ret.append("\n  a.textContent = e.title;");
        ret.append("\n  html += '<tr><td>' + e.start + '</td><td>' + a.outerHTML + '</td></tr>';");
        ret.append("\n});");
        ret.append("\ndocument.getElementById('" + calendarId + "').innerHTML = html + '</table>';");
        ret.append("\n})();\n</script>\n");
        return (ret.toString());
    }

    public String getComponentConfigFields(Request r) {
        return ("");
    }

    public String getComponentType() {
        return ("Calendar");
    }
}
