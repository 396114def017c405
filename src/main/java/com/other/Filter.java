/*
 * Builds the filter editing page by filling the request's mCurrent and mLongTerm maps with values
 * and HTML fragments that the page template picks up through <SUB name> placeholders. process is
 * the entry point. It persists the menu style, builds the personal and system filter pickers, and
 * loads a filter to edit or falls back to defaults. It then calls setupFilterDropdowns, whose
 * helpers each emit one table row per visible field under a "builtin<fieldNo>" key.
 * setupFilterValues must run before setupFilterDropdowns because the dropdown builders read back
 * the "fs.*" values it stores. The static helpers are also usable from other filter screens, which
 * pass their own FilterStruct and listsOnly flag.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Action page for defining, editing and deleting saved filters; it holds no instance state, so
 * every value flows through the Request passed in.
 */
public class Filter implements Action
{
	// set up the filter page from the request and the selected filter
	public void process( Request req )
	{
		// The menu choice is copied from the request into mLongTerm, and each flag removes the
		// other, so at most one of them stays set. If a request carries both flags, the
		// newFilterMenu block runs second and wins.
		MainMenu.setCurrentTab( req, "CURRENT_FILTER" );

		// if it exists then the setup of the screen will be similar to the old filter menu
		if( req.mCurrent.get( "oldFilterMenu" ) != null )
		{
			req.mLongTerm.put( "oldFilterMenu", req.mCurrent.get( "oldFilterMenu" ) );
			req.mLongTerm.remove( "newFilterMenu" );
		}
		// if it exists then the setup of the screen will be similar to the new filter menu
		if( req.mCurrent.get( "newFilterMenu" ) != null )
		{
			req.mLongTerm.put( "newFilterMenu", req.mCurrent.get( "newFilterMenu" ) );
			req.mLongTerm.remove( "oldFilterMenu" );
		}

		// If neither are defined then default to new filter menu
		Properties baseProps = ContextManager.getGlobalProperties( 0 );
		// The new layout is used unless the global properties or the user's stored choice ask for
		// the old menu, and an explicit newFilterMenu overrides both. For example, with
		// oldFilterMenu set globally and no stored choice, the else branch shows the classic
		// instructions. The same test is repeated at the end of process to decide whether to emit
		// the JavaScript filter definition.
		if( ( baseProps.get( "oldFilterMenu" ) == null && req.mLongTerm.get( "oldFilterMenu" ) == null ) ||
			req.mLongTerm.get( "newFilterMenu" ) != null )
		{
			// The grey filterInfo div is opened here and closed by classicDisplayEnd, so the two
			// keys must be set together.
			req.mCurrent.put( "classicDisplayStart", 
				"<P><div id=\"filterInfo\" style=\"background-color:lightgrey; height:90px; width:100%\">" +
				"<div style=\"height:8px; width:100%\"></div>" );
			req.mCurrent.put( "filterInstructions", "<SUB sFilterBuildInst>" );
			req.mCurrent.put( "classicDisplayEnd", "</div>" );
		}
		else
			req.mCurrent.put( "filterInstructions", "<SUB sFilterClassicInst>" );
	
		//set up the redirect back to the filter menu
		if( req.mCurrent.get( "FilterRedirectVariables" ) == null )
			req.mCurrent.put( "FilterRedirectVariables", "&page=com.other.Filter&setDefaultTab=defineFilter" );		

		// The profile and group list are required by almost every helper below, so the page
		// switches to the error page before any filter lookup when either is missing.
		UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
		if( up == null || req.mLongTerm.get( "group" ) == null )
			{
				req.mCurrent.put( "errorMessage", "Missing user profile" );
				req.mCurrent.put( "page", "com.other.error" );
				return;
			}

		// figure out the date format to use
		req.mCurrent.put( "calendarDateFormat",	ModifyBug.getDateFormatInput( up ).toPattern() );

		req.mCurrent.put( "CACHE", "1" );

		// The user can choose to edit a filter
		BugManager bm = ContextManager.getBugManager( req );
		// The user's own filters become a select named fs with Edit and Delete buttons, stored in
		// mLongTerm under userFilterMenu; with no filters the placeholder sEmpty is stored
		// instead.
		Vector vUser = bm.getFiltersForUser( up.mLoginId );
		if( vUser != null && vUser.size() > 0 )
		{
			StringBuffer sb = new StringBuffer( "&nbsp;&nbsp;<select name=\"fs\">" );
			// SortedEnumeration with FilterComparer decides the option order; each option's value
			// is the filter id that the edit branch below parses back.
			Enumeration alphabetical = new SortedEnumeration( vUser.elements(), new FilterComparer() );
			while( alphabetical.hasMoreElements() )
			{
				FilterStruct fs = (FilterStruct)alphabetical.nextElement();
				sb.append( "<option value=\"" + fs.mFilterId + "\">" + fs.mFilterName );
			}
			sb.append( "</select>" );
			sb.append( "&nbsp;&nbsp;" );
			sb.append( "<input type=\"submit\" name=\"edit\" value=\"<SUB sEdit>\">" );
			sb.append( "&nbsp;" );
			sb.append( "<input type=\"submit\" name=\"delete\" value=\"<SUB sDelete>\">" );
			req.mLongTerm.put( "userFilterMenu", sb.toString() );
		}
		else
			req.mLongTerm.put( "userFilterMenu", "<SUB sEmpty>" );
		// System filters get their own select named sys_fs. Filters the user cannot access are
		// skipped, and the others are shown with a "* " prefix to set them apart from personal
		// filters.
		Vector vSystem = bm.getSystemFilters();
		if( vSystem != null && vSystem.size() > 0 )
		{
			StringBuffer sb = new StringBuffer( "&nbsp;&nbsp;<select name=\"sys_fs\">" );
			Enumeration alphabetical = new SortedEnumeration( vSystem.elements(), new FilterComparer() );
			while( alphabetical.hasMoreElements() )
			{
				FilterStruct fs = (FilterStruct)alphabetical.nextElement();
				// check if user has access to the filter
				if( !fs.userHasAccess( req, false ) )
					continue;

				sb.append( "<option value=\"" + fs.mFilterId + "\">* " + fs.mFilterName );
			}
			sb.append( "</select>" );
			sb.append( "&nbsp;&nbsp;" );
			sb.append( "<input type=\"submit\" name=\"sys_edit\" value=\"<SUB sEdit>\">" );
			// The Delete button for system filters is offered only to admins or to users who hold
			// the listFieldAdminGroups special permission.
			if( req.mLongTerm.get( "ADMIN" ) != null ||
				!AdminListFieldMenu.checkSpecialAdminPermission( req, "listFieldAdminGroups" ).isEmpty() )
			{
				sb.append( "&nbsp;" );
				sb.append( "<input type=\"submit\" name=\"sys_delete\" value=\"<SUB sDelete>\">" );
			}
			req.mLongTerm.put( "systemFilterMenu", sb.toString() );
		}
		else
			req.mLongTerm.put( "systemFilterMenu", "<SUB sEmpty>" );

		// In read-only mode the editing controls are wrapped in an HTML comment through the
		// readonlyBlockStart and readonlyBlockEnd placeholders.
		if( MainMenu.isReadOnly( req ) )
		{
			req.mCurrent.put( "readonlyBlockStart", "<!--" );
			req.mCurrent.put( "readonlyBlockEnd", "-->" );
		}

		// load the filter being edited, the current filter or the defaults
		FilterStruct fs = null;
		// Either Edit button loads the filter whose id is in the fs parameter, parsed as a long; a
		// missing or non-numeric value makes Long.parseLong throw.
		if( req.mCurrent.get( "edit" ) != null || req.mCurrent.get( "sys_edit" ) != null )
		{
			fs = bm.getFilter( Long.parseLong( (String)req.mCurrent.get( "fs" ) ) );
			req.mCurrent.put( "currentlyEditing", "<SUB sCurrentlyEditing>" + fs.mFilterName );
			setupFilterValues( req, fs, up );
		}
		else if( req.mCurrent.get( "editCurrent" ) != null )
		{
			// editCurrent edits the filter of the user's current set definition rather than a
			// stored one.
			fs = MainMenu.getSetDefinition( req ).mFilterStruct;
			setupFilterValues( req, fs, up );
		}
		else
			setupFilterDefaults( req, bm.mContextId );

		//populate the dropdowns and search field
		setupFilterDropdowns( req, fs, up, false ); 
		
		// populate the Field List dropdown
		Properties props = ContextManager.getGlobalProperties( req );
		StringBuffer sb = new StringBuffer();
		Hashtable h_fieldOrder = ContextManager.getConfigInfo( req ).getHashtable( ConfigInfo.FIELDORDER );
		Vector groupNames = (Vector)req.mLongTerm.get( "group" );
		Vector groups = ContextManager.getBugManager( req ).getGroups( groupNames );
		ConfigInfo ci = ContextManager.getConfigInfo( req );
		Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		// Each numeric FIELDORDER key becomes a field placeholder. Non-numeric keys leave field at
		// -1 and are skipped. Hashtable enumeration order is unspecified, so the list order is not
		// controlled here.
		Enumeration e = h_fieldOrder.keys();
		while( e.hasMoreElements() )
		{
			String key = (String)e.nextElement();
			int field = -1;
			try {
				field = Integer.parseInt( key );
			 } catch(Exception ex) {} 
			if( field < 0 )
				continue;

			// only show the field if it is not hidden
			String val = NewBug.controlVal( req, field, groups, fieldControl, null, false );
			if( val != null && val.equals( AdminFieldControl.HIDDEN ) )
				continue;
			
			// Codes above 100 are user fields, numbered from 1, so 105 gives "<SUB custom5>". The
			// notify list uses the "Search" variant that getTextField stores for
			// mNotifyListSearch, and other built-ins appear only when not disabled in the global
			// properties.
			if( field > 100 )
				sb.append( "\n  <SUB custom" + ( field - 100 ) + ">" );
			else if( field == MainMenu.NOTIFYLISTi )
				sb.append( "\n  <SUB builtin" + field + "Search>" );
			// hide the field if the default field is disabled
			else if( !AdminFieldOrder.defaultFieldDisabled( props, new Integer( field ) ))
				sb.append( "\n  <SUB builtin" + field + ">" );
		}
		// filterFieldList is a newline-separated run of placeholders, each of which expands to the
		// row built by the field helpers.
		req.mCurrent.put( "filterFieldList", sb.toString() );

		// set up the filter definition variable
		if( ( baseProps.get( "oldFilterMenu" ) == null && req.mLongTerm.get( "oldFilterMenu" ) == null ) ||
			req.mLongTerm.get( "newFilterMenu" ) != null )
			setupFilterDefinition( req );
	}

