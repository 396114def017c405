/*
 * Presents a date field computed per record by evaluating the wrapped UserField's OGNL expression
 * directly against a BugStruct, with no conversion of the result. Sorting, filtering, column text,
 * form display and getDate all call runFormula and cast the result to Date, formatting it with the
 * user's short date-time format. Filter inputs are named from the "RelativeDate" entry in
 * mFilterName, and customSetupFilterValues rebuilds saved filter values, stored as a number or as
 * text, into RelativeDate objects before writing their display form into req.mCurrent.
 */
package com.other;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import ognl.Ognl;

public class FormulaDateCustomUserField extends CustomUserField
{
	/**
	 * Key into mTitles; it has the same value, 1, as FIELDDATE, which is used only with
	 * mFilterName.
	 */
	public static Integer	DATE	= Integer.valueOf( 1 );

	public static Integer	FIELDDATE	= Integer.valueOf( 1 );

	UserField me;

	public FormulaDateCustomUserField( UserField uf )
	{
		super( uf, "FormulaDate" );
		me = uf;
	}

	public void setupTitles()
	{
		mTitles.put( DATE, "RelativeDate" );
		mFilterName.put( FIELDDATE, "RelativeDate" );
	}

	public String customQuickFormat( Request req, Object val, UserProfile up )
	{
		return super.customQuickFormat( mTitles, req, val, up );
	}

	/**
	 * The expression is evaluated afresh on each call; any evaluation error is logged with context
	 * id, field id and expression, and yields null.
	 */
	public Object runFormula( BugStruct bs )
	{
		Object obj = null;
		
		try
		{
			obj = Ognl.getValue( me.mCustomClassFormula, bs );
		}
		catch( Exception ex )
		{
			ExceptionHandler.addMessage( "Problem with custom formula (C:" + me.mContextId + " F:" + me.mId + " [" + me.mCustomClassFormula
			+ "]" );
			ExceptionHandler.addMessage( ex.toString() );
			return null;
		}
		return obj;
	}

	/**
	 * sortType is not used; the ordering of two dates, including null ones, is left to
	 * BugComparer.compareDate.
	 */
	public int customCompare( BugStruct bs1, BugStruct bs2, double sortType )
	{
		int ret = 0;

		try
		{
			Date d1 = (Date)runFormula( bs1 );
			Date d2 = (Date)runFormula( bs2 );
			ret = BugComparer.compareDate( d1, d2 );
		}
		catch( NumberFormatException nfe )
		{
			// ignore
		}
		return ret;
	}

	public boolean customBugPass( Request req, Object bsValObj, FilterStruct fs, BugStruct bs )
	{
		Hashtable cusHash = (Hashtable)fs.mUserFields.get( me.mId + "_CustomUF" );
		// A null date is still handed to checkComplexDate, which decides whether it passes.
		Date d = (Date)runFormula( bs );
		
		// using the custom filter name to get the key and compare
		if( !checkComplexDate( req, cusHash, (String)mFilterName.get( FIELDDATE ), d ) )
			return false;

		return true;
	}

	public String customColumnHeading( UserProfile up, int id )
	{
		return UserField.getNameTranslation( up, me );
	}

	public String customColumnValue( Request req, Object val, int id, BugStruct bs )
	{
		String ret = "";
		
		try
		{
			Date date = (Date)runFormula( bs );
			
			// Without a request or a date the column stays empty; the format comes from the
			// profile kept in req.mLongTerm.
			if( ( req != null ) && ( date != null ) )
			{
				UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
				SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat( up );
				ret = sdf.format( date );
			}
		}
		catch (Exception ex)
		{
			// ignore
		}
		return ret;
	}

	public void customForFilter( Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up,
	String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly )
	{
		// For field id 7 this is "mCustomUF7_RelativeDate", the prefix of every filter input for
		// the field.
		String internal = "mCustomUF" + me.mId + "_" + (String)mFilterName.get( FIELDDATE );
		
		// Hidden input named "<internal>_RelativeDate" with value true, handed to getFilterOps
		// together with the date inputs.
		String dateTag = "<input type=hidden name=\""
		+ internal + "_RelativeDate\" value=\"true\">";
		
		String calendarString_2 = 
			"<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + internal + "_2','<SUB calendarDateFormat>');\">";
		
		// The icon in the label targets the first input "<internal>", while calendarString_2
		// targets the second input "<internal>_2".
		String calendarString = Util.replaceString(calendarString_2, internal + "_2", internal);
		
		String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
		String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";
		
		sb.append( "<tr id=\"customRow" + me.mId + ".1\">" );
		sb.append( "<td class=fitlabel><!-- options --></td>" );
		String iconTable = "<table align=right cellpadding=0 cellspacing=0>"
		+ "<tr><td id=field" + mId + "Icons>"
		+ calendarString // will contain the icons
		+ "</td></tr>"
		+ "</table>";
		sb.append( "<td class=fitlabel>" + iconTable + me.mName + ":</td>" );
		
		sb.append( UserField.getFilterOps( internal, onblur1, onblur2, calendarString_2, dateTag ) );
		
		sb.append( "</tr>" );
	}

