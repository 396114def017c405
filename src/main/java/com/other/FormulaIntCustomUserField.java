package com.other;

import java.math.BigDecimal;

/**
 * Formula field displayed as a whole number; evaluation and conversion are inherited from
 * FormulaCustomUserField.
 */
public class FormulaIntCustomUserField extends FormulaCustomUserField
{
	public FormulaIntCustomUserField(UserField uf)
	{
		super(uf);
	}

	public String customColumnValue( Request req, Object val, int id, BugStruct bs )
	{
		String ret = "";
		Object obj = runFormula( bs );
		if( obj != null )
		{
			BigDecimal bd = new BigDecimal( obj.toString() ); // assuming result is a double
			if( bd != null )
			{
				ret = bd.toPlainString();
				if( me.mCurrency )
					ret = UserField.formatCurrencyValue( req, ret );
				// Strips ".0" to show integral values without a decimal, for example "5.0" becomes
				// "5". Only a trailing ".0" is removed.
				if( ret.endsWith( ".0" ) )
					ret = ret.substring( 0, ret.length() - 2 );
			}
		}
		return ret;
	}

	/**
	 * what numeric color should we use for this field?
	 */
	public int getColorCodeType()
	{
		return 4;
	}

	public void customFormatting( Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter,
			Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb,
			StringBuffer sbTextOnly )
	{
		BigDecimal bd = null;
		String s = "";
		if( bs != null )
		{
			Object obj = runFormula( bs );
			if( obj != null )
			{
				bd = new BigDecimal( obj.toString() ); // assuming result is a double
				s = bd.toPlainString();
				if( me.mCurrency )
					s = UserField.formatCurrencyValue( req, s );

				// Only the field named "# QA Fail" loses its ".0" on the edit form; other fields
				// keep the decimal there.
				if( me.mName.equals( "# QA Fail" ) && s.endsWith( ".0" ) )
					s = s.substring( 0, s.length() - 2 );
			}
		}
		String iconTable = req.getAttribute( "iconTable" );
		sb.append( "<td class=fitlabel>" + iconTable + getNameTranslation(req, me) + ":</td><td colspan=1 class=in><DIV class=in name=field"
				+ me.mId + ">" + s + "</DIV></td>" );
	}
}
