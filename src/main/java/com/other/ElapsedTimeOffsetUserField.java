/*
 * Keeps a history of state changes for a custom field, each stamped with the time it was entered,
 * and turns that history into a negative millisecond offset for the time spent paused or closed.
 * customPopulateText adds each new submitted value to the stored history. A call to function with
 * FN_ELAPSED_TIME_OFFSET sends the stored string to calculateOffset. The pause state's name comes
 * from the wrapped field's formula. The display methods show the raw value, and the edit form
 * escapes it as HTML.
 */
package com.other;

import java.util.Date;

public class ElapsedTimeOffsetUserField extends CustomUserField
{
	public String PAUSE_STATE = "On Hold";
	UserField me;
	
	public ElapsedTimeOffsetUserField(UserField uf)
	{
		super(uf, "elapsedTimeOffset");
		me = uf;
		// The "On Hold" default is always replaced here, so the formula text is the state that
		// calculateOffset treats as paused.
		PAUSE_STATE = me.mCustomClassFormula;
	}
	public String customQuickFormat(Request req, Object val, UserProfile up)
	{
		return val.toString();
	}
	public String cellAdjustments(Request req, int col, String str, int row) throws Exception
	{
		return str;
	}

	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		 return true;
	}
	
	public String customColumnHeading(UserProfile up, int id)
	{
		return (String)mTitles.get(new Integer(id));
	}
			
	public String customColumnValue(Request req, Object val, int id, BugStruct bs)
	{
		return (val == null) ? "" : val.toString();
	}
	
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, 
		Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		
		sb.append("<td class=fitlabel>" + me.mName +"</td>");
		sb.append("<td colspan=1 class=in><DIV class=in>" + (val ==null ? "" : escapeHtml(val.toString())) + "&nbsp;</DIV></td>");
	}			
	
	private static String escapeHtml(String s)
	{
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public String customPopulateText(Request req, BugStruct bs, BugEntry be) throws Exception
	{
		String val = req.getAttribute("field" + me.mId);
		// An empty submission returns an empty string instead of adding a new history entry.
		if (val.length() == 0) return "";
		String currentVal = (String) bs.getUserField(me);//can be null or loaded
		// For example, stored "Open#1000" and input "On Hold" give "Open#1000|On Hold#<now>".
		if (currentVal != null && currentVal.length() > 0) val = currentVal + "|" + val;
		return val + "#" + (new Date().getTime());
	}
	
	// Entries are "state#timestamp" joined by '|'; time spent paused or closed is subtracted.
	private long calculateOffset(String val)
	{
		long offset = 0;
		if (val == null || val.length() == 0) return offset;
					
		String vals[] = val.split("\\|");
						
		boolean paused = false; String[] state_date; long pauseDate = -1; 
		// Trace of "Open#0|On Hold#100|Open#400": the pause starts at 100 and ends at 400, so the
		// offset is -300. A repeated pause or Closed entry keeps the first pause time.
		for (int i=0; i < vals.length; i++)
		{
			state_date = vals[i].split("#");
			if (PAUSE_STATE.equals(state_date[0]) || "Closed".equals(state_date[0]))
			{
				if (!paused){
					pauseDate = Long.parseLong(state_date[1]); 
					paused = true;
				}
			}else{
				if (paused) {
					offset = offset - (Long.parseLong(state_date[1]) - pauseDate);
					paused = false;
				}
			}
		}
		// A pause still open at the end is charged up to the current time.
		if (paused)
		{
			offset = offset - (System.currentTimeMillis() - pauseDate); 
		}
		return offset;
	
	}

	public Object function(String functionName, Object parameters)
	{
		try{		
			// Any other function name returns null, as does a parse failure caught below.
			if (!"FN_ELAPSED_TIME_OFFSET".equals(functionName)) return null;
			long offset =  calculateOffset((String)parameters);
			return new Long(offset);
		}catch(Exception ex){ ExceptionHandler.handleException(ex);}
		return null;
	}
}
