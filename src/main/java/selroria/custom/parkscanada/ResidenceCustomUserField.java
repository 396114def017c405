/*
 * Defines an eleven-column residence field and renders it as HTML in customFormatting. Stored
 * records come from getGeneralDataRowSets(val) as a Vector of Hashtables keyed by the field index
 * as a string. Up to rowMax slots become rows of one outer table, and each row holds a nested
 * two-line table split at fieldsPerLine. Header cells are built once into th1 and th2 and repeated
 * inside every row. The markup reaches out only if at least one row is shown.
 */
package selroria.custom.parkscanada;

import com.other.BaseCustomUserField;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;
import java.util.Vector;

public class ResidenceCustomUserField extends BaseCustomUserField {
	public static int MAX_ITEMS = 1;

	// ENUM to index titles and titles mapping
	public static Integer APT = new Integer(1);
	public static Integer STREETNO = new Integer(2);
	public static Integer STREETNAME = new Integer(3);
	public static Integer CIVIC = new Integer(4);
	public static Integer DATEFROM = new Integer(5);
	public static Integer DATETO = new Integer(6);
	public static Integer CITY = new Integer(7);
	public static Integer PROV = new Integer(8);
	public static Integer POSTAL = new Integer(9);
	public static Integer COUNTRY = new Integer(10);
	public static Integer TELEPHONE = new Integer(11);

	public static int[] TYPES = new int[] {
		-1, // just to start index at 1
		1,
		1,
		1,
		1,
		5,
		5,
		1,
		1,
		1,
		1,
		1
	};

	@Override
	public void setupTitles() {
		mTitles.put(APT, "Apartment number");
		mTitles.put(STREETNO, "Street number");
		mTitles.put(STREETNAME, "Street name");
		mTitles.put(CIVIC, "Civic Number");
		mTitles.put(DATEFROM, "From");
		mTitles.put(DATETO, "To");
		mTitles.put(CITY, "City");
		mTitles.put(PROV, "Province or state");
		mTitles.put(POSTAL, "Postal code");
		mTitles.put(COUNTRY, "Country");
		mTitles.put(TELEPHONE, "Telephone number");

		mFilterName.put(APT, "Apartment number");
		mFilterName.put(STREETNO, "Street number");
		mFilterName.put(STREETNAME, "Street name");
		mFilterName.put(CIVIC, "Civic Number");
		mFilterName.put(DATEFROM, "From");
		mFilterName.put(DATETO, "To");
		mFilterName.put(CITY, "City");
		mFilterName.put(PROV, "Province or state");
		mFilterName.put(POSTAL, "Postal code");
		mFilterName.put(COUNTRY, "Country");
		mFilterName.put(TELEPHONE, "Telephone number");
	}

	public ResidenceCustomUserField(UserField uf) {
		super(uf, "residence", TYPES);
		// Columns at display positions 1 to 6 go on the first line of each record's nested table,
		// and positions 7 to 11 go on the second, because customFormatting tests t >
		// fieldsPerLine.
		fieldsPerLine = 6;
	}

