/*
 * Presents a numeric field whose value is computed per record from an OGNL expression held on the
 * wrapped UserField, for display, sorting and amount filtering. recalculateFormula evaluates that
 * expression against a BugStruct and turns integer and numeric-string results into Double, while
 * runFormula asks the record for the value through getFormulaValue. Display methods render the
 * value as plain decimal text, currency-formatted when the field is flagged for it. Filter methods
 * read and write operator settings under keys built from "mCustomUF", the field id and the
 * "Amount" name that setupTitles stores in mFilterName.
 */
package com.other;

import java.math.BigDecimal;
import java.util.Hashtable;

import ognl.Ognl;

public class FormulaCustomUserField extends CustomUserField
{
	/**
	 * Key into mTitles; it has the same value, 1, as FIELDAMOUNT, which is used only with
	 * mFilterName.
	 */
	public static Integer AMOUNT = Integer.valueOf(1);
	
	public static Integer FIELDAMOUNT = Integer.valueOf(1);
	
	/**
	 * Wrapped field definition supplying the formula, id, context id, name and currency flag read
	 * by every method here.
	 */
	UserField me;
	
	public FormulaCustomUserField(UserField uf)
	{
		super(uf, "Formula");
		me = uf;
	}
	
	@Override
	public void setupTitles()
	{
		mTitles.put(AMOUNT, "Amount");
		mFilterName.put(FIELDAMOUNT, "Amount");
	}
	
	@Override
	public String customQuickFormat(Request req, Object val, UserProfile up)
	{
		return super.customQuickFormat(mTitles, req, val, up);
	}
	
	/**
	 * Callers cast the result to Double, so the value the record returns must be a Double or null.
	 */
	public Object runFormula(BugStruct bs)
	{
		return bs.getFormulaValue(this);
	}
	
	/**
	 * On an evaluation error this logs the context id, field id and expression, and returns null
	 * rather than throwing.
	 */
	public Object recalculateFormula(BugStruct bs)
	{
		Object obj = null;
		try
		{
			obj = Ognl.getValue(me.mCustomClassFormula, bs);
		}
		catch (Exception ex)
		{
			ExceptionHandler.addMessage("Problem with custom formula (C:" + me.mContextId + " F:" + me.mId + " [" + me.mCustomClassFormula + "]");
			ExceptionHandler.addMessage(ex.toString());
			return null;
		}
		
		// we need all the formula to return a double, so convert the calculated values
		if ((obj instanceof Long) || (obj instanceof Integer))
		{
			// An Integer 7 becomes "7" and then 7.0; Double, BigDecimal and other types pass
			// through unchanged.
			obj = new Double(obj.toString());
		}
		if (obj instanceof String)
		{
			try
			{
				// "12.5" parses to 12.5, while text such as "n/a" falls to the catch and becomes
				// -1.0.
				obj = new Double(obj.toString());
			}
			catch (Exception ex)
			{
				// unable to parse to a double, assign the value to -1
				ExceptionHandler.addMessage("C[" + me.mContextId + "] F[" + me.mId + "]FormulaCustomUserField convertion value to -1 : " + obj);
				obj = new Double(-1);
			}
		}
		return obj;
	}
	
