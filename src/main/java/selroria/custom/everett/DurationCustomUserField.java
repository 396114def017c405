/*
 * Stores a duration as a one-row table of hour, minute and second cells and reduces it to a total
 * number of seconds. getDuration parses the stored value with the base class row parser, strips
 * non-digits from each cell with toInt and sums the parts. That total is both the column value and
 * the number tested by the filter, whose operator input customForFilter renders under the same
 * "Duration" name. customFormattingWithRows draws the editable or read-only row and appends it
 * only when a row is shown.
 */
package selroria.custom.everett;

import com.other.BaseCustomUserField;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;
import java.util.Vector;

public class DurationCustomUserField extends BaseCustomUserField
{
	/**
	 * Number of rows drawn, also sent to the page as RowMax.
	 */
	public static int MAX_ITEMS = 1;

	public static Integer HOUR = new Integer(1);
	public static Integer MINUTE = new Integer(2);
	public static Integer SECOND = new Integer(3);
	public static Integer DURATION = new Integer(1);

	/**
	 * One type code per column number, with index 0 unused.
	 */
	public static int[] TYPES = { -1, 1, 1, 1 };

	public void setupTitles()
	{
		mTitles.put(HOUR, "Hour");
		mTitles.put(MINUTE, "Minute");
		mTitles.put(SECOND, "Second");
		mFilterName.put(DURATION, "Duration");
	}
	/**
	 * Build the insert form into the passed in string buffer
	 */
	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		sb.append("<tr id=\"customRow" + me.mId + ".10\">");
		sb.append("<td>&nbsp;</td>");
		sb.append("<TD class=fitlabel>" + mFilterName.get(DURATION) + "</TD>");
		// The input name ends in the filter name, the same mFilterName value that customBugPass
		// uses to read the filter's criteria.
		sb.append(UserField.getFilterOps("mCustomUF" + me.mId + "_" + mFilterName.get(DURATION)));
		sb.append("</tr>");
	}
	/**
	 * return appropriate column heading for the custom field
	 */
	public String customColumnHeading(UserProfile up, int id)
	{
		return UserField.getNameTranslation(up, me);
	}
	/**
	 * return appropriate column value for the custom field
	 */
	public String customColumnValue(Request req, Object val, int id, BugStruct bs)
	{
		return "" + getDuration((String) val);
	}
	/*
	 * If this method returns false, then the bug fails, and cannot pass the filter.
	 */
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		Hashtable cusHash = (Hashtable) fs.mUserFields.get("" + me.mId + "_CustomUF");
		// The bug's total seconds are tested by checkComplexNum against the filter's Duration
		// criteria, and a bug that fails them is excluded.
		Double d = new Double(getDuration((String) bsValObj));
		if(d != null)
		{
			if(!checkComplexNum(cusHash, (String) mFilterName.get(DURATION), d))
			{
				return false;
			}
		}
		return true;
	}
	public int toInt(String s)
	{
		int ret = 0;
		try
		{
			if(s != null)
			{
				// Strips every non-digit, so "1h 30" becomes 130 and "-5" becomes 5; null, or text
				// without digits, gives 0.
				s = s.replaceAll("\\D+", "");
			}
			if(s != null && s.length() > 0)
			{
				ret = Integer.parseInt(s);
			}
		}
		catch(Exception ex)
		{
			// Reached when the digits overflow an int, for example eleven nines. The message names
			// the context, field and formula, and 0 is returned.
			ExceptionHandler.addMessage("Problem with custom formula (C:" + me.mContextId + " F:" + me.mId + " [" + me.mCustomClassFormula + "] : " + s);
			ExceptionHandler.addMessage(ex.toString());
		}
		return ret;
	}
	public int getDuration(String val)
	{
		// Only the first row set is used. No data, or a first element that is not a Hashtable,
		// falls back to an empty table and a duration of 0.
		Vector data = getGeneralDataRowSets(val);
		Hashtable rowData = null;
		if(data != null && !data.isEmpty())
		{
			try
			{
				rowData = (Hashtable) data.elementAt(0);
			}
			catch(Exception ex)
			{
			}
		}
		if(rowData == null)
		{
			rowData = new Hashtable();
		}
		return getDuration(rowData);
	}

	public int getDuration(Hashtable data)
	{
		int duration = 0;
		if(data.size() > 0)
		{
			// Cells are keyed by column number as text; for example hour "1", minute "2" and
			// second "3" give 3 + 120 + 3600 = 3723 seconds.
			String h = (String) data.get("" + HOUR);
			int hours = toInt(h);
			String min = (String) data.get("" + MINUTE);
			int minutes = toInt(min);
			String sec = (String) data.get("" + SECOND);
			int seconds = toInt(sec);
			duration = seconds + (minutes * 60) + (hours * 60 * 60);
		}
		return duration;
	}

	/**
	 * Escapes the five HTML special characters so stored text cannot break the attribute or markup
	 * it is placed in; null gives an empty string.
	 */
	private static String escapeHtml(Object in)
	{
		if(in == null)
		{
			return "";
		}
		String s = in.toString();
		StringBuffer out = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public DurationCustomUserField(UserField uf)
	{
		super(uf, "multipleNames", TYPES);
		me = uf;
		rowMax = 1;
		formatWithRows = true;
	}
	/**
	 * Provide bug details into the passed in string buffer
	 */
	public void customFormattingWithRows(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer out, StringBuffer sbTextOnly)
	{
		// Output is built in a local buffer and copied to out only if a row is shown, so a
		// read-only field without data adds nothing.
		StringBuffer sb = new StringBuffer();
		sb.append("<td class=fitlabel>" + me.mName + ":</td>");
		sb.append("<TD colspan=" + BugManager.getExtraSpan(req) + "><P>\n");
		sb.append("<style type=\"text/css\">\ntable." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\ntable." + customPrefix + " td {text-align: left;}\n</style>");
		sb.append("<table border=0 class=" + customPrefix + " cellspacing=0 cellpadding=0 style=\"border: 1px solid black; width: 100%;\">\n");

		Vector data = getGeneralDataRowSets(val);
		// field<id> carries the stored row count, which may be 0, while RowCount is at least 1
		// because the editable form always shows one row.
		sb.append("<input type=hidden name=field" + me.mId + " value=" + data.size() + ">");
		sb.append("<input type=hidden id=" + customPrefix + "RowCount value=" + (data.size() == 0 ? 1 : data.size()) + ">");
		sb.append("<input type=hidden id=" + customPrefix + "RowMax value=" + MAX_ITEMS + ">");
		boolean empty = true;

		for(int r = 1; r <= MAX_ITEMS; r++)
		{
			Hashtable rowData = null;
			if(data != null && !data.isEmpty())
			{
				try
				{
					rowData = (Hashtable) data.elementAt(r - 1);
				}
				catch(Exception ex)
				{
				}
			}
			if(rowData == null)
			{
				rowData = new Hashtable();
			}
			// A row is shown when it is the first row of an editable form or holds data; otherwise
			// it is emitted hidden.
			if((r <= 1 && !readonly) || !rowData.isEmpty())
			{
				empty = false;
				String trClass = "";
				if(readonly)
				{
					// Alternates row styles: row 1 gets menurow1 and row 2 gets menurow2.
					trClass = " class=menurow" + ((r + 1) % 2 + 1);
				}
				sb.append("<tr" + trClass + " id=" + customPrefix + "Row" + r + ">");
			}
			else
			{
				sb.append("<tr id=" + customPrefix + "Row" + r + " style=\"display: none;\">");
			}
			sb.append("<td>\n");
			sb.append("<table border=0 width=100% cellspacing=0 cellpadding=5>\n");
			sb.append("<tr>\n");
			for(int t = 1; t < TYPES.length; t++)
			{
				String label = (String) mTitles.get(new Integer(t));
				sb.append("<td><strong>" + label + ":</strong></td>");
				if(readonly)
				{
					sb.append("<td><DIV name=" + customPrefix + "Row" + r + "Cell" + r + ">" + escapeHtml(getValOrBlank(rowData, "" + t)) + "</DIV></td>\n");
				}
				else
				{
					String fieldName = customPrefix + "Row" + r + "Cell" + t;
					
					// Editable cells are named <prefix>Row<r>Cell<t>, one per column, and call the
					// page's allNumeric check on change.
					String input = "<INPUT onchange=\"allNumeric('" + label + "',this);\" xclass=formInput value=\"" + escapeHtml(getValOrBlank(rowData, "" + t)) + "\" NAME=\"" + fieldName + "\" ID=\"" + fieldName + "\">";
					sb.append("<td><DIV name=" + customPrefix + "Row" + r + "Cell" + r + ">" + input + "</DIV></td>\n");
				}
			}
			// Additional display
			sb.append("<td style='padding-left:20px'>Duration : " + getDuration(rowData) + " seconds</td>");

			sb.append("</tr>");
			sb.append("</table>");
			sb.append("</td>");
			sb.append("</tr>\n");
		}

		sb.append("</TABLE>\n");
		sb.append("</TD>\n");

		// Only if data exists
		if(!empty)
		{
			out.append(sb.toString());
		}
	}
}