	public void customSetupFilterValues( Request req, FilterStruct fs, UserProfile up )
	{
		Hashtable cusHash = (Hashtable)fs.mUserFields.get( me.mId + "_CustomUF" );
		String internal = "mCustomUF" + me.mId;
		String key = (String)mFilterName.get( FIELDDATE );
		
		// Nothing is restored unless a first value was saved.
		if( cusHash.get( key ) != null )
		{
			RelativeDate field1 = null;
			RelativeDate field2 = null;
			try
			{
				// A saved value that parses as a long is read as a number; anything else is parsed
				// as user-entered text with the profile.
				try
				{
					field1 = new RelativeDate(Long.parseLong(cusHash.get(key).toString()));
				}
				catch(Exception e)
				{
					field1 = new RelativeDate(up, cusHash.get(key).toString());
				}

				req.mCurrent.put(internal + "_" + key, field1.fixDateInput(up));
				req.mCurrent.put(internal + "_" + key + "_Op" + cusHash.get(key + "_Op"), "selected");

				String val2 = (String)cusHash.get( key + "_2" );
				
				// The second condition, with its AndOr and operator selections, is restored only
				// when its value is non-empty.
				if (val2 != null && val2.length() > 0)
				{
					try
					{
						field2 = new RelativeDate(Long.parseLong(cusHash.get(key + "_2").toString()));
					}
					catch(Exception e)				
					{
						field2 = new RelativeDate(up, cusHash.get(key + "_2").toString());
					}
					req.mCurrent.put(internal + "_" + key + "_2", field2.fixDateInput(up));
					req.mCurrent.put(internal + "_" + key + "_AndOr" + cusHash.get(key + "_AndOr"), "selected");
					req.mCurrent.put(internal + "_" + key + "_2Op" + cusHash.get(key + "_2Op"), "selected");
				}
			}
			catch (Exception ex)
			{
				// Any failure is reported, and entries not yet written stay unset in req.mCurrent.
				ExceptionHandler.handleException(ex);
			}
		}
	}

	public void customSetUserFieldOps( Request req, FilterStruct fs )
	{
		String internal = "mCustomUF" + me.mId;
		String key = (String)mFilterName.get( FIELDDATE );
		
		// Defaults for a new filter: operator code 3 for both conditions, joined by AndOr code 1.
		req.mCurrent.put( internal + "_" + key + "_Op" + 3, "selected" );
		req.mCurrent.put( internal + "_" + key + "_2Op" + 3, "selected" );
		req.mCurrent.put( internal + "_" + key + "_AndOr" + 1, "selected" );
	}

	public void customFormatting( Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter,
	Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb,
	StringBuffer sbTextOnly )
	{
		BigDecimal bd = null;
		String s = "&nbsp;";

		if( bs != null )
		{
			try
			{
				Date date = (Date)runFormula( bs );
				if( date != null )
				{
					SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat( up );
					s = sdf.format( date );
				}

			}
			catch( Exception ex )
			{
				// ignore error
			}
		}

		String iconTable = req.getAttribute( "iconTable" );
		// The label-above layout puts label and value in one cell spanning two columns instead of
		// two separate cells.
		if (NewBug.isLabelAbove(req, me))
		{
			sb.append( "<td class=fitlabel colspan=2><div style='padding:4px;'>" + iconTable + getNameTranslation(req, me) 
					+ ":</div><DIV class=in name=field" + me.mId + ">" + s + "</DIV></td>" );
		}
		else
		{
			sb.append( "<td class=fitlabel>" + iconTable + getNameTranslation(req, me) 
					+ ":</td><td colspan=1 class=in><DIV class=in name=field" + me.mId + ">" + s + "</DIV></td>" );
		}
	}
    public int getColorCodeType()
    {
        return 5;
    }
	public boolean isCalculatedField()
	{
		return true;
	}
	/**
	 * val is cast to BugStruct, so callers must pass the record itself.
	 */
	public Date getDate(Object val, int col, int code)
	{
        return (Date)runFormula( (BugStruct)val );
	}
}
