/*
 * Stores and renders a repeating table of up to 30 funding rows, each row holding a government
 * institution picked from a fixed list, a currency amount, and a Yes/No choice. setupTitles fills
 * the title and filter-name tables and the static dropdown lists that the rendering and filtering
 * methods later read, so it has to run before them. customFormatting draws the edit or read-only
 * table, calling getCustomRow for each editable cell, and cellAdjustments converts submitted date
 * cells. customBugPass tests stored rows against a saved filter, getFilterRow builds that filter's
 * form, and customQuickFormat and customColumnValue produce summary HTML. Per-column behaviour is
 * chosen by the type codes in TYPES, and each stored row is a Hashtable keyed by the column number
 * as a string.
 */
package selroria.custom.lobbyists;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMailSearch;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.FilterStruct;
import com.other.Group;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class FundingCustomUserField extends CustomUserField {
	// column numbers
    public static Integer INSTITUTION = new Integer( 1 );
    public static Integer FUNDING = new Integer( 2 );
    public static Integer EXPECTED = new Integer( 3 );
	
	/**
	 * Bounds the rows: the constructor hands it to rowMax, and customFormatting always writes
	 * exactly this many table rows, hiding those with no data.
	 */
	public static int    MAX_ITEMS = 30;
    /**
     * DecimalFormat is not thread-safe and this instance is shared, so every use below
     * synchronizes on it; for example 1234.5 formats as "$1,234.50".
     */
    public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");

	// key - column #, value - format type
	// 1 - text
	// 2 - single select dropdown
	// 3 - multiple select dropdown
	// 4 - currency (stored as double)
	// 5 - date (stored as long)
	// 6 - user dropdown
	// 8 - checkbox
	public static int[]  TYPES = { -1, 2, 4, 2 };
	/**
	 * Each entry becomes both key and value of the institution dropdown built in setupTitles, so
	 * the stored cell text is the full option string.
	 */
	public static String[]  INSTITUTION_OPTIONS = {
	    "Aboriginal Affairs and Northern Development Canada (AANDC)",
        "Environment Canada (EC)",
        "Finance Canada (FIN)",
        "Health Canada (HC)",
        "House of Commons",
        "Human Resources and Skills Development Canada (HRSDC)",
        "Industry Canada (IC)",
        "Justice Canada (JC)",
        "Office of the Information and Privacy Commissioner (OIPC)",
        "Prime Minister's Office (PMO)",
        "Privy Council Office (PCO)",
        "Revenue Canada (RC)",
        "Senate of Canada",
        "Solicitor General Canada (SGC)",
        "Transport Canada (TC)"  
    };
    public static String[] EXPECTED_OPTIONS = {
        "Yes",
        "No"
    };
	
	/**
	 * One dropdown table per column index; setupTitles fills only columns 1 and 3, and the null
	 * left at column 2 is what lets checkForData count a currency entry as data.
	 */
	public static DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];

	/**
	 * Static cache filled lazily by innerTitles, so it is shared by every instance and built from
	 * the titles of whichever instance calls it first.
	 */
	public static Hashtable mInnerTitles = null;
	
	/**
	 * The wrapped UserField; its mId forms the filter hash key and the HTML names in the filter
	 * and edit forms.
	 */
	UserField me;

	@Override
	public void setupTitles() {
	    // Titles and filter names use the same strings; the filter names are also the keys read
	    // from the filter hash and part of the input names, so renaming one changes which saved
	    // filter values are found.
	    mTitles.put( INSTITUTION, "Government Institution" );
        mTitles.put( FUNDING, "Funding Received in Last Financial Year" );
        mTitles.put( EXPECTED, "Funding Expected in Current Financial Year" );
	    
        mFilterName.put( INSTITUTION, "Government Institution" );
        mFilterName.put( FUNDING, "Funding Received in Last Financial Year" );
        mFilterName.put( EXPECTED, "Funding Expected in Current Financial Year" );
        
        // These static entries are rebuilt and replaced every time setupTitles runs.
        LIST_FIELDS[INSTITUTION.intValue()] = populateOptions(INSTITUTION_OPTIONS);
        LIST_FIELDS[EXPECTED.intValue()] = populateOptions(EXPECTED_OPTIONS);
        
	}
    
	/**
	 * Maps each option to itself and sets the LOAD sort order on the resulting DropdownHashtable.
	 */
	private static DropdownHashtable populateOptions( String[] options ) {
	    DropdownHashtable ret = new DropdownHashtable();
        for (int i = 0; i < options.length; i++) {
            ret.put(options[i], options[i]);
        }
        ret.setSortOrder(DropdownHashtable.LOAD);
        return ret;
	}

	/**
	 * The "funding" string passed to the superclass matches the literal "funding" written
	 * separately into element ids and script calls in customFormatting.
	 */
	public FundingCustomUserField( UserField uf ) {
		super( uf, "funding" );
		me = uf;
        rowMax = MAX_ITEMS;
	}
	
	@Override
	public String customQuickFormat(Request req, Object val, UserProfile up) {
		// Delegates to the table renderer using this field's own titles.
		return customQuickFormat( mTitles, req, val, up );
	}


	/**
	 * No column currently has type 5, so this returns false for columns 1 to 3 and the date
	 * branches below only act if TYPES changes; an index outside 0 to 3 throws.
	 */
	public boolean isDate( int col ) {
		return ( TYPES[col] == 5 );
	}

	/**
	 * True only for column 2, the currency column.
	 */
	public boolean isNumber( int col ) {
		return ( TYPES[col] == 4 );
	}

	public int getType( Integer field ) {
		return TYPES[field.intValue()];
	}
	
	/**
	 * For a date column with text, re-reads the submitted cell named customPrefix + "Row" + row +
	 * "Cell" + col through SubmitBug.getDate and stores its epoch milliseconds; if no date comes
	 * back the raw text is kept. Other columns pass through unchanged.
	 */
	@Override
	public String cellAdjustments( Request req, int col, String value, int row ) throws Exception {
		if ( isDate( col ) && value.length() > 0 ) {
			UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
			java.util.Date date = SubmitBug.getDate( req,
						 customPrefix + "Row" + row + "Cell" +  col,
						 "" + mTitles.get( new Integer( col ) ), up, "" );
			if ( date != null ) {
				value = "" + date.getTime();
			}
		}
		return value;		
	}
	
	@Override
	public boolean checkForData( int col, String str ) {
		// Only columns without a dropdown list count toward data, so a row whose only entries are
		// dropdown selections is not reported as holding data.
		if ( ( LIST_FIELDS[col] == null ) && ( str.length() > 0 ) ) {
			return true;
		}
		return false;
	}


    /**
     * Collects the filtered columns, then scans the stored rows and drops each column once any row
     * satisfies it; the field passes only when every filtered column was satisfied by some row,
     * not necessarily the same row. For example, a filter on institution "Health Canada (HC)" and
     * a funding range passes when row 1 has that institution and row 2 has a matching amount. With
     * no filtered columns the result is true even when there are no rows.
     */
    @Override
    public boolean customBugPass( Request req, Object bsValObj, FilterStruct fs, BugStruct bs ) {
        // Filter values for this field sit under its id plus "_CustomUF", keyed by the filter
        // names from setupTitles.
        Hashtable cusHash = (Hashtable)fs.mUserFields.get( me.mId + "_CustomUF" );
        Vector data = getGeneralDataRowSets( bsValObj );
        Vector matchFields = new Vector();
        for ( int f = 1; f < TYPES.length; f ++ ) {
            if ( cusHash.get( mFilterName.get(new Integer(f) ) ) != null ) {
                matchFields.add( "" + f );
            }
        }
        Vector removeFields = new Vector();
        SimpleDateFormat sdf = ModifyBug.getShortDateFormat( fs.mUserProfile );
        TimeZone tz = null;
        if ( sdf != null ) {
            tz = sdf.getTimeZone();
        } else {
            tz = ModifyBug.getTimeZone( null );
        }
        for ( int r = 0; r < data.size(); r ++ ) {
            Hashtable rowData = (Hashtable)data.elementAt(r);
            // Matches found in a row are removed only before the next row, so the inner loop never
            // shrinks matchFields while indexing through it.
            if ( !removeFields.isEmpty() ) {
                matchFields.removeAll( removeFields );
                removeFields.clear();
            }
            for ( int i = 0; i < matchFields.size(); i ++ ) {
                int f = Integer.parseInt( (String)matchFields.elementAt(i) );
                String fname = (String)mFilterName.get( new Integer( f ) );
                // The presence of an operator entry sends the column to the range comparison used
                // for dates and currency instead of the text or select matching.
                if ( cusHash.get( fname + "_Op" ) != null ) { // Check if it's a date or currency field
                    String val1 = (String)cusHash.get( fname );
                    String val2 = (String)cusHash.get( fname + "_2" );
                    // With no first value the column is skipped for this row, so it stays
                    // unmatched and the field fails unless every row skips it the same way and
                    // some other path removes it.
                    if ( val1 == null || val1.length() == 0 ) {
                        continue;
                    }
                    if ( val2 == null ) { 
                        val2 = "";
                    }
                    int op = -1;
                    int op2 = -1;
                    int andOr = -1;
                    // Only an unparsable first operator skips the column; if a later parse fails,
                    // the remaining operators keep their -1 value and the comparison still runs.
                    try {
                        op  = Integer.parseInt( (String)cusHash.get( fname + "_Op" ) );
                        op2 = Integer.parseInt( (String)cusHash.get( fname + "_2Op" ) );
                        andOr = Integer.parseInt( (String)cusHash.get( fname + "_AndOr" ) );
                    } catch( Exception e ) {
                        if ( op == -1 ) {
                            continue;
                        }
                    }
                    UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
                    if ( TYPES[f] == 5 ) {  // Do Date Stuff
                        RelativeDate field1 = null;
                        RelativeDate field2 = null;
                        java.util.Date val = null;
                        try {
                            val = new java.util.Date( (new Long( rowData.get("" + f).toString() ).longValue()) );
                        } catch( Exception e ) { 
                        }
                        // Each bound is tried first as epoch milliseconds and otherwise parsed as
                        // relative date text for the user's profile; a missing first bound skips
                        // the column for this row.
                        try {
                            try {
                                field1 = new RelativeDate( Long.parseLong( val1 ) );
                            } catch( Exception e ) {
                                field1 = new RelativeDate( up, val1 );
                            }
                            try {
                                field2 = new RelativeDate( Long.parseLong( (val2) ) );
                            } catch( Exception e ) {
                                field2 = new RelativeDate( up, val2 );
                            }
                        } catch( Exception e ) {
                            if ( field1 == null ) {
                                continue;
                            }
                        }
                        if ( field1 != null && val == null ) {
                            return false;  // Always fail if there's no date present
                        }

                        FilterStruct.checkDate( up, field1, field2, op, op2, andOr, val, tz );
                        if ( FilterStruct.checkDate( up, field1, field2, op, op2, andOr, val, tz ) ) {
                            removeFields.addElement( "" + f );
                        }
                    } else if ( TYPES[f] == 4 || TYPES[f] == 12 ) { // Do Currency Stuff
                        Double field1 = null;
                        Double field2 = null;
                        // A row value that is missing or not numeric skips this row for the
                        // column, leaving it to later rows.
                        double val = -1;
                        try {
                            val = (new Double( rowData.get("" + f).toString() ).doubleValue());
                        } catch( Exception e ) { 
                            continue;
                        }

                        // An empty second bound makes new Double throw after field1 is set, so
                        // field2 stays null and the comparison runs with the first bound alone.
                        try {
                            field1 = new Double( val1 );
                            field2 = new Double( val2 );
                        } catch( Exception e ) {
                            if ( field1 == null ) {
                                continue;
                            }
                        }
                        if ( FilterStruct.complexFieldDoublePass( val, field1, op, field2, op2, andOr ) ) {
                            removeFields.addElement( "" + f );
                        }
                    } 
                } else if ( TYPES[f] == 1 || TYPES[f] == 3 ) {
                    // Text columns match on a case-insensitive substring, so a filter of "canada"
                    // matches "Health Canada (HC)".
                    String toMatch = "" + cusHash.get( fname );
                    String val = (String)rowData.get("" + f );
                    if ( val != null && val.toUpperCase().indexOf( toMatch.toUpperCase() ) >= 0 ) {
                        removeFields.addElement("" + f);
                    }
                } else { // Do select boxes
                    Vector vals = null;
                    // Several selected values are stored under "INTERNALV:" plus the filter name;
                    // otherwise the single plain value is wrapped in a one-element Vector.
                    if ( cusHash.containsKey( "INTERNALV:" + fname ) ) {
                        vals = (Vector)cusHash.get( "INTERNALV:" + fname );
                    } else {
                        vals = new Vector();
                        vals.addElement( cusHash.get( ""+fname ) );
                    }
                    boolean ret = false;
                    String toMatch = (String)rowData.get( "" + f );
                    for ( int d = 0; d < vals.size(); d ++ ) {
                        String val = (String)vals.elementAt( d );
                        // For user columns the value "CURRENT_USER" becomes the login of the
                        // request bound to FilterStruct.reqGettingFilter, or else of req.
                        if ( TYPES[f] == 6 && val.equals("CURRENT_USER") ) {
                            if ( FilterStruct.reqGettingFilter.get() != null ) {
                                val = FilterStruct.reqGettingFilter.get().getAttribute( "login" );
                            } else if ( req != null ) {
                                val = req.getAttribute( "login" );
                            }
                        }
                        // Select matching is exact string equality against the row's cell, and one
                        // equal value is enough.
                        if ( toMatch != null && toMatch.equals( val ) ) {
                            ret = true;
                            break;
                        }
                    }
                    if ( ret ) {
                        removeFields.addElement("" + f);
                    }
                }
            }
        }
        // Flushes the matches from the last row, which the top-of-loop removal never reaches.
        if ( !removeFields.isEmpty() ) {
            matchFields.removeAll( removeFields );
            removeFields.clear();
        }
        if ( matchFields.isEmpty() ) {
            return true;
        } else  {
            return false;
        }
    }
	
    @Override
    public String customColumnHeading( UserProfile up, int id ) {
		// Column ids map directly to the keys set in setupTitles.
		return (String)mTitles.get( new Integer( id ) );
    }
    
    /**
     * Builds one line per stored row, each ended by "<br>" and HTML-escaped; currency cells are
     * formatted and an unparsable amount shows as "$0.00". For example, amounts "1500" and "x"
     * give "$1,500.00<br>$0.00<br>".
     */
    @Override
    public String customColumnValue(Request req, Object val, int id, BugStruct bs ) {
        Vector data = getGeneralDataRowSets( val );
        StringBuffer ret = new StringBuffer();
        Integer field = new Integer( id );
        for ( int r = 1; r <= data.size(); r ++ ) {
            Hashtable rowData = (Hashtable)data.elementAt( r - 1 );
            String actionNum = "" + r;
            Object  s = getActionValue( rowData, field );
            // For a date column getActionValue has already produced a Date, which fixDate turns
            // into display text for the user.
            if ( isDate( id ) ) {
                UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
                s = ModifyBug.fixDate( (java.util.Date)s, up );
            }
            if ( isNumber( id ) ) {
                double d = 0.0;
                try {
                    d = Double.parseDouble((String) s);
                } catch (Exception ex) {
                }
                synchronized ( CURRENCY_FORMAT ) {
                    s = CURRENCY_FORMAT.format(d);
                }
            }
            String row = "[" + actionNum + "] ";
            ret.append( escapeHtml( String.valueOf( s ) ) + "<br>" );
        }
        return ret.toString();
    }

	public String convertSpaces( String fieldName ) {
		// For example "Government Institution" becomes "Government_Institution".
		return CheckMailSearch.substitute( fieldName, " " , "_" );
	}

	/**
	 * Returns "" for null and replaces the five HTML-special characters with entities, so A&B "x"
	 * becomes A&amp;B &quot;x&quot;.
	 */
	private static String escapeHtml( String s ) {
		if ( s == null ) {
			return "";
		}
		StringBuffer out = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); i ++ ) {
			char c = s.charAt( i );
			switch ( c ) {
				case '&': out.append( "&amp;" ); break;
				case '<': out.append( "&lt;" ); break;
				case '>': out.append( "&gt;" ); break;
				case '"': out.append( "&quot;" ); break;
				case '\'': out.append( "&#39;" ); break;
				default: out.append( c );
			}
		}
		return out.toString();
	}

    /**
     * Writes one filter form row: a leading select of blank, non-blank and changed conditions
     * named "mSp-field" + (100 + mId) + "." + field, so mId 7 and column 2 give "mSp-field107.2",
     * then the label with its icons, then an input chosen by the column's type. Saved operators
     * are marked by putting "selected" into req.mCurrent under the input name plus operator value.
     */
    public void getFilterRow( Request req, StringBuffer sb, Integer field, Object filterVal ) {
		sb.append( "\n<tr id=\"customRow" + me.mId + "." + field + "\">" );
        int type = getType( field );
        String fieldName = (String)mFilterName.get( field );
        Hashtable cusHash = null;
        // If filterVal is not a Hashtable the cast failure is swallowed and the row is drawn as if
        // nothing were saved.
        try {
            cusHash = (Hashtable)filterVal;
        } catch( Exception e ) {
        }
        String icons = "";
        String toAdd = "";
        // Input names join the field id and the filter name, for example "mCustomUF7_Government
        // Institution" for id 7, and the same names carry the "_Op", "_2Op", "_AndOr" and "_2"
        // suffixes.
        String internal = "mCustomUF" + me.mId + "_" + mFilterName.get(field);
        if ( cusHash != null && cusHash.get(""+fieldName+"_Op" ) != null ) {
        	 req.mCurrent.put( internal+"_Op" + cusHash.get("" + fieldName + "_Op" ), "selected" );
        }else{
        	// When no operator is saved, operator value 3 is marked as the default for both
        	// comparisons.
        	req.mCurrent.put( internal + "_Op" + 3 , "selected" );
        }
        if ( cusHash != null && cusHash.get(""+fieldName+"_2Op" ) != null ) {
       	 req.mCurrent.put( internal+"_2Op" + cusHash.get("" + fieldName + "_2Op" ), "selected" );
       }else{
       	req.mCurrent.put( internal + "_2Op" + 3 , "selected" );
       }
        
        if ( cusHash != null && cusHash.get( "" + fieldName + "_AndOr" ) != null ) {
            req.mCurrent.put( internal + "_AndOr" + cusHash.get( "" + fieldName + "_AndOr" ), "selected" );
        }
        
        if ( ( type == 1 ) || ( type == 3 ) ) {
            String text = "";
            if ( cusHash != null && cusHash.get( "" + fieldName ) != null ) {
                text = (String)cusHash.get( "" + fieldName );
            }
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
            toAdd = "<td class=input valign=top><input name=\"" + internal + "\" value=\"" + escapeHtml( text ) + "\"></td>";
        } else if ( type == 5 ) { // Date field
            
            UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
            // Saved date bounds are shown back either as their relative formula or formatted with
            // the user's input date format; a profile for the context is made when the request has
            // none.
            if ( cusHash != null && cusHash.get("" + fieldName ) != null ) {
                RelativeDate rel1 = null;
                RelativeDate rel2 = null;
                if ( up == null ) {
                    up = new UserProfile( mContextId );
                }
                try {
                    try { 
                        rel1 = new RelativeDate( Long.parseLong( cusHash.get( "" + fieldName ).toString() ) );
                    } catch( Exception e ) {
                        rel1 = new RelativeDate( up, cusHash.get( "" + fieldName ).toString() );
                    }
                    try {
                        rel2 = new RelativeDate( Long.parseLong( cusHash.get( "" + fieldName + "_2" ).toString() ) );
                    } catch( Exception e ) {
                        rel2 = new RelativeDate( up, cusHash.get( "" + fieldName + "_2" ).toString() );
                    }
                } catch( Exception e ) {
                }
                SimpleDateFormat sdf = ModifyBug.getDateFormatInput( up );
                String val = "";
                if ( rel1.relFormula != null ) {
                    val = rel1.relFormula;
                } else {
                    val = sdf.format( rel1.getDate( up ) );
                }
                req.mCurrent.put( internal, val );
                if ( rel2 != null ) {
                    if ( rel2.relFormula != null ) {
                        val = rel2.relFormula;
                    } else {
                        val = sdf.format( rel2.getDate( up ) );
                    }
                    req.mCurrent.put( internal + "_2", val );
                }
            }
            icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + internal + "','<SUB calendarDateFormat>');\">";
            String dateTag = "<input type=hidden name=\"" + internal + "_RelativeDate\" value=\"true\">";
            String calendarString = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + internal + "_2" + "','<SUB calendarDateFormat>');\">";
            String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
            String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";  
            
            toAdd = getFilterOps( internal, onblur1, onblur2, calendarString, dateTag ) + "</SELECT>";

        } else if ( type == 4 ) { // Currency field
            // Saved currency bounds go into req.mCurrent under the input names so getFilterOps can
            // show them again.
            if ( cusHash != null && cusHash.get( "" + fieldName ) != null ) {
                req.mCurrent.put( internal, cusHash.get( "" + fieldName ) );
            }
            if ( cusHash != null && cusHash.get( "" + fieldName + "_2" ) != null ) {
                req.mCurrent.put( internal + "_2", cusHash.get( "" + fieldName + "_2" ) );
            }
            toAdd = getFilterOps( internal, "", "", "", "" ) + "</tr>";
        } else if ( type == 2 ) {  // dropdown fields
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";
            // The multi-select shows four lines and preselects the saved values; with no saved
            // filter vals stays null.
            DropdownHashtable dh = LIST_FIELDS[field.intValue()];
            String text = "";
            Vector vals = null;
            if ( cusHash != null ) {
                if ( cusHash.containsKey( "INTERNALV:" + fieldName ) ) {
                    vals = (Vector)cusHash.get( "INTERNALV:" + fieldName );
                } else {
                    vals = new Vector();
                    vals.addElement( cusHash.get( "" + fieldName ) );
                }
            }
            toAdd = "<td class=input valign=top><SELECT class=formInput NAME=\"" + internal +
                    "\" MULTIPLE SIZE=4>" + 
                        ( dh.getDropdown( "", vals, null ) ) + "</SELECT></td>";
        } else if ( type == 8 ) { // Checkbox field
            String val = "";
            String selectedNONE = "";
            String selectedON = "";
            String selectedOFF = "";
            if ( val != null && !val.equals( "" ) ) {
                if ( val.equals( "on" ) ) {
                    selectedON = "SELECTED";
                } else {
                    selectedOFF = "SELECTED";
                }
            } else {
                selectedNONE = "SELECTED";
            }
            toAdd = "<TD><select name=\"" + internal + "\">" +
                    "<option value=\"\" " + selectedNONE + "></option>" +
                    "<option value=on " + selectedON + "><SUB sCheckboxChecked>" +
                    "<option value=off " + selectedOFF + "><SUB sCheckboxUnchecked>" +
                    "</select></TD></TR>";
        }  
		// Icons are wrapped in a right-aligned one-row table inside the label cell.
		icons = "<td id=field" + mId + "Icons>" + icons + "</td>";
		icons = "<table align=right cellpadding=0 cellspacing=0><tr>"+
					icons + "</tr></table>";
		
        sb.append( "<td valign=top width=\"10%\"><select name=mSp-field" + (100 + me.mId) + "." + field + "><option value=\"\"><option value=\"Null\" >Blank Value<option value=\"NotNull\" >Non Blank Value<option value=\"FieldChanged\" >Field Changed<option value=\"FieldUnchanged\" >Field Unchanged</select></td><TD class=fitlabel>" + icons + mTitles.get( field ) + ":</TD>" + toAdd );
        sb.append( "</tr>" );
    }
	
    @Override
    public void customForFilter( Request req, boolean readonly, boolean newBug, Object val,
			int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb,
            StringBuffer sbTextOnly ) {
        // One filter row per column, in column order, all reading the same saved filter hash.
        getFilterRow( req, sb, INSTITUTION, val );
        getFilterRow( req, sb, FUNDING, val );
        getFilterRow( req, sb, EXPECTED, val );
    }
    
    public void customSetupFilterValues( Request req, Hashtable settings ) {
	    for ( int i = 1; i < TYPES.length; i ++ ) {
	        if ( settings.get( "" + i ) != null ) {
	        }
	    }
	}
	
	public void customSetupFilterOps( Request req, Hashtable settings ) {
	}
	
    @Override
    public String getFilterLabel(Request req, Integer index ) {
        // Filter labels reuse the column titles.
        return (String)mTitles.get( index );
    }
    
    /**
     * Builds one editable cell named customPrefix + "Row" + row + "Cell" + fieldId, for example
     * prefix plus "Row2Cell1", the same name cellAdjustments reads back. A text input holding the
     * escaped value is the default; types 2 and 6 get a dropdown instead, with the selectable
     * users limited to the requester's groups only when mType is USER_LIST_TYPE.
     */
    public String getCustomRow( Request req, BugStruct bs, Integer fieldId, int row, String val, boolean newBug, boolean hidden ) {
		StringBuffer sb = new StringBuffer();
        int type = getType( fieldId );
		if ( val == null )
			val = "";
		String shownVal = escapeHtml( val );
		// Stored dates are epoch milliseconds and are shown in the user's input format.
		if ( ( type == 5 ) && ( val.length() > 0 ) ) {
			UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
			java.util.Date date = new java.util.Date( (new Long( val.toString() ).longValue()) );
			val = ModifyBug.fixDateInput( date, up ) + "&nbsp;";
			shownVal = escapeHtml( ModifyBug.fixDateInput( date, up ) ) + "&nbsp;";
		}
		String fieldName = customPrefix + "Row" + row + "Cell" + fieldId;
		String input = "<INPUT class=fullLine value=\"" + shownVal + "\"" +
				"NAME=\"" + fieldName + "\" ID=\"" + fieldName + "\">";
		if ( ( type == 2 ) || ( type == 6 ) ) {
            DropdownHashtable dh;
            if (type == 6) {
                dh = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;
            } else {
                dh = LIST_FIELDS[fieldId.intValue()];
            }
			Vector groupNames = (Vector)req.mLongTerm.get( "group" );
			Vector groups = ContextManager.getBugManager(req).getGroups( groupNames );
			Vector uSet = null;
			boolean sortByElements = false;
			if (mType == USER_LIST_TYPE) {
                uSet = Group.getUserSetForGroups(groups, req);
				sortByElements = ContextManager.getGlobalProperties( mContextId )
									.get( "showUserTagsFirst" ) != null;
			}
			input = "<SELECT class=formInput NAME=\"" + fieldName + "\" ID=\"" + fieldName + "\">" + 
					( dh.getDropdown( val, null, uSet, true, sortByElements ) ) + "</SELECT>";
		}
		sb.append( "<TD valign=top class=input>"+ input +"</TD>" );
    	return sb.toString();
    }
    
    /**
     * Builds a label cell and a value cell; multiple-select columns widen by
     * BugManager.getExtraSpan, dates are converted from epoch milliseconds, and a checkbox shows
     * its checked or unchecked text depending on whether the value is "on".
     */
    public String getCustomRowReadonly( Request req, BugStruct bs, Integer fieldId, int row, String val, boolean hidden ) {
		StringBuffer sb = new StringBuffer();
        int type = getType( fieldId );
        int colspan = 1;
        if ( type == 3 ) { // multiple select spans 2nd, 3rd and 4th columns
            colspan = BugManager.getExtraSpan( req );
        }
		String origVal = val;
		if ( val == null )
			val = "";
		val = escapeHtml( val );
		if ( ( type == 5 ) && ( val.length() > 0 ) ) {
			UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
			java.util.Date date = new java.util.Date( (new Long( val.toString() ).longValue()) );
			val = ModifyBug.fixDate( date, up );
		}
		if ( type == 8 ) {
			String checked = "<SUB sCheckboxUnchecked>";
			if ( "on".equals( val ) ) {
				checked = "<SUB sCheckboxChecked>";
			}
			val = checked;
		}
		String fieldName = customPrefix + "Row" + row + "Cell" + fieldId;
        String styleClass = NewBug.getFieldCSSClass( req, colspan, "in" );
		sb.append( "" );
		sb.append( "<TD class=fitlabel>" + mTitles.get( fieldId ) + ":</TD><TD valign=top class=" + styleClass + 
                " colspan=" + colspan + ">" +
                "<DIV name=" + fieldName + " id=" + fieldName + " class=in>" + val + "&nbsp;</DIV></TD>" );

    	return sb.toString();
	}

    /**
     * Renders the stored rows as a bordered HTML table; the header is written only when titles are
     * given and at least one row exists. Body cells run from column 1 to mTitles.size(), a missing
     * cell becomes empty, and every cell is HTML-escaped.
     */
    @Override
    public String customQuickFormat( Hashtable titles, Request req, Object val, UserProfile up ) {
        StringBuffer sb = new StringBuffer();
        Vector rows = getGeneralDataRowSets( val );
        sb.append( "<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">" );
        if ( titles != null && rows.size() > 0 ) {
			sb.append( "<tr>" );
            for ( int t = 1; t <= titles.size(); t ++ ) {
			    sb.append( "<th>" + titles.get( new Integer( t ) ) + "</th>" );
            }
			sb.append( "</tr>" );
		}
        for ( int r = 1; r <= rows.size(); r ++ ) {
            Hashtable h = (Hashtable)rows.elementAt( r - 1 );
            sb.append( "<tr>" );
            for ( int c = 1; c <= mTitles.size(); c ++ ) {
			    String cell = h.get("" + c ) == null ? "" : (String)h.get("" + c );
				if ( isDate( c ) && ( cell.length() > 0 ) ) {
					java.util.Date date = new java.util.Date( (new Long( cell.toString() ).longValue()) );
					cell = escapeHtml( ModifyBug.fixDateInput( date, up ) ) + "&nbsp;";
				} else {
					cell = escapeHtml( cell );
				}
				sb.append( "<td>" + cell + "</td>" );
			}
			sb.append( "</tr>" );
		}
		sb.append( "</table></FORCE_HTML>" );
		return sb.toString();
    }
	
    /**
     * Returns "" when the row lacks the column, a Date for date columns, or null when a date cell
     * is not a number; other cells come back as their stored string.
     */
    public Object getActionValue( Hashtable action, Integer field ) {
		String val = (String)action.get( "" + field );
		if ( val == null ) {
			return "";
		}
		if ( isDate( field ) ) {
			try {
				return new java.util.Date( (new Long( val.toString() ).longValue()) );
			} catch ( Exception ex ) {
				return null;
			}
		}
		return val;
	}

	/**
	 * Gives "" for a null table or a missing key, so callers can escape and print the result
	 * directly.
	 */
	public String getValOrBlank( Hashtable h, Object key ) {
	    if ( h == null ) {
		    return "";
	    }
	    Object val = h.get( key );
	    if ( val == null ) {
		    return "";
		}
		return (String)val;
	    
	}

	/**
	 * Builds the whole table in a local buffer and appends it to out only when at least one row
	 * was shown. The edit view always shows row 1 so something can be entered, while the read-only
	 * view shows only rows holding data and so adds nothing when there are none.
	 */
	@Override
	public void customFormatting( Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug,
			boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer out, StringBuffer sbTextOnly ) {
        
		StringBuffer sb = new StringBuffer();
		sb.append( "<TD colspan=" + ( BugManager.getExtraSpan( req ) + 1 ) + "><P>\n" );
        sb.append("<style type=\"text/css\">\n" +
				"table.funding th { text-decoration: underline; text-align: left; white-space: nowrap;}\n"+
				"table.funding td {text-align: left;}\n" +
				"</style>");
		sb.append( "<table class=funding border=0 cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n" );
		sb.append( "<tr><th width=50></th><th width=40%>" + mTitles.get( INSTITUTION ) + "</th>" +
					"<th>" + mTitles.get( FUNDING ) + "</th>" + 
					"<th>" + mTitles.get( EXPECTED ) + "</th>" +
					"<th>" + "</tr>" );

		Vector data = getGeneralDataRowSets( val );
		int count = 1;
		int lastVisibleRow = 1;

		boolean exportToWord = req.mCurrent.get( "exportBugDetailsToWord" ) != null;
		sb.append( "<input type=hidden name=field" + me.mId + " value=" + data.size() + ">" );
		// The client row count is at least 1, because the edit view always shows the first row
		// even with no stored data.
		sb.append( "<input type=hidden id=fundingRowCount value=" + ( data.size() == 0 ? 1 : data.size() ) + ">" );
		sb.append( "<input type=hidden id=fundingRowMax value=" + MAX_ITEMS + ">" );
		boolean empty = true;

		// Always writes MAX_ITEMS rows; positions past the stored data make elementAt throw, which
		// is caught and leaves an empty row to be hidden.
		for ( int r = 1; r <= MAX_ITEMS; r ++ ) {
			Hashtable rowData = null;
			if ( data != null && !data.isEmpty() ) {
				try {
					rowData = (Hashtable)data.elementAt(r - 1);
				} catch( Exception ex ){
				}
			}
			if ( rowData == null ) {
				rowData = new Hashtable();
			}
			// A row is visible when it holds data, or when it is row 1 and the view is editable;
			// with two stored read-only rows, rows 1 and 2 show and 3 to 30 are hidden.
			if ( !( ( r <= 1 && !readonly ) || !rowData.isEmpty() ) ) {
				sb.append( "<tr id=fundingRow" + r + " style=\"display: none;\">" );
			} else {
				empty = false;
				String trClass = "";
				if ( readonly ) {
					// Alternates row classes: row 1 gets menurow1, row 2 gets menurow2, row 3 gets
					// menurow1 again.
					trClass = " class=menurow" + ( ( r + 1 ) % 2 + 1 );
				}
				sb.append( "<tr" + trClass + " id=" + customPrefix + "Row" + r + ">" );
			}
			if ( readonly ) {
				sb.append( "<td>&nbsp;</td>" );
				sb.append( "<td><DIV name=fundingRow" + r + "Cell" + INSTITUTION + ">" + escapeHtml( getValOrBlank( rowData, "" + INSTITUTION ) ) + "</DIV></td>\n" );
				double funding = 0;
				// An amount that does not convert stays 0 and shows as "$0.00".
				try {
					funding = SubmitBug.stringToDouble(req, (String)rowData.get( ""+FUNDING ), "");
				} catch ( Exception ex ) {
					//keep funding at zero
				}
				String fundingText;
				synchronized ( CURRENCY_FORMAT ) {
					fundingText = CURRENCY_FORMAT.format(funding);
				}
				sb.append( "<td><DIV name=fundingRow" + r + "Cell" + FUNDING + ">" + fundingText + "</DIV></td>\n" );
				sb.append( "<td><DIV name=fundingRow" + r + "Cell" + EXPECTED + ">" + escapeHtml( getValOrBlank( rowData, "" + EXPECTED ) ) + "</DIV></td>\n" );
				
				
			} else {
			    // The clear button is given the "funding" prefix, the column count and the row
			    // number.
			    sb.append( "<td><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" "+
						"onclick=\"javascript:clearCustomRow('funding'," + mTitles.size() + "," + r + ");\"></td>\n" );
				sb.append( getCustomRow( req, bs, INSTITUTION, r, (String)rowData.get( "" + INSTITUTION ), newBug, false ) );
				sb.append( getCustomRow( req, bs, FUNDING, r, (String)rowData.get( "" + FUNDING ), newBug, false ) );
				sb.append( getCustomRow( req, bs, EXPECTED, r, (String)rowData.get( "" + EXPECTED ), newBug, false ) );
			}
			sb.append( "</tr>" );
		}
		if ( !readonly ) {
			String addPrompt = "";
			if ( !readonly ) {
				addPrompt = "<img style=\"cursor: pointer;\" id=fundingAddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" " +
					"onclick=\"javascript:addCustomRow('funding');\"> " + "Add";
			}
			sb.append( "<tr><td colspan=9><HR width=100%></td></tr>" );
			sb.append( "<tr id=fundingTotals><td>" + addPrompt + "</td><td colspan=2>&nbsp;&nbsp;</td></tr>" );
		}
		sb.append( "</TABLE>\n" );
		sb.append( "</TD>\n" );

		if ( !empty ) {
			out.append( sb.toString() );
		}
	}
	
	// converts spaces in the titles to underscores, e.g. "Date Found" to "Date_Found"
    public Hashtable innerTitles() {
        // The first result is kept, so titles changed later are not reflected in this cache.
        if ( mInnerTitles != null ) {
            return mInnerTitles;
        }
		mInnerTitles = new Hashtable();
		for ( int c = 1; c <= mTitles.size() ; c ++ ) {
		    Integer i = new Integer( c );
			mInnerTitles.put( i, convertSpaces( "" + mTitles.get( i ) ) );
        }
		return mInnerTitles;
	}
	
	@Override
	public boolean showSeparateFieldsForColumnPrefs() {
		return true;
	}
}
