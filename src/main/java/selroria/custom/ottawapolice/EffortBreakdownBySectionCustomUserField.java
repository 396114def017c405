/*
 * Renders a field as one HTML row of eight cells, grouped into four sections that each have a
 * staff column and a consultant column. The constructor gives the base class the "effortBreakdown"
 * prefix and TYPES, limits the table to one row and turns icons off. setupTitles fills mTitles
 * with the short captions that customFormatting prints under the section headings, and fills
 * mFilterName with a longer name for each column. customFormatting builds the whole field in a
 * local buffer and copies it to the output only when a row is visible.
 */
package selroria.custom.ottawapolice;

import com.other.BaseCustomUserField;
import com.other.BugStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;
import java.util.Vector;

public class EffortBreakdownBySectionCustomUserField extends BaseCustomUserField
{
	/**
	 * Column keys run from 1 to 8. customFormatting looks up captions and stored values by the
	 * loop index, so these keys must stay consecutive and match their positions in TYPES.
	 */
	public static Integer   APPSTAFF            = new Integer(1);
	public static Integer   APPCONSULT          = new Integer(2);
	public static Integer   OPSTAFF             = new Integer(3);
	public static Integer   OPCONSULT           = new Integer(4);
	public static Integer   RECSTAFF            = new Integer(5);
	public static Integer   RECCONSULT          = new Integer(6);
	public static Integer   TELECOMSTAFF        = new Integer(7);
	public static Integer   TELECOMCONSULT      = new Integer(8);
	
	/**
	 * The constructor copies this into rowMax, so the table has one row. With a larger value,
	 * customFormatting renders more rows and hides every row after the first unless it holds data.
	 */
	public static int MAX_ITEMS = 1;
	
	/**
	 * Entry 0 is a placeholder so that column key t sits at index t. With nine entries, each loop
	 * runs t from 1 to 8.
	 */
	public static int TYPES[] = {
		-1,
		4,
		4, 
		4,
		4,
		4,
		4,
		4,
		4
	};


	public void setupTitles()
	{
		mTitles.put(APPSTAFF, "Staff");
		mTitles.put(APPCONSULT, "Consult.");
		
		mTitles.put(OPSTAFF, "Staff");
		mTitles.put(OPCONSULT, "Consult.");

		mTitles.put(RECSTAFF, "Staff");
		mTitles.put(RECCONSULT, "Consult.");

		mTitles.put(TELECOMSTAFF, "Staff");
		mTitles.put(TELECOMCONSULT, "Consult.");

	    mFilterName.put(APPSTAFF, "Applications Staff");
	    mFilterName.put(APPCONSULT, "Applications Consult.");
	    mFilterName.put(OPSTAFF, "Operations Staff");
	    mFilterName.put(OPCONSULT, "Operations Consult.");
	    mFilterName.put(RECSTAFF, "Records Staff");
	    mFilterName.put(RECCONSULT, "Records Consult.");
	    mFilterName.put(TELECOMSTAFF, "TeleComm Staff");
	    mFilterName.put(TELECOMCONSULT, "TeleComm Consult.");
	}

