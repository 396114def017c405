/*
 * A table-valued user field that is stored as one string. customPopulateText reads up to maxRows
 * by columnCount request cells and writes each kept cell as "column:value" followed by "|TD|",
 * ending each kept row with "|TR|". parseRows splits that string back into one Hashtable per row,
 * keyed by the column number as a string. buildTable turns those rows into an escaped HTML table.
 * passesFilter applies a numeric range filter by handing its parsed bounds and operators to
 * FilterStruct.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class CustomTableField extends UserField {

	public static int maxRows = 12;
	/**
	 * Input cells containing either separator are skipped, so the stored string can always be
	 * split back unambiguously.
	 */
	public static String cellSeparator = "|TD|";
	public static String rowSeparator = "|TR|";

	public String fieldPrefix;
	public int columnCount;

	UserField baseField;

	public CustomTableField(UserField baseField, int maxColumns, String fieldPrefix) {
		super(baseField.mContextId);
		this.fieldPrefix = fieldPrefix;
		columnCount = maxColumns;
		this.baseField = baseField;
	}

	public String[] getValues(String patternStr, String originalStr) {
		Vector matches = PatternUtil.findAllMatches(patternStr, originalStr);
		String ret[] = new String[matches.size()];
		for (int i = 0; i < matches.size(); i++) {
			ret[i] = matches.elementAt(i).toString();
		}
		return ret;
	}

	public static Vector parseRows(Object value) {
		Vector ret = new Vector();
		if (value == null) return ret;
		// The pipes are escaped because split takes a regex. For example, "1:a|TD|2:b|TD||TR|"
		// yields one row {"1"="a", "2"="b"}.
		String rowStrings[] = value.toString().split("\\|TR\\|");
		for (int i = 0; i < rowStrings.length; i++) {
			Hashtable row = new Hashtable();
			String colStrings[] = rowStrings[i].toString().split("\\|TD\\|");
			for (int j = 0; j < colStrings.length; j++) {
				int index = colStrings[j].indexOf(":");
				// Requiring index > 0 drops cells with no colon or an empty key. Splitting at the
				// first colon lets the value itself contain colons.
				if (index > 0) {
					row.put(colStrings[j].substring(0, index), colStrings[j].substring(index + 1));
				}
			}
			// Rows with no usable cells are not added, so a null or empty value gives an empty
			// Vector.
			if (row.size() > 0) ret.addElement(row);
		}
		return ret;
	}

	public boolean hasValue(int colNum, String value) {
		if (value.length() > 0) {
			return true;
		}
		return false;
	}

	public String formatValue(int colNum, String value) {
		return value;
	}

	public String customPopulateText(Request request) {
		StringBuffer ret = new StringBuffer();
		for (int i = 1; i <= maxRows; i++) {
			StringBuffer row = new StringBuffer();
			StringBuffer testRow = new StringBuffer();
			boolean rowHasValue = false;
			for (int j = 1; j <= columnCount; j++) {
				String value = "";
				value = request.getAttribute(fieldPrefix + "Row" + i + "Cell" + j);
				// Skipped cells leave gaps in the column numbers, for example a row stored as
				// "1:x|TD|3:z|TD|".
				if (value.length() <= 0 || value.contains(rowSeparator) || value.contains(cellSeparator)) continue;
				value = formatValue(j, value);
				row.append(j + ":" + value + cellSeparator);
				if (hasValue(j, value)) rowHasValue = true;
			}
			// Rows with no filled cell are dropped entirely, so the original row numbers are not
			// kept in the stored string.
			if (rowHasValue == true) ret.append(row.toString() + rowSeparator);
		}
		return ret.toString();
	}

	public String buildTable(Request request, Object value, UserProfile up) {
		return buildTable(null, request, value, up);
	}

	public String buildTable(Hashtable colNames, Request request, Object value, UserProfile up) {
		//this routines take the data in thevalue variable, the headers, and builds a HTML table
		StringBuffer ret = new StringBuffer();
		Vector rows = parseRows(value);
		ret.append("<FORCE_HTML>");

		ret.append("<table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
		// Headers are written only when there are rows, reading colNames under Integer keys 1 to
		// colNames.size().
		if (colNames != null && rows.size() > 0) {
			ret.append("<tr>");
			for (int j = 1; j <= colNames.size(); j++) {
				ret.append("<th>" + colNames.get(new Integer(j)) + "</th>");
			}
			ret.append("</tr>");
		}
		for (int i = 1; i <= rows.size(); i++) {
			Hashtable row = (Hashtable) rows.elementAt(i - 1);
			ret.append("<tr>");
			// Looping to size()+1 tolerates one gap. For example, row {"1","3"} has size 2, so j
			// runs 1 to 3 and prints an empty cell for column 2.
			for (int j = 1; j <= row.size() + 1; j++) {
				String value2 = row.get("" + j) == null ? "" : (String) row.get("" + j);
				ret.append("<td>" + escapeHtml(value2) + "</td>");
			}
			ret.append("</tr>");
		}
		ret.append("</table></FORCE_HTML>");
		return ret.toString();
	}

	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean passesFilter(Hashtable params, String fieldName, Double value) {
		String fromStr = (String) params.get(fieldName);
		String toStr = (String) params.get(fieldName + "_2");
		if (fromStr == null || fromStr.length() == 0) return true;
		if (toStr == null) toStr = "";
		Double fromDouble = null;
		Double toDouble = null;
		try {
			fromDouble = new Double(fromStr);
			toDouble = new Double(toStr);
		} catch (Exception e) {
			if (fromDouble == null) return true;
		}
		int op1 = -1;
		int op2 = -1;
		int andOr = -1;

		try {
			// The operators are parsed in order, so a missing later one leaves it and the ones
			// after it at -1.
			op1 = Integer.parseInt((String) params.get(fieldName + "_Op"));
			op2 = Integer.parseInt((String) params.get(fieldName + "_2Op"));
			andOr = Integer.parseInt((String) params.get(fieldName + "_AndOr"));
		} catch (Exception e) {
		}

		if (!FilterStruct.complexFieldDoublePass(value.doubleValue(), fromDouble, op1, toDouble, op2, andOr)) {
			return false;
		}
		return true;
	}

	public boolean customBugPass(Request request, Object bugSrc, FilterStruct fs) {
		return true;
	}

	public String getCustomValue(Request request, double baseValue) {
		return null;
	}

	public String getCustomValue(Request request, String value, double baseValue) {
		return null;
	}

	public void customForFilter(Request request, boolean readOnly, boolean hiddingOn, Object value, int fieldNum, String uniq, UserProfile up, String mainPrefix, WorkflowStruct retWs, StringBuffer label, StringBuffer fieldText) {
		// A placeholder that only writes a label cell naming the base field.
		label.append("<td>Field " + baseField.mId + ": No Custom Class Defined</td>");
	}

	public void customFormatting(Request request, boolean x, boolean y, boolean z, Object obj, int x2, String s2, UserProfile up2, String s3, WorkflowStruct ws, StringBuffer sb1, StringBuffer sb2) {
		sb1.append("<td>Field " + baseField.mId + ": No Custom Class Defined</td>");
	}

}
