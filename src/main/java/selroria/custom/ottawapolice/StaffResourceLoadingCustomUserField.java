/*
 * Renders a staff resource loading field as one HTML row of twenty cells, laid out as four
 * quarters with five columns each, captioned A, Op, R, T and Cons. The constructor gives the base
 * class the "staffResource" prefix and TYPES, takes its row limit from MAX_ITEMS and turns icons
 * off. setupTitles stores the short captions in mTitles and quarter-qualified names such as "Q2
 * Op" in mFilterName. customFormatting writes the label cell, the quarter headings, the caption
 * row and the data rows into a local buffer, and copies it to the output only when a row is
 * visible.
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

public class StaffResourceLoadingCustomUserField extends BaseCustomUserField
{
	/**
	 * Keys run from 1 to 20 in quarter order, five per quarter, so key t belongs to quarter (t -
	 * 1) / 5 + 1. Example: key 12 is in Q3. customFormatting relies on this order when it puts
	 * spacers after keys 5, 10 and 15.
	 */
	public static Integer   Q1APP             = new Integer(1);
	public static Integer   Q1OP              = new Integer(2);
	public static Integer   Q1R               = new Integer(3);
	public static Integer   Q1TC              = new Integer(4);
	public static Integer   Q1CON             = new Integer(5);
	
	public static Integer   Q2APP             = new Integer(6);
	public static Integer   Q2OP              = new Integer(7);
	public static Integer   Q2R               = new Integer(8);
	public static Integer   Q2TC              = new Integer(9);
	public static Integer   Q2CON             = new Integer(10);
	
	public static Integer   Q3APP             = new Integer(11);
	public static Integer   Q3OP              = new Integer(12);
	public static Integer   Q3R               = new Integer(13);
	public static Integer   Q3TC              = new Integer(14);
	public static Integer   Q3CON             = new Integer(15);
	
	public static Integer   Q4APP             = new Integer(16);
	public static Integer   Q4OP              = new Integer(17);
	public static Integer   Q4R               = new Integer(18);
	public static Integer   Q4TC              = new Integer(19);
	public static Integer   Q4CON             = new Integer(20);
	


	/**
	 * Index 0 is a placeholder so that key t sits at index t. With 21 entries, each loop runs t
	 * from 1 to 20.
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
		4,
		4,
		4,
		
		4,
		4,
		4,
		4,
		4,
		
		4,
		4,
		4,
		4,
		4,
		
	};

	/**
	 * Captions repeat in every quarter, so a caption alone does not identify a column. Only the
	 * mFilterName entries name the quarter.
	 */
	public void setupTitles()
	{
		mTitles.put(Q1APP, "A");
		mTitles.put(Q1OP,  "Op");
		mTitles.put(Q1R,   "R");
		mTitles.put(Q1TC,  "T");
		mTitles.put(Q1CON, "Cons");
		
	    mFilterName.put(Q1APP, "Q1 A");
	    mFilterName.put(Q1OP,  "Q1 Op");
	    mFilterName.put(Q1R,   "Q1 R");
	    mFilterName.put(Q1TC,  "Q1 T");
	    mFilterName.put(Q1CON, "Q1 Cons");

		mTitles.put(Q2APP, "A");
		mTitles.put(Q2OP,  "Op");
		mTitles.put(Q2R,   "R");
		mTitles.put(Q2TC,  "T");
		mTitles.put(Q2CON, "Cons");
		
	    mFilterName.put(Q2APP, "Q2 A");
	    mFilterName.put(Q2OP,  "Q2 Op");
	    mFilterName.put(Q2R,   "Q2 R");
	    mFilterName.put(Q2TC,  "Q2 T");
	    mFilterName.put(Q2CON, "Q2 Cons");

		mTitles.put(Q3APP, "A");
		mTitles.put(Q3OP,  "Op");
		mTitles.put(Q3R,   "R");
		mTitles.put(Q3TC,  "T");
		mTitles.put(Q3CON, "Cons");
		
	    mFilterName.put(Q3APP, "Q3 A");
	    mFilterName.put(Q3OP,  "Q3 Op");
	    mFilterName.put(Q3R,   "Q3 R");
	    mFilterName.put(Q3TC,  "Q3 T");
	    mFilterName.put(Q3CON, "Q3 Cons");

		mTitles.put(Q4APP, "A");
		mTitles.put(Q4OP,  "Op");
		mTitles.put(Q4R,   "R");
		mTitles.put(Q4TC,  "T");
		mTitles.put(Q4CON, "Cons");
		
	    mFilterName.put(Q4APP, "Q4 A");
	    mFilterName.put(Q4OP,  "Q4 Op");
	    mFilterName.put(Q4R,   "Q4 R");
	    mFilterName.put(Q4TC,  "Q4 T");
	    mFilterName.put(Q4CON, "Q4 Cons");

	
	}

	public StaffResourceLoadingCustomUserField(UserField uf)
	{
		super(uf, "staffResource", TYPES);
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
	
		// The label cell is followed by one cell spanning eight columns, and the nested table of
		// 23 columns sits inside it.
		sb.append("<td class=fitlabel>" + me.mName + "</td>" +
				"<TD colspan=8>\n");
		sb.append("<style type=\"text/css\">\n"+
			   "table." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\n" +
			   "table." + customPrefix + " td {text-align: left;}\n" +  
			   "</style>");
		sb.append("<table border=0 class=" + customPrefix + 
					" cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n");

		// With spacers, the heading row is four groups of colspan 5 plus three spacer cells, which
		// makes 23 columns. That matches the 20 captions plus the blank cells after keys 5, 10 and
		// 15.
		customQuickFormatHeader(sb, true);
		sb.append("<tr>");
		for (int t = 1; t < TYPES.length; t++)
		{
			sb.append("<td style='width: 50px;text-align: center'>" + mTitles.get(new Integer(t)) + "</td>");
			if (t == 5 || t == 10 || t == 15)
			{
				sb.append("<td></td>");
			}
		}
		sb.append("</tr>");

		Vector data = getGeneralDataRowSets(val);
        
        // The field input carries the stored row count. RowCount is at least 1, so an editable
        // first row is counted even with no data.
        sb.append("<input type=hidden name=field" + me.mId + " value=" + data.size() + ">");
        sb.append("<input type=hidden id=" + customPrefix + "RowCount value="+(data.size()==0?1:data.size())+">");
        sb.append("<input type=hidden id=" + customPrefix + "RowMax value="+rowMax+">");

        boolean empty = true;
        for (int r = 1; r <= rowMax; r++)
        {
			Hashtable rowData = null;

			// If data has fewer than r rows, elementAt throws and the exception is swallowed.
			// rowData then becomes an empty table, so every cell renders blank.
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
			// Row 1 is always shown when the field is editable. Any other row, or any row in
			// read-only mode, appears only if it holds data and is otherwise written hidden.
			// Example: a read-only field with no data leaves empty true.
			if ((r<=1 && !readonly)|| !rowData.isEmpty())
			{
				empty = false;
				String trClass = "";

				// Hightlight alternate rows on readonly data for praticty
				if (readonly)
				{
					// Example: r = 1 gives class menurow1 and r = 2 gives menurow2, so rows
					// alternate between the two classes.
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
					// The spacer positions must match the heading row. Otherwise the values shift
					// one column further out of line at each quarter boundary.
					if (t == 5 || t == 10 || t == 15)
					{
						sb.append("<td></td>");
					}
				}
			}
			else
			{
				for (int t=1; t < TYPES.length; t++)
				{
		            // getCustomRow builds each editable cell from key t, row r and the stored
		            // string for that key.
		            sb.append(getCustomRow(req, bs, new Integer(t), r, (String)rowData.get(""+t), newBug, false));
					if (t == 5 || t == 10 || t == 15)
					{
						sb.append("<td></td>");
					}
				}
			}
			sb.append("</tr>");
        }
        sb.append("</TABLE>\n");
		sb.append("</TD>\n");
		// For a read-only field with no data, nothing is appended, not even the label cell.
		if (!empty)
		{
			out.append(sb.toString());
		}
	}

	
	/**
	 * Without spacers, the four quarter headings span 20 columns.
	 */
	public void customQuickFormatHeader(StringBuffer sb)
	{
		customQuickFormatHeader(sb, false);		
	}
	
	public void customQuickFormatHeader(StringBuffer sb ,boolean spacers)
	{
        sb.append("<tr>");
        sb.append("<td colspan=5 style='text-decoration: underline;text-align: center'>Q1</td>");
		if (spacers)
		{
			sb.append("<td style='width: 50px'></td>");
		}
        sb.append("<td colspan=5 style='text-decoration: underline;text-align: center'>Q2</td>");
		if (spacers)
		{
			sb.append("<td style='width: 50px'></td>");
		}
        sb.append("<td colspan=5 style='text-decoration: underline;text-align: center'>Q3</td>");
		if (spacers)
		{
			sb.append("<td style='width: 50px'></td>");
		}
        sb.append("<td colspan=5 style='text-decoration: underline;text-align: center'>Q4</td>");
        sb.append("</tr>");
	}
	
}