	public EffortBreakdownBySectionCustomUserField(UserField uf)
	{
		super(uf, "effortBreakdown", TYPES);
		// customFormatting reads me for the label text and for the name of the hidden input.
		me = uf;
		rowMax = MAX_ITEMS;
		noicons = true;
	}

	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly,
									boolean newBug, boolean forFilter, Object val, int span,
									String fieldPrefix, UserProfile up, String bugInfo,
									WorkflowStruct wf, StringBuffer out, StringBuffer sbTextOnly)
	{
		StringBuffer sb = new StringBuffer();
	
		sb.append("<td class=fitlabel>" + me.mName + "</td>" +
				"<TD colspan=8>\n");
		sb.append("<style type=\"text/css\">\n"+
			   "table." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\n" +
			   "table." + customPrefix + " td {text-align: left;}\n" +  
			   "</style>");
		sb.append("<table border=0 class=" + customPrefix + 
					" cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n");

		// With spacers, the heading row is four groups of colspan 2 plus three spacer cells, which
		// makes 11 columns. That matches the 8 captions plus the blank cells added after columns
		// 2, 4 and 6.
		customQuickFormatHeader(sb, true);
		sb.append("<tr>");
		for (int t = 1; t < TYPES.length; t++)
		{
			sb.append("<td style='width: 50px;text-align: center'>" + mTitles.get(new Integer(t)) + "</td>");
			if (t==2 || t == 4 || t ==6)
			{
				sb.append("<td></td>");
			}
		}
		sb.append("</tr>");

		Vector data = getGeneralDataRowSets(val);
        
        // The field input carries the stored row count. RowCount never drops below 1, so the
        // editable first row is counted even when there is no data.
        sb.append("<input type=hidden name=field" + me.mId + " value=" + data.size() + ">");
        sb.append("<input type=hidden id=" + customPrefix + "RowCount value="+(data.size()==0?1:data.size())+">");
        sb.append("<input type=hidden id=" + customPrefix + "RowMax value="+rowMax+">");

        boolean empty = true;
        for (int r = 1; r <= rowMax; r++)
        {
			Hashtable rowData = null;

			// If data has fewer rows than r, elementAt throws and the catch leaves rowData null.
			// The next step replaces null with an empty table, so every cell renders blank instead
			// of failing.
			if ( data != null && !data.isEmpty())
			try
			{
		        rowData = (Hashtable)data.elementAt(r-1);
			}
			catch (Exception ex)
			{
			}
			
			if (rowData == null)
			{
		        rowData = new Hashtable();
			}
			// Row 1 is always shown when the field is editable, so there is always a row to type
			// into. Any other row, or row 1 in read-only mode, is shown only if it holds data;
			// otherwise it is written hidden. Example: a read-only field with no data leaves empty
			// true.
			if ((r<=1 && !readonly)|| !rowData.isEmpty())
			{
				empty = false;
				String trClass = "";

				// Hightlight alternate rows on readonly data for praticty
				if (readonly)
				{
					// Example: r = 1 gives ((2 % 2) + 1) = 1, so the row gets class menurow1. r =
					// 2 gives 2, so rows alternate between the two classes.
					trClass = 	" class=menurow" + (((r+1)%2)+1);
				}
				
		        sb.append("<tr" + trClass + " id=" + customPrefix + "Row" + r + ">");

			}
			else
			{
		        sb.append("<tr id=" + customPrefix + "Row" + r + " style=\"display: none;\">");				
			}
			
			if (readonly)
			{
				for (int t=1; t < TYPES.length; t++)
				{
		            sb.append("<td style='text-align: center'><DIV name=" + customPrefix + "Row" + r + "Cell" + r + ">"  + getValOrBlank(rowData, "" + t) + "</DIV></td>\n");
					if (t==2 || t == 4 || t ==6)
					{
						sb.append("<td></td>");
					}
				}
			}
			else
			{
				for (int t=1; t < TYPES.length; t++)
				{
		            // getCustomRow builds each editable cell from column key t, row r and the
		            // stored string for that key.
		            sb.append(getCustomRow(req, bs, new Integer(t), r, (String)rowData.get(""+t), newBug, false));
					if (t==2 || t == 4 || t ==6)
					{
						sb.append("<td></td>");
					}
				}
			}
			sb.append("</tr>");
        }
        sb.append("</TABLE>\n");
		sb.append("</TD>\n");
		// Nothing is appended, not even the label cell, when no row was shown. That happens only
		// for a read-only field with no data.
		if (!empty)
		{
			out.append(sb.toString());
		}
	}

	
	/**
	 * Without spacers, the four section headings span 8 columns.
	 */
	public void customQuickFormatHeader(StringBuffer sb)
	{
		customQuickFormatHeader(sb, false);
	}
	
	public void customQuickFormatHeader(StringBuffer sb, boolean spacers)
	{
        sb.append("<tr>");
        sb.append("<td colspan=2 style='text-decoration: underline;text-align: center'>Applications</td>");
		if (spacers)
		{
			sb.append("<td style='width: 50px'></td>");
		}
        sb.append("<td colspan=2 style='text-decoration: underline;text-align: center'>Operations</td>");
		if (spacers)
		{
			sb.append("<td style='width: 50px'></td>");
		}
        sb.append("<td colspan=2 style='text-decoration: underline;text-align: center'>Records</td>");
		if (spacers)
		{
			sb.append("<td style='width: 50px'></td>");
		}
        sb.append("<td colspan=2 style='text-decoration: underline;text-align: center'>TeleComm</td>");
        sb.append("</tr>");
	}	
	
}
