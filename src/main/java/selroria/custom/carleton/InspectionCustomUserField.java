/*
 * Builds a single-row inspection checklist field under the "inspection" prefix, with two dropdowns
 * (selection, category), two text columns and a follow-up date. The constructor caps the field at
 * one row and attaches option lists for the two dropdown columns. customFormatting writes the HTML
 * itself: it emits a header in ALT_ORDER sequence, then hidden row-count inputs, then rowMax rows,
 * each either read-only cells or editors from getCustomRow. It appends to sb only when some row is
 * shown. fieldHidden reads mCustomClassFormula to decide which columns are blanked, and
 * checkForData decides which values count as entered data.
 */
package selroria.custom.carleton;

import com.other.BaseCustomUserField;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.DropdownHashtable;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;
import java.util.Vector;

public class InspectionCustomUserField extends BaseCustomUserField {
    public static int MAX_ITEMS = 3;
	
    public static Integer CHECKBOX = new Integer(1);
    public static Integer COMMENTS = new Integer(2);
    public static Integer FOLLOWUP = new Integer(3);
    public static Integer CATEGORY = new Integer(4);
    public static Integer FOLLOWUPDATE = new Integer(5);

    /**
     * Entries follow the field constants, not the display order, and slot 0 is a placeholder.
     */
    public static int TYPES[] = {
        -1,
        2,    // checkbox
	3,    // comments
	3,    // followup
	2,    // category
	5		// followup date
    };
    /**
     * Maps each display position to a field index. Position 2 shows CATEGORY (4), so columns
     * appear as selection, category, comments, follow-up, follow-up date. The null at 0 is never
     * read because both render loops start at 1.
     */
    public static Integer ALT_ORDER[] = {
    	null,
    	CHECKBOX,
    	CATEGORY,
    	COMMENTS,
    	FOLLOWUP,
    	FOLLOWUPDATE,
    };


    /**
     * The leading "" offers an empty choice, and checkForData treats an empty selection as no
     * data.
     */
    public static String CHECKBOX_OPTIONS[] = {
    	"",
    	"Yes",
    	"No",
    	"N/A",
    };
    public static String CATEGORY_OPTIONS[] = {
    	"",
    	"Adjustment",
    	"Certification",
    	"Cleaning",
    	"Inspection",
    	"Repairs",
    	"Replacement",
    	"Training",
    	"Other",
    };

    public void setupTitles() {
        mTitles.put(new Integer(CHECKBOX.intValue()), "Selection");
        mTitles.put(new Integer(COMMENTS.intValue()), "Comments");
        mTitles.put(new Integer(FOLLOWUP.intValue()), "Follow-up Actions");
        mTitles.put(new Integer(CATEGORY.intValue()), "Category");
        mTitles.put(new Integer(FOLLOWUPDATE.intValue()), "Follow-up Date");

        mFilterName.put(CHECKBOX, "Selection");
        mFilterName.put(COMMENTS, "Comments");
        mFilterName.put(FOLLOWUP, "Follow-up Actions");
        mFilterName.put(CATEGORY, "Category");
        mFilterName.put(FOLLOWUPDATE, "Follow-up Date");
    }

    public InspectionCustomUserField (UserField uf) {
        super(uf, "inspection", TYPES);
        // With rowMax of 1, customFormatting emits exactly one table row.
        rowMax = 1;
        LIST_FIELDS[CHECKBOX.intValue()] = populateOptions(CHECKBOX_OPTIONS);
        LIST_FIELDS[CATEGORY.intValue()] = populateOptions(CATEGORY_OPTIONS);
    }

