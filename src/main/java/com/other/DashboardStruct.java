package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * The basic structure for defining a set of dashboard components for a single login id.
 * <p>
 */
public class DashboardStruct {
    /** Delimeters for separating information in an object's serialized form. */
    public static String LOGIN = "Login:";

    public static String DASHTYPE = "DashType:";

    private static String COLUMN = "<!-- COLUMN -->";

    private static String COLLAPSED = "<!-- COLLAPSED -->";

    /** The various columns that can be used to lay out the dashboard */
    public Vector mColumns = new Vector();

    /**
     * Not read or written anywhere in this class.
     */
    public int mCount;

    /** The object's identifier */
    public long mId = -1;

    /** The dashboard's login id */
    public String mLoginId;

    /**
     * The layout of the columns on the dashboard - can be a single string ("100") or more (e.g.
     * "50_50")
     */
    public String mDashType = "50_50";

    /**
     * Remove a component from the dashboard based on it's id. If found and removed it is also
     * deleted through the DashboardManager.
     * <p>
     * 
     * @param uid Component id to remove.
     *            <p>
     * @return true if the component was found, false otherwise.
     */
    public boolean deleteComponent(int uid) {
        // Removes only the first match; duplicate ids in other columns stay.
        for (int c = 0; c < mColumns.size(); c++) {
            Vector col = (Vector) mColumns.elementAt(c);
            for (int d = 0; d < col.size(); d++) {
                DashboardComponent dc = (DashboardComponent) col.elementAt(d);
                if (dc.mId == uid) {
                    col.removeElementAt(d);
                    try {
                        // A storage failure is logged but the component is still gone from the
                        // layout, and true is still returned.
                        DashboardManager.getInstance().deleteDashboardComponent(dc);
                    } catch (SelroriaDataAccessException ex) {
                        ExceptionHandler.handleException(ex);
                    }
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Retrieve a specific component from the dashboard based on the component id. Note that this
     * doesn't remove the component from the dashboard
     * <p>
     * 
     * @param uid Component id to retrieve
     *            <p>
     * @return DashboardComponent object if found, null otherwise
     */
    public DashboardComponent getComponent(int uid) {
        for (int c = 0; c < mColumns.size(); c++) {
            Vector col = (Vector) mColumns.elementAt(c);
            for (int d = 0; d < col.size(); d++) {
                DashboardComponent dc = (DashboardComponent) col.elementAt(d);
                if (dc.mId == uid) {
                    return (dc);
                }
            }
        }
        return (null);
    }


    public void collapseComponent(int id) {
        DashboardComponent dc = getComponent(id);
        if (dc != null) {
            dc.setCollapsed(true);
        }
    }

    public void expandComponent(int id) {
        DashboardComponent dc = getComponent(id);
        if (dc != null) {
            dc.setCollapsed(false);
        }
    }

    /**
     * Return an the dashboard's details as a block of text for serialization.
     * <p>
     * 
     * @return String containing dashboard information in serialized form.
     */
    public String encodeInfo() {
        StringBuffer ret = new StringBuffer();
        // Columns are written as a marker line followed by component ids, one per line; decodeInfo
        // reads the same layout.
        ret.append(LOGIN + mLoginId);
        ret.append("\n" + DASHTYPE + mDashType);
        for (int c = 0; c < mColumns.size(); c++) {
            ret.append("\n" + COLUMN);
            Vector col = (Vector) mColumns.elementAt(c);
            for (int d = 0; d < col.size(); d++) {
                DashboardComponent dc = (DashboardComponent) col.elementAt(d);
                ret.append("\n" + dc.mId);
            }
        }
        return (ret.toString());
    }

    /**
     * Set the object's details from serialized text.
     * 
     * @param br Reader to read from.
     *            <p>
     * @throws IOException
     */
    public void decodeInfo(BufferedReader br) throws IOException {
        String line;
        // Stays null until the first column marker, so an id line before any marker throws, and
        // the error is logged and the id skipped.
        Vector column = null; // need to initialize to catch case of blank
        // dashboard
        while ((line = br.readLine()) != null) {
            if (line.indexOf(LOGIN) == 0) {
                mLoginId = line.substring(LOGIN.length());
            } else if (line.indexOf(DASHTYPE) == 0) {
                mDashType = line.substring(DASHTYPE.length());
            } else if (line.indexOf(COLUMN) == 0) {
                column = new Vector();
                mColumns.addElement(column);
            } else {
                try {
                    long dcid = Long.parseLong(line);
                    // Ids whose component no longer exists are dropped silently.
                    DashboardComponent dc = DashboardManager.getInstance().getDashboardComponent(
                            dcid);
                    if (dc != null) {
                        column.addElement(dc);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
        // Merge all columns into one when a default dash type is configured
        Properties props = ContextManager.getGlobalProperties(0);
        // A global default dash type overrides the saved one and forces all columns into one.
        if (props.get("defaultDashType") != null) {
            mDashType = (String) props.get("defaultDashType");
            mergeDashColumns();
        }
    }

    /**
     * Call to merge all components in all columns into one - used when user has specified the
     * ##defaultDashType property.
     */
    public void mergeDashColumns() {
        // Interleaves row by row: columns [a,b] and [c] become [a,c,b].
        if (mColumns.size() > 1) {
            Vector singleColumn = new Vector();
            int max = 0;
            for (int c = 0; c < mColumns.size(); c++) {
                Vector next = (Vector) mColumns.elementAt(c);
                if (next.size() > max) {
                    max = next.size();
                }
            }
            for (int i = 0; i < max; i++) {
                for (int c = 0; c < mColumns.size(); c++) {
                    Vector next = (Vector) mColumns.elementAt(c);
                    if (next.size() > i) {
                        singleColumn.addElement(next.elementAt(i));
                    }
                }
            }
            mColumns = new Vector();
            mColumns.add(singleColumn);
        }
    }

    /**
     * Ids not already on this dashboard are ignored, so reorder can neither add nor duplicate
     * components.
     */
    private Vector getNewColumn(String[] list) {
        Vector newColumn = new Vector();
        if (list == null) {
            return (newColumn);
        }
        for (int c = 0; c < list.length; c++) {
            String trimmed = list[c].trim();
            if (trimmed.length() > 0) {
                // Parses the untrimmed entry, so padded ids throw NumberFormatException and abort
                // the reorder.
                int dcid = Integer.parseInt(list[c]);
                DashboardComponent dc = getComponent(dcid);
                if (dc != null) {
                    newColumn.addElement(dc);
                }
            }
        }
        return (newColumn);
    }

    /**
     * Reorder the components on the dashboard. This assumes the HTTP request parameter contains a
     * string array of component id's for each column in the dashboard.
     * <p>
     * Components not listed in the request are dropped from the dashboard.
     * <p>
     * 
     * @param r the request which has the component id's in parameters.
     */
    public void reorder(Request r) {
        String colwidth[] = { "100" };
        // FloatLeft is a single column; otherwise the column count is the number of parts, so
        // "50_50" gives 2.
        if (!"FloatLeft".equals(mDashType)) {
            colwidth = mDashType.split("_");
        }
        Vector newCols = new Vector();
        for (int c = 0; c < colwidth.length; c++) {
            String list[] = r.getAttributes("THELISTCOL" + c + "[]");
            Vector column = getNewColumn(list);
            newCols.add(column);
        }
        mColumns = newCols;
    }

    /**
     * Add a component to the dashboard. This always puts the object in the first (left) column.
     * <p>
     * 
     * @param dc Component to add
     */
    public void addComponent(DashboardComponent dc) {
        // Creates the first column on an empty dashboard so a new component always has a place.
        if (mColumns.size() == 0) {
            Vector column = new Vector();
            mColumns.addElement(column);
        }
        Vector column = (Vector) mColumns.elementAt(0);
        column.addElement(dc);
    }
}
