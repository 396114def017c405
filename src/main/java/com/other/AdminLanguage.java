/*
 * Serves the admin page that lists, adds, renames, copies and deletes languages and builds the
 * tables used to edit one language's strings. The handle methods work on a DropdownHashtable of
 * language keys to descriptions, stored under ConfigInfo.LANGUAGES. Each language's overrides live
 * in a separate hashtable keyed ConfigInfo.LANG plus the language key, and changes are written
 * back through ConfigInfo.updateHashtable and deleteCfg. process checks admin rights, can enable a
 * supplied translation, and fills request.mCurrent with the list and menu, while showDetailInfo
 * builds the editing tables for one language. Displayed text comes from getLanguage, which falls
 * back to the base "lang" strings, with overrides shown in their place; main is a standalone tool
 * that merges translation files against a master list.
 */
package com.other;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class AdminLanguage extends GenericAdminList implements Action {

	/**
	 * Adds or renames a language, where key is the new language key and original is the key being
	 * edited, if any. Any override table found under the original key is carried over to the new
	 * key and the old config entry is deleted, so renaming "fr" to "french" moves LANG+"fr" to
	 * LANG+"french". When nothing is found, the new key starts with an empty table. Returns the
	 * new key, or null after setting the error page when key is empty.
	 */
	public Object handleAdd( Request request, DropdownHashtable dropdown, String hashName ) {
		Hashtable lHash = null;
		String language = safeAdminText( request.getAttribute( "key" ) );
		String original = safeAdminText( request.getAttribute( "original" ) );
		String languageDescription = request.getAttribute( "languageDescription" );

		try {
			// An empty key would store the table under the bare LANG prefix, so it is rejected
			// before anything is written.
			if ( language == null || language.length() == 0 ) {
				request.mCurrent.put( "page", "com.other.error" );
				request.mCurrent.put( "errorMessage", "Invalid Language!" );
				return null;
			}

			ConfigInfo ci = ContextManager.getConfigInfo( request );
			lHash = ci.getHashtable( ConfigInfo.LANG + original );
			// The table read above stays in lHash and is written back under the new key below, so
			// deleting the old entry here loses no overrides.
			if ( original != null && original.length() > 0 && lHash != null ) {
				// Only remove if we where able to find previous one
				ci.deleteCfg( ConfigInfo.LANG + original );
			}
			if ( lHash == null ) {
				lHash = new Hashtable();
			}
			// A missing description defaults to the key itself; for example, key "klingon" is
			// listed as "klingon".
			if ( languageDescription == null ) {
				languageDescription = language;
			}
			dropdown.put( language, languageDescription, original );
			// On a rename the old key's dropdown entry is dropped, and when key and original match
			// nothing is removed.
			if ( !language.equals( original ) ) {
				dropdown.remove( original );
			}
			// Both the language list and the override table are persisted. An exception in either
			// is only reported, and the key is still returned.
			ci.updateHashtable( hashName, dropdown );
			ci.updateHashtable( ConfigInfo.LANG + language, lHash );
		} catch ( Exception e ) {
			ExceptionHandler.handleException( e );
		}
		return language;
	}

	public Object handleClear( Request request, DropdownHashtable dropdown, String hashName ) {
		return null;
	}

	/**
	 * Duplicates a language's override table under a fresh key built from its description plus a
	 * number, and returns that key. A language with no override table gets the error page and
	 * null.
	 */
	public Object handleCopy( Request request, DropdownHashtable dropdown, String hashName ) {
		String language = request.getAttribute( "key" );
		ConfigInfo ci = ContextManager.getConfigInfo( request );
		Hashtable lHash = ci.getHashtable( ConfigInfo.LANG + language );
		if ( lHash == null ) {
			request.mCurrent.put( "page", "com.other.error" );
			request.mCurrent.put( "errorMessage", "Invalid Language!" );
			return null;
		}
		Hashtable copyHash = null;
		String copyName = "temp";
		try {
			// Tries numbered names from 2 to 999. With description "French", the first free one of
			// "French2", "French3", and so on is used, and if all are taken the last one tried,
			// "French999", is used.
			for ( int i = 2; i < 1000; i++ ) {
				copyName = (String ) dropdown.get( language ) + i;
				if ( dropdown.get( copyName ) == null ) {
					break;
				}
			}
			// Cloning gives the copy its own table, so later edits to one language's overrides do
			// not change the other's; Hashtable.clone is shallow, so the string values themselves
			// are shared.
			copyHash = ( Hashtable ) lHash.clone();
			// The copy is listed with its generated name as both key and description.
			dropdown.put( copyName, copyName );
			ci.updateHashtable( hashName, dropdown );
			ci.updateHashtable( ConfigInfo.LANG + copyName, copyHash );
			return copyName;
		} catch ( Exception e ) {
			ExceptionHandler.handleException( e );
		}
		return copyName;
	}

	public Object handleEdit( Request request, DropdownHashtable dropdown, String hashName ) {
		String language = request.getAttribute( "key" );
		return language;
	}

	/**
	 * Deletes the override table of the language named by key. The base "lang" key is refused with
	 * an error page and false. In every other case true is returned, including when no table
	 * exists or an exception is reported.
	 */
	public boolean handleDelete( Request request, DropdownHashtable dropdown, String hashName ) {
		String language;
		try {
			language = request.getAttribute( "key" );
			ConfigInfo ci = ContextManager.getConfigInfo( request );
			Hashtable lHash = ci.getHashtable( ConfigInfo.LANG + language );
			if ( language.equals( "lang" ) ) {
				request.mCurrent.put( "page", "com.other.error" );
				request.mCurrent.put( "errorMessage", "Can not remove Base Language as it contains all string defaults!" );
				return false;
			}
			if ( lHash != null ) {
				ci.deleteCfg( ConfigInfo.LANG + language );
			}
		} catch ( Exception e ) {
			ExceptionHandler.handleException( e );
		}
		return true;
	}

	public String getExtras( String key, int contextId ) {
		return "";
	}

	/**
	 * Returns one table cell holding the language's description in bold, HTML escaped. A key
	 * missing from the list prints as "null" through String.valueOf, and a missing list yields an
	 * empty string.
	 */
	public String getDescription( Request request, String key, int contextId ) {
		StringBuffer sb = new StringBuffer();
		String hashName = ConfigInfo.LANGUAGES;
		Hashtable langs = ContextManager.getConfigInfo( contextId ).getHashtable( hashName );
		if ( langs != null ) {
			sb.append( "<td><B>" + convertHtmlReserved( String.valueOf( langs.get( key ) ) ) + "</B></td>" );
		}
		return sb.toString();
	}

	/**
	 * Fills request.mCurrent with four editing tables for the language in obj: StringTable with
	 * all strings, commonStringTable, dateStringTable and defaultFieldStringTable. Each row comes
	 * from getEditLanguageString, which shows the override from langHash when one exists and
	 * otherwise the text from getLanguage.
	 */
	public void showDetailInfo( Request request, Object obj ) {
		String language = ( String ) obj;
		String hashName = ConfigInfo.LANGUAGES;
		ConfigInfo ci = ContextManager.getConfigInfo( request );
		Hashtable langs = ci.getHashtable( hashName );
		StringBuffer allStringTable = new StringBuffer( "<table>" );

		Hashtable origLang = ci.getHashtable( ConfigInfo.ORIG_LANG );
		Hashtable langHash = ci.getHashtable( ConfigInfo.LANG + language );
		// stringsHash holds this language's supplied strings, or the base ones when it has none.
		Hashtable stringsHash = getLanguage( ci, language );

		// When set, languageString names the string being returned to. Each table that contains it
		// sets defaultTab, and because the checks run in the order allStrings, commonStrings,
		// dateStrings, defaultFieldStrings, the last matching tab wins.
		String languageString = ( String ) request.mCurrent.get( "languageString" );
		if ( languageString != null && langHash.contains( languageString ) ) {
			request.mCurrent.put( "defaultTab", "allStrings" );
		}
		if ( language != null && language.length() > 0 ) {
			request.mCurrent.put( "original", language );
			request.mCurrent.put( "language", language );
			request.mCurrent.put( "languageDescription", convertHtmlReserved( ( String ) langs.get( language ) ) );

			request.mCurrent.put( "CurrentLanguage", "<SUB sEditLanguage>: <FONT color=red><i>" + convertHtmlReserved( ( String ) langs.get( language ) ) + "</i></font>" );
			// Keys come from the ORIG_LANG table in sorted order, so every original string is
			// listed whether or not this language overrides it.
			Enumeration e = new SortedEnumeration( origLang.keys() );
			// Only include strings whose keys start with "s" or "r"
			String lKey;
			String lVal;
			while ( e.hasMoreElements() ) {
				lKey = ( String ) e.nextElement();
				lVal = ( String ) stringsHash.get( lKey );
				// indexOf(...) != 0 means the key does not start with that letter, so "sTitle" and
				// "rLogo" are kept while "xFoo" is skipped.
				if ( lKey.indexOf( "s" ) != 0 && lKey.indexOf( "r" ) != 0 ) {
					continue;
				}
				allStringTable.append( getEditLanguageString( langHash, lKey, lVal, language ) );
			}
			allStringTable.append( "</table>" );
			request.mCurrent.put( "StringTable", allStringTable.toString() );

			// Now attempt present the stringTable in a more standard way
			StringBuffer commonStringTable = new StringBuffer( "<table>" );
			// The common table lists hand-picked keys in a fixed order, grouped under heading
			// rows. A key with no value still gets a row, with an empty value cell.
			commonStringTable.append( getEditLanguageString( langHash, "sBug", ( String ) stringsHash.get( "sBug" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sTitle", ( String ) stringsHash.get( "sTitle" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sTrackName", ( String ) stringsHash.get( "sTrackName" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sURLPREFIX", ( String ) stringsHash.get( "sURLPREFIX" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLogo", ( String ) stringsHash.get( "rLogo" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLogoHref", ( String ) stringsHash.get( "rLogoHref" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLogoAlt", ( String ) stringsHash.get( "rLogoAlt" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLogoParams", ( String ) stringsHash.get( "rLogoParams" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sAfterLogo", ( String ) stringsHash.get( "sAfterLogo" ), language ) );
			// Add Skins
			Properties props = ContextManager.getGlobalProperties( ci.mContextId );
			// Skin-specific strings appear only when the global skinNo property is exactly "15".
			if ( props.getProperty( "skinNo" ) != null && "15".equals( props.get( "skinNo" ) ) ) {
				commonStringTable.append( getEditLanguageString( langHash, "sSKIN15LOGO", ( String ) stringsHash.get( "sSKIN15LOGO" ), language ) );
				commonStringTable.append( getEditLanguageString( langHash, "sSKIN15HELPMENU", ( String ) stringsHash.get( "sSKIN15HELPMENU" ), language ) );
			}
			commonStringTable.append( "<tr><td>&nbsp;</td></tr>" );
			commonStringTable.append( "<tr><td><B><U>Login Page</td></tr>" );
			commonStringTable.append( getEditLanguageString( langHash, "rLoginLogo", ( String ) stringsHash.get( "rLoginLogo" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLoginLogoParams", ( String ) stringsHash.get( "rLoginLogoParams" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sLoginAfterLogo", ( String ) stringsHash.get( "sLoginAfterLogo" ), language ) );
			commonStringTable.append( "<tr><td>&nbsp;</td></tr>" );

			commonStringTable.append( getEditLanguageString( langHash, "sLoginHead", ( String ) stringsHash.get( "sLoginHead" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sLoginNotesAtTop", ( String ) stringsHash.get( "sLoginNotesAtTop" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sLoginNotesMiddle", ( String ) stringsHash.get( "sLoginNotesMiddle" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sLoginNotes", ( String ) stringsHash.get( "sLoginNotes" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLoginBackground", ( String ) stringsHash.get( "rLoginBackground" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLoginBackdrop", ( String ) stringsHash.get( "rLoginBackdrop" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLoginBackdropColor", ( String ) stringsHash.get( "rLoginBackdropColor" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "rLoginTrackText", ( String ) stringsHash.get( "rLoginTrackText" ), language ) );
			commonStringTable.append( "<tr><td>&nbsp;</td></tr>" );

			commonStringTable.append( "<tr><td><B><U>Common Scripting Strings</td></tr>" );
			commonStringTable.append( getEditLanguageString( langHash, "sHead", ( String ) stringsHash.get( "sHead" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sBottom", ( String ) stringsHash.get( "sBottom" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sFoot", ( String ) stringsHash.get( "sFoot" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sReportHead", ( String ) stringsHash.get( "sReportHead" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sReportFoot", ( String ) stringsHash.get( "sReportFoot" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sNewBugFooter", ( String ) stringsHash.get( "sNewBugFooter" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sModifyBugFooter", ( String ) stringsHash.get( "sModifyBugFooter" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sViewBugFooter", ( String ) stringsHash.get( "sViewBugFooter" ), language ) );
			commonStringTable.append( "<tr><td>&nbsp;</td></tr>" );

			commonStringTable.append( "<tr><td><B><U>Notification</td></tr>" );
			commonStringTable.append( getEditLanguageString( langHash, "sNotificationSubject", ( String ) stringsHash.get( "sNotificationSubject" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sNotificationHeader", ( String ) stringsHash.get( "sNotificationHeader" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sBUGID", ( String ) stringsHash.get( "sBUGID" ), language ) );
			commonStringTable.append( "<tr><td>&nbsp;</td></tr>" );

			commonStringTable.append( "<tr><td><B><U><nobr>Other Common Strings:</nobr></td></tr>" );
			commonStringTable.append( getEditLanguageString( langHash, "sDefaultStatus", ( String ) stringsHash.get( "sDefaultStatus" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sDefaultPriority", ( String ) stringsHash.get( "sDefaultPriority" ), language ) );
			commonStringTable.append( getEditLanguageString( langHash, "sHiddenComparison", ( String ) stringsHash.get( "sHiddenComparison" ), language ) );

			// Show currently configured langs
			commonStringTable.append( "<tr><td>&nbsp;</td></tr>" );
			commonStringTable.append( "<tr><td><B><U><nobr>Currently Configured Strings:</nobr></td></tr>" );
			// Every key this language overrides is listed again at the end, sorted, so overrides
			// are easy to find even when they also appear in a group above.
			SortedEnumeration e2 = new SortedEnumeration( langHash.keys() );
			while ( e2.hasMoreElements() ) {
				String key = ( String ) e2.nextElement();
				commonStringTable.append( getEditLanguageString( langHash, key, ( String ) stringsHash.get( key ), language ) );
			}

			commonStringTable.append( "</table>" );
			request.mCurrent.put( "commonStringTable", commonStringTable.toString() );
			// indexOf searches the finished HTML, so a match inside link markup, or inside a
			// longer key that contains languageString, also selects this tab.
			if ( languageString != null && commonStringTable.indexOf( languageString ) >= 0 ) {
				request.mCurrent.put( "defaultTab", "commonStrings" );
			}

			StringBuffer dateStringTable = new StringBuffer( "<table>" );

			dateStringTable.append( "<tr><td>&nbsp;</td></tr>" );
			dateStringTable.append( getEditLanguageString( langHash, "sDateFormat", ( String ) stringsHash.get( "sDateFormat" ), language ) );
			dateStringTable.append( getEditLanguageString( langHash, "sDateFormatInput", ( String ) stringsHash.get( "sDateFormatInput" ), language ) );
			dateStringTable.append( getEditLanguageString( langHash, "sDateFormatTimeInput", ( String ) stringsHash.get( "sDateFormatTimeInput" ), language ) );
			dateStringTable.append( getEditLanguageString( langHash, "sShortDateFormat", ( String ) stringsHash.get( "sShortDateFormat" ), language ) );
			dateStringTable.append( getEditLanguageString( langHash, "sShortDateTimeFormat", ( String ) stringsHash.get( "sShortDateTimeFormat" ), language ) );
			dateStringTable.append( getEditLanguageString( langHash, "sHistoryDateFormat", ( String ) stringsHash.get( "sHistoryDateFormat" ), language ) );
			dateStringTable.append( getEditLanguageString( langHash, "sExportDateFormat", ( String ) stringsHash.get( "sExportDateFormat" ), language ) );
			dateStringTable.append( "</table>" );
			request.mCurrent.put( "dateStringTable", dateStringTable.toString() );
			if ( languageString != null && dateStringTable.indexOf( languageString ) >= 0 ) {
				request.mCurrent.put( "defaultTab", "dateStrings" );
			}

			// Now go through the current hashmap list of sorted elements and
			// match to titleTable
			StringBuffer defaultFieldStringTable = new StringBuffer();
			// A key counts as a default field string when the title table holds the literal "<SUB
			// key>" as a value; for example, key "sStatus" matches a value "<SUB sStatus>".
			SortedEnumeration e1 = new SortedEnumeration( origLang.keys() );
			while ( e1.hasMoreElements() ) {
				String key = ( String ) e1.nextElement();
				if ( MainMenu.mTitleTable.containsValue( "<SUB " + key + ">" ) ) {
					defaultFieldStringTable.append( getEditLanguageString( langHash, key, ( String ) stringsHash.get( key ), language ) );
				}
			}
			request.mCurrent.put( "defaultFieldStringTable", defaultFieldStringTable.toString() );
			if ( languageString != null && defaultFieldStringTable.indexOf( languageString ) >= 0 ) {
				request.mCurrent.put( "defaultTab", "defaultFieldStrings" );
			}

		}
	}

	/**
	 * Builds one table row: an edit link, and a reset link when langHash overrides the key, plus a
	 * reset-all link when several contexts exist. The row then shows the key name and its value.
	 * An override replaces val, so the row shows the text this language actually uses.
	 */
	private String getEditLanguageString( Hashtable langHash, String languageString, String val, String language ) {
		StringBuffer stringTable = new StringBuffer( "" );
		stringTable.append( "<tr><td class=fitlabel><nobr><A HREF=\"<SUB URLADD>&page=com.other.AdminLanguageEditString&language=" + language + "&languageString=" + languageString + "\"><SUB sEdit></A>" );
		if ( langHash.get( languageString ) != null ) {
			stringTable.append( " [ <A HREF=\"<SUB URLADD>&page=com.other.AdminLanguageResetString&language=" + language + "&languageString=" + languageString + "\"><SUB sReset></A>" );
			// Make it easier to disable track specific overrides
			if ( ContextManager.getInstance().hasMultipleContexts() ) {
				stringTable.append( " | <A HREF=\"<SUB URLADD>&page=com.other.AdminLanguageResetString&language=" + language + "&ResetAll=1&languageString=" + languageString + "\" text=\"All Tracks/All languages\"><SUB sResetAll></A>" );
			}
			stringTable.append( " ]" );
			val = ( String ) langHash.get( languageString );
		}
		stringTable.append( " " + languageString + "</nobr></td><td>" );
		// A null val leaves the value cell empty, which also keeps null away from escapeSubs.
		if ( val != null ) {
			// Leave &amp; &Acute; etc in proper format, but html encode rest
			stringTable.append( escapeSubs( val ) );
		}
		stringTable.append( "</td></tr>" );
		return stringTable.toString();
	}

	/**
	 * Escapes only '<' and '>', leaving '&' untouched so entities already in the text still
	 * render. For example, "a<b>&amp;" becomes "a&lt;b&gt;&amp;". val must not be null; the caller
	 * checks this.
	 */
	public static String escapeSubs( String val ) {
		StringBuffer ret = new StringBuffer();
		for ( int c = 0; c < val.length(); c++ ) {
			char ch = val.charAt( c );
			if ( ch == '<' ) {
				ret.append( "&lt;" );
			} else if ( ch == '>' ) {
				ret.append( "&gt;" );
			} else {
				ret.append( ch );
			}
		}
		return ret.toString();
	}

	/**
	 * Entry point for the page. Non-admins get the error page and nothing else runs. Otherwise an
	 * addTranslation request is handled first, so the list built afterwards already contains the
	 * new language.
	 */
	public void process( Request request ) {
		if ( request.mLongTerm.get( "ADMIN" ) == null ) {
			request.mCurrent.put( "page", "com.other.error" );
			request.mCurrent.put( "errorMessage", "<SUB sErrorNoPermission>" );
			return;
		}
		AdminMenu.getAdminSelectMenu( request );

		// Check to see if we're adding a new translation
		if ( request.mCurrent.get( "addTranslation" ) != null ) {
			// Added a new translation so add to list
			String lang = ( String ) request.mCurrent.get( "addTranslation" );
			ContextManager.getInstance();
			Enumeration e = ContextManager.getContextList();
			while ( e.hasMoreElements() ) {
				Integer next = ( Integer ) e.nextElement();
				// Only the current context is changed unless allTracks was submitted, in which
				// case every context that lacks the language gets it.
				if ( next.intValue() != ContextManager.getContextId( request ) && request.mCurrent.get( "allTracks" ) == null ) {
					continue;
				}
				// Each context has its own try block, so a failure in one is reported and the
				// others are still processed.
				try {
					ConfigInfo nextCi = ContextManager.getConfigInfo( next.intValue() );
					DropdownHashtable currentLangs = ( DropdownHashtable ) nextCi.getHashtable( ConfigInfo.LANGUAGES );
					if ( !currentLangs.containsKey( lang ) ) {
						nextCi.addTranslation( lang );
					}
				} catch ( Exception ex ) {
					ExceptionHandler.handleException( ex );
				}
			}
			// Switching to edit with the new key makes the page open the language just added.
			request.mCurrent.remove( "action" );
			request.mCurrent.put( "action", "edit" );
			request.mCurrent.put( "key", lang );

			// Since that lang may not have been in this track right now, need to enable the links
			try {
				// The flag is set in context 0's global properties, saved under ConfigInfo.SERVER
				// and then reloaded, so the stored and in-memory settings agree.
				Properties baseProps = ContextManager.getGlobalProperties( 0 );
				baseProps.put( "enableLanguageLinks", "1" );
				// Update the file in the database
				ContextManager.getConfigInfo( 0 ).updateHashtable( ConfigInfo.SERVER, baseProps );
				// Reload the global properties
				ContextManager.getInstance().setGlobalProperties();
			} catch ( Exception ex ) {
				ExceptionHandler.handleException( ex );
			}
		}

		String hashName = ConfigInfo.LANGUAGES;

		DropdownHashtable dropdown = ( DropdownHashtable ) ContextManager.getConfigInfo( request ).getHashtable( hashName );
		// When no key is requested, the dropdown's first element is opened for editing. Nothing is
		// chosen when firstElement returns null.
		if ( request.mCurrent.get( "key" ) == null && dropdown.firstElement() != null ) {
			// Default to the first sorted element
			request.mCurrent.put( "key", dropdown.firstElement() );
			request.mCurrent.put( "action", "edit" );
		}
		handleSort( request, dropdown, hashName );
		String existing = generateExisting( request, dropdown, hashName, "com.other.AdminLanguage&action=edit", "<SUB sEditLanguage>", false, ContextManager.getContextId( request ) );
		request.mCurrent.put( "existing", existing.toString() );
		request.mCurrent.put( "menu", dropdown.getDropdown( "" ) );
		// Marks the radio button for the current sort order; for example, sort order 2 sets
		// "sort2checked" to " checked".
		int val = dropdown.getSortOrder();
		request.mCurrent.put( "sort" + val + "checked", " checked" );

		// Now check which translations are not available
		StringBuffer availableTranslations = new StringBuffer();
		// Offers each supplied translation that is not yet in this context's list. When all of
		// them are present, AvailableTranslations is not set at all, and the All Tracks checkbox
		// is added only when there is more than one context.
		Enumeration e = ConfigInfo.suppliedHash.keys();
		while ( e.hasMoreElements() ) {
			String next = ( String ) e.nextElement();
			if ( !dropdown.containsKey( next ) ) {
				// If not already in there - offer for selection
				availableTranslations.append( "<option value='" + next + "'>" + ConfigInfo.suppliedHash.get( next ) + "</option>" );
			}
		}

		if ( availableTranslations.length() > 0 ) {
			request.mCurrent.put( "AvailableTranslations", "<p>Disabled Translations: <form method=post action='<SUB URL>'><SUB HIDDENVAR><input type=hidden name=page value=com.other.AdminLanguage><select name=addTranslation>" + availableTranslations.toString() + "</select><br>" + ( ( ContextManager.getContextCount() > 1 ) ? "<input type=checkbox name=allTracks>All Tracks&nbsp;&nbsp;" : "" ) + "<input type=submit value='Add Translation'></form>" );
		}

	}

	/**
	 * Returns the supplied strings for language, stored under STRINGS plus the key, or the base
	 * "lang" strings when none exist. For example, a copied language "French2" with no strings of
	 * its own gets the base set.
	 */
	public static Hashtable getLanguage( ConfigInfo ci, String language ) {
		// First try and find the specific language
		Hashtable hash = ci.getHashtable( ConfigInfo.STRINGS + language );

		if ( hash == null ) {
			// Fall back to the base language strings
			return ci.getHashtable( ConfigInfo.STRINGS + "lang" );
		}
		return hash;
	}

	/**
	 * Command-line tool: for each listed language it starts from the master list in
	 * bugs.orig/lang.cfg and writes latestStrings/<language>-latest.cfg.
	 */
	public static void main( String[] argv ) {
		try {
			String[] languages = new String[] {"chinese", "french", "german", "portuguese", "spanish"};

			// Step 1: Read in master copy of new list (named lang.cfg)
			File f = new File( "bugs.orig", "lang.cfg" );
			DropdownHashtable langHash = new DropdownHashtable();
			// A missing master file leaves langHash empty, so there are no keys to overlay for any
			// language.
			if ( f.exists() ) {
				BufferedReader br = BugManager.getProperBufferedReader( new FileInputStream( f ), false, false );
				langHash = ( DropdownHashtable ) ConfigInfo.decodeCfgInfo( br, langHash );
				br.close();
			}

			String dirName = "latestStrings";
			File dir = new File( dirName );
			if ( !dir.exists() ) {
				boolean result = dir.mkdir();
				if ( result ) {
					System.out.println( "Directory is created: " + dirName + " !" );
				} else {
					System.out.println( "Failed to create directory : " + dirName + " !" );
				}
			}

			// Operate on each language now
			for ( int l = 0; l < languages.length; l++ ) {
				String language = languages[l];

				// Each language works on its own clone, so overlays from one language do not leak
				// into the next.
				DropdownHashtable langCopy = ( DropdownHashtable ) langHash.clone();
				// Do we have a record of this language
				File fNext = new File( "bugs.orig", language + ".cfg" );
				DropdownHashtable fileHash = new DropdownHashtable();
				if ( fNext.exists() ) {
					BufferedReader brNext = BugManager.getProperBufferedReader( new FileInputStream( fNext ), false, false );
					fileHash = ( DropdownHashtable ) ConfigInfo.decodeCfgInfo( brNext, fileHash );
					brNext.close();
				}
				// Overlay this language's strings on the keys of the master copy
				new File( dirName, language + "-latest" );
				// Only keys in the master's load order are visited. A key that exists only in the
				// language file is dropped, and a master key the language lacks keeps the master
				// text.
				Enumeration e = langCopy.getLoadOrder().elements();
				while ( e.hasMoreElements() ) {
					String key = ( String ) e.nextElement();
					if ( fileHash.get( key ) != null ) {
						// Even if master copy has diff string - we replate with our current language
						// Since this is the latest version with keys that're still in master
						langCopy.put( key, fileHash.get( key ) );
					}
				}
				byte[] byteArray = AttachmentDescriptor.getByteArray( ConfigInfo.getHashBuffer( langCopy, ",", false ), true, ',' );

				DataOutputStream dos = new DataOutputStream( new FileOutputStream( new File(dirName, language + "-latest.cfg" ) ) );
				// On a write error the stream is closed before the exception is rethrown to the
				// outer handler, which prints it and stops processing the remaining languages.
				try {
					dos.write( byteArray );
				} catch ( IOException ex ) {
					dos.close();
					throw ( ex );
				}
				dos.close();
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
}
