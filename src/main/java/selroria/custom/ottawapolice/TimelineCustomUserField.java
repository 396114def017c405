/*
 * Renders a repeating-row custom field with one subfield per month, grouped into four quarters on
 * the edit screen. The constructor passes the TYPES layout and the "timeline" prefix to
 * BaseCustomUserField, and setupTitles fills the month titles and quarter-prefixed filter names
 * that the base class and customFormatting read. customFormatting writes an HTML table from
 * getGeneralDataRowSets, showing plain values when read-only and editable subfields from
 * getCustomRow otherwise. A spacer cell after March, June and September lines the months up under
 * the quarter headings of customQuickFormatHeader.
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

/** Displays a monthly timeline, grouped by quarter, for the edit screen
 */
public class TimelineCustomUserField extends BaseCustomUserField
{
	//these indices define each valid row type
	public static Integer JAN = new Integer(1);
	public static Integer FEB = new Integer(2);
	public static Integer MAR= new Integer(3);
	public static Integer APR = new Integer(4);
	public static Integer MAY = new Integer(5);
	public static Integer JUN= new Integer(6);
	public static Integer JUL = new Integer(7);
	public static Integer AUG = new Integer(8);
	public static Integer SEP= new Integer(9);
	public static Integer OCT = new Integer(10);
	public static Integer NOV= new Integer(11);
	public static Integer DEC= new Integer(12);
	
	
	//the size of each row
	

	public static int[] TYPES = {-1, 4,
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
								 4};

	@Override
	public  void setupTitles(){
		mTitles.put(JAN,"Jan");
		mTitles.put(FEB,"Feb");
		mTitles.put(MAR,"Mar");
		mTitles.put(APR,"Apr");
		mTitles.put(MAY,"May");
		mTitles.put(JUN,"Jun");
		mTitles.put(JUL,"Jul");
		mTitles.put(AUG,"Aug");
		mTitles.put(SEP,"Sep");
		mTitles.put(OCT,"Oct");
		mTitles.put(NOV,"Nov");
		mTitles.put(DEC,"Dec");
		
		// Filter names carry the quarter, so MAY shows as "Q2 May" in filter lists.
		mFilterName.put(JAN,"Q1 Jan");
		mFilterName.put(FEB,"Q1 Feb");
		mFilterName.put(MAR,"Q1 Mar");
		mFilterName.put(APR,"Q2 Apr");
		mFilterName.put(MAY,"Q2 May");
		mFilterName.put(JUN,"Q2 Jun");
		mFilterName.put(JUL,"Q3 Jul");
		mFilterName.put(AUG,"Q3 Aug");
		mFilterName.put(SEP,"Q3 Sep");
		mFilterName.put(OCT,"Q4 Oct");
		mFilterName.put(NOV,"Q4 Nov");
		mFilterName.put(DEC,"Q4 Dec");
	}
	
	/** 
	 *  Constructs a new object given the field with which
	 *  this CustomUserField is associated.
	 * @param uf the associated field.
	 */
	public TimelineCustomUserField(UserField uf)
	{
		super(uf, "timeline", TYPES);
		me = uf;
		// Every row up to MAX_ITEMS is written out, hidden ones included, so addCustomRow can
		// reveal them in the browser.
		rowMax = MAX_ITEMS;	
		noicons = true;
	}

	@Override
	public void customFormatting(Request req, BugStruct bs, boolean mandatory,
				 boolean readonly, boolean newBug , boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf,StringBuffer out, StringBuffer sbTextOnly)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<td class=fitlabel>"+me.mName+"</td><TD colspan=15>\n");
		
