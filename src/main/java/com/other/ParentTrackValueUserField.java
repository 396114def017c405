/*
 * Provides a custom user field whose value is its formula evaluated by OGNL against a bug.
 * runFormula is the one evaluation path, and column values, display cells, sorting and filtering
 * all call it. Filtering checks the result against text typed into an input named with the "ptv"
 * key, which setupTitles registers and customForFilter renders. Evaluation errors go to
 * ExceptionHandler and yield an empty string.
 */
package com.other;

import java.util.Hashtable;

import ognl.Ognl;

public class ParentTrackValueUserField extends CustomUserField
	{
	@Override
	public void setupTitles()
		{
		mTitles.put(ParentTrackValueUserField.VALUE, "ptv");
		mFilterName.put(ParentTrackValueUserField.FIELDVALUE, "ptv");
		}

	public static Integer VALUE = new Integer(1);
	public static Integer FIELDVALUE = new Integer(1);
	UserField me;

	public ParentTrackValueUserField(UserField uf)
		{
		super(uf, "PTV");
		me = uf;
		}

	public String customQuickFormat(Request req, Object val, UserProfile up)
		{
		return customQuickFormat(mTitles, req, val, up);
		}

	// evaluates the field's formula as an OGNL expression against the bug
	public String runFormula(Request req, BugStruct bs)
		{
		String ret = "";

		if (req != null)
			if (me.mCustomClassFormula.startsWith("parentTrackFieldValue("))
				{
				int comma = me.mCustomClassFormula.indexOf(",");
				int fullP1 = Integer.parseInt(me.mCustomClassFormula.substring(22, comma));
				}

		try
			{
			// The bug is the OGNL root, so formula names resolve against its members; a null
			// result throws on toString and is caught below, giving "".
			Object obj = Ognl.getValue(me.mCustomClassFormula, bs);
			ret = obj.toString();
			} catch (Exception ex)
			{
			ExceptionHandler.handleException(ex);
			ret = "";
			}
		return ret;
		}

	public int customCompare(BugStruct bs1, BugStruct bs2, double sortType)
		{
		int ret = 0;
		try
			{
			String d1 = runFormula(null, bs1);
			String d2 = runFormula(null, bs2);
			// runFormula handles its own exceptions, so values compare as plain strings: "10"
			// sorts before "9".
			ret = d1.compareTo(d2);

			} catch (NumberFormatException nfe)
			{
			}
		return ret;
		}

	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
		{
		// The filter keeps this field's entered values in a table keyed by the field id plus
		// "_CustomUF".
		Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId + "_CustomUF");
		String s = runFormula(req, bs);

		String fString = (String) cusHash.get((String) mFilterName.get(ParentTrackValueUserField.FIELDVALUE));
		// The bug passes when either string is missing; otherwise the match is a case-sensitive
		// substring test.
		if (s != null && fString != null)
			if (!s.contains(fString)) return false;
		return true;
		}

	public String customColumnHeading(UserProfile up, int id)
		{
		return UserField.getNameTranslation(up, me);
		}

	public String customColumnValue(Request req, Object val, int id, BugStruct bs)
		{
		return runFormula(req, bs);
		}

	
	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
		{
		sb.append("<tr id=\"customRow" + me.mId + ".1\">");
		sb.append("<td class=fitlabel>" + me.mName + ":</td>");
		// The input name "mCustomUF<id>_ptv" matches the key customBugPass reads back, and the
		// value is escaped for the attribute.
		sb.append("<td class=input valign=top><input name=\"mCustomUF" + me.mId + "_" + (String) mFilterName.get(ParentTrackValueUserField.FIELDVALUE) + "\" value=\"" + escapeAttr(val) + "\"></td>");
		sb.append("</tr>");
		}

	private static String escapeAttr(Object o)
		{
		// A null value is rendered as the text "null".
		String s = String.valueOf(o);
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
			{
			char c = s.charAt(i);
			switch (c)
				{
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
				}
			}
		return b.toString();
		}

	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
		{
		String s = "";
		// With no bug, the cell shows only the label and an empty value.
		if (bs != null)
			s = runFormula(req, bs);

		String iconTable = req.getAttribute("iconTable");
		sb.append("<td class=fitlabel>" + iconTable + UserField.getNameTranslation(req, me) + "</td><td colspan=1 class=in><DIV class=in>" + s
				+ "</DIV></td>");
		}
	}