    /**
     * Each option serves as both key and display value, is added in array order, and the sort
     * order is set to DropdownHashtable.LOAD.
     */
    private static DropdownHashtable populateOptions(String options[]) {
        DropdownHashtable ret = new DropdownHashtable ();
        for(int i = 0; i < options.length; i++) {
            ret.put(options[i], options[i]);
        }
        ret.setSortOrder(DropdownHashtable.LOAD);
        return ret;
    }
	/**
	 * Both dropdown columns get 10%, and every other column, including the date, gets 45%.
	 */
	public String getColumnWidth(Request req, int field, String curr) {
    	if(field == CHECKBOX.intValue() || field == CATEGORY.intValue()) {
    		return "10%";
    	} else {
    		return "45%";
    	}
    }

    public String getFieldDefault(Request req, int field) {
        if(field == COMMENTS.intValue()) {
            return "(Enter comments here)";
        } else {
            return "";
        }
    }
    public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int colSpan, String fieldPrefix, UserProfile up, String descLabel, WorkflowStruct nw, StringBuffer sb, StringBuffer sbText) {
        // empty stays true unless some row is rendered visibly, and in that case nothing is
        // appended to sb at the end.
        boolean empty = true;
        StringBuffer ret = new StringBuffer ();
        String fieldname = me.mName;
        if(me.mLabel != null && !me.mLabel.equals("")) fieldname = me.mLabel;
        // The label falls back to mName when mLabel is null or empty. The cell spans
        // BugManager.getExtraSpan plus one column.
        ret.append("<td class=fitlabel><br>" + fieldname + ": </td><TD colspan=" + (BugManager.getExtraSpan(req)+1) + ">");

        ret.append("<style type=\"text/css\">\ntable." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\ntable." + customPrefix + " td {text-align: left;}\n</style>");

        ret.append("<table border=0 class=" + customPrefix + " cellspacing=4 cellpadding=0 style=\"borderx: 1px solid black; width: 100%;\">\n<tr>");

        // Both flags are fixed true here, so the blank spacer header and cells always go after the
        // data columns, and the !closeIconLast branches never run.
        boolean closeIconLast = true;
        boolean showCloseIcon = true;

        String str = "<th style='width: 10px'></th>";

        if(showCloseIcon && ! closeIconLast) ret.append(str);
        String headerStyle = getHeaderStyle(req);

        // t is the display position and rt is the real field index, which is used for the title,
        // hidden check and width.
        for(int t = 1; t < TYPES.length; t++) {
            int rt = getAltOrder(req, t);
            String title = (String)mTitles.get(new Integer(rt));
	    title = getAltTitle(req, rt, title);
            int c = 1;

            String width = "100px";
			
            // A hidden column still gets a th so header and row cell counts stay aligned.
            // getColumnWidth then replaces the "1px", so a hidden FOLLOWUP header still ends up at
            // "45%".
            if(fieldHidden(req, rt) != null) {
                title = "";
                width = "1px";
            }
            width = getColumnWidth(req, rt, width);
            ret.append(getSepTh() + "<th colspan=" + c + " style='width: " + width + ";" + headerStyle + "'>" + title + "</th>");
        }
        if(showCloseIcon && closeIconLast) ret.append(str);
        ret.append("</tr>");

        Vector v = getGeneralDataRowSets(val);

        // The field<id> input carries the stored row count only when editable. RowCount reports at
        // least 1, so an empty field still starts with one row.
        if(! readonly) {
            ret.append("<input type=hidden name=field" + me.mId + " value=" + v.size() + ">");
        }
        ret.append("<input type=hidden id=" + customPrefix + "RowCount value=" + (v.size() == 0 ? 1 : v.size()) + ">");
        ret.append("<input type=hidden id=" + customPrefix + "RowMax value=" + rowMax + ">");

        // Reading past the end of v throws inside the try, leaving hRow null, so the row is
        // rendered blank.
        for(int i = 1; i <= rowMax; i++) {
            Hashtable hRow = null;
            boolean isEmptyRow = false;

            if(v != null && ! v.isEmpty()) {
                try {
                    hRow = (Hashtable)v.elementAt(i-1);
                } catch (Exception ex) {
                }
            }
            if(hRow == null) {
                isEmptyRow = true;
                hRow = new Hashtable ();
            }
            // This parses as (i <= visibleRows && !readonly) || !hRow.isEmpty(). Rows with data
            // always show, and blank rows show only when editable within visibleRows. Any other
            // row is emitted with display: none.
            if(i <= visibleRows && ! readonly || ! hRow.isEmpty()) {
                empty = false;
                String rowClass = "";
                // The class alternates: i = 1 gives (2 % 2) + 1 = menurow1, and i = 2 gives
                // menurow2.
                if(readonly) rowClass = " class=menurow" + (((i+1) % 2) + 1);
                String style = getRowStyleParams(req, hRow);
                String rowparams = getRowOtherParams(req, hRow);
                ret.append("\n<tr" + rowClass + " style=\"" + style + "\" " + rowparams + " id=" + customPrefix + "Row" + i + ">");
            } else {
                ret.append("\n<tr id=" + customPrefix + "Row" + i + " style=\"display: none;\">");
            }
            String closeCol = "<td valign=top>&nbsp;</td>\n";

            if(readonly) {
                if(! closeIconLast) ret.append("<td>&nbsp;</td>");
            } else {
                if(showCloseIcon && ! closeIconLast) ret.append(closeCol);
            }
            for(int t = 1; t < TYPES.length; t++) {
                // In read-only mode a hidden column gets an empty td, and every other column shows
                // its value in a DIV named by row and cell.
                if(readonly) {
                    int rt = getAltOrder(req, t);
                    if(fieldHidden(req, rt) != null) {
                        ret.append(getSepTd() + "<td></td>");
                    } else {
                        ret.append(getSepTd() + "<td><DIV style=\"white-space: nowrap;\" name=" + customPrefix + "Row" + i + "Cell" + rt + ">" + getValOrBlank(req, hRow, rt + "") + "</DIV></td>\n");
                    }
                } else {
                    int rt = getAltOrder(req, t);
                    // A non-null result makes the cell display-only with a same-named hidden
                    // input, so the value is still submitted. On a blank row, the returned string
                    // becomes that value.
                    String inForReadonly = fieldReadonly(req, rt, hRow);
                    if(inForReadonly != null) {
                        String name = customPrefix + "Row" + i + "Cell" + rt;
                        String value = getValOrBlank(req, hRow, rt + "");
                        if(isEmptyRow) value = inForReadonly;
                        ret.append(getSepTd() + "<td><DIV style=\"white-space: nowrap;\" class=in name=" + name + ">" + value + "&nbsp;</DIV><input type=hidden id=" + name + " name=" + name + " value=\"" + value + "\"></td>\n");
                    } else {
                        ret.append(getCustomRow(req, bs, new Integer(rt), i, (String)hRow.get(rt+""), newBug, false));
                    }
                }
            }
            if(readonly) {
                if(closeIconLast) ret.append("<td>&nbsp;</td>");
            } else {
                if(showCloseIcon && closeIconLast) ret.append(closeCol);
            }
            ret.append("</tr>");
        }
        ret.append("</TABLE>\n");
        ret.append("</TD>\n");

        customFormattingExtras(req);


        if(! empty) sb.append(ret.toString());
    }
    /**
     * Only an empty selection is treated as no data, so blank comments or category still count.
     */
    public boolean checkForData(int index, String val) {
       if(index == CHECKBOX.intValue() && "".equals(val)) return false;
       return true;
    }

    /**
     * Callers test only for non-null, so returning "" is enough to hide a column, and null means
     * visible.
     */
    public String fieldHidden(Request req, int fieldIndex) {
       // formula "2" hides the follow-up column
       String formula = me.mCustomClassFormula;
       if("2".equals(formula) && fieldIndex == FOLLOWUP.intValue()) return "";
       return null;
    }
    /**
     * Unboxes ALT_ORDER[x], so x must be 1 to 5: 0 hits the null entry, and larger values overrun
     * the array.
     */
    public int getAltOrder(Request req, int x) {
        return ALT_ORDER[x];
    }
}