		sb.append("<style type=\"text/css\">\n");
		sb.append("table." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\n");
		sb.append("table." + customPrefix + " td {text-align: left;}\n");
		sb.append("</style>");
		sb.append("<table border=0 class="+customPrefix+" cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n");
		
		// header of the table
		customQuickFormatHeader(sb, true);
		sb.append("<tr>");
		// Month titles 1 to 12, with an empty cell after months 3, 6 and 9 to match the spacer
		// cells of the quarter header.
		for (int t = 1; t < TYPES.length; t++) {
			sb.append("<td style='width: 50px;text-align: center'>" + mTitles.get(new Integer(t)) + "</td>");
		if (t == 3 || t== 6 || t== 9) sb.append("<td></td>");
		}
		sb.append("</tr>");
		Vector data = getGeneralDataRowSets(val);
		// write the number of data, so that if it changes, we will load the hidden field with the new count.
		sb.append("<input type=hidden name=field"+me.mId+" value="+data.size()+">");
		// The visible row count is at least 1, since an editable field shows row 1 even with no
		// saved data.
		sb.append("<input type=hidden id="+customPrefix+"RowCount value="+((data.size()==0)?1:data.size())+">");
		sb.append("<input type=hidden id="+customPrefix+"RowMax value="+rowMax+">");
		boolean empty = true;
		// for each row, write a table row
		for (int r=1;r<=rowMax;r++)
			{
				Hashtable rowData = null;
				if (data!=null && !data.isEmpty())
				try {
				// Rows past the stored data fall through to an empty Hashtable, giving a blank
				// row.
				rowData = (Hashtable)data.elementAt(r-1);
				} catch (Exception ex) {
					//may throw an exception if users went into edit mode with more rows than current available rows
				}
				if (rowData==null){
					rowData = new Hashtable();
				}
				// A row shows when it holds data or is row 1 of an editable field; every other row
				// is written hidden.
				if ((r==1 && !readonly) || (!rowData.isEmpty())) {
					empty = false;
					String trClass = "";
					if (readonly) {
						// Alternates row styles: row 1 gets menurow1, row 2 menurow2, row 3
						// menurow1 again.
						trClass = " class=menurow"+((r+1)%2+1);
					}
					sb.append("<tr"+trClass+" id="+customPrefix+"Row"+r+">");
				} else {
					sb.append("<tr id="+customPrefix+"Row"+r+" style=\"display: none;\">");
				}
				if (readonly)
					{
						for (int t = 1; t < TYPES.length; t++) {
							// Stored values are keyed by the month number as a string, "1" to
							// "12".
							sb.append("<td style='text-align: center'><DIV name="+customPrefix+"Row"+r+"Cell"+r+">"+getValOrBlank(rowData, ""+t)+"</DIV></td>\n");
							if (t == 3 || t== 6 || t== 9) sb.append("<td></td>");
						}
					} else {
					// write all subfields
					for (int t = 1; t < TYPES.length; t++) {
						sb.append(getCustomRow(req,bs,new Integer(t),r,(String)rowData.get(""+t),newBug,false)); 
						if (t == 3 || t== 6 || t== 9) sb.append("<td></td>");

					} 
				}
				sb.append("</tr>");
			} 

		if (!readonly){
			String addPrompt = "";
			if (!readonly) addPrompt = "<img style=\"cursor: pointer;\" id="+customPrefix+"AddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"javascript:addCustomRow('"+customPrefix+"');\"> Add";
			sb.append("<tr><td colspan=23><HR width=100%></td></tr>");
			sb.append("<tr id="+customPrefix+"Totals><td>"+addPrompt+"</td><td colspan=99>&nbsp;&nbsp;</td></tr>");
		}
			
		sb.append("</TABLE>\n");
		sb.append("</TD>\n");
		
		// Output is skipped only when every row is hidden, which happens in read-only mode with no
		// data, since an editable field always shows row 1.
		if (!empty) out.append(sb.toString());
	}
	
	// quarter header without spacer cells
	@Override
	public void customQuickFormatHeader(StringBuffer sb) { customQuickFormatHeader(sb, false); }
	
	/**
	 * With spacers true, a 50px empty cell follows Q1, Q2 and Q3, matching the spacer after each
	 * third month; the one-argument override leaves them out.
	 */
	public void customQuickFormatHeader(StringBuffer sb, boolean spacers) 
	{
		sb.append("<tr>");
		sb.append("<td colspan=3 style='text-decoration: underline;text-align: center'>Q1</td>");
			if (spacers) sb.append("<td style='width: 50px'></td>");
		sb.append("<td colspan=3 style='text-decoration: underline;text-align: center'>Q2</td>");
		if (spacers) sb.append("<td style='width: 50px'></td>");
		sb.append("<td colspan=3 style='text-decoration: underline;text-align: center'>Q3</td>");
		if (spacers) sb.append("<td style='width: 50px'></td>");
		sb.append("<td colspan=3 style='text-decoration: underline;text-align: center'>Q4</td>");
		sb.append("</tr>");
	}

	
}