	/**
	 * Maps a built-in field id to the property name the client-side filter code uses. It returns
	 * null when the id is null, the field is disabled or hidden for the user's groups, or no name
	 * is known.
	 */
	public static String getFieldName( Request req, Integer id )
	{
		String fieldName = null;
		Properties props = ContextManager.getGlobalProperties( req );
		// The null check must come before the switch, because switching on a null Integer would
		// throw when it is unboxed.
		if( id == null || AdminFieldOrder.defaultFieldDisabled( props, id ) )
			return fieldName;

		Vector groupNames = (Vector)req.mLongTerm.get( "group" );
		Vector groups = ContextManager.getBugManager( req ).getGroups( groupNames );
		ConfigInfo ci = ContextManager.getConfigInfo( req );
		Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		String val = NewBug.controlVal( req, id.intValue(), groups, fieldControl, null, false );
		if( val != null && val.equals( AdminFieldControl.HIDDEN ) )
			return fieldName;

		// The listed ids get fixed names such as mNotifyListSearch; any other id is looked up in
		// MainMenu.mFieldTable and takes the reflected Java field's name.
		switch(id)
		{
			case MainMenu.IDi:
				fieldName = "mBugId";
				break;
			case MainMenu.ASSIGNEDTOi:
				fieldName = "mAssignedTo";
				break;
			case MainMenu.STATUSi:
				fieldName = "mStatus";
				break;
			case MainMenu.FIRSTDESCRIPTIONi:
				fieldName = "mFirstDescription";
				break;
			case MainMenu.LASTDESCRIPTIONi:
				fieldName = "mLastDescription";
				break;
			case MainMenu.DESCRIPTIONi:
				fieldName = "mDescription";
				break;
			case MainMenu.ATTACHMENTSi:
				fieldName = "mAttachments";
				break;
			case MainMenu.NOTIFYLISTi:
				fieldName = "mNotifyListSearch";
				break;
			case MainMenu.RANKi:
				fieldName = "mRank";
				break;
			default:
				Field field = (Field)MainMenu.mFieldTable.get( id );
				if( field != null )
					fieldName = field.getName();
				break;
		}
		return fieldName;
	}

