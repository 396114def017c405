/*
 * Serves the admin page that configures anonymous bug entry and query. Requests without ADMIN in
 * their long-term values get the error page. Admin requests load the anonymous settings table from
 * the configuration, apply and save any submitted form values, and fill pParams.mCurrent so the
 * page can render checkboxes, menus and lists. process calls populateSettings on the same table
 * whether or not a submit happened, so a just-saved change shows at once.
 */
package com.other;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminAnonEntry implements Action {

	/**
	 * Turns the stored table into template values. Flags become "CHECKED" or empty strings, and
	 * space-separated lists become Vectors. Per-field attributes collect in one anonAttr table,
	 * which is published only after every source below has written to it.
	 */
	public static void populateSettings(Request pParams, Hashtable anon) {
		Hashtable anonAttr = new Hashtable();
		if (anon.get("ENABLEBUGENTRY") != null)
			pParams.mCurrent.put("mEnableBugEntryChecked", "CHECKED");
		else
			pParams.mCurrent.put("mEnableBugEntryChecked", "");

		if (anon.get("redirect") != null)
			pParams.mCurrent.put("redirect", anon.get("redirect"));

		if (anon.get("entrypassword") != null)
			pParams.mCurrent.put("entrypassword", anon.get("entrypassword"));

		if (anon.get("ENABLEBUGQUERY") != null)
			pParams.mCurrent.put("mEnableBugQueryChecked", "CHECKED");
		else
			pParams.mCurrent.put("mEnableBugQueryChecked", "");

		if (anon.get("DISABLECOLORCODES") != null)
			pParams.mCurrent.put("mDisableColorCodesChecked", "CHECKED");
		else
			pParams.mCurrent.put("mDisableColorCodesChecked", "");

		// The stored value names the chosen restriction, so a value such as abc marks abcChecked.
		// With no value, the email-address option is marked by default.
		if (anon.get("QUERYRESTRICTION") != null)
			pParams.mCurrent.put(anon.get("QUERYRESTRICTION")
					+ "Checked", "CHECKED");
		else
			pParams.mCurrent.put("emailAddressOnlyChecked",
					"CHECKED");

		// Only the exact string "1" turns this option on. Any other stored value leaves it
		// unchecked.
		if ("1".equals(anon.get("QUERYSHOWDETAILHISTORY")))
			pParams.mCurrent.put("QUERYSHOWDETAILHISTORYCHECKED", "CHECKED");
		else
			pParams.mCurrent.put("QUERYSHOWDETAILHISTORYCHECKED", "");

		// A value such as "a b " yields the Vector [a, b]. Runs of spaces and a trailing space
		// produce no empty tokens.
		if (anon.get("MANDATORYLIST") != null) {
			String tmpString = anon.get("MANDATORYLIST").toString();
			Vector anonMMenu = new Vector();
			StringTokenizer _tokens = new StringTokenizer(tmpString, " ");
			while (_tokens.hasMoreTokens()) {
				anonMMenu.addElement(_tokens.nextToken());
			}
			pParams.mCurrent.put("anonMMenu", anonMMenu);
		}

		if (anon.get("RESULTSETLIST") != null) {
			String tmpString = anon.get("RESULTSETLIST").toString();
			Vector anonRMenu = new Vector();
			StringTokenizer _tokens = new StringTokenizer(tmpString, " ");
			while (_tokens.hasMoreTokens()) {
				anonRMenu.addElement(_tokens.nextToken());
			}
			pParams.mCurrent.put("anonRMenu", anonRMenu);
		}
		if (anon.get("MAXSUBJECTLENGTH") != null) {
			String maxlength = "ml-R"
					+ String.valueOf(MainMenu.SUBJECT);
			anonAttr.put(maxlength, (String) anon.get("MAXSUBJECTLENGTH"));
		}
		if (anon.get("MAXDESCLENGTH") != null) {
			String maxlength = "ml-R"
					+ String.valueOf(MainMenu.DESCRIPTION);
			anonAttr.put(maxlength, (String) anon.get("MAXDESCLENGTH"));
		}

		// Uses the default whitespace delimiters, so "3 7" adds RowCheckR3=3 and RowCheckR7=7.
		if (anon.get("RowRESULTSETLIST") != null) {
			String rowRSL = anon.get("RowRESULTSETLIST").toString();
			StringTokenizer toks = new StringTokenizer(rowRSL);
			while (toks.hasMoreElements()) {
				String rToken = toks.nextElement().toString();
				anonAttr.put("RowCheckR" + rToken, rToken);
			}
		}

		// Only the key's presence matters. It marks every row number from 1 to 200, giving
		// WrapCheckR1=1 through WrapCheckR200=200.
		if (anon.get("WRAP") != null) {
			for (int i = 1; i <= 200; i++) {
				anonAttr.put("WrapCheckR" + i, "" + i);
			}
		}

		ConfigInfo cInfo = ContextManager.getConfigInfo(pParams);
		Vector selVal = new Vector();
		// A PROJECTLENGTH of "2" collects PROJECTLIST0 and PROJECTLIST1. A missing or non-numeric
		// length makes parseInt throw, which the empty catch absorbs, so the dropdown is built
		// with nothing selected.
		try {
			int len = Integer.parseInt((String) anon.get("PROJECTLENGTH"));
			for (int j = 0; j < len; j++) {
				Object proj = anon.get("PROJECTLIST" + j);
				selVal.addElement(proj);
			}
		} catch (Exception err) {
		}
		pParams.mCurrent.put("mProjectQueryList", cInfo.getDropdown(pParams,
				ConfigInfo.PROJECT, null, selVal, null, true));

		if (anon.get("RESULTSETLIST") != null) {
			String tmpString = anon.get("RESULTSETLIST").toString();
			Vector anonRMenu = new Vector();
			StringTokenizer _tokens = new StringTokenizer(tmpString, " ");
			while (_tokens.hasMoreTokens()) {
				anonRMenu.addElement(_tokens.nextToken());
			}
			pParams.mCurrent.put("anonRMenu", anonRMenu);
		}

		// Tokens take the form key=value and split at the first '='. A later key replaces any
		// earlier entry, such as an ml-R or RowCheckR key, because Hashtable.put overwrites. A
		// token without '=' makes substring throw, which ends this method.
		if (anon.get("ATTRIBUTES") != null) {
			String tmpString = anon.get("ATTRIBUTES").toString();
			StringTokenizer _tokens = new StringTokenizer(tmpString, " ");
			while (_tokens.hasMoreElements()) {
				String val = _tokens.nextToken();
				int len = val.indexOf("=");
				anonAttr.put(val.substring(0, len), val.substring(len + 1));
			}
		}

		// Published only here, after every write above, so the page sees the fully merged
		// attribute table.
		pParams.mCurrent.put("anonAttr", anonAttr);

		if (anon.get("COLUMNORDER") != null) {
			String tmpString = anon.get("COLUMNORDER").toString();
			Vector anonC = new Vector();
			StringTokenizer _tokens = new StringTokenizer(tmpString, " ");
			while (_tokens.hasMoreTokens()) {
				anonC.addElement(_tokens.nextToken());
			}
			pParams.mCurrent.put("anonColumnOrder", anonC);
		}

		if (anon.get("DETAILLIST") != null) {
			String tmpString = anon.get("DETAILLIST").toString();
			Vector anonDMenu = new Vector();
			StringTokenizer _tokens = new StringTokenizer(tmpString, " ");
			while (_tokens.hasMoreTokens()) {
				anonDMenu.addElement(_tokens.nextToken());
			}
			pParams.mCurrent.put("anonDMenu", anonDMenu);
		}
	}

	public void process(Request pParams) {
		try {
			// Only sessions whose long-term values hold ADMIN reach the editor. Others are sent to
			// the error page with the no-permission message.
			if (pParams.mLongTerm.get("ADMIN") == null) {
				pParams.mCurrent
						.put("page", "com.other.error");
				pParams.mCurrent.put("errorMessage",
						"<SUB sErrorNoPermission>");
			} else {
				AdminMenu.getAdminSelectMenu(pParams);
				ConfigInfo cinfo = ContextManager.getConfigInfo(pParams);
				Hashtable anon = cinfo.getHashtable(ConfigInfo.ANON);
				// On submit, the table is changed in place and then persisted. Only
				// ENABLEBUGENTRY, redirect, entrypassword, MANDATORYLIST and ENTRYADDRESSLIST are
				// touched, so every other key keeps its stored value. redirect and entrypassword
				// are overwritten only when sent and are never cleared.
				if (pParams.mCurrent.get("Submit") != null) {
					if (pParams.mCurrent.get("mEnableBugEntry") != null)
						anon.put("ENABLEBUGENTRY", "1");
					else
						anon.remove("ENABLEBUGENTRY");

					if (pParams.mCurrent.get("redirect") != null)
						anon.put("redirect", pParams.mCurrent.get("redirect"));

					if (pParams.mCurrent.get("entrypassword") != null)
						anon.put("entrypassword", pParams.mCurrent
								.get("entrypassword"));

					// code for mandatory fields.
					Hashtable hashtable = EditColumn.getAttributeSets(
							pParams, false, "M");
					Vector checkedValues = (Vector) hashtable
							.get("checkedVector");

					// Each checked field is followed by a space, so fields a and b are stored as
					// "a b ". populateSettings tokenizes this back into a Vector.
					StringBuffer tmpList = new StringBuffer();
					for (int j = 0; j < checkedValues.size(); j++) {
						tmpList.append(checkedValues.elementAt(j).toString()
								+ " ");
					}

					anon.put("MANDATORYLIST", tmpList.toString());

					
					String address = pParams.getAttribute("mNotifyList");
					String finalAddress = new String();
					String addr = new String();

					 // Splits the textarea into lines, dropping '\r', and joins the non-blank
					 // trimmed lines with commas. The last character also ends a line, so it is
					 // appended in the else branch unless it is '\n'. For example,
					 // "a@x\r\n\r\nb@y" gives "a@x,b@y"; the blank line trims to empty and is
					 // skipped.
					 for (int i=0; i < address.length(); i++) {
            char ch = address.charAt(i);
            if (ch != '\n' && i != address.length()-1)
            {
              if (ch != '\r')
                    addr += ch;
            }
            else
            {
              if (ch != '\n')
                addr += ch;
              addr = addr.trim();
              if(addr.length() > 0)
              {
                if (finalAddress.length() > 0)
                  finalAddress += ',';
                finalAddress += addr;
              }
              addr = new String();          
            }
					 }

					anon.put("ENTRYADDRESSLIST", finalAddress);

					// Persists the edited table so later requests read the new settings.
					ContextManager.getConfigInfo(pParams).updateHashtable(
							ConfigInfo.ANON, anon);
				}
				// Runs after the save so the form shows the updated values. It also runs on a
				// plain page view.
				populateSettings(pParams, anon);
				EditColumn.setupColumnTables(pParams, false, false, "M");

				pParams.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug
						.getNotifyList(pParams, "<SUB notifyUserList>", "", "",
								true));


				String hashed = "";
				if(anon.get("ENTRYADDRESSLIST") != null)
					hashed = (String)anon.get("ENTRYADDRESSLIST");

				// Reverses the stored comma join for display in the textarea. Semicolons are split
				// too, so "a@x;b@y,c@z" shows as three lines.
				String entryPermanentNotify = hashed.replace(',','\n').replace(';','\n'); 

				pParams.mCurrent.put("notifyUserList", entryPermanentNotify);

				// Tells the page to open its settings sub-tab when it loads.
				pParams.mCurrent
						.put(
								"FBTONLOAD",
								"function fbtOnLoad() \n{ \n  selectSubTab('settings'); \n} \n");
			}
		} catch (Exception e) {
			// Any failure, including one thrown from populateSettings, is logged and reported with
			// a generic message instead of propagating.
			ExceptionHandler.handleException(e);
			pParams.mCurrent.put("errorMessage", "Error Editing Properties");
		}
	}

}