	@Override
	public void customFormatting(Request req, BugStruct bs, boolean mandatory,
								 boolean readonly, boolean newBug, boolean forFilter, Object val, int span,
								 String fieldPrefix, UserProfile up, String bugInfo,
								 WorkflowStruct wf, StringBuffer out, StringBuffer sbTextOnly) {
		StringBuffer th1 = new StringBuffer();
		StringBuffer th2 = new StringBuffer();
		StringBuffer sb = new StringBuffer();

		sb.append("<TD colspan=" + (BugManager.getExtraSpan(req) + 1) + " width=100%><P>\n");
		sb.append(
			"<style type=\"text/css\">\n"
			+ "table." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\n"
			+ "table." + customPrefix + " td {text-align: left;}\n"
			+ "</style>"
		);
		sb.append("<table border=0 class=" + customPrefix + " cellspacing=0 cellpadding=3 style=\"border: 1px solid black; width: 100%;\">\n");

		//
		// Create header
		//
		th1.append("<tr>");
		th2.append("<tr>");

		boolean closeIconLast = showCloseIconLast();
		boolean showCloseIcon = showCloseIcon();
		String closeHeader = "<th style='width: 10px'></th>";
		String thStyle = getHeaderStyle(req);

		if (numberRows) {
			th1.append("<td></td>");
			th2.append("<td></td>");
		}
		// Builds the header once, and th1 and th2 are later pasted into every data row.
		// getAltOrder maps display position t to the field index whose title and width are used,
		// and t runs from 1 to 11 because TYPES starts with filler.
		for (int t = 1; t < TYPES.length; t++) {
			int fieldIndex = getAltOrder(req, t);
			String title = (String)mTitles.get(new Integer(fieldIndex));
			title = getAltTitle(req, fieldIndex, title);
			String width = "100px";

			// A hidden column keeps its header cell so positions still line up, but with an empty
			// title and a 1px default width, which getColumnWidth may still override.
			if (fieldHidden(req, fieldIndex) != null) {
				title = "";
				width = "1px";
			}

			width = getColumnWidth(req, fieldIndex, width);

			if (t > fieldsPerLine) {
				th2.append(getSepTh() + "<td style='width: " + width + ";" + thStyle + "'>"
					+ title + "</td>");
			} else {
				th1.append(getSepTh() + "<td style='width: " + width + ";" + thStyle + "'>"
					+ title + "</td>");
			}
		}
		if (showCloseIcon && closeIconLast) {
			th1.append(closeHeader);
			th2.append(closeHeader);
		}
		th1.append("</tr>");
		th2.append("</tr>");

		//
		// prepare rows
		//
		Vector data = getGeneralDataRowSets(val);
		// The field input carrying the record count is written only when the form is editable.
		// RowCount never drops below 1, so an empty form still reports one row.
		if (!readonly) {
			sb.append("<input type=hidden name=field" + me.mId + " value="
				+ data.size() + ">");
		}
		sb.append("<input type=hidden id=" + customPrefix + "RowCount value="
			+ (data.size() == 0 ? 1 : data.size()) + ">");
		sb.append("<input type=hidden id=" + customPrefix + "RowMax value="
			+ rowMax + ">");

		//
		// Show data rows
		//
		boolean empty = true;
		// Every slot from 1 to rowMax is written, and slots that are not shown get display: none.
		for (int r = 1; r <= rowMax; r++) {
			Hashtable rowData = null;
			if (data != null && !data.isEmpty()) {
				// A slot past the end of data makes elementAt throw, and the catch leaves rowData
				// null. The null is then replaced by an empty Hashtable, so the slot renders
				// blank.
				try {
					rowData = (Hashtable)data.elementAt(r - 1);
				} catch (Exception ex) {
					// ignore, just a row
				}
			}
			if (rowData == null) {
				rowData = new Hashtable();
			}

			// A row is shown if it holds data, or if the form is editable and r is within
			// visibleRows, and any shown row clears empty. A read-only form with no data hides
			// every row and leaves empty true.
			if (
				(r <= visibleRows && !readonly)
				|| !rowData.isEmpty()) {
				empty = false;
				String trClass = "";
				if (readonly) {
					// Alternates row classes: r=1 gives (2%2)+1=1, so menurow1, and r=2 gives
					// (3%2)+1=2, so menurow2.
					trClass = " class=menurow" + (((r + 1) % 2) + 1);
				}
				sb.append("\n<tr" + trClass + " id=" + customPrefix + "Row" + r + ">");
			} else {
				sb.append("\n<tr id=" + customPrefix + "Row" + r
					+ " style=\"display: none;\">");
			}

			// The remove handler receives customPrefix, mTitles.size() (11 once setupTitles has
			// filled it) and the row number r.
			String closeCol = "<td valign=top><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" title=\"Remove Row\" alt=\"Remove Row\" onclick=\"javascript:clearCustomRow('" + customPrefix + "'," + mTitles.size() + "," + r + ");\"></td>\n";

			// An editable row always starts with the remove cell. A read-only row gets a blank
			// spacer here only when the close column is not last, which matches the spacer added
			// at the end otherwise.
			if (readonly) {
				if (! closeIconLast) {
					sb.append("<td>&nbsp;</td>");
				}
			} else {
				sb.append(closeCol);
			}

			StringBuffer tr1 = new StringBuffer();
			StringBuffer tr2 = new StringBuffer();
			for (int t = 1; t < TYPES.length; t++) {
				StringBuffer tr = (t > fieldsPerLine) ? tr2 : tr1;

				if (numberRows) {
					tr.append("<td valign=top>" + r + "</td>");
				}
				if (readonly) {
					int fieldIndex = getAltOrder(req, t);

					if (fieldHidden(req, fieldIndex) == null) {
						tr.append(getSepTd()
							+ "<td><DIV style=\"white-space: nowrap;\" name=" + customPrefix
							+ "Row" + r + "Cell" + fieldIndex + ">" + getValOrBlank(req, rowData, "" + fieldIndex)
							+ "</DIV></td>\n");
					} else {
						tr.append(getSepTd() + "<td></td>\n");
					}
				} else {
					int fieldIndex = getAltOrder(req, t);

					// A read-only column in an editable form shows its value as text and repeats
					// it in a hidden input of the same name, so the value is still submitted.
					// Every other column gets the input built by getCustomRow.
					if (fieldReadonly(req, fieldIndex) != null) {
						String name = customPrefix + "Row" + r + "Cell" + fieldIndex;
						String fieldVal = getValOrBlank(req, rowData, "" + fieldIndex);

						tr.append(getSepTd()
							+ "<td><DIV style=\"white-space: nowrap;\" class=in name=" + name + ">" 
							+ fieldVal + "&nbsp;</DIV>"
							+ "<input type=hidden id=" + name + " name=" + name 
							+ " value=\"" + fieldVal + "\"></td>\n");
					} else {
						tr.append(
							getCustomRow(req, bs, new Integer(fieldIndex), r, (String)rowData.get("" + fieldIndex),
										 newBug, false)
						);
					}
				}
			}
			// Each record is one outer cell holding a nested table in this order: header line one,
			// values line one, header line two, values line two.
			sb.append(
				"<td><table style='border: 1px solid black;'>"
				+ th1 + tr1 + th2 + tr2 + "</table></td>"
			);

			if (readonly) {
				if (closeIconLast) {
					sb.append("<td>&nbsp;</td>");
				}
			} else {
				if (showCloseIcon && closeIconLast) {
					sb.append(closeCol);
				}
			}

			sb.append("</tr>");
		}

		//
		// Add-row controls (editable only)
		//
		if (!readonly) {
			String addPrompt = "";
			String extraButtons = "";
			if (!readonly) {
				addPrompt = "<img style=\"cursor: pointer;\" id=" + customPrefix + "AddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"javascript:addCustomRow('" + customPrefix + "');\"> Add";
				extraButtons = getExtraButtons(req);
			}
			sb.append("<tr id=" + customPrefix + "Totals style='white-space: nowrap'><td>" + addPrompt + extraButtons + "</td><td width=100% colspan=99>&nbsp;&nbsp;</td></tr>");
		}

		//
		// Close the table
		//
		sb.append("</TABLE>\n");
		sb.append("</TD>\n");

		customFormattingExtras(req);

		// Nothing is appended to out when no row was shown, though customFormattingExtras has
		// already run.
		if (! empty) {
			out.append(sb.toString());
		}
	}
}