	/**
	 * Writes a script block that builds a JavaScript FilterDefinition, walking FIELDORDER to add a
	 * category for each SECTION or TAB key and a sub-category for each visible field under it.
	 */
	protected void setupFilterDefinition( Request req )
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "<script language=JavaScript>\r\n<!--\r\nvar filterDef=new FilterDefinition();\r\n" );

		//iterate through the keys pulling in the values
		ConfigInfo ci = ContextManager.getConfigInfo( req );
		BugManager bm = ContextManager.getBugManager( req );
		Hashtable hFieldOrder = ci.getHashtable( ConfigInfo.FIELDORDER );
		Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		Vector groupNames = (Vector)req.mLongTerm.get( "group" );
		Vector groups = bm.getGroups( groupNames );
		// The category starts empty, so field keys enumerated before any SECTION or TAB key are
		// ignored by the else-if test below.
		String category = "";
		Enumeration e = hFieldOrder.keys();
		while( e.hasMoreElements() )
		{
			String key = (String)e.nextElement();
			String value = (String)hFieldOrder.get( key );
			if( key.startsWith( "SECTION" ) || key.startsWith( "TAB" ) )
			{
				// Names are quote-escaped because they are written into double-quoted JavaScript
				// string literals.
				category = CheckMailSearch.escapeQuotes( value );
				sb.append( "filterDef.addCategory(\"" + category + "\");\r\n" );
			}
			else if( category.length() > 0 )
			{
				try {
					// Non-numeric keys throw NumberFormatException, which the outer catch swallows
					// so that the key is skipped.
					int fieldCode = Integer.parseInt( key );
					// only show the field if it is not hidden
					String descVal = NewBug.controlVal( req, fieldCode, groups, fieldControl, null, false );
					if( AdminFieldControl.HIDDEN.equals( descVal ) )
						continue;

					Integer id;
					String fieldName;
					// Built-in codes, 1 to 100, need both a title in mTitleTable and a field name
					// from getFieldName; a field lacking either is left out.
					if( 0 < fieldCode && fieldCode <= 100 )
					{
						id = new Integer( fieldCode );
						value = (String)MainMenu.mTitleTable.get( id );
						fieldName = getFieldName( req, id );
						// The description field is exposed as mBody, matching the input name
						// getTextField uses for the description row.
						if( "mDescription".equals( fieldName ) )
							fieldName = "mBody";

						if( fieldName != null && fieldName.length() > 0 &&
							value != null && value.length() > 0 )
						{
							// The title may itself contain placeholders, so it is substituted
							// before escaping; the numeric code goes out unquoted.
							value = CheckMailSearch.escapeQuotes( HttpHandler.subst( value, req, null ) );
							sb.append( "filterDef.addSubCategory(\"" + category + "\",\"" + value +
								"\"," + fieldCode + ",\"" + fieldName + "\");\r\n" );
						}
					}
					else if( fieldCode > 100 )
					{
						try {
							// User field ids are the code minus 100; for example, code 107 looks
							// up user field 7.
							UserField uf = bm.getField( fieldCode - 100 );
							value = CheckMailSearch.escapeQuotes( value );
							if( uf != null && uf.mType == UserField.CUSTOM_TYPE )
							{
								CustomUserField cuf = uf.getCustomUserField();
								// A custom field adds one sub-category per filter part, numbered
								// from 1. For code 105 with two parts this emits '105.1' and
								// '105.2', each paired with "mCustomUF5_" plus that part's filter
								// name.
								for( int i = 1; i <= cuf.mFilterName.size(); i++ )
								{
									String label = cuf.getFilterLabel( req, new Integer( i ) );
									if( label != null )
									{
										label = CheckMailSearch.escapeQuotes( label );
										sb.append( "filterDef.addSubCategory(\"" + category + "\",\"" + label + 
												"\",'" + fieldCode + "." + i + "',\"mCustomUF" + ( fieldCode - 100 ) + 
												"_" + cuf.mFilterName.get( new Integer( i ) ) + "\");\r\n" );
									}
								}
							}
							else if( uf != null )
							{
								// allow override of user field names 
								String name = UserField.getNameTranslation( req, uf );
								// Other user fields emit only the category, display name and
								// numeric code, with no property name; any exception is reported
								// and the loop moves on.
								name = CheckMailSearch.escapeQuotes( name );
								sb.append( "filterDef.addSubCategory(\"" + category + "\",\"" + name +
									"\"," + fieldCode + ");\r\n" );
							}
						} catch( Exception ex ) { ExceptionHandler.handleException( ex ); }
					}
				} catch( NumberFormatException nfe ) {}
			}
		}

		// The script closes with the HTML comment end that matches the opener written at the
		// start.
		sb.append( "--></script>\r\n" );
		req.mCurrent.put( "filterDef", sb.toString() );
	}

	//setup the filter defaults
	public static void setupFilterDefaults( Request req, int contextId )
	{
		//set the operator dropdowns to their default
		req.mCurrent.put( "mPriorityOp3", "selected" );
		// Each "Op3" key pre-selects option 3 of the matching operator select built by getOp,
		// which is "=" for numbers and the equal label for dates.
		req.mCurrent.put( "mPriority2Op3", "selected" );
		req.mCurrent.put( "mDateEnteredOp3", "selected" );
		req.mCurrent.put( "mDateEntered2Op3", "selected" );
		req.mCurrent.put( "mRequestedDueDateOp3", "selected" );
		req.mCurrent.put( "mActualCompletionDateOp3", "selected" );
		req.mCurrent.put( "mDateLastModifiedOp3", "selected" );
		req.mCurrent.put( "mDateLastModified2Op3", "selected" );
		req.mCurrent.put( "mElapsedTimeOp3", "selected" );
		req.mCurrent.put( "mElapsedTime2Op3", "selected" );
		req.mCurrent.put( "mRejectedCountOp3", "selected" );
		req.mCurrent.put( "mRejectedCount2Op3", "selected" );		
		req.mCurrent.put( "mRequestedDueDate2Op3", "selected" );
		req.mCurrent.put( "mActualCompletionDate2Op3", "selected" );
		req.mCurrent.put( "mBugIdOp3", "selected" );
		req.mCurrent.put( "mBugId2Op3", "selected" );
		req.mCurrent.put( "mParentOp3", "selected" );
		req.mCurrent.put( "mParent2Op3", "selected" );
		req.mCurrent.put( "mEstimatedHoursOp3", "selected" );
		req.mCurrent.put( "mEstimatedHours2Op3", "selected" );
		req.mCurrent.put( "mActualHoursOp3", "selected" );
		req.mCurrent.put( "mActualHours2Op3", "selected" );
		req.mCurrent.put( "mPercentCompleteOp3", "selected" );
		req.mCurrent.put( "mPercentComplete2Op3", "selected" );
		req.mCurrent.put( "mRankOp3", "selected" );
		req.mCurrent.put( "mRank2Op3", "selected" );

		// Sorting and the user field operators are then reset, using a fresh FilterStruct for the
		// current context so that no stored user field values apply.
		SelectReport.populateSortOrder( req, null );

		//set the sort fields to none
		populateSortFields( req, null );
		
		//put together the user fields operation selects
		setUserFieldOps( req, new FilterStruct( contextId ) );
	}

	//setup the filter Values
	public static void setupFilterValues( Request req, FilterStruct fs, UserProfile up )
	{
		// Copies a stored filter into mCurrent under "fs." keys and sets the selected, checked and
		// blank markers the page placeholders expect. Any exception is reported, which can leave
		// the page partly filled.
		try {
			HttpHandler.populateObject( req.mCurrent, "fs.", fs, up );
			// The search string is put back through fixQuotes and escapeSubs because it is echoed
			// into the value attribute written by getTextField.
			String searchString = (String)req.mCurrent.get( "fs.mSearchString" );
			if (searchString != null) {
				req.mCurrent.put( "fs.mSearchString",
			                  	AdminLanguage.escapeSubs( ModifyBug.fixQuotes( searchString )) ); 
			}
			
			// handle system filter visibility
			if ( fs.mSystemFilterType == FilterStruct.HIDDEN )
				req.mCurrent.put( "hideSystemFilterChecked", "checked" );
			else if ( fs.mSystemFilterType == FilterStruct.SELECTEDUSERS )
				req.mCurrent.put( "selectedUsersChecked", "checked" );
			else
				req.mCurrent.put( "allUsersChecked", "checked" );

			// if emailFlag is set, notifyUserList should get filter owner
			String notifyUserList = "";
			// For an email filter the notify box shows only the filter owner; otherwise it shows
			// the filter's own notify list, or stays empty.
			if( fs.mEmailFlag )
			{
				if( fs.mFilterOwner != null )
					notifyUserList = fs.mFilterOwner;
			}
			else if( fs.mNotifyList != null )
				notifyUserList = new String( fs.mNotifyList );

			// put the notify list into the NL field with tags
			req.mCurrent.put( "notifyUserList", BugStruct.notifyListWithTags( 
				fs.mContextId, notifyUserList, "\n" ) );
			// The notify list box is built here, after notifyUserList is set; setupFilterDropdowns
			// builds it only when this key is still unset.
			req.mCurrent.put( "builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList( req,
							"<SUB notifyUserList>", "<SUB sColumnNotifyList>:", "" ) );

			BugManager bm = ContextManager.getBugManager( req );
			// Both value keys of every user field are cleared first, so that values left in the
			// request for fields this filter does not use cannot show up.
			if( fs != null && fs.mUserFields != null )
			{
				//remove the old values so that they don't populate the wrong fields
				Hashtable fields = bm.getFieldTable();
				Enumeration e = fields.elements();
				while( e.hasMoreElements() )
				{
					UserField u = (UserField)e.nextElement();
					req.mCurrent.remove( "field" + u.mId );
					req.mCurrent.remove( "field" + u.mId + "_2" );
				}

				//populate the user fields
				Enumeration e1 = fs.mUserFields.keys();
				while( e1.hasMoreElements() )
				{
					Object key = e1.nextElement();

					// Custom field entries end in "CustomUF". Dropping the last nine characters,
					// the eight of that suffix plus one before it, leaves the field id;
					// "12_CustomUF" gives 12. The custom field then fills its own inputs.
					if( key.toString().endsWith( "CustomUF" ) )
					{
						//put the user fields values back into the filter
						Hashtable custHash = (Hashtable)fs.mUserFields.get( key );
						UserField uf = bm.getField( Integer.parseInt( 
							key.toString().substring( 0, key.toString().length() - 9 ) ) );
						uf.getCustomUserField().customSetupFilterValues( req, fs, up );
					}
					else
					{
						//put the user fields values back into the filter
						Integer i = null;
						try	{
							// Only Integer keys hold value vectors; string companion keys such as
							// "7_Op" fail the cast and are skipped.
							i = (Integer)key;
						} catch( Exception ex ) { continue; }
						// A field is restored only if its operator was saved under "<id>_Op".
						if( fs.mUserFields.get( i.intValue() + "_Op" ) == null )
							continue;
						Vector vals = (Vector)fs.mUserFields.get( i );
						// Relative-date fields store either a numeric string, which goes to the
						// long constructor, or other text, which is parsed against the user's
						// profile; both are shown in the user's date input format.
						if( fs.mUserFields.get( i.intValue() + "_RelativeDate" ) != null )
						{
							RelativeDate rDate0 = null;
							String v0 = (String)vals.elementAt(0);
							try {
								rDate0 = new RelativeDate( Long.parseLong( v0 ) );
							} catch ( java.lang.Exception e0 ) {
								rDate0 = new RelativeDate( up, v0 );
							}
							req.mCurrent.put( "field" + i.intValue(), rDate0.fixDateInput( up ) );
						}
						else
							req.mCurrent.put( "field" + i.intValue(), vals.elementAt(0) );
						
						// The second value, when present, fills the "_2" input, using the same
						// relative-date handling.
						if( vals.size() > 1 )
						{
							if( fs.mUserFields.get( i.intValue() + "_RelativeDate" ) != null )
							{
								RelativeDate rDate1 = null;
								String v1 = (String)vals.elementAt(1);
								try { 
									rDate1 = new RelativeDate( Long.parseLong( v1 ) );
								} catch ( java.lang.Exception e11 ) {
									rDate1 = new RelativeDate( up, v1 );
								}
								req.mCurrent.put( "field" + i.intValue() + "_2", 
									rDate1.fixDateInput( up ) );
							}
							else
								req.mCurrent.put( "field" + i.intValue() + "_2", vals.elementAt(1) );
						}
					}
				}
			}

			//set errant values to blank
			if( fs.mBugId <= 0 )
				req.mCurrent.put( "fs.mBugId", "" );
			// Non-positive ids, counts and times are shown as empty inputs instead of 0 or -1.
			if( fs.mBugId2 <= 0 )
				req.mCurrent.put( "fs.mBugId2", "" );
			if( fs.mElapsedTime <= 0 )
				req.mCurrent.put( "fs.mElapsedTime", "" );
			if( fs.mElapsedTime2 <= 0 )
				req.mCurrent.put( "fs.mElapsedTime2", "" );
			if( fs.mRejectedCount <= 0 )
				req.mCurrent.put( "fs.mRejectedCount", "" );
			if( fs.mRejectedCount2 <= 0 )
				req.mCurrent.put( "fs.mRejectedCount2", "" );
			if( fs.mEmailFlag )
				req.mCurrent.put( "emailFlagChecked", "CHECKED" );

			// Hours and percentage inputs are blanked unless they are greater than zero.
			if( !( fs.mActualHours > 0 ) )
				req.mCurrent.put( "fs.mActualHours", "" );
			if( !( fs.mActualHours2 > 0 ) )
				req.mCurrent.put( "fs.mActualHours2", "" );
			if( !( fs.mEstimatedHours > 0 ) )
				req.mCurrent.put( "fs.mEstimatedHours", "" );
			if( !( fs.mEstimatedHours2 > 0 ) )
				req.mCurrent.put( "fs.mEstimatedHours2", "" );

			if( !( fs.mPercentComplete > 0 ) )
				req.mCurrent.put( "fs.mPercentComplete", "" );
			if( !( fs.mPercentComplete2 > 0 ) )
				req.mCurrent.put( "fs.mPercentComplete2", "" );

			if( fs.mParent <= 0 )
				req.mCurrent.put( "fs.mParent", "" );
			if( fs.mParent2 <= 0 )
				req.mCurrent.put( "fs.mParent2", "" );

            // Each entry is a field number as a string. Numbers below 100 stay as they are and
            // others get a "field" prefix, so "105" selects "spNull-field105Selected", the
            // placeholder getSpecial writes for "field105". Entries that are not numbers are
            // ignored.
            if (fs != null && fs.mSpNull != null) {
                Enumeration eNull = fs.mSpNull.elements();
                while (eNull.hasMoreElements()) {
                    try {
                        // Entries that fail to parse as integers throw and are skipped by the
                        // empty catch.
                        Integer n = new Integer((String) eNull.nextElement());
                        String internal;
                        if (n.intValue() < 100) {
                            internal = "" + n;
                        }
                        else {
                            internal = "field" + n.intValue();
                        }
                        req.mCurrent.put("spNull-" + internal + "Selected", "selected");
                    }
                    catch (Exception exNull) { 
                        // Ignore
                    }
                }
            }
			
            if (fs != null && fs.mSpNotNull != null) {
                Enumeration eNotNull = fs.mSpNotNull.elements();
                while ( eNotNull.hasMoreElements()) {
                    try {
                        Integer n =  new Integer( (String)eNotNull.nextElement() );
                        String internal;
                        if( n.intValue() <  100  )
                            internal = "" + n;
                        else
                            internal = "field" + n.intValue();
                        req.mCurrent.put( "spNotNull-" + internal + "Selected", "selected" );
                    } 
                    catch (Exception exNotNull) { 
                        // Ignore
                    }
                }
            }
			
            if (fs != null && fs.mSpExactMatch != null) {
                Enumeration eExactMatch = fs.mSpExactMatch.elements();
                while ( eExactMatch.hasMoreElements()) {
                    try {
                        Integer n = new Integer((String) eExactMatch.nextElement());
                        String internal;
                        if (n.intValue() < 100) {
                            internal = "" + n;    
                        }
                        else {
                            internal = "field" + n.intValue();
                        }
                        req.mCurrent.put("spExactMatch-" + internal + "Selected", "selected");
                    }
                    catch (Exception exNotNull) { 
                        // Ignore
                    }
                }
            }
			
            if (fs != null && fs.mSpFieldChanged != null) {
                Enumeration eChanged = fs.mSpFieldChanged.elements();
                while (eChanged.hasMoreElements()) {
                    try {
                        Integer n = new Integer((String) eChanged.nextElement());
                        String internal;
                        if (n.intValue() < 100) {
                            internal = "" + n;    
                        }
                        else {
                            internal = "field" + n.intValue();
                        }
                        req.mCurrent.put("spFieldChanged-" + internal + "Selected", "selected");
                    }
                    catch (Exception exNotNull) { 
                        // Ignore
                    }
                }
            }
		
            if (fs != null && fs.mSpFieldUnchanged != null) {
                Enumeration eUnChanged = fs.mSpFieldUnchanged.elements();
                while (eUnChanged.hasMoreElements()) {
                    try {
                        Integer n = new Integer((String) eUnChanged.nextElement());
                        String internal;
                        if (n.intValue() < 100) {
                            internal = "" + n;    
                        }
                        else {
                            internal = "field" + n.intValue();
                        }
                        req.mCurrent.put("spFieldUnchanged-" + internal + "Selected", "selected");
                    }
                    catch (Exception exNotNull) { 
                        // Ignore
                    }
                }
            }

            if (fs != null && fs.mSpHasChildren) {
				req.mCurrent.put( "spHasChildrenSelected", "selected" );
            }
            
            if (fs != null && fs.mSpShowFullGrouping) {
				req.mCurrent.put( "spShowFullGroupingSelected", "selected" );
            }

			//set op selected
			setOp( req, "mPriorityOp", fs.mPriorityOp );
			// Stored operator codes select their option; mPriorityOp 5, for instance, sets
			// "mPriorityOp5". An unset value of -1 selects option 3.
			setOp( req, "mDateEnteredOp", fs.mDateEnteredOp );
			setOp( req, "mDateLastModifiedOp", fs.mDateLastModifiedOp );
			setOp( req, "mElapsedTimeOp", fs.mElapsedTimeOp );
			setOp( req, "mRejectedCountOp", fs.mRejectedCountOp );
			setOp( req, "mBugIdOp", fs.mBugIdOp );
			setOp( req, "mParentOp", fs.mParentOp );
			setOp( req, "mEstimatedHoursOp", fs.mEstimatedHoursOp );
			setOp( req, "mActualHoursOp", fs.mActualHoursOp );
			setOp( req, "mPercentCompleteOp", fs.mPercentCompleteOp );
			setOp( req, "mActualCompletionDateOp", fs.mActualCompletionDateOp );
			setOp( req, "mRequestedDueDateOp", fs.mRequestedDueDateOp );
			setOp( req, "mRankOp", fs.mRankOp );

			// The second-value operators work the same way, using the "2Op" names.
			setOp( req, "mPriority2Op", fs.mPriority2Op );
			setOp( req, "mDateEntered2Op", fs.mDateEntered2Op );
			setOp( req, "mDateLastModified2Op", fs.mDateLastModified2Op );
			setOp( req, "mElapsedTime2Op", fs.mElapsedTime2Op );
			setOp( req, "mRejectedCount2Op", fs.mRejectedCount2Op );
			setOp( req, "mBugId2Op", fs.mBugId2Op );
			setOp( req, "mParent2Op", fs.mParent2Op );
			setOp( req, "mEstimatedHours2Op", fs.mEstimatedHours2Op );
			setOp( req, "mActualHours2Op", fs.mActualHours2Op );
			setOp( req, "mPercentComplete2Op", fs.mPercentComplete2Op );
			setOp( req, "mActualCompletionDate2Op", fs.mActualCompletionDate2Op );
			setOp( req, "mRequestedDueDate2Op", fs.mRequestedDueDate2Op );
			setOp( req, "mRank2Op", fs.mRank2Op );
			
			// set And/Or selected
			setOp( req, "mPriorityAndOr", fs.mPriorityAndOr );
			// The And/Or choices go through the same setOp overload, using the stored value when
			// it is not -1.
			setOp( req, "mDateEnteredAndOr", fs.mDateEnteredAndOr );
			setOp( req, "mDateLastModifiedAndOr", fs.mDateLastModifiedAndOr );
			setOp( req, "mElapsedTimeAndOr", fs.mElapsedTimeAndOr );
			setOp( req, "mRejectedCountAndOr", fs.mRejectedCountAndOr );
			setOp( req, "mBugIdAndOr", fs.mBugIdAndOr );
			setOp( req, "mParentAndOr", fs.mParentAndOr );
			setOp( req, "mEstimatedHoursAndOr", fs.mEstimatedHoursAndOr );
			setOp( req, "mActualHoursAndOr", fs.mActualHoursAndOr );
			setOp( req, "mPercentCompleteAndOr", fs.mPercentCompleteAndOr );
			setOp( req, "mActualCompletionDateAndOr", fs.mActualCompletionDateAndOr );
			setOp( req, "mRequestedDueDateAndOr", fs.mRequestedDueDateAndOr );
			setOp( req, "mRankAndOr", fs.mRankAndOr );

			//set elapsed times selected
			setElapsedTimeType( req, "mElapsedTimeType", fs.mElapsedTimeType );
			// Elapsed time units default to option 1, Day(s), when they are unset.
			setElapsedTimeType( req, "mElapsedTime2Type", fs.mElapsedTime2Type );

			//put together the user fields operation selects
			setUserFieldOps( req, fs );

			//set dates
			if( fs.mRequestedDueDate != null )
				req.mCurrent.put( "fs.mRequestedDueDate", fs.mRequestedDueDate.fixDateInput( up ) );
			// Each stored date is written in the user's input format through fixDateInput; null
			// dates leave the key untouched.
			if( fs.mRequestedDueDate2 != null )
				req.mCurrent.put( "fs.mRequestedDueDate2", fs.mRequestedDueDate2.fixDateInput( up ) );
			if( fs.mActualCompletionDate != null )
				req.mCurrent.put( "fs.mActualCompletionDate", fs.mActualCompletionDate.fixDateInput( up ) );
			if( fs.mActualCompletionDate2 != null )
				req.mCurrent.put( "fs.mActualCompletionDate2", fs.mActualCompletionDate2.fixDateInput( up ) );
			if( fs.mDateEntered != null )
				req.mCurrent.put( "fs.mDateEntered", fs.mDateEntered.fixDateInput( up ) );
			if( fs.mDateEntered2 != null )
				req.mCurrent.put( "fs.mDateEntered2", fs.mDateEntered2.fixDateInput( up ) );
			if( fs.mDateLastModified != null )
				req.mCurrent.put( "fs.mDateLastModified", fs.mDateLastModified.fixDateInput( up ) );
			if( fs.mDateLastModified2 != null )
				req.mCurrent.put( "fs.mDateLastModified2", fs.mDateLastModified2.fixDateInput( up ) );

			//set the status, environment and area defaults
			if( fs.mStatus != null && fs.mStatus.size() > 0 )
			{
				// Multi-valued selections are stored 1-based, "fs.mStatus1" and upward, and
				// setupFilterDropdowns reads them back with the same numbering.
				for( int c = 0; c < fs.mStatus.size(); c++ )
					req.mCurrent.put( "fs.mStatus" + ( c + 1 ), fs.mStatus.elementAt( c ) );
			}
			if( fs.mEnvironment != null && fs.mEnvironment.size() > 0 )
			{
				for( int c = 0; c < fs.mEnvironment.size(); c++ )
					req.mCurrent.put( "fs.mEnvironment" + ( c + 1 ), fs.mEnvironment.elementAt( c ) );
			}
			if( fs.mArea != null && fs.mArea.size() > 0 )
			{
				for( int c = 0; c < fs.mArea.size(); c++ )
					req.mCurrent.put( "fs.mArea" + ( c + 1 ), fs.mArea.elementAt( c ) );
			}
			
			// Full text search field defaults
            if (fs.mSearchField != null && ! fs.mSearchField.isEmpty() ) {
                // getSearchFieldDropdown reads selectedSearchFields to preselect the searched
                // columns.
                req.mCurrent.put("selectedSearchFields",fs.mSearchField);
            }
			// Exactly one of the And/Or search options is always marked, with And as the default
			// when mSearchOr is false.
			if( fs.mSearchCaseSensitive )
				req.mCurrent.put( "caseSensitiveChecked", "CHECKED" );
			if( fs.mSearchOr )
				req.mCurrent.put( "searchOr1Selected", "SELECTED" );
			else
				req.mCurrent.put( "searchOr0Selected", "SELECTED" );

			// The sort order and all five sort field selects are populated from the filter.
			if( fs.mUseSorting )
				req.mCurrent.put( "useSortingChecked", "CHECKED" );

			//set sorting defaults
			SelectReport.populateSortOrder( req, fs.mSortOrder );

			//set the sort fields
			populateSortFields( req, fs.mSortFields );

			//set system filter Checked
			if( fs.mSystemFilter )
				req.mCurrent.put( "systemFilterChecked", "CHECKED" );

			//set email filter if exists
			if( fs.mEmailFlag )
				req.mCurrent.put( "emailFlagChecked", "CHECKED" );

		} catch( Exception e ) { ExceptionHandler.handleException( e ); }
	}
	
	/**
	 * Fills the five sort field selects. Slot i takes element i of fields, or "" when fields is
	 * null or shorter; with fields of ["a","b"], slots 1 and 2 preselect a and b, and slots 3 to 5
	 * select nothing.
	 */
	public static void populateSortFields( Request req, Vector fields )
	{
		String field = "";
		for( int i = 0; i < 5; i++ )
		{
			try {
				field = (String)fields.elementAt( i );
			} catch( Exception x ) { field = ""; }
			// The exception from elapsed time or a null vector resets field, so no slot ever
			// reuses the previous slot's value.
			req.mCurrent.put( "sort" + ( i + 1 ) + "FieldsForSelect", AdminChart.getFieldsForSelect( req, field, true ) );
		}
	}

	/**
	 * Builds the dropdown option lists and every field row of the filter form. fs may be null, in
	 * which case nothing is preselected; listsOnly is passed through to the custom field rows.
	 */
	public static void setupFilterDropdowns( Request req, FilterStruct fs, UserProfile up, boolean listsOnly )
	{
		// populate the filter dropdowns that are common across the filter screens
		ConfigInfo ci = ContextManager.getConfigInfo( req );
		Vector groupNames = (Vector)req.mLongTerm.get( "group" );
		Vector groups = ContextManager.getBugManager( req ).getGroups( groupNames );
		
		req.mCurrent.put( "areaDropdown", ci.getDropdown( req, "area", req.getAttribute( "fs.mArea" ) ) );

		// limit the projects, users and groups to those of the user's groups, except for workflow filters
		Vector projectSet = Group.getProjectSetForGroups( groups );
		// Project, user and group choices are limited to those reachable from the user's groups.
		Vector userSet = Group.getUserSetForGroups( groups, req );
		Vector groupSet = Group.getGroupSetForGroups( groups );
		String page = req.getAttribute( "page" );
		// On workflow admin pages a workflow filter may reference anything, so the limits are
		// dropped by passing null sets; page must be set, or startsWith throws.
		if( fs instanceof WorkflowFilterStruct && page.startsWith( "com.other.AdminWorkflow" ) )
		{
			projectSet = null;
			userSet = null;
			groupSet = null;
		}

		// fill the dropdowns with the filter's selections, if there is a filter
		if( fs != null )
		{	
			// Each dropdown preselects the matching stored list from the filter, including the
			// users and groups a system filter is visible to.
			req.mCurrent.put( "projectDropdown", ci.getDropdown( req, "project", "", fs.mProject, projectSet, true ) );
		    req.mCurrent.put( "userDropdownAssignedTo", ci.getDropdown( req, "users", "", fs.mAssignedTo, userSet, true ) );
		    req.mCurrent.put( "groupDropdownAssignedTo", ci.getDropdown( req, "group", "gdhOverride", fs.mAssignedToGroup, groupSet, true ) );
		    req.mCurrent.put( "userDropdownLastModifiedBy", ci.getDropdown( req, "users", "", fs.mLastModifiedBy, userSet, true ) );
		    req.mCurrent.put( "groupDropdownLastModifiedBy", ci.getDropdown( req, "group", "gdhOverride", fs.mLastModifiedByGroup, groupSet, true ) );
		    req.mCurrent.put( "userDropdownEnteredBy", ci.getDropdown( req, "users", "", fs.mEnteredBy, userSet, true ) );
		    req.mCurrent.put( "groupDropdownEnteredBy", ci.getDropdown( req, "group", "gdhOverride", fs.mEnteredByGroup, groupSet, true ) );			
			req.mCurrent.put( "systemFilterUserDropdown", ci.getDropdown( req, "users", "", fs.mSystemFilterVisibleToUsers, userSet, true ) );
			req.mCurrent.put( "systemFilterGroupDropdown", ci.getDropdown( req, "group", "gdhOverride", fs.mSystemFilterVisibleToGroups, groupSet, true ) );
		}
		else
		{
			req.mCurrent.put( "projectDropdown", ci.getDropdown( req, "project", "", null, projectSet, true ) );
		    req.mCurrent.put( "userDropdownAssignedTo", ci.getDropdown( req, "users", "", null, userSet, true ) );
		    req.mCurrent.put( "groupDropdownAssignedTo", ci.getDropdown( req, "group", "gdhOverride", null, groupSet, true ) );
		    req.mCurrent.put( "userDropdownLastModifiedBy", ci.getDropdown( req, "users", "", null, userSet, true ) );
		    req.mCurrent.put( "groupDropdownLastModifiedBy", ci.getDropdown( req, "group", "gdhOverride", null, groupSet, true ) );
		    req.mCurrent.put( "userDropdownEnteredBy", ci.getDropdown( req, "users", "", null, userSet, true ) );
		    req.mCurrent.put( "groupDropdownEnteredBy", ci.getDropdown( req, "group", "gdhOverride", null, groupSet, true ) );			
			req.mCurrent.put( "systemFilterUserDropdown", ci.getDropdown( req, "users", "", null, userSet, true ) );
			req.mCurrent.put( "systemFilterGroupDropdown", ci.getDropdown( req, "group", "gdhOverride", null, groupSet, true ) );
			// With no filter, the system filter visibility radio defaults to all users.
			req.mCurrent.put( "allUsersChecked", "checked" );
		}			

		// priority field hierarchy check
		Vector hSet = AdminFieldHierarchy.isProjectHierarchyChild( req, MainMenu.PRIORITY, groups, null );
		// Each hierarchy-checked dropdown is restricted to the set returned for that field; a
		// priority of "-1" is passed as no selection.
		Vector vSet = new Vector();
		String pri1 = req.getAttribute( "fs.mPriority" );
		String pri2 = req.getAttribute( "fs.mPriority2" );
		req.mCurrent.put( "priDropdown", ci.getDropdown( req, "pri", pri1.equals( "-1" ) ? null : pri1, null, hSet, true ) );
		req.mCurrent.put( "priDropdown2", ci.getDropdown( req, "pri", pri2.equals( "-1" ) ? null : pri2, null, hSet, true ) );

		// status field hierachy check
		hSet = AdminFieldHierarchy.isProjectHierarchyChild( req, MainMenu.STATUS, groups, null );
		vSet = new Vector();
		// The loop condition guards against a null filter or list and reads the 1-based
		// "fs.mStatus" values written by setupFilterValues.
		for( int c = 1; fs != null && fs.mStatus != null && c <= fs.mStatus.size(); c++ )
			vSet.addElement( req.getAttribute( "fs.mStatus" + c ) );
		req.mCurrent.put( "statusDropdown", ci.getDropdown( req, "status", null, vSet, hSet, true ) );

		// environment field hierachy check
		hSet = AdminFieldHierarchy.isProjectHierarchyChild( req, MainMenu.ENVIRONMENT, groups, null );
		vSet = new Vector();
		for( int c = 1; fs != null && fs.mEnvironment != null && c <= fs.mEnvironment.size(); c++ )
			vSet.addElement( req.getAttribute( "fs.mEnvironment" + c ) );
		req.mCurrent.put( "envDropdown", ci.getDropdown( req, "env", null, vSet, hSet, true ) );

		// area field hierachy check
		hSet = AdminFieldHierarchy.isProjectHierarchyChild( req, MainMenu.AREA, groups, null );
		vSet = new Vector();
		for( int c = 1; fs != null && fs.mArea != null && c <= fs.mArea.size(); c++ )
			vSet.addElement( req.getAttribute( "fs.mArea" + c ) );
		req.mCurrent.put( "areaDropdown", ci.getDropdown( req, "area", null, vSet, hSet, true ) );

		// get the notify list content box
		if( req.mCurrent.get( "builtin" + MainMenu.NOTIFYLIST ) == null )
			req.mCurrent.put( "builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList( req,
						"<SUB notifyUserList>", "<SUB sColumnNotifyList>:", "" ) );

		// get the entry search field content box
		getTextField( req, MainMenu.SEARCHSTRING, "mSearchString", "<SUB sSearchAllFields>" );

		//get the search Field dropdown
		getSearchFieldDropdown( req );

		// get the subject field content
		getTextField( req, MainMenu.SUBJECT, "mSubject", "<SUB sFullTextSearch>" );

		// get the body field content 
		getTextField( req, MainMenu.DESCRIPTION, "mBody", "<SUB sFullTextSearch>" );

		// get the version field content
		getTextField( req, MainMenu.VERSION, "mVersion", "<SUB sFullTextSearch>" );

		// get the assignedTo and group content
	    getDualDropdown( req, MainMenu.ASSIGNEDTO, "mAssignedTo", "mAssignedToGroup",
						 "userDropdownAssignedTo", "groupDropdownAssignedTo", "MULTIPLE SIZE=4 class=formInput", 
						 "<SUB adminCommentStart><option <SUB cuAssignedToSELECTED> value=\"CURRENT_USER\"><SUB sCurrentUser><SUB adminCommentEnd>", 
						 "<SUB adminCommentStart><option <SUB cuAssignedToGroupSELECTED> value=\"CURRENT_GROUP\"><SUB sCurrentGroup><SUB adminCommentEnd>",
						 "<SUB sMultipleSelectNotes>" ); 

		// get the last modified by and group content
	    getDualDropdown( req, MainMenu.LASTMODIFIEDBY, "mLastModifiedBy", "mLastModifiedByGroup",
						 "userDropdownLastModifiedBy", "groupDropdownLastModifiedBy", "MULTIPLE SIZE=4 class=formInput",
						 "<SUB adminCommentStart><option <SUB cuLastModifiedBySELECTED> value=\"CURRENT_USER\"><SUB sCurrentUser><SUB adminCommentEnd>",
						 "<SUB adminCommentStart><option <SUB cuLastModifiedByGroupSELECTED> value=\"CURRENT_GROUP\"><SUB sCurrentGroup><SUB adminCommentEnd>",
						 "<SUB sMultipleSelectNotes>" ); 

		// get the entered by and group content
	    getDualDropdown( req, MainMenu.ENTEREDBY, "mEnteredBy", "mEnteredByGroup", "userDropdownEnteredBy", "groupDropdownEnteredBy",
						 "MULTIPLE SIZE=4 class=formInput", 
						 "<SUB adminCommentStart><option <SUB cuEnteredBySELECTED> value=\"CURRENT_USER\"><SUB sCurrentUser><SUB adminCommentEnd>", 
						 "<SUB adminCommentStart><option <SUB cuEnteredByGroupSELECTED> value=\"CURRENT_GROUP\"><SUB sCurrentGroup><SUB adminCommentEnd>", 
						 "<SUB sMultipleSelectNotes>" );

		// get the project dropdown
		getDropdown( req, MainMenu.PROJECT, "mProject", "projectDropdown", "MULTIPLE SIZE=4 class=formInput", "",
					 "<SUB sMultipleSelectNotes>" );

		// get the status dropdown
		getDropdown( req, MainMenu.STATUS, "mStatus", "statusDropdown", "MULTIPLE SIZE=4 class=formInput", "",
					 "<SUB sMultipleSelectNotes>" );
		
		// get the environment dropdown
		getDropdown( req, MainMenu.ENVIRONMENT, "mEnvironment", "envDropdown", "MULTIPLE SIZE=4 class=formInput", "",
					 "<SUB sMultipleSelectNotes>" );
		
		// get the area dropdown
		getDropdown( req, MainMenu.AREA, "mArea", "areaDropdown", "MULTIPLE SIZE=4 class=formInput", "",
					 "<SUB sMultipleSelectNotes>" );

		// get the id field content
		getComplexField( req, MainMenu.ID, "mBugId", false );

		//get the priority fields
		getComplexDropdown( req, MainMenu.PRIORITY, "mPriority", "priDropdown", "priDropdown2" );

		//get the entered date fields
		getComplexField( req, MainMenu.ENTEREDDATE, "mDateEntered" );

		//get the date last modifed fields
		getComplexField( req, MainMenu.DATELASTMODIFIED, "mDateLastModified" );

		//get the elapsed time fields
		getComplexField( req, MainMenu.ELAPSEDTIME, "mElapsedTime", false );

		//get the rank fields
		getComplexField( req, MainMenu.RANK, "mRank", false );

		//get the notifyListSearch fields
		getTextField( req, MainMenu.NOTIFYLIST, "mNotifyListSearch", "<SUB sFullTextSearch>" );

		//get the attachment fields
		getTextField( req, MainMenu.ATTACHMENTS, "mAttachments", "<SUB sFullTextSearch>" );

		// get the rejectedCount fields
		getComplexField( req, MainMenu.REJECTEDCOUNT, "mRejectedCount", false );

		// get the requestedDueDate fields
		getComplexField( req, MainMenu.REQUESTEDDUEDATE, "mRequestedDueDate" );

		// get the actualCompletionDate fields
		getComplexField( req, MainMenu.ACTUALCOMPLETIONDATE, "mActualCompletionDate" );

		// get the percentageComplete fields
		getComplexField( req, MainMenu.PERCENTCOMPLETE, "mPercentComplete", false );

		// get the actualHours fields
		getComplexField( req, MainMenu.ACTUALHOURS, "mActualHours", false );

		// get the estimatedHours fields
		getComplexField( req, MainMenu.ESTIMATEDHOURS, "mEstimatedHours", false );

		// get the parent fields
		getComplexField( req, MainMenu.PARENT, "mParent", false );

		// get all the custom fields
		if( fs != null )
		{
			// A temporary BugStruct carries the filter's user field values so that getCustomRows
			// can prefill the custom field rows.
			BugStruct temp = new BugStruct( ci.mContextId );
			temp.mUserFields = fs.mUserFields;
			req.mCurrent.put( "customFields", UserField.getCustomRows( false, req, temp, false, true, false,
				false, up, listsOnly, null ) );
		}
		else
				req.mCurrent.put( "customFields", UserField.getCustomRows( false, req, null, false, true, false,
					false, up, listsOnly, null ) );
		
		// block certain data if the user is not an admin
		Properties props = ContextManager.getGlobalProperties( req );
		// Users who are neither admins nor holders of the listFieldAdminGroups permission have the
		// admin-only options commented out. This happens only when the page is not read-only, and
		// the notify list section is hidden too when limitFilterNotifyList is set.
		if( req.mLongTerm.get( "ADMIN" ) == null &&
			AdminListFieldMenu.checkSpecialAdminPermission( req, "listFieldAdminGroups" ).isEmpty() )
		{
			if( !MainMenu.isReadOnly( req )  )
			{
				// put comments around the special filter feature
				req.mCurrent.put( "adminCommentStart", "<!--" );
				req.mCurrent.put( "adminCommentEnd", "-->" );

				if( props.get( "limitFilterNotifyList" ) != null )
				{
					req.mCurrent.put( "filterCommentStart", "<!--" );
					req.mCurrent.put( "filterCommentEnd", "-->" );
				}
			}
		}
		else
		{
			// Admins get a blank sFilterNotifyListIgnored when notify lists are not limited, and
			// the "current user" and "current group" pseudo-options are marked selected when the
			// filter stores them.
			if( props.get( "limitFilterNotifyList" ) == null )
				req.mCurrent.put( "sFilterNotifyListIgnored", " " );
			if( fs != null && fs.mAssignedTo != null && fs.mAssignedTo.contains( "CURRENT_USER" ) )
				req.mCurrent.put( "cuAssignedToSELECTED", "SELECTED" );
			if( fs != null && fs.mAssignedToGroup != null && fs.mAssignedToGroup.contains( "CURRENT_GROUP" ) )
				req.mCurrent.put( "cuAssignedToGroupSELECTED", "SELECTED" );
			if( fs != null && fs.mLastModifiedBy != null && fs.mLastModifiedBy.contains( "CURRENT_USER" ) )
				req.mCurrent.put( "cuLastModifiedBySELECTED", "SELECTED" );
			if( fs != null && fs.mLastModifiedByGroup != null && fs.mLastModifiedByGroup.contains( "CURRENT_GROUP" ) )
				req.mCurrent.put( "cuLastModifiedByGroupSELECTED", "SELECTED" );
			if( fs != null && fs.mEnteredBy != null && fs.mEnteredBy.contains( "CURRENT_USER" ) )
				req.mCurrent.put( "cuEnteredBySELECTED", "SELECTED" );
			if( fs != null && fs.mEnteredByGroup != null && fs.mEnteredByGroup.contains( "CURRENT_GROUP" ) )
				req.mCurrent.put( "cuEnteredByGroupSELECTED", "SELECTED" );
		}
	}

	/**
	 * Shorthand for a text row with no alternative text.
	 */
	public static void getTextField( Request r, Integer fieldNo, String internal )
	{
		getTextField( r, fieldNo, internal, "" );
	}

	/**
	 * Builds a single text-input row for a built-in field and stores it under "builtin<fieldNo>";
	 * hidden fields get no row at all.
	 */
	public static void getTextField( Request r, Integer fieldNo, String internal, String alt )
	{
		ConfigInfo ci = ContextManager.getConfigInfo( r );
		Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		Vector groupNames = (Vector)r.mLongTerm.get( "group" );
		Vector groups = ContextManager.getBugManager( r ).getGroups( groupNames );
		String searchField = "";
		String caseSensitive = "";
		String searchOr = "";

		// get the content special filter box
		String special = getSpecial( r, "" + fieldNo );
		// The search string row has no special-filter select; instead it carries the
		// case-sensitivity checkbox, the And/Or select and the searchField column filled by
		// getSearchFieldDropdown.
		if( fieldNo.equals( MainMenu.SEARCHSTRING ) )
		{
			// no special filter box on the Search field
			special = "";

			// get the extra search field information if the input is the search field
			searchField = "<SUB searchField>";
			caseSensitive = "<table><tr><td><label for=\"mSearchCaseSensitive\"><SUB sCaseSensitive></label>: </td>" +
							"<td><input type=checkbox id=mSearchCaseSensitive name=mSearchCaseSensitive <SUB caseSensitiveChecked>></td></tr>";
			searchOr = "<tr><td><label for=\"mSearchOr\"><SUB sAndOr></label>: </td>" +
			   		   "<td><select id=\"mSearchOr\" name=mSearchOr>" + 
					   "<option value=0 <SUB searchOr0Selected>>And <option value=1 <SUB searchOr1Selected>> Or</select>" +
					   "</td></tr></table>";
		}

		// get the control value
		String val = NewBug.controlVal( r, fieldNo, groups, fieldControl, null, false );
		if( !AdminFieldControl.HIDDEN.equals( val ) )
		{
			String builtin = "<tr>" + special + "<td class=fitlabel>";
			
			// add accessible label
			builtin += addAccessibleLabelForSpecial( r, fieldNo, fieldNo+"" ); 

			// add the alt if needed
			if( alt.length() > 0 )
				builtin += "<table align=right cellpadding=0 cellspacing=0><tr><td>" +
						   "</td></tr></table>";

			// add the actual input
			builtin += "<label for=\"" + internal + "\">" + MainMenu.mTitleTable.get( fieldNo ) + "</label>: &nbsp;&nbsp;&nbsp;&nbsp;</td>" +
					   "<td class=input valign=top>" +
					   "<input " + getNameAndId( internal ) + " value=\"<SUB fs." + internal + ">\">" + caseSensitive + searchOr +
 					   "</td>" + searchField +"</tr>";

			// The notify list search row goes under a "Search" key so that it does not overwrite
			// the notify list content box stored under "builtin<fieldNo>".
			if( internal.equals( "mNotifyListSearch" ) )
				r.mCurrent.put( "builtin" + fieldNo + "Search", builtin );
			else
				r.mCurrent.put( "builtin" + fieldNo, builtin );
		}
	}

	/**
	 * Shorthand for a single-select row with no extra options or help text.
	 */
	public static void getDropdown( Request r, Integer fieldNo, String internal, String dropdowns )
	{
		getDropdown( r, fieldNo, internal, dropdowns, "", "", "" );
	}

	/**
	 * Builds a select row whose options come from the placeholder named by dropdown, followed by
	 * otherOptions. The alt text, when given, appears as an info icon tooltip.
	 */
	public static void getDropdown( Request r, Integer fieldNo, String internal, String dropdown, String selectOptions,
									String otherOptions, String alt )
	{
		ConfigInfo ci = ContextManager.getConfigInfo( r );
		Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		Vector groupNames = (Vector)r.mLongTerm.get( "group" );
		Vector groups = ContextManager.getBugManager( r ).getGroups( groupNames );

		// get the content of the select box
		String val = NewBug.controlVal( r, fieldNo, groups, fieldControl, null, false );
		if( !AdminFieldControl.HIDDEN.equals( val ) )
		{
			String builtin = "<tr>" + getSpecial( r,"" + fieldNo ) + "<td class=fitlabel>";
			
			// add an accessible label
			builtin += addAccessibleLabelForSpecial( r, fieldNo, fieldNo+"" );

			if( alt.length() > 0 )
				builtin += "<table align=right cellpadding=0 cellspacing=0><tr><td>" +
						   "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + alt + "\" alt=\"" + alt + "\" border=0>" +
						   "</td></tr></table>";

			// fit dropdown
			int colSpan = 1;
			// Project spans NewBug.projectColSpan columns, and area spans three when the global
			// extendAreaField property is set; all other fields span one.
			if( internal.equals( "mProject" ) )
				colSpan = NewBug.projectColSpan;
			Properties baseProps = ContextManager.getGlobalProperties( 0 );
			if( internal.equals( "mArea" ) && baseProps.get( "extendAreaField" ) != null  )
				colSpan = 3;

			builtin += "<label for=\"" + internal + "\">" + MainMenu.mTitleTable.get( fieldNo ) +
				       "</label>: </td>" +
				       "<td class=input colspan=" + colSpan + ">" +
				       "<select " + getNameAndId( internal ) + selectOptions + "><SUB " + dropdown + ">" + otherOptions + "</select></td></tr>";
			r.mCurrent.put( "builtin" + fieldNo, builtin );
		}
	}

	/**
	 * Returns a visually hidden label for the field's "mSp-<field>" special-filter select, but
	 * only in accessible mode; otherwise it returns an empty string.
	 */
	public static String addAccessibleLabelForSpecial( Request r, Integer fieldNo, String field )
	{
		if( ContextManager.isAccessible( r ) )
			return "<div class=\"hiddenAccessibleLabel\">" +
					"<label for=\"mSp-" + field + "\">" + MainMenu.mTitleTable.get( fieldNo ) + " special filter</div>";
		return "";
	}

	/**
	 * Builds a row with two side-by-side selects, usually users and groups, sharing selectOptions.
	 * The alt text opens a help dialog held in a hidden div with the id "filterDualHelp<fieldNo>".
	 */
	public static void getDualDropdown( Request r, Integer fieldNo, String internal, String internal2,
									    String dropdown, String dropdown2, String selectOptions,
										String otherOptions, String otherOptions2, String alt )
	{
		ConfigInfo ci = ContextManager.getConfigInfo( r );
		Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		Vector groupNames = (Vector)r.mLongTerm.get( "group" );
		Vector groups = ContextManager.getBugManager( r ).getGroups( groupNames );

		// get the content of the user and group select boxes
		String val = NewBug.controlVal( r, fieldNo, groups, fieldControl, null, false );
		if( !AdminFieldControl.HIDDEN.equals( val ) )
		{
			String builtin = "<tr>" + getSpecial( r,"" + fieldNo ) + "<td class=fitlabel>";
			// add an accessible label
			builtin += addAccessibleLabelForSpecial( r, fieldNo, fieldNo+"" );

			if( alt.length() > 0 )
				builtin += "<table align=right cellpadding=0 cellspacing=0><tr><td>" +
						   "<img onclick=\"fitDialogDiv(event,'#filterDualHelp" + fieldNo +
						   "');\" src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + alt +
						   "\" alt=\"" + alt + "\" border=0>" +
						   "<div id=filterDualHelp" + fieldNo + " style=\"display:none\" title=\"Info\">" +
						   alt + "</div>" + "</td></tr></table>";

			// fit dropdowns
			builtin += "<label for=\"" + internal + "\">" + MainMenu.mTitleTable.get( fieldNo ) +
					   "</label>: </td>" +
					   "<td class=input><select " + getNameAndId( internal ) + selectOptions + "><SUB " + dropdown + ">" + otherOptions + "</select></td>" +
					   "<td class=input>";
			// add an accessible label
			if( ContextManager.isAccessible( r ) )
				builtin +=	"<div class=\"hiddenAccessibleLabel\"><label for=\"" + internal2 + "\">Groups for " +
							MainMenu.mTitleTable.get( fieldNo ) + "</div>";
			// The second select closes both the cell and the row; the first select's cell is
			// closed above.
			builtin +=	"<select " + getNameAndId( internal2 ) + selectOptions + "><SUB " + dropdown2 + ">" + otherOptions2 + "</select></td>" + "</tr>";
			r.mCurrent.put( "builtin" + fieldNo, builtin );
		}
	}

	/**
	 * Builds a ten-row multi-select of fields for full text search, stored under searchField for
	 * the search string row. It preselects the selectedSearchFields vector, or nothing when that
	 * vector is missing.
	 */
	public static void getSearchFieldDropdown( Request req )
	{
        Vector selectedFields = (Vector)req.mCurrent.get("selectedSearchFields");
        if (selectedFields == null)
            selectedFields = new Vector();
		String dropdown = AdminChart.getFieldsForSelect( req, selectedFields, false, null,
			true );
		String searchField = "<td><select name=\"mSearchField\" MULTIPLE SIZE=10>" + dropdown + "</select></td>";
		req.mCurrent.put( "searchField", searchField );
	}
	
	/**
	 * Builds a two-part comparison row for a dropdown field: operator and select, then the And/Or
	 * select, then a second operator and select. The second set's names get a "2" suffix, as in
	 * mPriority2Op and mPriority2.
	 */
	public static void getComplexDropdown( Request r, Integer fieldNo, String internal,
										   String dropdown, String dropdown2 )
	{
		ConfigInfo ci = ContextManager.getConfigInfo( r );
		Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		Vector groupNames = (Vector)r.mLongTerm.get( "group" );
		Vector groups = ContextManager.getBugManager( r ).getGroups( groupNames );

		// populate the priority dropdowns
		String val = NewBug.controlVal( r, fieldNo, groups, fieldControl, null, false );
		if( !AdminFieldControl.HIDDEN.equals( val ) )
		{
			// show accessible labels for hidden elements
			String accessibleLabels = getAccessibleLabel( r, internal, ((String)MainMenu.mTitleTable.get( fieldNo )),
														  fieldNo+"" );

			r.mCurrent.put( "builtin" + fieldNo, "<tr>" + getSpecial( r,"" + fieldNo ) +
							"<td class=fitlabel>" +
							"<label for=\"" + internal + "\">" + MainMenu.mTitleTable.get( fieldNo ) + "</label>: </td>" +
							"<td class=input>" +
							getOp( internal + "Op" )+ "<select " + getNameAndId( internal ) + "><option value=\"\"><SUB " + dropdown + "></select>" +
							"</td>" +
							"<td bgcolor=lightgrey class=input>" +
							"<table bgcolor=gray cellpadding=0 cellspacing=1><tr><td>" +
							getAndOr( internal + "AndOr" ) + "</td></td><td class=input>" + 
							getOp( internal + "2Op" )+ "<select " + getNameAndId( internal + "2" ) + "><option value=\"\"><SUB " + dropdown2 + ">" +
							"</select>" +
							"</td></tr></table>" +
							accessibleLabels +
							"</td></tr>");
		}
	}

	/**
	 * Shorthand for a comparison row treated as a date.
	 */
	public static void getComplexField( Request r, Integer fieldNo, String internal )
	{
		getComplexField( r, fieldNo, internal, true );
	}

	/**
	 * Returns the hidden labels for a comparison row only in accessible mode.
	 */
	public static String getAccessibleLabel( Request r, String internal, String fieldLabel, String spId )
	{
		// show accessible labels for hidden elements
		if( ContextManager.isAccessible( r ) )
			return getAccessibleLabel( internal, fieldLabel, spId );
		return "";
	}

	/**
	 * The label targets match the ids getOp, getAndOr and getSpecial give the row's controls, so
	 * renaming a control needs a matching change here.
	 */
	public static String getAccessibleLabel( String internal, String fieldLabel, String spId )
	{
		String accessibleLabels = "<div class=\"hiddenAccessibleLabel\">" +
		"<label for=\"" + internal + "Op\">" + fieldLabel + " operation</label>" +
		"<label for=\"" + internal + "2Op\">" + fieldLabel + " 2 operation</label>" +
		"<label for=\"" + internal + "AndOr\">" + fieldLabel + " and/or</label>" +
		"<label for=\"" + internal + "2\">" + fieldLabel + " 2nd value</label>" +
		"<label for=\"mSp-" + spId + "\">" + fieldLabel + " special filter</label>" +
		"</div>";
		return accessibleLabels;
	}

	/**
	 * Builds a two-part comparison row with text inputs. With date true it adds calendar icons, a
	 * relative-date help dialog, date operator labels and an onblur date check.
	 */
	public static void getComplexField( Request r, Integer fieldNo, String internal, boolean date )
	{
		ConfigInfo ci = ContextManager.getConfigInfo( r );
		Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		Vector groupNames = (Vector)r.mLongTerm.get( "group" );
		Vector groups = ContextManager.getBugManager( r ).getGroups( groupNames );
		String dateFormat = "",  dateFormat2 = "";
		String dateCheck = "";
		if( date ) {
			String relDateInfo = "<img onclick=\"fitDialogDiv(event,'#filterDateHelp" + fieldNo + "');\" src=\"<SUB REVISIONPREFIX>com/other/info.gif\">";
			if (r.mCurrent.get("populatedFilterDateHelp") == null) {
				relDateInfo += "<div id=filterDateHelp" + fieldNo + " style=\"display:none\" title=\"Info\"><SUB sRelativeDateNotes></div>";
			}
			dateFormat = "<table align=right cellpadding=0 cellspacing=0><tr><td>"+ relDateInfo + "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0" +
						" onclick=\"javascript:cal_show(event,'entry_form." + internal + "','<SUB calendarDateFormat>');\"></td></tr></table>";

			dateFormat2 = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + internal + "2','<SUB calendarDateFormat>');\">";
			dateCheck = " onblur=\"javascript:checkDate(event,this);\" ";
		}

		String elapsedTimeType = "";
		String elapsedTime2Type = "";

		// get date sections
		String val = NewBug.controlVal( r, fieldNo, groups, fieldControl, null, false );
		if( !AdminFieldControl.HIDDEN.equals( val ) )
		{
			// show accessible labels for hidden elements
			String accessibleLabels = getAccessibleLabel( r, internal, ((String)MainMenu.mTitleTable.get( fieldNo )),
														  fieldNo+"" );

			// Elapsed time rows append unit selects named "<internal>Type" and "<internal>2Type",
			// which setElapsedTimeType preselects.
			if( fieldNo == MainMenu.ELAPSEDTIME )
			{
				elapsedTimeType = getElapsedTimeType( internal + "Type" );
				elapsedTime2Type = getElapsedTimeType( internal + "2Type" );
				if( accessibleLabels.length() > 0 )
					accessibleLabels += "<div class=\"hiddenAccessibleLabel\"><label for=\"" + internal + "Type\">elapsed time type</label>" +
										"<label for=\"" + internal + "2Type\">elapsed time type</label></div>";
			}

			r.mCurrent.put(
				"builtin" + fieldNo, "<tr>" + getSpecial( r,"" + fieldNo ) +
						   "<td class=fitlabel>" + dateFormat +
						   "<label for=\"" + internal + "\">" + MainMenu.mTitleTable.get( fieldNo ) +
						   "</label>: </td>" +
						   "<td class=input>" +
						   getOp( internal + "Op", date ) + "<input " + getNameAndId( internal ) + dateCheck + " value=\"<SUB fs." + internal + ">\">" +
						   elapsedTimeType +
						   "</td>" + 
						   "<td bgcolor=lightgrey class=input>" +
						   "<table bgcolor=gray cellpadding=0 cellspacing=1><tr><td>" + 
						   getAndOr( internal + "AndOr" ) + "</td>" +
						   "<td></td><td class=input>" + 
						   dateFormat2 + getOp( internal + "2Op", date ) + "<input " + getNameAndId( internal + "2" ) + dateCheck + " value=\"<SUB fs." + internal + "2>\">" +
						   elapsedTime2Type +
						   "</td></tr></table>" +
						   accessibleLabels +
						   "</td></tr>");
		}
	}

    // This function needs to be updated as new fields are added.
    public static String getSpecial( Request req, String fieldStr )
    {
		// Every special-filter select offers blank, Null and NotNull, whose selected markers are
		// "spNull-<field>Selected" and "spNotNull-<field>Selected".
		String ret =
            "<td valign=top width=\"10%\">" +
            "<select " + getNameAndId( "mSp-" + fieldStr ) + ">" +
            "<option value=\"\">" +
            "<option value=\"Null\" <SUB spNull-" + fieldStr + "Selected>><SUB sBlankValue>" +
            "<option value=\"NotNull\" <SUB spNotNull-" + fieldStr + "Selected>><SUB sNonBlankValue>";

		// Field-changed options are left out for ID, date last modified, elapsed time, rejected
		// count, last modified by and rank.
		if( !fieldStr.equals( MainMenu.ID.toString() ) &&
			!fieldStr.equals( MainMenu.DATELASTMODIFIED.toString() ) &&
			!fieldStr.equals( MainMenu.ELAPSEDTIME.toString() ) &&
			!fieldStr.equals( MainMenu.REJECTEDCOUNT.toString() ) &&			
			!fieldStr.equals( MainMenu.LASTMODIFIEDBY.toString() ) &&			
			!fieldStr.equals( MainMenu.RANK.toString() ) )
		{
			ret += "<option value=\"FieldChanged\" <SUB spFieldChanged-" + fieldStr + "Selected>><SUB sFieldChanged>";
            ret += "<option value=\"FieldUnchanged\" <SUB spFieldUnchanged-" + fieldStr + "Selected>><SUB sFieldUnchanged>";  
		}  
		
		// add exact match option for user fields
		if( fieldStr.startsWith( "field" ) )
		{
			// fieldStr for a user field is "field" plus the code, so "field105" looks up user
			// field 5.0; a non-numeric suffix throws NumberFormatException.
			BugManager bm = ContextManager.getBugManager( req );
			UserField uf = bm.getField( Double.parseDouble(
								fieldStr.substring( "field".length() ) ) - 
								100.0 );
			if( uf.mType == UserField.STRING_TYPE )
			{
				ret += "<option value=\"ExactMatch\" <SUB spExactMatch-" +
					   fieldStr + "Selected>><SUB sExactMatch>";
			}
		}
		
		// add Has Children option for Parent field
		if( fieldStr.equals( MainMenu.PARENT.toString() ) )
			ret += "<option value=\"HasChildren\" <SUB spHasChildrenSelected>><SUB sHasChildren>";

		// add Area Grouping option for Area field
        // Will only show if property CardiganGroup is set to 1.
		if( fieldStr.equals( MainMenu.AREA.toString() ) )
        {
            Properties props = ContextManager.getGlobalProperties( 0 );
            if ("1".equals(props.get("CardiganGroup")))
				ret += "<option value=\"ShowFullGrouping\" <SUB spShowFullGroupingSelected>><SUB sShowFullGrouping>";
        }

        ret += "</select></td>";
		return ret;
    }

	/**
	 * Operator labels by position: index 0 becomes option value 1, so value 3 is "=" and value 6
	 * is "!=".
	 */
	public static String[] NUMBER_OPS = new String[] { "&lt", "&lt=", "=", "&gt=", "&gt", "!=" };
	/**
	 * Date operator labels in the same positions as NUMBER_OPS, so a stored operator code means
	 * the same comparison for both kinds.
	 */
	public static String[] DATE_OPS = new String[] {
		"<SUB sFilterDateOpLessThan>",
		"<SUB sFilterDateOpLessThanEqual>",
		"<SUB sFilterDateOpEqual>",
		"<SUB sFilterDateOpGreaterThanEqual>",
		"<SUB sFilterDateOpGreaterThan>",
		"<SUB sFilterDateOpNotEqual>"
	};

	/**
	 * Shorthand that picks date labels only when the name contains "Date" after its first
	 * character.
	 */
	public static String getOp( String internal )
	{
		return getOp( internal, false ); 
	}

    public static String getOp( String internal, boolean isDate )
    {
		String[] ops = NUMBER_OPS;
		// For example, "mDateEnteredOp" has "Date" at index 1 and gets date labels, while
		// "mRankOp" gets the numeric ones.
		if( isDate ||  internal.indexOf( "Date" ) > 0 )
			ops = DATE_OPS;
        // Each option carries a "<SUB <internal><n>>" marker, which setOp fills with "selected" to
        // preselect the stored operator.
        return "<select " + getNameAndId( internal ) + ">" +
			   "<option value=\"1\" <SUB " + internal + "1>>" + ops[0] + "\n" +
			   "<option value=\"2\" <SUB " + internal + "2>>" + ops[1] + "\n" +
			   "<option value=\"3\" <SUB " + internal + "3>>" + ops[2] + "\n" +
			   "<option value=\"4\" <SUB " + internal + "4>>" + ops[3] + "\n" +
			   "<option value=\"5\" <SUB " + internal + "5>>" + ops[4] + "\n" +
			   "<option value=\"6\" <SUB " + internal + "6>>" + ops[5] + "\n" +
               "</select>\n";
    }

    /**
     * Option 1 is AND and option 2 is OR; setOp or setUserFieldOps marks one of them selected.
     */
    public static String getAndOr( String internal )
    {
        return "<select " + getNameAndId( internal ) + ">" +
               "<option value=\"1\" <SUB " + internal + "1>>AND" +
               "<option value=\"2\" <SUB " + internal + "2>>OR" +
               "</select>\n";
    }

    /**
     * Gives the element the same name and id, as the label and accessible-label "for" attributes
     * need; a null name or the string "null" yields no attributes.
     */
    public static String getNameAndId( String name )
    {
		if( name == null || name.equals( "null" ) )
			return "";
        return " name=\"" + name + "\" id=\"" + name + "\" ";
    }

	/**
	 * Unit codes 1 to 4 are days, hours, minutes and seconds; the selected one is marked through
	 * "<SUB <internal><n>>".
	 */
	public static String getElapsedTimeType( String internal ) 
	{
		return "<select " + getNameAndId( internal ) + ">" +
			   "<option value=\"1\" <SUB " + internal + "1>>Day(s)" +
			   "<option value=\"2\" <SUB " + internal + "2>>Hour(s)" +
			   "<option value=\"3\" <SUB " + internal + "3>>Minute(s)" +
			   "<option value=\"4\" <SUB " + internal + "4>>Second(s)" +
               "</select>\n";
	}

    /**
     * Operator variant whose default, for an unset value of -1, is option 3.
     */
    public static void setOp( Request req, String name, int val )
    {
		setOp( req, name, val, false );
	}

	// an And/Or dropdown defaults to its first option
    public static void setOp( Request req, String name, int val, boolean andOr )
    {
		// A value of -1 means unset. For example, setOp(req, "mRankOp", -1) puts "mRankOp3", and a
		// value of 2 puts "mRankOp2".
		if( val == -1 ) //not set, so use the default
		{
			if( andOr )
				req.mCurrent.put( name + 1, "selected" );
			else
				req.mCurrent.put( name + 3, "selected" );
		}
		else
			req.mCurrent.put( name + val, "selected" );
    }

	/**
	 * An unset elapsed time unit of -1 defaults to option 1, Day(s).
	 */
	public static void setElapsedTimeType( Request req, String name, int val )
	{
		if( val == -1 )
			req.mCurrent.put( name + 1, "selected" );
		else
			req.mCurrent.put( name + val, "selected" );
	}

	/**
	 * Marks the operator and And/Or selections for every configured user field of a comparable
	 * type: number, date, priority ladder or custom. It returns at once if the field list or the
	 * field table is missing.
	 */
	public static void setUserFieldOps( Request req, FilterStruct fs )
	{
		ConfigInfo ci = ContextManager.getConfigInfo( req );
		BugManager bm = ContextManager.getBugManager( req );
		Hashtable fieldList = ci.getHashtable( ConfigInfo.FIELDS );
		Hashtable fieldStruct = bm.getFieldTable();
		if( fieldList == null || fieldStruct == null )
			return;

		Enumeration e = fieldList.keys();
		while( e.hasMoreElements() )
		{
			String fname = (String)e.nextElement();
			// FIELDS config keys are looked up in the bug manager's field table; names with no
			// UserField are skipped.
			UserField uf = (UserField)fieldStruct.get( fname );

			// select the operators for the field types that have them
			if( uf != null &&
				( uf.mType == UserField.NUMBER_TYPE || uf.mType == UserField.DATE_TYPE ||
				  uf.mType == UserField.PRIORITY_LADDER || uf.mType == UserField.CUSTOM_TYPE ) )
			{
				String internal = "field" + uf.mId;
				// Without stored user field values, custom fields set their own operators, and
				// other fields default to "=" for both operators and AND.
				if( fs.mUserFields == null )
				{
					// custom fields set up their own operators
					if( uf != null && uf.mType == UserField.CUSTOM_TYPE )
						uf.getCustomUserField().customSetUserFieldOps( req, fs );
					else
					{
						req.mCurrent.put( internal + "_Op" + 3, "selected" );
						req.mCurrent.put( internal + "_2Op" + 3, "selected" );
						req.mCurrent.put( internal + "_AndOr" + 1, "selected" );
					}
				}
				// use the default for anything not set
				else
				{
					// With stored values, each of "<id>_Op", "<id>_2Op" and "<id>_AndOr" is used
					// when present and defaulted otherwise. For example, a stored "7_Op" of 5 puts
					// "field7_Op5".
					if( fs.mUserFields.get( uf.mId + "_Op" ) == null )
						req.mCurrent.put( internal + "_Op" + 3, "selected" );
					else
					{
						Integer i = (Integer)fs.mUserFields.get( uf.mId + "_Op" );
						req.mCurrent.put( internal + "_Op" + i.intValue(), "selected" );
					}

					if( fs.mUserFields.get( uf.mId + "_2Op" ) == null )
						req.mCurrent.put( internal + "_2Op" + 3, "selected" );
					else
					{
						Integer i = (Integer)fs.mUserFields.get( uf.mId + "_2Op" );
						req.mCurrent.put( internal + "_2Op" + i.intValue(), "selected" );
					}

					if( fs.mUserFields.get( uf.mId + "_AndOr" ) == null )
						req.mCurrent.put( internal + "_AndOr" + 1, "selected" );
					else
					{
						Integer i = (Integer)fs.mUserFields.get( uf.mId + "_AndOr" );
						req.mCurrent.put( internal + "_AndOr" + i.intValue(), "selected" );
					}
				}
			}
		}
	}
}
