/*
 * Manages the admin-defined layout of bug form fields and renders that layout. The layout is
 * stored in the FIELDORDER configuration table. Its keys are SECTIONn, TABn, BLANKn, CB and
 * numeric field ids, plus the NUMSECTIONS, NUMTABS and NUMBLANKS counters used to name new
 * entries. process handles the admin page's add, delete, move, reorder, restore and reset requests
 * and saves each change through ConfigInfo.updateHashtable, then lists the entries with
 * generateExisting. getFieldOrder walks the same table in its key order to build the form markup,
 * passing one FieldOrderStruct through getSection, getTab, getDefaultField and getCustomField;
 * these share its open-table, column and empty-section state and close open markup through
 * closeOpenElementsInFos.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Bug Field Order Display Logic
 */
public class AdminFieldOrder extends GenericAdmin implements Action
{
	/**
	 * Static, so it is shared by every caller. getFieldOrder replaces it with an empty table
	 * before its loop, getDefaultField and getCustomField add field ids mapped to editor names
	 * while rendering, and the collected values are turned into the rtfDefaultFields script after
	 * the loop.
	 */
	public static Hashtable rtfFields;

	/**
	 * Appends a new section entry at the next free number and saves the table. When NUMSECTIONS is
	 * absent, the counter is first rebuilt from the highest existing SECTIONn key, so the new name
	 * does not repeat an existing one. Example: NUMSECTIONS "4" gives SECTION5, and the counter
	 * becomes "5". Any failure, including a non-numeric counter, goes to ExceptionHandler before
	 * the save is reached.
	 */
	public static void addSection(ConfigInfo ci, DropdownHashtable dh_fieldOrder, String section)
	{
		try
		{
			if (dh_fieldOrder.get("NUMSECTIONS") == null)
				AdminFieldOrder.regenerateCounter(dh_fieldOrder, "NUMSECTIONS", "SECTION");

			int count = Integer.parseInt((String) dh_fieldOrder.get("NUMSECTIONS"));

			// The pre-increment makes the new key and the saved counter use the same value.
			dh_fieldOrder.put("SECTION" + ++count, section);

			dh_fieldOrder.put("NUMSECTIONS", "" + count);

			ci.updateHashtable(ConfigInfo.FIELDORDER, dh_fieldOrder);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Entry point for the admin field order page. Requests without ADMIN in mLongTerm are sent to
	 * the error page. Otherwise it applies one structural action (move, reorder, or any other
	 * action through the inherited handleSort), then at most one add, restore or reset, and always
	 * ends by putting the current listing under existing.
	 */
	public void process(Request r)
	{
		if (r.mLongTerm.get("ADMIN") == null)
		{
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		AdminMenu.getAdminSelectMenu(r);
		String action = r.getAttribute("action");
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		BugManager bm = ContextManager.getBugManager(r);
		Hashtable h_fieldOrder = ci.getHashtable(ConfigInfo.FIELDORDER);
		DropdownHashtable dh_fieldOrder = (DropdownHashtable) h_fieldOrder;

		// The hide-hidden preference is kept in mLongTerm, so it lasts beyond this request; when
		// the key is absent, hidden fields are shown.
		boolean showHidden = (r.mLongTerm.get("fieldOrderHideHidden") == null);
		// An add request that carries showHidden flips the preference instead of only reading it.
		if ("add".equals(action) && (r.mCurrent.get("showHidden") != null))
		{
			if (showHidden)
			{
				r.mLongTerm.put("fieldOrderHideHidden", "1");
				showHidden = false;
			}
			else
			{
				r.mLongTerm.remove("fieldOrderHideHidden");
				showHidden = true;
			}
		}

		// The button label offers the opposite of the current state, and the colour legend for
		// hidden rows is filled only when hidden rows are listed.
		String showHiddenButton = "<SUB sFieldOrderHideHidden>";
		if (showHidden)
		{
			r.mCurrent.put("fieldOrderLegend1", "<tr><td bgcolor=#9090C0 style=\"border:solid 1px black\"><b>Hidden Default Field</b></td></tr>");
			r.mCurrent.put("fieldOrderLegend2", "<tr><td bgcolor=#70A070 style=\"border:solid 1px black\"><b>Hidden Custom Field</b></td></tr>");
		}
		else
		{
			showHiddenButton = "<SUB sFieldOrderShowHidden>";
			r.mCurrent.put("fieldOrderLegend1", "");
			r.mCurrent.put("fieldOrderLegend2", "");
		}
		r.mCurrent.put("showHiddenButton", showHiddenButton);
		// Top and bottom moves use the section moves of DropdownHashtable, and the counter keys
		// are then passed through moveNumsToTop.
		if ("movetop".equals(action))
		{
			moveupSection(r, h_fieldOrder, ConfigInfo.FIELDORDER);
			moveNumsToTop(dh_fieldOrder);
		}
		else if ("movebottom".equals(action))
		{
			movedownSection(r, h_fieldOrder, ConfigInfo.FIELDORDER);
			moveNumsToTop(dh_fieldOrder);
		}
		else if ("moveup".equals(action))
		{
			moveupNoHidden(r, h_fieldOrder, ConfigInfo.FIELDORDER, showHidden);
		}
		else if ("movedown".equals(action))
		{
			movedownNoHidden(r, h_fieldOrder, ConfigInfo.FIELDORDER, showHidden);
		}
		else if ("reorder".equals(action))
		{
			// THELIST[] holds row ids in the posted order. generateExisting sets each row id to
			// its field order key inside the THELIST tbody, so the posted values are field order
			// keys.
			String[] vals = r.getAttributes("THELIST[]");
			dh_fieldOrder.reorder(vals);
			try
			{
				ContextManager.getConfigInfo(r).updateHashtable(ConfigInfo.FIELDORDER, dh_fieldOrder);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

			r.mCurrent.put("page", "com.other.error");
		}
		else
		{
			// A first, unconfirmed delete stores the entry's display name under CD-fieldname and
			// logs the deletion. Blank entries have no name of their own, so the blank label
			// placeholder is used; the row itself is handled by handleSort.
			if (action.equals("delete") && (r.mCurrent.get("confirmed-delete") == null))
			{
				String key = r.getAttribute("key");
				String name = "<SUB sBlankField>";
				// indexOf != 0 means the key does not start with BLANK.
				if (key.indexOf("BLANK") != 0)
					name = h_fieldOrder.get(key) + "";
				r.mLongTerm.put("CD-fieldname", name);
				AdminLogger.addMessage(r, "fieldOrder", "Field Order -  [" + key + "] deleted");
			}
			handleSort(r, h_fieldOrder, ConfigInfo.FIELDORDER);
			// Runs after whatever handleSort changed, for every action that reaches this branch.
			moveNumsToTop(dh_fieldOrder);
		}
		try
		{
			// One add request can create both a section and a tab; each is added only when its
			// title is not blank.
			if ("add".equals(action) && (r.mCurrent.get("add") != null))
			{
				String section = (String) r.mCurrent.get("title");
				String tabTitle = r.getAttribute("tabTitle");
				if ((section != null) && !section.trim().equals(""))
				{
					addSection(ci, dh_fieldOrder, section);
					AdminLogger.addMessage(r, "fieldOrder", "Field Order edited - added section [" + section + "]");
				}
				if (tabTitle.trim().length() > 0)
				{
					try
					{
						// Uses the same counter scheme as addSection, but for TABn keys: NUMTABS
						// "2" adds TAB3 and stores "3".
						if (dh_fieldOrder.get("NUMTABS") == null)
							AdminFieldOrder.regenerateCounter(dh_fieldOrder, "NUMTABS", "TAB");

						int count = Integer.parseInt((String) h_fieldOrder.get("NUMTABS"));

						dh_fieldOrder.put("TAB" + ++count, tabTitle);

						dh_fieldOrder.put("NUMTABS", "" + count);

						ci.updateHashtable(ConfigInfo.FIELDORDER, dh_fieldOrder);
						AdminLogger.addMessage(r, "fieldOrder", "Field Order edited - added tab [" + tabTitle + "]");
					}
					catch (Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
			}
			else if ("add".equals(action) && (r.mCurrent.get("blank") != null))
			{
				// addBlank fetches the table from ConfigInfo itself rather than using
				// dh_fieldOrder.
				addBlank(r);
				AdminLogger.addMessage(r, "fieldOrder", "Field Order edited - added blank field");
			}
			else if ("add".equals(action) && (r.mCurrent.get("restore") != null))
			{
				// Restore fills in only the four default sections that are missing. Existing
				// sections keep their current titles, and nothing else in the table changes.
				if (h_fieldOrder.get("SECTION1") == null)
					h_fieldOrder.put("SECTION1", "<SUB sInfoTitle>");
				if (h_fieldOrder.get("SECTION2") == null)
					h_fieldOrder.put("SECTION2", "<SUB sDetailsTitle>");
				if (h_fieldOrder.get("SECTION3") == null)
					h_fieldOrder.put("SECTION3", "<SUB sAttachments>");
				if (h_fieldOrder.get("SECTION4") == null)
					h_fieldOrder.put("SECTION4", "<SUB sProjMgmtTitle>");

				try
				{
					ci.updateHashtable(ConfigInfo.FIELDORDER, h_fieldOrder);
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}

				AdminLogger.addMessage(r, "fieldOrder", "Field Order edited - restored default sections");

			}
			else if (r.mCurrent.get("reset") != null)
			{
				// Reset asks for confirmation first unless the disableConfirmDelete property is
				// set. The CD- values tell the ConfirmDelete page what to show and to forward back
				// to this page. A later request with confirmed-delete set skips the prompt and
				// reaches the reset.
				Properties props = ContextManager.getGlobalProperties(r);
				boolean confirmDelete = (props.getProperty("disableConfirmDelete") == null);

				if ((confirmDelete) && (r.mCurrent.get("confirmed-delete") == null))
				{
					r.mLongTerm.put("CD-fieldname", "<SUB sAdminFieldOrder>");
					r.mLongTerm.put("CD-message", "<SUB sConfirmDeleteReset>");
					r.mLongTerm.put("CD-reset", "1");
					r.mLongTerm.put("CD-forwardpage", "com.other.AdminFieldOrder");
					r.mCurrent.put("page", "com.other.ConfirmDelete");
					HttpHandler.getInstance().processChain(r);
				}
				else
				{
					// The table is fetched again after addFieldOrderDefault. That way the listing
					// below is built from what ConfigInfo holds after the reset, not from the
					// reference taken at the start.
					bm.addFieldOrderDefault(true);

					h_fieldOrder = ci.getHashtable(ConfigInfo.FIELDORDER);
					dh_fieldOrder = (DropdownHashtable) h_fieldOrder;

					AdminLogger.addMessage(r, "fieldOrder", "Field Order reset");
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		// The listing is generated after all changes, so it reflects this request's edits.
		String existing = generateExisting(r, h_fieldOrder, ConfigInfo.FIELDORDER, showHidden);
		r.mCurrent.put("existing", existing);
	}

	/**
	 * Adds a BLANKn spacer using the same counter scheme as addSection, rebuilding NUMBLANKS from
	 * existing keys when it is missing. A wholeRow request stores "#WHOLEROW" as the value, which
	 * generateExisting marks as (WR) and getDefaultField treats as a full-width entry; otherwise
	 * the value is empty.
	 */
	public static void addBlank(Request r)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		ContextManager.getBugManager(r);
		Hashtable h_fieldOrder = ci.getHashtable(ConfigInfo.FIELDORDER);
		DropdownHashtable dh_fieldOrder = (DropdownHashtable) h_fieldOrder;

		try
		{
			if (dh_fieldOrder.get("NUMBLANKS") == null)
				AdminFieldOrder.regenerateCounter(dh_fieldOrder, "NUMBLANKS", "BLANK");

			int count = Integer.parseInt((String) h_fieldOrder.get("NUMBLANKS"));
			String wholeRow = "";

			if (r.mCurrent.get("wholeRow") != null)
				wholeRow = "#WHOLEROW";

			dh_fieldOrder.put("BLANK" + ++count, wholeRow);

			dh_fieldOrder.put("NUMBLANKS", "" + count);

			ci.updateHashtable(ConfigInfo.FIELDORDER, dh_fieldOrder);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Runs after the top, bottom and sort actions to pass the three counter keys through movetop.
	 * generateExisting skips these keys when listing, so their position never shows on the page.
	 */
	private void moveNumsToTop(DropdownHashtable dh_fieldOrder)
	{
		dh_fieldOrder.movetop("NUMBLANKS");
		dh_fieldOrder.movetop("NUMSECTIONS");
		dh_fieldOrder.movetop("NUMTABS");
	}

	/**
	 * Builds the admin listing as one HTML table row per entry, in the table's key order, with
	 * each row id set to its key to match the THELIST[] values the reorder action reads. Counter
	 * keys and SORTORDER are skipped. Keys are classified by whether they contain SECTION, CUSTOM,
	 * BLANK or TAB, tested in that order, and anything else is treated as a field id. Every row
	 * gets up, down, top and bottom links; section, blank and tab rows also get a delete link.
	 */
	public String generateExisting(Request req, Hashtable h, String hashName, boolean showHidden)
	{
		Vector groupNames = (Vector) req.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		Properties props = ContextManager.getGlobalProperties(req);
		StringBuffer existing = new StringBuffer("<table cellspacing=0 cellpadding=1><tbody id='THELIST'>");
		String prefix = "\n<tr id=\"";
		String prefix2 = "\">";
		// showSectionIds is read from the context 0 properties, not the request's context. It adds
		// the numeric suffix, e.g. " - ID: 3" for SECTION3.
		Properties baseProps = ContextManager.getGlobalProperties(0);
		boolean showSectionIds = (baseProps.get("showSectionIds") != null);

		Enumeration e = h.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = (String) h.get(key);
			String project = key.toString();
			if (!"SORTORDER".equals(project) && !"NUMSECTIONS".equals(project) && !"NUMBLANKS".equals(project) && !"NUMTABS".equals(project))
			{
				String cfEdit = "";
				String cfDelete = "";
				if (key.indexOf("SECTION") >= 0)
				{
					// The fourth default section is left out while defaultFieldDisabled reports
					// REQUESTEDDUEDATE as disabled, which happens when disablepm is set.
					if (key.equals("SECTION4") && AdminFieldOrder.defaultFieldDisabled(props, MainMenu.REQUESTEDDUEDATE))
						continue;

					String id = "";

					if (showSectionIds)
						id = " - ID: " + key.substring("SECTION".length());

					existing.append(prefix + key + prefix2 + "<td bgcolor=gray style=\"border:solid 1px black; color: white\">"
									+ "<table cellpadding=0 cellspacing=0 width=100% ><tr><td style=\"color: white;\">"
									+ "<span class=\"handle\"><b>" + value + id + " </b></span></td><td align=right style='padding-left: 10px'>"
									+ "<A HREF=\"<SUB URLADD>&page=com.other.FieldOrderEditSection&key=" + UrlEncoder.encode(project)
									+ "\"><SUB sFieldOrderRename></a></td></tr></table></td><td>&nbsp;");
				}
				else if (key.indexOf("CUSTOM") >= 0)
				{
					existing.append(prefix + key + prefix2 + "<td bgcolor=#BB6060 style=\"border:solid 1px black; color: white\">"
									+ "<span class=\"handle\"><b>" + value + " </b></span></td><td>&nbsp;");
				}
				else if (key.indexOf("BLANK") >= 0)
				{
					String wholeRow = "";

					// Only a value that starts with #WHOLEROW gets the (WR) marker.
					if (value.indexOf("#WHOLEROW") == 0)
						wholeRow = " (WR)";

					existing.append(prefix + key + prefix2
									+ "<td bgcolor=#E0E0F0 style=\"border:solid 1px black\"><table cellpadding=0 cellspacing=0 width=100%><tr><td><SPAN class=\"handle\"><b>"
									+ "<SUB sBlankField>" + wholeRow + "</b></SPAN>" + "</td><td align=right>"
									+ "<A HREF=\"<SUB URLADD>&page=com.other.FieldOrderEditHtml&key=" + UrlEncoder.encode(project)
									+ "\"><SUB sFieldOrderEditHtml></a></td></tr></table></td><td>&nbsp;");
				}
				else if (key.indexOf("TAB") >= 0)
				{
					String id = "";

					if (showSectionIds)
						id = " - ID: " + key.substring("TAB".length());

					// a tab is renamed on the section page, which renames any field-order key
					existing.append(prefix + key + prefix2 + "<td bgcolor=#60BB60 style=\"border:solid 1px black; color: white\">"
									+ "<table cellpadding=0 cellspacing=0 width=100% ><tr><td style=\"color: white;\">"
									+ "<span class=\"handle\"><b>" + value + id + " </b></span></td><td align=right style='padding-left: 10px'>"
									+ "<A HREF=\"<SUB URLADD>&page=com.other.FieldOrderEditSection&key=" + UrlEncoder.encode(project)
									+ "\"><SUB sFieldOrderRename></a></td></tr></table></td><td>&nbsp;");
				}
				else
				{
					String color = "#C0C0F0";

					String hidden = "";
					// CB has no numeric id, so it is listed with the default colour and its stored
					// value.
					if (!key.equals("CB"))
					{
						try
						{
							// Non-numeric keys throw here. The exception is logged, and the row is
							// still written with the default colour and stored value.
							Integer id = new Integer(key);

							// controlVal is evaluated for the groups stored in the request's
							// mLongTerm, so [Hidden] reflects those groups' field control.
							String val = NewBug.controlVal(req, id.intValue(), groups, fieldControl, null, false);

							// Disabled default fields are left out of the listing entirely.
							if (defaultFieldDisabled(props, id))
								continue;

							// Ids above 100 are custom fields stored at the id minus 100; key
							// "105" is user field 5. Such a row shows the field's own name with
							// edit and delete links to AdminField.
							if (id.intValue() > 100)
							{
								color = "#A0D0A0";
								BugManager bm = ContextManager.getBugManager(req);
								UserField uf = bm.getField(id.intValue() - 100);
								// A missing field throws when its name is read. The id is logged,
								// and the row keeps the stored value.
								try
								{
									value = uf.mName;
								}
								catch (Exception ex)
								{
									ExceptionHandler.addMessage("[Missing Field] Context: " + bm.mContextId + " id: " + id);
									ExceptionHandler.handleException(ex);
								}
								cfEdit = "<table align=right><tr>"
												 + "<td><a href=\"<SUB URLADD>&page=com.other.AdminField&category=fields&action=edit&key=" + value + "\"> Edit</a></td>"
												 + "</tr></table>";
								cfDelete = " [ <a href=\"<SUB URLADD>&page=com.other.AdminField" + "&otherForwardPage=com.other.AdminFieldOrder" + "&category=fields&action=delete&key="
												 + value + "\">Delete</a> ]";
							}
							else
								value = (String) MainMenu.mTitleTable.get(id);

							// Hidden fields are dropped when hidden rows are off; otherwise they
							// are marked [Hidden] in the legend colours that process sets.
							if ((val != null) && val.equals(AdminFieldControl.HIDDEN))
							{
								if (!showHidden)
									continue;

								hidden = " [Hidden]";
								if (id.intValue() > 100)
									color = "#70A070";
								else
									color = "#9090C0";
							}
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
					}
					existing.append(prefix + key + prefix2 + "<td bgcolor=" + color + " style=\"border:solid 1px black\">" + cfEdit
									+ "<span class=\"handle\"><b>" + value + hidden + " </b></span></td><td>&nbsp;");
				}
				// The page parameter is left as a substitution, so the links return to whichever
				// page renders this list. The anchor jump<key> matches the fragment on each link,
				// which scrolls back to the moved row.
				existing.append("<A NAME=\"jump" + project + "\"><A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=moveup&key="
								+ UrlEncoder.encode(project) + "#jump" + project
								+ "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\"></a>" + " <A HREF=\"<SUB URLADD>&page=<SUB page>&category="
								+ hashName + "&action=movedown&key=" + UrlEncoder.encode(project) + "#jump"+project+"\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveDown>\"></a>"
								+ " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=movetop&key=" + UrlEncoder.encode(project)
								+ "#jump"+project+"\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveTop>\"></a>"
								+ " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=movebottom&key=" + UrlEncoder.encode(project)
								+ "#jump"+project+"\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveBottom>\"></a></a>");

				// Only layout entries get a delete link here. Custom fields get theirs through
				// cfDelete, and default fields have none.
				if ((key.indexOf("SECTION") >= 0) || (key.indexOf("BLANK") >= 0) || (key.indexOf("TAB") >= 0))
				{
					existing.append(" [ <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=delete&key=" + UrlEncoder.encode(project)
									+ "\"><SUB sDelete></a> ]");
				}
				existing.append(cfDelete);
				existing.append("</td></tr>");
			}
		}

		existing.append("</tbody></table>");
		return (existing.toString());
	}

	/**
	 * Closes whatever the previous section or tab left open before key starts; it is called with a
	 * null key and value to finish the form. If the previous section rendered nothing, it either
	 * writes an Empty row (showEmptySections on, inside a section, outside NewBug and ModifyBug)
	 * or blanks that section's placeholder and its recorded spacers so the section disappears. It
	 * also maintains mFirstSectionKey, which later receives the rounded-top class, and resets
	 * mInSection and mInTable.
	 */
	private static void closeOpenElementsInFos(Request req, FieldOrderStruct fos, String key, String value)
	{
		// A tab starts a new group: the section recorded as first gets its rounded top now, and
		// tracking restarts for the sections under this tab.
		if ((key != null) && key.startsWith("TAB"))
		{
			req.mCurrent.put("roundedSection" + fos.mFirstSectionKey, " rounded-corners-top rounded-corners-padding");
			fos.mFirstSectionKey = null;
		}
		if (fos.mSectionEmpty)
		{
			String page = req.getAttribute("page");
			if (fos.mInSection && "on".equals(fos.mProps.get("showEmptySections")) && !"com.other.NewBug".equals(page) && !"com.other.ModifyBug".equals(page))
				fos.mSb.append("<tr><td class=fitlabel><SUB sEmpty></td></tr>");
			else
			{
				String section = (String) req.mCurrent.get("LASTSECTION"); // Remove blank fields, if they exist
				// LASTSECTION is absent before the first section and after a tab (getTab removes
				// it), so there is nothing to blank then.
				if (section != null) // Not on first section
				{
					req.mCurrent.put(section, ""); // Clean out section tag
					fos.mInTable = false;
					Vector v = (Vector) req.mCurrent.get("LASTSECTIONEMPTYBLANKS");
					for (int i = 0; v != null && i < v.size(); i++)
					{
						req.mCurrent.put((String) v.elementAt(i), "");
					}
					// Resets to column 1 because the blanked section's rows no longer count.
					fos.mColCount = 1;
					// If the blanked section's placeholder name contains the recorded first key,
					// the record is cleared, and the incoming non-tab key is recorded instead.
					if (fos.mFirstSectionKey != null && fos.mSectionEmpty && section.indexOf(fos.mFirstSectionKey) > 0)
						fos.mFirstSectionKey = null;
					if (fos.mFirstSectionKey == null && key != null && !key.startsWith("TAB"))
						fos.mFirstSectionKey = key;
				}
			}
		}
		else if ((key != null) && (fos.mFirstSectionKey == null) && !fos.mSectionEmpty && !key.startsWith("TAB"))
		{
			// When the previous section rendered content and no first key is recorded, the
			// incoming key is recorded. This is skipped when the workflow hides it, when it is the
			// hidden-fields section, or when it is SECTION4 while the project management fields
			// are disabled.
			if (!(key.equals("SECTION4") && AdminFieldOrder.defaultFieldDisabled(fos.mProps, MainMenu.REQUESTEDDUEDATE)))
			{
				String secVal = "";
				if (fos.mWf != null && fos.mWf.wfControl != null && fos.mWf.wfControl.get("section-" + key) != null)
					secVal = (String) fos.mWf.wfControl.get("section-" + key);
				if (!AdminWorkflowControl.SECTION_HIDDEN.equals(secVal) && !"HIDDEN FIELDS".equals(value))
					fos.mFirstSectionKey = key;
			}
		}

		if (fos.mInTable)
		{
			// A partly filled row is padded before it is closed; with 3 columns and mColCount 2,
			// two empty label and value pairs are added.
			if (fos.mColCount > 1)
			{
				AdminFieldOrder.fillEmptyColumns(fos);
				fos.mSb.append("\n</tr>");
			}
			// Closes the table and its inner DIV; a real section also has an outer DIV from its
			// header placeholder, which is closed as well.
			fos.mSb.append("\n</table>\n</DIV>\n");
			if (fos.mInSection)
				fos.mSb.append("</DIV>\n");
		}
		fos.mInSection = false;
		fos.mInTable = false;
	}

	/**
	 * Starts a tab, or ends the current tab block when the value is FIT_TABEND. The first tab
	 * creates the TABS strip with itself selected and writes a <SUB TABS> placeholder; later tabs
	 * add unselected cells to that strip, which getFieldOrder completes after the loop. Each tab's
	 * content DIV is stored in mCurrent under the prefix plus key and referenced by a placeholder,
	 * and the previous tab's DIV is closed before the new one opens.
	 */
	private static void getTab(Request req, FieldOrderStruct fos, String key, String value)
	{
		closeOpenElementsInFos(req, fos, key, value);
		// With LASTSECTION removed, a following close finds no previous section to blank.
		req.mCurrent.remove("LASTSECTION");

		if (value.equals("FIT_TABEND"))
		{
			if (fos.mTabCount > 0)
			{
				fos.mSb.append("</DIV><DIV style=\"padding-top: 15px;\"></DIV>");
				fos.mInTable = false;
				fos.mColCount = 1;
				fos.mInSection = false;
			}
			return;
		}

		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		// When the user's profile language differs from the context language, a translated label
		// for the key replaces the stored title, if one exists.
		if ((up != null) && !ConfigInfo.getLanguage(req).equals(up.mLanguage))
		{
			Context ctx = ContextManager.getInstance().getContext(req);
			String name = ctx.getLanguageString(key, req);
			if ((name != null) && (name.length() > 0))
				value = name;
		}
		if (fos.mTabCount == 0)
		{
			req.mCurrent.put(
					"TABS"
							,
					"<DIV id=subTabHeader class=subTabs><CENTER><table cellpadding=0 cellspacing=0 class=subTabs><tr><td width=5 class=subTabSpacer>&nbsp;</td><td class=subTabSelected id="
							+ key + "_SUBTAB" + " onclick=\"selectSubTab('" + key + "');\"><div style='margin: 0px; color: inherit !important;'>" + value + "</div></td>"
							+ "<td width=5 class=subTabSpacer>&nbsp;</td>");
			req.mCurrent.put("firstTab", key);
			fos.mSb.append("<SUB TABS>");
		}
		else
		{
			String tabs = (String) req.mCurrent.get("TABS");
			tabs = tabs + "<td class=subTabUnselected id=" + key + "_SUBTAB" + " onclick=\"selectSubTab('" + key + "');\"><div style='margin: 0px; color: inherit !important;'>" + value + "</div></td>"
							+ "<td width=5 class=subTabSpacer>&nbsp;</td>";
			req.mCurrent.put("TABS", tabs);
		}


		if (fos.mTabCount > 0)
			fos.mSb.append("</DIV>");
		String display = "none";

		// The visible tab is the one named by setDefaultTab when that is set, otherwise the first
		// tab. getFieldOrder sets firstTab to "nothing", and it is replaced by the first tab's key
		// when that tab is rendered.
		String setDefaultTab = (String) req.mCurrent.get("setDefaultTab");

		if (setDefaultTab != null && setDefaultTab.length() > 0)
		{
			if (key.equals(setDefaultTab))
			{
				display = "block";
			}

		}
		else
		{
			String firstTab = (String) req.mCurrent.get("firstTab");
			if ((firstTab != null) && (firstTab.length() > 0) && key.equals(firstTab))
			{
				display = "block";
			}
		}

		req.mCurrent.put(fos.mPrefix + key, "<DIV id=\"" + key + "\" class=subTabs style=\"display:" + display + "\">" + "");

		fos.mSb.append("\n<SUB " + fos.mPrefix + key + ">");
		fos.mSbTextOnly.append("\n---- " + value + "\n");
		fos.mTabCount++;
		fos.mInTable = false;
		fos.mColCount = 1;
		fos.mInSection = false;
	}

	/**
	 * Starts a section after closing the previous one. Visibility comes from the field control
	 * table: across the user's groups the most open setting wins, a group with no entry counts as
	 * open, viewers without a profile get open, and a workflow setting for the section overrides
	 * all of these. A hidden section only closes the previous one and sets mSectionHidden, so the
	 * field renderers skip its fields. A visible section stores its header and table opening in
	 * mCurrent under the prefix plus key and appends a placeholder for it.
	 */
	public static void getSection(Request req, FieldOrderStruct fos, String key, String value)
	{
		// SECTION4 with the project management fields disabled is handled as an empty section: the
		// previous section is closed, this one is marked empty, and LASTSECTION points at
		// SECTION4.
		if (key.equals("SECTION4") && AdminFieldOrder.defaultFieldDisabled(fos.mProps, MainMenu.REQUESTEDDUEDATE))
		{
			AdminFieldOrder.closeOpenElementsInFos(req, fos, key, value);
			fos.mSectionEmpty = true;
			req.mCurrent.put("LASTSECTION", "SECTION4");
			return;
		}
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		Hashtable permissionHash = fos.mCi.getHashtable(ConfigInfo.FIELDCONTROL);
		String secVal = "";
		if (permissionHash != null)
		{
			Enumeration e;
			Vector groups = new Vector();
			if (up != null)
			{
				Vector groupNames = up.getGroups();
				groups = ContextManager.getBugManager(req).getGroups(groupNames);

				if (ServerConstants.PASSIT)
					groups = NewBug.passitGroupFix(req, groups);

				// Example: one group CLOSED and one HIDDEN gives CLOSED; adding a group with no
				// setting gives OPEN. With no groups at all, the result stays HIDDEN.
				String bestCase = AdminWorkflowControl.SECTION_HIDDEN;
				for (e = groups.elements(); e.hasMoreElements();)
				{
					Group g = (Group) e.nextElement();
					secVal = (String) permissionHash.get(g.mGroupId + "-" + key);
					if (AdminWorkflowControl.SECTION_HIDDEN.equals(secVal))
					{
						// Do nothing!
						continue;
					}
					else if (AdminWorkflowControl.SECTION_CLOSED.equals(secVal))
					{
						 if (bestCase.equals(AdminWorkflowControl.SECTION_HIDDEN))
							 bestCase = AdminWorkflowControl.SECTION_CLOSED;
					 }
					else
						bestCase = AdminWorkflowControl.SECTION_OPEN;
				}
				secVal = bestCase;
			}
		}
		if (up == null)
			secVal = AdminWorkflowControl.SECTION_OPEN; // View Bug without login

		if ((fos.mWf != null) && (fos.mWf.wfControl != null) && (fos.mWf.wfControl.get("section-" + key) != null))
			secVal = (String) fos.mWf.wfControl.get("section-" + key);

		if (AdminWorkflowControl.SECTION_HIDDEN.equals(secVal) || "HIDDEN FIELDS".equals(value))
		{
			AdminFieldOrder.closeOpenElementsInFos(req, fos, key, value);
			fos.mSectionHidden = true;
			req.mCurrent.put("LASTSECTION", fos.mPrefix + key);
		}
		else
		{
			fos.mSectionHidden = false;
			String display = "block";
			String icon = "fa-chevron-circle-down";
			// Closed sections start collapsed with a right-pointing icon; the icon's
			// toggleInnerSection call switches the _INNER DIV.
			if (AdminWorkflowControl.SECTION_CLOSED.equals(secVal))
			{
				display = "none";
				icon = "fa-chevron-circle-right";
			}

			String IFDEFNOW = "";
			String sHideLinks = req.getAttribute("HideLinks");
			// With HideLinks set to true, or on an accessible page, the section is always expanded
			// and no toggle icon is drawn.
			if (((sHideLinks != null) && (sHideLinks.length() != 0) && (sHideLinks.compareTo("true") == 0)) || ContextManager.isAccessible(req))
				display = "block";
			else
				IFDEFNOW = "<TD width=20><i id=" + key + "_ICON class=\"fa " + icon + " xfa-lg\" style=\"cursor:pointer;padding:4px;\" onclick=\"toggleInnerSection('" + key + "');\"></i></TD>";

			if ((up != null) && !ConfigInfo.getLanguage(req).equals(up.mLanguage))
			{
				Context ctx = ContextManager.getInstance().getContext(req);
				String name = ctx.getLanguageString(key, req);
				if ((name != null) && (name.length() > 0))
					value = name;
			}

			// The header is kept as a placeholder that carries <SUB roundedSection...>, so the
			// rounded-corner class can be decided after later sections are seen.
			req.mCurrent.put(fos.mPrefix + key, "<DIV id=" + key + " style=\"display: block;clear:both;width:100%;\">\n" + "<TABLE class=\"" + fos.mHeaderClass + " menu_bgcolor<SUB roundedSection" + key
							+ ">\" cellpadding=2 cellspacing=0><TR>" + IFDEFNOW + "<TD align=left><div style='margin: 2px; color: inherit !important;'>" + value + "</div></TD></TR></TABLE>\n" + "<DIV class='Xtable-responsive' id=" + key
							+ "_INNER style=\"display: " + display + ";\">\n" + "<table class='Xtable info' border=0 cellpadding=0 cellspacing=4>");

			// The previous section is closed only after this header is stored, and the placeholder
			// is appended after that closing markup, so the old section's closing tags come before
			// the new header.
			closeOpenElementsInFos(req, fos, key, value);
			fos.mSb.append("\n<SUB " + fos.mPrefix + key + ">");
			fos.mSbTextOnly.append("\n---- " + value + "\n");
			fos.mInTable = true;
			fos.mInSection = true;
			fos.mColCount = 1;
			req.mCurrent.put("LASTSECTION", fos.mPrefix + key);
			// Starts a fresh spacer list with mSectionEmpty true. Only real content clears the
			// flag, and the spacers recorded in this list are blanked if no content arrives.
			req.mCurrent.put("LASTSECTIONEMPTYBLANKS", new Vector());
			fos.mSectionEmpty = true;
		}
	}

	/**
	 * Renders one built-in field, the CB child table, or a BLANKn spacer into the current
	 * section's grid. It skips entries in hidden sections, hidden or disabled fields and
	 * page-specific exclusions, and opens a bordered table when no section table is open. The
	 * entry is then written as a <SUB ...> placeholder or as inline HTML. mColCount is the next
	 * free column: small entries advance it and close the row at mNumColumns, while large entries
	 * take the whole row.
	 */
	private static void getDefaultField(Request req, FieldOrderStruct fos, Integer field, String key, String value)
	{
		if (fos.mSectionHidden)
			return;

		if (fos.mForPage.equals("NEWBUG"))
		{
			// On the new bug page, fields in mNewBugHiddenFields are omitted unless
			// showNewBugPlaceholders is set. Spacers before any table or tab are dropped, and the
			// first and last description fields never appear.
			if ((ConfigInfo.mNewBugHiddenFields.get(key) != null) && (fos.mProps.get("showNewBugPlaceholders") == null))
				return;

			if ((!fos.mInTable && (fos.mTabCount == 0)) && (key.indexOf("BLANK") == 0))
				return;

			if ((field != null) && (field.equals(MainMenu.LASTDESCRIPTION) || field.equals(MainMenu.FIRSTDESCRIPTION)))
				return;
		}


		if (field != null)
		{
			String val = NewBug.controlVal(req, field.intValue(), fos.mG, fos.mFieldControl, fos.mWf, false);

			// With defaultDescAsRtf set, the description is added to rtfFields under id 22 with
			// the editor name mDescription.
			if (field == null || (val != null && val.equals(AdminFieldControl.HIDDEN)))
				return;
			else if (AdminFieldOrder.defaultFieldDisabled(fos.mProps, field))
				return;
			else if (field.equals(MainMenu.DESCRIPTION) && fos.mProps.get("defaultDescAsRtf") != null)
				AdminFieldOrder.rtfFields.put("22", "mDescription");

			// On the view page, the description appears only when commentFieldHistory is set; on
			// any page, attachments appear only when a builtin23 value has been prepared.
			if (field.equals(MainMenu.DESCRIPTION) && fos.mForPage.equals("VIEWBUG") && fos.mProps.getProperty("commentFieldHistory") == null)
				return;

			if (field.equals(MainMenu.ATTACHMENTS) && req.mCurrent.get("builtin23") == null)
				return;
		}

		if (key.indexOf("CB") == 0)
		{
			Hashtable strings = fos.mCi.getHashtable(ConfigInfo.STRINGS);
			// The child table row is skipped when the CHILDTABLE string substitutes to blank.
			if (HttpHandler.subst("<SUB CHILDTABLE>", req, strings).trim().equals(""))
				return;
		}


		if (!fos.mInTable)
		{
			fos.mSb.append("\n<DIV id=" + key + "_INNER style=\"display: block;\">\n<table class=info border=0 cellpadding=0 cellspacing=4 style=\"border: 1px solid black\">");
			fos.mInTable = true;
		}

		// A large entry takes a full row. The starting value comes from mLargeFields.
		// smallSubjectField then shrinks the subject, while a project column span above 1,
		// extendAreaField in the context 0 properties, enableParentPicker and a #WHOLEROW spacer
		// widen their entries.
		boolean large = (ConfigInfo.mLargeFields.get(key) != null);
		Properties props = ContextManager.getGlobalProperties(req);

		if (MainMenu.SUBJECT.equals(field) && (props.get("smallSubjectField") != null))
			large = false;

		if ((field != null) && (field.equals(MainMenu.PROJECT)) && (NewBug.projectColSpan > 1))
			large = true;

		Properties baseProps = ContextManager.getGlobalProperties(0);

		if (MainMenu.AREA.equals(field) && (baseProps.get("extendAreaField") != null))
			large = true;

		if (MainMenu.PARENT.equals(field) && (props.get("enableParentPicker") != null))
			large = true;

		if (key.indexOf("BLANK") == 0 && value.indexOf("#WHOLEROW") == 0)
			large = true;

		// A new row starts at column 1. A large entry that arrives mid-row first pads and closes
		// the current row; on mobile, the row is closed without padding. NOTIFYLIST, ATTACHMENTS
		// and LASTDESCRIPTION are written without row tags, both here and at the row close below.
		if ((fos.mColCount > 1) && large || fos.mColCount == 1)
		{
			if ((fos.mColCount > 1) && large)
			{
				if (fos.mMobile)
					fos.mSb.append("</tr>");
				else
				{
					AdminFieldOrder.fillEmptyColumns(fos);
					fos.mSb.append("\n</tr>");
				}
			}
			if ((field == null) || (!field.equals(MainMenu.NOTIFYLIST) && !field.equals(MainMenu.ATTACHMENTS) && !field.equals(MainMenu.LASTDESCRIPTION)))
				fos.mSb.append("\n<tr>");
		}

		if (key.indexOf("CB") == 0)
		{
			fos.mSb.append("\n<SUB CHILDTABLE>");
			large = true;
			fos.mSectionEmpty = false;
		}
		else if (key.indexOf("BLANK") == 0)
		{
			// A plain spacer is stored as empty label and value cells, doubled when large, and
			// recorded in LASTSECTIONEMPTYBLANKS so it can be blanked if the section stays empty.
			// It does not clear mSectionEmpty, and on mobile nothing is written for it.
			if (value.indexOf("#HTML:") == -1)
			{
				if (!fos.mMobile)
				{
					String blank = "\n<td class=fitlabel>&nbsp;</td><td class=in>&nbsp;</td>";
					if (large)
						blank = blank + "<td class=fitlabel>&nbsp;</td><td class=in>&nbsp;</td>";
					req.mCurrent.put(fos.mPrefix + key, blank);
					Vector v = (Vector) req.mCurrent.get("LASTSECTIONEMPTYBLANKS");
					if (v != null)
						v.addElement(fos.mPrefix + key);
					fos.mSb.append("<SUB " + fos.mPrefix + key + ">");
				}
			}
			else
			{
				// An #HTML: spacer writes the text after the marker; a large one spans every
				// column, so 3 columns give colspan 6. <SUB NL> becomes a line break and <SUB
				// COMMA> a comma, and only non-whitespace HTML counts as content.
				int colspan = 2;
				if (large)
					colspan = fos.mNumColumns * 2;

				String html = "&nbsp;";
				try
				{ // Catch exception on substring math
					html = value.substring(value.indexOf("#HTML:") + 6);
					html = CheckMailSearch.substitute(html, "<SUB NL>", "\r\n");
					html = CheckMailSearch.substitute(html, "<SUB NL>", "\n");
					html = CheckMailSearch.substitute(html, "<SUB NL>", "\r");
					html = CheckMailSearch.substitute(html, "<SUB COMMA>", ",");
					if (html.trim().length() != 0)
						fos.mSectionEmpty = false;
				}
				catch (Exception ex)
				{
				}
				;
				// When the text contains #NOWRAPPER, it is written as given, without the
				// surrounding cell.
				if (html.indexOf("#NOWRAPPER") >= 0)
				{
					fos.mSb.append("\n" + html + "");
				}
				else
					fos.mSb.append("\n<td class=\"in\" colspan=" + colspan + ">" + html + "</td>");
			}
		}
		else
		{
			String toAppend = "\n  <SUB builtin" + field + ">";
			if (field.equals(MainMenu.LASTDESCRIPTION))
				toAppend = "\n<SUB VIEWBUGLASTDESCFIELD>";
			// If no description cell was prepared, a hidden cell is supplied so the placeholder
			// still fills a column.
			if (field.equals(MainMenu.DESCRIPTION))
			{
				if (req.getAttribute("builtin" + MainMenu.DESCRIPTION).length() == 0)
					req.mCurrent.put("builtin" + MainMenu.DESCRIPTION, "<td style='display:none;'>&nbsp;</td>");
			}
			fos.mSb.append(toAppend);
			// Each rendered field also gets a text-only placeholder in mSbTextOnly, which
			// getFieldOrder stores as TEXTONLYFIELDORDER.
			fos.mSbTextOnly.append("<SUB textOnlyBuiltin" + field + ">");
			fos.mSectionEmpty = false;
		}
		// Example with 2 columns: a small field at column 1 moves the count to 2, and the next
		// small field closes the row and resets it to 1. Large entries, and every entry on mobile,
		// close the row at once.
		if ((fos.mColCount != fos.mNumColumns) && !large && !fos.mMobile)
			fos.mColCount++;
		else
		{
			if ((field == null) || (!field.equals(MainMenu.NOTIFYLIST) && !field.equals(MainMenu.ATTACHMENTS) && !field.equals(MainMenu.LASTDESCRIPTION)))
				fos.mSb.append("\n</tr>");
			fos.mColCount = 1;
		}
	}

	/**
	 * Appends one empty label and value pair for each column from mColCount through mNumColumns,
	 * i.e. mNumColumns minus mColCount plus one pairs; mColCount 2 of 3 columns gives two pairs.
	 */
	private static void fillEmptyColumns(FieldOrderStruct fos)
	{
		for (int c = fos.mColCount; c <= fos.mNumColumns; c++)
		{
			fos.mSb.append("\n<td class=fitlabel>&nbsp;</td><td class=in>&nbsp;</td>");
		}
	}

	/**
	 * Renders a user field, keyed as its id plus 100, as a <SUB customN> placeholder, following
	 * the same row and column rules as getDefaultField. It returns early for hidden sections,
	 * unknown or hidden fields, and comment fields on the view page without comment history; a
	 * lookup failure is logged and the field is skipped. Fields set to default as RTF are added to
	 * rtfFields.
	 */
	private static void getCustomField(Request req, FieldOrderStruct fos, Integer field, String key, String value)
	{
		if (fos.mSectionHidden)
			return;

		UserField uf = null;
		try
		{
			uf = fos.mBm.getField(field.intValue() - 100);

			String val = NewBug.controlVal(req, field.intValue(), fos.mG, fos.mFieldControl, fos.mWf, false);

			if ((field == null) || (uf == null) || (val != null && val.equals(AdminFieldControl.HIDDEN)))
				return;

			if ((uf.mCommentField) && fos.mForPage.equals("VIEWBUG") && !uf.mCommentFieldHistory)
				return;
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return;
		}

		if (uf.mDefaultAsRtf)
			AdminFieldOrder.rtfFields.put("" + uf.mId, "field" + uf.mId);

		if (!fos.mInTable)
		{
			fos.mSb.append("\n<DIV id=" + key + "_INNER style=\"display: block;\">\n<table class=info border=0 cellpadding=0 cellspacing=4 style=\"border: 1px solid black\">");
			fos.mInTable = true;
		}

		// Full-line fields, and id list fields that use the picker, take a whole row. Unlike
		// default fields, a large custom field pads the open row on mobile too.
		boolean large = uf.mFullLine;

		if (uf.mType == UserField.IDLIST_TYPE)
		{
			if (uf.mUseIdListPicker)
				large = true;
		}

		if ((fos.mColCount > 1) && large || fos.mColCount == 1)
		{
			if ((fos.mColCount > 1) && large)
			{
				AdminFieldOrder.fillEmptyColumns(fos);
				fos.mSb.append("\n</tr>");
			}
			fos.mSb.append("\n<tr>");
		}

		fos.mSb.append("\n  <SUB custom" + uf.mId + ">");
		fos.mSbTextOnly.append("<SUB textOnlyCustom" + uf.mId + ">");
		fos.mSectionEmpty = false;
		if ((fos.mColCount != fos.mNumColumns) && !large && !fos.mMobile)
			fos.mColCount++;
		else
		{
			fos.mSb.append("\n</tr>");
			fos.mColCount = 1;
		}
	}

	/**
	 * Builds the layout the QuickAssign form uses when quickAssignDefined is blank: one section
	 * holding id, assigned to, status and description, plus two spacers. The spacer values carry
	 * neither #WHOLEROW nor #HTML:, so they render as plain empty cells.
	 */
	public static DropdownHashtable defaultQuickAssignHash()
	{
		DropdownHashtable dh = new DropdownHashtable();
		dh.put("NUMSECTIONS", "1");
		dh.put("SECTION99", "<SUB sDetailsTitle>");
		dh.put("NUMBLANKS", "2");
		dh.put(MainMenu.ID.toString(), MainMenu.mTitleTable.get(MainMenu.ID));
		dh.put("BLANK1", "1"); // Pad rows and columns to 2
		dh.put(MainMenu.ASSIGNEDTO.toString(), MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO));
		dh.put("BLANK2", "2");
		dh.put(MainMenu.STATUS.toString(), MainMenu.mTitleTable.get(MainMenu.STATUS));
		dh.put(MainMenu.DESCRIPTION.toString(), MainMenu.mTitleTable.get(MainMenu.DESCRIPTION));
		return (dh);
	}

	/**
	 * Returns a formatted table of user selectable fields
	 */
	public static String getFieldOrder(Request req, BugStruct bs, String forPage, WorkflowStruct wf)
	{
		// Builds the render state from the request. ALT_FIELD_CONTROL, ALT_PROPS and
		// ALT_HEADER_CLASS in mCurrent, when present, replace the context's field control,
		// properties and header class.
		FieldOrderStruct fos = new FieldOrderStruct();
		fos.mForPage = forPage;
		fos.mCi = ContextManager.getConfigInfo(req);
		fos.mG = ContextManager.getBugManager(req).getGroups((Vector) req.mLongTerm.get("group"));
		fos.mWf = wf;
		fos.mBm = ContextManager.getBugManager(req);
		fos.mFieldControl = fos.mCi.getHashtable(ConfigInfo.FIELDCONTROL);
		if (req.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL) != null)
			fos.mFieldControl = (Hashtable) req.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL);

		fos.mProps = ContextManager.getGlobalProperties(req);

		BugManager bm = ContextManager.getBugManager(req);
		fos.mNumColumns = bm.mNumColumns;

		if (req.mLongTerm.get("MOBILE") != null)
			fos.mMobile = true;

		if (req.mCurrent.get(ConfigInfo.ALT_PROPS) != null)
			fos.mProps = (Properties) req.mCurrent.get(ConfigInfo.ALT_PROPS);

		if (req.mCurrent.get(ConfigInfo.ALT_HEADER_CLASS) != null)
			fos.mHeaderClass = (String) req.mCurrent.get(ConfigInfo.ALT_HEADER_CLASS);

		DropdownHashtable h = (DropdownHashtable) fos.mCi.getHashtable(ConfigInfo.FIELDORDER);

		// QuickAssign uses its own layout: the quickAssignDefined text, split into entries on line
		// breaks after carriage returns are removed, or the built-in default. An optional
		// NUMCOLUMNS entry sets the column count and is removed so it is not rendered as a field.
		if ("QuickAssign".equals(req.mCurrent.get("quickFunction")))
		{
			String str = HttpHandler.subst("<SUB quickAssignDefined>", req, null);
			if (str.trim().length() > 0)
			{
				str = Util.replaceString(str, "\r", "");
				h = Util.string2DropdownHash(str, "\n");
			}
			else
				h = AdminFieldOrder.defaultQuickAssignHash();
			if (h.get("NUMCOLUMNS") != null)
			{
				try
				{
					int cols = Integer.parseInt((String) h.remove("NUMCOLUMNS"));
					fos.mNumColumns = cols;
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		}
		// When ANONFIELDS is present, numeric field keys not listed in it are skipped; layout keys
		// are not affected.
		Vector anonFields = (Vector) req.mCurrent.get("ANONFIELDS");

		req.mCurrent.put("firstTab", "nothing");

		String tabsOnly = "<table align=right><tr><td>";

		AdminFieldOrder.rtfFields = new Hashtable();

		for (Enumeration e = h.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			String value = (String) h.get(key);

			// Non-numeric keys leave field null; the parse failure is ignored.
			Integer field = null;
			try
			{
				field = new Integer(key);
				if ((anonFields != null) && (!anonFields.contains(field)))
					continue;
			}
			catch (Exception ex)
			{
			}

			//********* Section *********
			if (key.indexOf("SECTION") == 0)
				AdminFieldOrder.getSection(req, fos, key, value);
			//********* Tabs *********
			else if (key.indexOf("TAB") == 0)
			{
				// With ONLYTAB set, each tab key makes the loop consume entries, unrendered, until
				// it reaches the requested tab. getTab is then called only if the key it stopped
				// on is a tab key. Without ONLYTAB, each tab adds a link labelled with its number,
				// e.g. "2" for TAB2.
				String tab = req.getAttribute("ONLYTAB");
				if (tab.length() > 0)
				{
					while (e.hasMoreElements())
					{
						if (key.equals(tab) || key.equals(tab))
							break;
						key = (String) e.nextElement();
						value = (String) h.get(key);
					}
				}
				else
					tabsOnly = tabsOnly + "<a target='onlytab' href='<SUB URLADD>&page=com.other.ViewBug&bugId=<SUB bs.mId>&ONLYTAB=" + key + "'>" + key.substring(3) + "</a>&nbsp;";
				if (key.indexOf("TAB") == 0)
					getTab(req, fos, key, value);
			}
			//********* Default fields *********
			else if ((field != null && field.intValue() <= 100) || key.indexOf("CB") == 0 || key.indexOf("BLANK") == 0)
				getDefaultField(req, fos, field, key, value);
			//********* Custom fields *********
			else if (field != null && field.intValue() > 100)
				getCustomField(req, fos, field, key, value);
		}

		//Finish up
		closeOpenElementsInFos(req, fos, null, null);

		// Closes the last tab's DIV and finishes the TABS strip with a spacer cell that fills the
		// remaining width.
		if (fos.mTabCount > 0)
		{
			fos.mSb.append("</DIV>");
			//Redo tabs w/width
			String tabs = (String) req.mCurrent.get("TABS");
			tabs = tabs + "<td width=100% class=subTabSpacer>&nbsp; </td></tr></table></CENTER></DIV>";
			req.mCurrent.put("TABS", tabs);
		}

		// The RTF editor list is emitted on every page except the view page, built from the
		// rtfFields collected during this call.
		if (!"VIEWBUG".equals(forPage))
		{
			String js = AdminFieldOrder.getRtfDefaultFieldsJs(AdminFieldOrder.rtfFields, req);
			req.mCurrent.put("rtfDefaultFields", "<script type=\"text/javascript\">var rtfDefaultFields=[" + js + "];</script>");
		}

		req.mCurrent.put("TEXTONLYFIELDORDER", fos.mSbTextOnly.toString());
		// The section recorded as first gets its rounded top here; sections before a tab already
		// received theirs in closeOpenElementsInFos.
		req.mCurrent.put("roundedSection" + fos.mFirstSectionKey, " rounded-corners-top rounded-corners-padding");

		tabsOnly = tabsOnly + "</td></tr></table>";

		req.mCurrent.put("tabsOnly", tabsOnly);
		return (fos.mSb.toString());
	}

	/**
	 * Collects every user field of the context that is marked default-as-RTF, whether or not it is
	 * in the field order, and formats the list with getRtfDefaultFieldsJs.
	 */
	public static String getCustomRtfDefaultFieldsJs(int contextId, Request req)
	{
		Hashtable fields = BugManager.getInstance(contextId).getFldList();
		Hashtable rtfs = new Hashtable();
		for (Enumeration e = fields.elements(); e.hasMoreElements();)
		{
			UserField uf = (UserField) e.nextElement();
			if (uf.mDefaultAsRtf)
				rtfs.put("" + uf.mId, "field" + uf.mId);
		}
		return (AdminFieldOrder.getRtfDefaultFieldsJs(rtfs, req));
	}

	/**
	 * Joins the table's values as comma-separated quoted strings for a JavaScript array; values
	 * mDescription and field5 give "mDescription","field5" in enumeration order. It returns an
	 * empty string when disableAllRtf holds for the context 0 properties.
	 */
	public static String getRtfDefaultFieldsJs(Hashtable fields, Request req)
	{
		String js = "";

		Properties props0 = ContextManager.getGlobalProperties(0);

		if (!BugTrack.disableAllRtf(props0, req))
		{
			for (Enumeration e = fields.elements(); e.hasMoreElements();)
			{
				if (js.length() > 0)
					js = js + ",";
				js = js + "\"" + e.nextElement() + "\"";
			}
		}
		return (js);
	}

	/**
	 * Applies the property switches for default fields. Version and environment are off with
	 * disableVer, area with disableArea, and the project management fields and parent with
	 * disablepm. The first and last description fields are off unless enableFirstDesc or
	 * enableLastDesc is set, and any other field returns false.
	 */
	public static boolean defaultFieldDisabled(Properties props, Integer field)
	{
		if (field.equals(MainMenu.VERSION) || field.equals(MainMenu.ENVIRONMENT))
		{
			if (props.get("disableVer") != null)
				return (true);
		}
		else if (field.equals(MainMenu.AREA))
		{
			if (props.get("disableArea") != null)
				return (true);
		}
		else if (field.equals(MainMenu.REQUESTEDDUEDATE) || field.equals(MainMenu.ACTUALCOMPLETIONDATE) || field.equals(MainMenu.ESTIMATEDHOURS) || field.equals(MainMenu.ACTUALHOURS)
				|| field.equals(MainMenu.PERCENTCOMPLETE) || field.equals(MainMenu.PARENT))
		{
			if (props.get("disablepm") != null)
				return (true);
		}
		else if (field.equals(MainMenu.FIRSTDESCRIPTION))
		{
			if (props.get("enableFirstDesc") == null)
				return (true);
		}
		else if (field.equals(MainMenu.LASTDESCRIPTION))
		{
			if (props.get("enableLastDesc") == null)
				return (true);
		}
		return (false);
	}

	/**
	 * Applies DropdownHashtable.moveupSection to the posted key and saves the table; process uses
	 * it for the movetop action.
	 */
	public static void moveupSection(Request req, Hashtable h, String hashname)
	{
		try
		{
			DropdownHashtable dh = (DropdownHashtable) h;
			String key = req.getAttribute("key");
			dh.moveupSection(key);
			ContextManager.getConfigInfo(req).updateHashtable(hashname, h);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Applies movedownSection to the posted key and saves the table; process uses it for the
	 * movebottom action.
	 */
	public static void movedownSection(Request req, Hashtable h, String hashname)
	{
		try
		{
			DropdownHashtable dh = (DropdownHashtable) h;
			String key = req.getAttribute("key");
			dh.movedownSection(key);
			ContextManager.getConfigInfo(req).updateHashtable(hashname, h);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Calls DropdownHashtable.moveupNoHidden until it returns false, passing the session's groups,
	 * the field control table and showHidden, then saves once.
	 */
	public static void moveupNoHidden(Request req, Hashtable h, String hashname, boolean showHidden)
	{
		try
		{
			Vector groupNames = (Vector) req.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);

			Hashtable fieldControl = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDCONTROL);
			DropdownHashtable dh = (DropdownHashtable) h;
			String key = req.getAttribute("key");
			while (dh.moveupNoHidden(groups, fieldControl, key, showHidden, req))
			{
			}
			ContextManager.getConfigInfo(req).updateHashtable(hashname, h);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Calls DropdownHashtable.movedownNoHidden until it returns false, with the same arguments as
	 * moveupNoHidden, then saves once.
	 */
	public static void movedownNoHidden(Request req, Hashtable h, String hashname, boolean showHidden)
	{
		try
		{
			Vector groupNames = (Vector) req.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);

			Hashtable fieldControl = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDCONTROL);
			DropdownHashtable dh = (DropdownHashtable) h;
			String key = req.getAttribute("key");
			while (dh.movedownNoHidden(groups, fieldControl, key, showHidden, req))
			{
			}
			ContextManager.getConfigInfo(req).updateHashtable(hashname, h);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Adds the field through putCustom under the string form of id and saves; errors are logged,
	 * not thrown.
	 */
	public static void addCustomField(String id, String name, int contextId)
	{
		try
		{
			ConfigInfo ci = ContextManager.getConfigInfo(contextId);
			String hashName = ConfigInfo.FIELDORDER;

			DropdownHashtable dh = (DropdownHashtable) ci.getHashtable(hashName);
			dh.putCustom("" + id, name);
			ci.updateHashtable(ConfigInfo.FIELDORDER, dh);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Removes the entry keyed by id and saves; if the key is absent, the table is saved unchanged.
	 */
	public static void removeCustomField(String id, int contextId)
	{
		try
		{
			ConfigInfo ci = ContextManager.getConfigInfo(contextId);
			String hashName = ConfigInfo.FIELDORDER;

			Hashtable h = ci.getHashtable(hashName);
			h.remove("" + id);
			ci.updateHashtable(ConfigInfo.FIELDORDER, h);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Replaces the entry for oldId through replaceCustom and saves; errors are logged, not thrown.
	 */
	public static void replaceCustomField(String oldId, String id, String name, int contextId)
	{
		try
		{
			ConfigInfo ci = ContextManager.getConfigInfo(contextId);
			String hashName = ConfigInfo.FIELDORDER;

			DropdownHashtable dh = (DropdownHashtable) ci.getHashtable(hashName);
			dh.replaceCustom(oldId, id, name);
			ci.updateHashtable(ConfigInfo.FIELDORDER, dh);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Rebuilds a missing counter as the highest number found after the target prefix among the
	 * keys, so the next added entry gets a fresh number. Example: keys BLANK1, BLANK3 and SECTION1
	 * with target BLANK give "3".
	 */
	public static void regenerateCounter(DropdownHashtable dh, String counter, String target)
	{
		int max = 0;
		for (Enumeration e = dh.keys(); e.hasMoreElements();)
		{
			try
			{
				String key = (e.nextElement()).toString();
				// Only the text after the first target.length() characters is parsed, so BLANK3
				// gives 3 with target BLANK. Keys that are too short, or that leave a non-numeric
				// rest, throw and are skipped.
				String num = key.substring(target.length());
				Integer i = new Integer(num);
				if (i.intValue() > max)
					max = i.intValue();
			}
			catch (Exception ex)
			{
			}
		}
		// An empty table, or one with no matching keys, stores "0", so the first new entry becomes
		// number 1.
		dh.put(counter, "" + max);
	}
}
