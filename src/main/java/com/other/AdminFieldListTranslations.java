/*
 * Handles the admin page for one field's per-language names and list values, picking the field by
 * the request's "key" value. When the action is "add" it rebuilds the field's translations from
 * the "name-" and "list-" inputs for each configured language and stores the field. It then builds
 * an HTML table with one name input per language and, for list fields, a textarea of items, and
 * puts it in "translatedLists". Rendering runs after saving, so the form shows the values just
 * stored.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
		Sets up the form for updating list field translations and,
		when the action is "add", stores the submitted translations.
*/
public class AdminFieldListTranslations implements Action {
	public void process(Request r) {

		// Requests with no ADMIN entry in long-term storage get the error page and nothing else.
		if (r.mLongTerm.get("ADMIN") == null) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.getAdminSelectMenu(r);
		ContextManager.getConfigInfo(r);

		BugManager bm = ContextManager.getBugManager(r);
		UserField uf = bm.getField((String) r.mCurrent.get("key"));

		DropdownHashtable dhLanguages =
			(DropdownHashtable) ContextManager.getConfigInfo(r).getHashtable(
				ConfigInfo.LANGUAGES);

		String action = r.getAttribute("action");

		if (action.equals("add")) { //update
			// Saving replaces the whole translation map, so a language with no submitted list
			// loses any earlier translated list.
			uf.mTranslations = new Hashtable();
			Hashtable nameTranslations = new Hashtable();

			Enumeration e = dhLanguages.keys();
			while (e.hasMoreElements()) {
				String lang = (String) e.nextElement();

				String nameString = (String) r.mCurrent.get("name-" + lang);
				if (nameString == null)
					nameString = uf.mName;
				nameTranslations.put(lang, nameString);

				String listString = (String) r.mCurrent.get("list-" + lang);
				if (listString != null) {

					DropdownHashtable dhLang = new DropdownHashtable();
					//need to copy the sort order over.
					dhLang.setSortOrder(
						((DropdownHashtable) uf.mList).getSortOrder());
					// Each line becomes one entry keyed and valued by itself, and runs of CR and
					// LF are treated as one break, so "Red\r\n\r\nBlue" gives just Red and Blue.
					StringTokenizer toke =
						new StringTokenizer(listString, "\r\n");
					while (toke.hasMoreElements()) {
						String item = (String) toke.nextElement();
						dhLang.put(item, item);
					}

					// The current language's list replaces the field's main list instead of being
					// kept as a translation.
					if (ConfigInfo.getLanguage(r).equals(lang)) {
						uf.mList = dhLang;
					} else
						uf.mTranslations.put(lang, dhLang);
				}
			}

			// Name translations share the map with the per-language lists under this reserved key.
			uf.mTranslations.put("NameTranslations", nameTranslations);

			try {
				bm.mFldStorageHelper.storeFld(uf);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			r.mCurrent.put("errorMessage", "<b>Changes Saved</b>");
		}

		StringBuffer ret =
			new StringBuffer("<table cellspacing=10 cellpadding=0><tr>");

		Hashtable nameTranslations = null;
		if (uf.mTranslations != null) {
			nameTranslations = (Hashtable) uf.mTranslations.get("NameTranslations");
		}

		Enumeration e = dhLanguages.keys();
		while (e.hasMoreElements()) {
			String lang = (String) e.nextElement();

			String sName = "";
			if (ConfigInfo.getLanguage(r).equals(lang)) {
				sName = uf.mName;
			} else
				if (nameTranslations != null) {
					sName = (String) nameTranslations.get(lang);
				}

			ret.append(
				"<td align=center>"
					+ lang
					+ "<br><input name=\"name-"
					+ lang
					+ "\" value=\""
					+ escapeHtml(sName)
					+ "\"><br>");

			if (uf.mType == UserField.LIST_TYPE) {
				// The textarea has 40 rows, or the list size plus five once the list is longer, so
				// 50 items give 55 rows.
				int rows = 40;
				if (uf.mList.size() > rows) {
					rows = uf.mList.size() + 5;
				}

				ret.append(
					"<textarea name=\"list-"
						+ lang
						+ "\" cols=80 rows="
						+ rows
						+ " onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" >");

				// getTranslationHash reads this map for translated fields, so it must exist first.
				if (uf.mTranslations == null) {
					uf.mTranslations = new Hashtable();
				}

				DropdownHashtable hLang = getTranslationHash(uf, lang);
				if (hLang != null) {
					// Items are written in load order, one per line, which is the format the save
					// step splits.
					Enumeration e2 = hLang.getLoadOrder().elements();
					while (e2.hasMoreElements()) {
						String trans = (String) e2.nextElement();
						ret.append(escapeHtml(trans) + "\r\n");
					}
				}
				ret.append("</textarea>");
			}

			ret.append("</td>");
		}
		ret.append("</tr></table>");
		r.mCurrent.put("translatedLists", ret.toString());
	}

	public static DropdownHashtable getTranslationHash(
		UserField uf,
		String lang) {
		// Untranslated fields return null, so their textareas stay empty.
		if (!uf.mTranslated)
			return null;

		DropdownHashtable h =
			(DropdownHashtable) uf.mTranslations.get(lang);
		// For the default language the main list is used instead of any stored translation.
		if (ConfigInfo.getLanguage(null).equals(lang))
			h = (DropdownHashtable) uf.mList;

		return h;
	}

	// escapes text placed into attribute values and textarea content
	private static String escapeHtml(String s) {
		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Each of the five characters maps to its entity, so a"b becomes a&quot;b.
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

}
