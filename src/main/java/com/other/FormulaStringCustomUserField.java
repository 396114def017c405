/*
 * Presents a text field computed per record from the wrapped UserField's OGNL expression, for
 * display, sorting and substring filtering. runFormula never returns null: evaluation failures and
 * null results both become the empty string, so callers call toString on the result directly. The
 * filter row offers one text box named from the "Amount" entry in mFilterName, and customBugPass
 * keeps a record when its formula text contains the saved filter text, ignoring case. Both the
 * filter box value and the displayed value are HTML-escaped before being appended.
 */
package com.other;

import java.util.Hashtable;

import ognl.Ognl;

public class FormulaStringCustomUserField extends CustomUserField
{
	public static Integer AMOUNT = Integer.valueOf(1);
	
	public static Integer FIELDAMOUNT = Integer.valueOf(1);
	
	UserField me;
	
	public FormulaStringCustomUserField(UserField uf)
	{
		super(uf, "Formula");
		me = uf;
	}
	
	public void setupTitles()
	{
		mTitles.put(AMOUNT, "Amount");
		mFilterName.put(FIELDAMOUNT, "Amount");
	}
	
	public String customQuickFormat(Request req, Object val, UserProfile up)
	{
		return super.customQuickFormat(mTitles, req, val, up);
	}
	
	public Object runFormula(BugStruct bs)
	{
		Object obj = null;
		try
		{
			obj = Ognl.getValue(me.mCustomClassFormula, bs);
		}
		catch (Exception ex)
		{
			ExceptionHandler.addMessage("Problem with custom formula (C:" + me.mContextId + " F:" + me.mId + " ["
			+ me.mCustomClassFormula + "]");
			ExceptionHandler.addMessage(ex.toString());
			// Returning "" instead of null lets every caller use toString without a null check.
			return "";
		}
		if (obj == null)
		{
			obj = "";
		}
		
		return obj;
	}
	
	public int customCompare(BugStruct bs1, BugStruct bs2, double sortType)
	{
		int ret = 0;
		
		try
		{
			// A non-String result is compared by its text form.
			String s1 = runFormula(bs1).toString();
			String s2 = runFormula(bs2).toString();
			ret = BugComparer.compareString(s1, s2);
		}
		catch (NumberFormatException nfe)
		{
			// ignore
		}
		return ret;
	}
	
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId + "_CustomUF");
		
		String filterString = (String) cusHash.get(mFilterName.get(FIELDAMOUNT));
		// With no saved filter text every record passes.
		if (filterString == null)
		{
			return true;
		}
		
		try
		{
			String s = runFormula(bs).toString();
			// Formula text "Release 2.1" passes the filter "release" but fails the filter "beta".
			if (s.toLowerCase().indexOf(filterString.toLowerCase()) < 0)
			{
				return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// A record whose formula cannot be read is excluded.
			return false;
		}
	}
	
	public String customColumnHeading(UserProfile up, int id)
	{
		return UserField.getNameTranslation(up, me);
	}
	
	public String customColumnValue(Request req, Object val, int id, BugStruct bs)
	{
		String ret = "";
		try
		{
			return runFormula(bs).toString();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return ret;
	}
	
	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb,
	StringBuffer sbTextOnly)
	{
		sb.append("<tr id=\"customRow" + me.mId + ".1\">");
		sb.append("<td class=fitlabel><!-- options --></td>");
		sb.append("<td class=fitlabel>" + me.mName + ":</td>");
		// The passed-in val is ignored; the shown text comes from the filter table stored under
		// "fs.field<id>_CustomUF" in req.mCurrent.
		val = null;
		Hashtable h = (Hashtable) req.mCurrent.get("fs.field" + me.mId + "_CustomUF");
		if (h != null)
		{
			val = h.get(mFilterName.get(FIELDAMOUNT));
		}
		// escape the filter text so it stays inside the value attribute
		String shown = (val == null ? "" : val.toString());
		// Replacing "&" first keeps the later entities intact; "a<b" becomes "a&lt;b", not
		// "a&amp;lt;b".
		shown = shown.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		sb.append("<td><input name=\"mCustomUF" + me.mId + "_" + (String) mFilterName.get(FIELDAMOUNT) + "\" value=\"" + shown + "\"></td>");
		sb.append("</tr>");
	}
	
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up,
	String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		String s = "";
		if (bs != null)
		{
			try
			{
				s = runFormula(bs).toString();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
		// Escaped the same way, so formula text containing markup is shown as text.
		s = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		
		String iconTable = req.getAttribute("iconTable");
		sb.append("<td class=fitlabel>" + iconTable + getNameTranslation(req, me) 
				+ ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + s + "&nbsp;</DIV></td>");
	}
	
	public boolean isCalculatedField()
	{
		return true;
	}
}