	/**
	 * sortType is not used, and a null result counts as 0, so records with no value sort together
	 * with records whose value is zero.
	 */
	public int customCompare(BugStruct bs1, BugStruct bs2, double sortType)
	{
		int ret = 0;
		Double d1 = null;
		Double d2 = null;
		
		try
		{
			d1 = (Double) runFormula(bs1);
		}
		catch (NumberFormatException nfe)
		{
		}
		
		try
		{
			d2 = (Double) runFormula(bs2);
		}
		catch (NumberFormatException nfe)
		{
		}
		
		if (d1 == null)
		{
			d1 = new Double(0);
		}
		if (d2 == null)
		{
			d2 = new Double(0);
		}
		
		return d1.compareTo(d2);
	}
	
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId + "_CustomUF");
		Double d = (Double) runFormula(bs);
		
		// A record with no formula value passes every amount filter.
		if (d != null)
		{
			// using the custom filter name to get the key and compare
			if (!checkComplexNum(cusHash, (String) mFilterName.get(FIELDAMOUNT), d))
			{
				return false;
			}
		}
		return true;
	}
	
	public String customColumnHeading(UserProfile up, int id)
	{
		return UserField.getNameTranslation(up, me);
	}
	
	public String customColumnValue(Request req, Object val, int id, BugStruct bs)
	{
		String ret = "0";
		try
		{
			Object result = runFormula(bs);
			if (result != null)
			{
				// Going through toString and toPlainString keeps exponents out of the text; Double
				// 1.0E7 is shown as "10000000".
				BigDecimal bd = new BigDecimal(result.toString()); // assuming result is a double
				
				if (bd != null)
				{
					ret = bd.toPlainString();
					if (me.mCurrency)
					{
						ret = UserField.formatCurrencyValue(req, ret);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// After any failure the cell shows the default "0".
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
		// For field id 12 the operator inputs are named from "mCustomUF12_Amount".
		sb.append(UserField.getFilterOps("mCustomUF" + me.mId + "_" + (String) mFilterName.get(FIELDAMOUNT)));
		sb.append("</tr>");
	}
	
	public void customSetupFilterValues(Request req, FilterStruct fs, UserProfile up)
	{
		Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId + "_CustomUF");
		String internal = "mCustomUF" + me.mId;
		String key = (String) mFilterName.get(FIELDAMOUNT);
		
		// The selected operator is marked by a key that ends in its code, so operator 2 sets
		// "mCustomUF12_Amount_Op2" to "selected"; the second condition is restored only when its
		// "_2" value is non-empty.
		if (cusHash.get(key) != null)
		{
			req.mCurrent.put(internal + "_" + key, cusHash.get(key));
			req.mCurrent.put(internal + "_" + key + "_Op" + cusHash.get(key + "_Op"), "selected");
			
			String val2 = (String) cusHash.get(key + "_2");
			if (val2 != null && val2.length() > 0)
			{
				req.mCurrent.put(internal + "_" + key + "_AndOr" + cusHash.get(key + "_AndOr"), "selected");
				req.mCurrent.put(internal + "_" + key + "_2", cusHash.get(key + "_2"));
				req.mCurrent.put(internal + "_" + key + "_2Op" + cusHash.get(key + "_2Op"), "selected");
			}
		}
	}
	
	public void customSetUserFieldOps(Request req, FilterStruct fs)
	{
		String internal = "mCustomUF" + me.mId;
		String key = (String) mFilterName.get(FIELDAMOUNT);
		// Defaults for a new filter: operator code 3 for both conditions, joined by AndOr code 1.
		req.mCurrent.put(internal + "_" + key + "_Op" + 3, "selected");
		req.mCurrent.put(internal + "_" + key + "_2Op" + 3, "selected");
		req.mCurrent.put(internal + "_" + key + "_AndOr" + 1, "selected");
	}
	
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up,
			String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		BigDecimal bd = null;
		// A non-breaking space keeps the cell visible when there is no record or no value.
		String s = "&nbsp;";
		
		if (bs != null)
		{
			try
			{
				Object result = runFormula(bs);
				if (result != null)
				{
					bd = new BigDecimal(result.toString()); // assuming result is a double
					s = bd.toPlainString();
					if (me.mCurrency)
					{
						s = UserField.formatCurrencyValue(req, s);
					}
				}
				
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
		
		String iconTable = req.getAttribute("iconTable");
		sb.append("<td class=fitlabel>" + iconTable + getNameTranslation(req, me) + ":</td><td colspan=1 class=in><DIV class=in id=field" + me.mId + " name=field" + me.mId + ">" + s + "</DIV></td>");
	}
	
	// what numeric color should we use for this field?
	public int getColorCodeType()
	{
		return 4;
	}
	
	public boolean isCalculatedField()
	{
		return true;
	}
}
