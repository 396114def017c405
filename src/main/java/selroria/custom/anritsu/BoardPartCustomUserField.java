/*
 * Keeps a table of board-part rows on top of BaseCustomUserField. Each row has thirteen numbered
 * columns, and their kinds come from TYPES. The constructor loads the fault-code choices from the
 * field's custom formula, or writes the defaults into it, and then builds dropdowns for three list
 * columns. The overridden hooks read the "group" vector from the request's long-term map to
 * decide, per user, column order, hidden and read-only columns, titles and hidden rows. Other
 * hooks emit HTML and script fragments, and customColumnValue flattens the stored rows into text
 * for lists or export.
 */
package selroria.custom.anritsu;

import com.other.BaseCustomUserField;
import com.other.BugStruct;
import com.other.DropdownHashtable;
import com.other.Export;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class BoardPartCustomUserField extends BaseCustomUserField {
    /**
     * Column ids start at 1 so they can index TYPES, ALT_TITLES and the order arrays directly;
     * slot 0 of those arrays is a placeholder.
     */
    public static Integer BOARDPARTNUM = new Integer(1);
    public static Integer BOARDSN = new Integer(2);
    public static Integer REPLACEDPARTNUM = new Integer(3);
    public static Integer REFDESIGNATOR = new Integer(4);
    public static Integer DATECODE = new Integer(5);
    public static Integer COMMENT = new Integer(6);
    public static Integer FIXPROBLEM = new Integer(7);
    public static Integer FAULTCODES = new Integer(8);
    public static Integer REPLACEDBOARDSN = new Integer(9);
    public static Integer RETURNEDPART = new Integer(10);
    public static Integer TYPE = new Integer(11);
    public static Integer DELETE_DATE = new Integer(12);
    public static Integer PARTTABLE_ID = new Integer(13);
    /**
     * Equals the highest column id, PARTTABLE_ID.
     */
    public static int NUM_FIELDS = 13;

    /**
     * Maps a display position to a column id for users in FO_GROUPNAME, read by getAltOrder.
     * Position 0 holds null and PARTTABLE_ID has no slot, so position 13 falls past the end and
     * getAltOrder leaves it as 13.
     */
    public static Integer[] FO_ORDER = {null, REPLACEDPARTNUM, BOARDPARTNUM, BOARDSN, REFDESIGNATOR, RETURNEDPART, FAULTCODES, REPLACEDBOARDSN, FIXPROBLEM, TYPE, COMMENT, DATECODE, DELETE_DATE};
    /**
     * The same position-to-column map for every user outside FO_GROUPNAME.
     */
    public static Integer[] ME_ORDER = {null, REPLACEDPARTNUM, REFDESIGNATOR, DATECODE, FAULTCODES, BOARDPARTNUM, BOARDSN, REPLACEDBOARDSN, RETURNEDPART, TYPE, COMMENT, FIXPROBLEM, DELETE_DATE};

    /**
     * Fields that are hidden depending on who is logged in
     */
    public static Integer[] FO_HIDDEN = { DATECODE, TYPE };
    /**
     * Empty, so users outside FO_GROUPNAME only lose DELETE_DATE and PARTTABLE_ID, which
     * fieldHidden handles before this lookup.
     */
    public static Integer[] ME_HIDDEN = { };
    /**
     * Only consulted for users outside FO_GROUPNAME. fieldReadonly decides FIXPROBLEM before it
     * reaches this array, so in practice only RETURNEDPART is affected here.
     */
    public static Integer[] ME_READONLY = { RETURNEDPART, FIXPROBLEM};

    /**
     * Name of custom field prefix
     */
    private static String mCustomPrefix = "boardparts";

    /**
     * Group Names that can view certain fields
     */
    public static final String FO_GROUPNAME = "FO Service Group";
    /**
     * Membership in this group makes the TYPE value "ME" instead of "TSE" in fieldHidden and
     * fieldReadonly.
     */
    public static final String ME_GROUPNAME = "MMD ME Group";
    /**
     * Matched against rows whose TYPE is "TSE" when deciding whether FIXPROBLEM is left open.
     */
    public static final String MMD_GROUPNAME = "MMD Group";

    /**
     * ID for the entry #
     */
    public static final String ENTRY_NUM = "BOARDPART_ENTRY";

    /**
     * Field Types
     */
    public static int[] TYPES = {-1, 1, //boardpartnum
        1, //boardsn
        1, //replacedpartnum
        1, //refdesignator
        1, //datecode
        1, //comment
        2, //fixproblem
        2, //faultcode
        1, //replaced board sn
        2, //returned part
        1, //type
        1, //delete date
        1  //part table id
    };
    
   /**
    * Alternative titles for some fields
    */
    public static String[] ALT_TITLES = {null, "Old/Out Assy P/N", "Old/Out Assy S/N", "Replaced P/N", null, null, "Comment", null, null,
         "New/In Assy S/N", "Return to MMD?", null, null, null};

    /**
    * Titles for the custom fields
    */
    @Override
    public void setupTitles() {
        // Fills the base class's mTitles map, keyed by column id; getAltTitle may swap these
        // defaults for ALT_TITLES entries.
        mTitles.put(BOARDPARTNUM, "Assy P/N");
        mTitles.put(BOARDSN, "Original Assy S/N");
        mTitles.put(REPLACEDPARTNUM, "Failed P/N");
        mTitles.put(REFDESIGNATOR, "Ref Des");
        mTitles.put(DATECODE, "Date Code");
        mTitles.put(COMMENT, "Part Table Comment");
        mTitles.put(FIXPROBLEM, "Fixed?");
        mTitles.put(FAULTCODES, "Fault Codes");
        mTitles.put(REPLACEDBOARDSN, "Replacement Assy S/N");
        mTitles.put(RETURNEDPART, "Returned?");
        mTitles.put(TYPE, "Type");
        mTitles.put(DELETE_DATE, "Delete Date");
        mTitles.put(PARTTABLE_ID, "Part Table ID");

        // Filter names are kept separately from the display titles and are keyed by the same
        // column ids.
        mFilterName.put(BOARDPARTNUM, "BoardPart");
        mFilterName.put(BOARDSN, "BoardSN");
        mFilterName.put(REPLACEDPARTNUM, "ReplacedPart");
        mFilterName.put(REFDESIGNATOR, "ReferenceDesignator");
        mFilterName.put(DATECODE, "DateCode");
        mFilterName.put(COMMENT, "Comment");
        mFilterName.put(FIXPROBLEM, "FixProblem");
        mFilterName.put(FAULTCODES, "FaultCodes");
        mFilterName.put(REPLACEDBOARDSN, "ReplacementBoardSN");
        mFilterName.put(RETURNEDPART, "ReturnedPart");
        mFilterName.put(TYPE, "Type");
        mFilterName.put(DELETE_DATE, "Delete Date");
        mFilterName.put(PARTTABLE_ID, "Part Table ID");
    }


    /**
     * The leading empty string gives each dropdown a blank first entry.
     */
    public static String[] FIXPROBLEM_OPTIONS = {"", "Yes", "No", "Unknown"};
    public static String[] RETURNEDPART_OPTIONS = {"", "Yes", "No"};
    /**
     * Only a default. Because the field is static, a custom formula read by any instance's
     * constructor replaces it for every instance.
     */
    public static String[] FAULTCODES_OPTIONS = {"", "Open/partially open", "Short/partially short","Solder bridge", "Cold solder", "Missing solder", "Burnt part", "Cracked part", "Missing part", "Misloaded part", "Damaged part", 
        "Wrong orientation", "Intermittent", "Temperature-related", "Failed part", "Other"};

    public BoardPartCustomUserField(UserField uf) {
        super(uf, mCustomPrefix, TYPES);
        me = uf;
        rowMax = MAX_ITEMS;
        noicons = true;
        // A non-empty formula overrides the fault codes. For example, "#Open#Short" splits into
        // "", "Open" and "Short", so the leading '#' becomes the blank first option.
        if (me.mCustomClassFormula != null && me.mCustomClassFormula.length() != 0) {
            try {
                FAULTCODES_OPTIONS = me.mCustomClassFormula.split("#");
            } catch (Exception ex) {
                //nothing needed
            }
        } else if (me.mCustomClassFormula == null || me.mCustomClassFormula.length() == 0) {
            // With no formula, each default option is written back with a '#' before it. For
            // example, {"", "Yes"} would give "##Yes".
            String formula = "";
            for (int i = 0; i < FAULTCODES_OPTIONS.length; i++) {
                formula += "#";
                formula += FAULTCODES_OPTIONS[i];
            }
            me.mCustomClassFormula = formula;
        }
        // The dropdowns are built after the formula step so that FAULTCODES uses any custom list;
        // LIST_FIELDS is indexed by column id.
        LIST_FIELDS[RETURNEDPART.intValue()] = populateOptions(RETURNEDPART_OPTIONS);
        LIST_FIELDS[FIXPROBLEM.intValue()] = populateOptions(FIXPROBLEM_OPTIONS);
        LIST_FIELDS[FAULTCODES.intValue()] = populateOptions(FAULTCODES_OPTIONS);
    }

    /**
     * Each option string serves as both key and value.
     */
    private static DropdownHashtable populateOptions(String[] options) {
        DropdownHashtable ret = new DropdownHashtable();
        for (int i = 0; i < options.length; i++) {
            ret.put(options[i], options[i]);
        }
        ret.setSortOrder(DropdownHashtable.LOAD);
        return ret;
    }

    /**
     * Returns true on the first element equal to x. A null array, or a null element met before a
     * match, ends in the catch and returns false.
     */
    public boolean arrayContains(Integer[] a, int x) {
        try {
            for (int i = 0; i < a.length; i++) {
                if (a[i].intValue() == x) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     *  Are we hiding the field?
     */
    @Override
    public String fieldHidden(Request req, int field) {
        // Returns null to leave a field visible and a string otherwise. DELETE_DATE and
        // PARTTABLE_ID get "" for every user, before any group lookup.
        if (field == DELETE_DATE.intValue() || field == PARTTABLE_ID.intValue()) {
            return "";
        }
        // Requires a "group" Vector in req.mLongTerm; if it is missing, the contains call throws
        // NullPointerException.
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        boolean FO = groupNames.contains(FO_GROUPNAME);
        Integer[] a = FO_HIDDEN;
        if (FO == false) {
            a = ME_HIDDEN;
        }
        if (arrayContains(a, field)) {
            // Only users in FO_GROUPNAME reach this branch, because the ME_HIDDEN array is empty;
            // so for TYPE it yields "FO".
            if (field == TYPE.intValue()) {
                boolean me = groupNames.contains(ME_GROUPNAME);
                if (FO) {
                    return "FO";
                }
                if (me) {
                    return "ME";
                }
                return "TSE";
            } else {
                return "";
            }
        }
        return null;
    }

    /**
     * Does this column hold data for the row?
     */
    @Override
    public boolean checkForData(int col, String str) {
        // Only a non-empty BOARDPARTNUM or REPLACEDPARTNUM marks a row as holding data; str must
        // not be null.
        if (col == BOARDPARTNUM.intValue() && str.length() > 0) {
            return true;
        }
        if (col == REPLACEDPARTNUM.intValue() && str.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Is a field readonly?
     */
    @Override
    public String fieldReadonly(Request req, int field, Hashtable rowData) {
        // Returns null or a string for each field, based on the user's groups and, for FIXPROBLEM,
        // on the row's own values.
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        boolean FO = groupNames.contains(FO_GROUPNAME);
        // FIXPROBLEM returns null when there is no row or no TYPE, or when the row's TYPE matches
        // one of the user's groups ("FO", "TSE" or "ME"). Otherwise it returns the stored value,
        // so a "ME" row viewed by an FO user whose value is "Yes" returns "Yes".
        if (field == FIXPROBLEM.intValue()) { //readonly unless group matches type
            if (rowData == null) {
                return null;
            }
            // Row hashtables are keyed by the column id as a string, for example "11" for TYPE.
            String type = (String) rowData.get("" + TYPE);
            if (type == null) {
                return null;
            }
            if (type.equals("FO") && FO) {
                return null;
            }
            boolean TSE = groupNames.contains(MMD_GROUPNAME);
            if (type.equals("TSE") && TSE) {
                return null;
            }
            boolean ME = groupNames.contains(ME_GROUPNAME);
            if (type.equals("ME") && ME) {
                return null;
            }
            String fixed = (String) rowData.get("" + FIXPROBLEM);
            if (fixed == null) return "";
            return fixed;
        }

        // For users outside FO_GROUPNAME, any column other than TYPE returns "" if it is in
        // ME_READONLY and null otherwise.
        if (field != TYPE.intValue() && FO == false) {
            if (arrayContains(ME_READONLY, field)) {
                return "";
            } else {
                return null;
            }
        }
        // TYPE is null for FO users and otherwise "ME" or "TSE", the same choice fieldHidden makes
        // from the groups.
        if (field == TYPE.intValue()) {
            boolean me = groupNames.contains(ME_GROUPNAME);
            if (FO) {
                return null;
            }
            if (me) {
                return "ME";
            }
            return "TSE";
        }
        // Reached only by FO users for columns other than TYPE and FIXPROBLEM.
        return null;
    }

    /**
     * How is the field ordered?
     */
    @Override
    public int getAltOrder(Request req, int index) {
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        boolean FO = groupNames.contains(FO_GROUPNAME);
        if (FO) {
            try {
                // An out-of-range position, or the null at slot 0, throws; the catch keeps the
                // position unchanged.
                index = FO_ORDER[index];
            } catch (Exception ex) { }
        } else {
            try {
                index = ME_ORDER[index];
            } catch (Exception ex) { }
        }
        return index;
    }

    /**
     * What is the name of the column heading?
     */
    @Override
    public String customColumnHeading(UserProfile up, int id) {
        // Wraps the profile's groups in a temporary Request so the request-based getAltTitle can
        // be reused. A null profile or group list gives an empty vector, which yields the default
        // titles.
        Vector v = new Vector();
        if (up != null && up.mGroupName != null) {
            v = up.mGroupName;
        }
        Request tempReq = new Request();
        tempReq.mLongTerm.put("group", v);
        return this.getAltTitle(tempReq, id, (String) mTitles.get(new Integer(id)));
    }

    /**
     * What is the alternative title for a field?
     */
    @Override
    public String getAltTitle(Request req, int index, String title) {
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        // COMMENT always takes its ALT_TITLES entry, regardless of group. The index must stay
        // within 0 to 13 to fit ALT_TITLES.
        if (index == COMMENT.intValue()) {
            return ALT_TITLES[index];
        }
        boolean FO = groupNames.contains(FO_GROUPNAME);
        // FO users get the non-null ALT_TITLES entry; for example, BOARDSN (2) shows "Old/Out Assy
        // S/N". Everyone else keeps the passed title.
        if (FO) {
            if (ALT_TITLES[index] != null) {
                return ALT_TITLES[index];
            } else {
                return title;
            }
        }
        return title;
    }

    /**
     *  The text, if any, to put before a cell
     */
    @Override
    public String getPreInput(Request req, String fieldName) {
        // Matches only when the name ends with "Cell<id>", which relies on field names ending in
        // the column id.
        if (fieldName.endsWith("Cell" + REPLACEDPARTNUM) || fieldName.endsWith("Cell" + BOARDPARTNUM)) {
            // The icon's name and id are built from the field name, so each part-number cell gets
            // its own icon.
            return "<img alt=\"Invalid\" title=\"Invalid\" name=\"" + fieldName + "ValidIcon\" id=\"" + fieldName + "ValidIcon\" src=\"<SUB REVISIONPREFIX>selroria/custom/anritsu/anritsu_invalid.png\"> ";
        }
        return "";
    }

    /**
     * What are the input parameters for the field?
     */
    @Override
    public String getInputParams(Request req, String fieldName, Integer fieldId) {
        String params = "";
        if (fieldId.equals(COMMENT)) {
            params = "";
        }
        // Only the two part-number inputs call ajaxValidatePart with their own field name on blur.
        if (fieldId.equals(REPLACEDPARTNUM) || fieldId.equals(BOARDPARTNUM)) {
            params += " onblur=\"ajaxValidatePart('" + fieldName + "');\"";
        }
        return params;
    }

    /**
     * What is the input width for the field?
     */
    @Override
    public String getInputWidth(Request req, Integer fieldId) {
        // Part-number inputs get no width style but size 16 from getInputSize; the other inputs
        // get 95% width and size 8.
        if (fieldId.equals(REPLACEDPARTNUM) || fieldId.equals(BOARDPARTNUM)) {
            return "";
        }
        return "width: 95%";
    }

    public String getInputSize(Request req, Integer fieldId) {
        if (fieldId.equals(REPLACEDPARTNUM) || fieldId.equals(BOARDPARTNUM)) {
            return "16";
        }
        return "8";
    }

    /**
     * Does the delete icon show up after the text?
     */
    @Override
    public boolean showCloseIconLast() {
        return true;
    }

    /**
     * What are the extra row icons, if any?
     */
    @Override
    public String getExtraButtons(Request req) {
        // The button's id and the copyLastCustomRow argument both use this table's prefix, so each
        // table copies only its own rows.
        String prefix = customPrefix;
        return " <img style=\"cursor: pointer;\" id=" + prefix + "CopyImage src=\"<SUB REVISIONPREFIX>com/other/down_arrow.gif\" onclick=\"javascript:copyLastCustomRow('" + prefix + "');\"> Copy";
    }

    /**
     * What is the header style and color, if any?
     */
    @Override
    public String getHeaderStyle(Request req) {
        return "font-size: 10px; text-align: center;";
    }

    /**
     * What are the column widths, if any?
     */
    @Override
    public String getColumnWidth(Request req, int field, String current) {
        // Any column not listed keeps the width passed in as current.
        if (field == COMMENT.intValue()) {
            return "25%";
        } else if (field == TYPE.intValue()) {
            return "2%";
        } else if (field == REFDESIGNATOR.intValue()) {
            return "10%";
        } else if (field == DATECODE.intValue() || field == RETURNEDPART.intValue() || field == FIXPROBLEM.intValue()) {
            return "5%";
        } else if (field == FAULTCODES.intValue()) {
            return "20%";
        } else if (field == REPLACEDPARTNUM.intValue() || field == BOARDPARTNUM.intValue()) {
            return "2%";
        }
        return current;
    }

    /**
     * Extra changes to anything
     */
    @Override
    public void customFormattingExtras(Request req) {
        // Both script fragments are appended to what earlier code stored and written back to
        // req.mCurrent. The submit check runs only if ret is still true and
        // ajaxCheckValidationTable exists; a false result alerts and sets ret to false.
        String fitSubmitJs = req.getAttribute("otherfitSubmitChecks");
        fitSubmitJs += "if (ret && typeof (window.ajaxCheckValidationTable) == 'function') {\n"+
"  if (window.ajaxCheckValidationTable(false)==false) {\n"+
"    alert(\"Ref Model not valid!\");\n"+
"    ret = false;\n"+
"  }\n"+
"}\n"+
"if (ret && typeof (window.invalidSerialAlert) == 'function') {\n"+
"//  window.invalidSerialAlert();\n"+
"}";
        req.mCurrent.put("otherfitSubmitChecks", fitSubmitJs);
        String clearCustomRowExtras = req.getAttribute("clearCustomRowExtras");
        // Clearing a row stamps its DELETE_DATE input with local time. The month is getMonth()+1
        // because script months start at 0, and no field is zero-padded. The fragment uses prefix
        // and row from the script it is inserted into.
        clearCustomRowExtras += "\n  var input = document.getElementById(prefix+\"Row\"+row+\"Cell\"+"+DELETE_DATE+");" +
                "\n  var d = new Date();"+
                "\n  output = d.getMonth()+1+\"/\"+d.getDate()+\"/\"+d.getFullYear()+\" \"+d.getHours()+\":\"+d.getMinutes()+\":\"+d.getSeconds();"+
                "\n  input.value=output;";
        req.mCurrent.put("clearCustomRowExtras", clearCustomRowExtras);
    }

    /**
     * What are the extra row style parameters
     */
    @Override
    public String getRowStyleParams(Request req, Hashtable rowData) {
        // A non-empty row is hidden when it has a DELETE_DATE, or when the user is in FO_GROUPNAME
        // and the row's TYPE is not "FO". Empty rows always stay shown.
        String params = "";
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        boolean FO = groupNames.contains(FO_GROUPNAME);
        if (rowData.isEmpty() == false && (rowData.get("" + DELETE_DATE) != null || (FO && !"FO".equals(rowData.get("" + TYPE))))) {
            params = "display: none;";
        }
        return params;
    }

    /**
     * What are the extra row non style parameters
     */
    @Override
    public String getRowOtherParams(Request req, Hashtable rowData) {
        String params = "";
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        boolean FO = groupNames.contains(FO_GROUPNAME);
        // Same test as getRowStyleParams, so a row styled as hidden is also marked with
        // data-rowhidden.
        if (rowData.isEmpty() == false && (rowData.get("" + DELETE_DATE) != null || (FO && !"FO".equals(rowData.get("" + TYPE))))) {
            params = "data-rowhidden=\"1\"";
        }
        return params;
    }

    /**
     * What is the value of the field for columns
     */
    @Override
    public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
        // ENTRY_NUM selects one 1-based row; if it is missing or unparsable, entry stays -1, and
        // then all rows are joined with "<br>". An entry of 0 also takes all rows, but with no
        // separator.
        int entry = -1;
        try {
            entry = Integer.parseInt("" + req.mCurrent.get(ENTRY_NUM));
        } catch (Exception ex) { }
        // On export with no row selected, the cell is empty.
        if (entry < 0 && (req != null && req.mCurrent.get("FOR_EXPORT") != null)) {
            return "";
        }
        Vector data = getGeneralDataRowSets(val);
        StringBuffer ret = new StringBuffer();
        Integer field = new Integer(id);
        for (int r = 1; r <= data.size(); r++) {
            if (entry <= 0 || r == entry) {
                if (id == PARTTABLE_ID.intValue()) {
                    // Returns the first selected row's number: the given entry, or "1" when all
                    // rows are taken. An empty data set falls through and returns "".
                    return "" + r;
                }
                Hashtable rowData = (Hashtable) data.elementAt(r - 1);
                String actionNum = "" + r;
                Object s = getActionValue(rowData, field);
                // On export, a delete date stored in the script's month/day/year form is parsed
                // and reformatted with the export date format. A parse failure keeps the stored
                // text.
                if (id == DELETE_DATE.intValue() && "".equals(s) == false && req.mCurrent.get("FOR_EXPORT") != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    ModifyBug.setTimeZone(sdf, null);
                    try {
                        Date d = sdf.parse((String) s);
                        s = Export.getExportDateFormat(req).format(d);
                    } catch (Exception ex) { }
                }
                ret.append(s);
                if (entry < 0) {
                    ret.append("<br>");
                }
            }
        }
        return ret.toString();
    }
}
