/*
 * Edits the values of a dropdown config category and their translations for every configured
 * language. On action "add" the category table is cleared and rebuilt from one textarea per
 * language. English lines become the category's key/value entries, with priority keys taken row by
 * row from a separate list-val area. Lines in other languages become per-language translation
 * tables, and the category title is renamed per language. The result is stored and the form is
 * redrawn as HTML textareas. The static helpers later map a stored value to a user's language by
 * its position in the English load order.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads category, action, name-<lang>, list-<lang> and list-val from the request and returns the
 * generated form as "translatedLists".
 */
public class AdminDefaultTranslations implements Action {

	@Override
	public void process(Request r) {

		if (r.mLongTerm.get ("ADMIN") != null) {
			AdminMenu.getAdminSelectMenu (r);

			ConfigInfo ci = ContextManager.getConfigInfo (r);
			ContextManager.getBugManager (r);

			String category = (String)r.mCurrent.get ("category");
			// The category parameter selects which config table is edited and which language
			// string key holds the category title.
			DropdownHashtable categoryHash = (DropdownHashtable)ci.getHashtable(category);
			String categoryString;
			if (ConfigInfo.PROJECT.equals (category)) {
				categoryString = "sColumnProject";					// project
			} else if (ConfigInfo.PRIORITY.equals (category)) {
				categoryString = "sColumnPriority";					// priority
			} else {
				// Categories other than project and priority build their title key from AdminOne's
				// display-name table.
				categoryString = "sColumn" + AdminOne.mDisplayNames.get (category) + "";
			}

			DropdownHashtable dhLanguages = (DropdownHashtable)ContextManager.getConfigInfo (r).getHashtable(ConfigInfo.LANGUAGES);

			String action = r.getAttribute("action");
			if (action.equals ("add")) {
				Enumeration e;

				new Hashtable();
				// Both the entries and the load order are cleared, so any value left out of the
				// submitted English list is dropped rather than kept.
				categoryHash.clear();
				categoryHash.clearLoadOrder();

				for (e = dhLanguages.keys(); e.hasMoreElements() ;) {
					String lang = (String) e.nextElement ();

					// name-<lang> carries the category's title in that language; an empty field
					// leaves the title string unchanged.
					String nameString = (String)r.mCurrent.get("name-"+lang);
					if (nameString != null && nameString.length () > 0) {
						String languageString = "";
						if (ConfigInfo.PRIORITY.equals (category)) {
							// Only priority, status, area, environment and project have a title
							// entry; other categories keep an empty languageString and skip the
							// rename.
							languageString = (String)MainMenu.mTitleTable.get(MainMenu.PRIORITY);
						} else if (ConfigInfo.STATUS.equals (category)) {
							languageString = (String)MainMenu.mTitleTable.get(MainMenu.STATUS);
						} else if (ConfigInfo.AREA.equals (category)) {
							languageString = (String)MainMenu.mTitleTable.get(MainMenu.AREA);
						} else if (ConfigInfo.ENV.equals (category)) {
							languageString = (String)MainMenu.mTitleTable.get(MainMenu.ENVIRONMENT);
						} else if (ConfigInfo.PROJECT.equals (category)) {
							languageString = (String)MainMenu.mTitleTable.get(MainMenu.PROJECT);
						}

						if (languageString.length () > 0) {
							try {
								// The "<SUB " prefix and ">" are stripped to leave the bare string
								// key; for example "<SUB sColumnArea>" becomes "sColumnArea".
								languageString = Util.replaceString (languageString, "<SUB ", "");
								languageString = Util.replaceString (languageString, ">", "");
								AdminLanguageChangeString.changeString (r, ci, lang, languageString, nameString, false, false);
							} catch (Exception ex) {
								ExceptionHandler.handleException(ex);
							}
						}
					}

					// special processing of priority list
					
					Vector priVals = null;
					// For priority the keys come from the separate list-val area, matched row by
					// row; rows beyond the end of list-val have no priority number and are skipped.
					if (ConfigInfo.PRIORITY.equals (category)) {
						// The same list-val text is parsed again on each language pass, so priVals
						// is identical every time.
						priVals = new Vector();
						String valString = (String)r.mCurrent.get("list-val");
						// StringTokenizer treats runs of \r and \n as one delimiter, so blank
						// lines are skipped and never take a row.
						StringTokenizer toke = new StringTokenizer(valString, "\r\n");
						while (toke.hasMoreElements()) {
							String item = (String)toke.nextElement();
							priVals.addElement(item);
						}
					}

					String listString = (String)r.mCurrent.get("list-"+lang);
					if (listString != null) {
						DropdownHashtable dhLang = new DropdownHashtable();
						dhLang.setSortOrder(categoryHash.getSortOrder());
						StringTokenizer toke = new StringTokenizer (listString, "\r\n");
						int row = 0;
						while (toke.hasMoreElements ()) {
							String next = (String)toke.nextElement ();

							// The key is normally the line itself; for priority it is the list-val
							// entry in the same row, so with list-val "1","2" and English lines
							// "High","Low" the table becomes 1→High and 2→Low, and a third English
							// line is dropped by the break.
							String key = next;
							if (priVals != null) {
								if (row >= priVals.size()) {
									break;
								}
								key = (String)priVals.elementAt(row);
							}

							row++;

							// English fills the main table, while other languages store each line
							// as its own key and value, so a translation is matched only by its
							// position in load order.
							if (ConfigInfo.englishKey.equals(lang)) {
								categoryHash.put(key, next);
							} else {
								dhLang.put(next, next);
							}
						}

						// A translation table is attached only for a non-English language that
						// supplied at least one line.
						if (!ConfigInfo.englishKey.equals(lang) && dhLang.size() > 0) {
							categoryHash.setTranslation(lang, dhLang);
						}
					}
				}

				try {
					// "Changes Saved" is shown even when storing fails, because the exception is
					// only passed to the handler.
					ci.storeCfg(category, categoryHash, ',');
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
				r.mCurrent.put("errorMessage", "<b>Changes Saved</b>");
			}

			StringBuffer ret = new StringBuffer("<table cellspacing=10 cellpadding=0><tr>");

			// Textareas are at least 20 rows high and grow to the entry count plus 5 above that;
			// for example, 30 entries give 35 rows.
			int rows = 20;
			if (categoryHash.size() > rows) {
				rows = categoryHash.size() + 5;
			}

			if (ConfigInfo.PRIORITY.equals (category)) {
				// For priority an extra narrow column lists the keys in load order, aligned row by
				// row with the English values beside it.
				ret.append("<td>&nbsp;<br>&nbsp;<br><textarea name=\"list-val\" cols=3 rows=" + rows + " onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" >");
				for (Enumeration e = categoryHash.getLoadOrder().elements(); e.hasMoreElements();) {
					String trans = (String)e.nextElement();
					ret.append(trans + "\r\n");
				}				
				ret.append("</textarea></td>");
			}

			int index = 1;
			for (Enumeration e = dhLanguages.keys() ; e.hasMoreElements() ;) {
				String lang = (String)e.nextElement();

				Hashtable strings = AdminLanguage.getLanguage(ci, lang);
				// The title field is prefilled from that language's strings and left empty if the
				// key is missing.
				String sName = (strings.get(categoryString) == null) ? "" : (String)strings.get(categoryString);

				ret.append ("<td align=center>" + lang + "<br><input name=\"name-" + lang + "\" value=\"" + sName + "\"><br>");

				ret.append ("<textarea name=\"list-" + lang + "\" cols=80 rows=" + rows + " onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" >");
				if (lang.equals (ConfigInfo.englishKey)) {
					for (Enumeration e2 = categoryHash.getLoadOrder().elements(); e2.hasMoreElements();) {
						String trans = (String)e2.nextElement();
						// English rows show each key's value in load order, which is the same
						// order as the list-val column.
						ret.append((String)categoryHash.get(trans) + "\r\n");
					}
				} else {
					if (categoryHash.getTranslations() != null) {
						DropdownHashtable dhTrans = (DropdownHashtable)categoryHash.getTranslations().get(lang);
						if (dhTrans != null) {
							for (Enumeration e2 = dhTrans.getLoadOrder().elements(); e2.hasMoreElements();) {
								String trans = (String)e2.nextElement();
								// Translation tables hold the text as their keys, so their load
								// order is listed directly.
								ret.append(trans + "\r\n");
							}
						}
					}
				}

				ret.append("</textarea>");
				ret.append("</td>");
				index++;
			}
			ret.append("</tr></table>");

			r.mCurrent.put("translatedLists", ret.toString());
		} else {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
		}
	}

	/**
	 * helper function to get the translation of a value
	 *
	 * @param	req	the Request object
	 * @param	category the category of the value
	 * @param	value	the default value
	 * @return	String	the translated value
	 */
	public static String getDefaultValueTranslation (Request req, String category, String value) {
		// Without a request there is no profile, and the value comes back unchanged.
		UserProfile up = null;
		if (req != null) {
			up = (UserProfile) req.mLongTerm.get("userProfile");
		}

		return getDefaultValueTranslation(up, category, value);
	}

	/**
	 * helper function to get the translation of a value
	 *
	 * @param	up the UserProfile
	 * @param	category the category of the value
	 * @param	value	the default value
	 * @return	String	the translated value
	 */
	public static String getDefaultValueTranslation (UserProfile up, String category, String value) {

		// With a null profile nothing is looked up and the value is returned as given.
		if (up != null) {
			ConfigInfo ci = ContextManager.getConfigInfo(up.mContextId);

			DropdownHashtable categoryHash = (DropdownHashtable)ci.getHashtable(category);
			// Translation is attempted only when the user's language differs from the default
			// language and the category has translations at all.
			if (!ConfigInfo.getLanguage(null).equals(up.mLanguage) && categoryHash.getTranslations() != null) {
				DropdownHashtable dhTrans = categoryHash.getTranslation(up.mLanguage);
				if (dhTrans != null) {
					// The value's position in the category load order picks the translated entry;
					// for priority a value such as "2 - High" falls back to the text before the
					// first "-", trimmed, giving "2".
					int index = categoryHash.getLoadOrder().indexOf(value);
					if (index < 0 && ConfigInfo.PRIORITY.equals (category)) {
						String[] s = value.split("-");
						index = categoryHash.getLoadOrder().indexOf(s[0].trim());
					}
					if (index >= 0) {
						// The translated entry is used only if the translation has at least
						// index+1 entries; for example, index 3 needs size 4, and otherwise the
						// value stays as it is.
						if (dhTrans.size() >= index + 1) {
							value = (String)dhTrans.getLoadOrder().elementAt(index);
						}
					}
				} else {
					// A missing table for the user's language is only logged, and the untranslated
					// value is returned.
					ExceptionHandler.addMessage(up.mLanguage + ": Translation missing for - " + category);
				}
			} else if (ConfigInfo.PRIORITY.equals (category)) {
				// In the default language a priority value is treated as a key and replaced by its
				// text, for example "2" by "High"; an unknown key is returned as is.
				String transValue = (String)categoryHash.get(value);
				if (transValue != null) {
					value = transValue;
				}
			}			
		}

		return value;
	}
}
