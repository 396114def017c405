/*
 * Lets a permitted user edit one historical entry of a bug's history trail, then rewrites the
 * stored bug to match. process loads the bug, checks userCanEditHistory, and uses
 * getBugRepresentingBugEntry to build a bug holding the values in effect at that entry. A plain
 * request shows it as an edit form with relaxed field control; action=save goes to doSave. doSave
 * fills the bug from the request and calls performUpdate, which compares the submitted values with
 * the entry and writes each change into a freshly loaded bug. performUpdate then stamps the
 * entry's notes, appends to an edit log and stores the bug.
 */
package com.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class EditHistoryEntry implements Action
{
	/**
	 * Field ids that are never compared or edited here; getAltFieldControl also hides them on the
	 * edit form.
	 */
	public static Vector IGNORE_FIELDS = new Vector();
	/**
	 * Field ids checked in a separate pass of performUpdate; updateTraceField skips its next-entry
	 * adjustment for them.
	 */
	public static Vector NON_TRACE_FIELDS = new Vector();
	
	static
	{
		IGNORE_FIELDS.addElement(MainMenu.ID);
		IGNORE_FIELDS.addElement(MainMenu.ENTEREDDATE);
		IGNORE_FIELDS.addElement(MainMenu.ENTEREDBY);
		IGNORE_FIELDS.addElement(MainMenu.DATELASTMODIFIED);
		IGNORE_FIELDS.addElement(MainMenu.LASTMODIFIEDBY);
		IGNORE_FIELDS.addElement(MainMenu.ATTACHMENTS);
		IGNORE_FIELDS.addElement(MainMenu.ELAPSEDTIME);
		IGNORE_FIELDS.addElement(MainMenu.REJECTEDCOUNT);
		IGNORE_FIELDS.addElement(MainMenu.RANK);
		IGNORE_FIELDS.addElement(MainMenu.FIRSTDESCRIPTION);
		IGNORE_FIELDS.addElement(MainMenu.LASTDESCRIPTION);
		IGNORE_FIELDS.addElement(MainMenu.SEARCHSTRING);

		NON_TRACE_FIELDS.addElement(MainMenu.ASSIGNEDTO);
		NON_TRACE_FIELDS.addElement(MainMenu.STATUS);
		NON_TRACE_FIELDS.addElement(MainMenu.REQUESTEDDUEDATE);
		NON_TRACE_FIELDS.addElement(MainMenu.ACTUALCOMPLETIONDATE);
		NON_TRACE_FIELDS.addElement(MainMenu.DESCRIPTION);
	}

	/**
	 * entryBs is the snapshot built by getBugRepresentingBugEntry, and entry is the zero-based
	 * history index. If populating from the request fails, the error message is kept and the page
	 * is set back to SubmitBug, so nothing is written.
	 */
	public void doSave(Request r, BugStruct entryBs, long id, int entry)
		throws Exception
	{
		ContextManager.getBugManager(r);

		String newStatus = (String)r.mCurrent.get("mStatus");
		// Without a submitted status, the snapshot's current status is passed on so
		// populateBugStruct still gets one.
		if(newStatus == null)
			newStatus = entryBs.mCurrentStatus;

		Vector addOtherTrackParentList = new Vector();
		Vector removeOtherTrackParentList = new Vector();

		try
		{
			SubmitBug.populateBugStruct(entryBs, r, newStatus,
								false, addOtherTrackParentList,
								removeOtherTrackParentList);
		}
		catch(Exception e)
		{
			if(e.getMessage() != null)
				r.mCurrent.put("errorMessage", e.getMessage());
			ExceptionHandler.handleException(e);
			r.mCurrent.put("page", "com.other.SubmitBug");
			return;
		}

		// performUpdate reloads the bug itself, so entryBs is used only to read the submitted and
		// prior values.
		performUpdate(r, entryBs, id, entry);

		//Go to ViewBug for this bug
		r.mCurrent.put("page", "com.other.ViewBug");
		r.mCurrent.put("bugId", ""+id);

		//Display success message
		r.mCurrent.put("errorMessage", "<center><b>Updated Entry ["+(entry+1)+"]</b></center>");

		//Reset edit history entry flags
		r.mCurrent.remove(ConfigInfo.EDIT_HISTORY_ENTRY);
		// The edit-mode flags set by process are cleared before the chain runs, so the ViewBug
		// page renders normally.
		r.mCurrent.remove(ConfigInfo.NO_WORKFLOW);
		r.mCurrent.remove(ConfigInfo.ALT_FIELD_CONTROL);

		HttpHandler.getInstance().processChain(r);
	}

	/**
	 * Treats the last history entry of checkBs as the submitted values and the entry at index
	 * entry as the prior values. Because getBugRepresentingBugEntry filled that entry with
	 * inherited values, oldVal is the value in effect at that point, not just what the entry
	 * recorded. Changes go into toUpdate, a full copy loaded from the bug manager. Nothing is
	 * stored unless at least one field differs.
	 */
	public static void performUpdate(Request r, BugStruct checkBs,
		long id, int entry) throws Exception
	{
		BugEntry be = (BugEntry)checkBs.mBugHistory.lastElement();
		BugEntry preValues = (BugEntry)checkBs.mBugHistory.elementAt(entry);

		BugStruct toUpdate = ContextManager.getBugManager(r).getFullBug(id);

		System.out.println("\n\n***Editing History Trail:");

		StringBuffer sb = new StringBuffer();
		//Look for updated fields
		for(int c = 2; c < 29; c++)
		{
			// Field ids 2 through 28 are scanned, the same range getBugRepresentingBugEntry
			// copies.
			Integer i = new Integer(c);
			if(!IGNORE_FIELDS.contains(i) && !NON_TRACE_FIELDS.contains(i))
			{
				Object val = be.getTraceField(i);
				Object oldVal = preValues.getTraceField(i);
				// For these fields a null submitted value counts as no change, so a non-null value
				// is rewritten even when it equals the old one.
				if(val != null)
				{
					System.out.println(MainMenu.mFieldNameTable.get(i) +
										" changed to: ["+val+"]");
					sb.append(updateTraceField(toUpdate, entry, i, val, oldVal));
				}
			}
		}

		//Non-trace fields
		for(int c = 0; c < NON_TRACE_FIELDS.size(); c++)
		{
			Integer i = (Integer)NON_TRACE_FIELDS.elementAt(c);
			Object val = be.getTraceField(i);
			Object oldVal = preValues.getTraceField(i);

			// A non-trace field counts as changed when its value differs. For the two date fields,
			// a null replacing a set value also counts, so clearing a date is recorded.
			if( (val != null && !val.equals(oldVal)) ||
				(val == null && oldVal != null &&
					(i.equals(MainMenu.REQUESTEDDUEDATE) || i.equals(MainMenu.ACTUALCOMPLETIONDATE))) )
			{
				System.out.println(MainMenu.mFieldNameTable.get(i) +
									" changed to: ["+val+"]");
				sb.append(updateTraceField(toUpdate, entry, i, val, oldVal));
			}
		}

		//userfields
		Hashtable fields = ContextManager.getConfigInfo(r).getHashtable(ConfigInfo.FIELDS);
		BugManager bm = ContextManager.getBugManager(r);
		Enumeration e = fields.elements();
		while(e.hasMoreElements())
		{
			int c = entry - 1;
			String ufName = (String)e.nextElement();
			UserField uf = bm.getField(ufName);
			Object val = be.getUserField(checkBs, uf.mId);
			Object oldVal = preValues.getUserField(checkBs, uf.mId);
			// An unchecked checkbox arrives as null, so it is turned into "off", or "on" if the
			// request's field<id> parameter says so. That lets clearing a previously set checkbox
			// count as a change.
			if(uf.mType == UserField.CHECKBOX_TYPE && val == null && oldVal != null)
			{
				val = "off";
				if("on".equals(r.mCurrent.get("field"+uf.mId)))
					val = "on";
			}


			// An empty submitted value where nothing was set before is not treated as a change.
			if( val != null && !val.equals(oldVal) &&
					!(val.toString().length() == 0 && oldVal == null) )
			{
				System.out.println(ufName+" changed to: ["+val+"]");
				sb.append(updateUserField(toUpdate, entry, uf, val, oldVal));
			}
		}

		// Each updated field appended a "Field / Old Value" block to sb, so an empty buffer means
		// nothing changed.
		if(sb.toString().length() > 0)
		{
			//Mark entry as edited
			BugEntry toUpdateEntry = (BugEntry)toUpdate.mBugHistory.elementAt(entry);
			String oldNote = "";
			if(toUpdateEntry.mNotes != null)
			{
				// Only the text before an earlier "Edited by" stamp is kept, so repeated edits
				// replace the stamp instead of stacking. Example: "Fixed\r\nEdited by a on X"
				// becomes "Fixed\r\n" plus the new stamp. Notes without a stamp get "\r\n"
				// appended first.
				int index = toUpdateEntry.mNotes.indexOf("Edited by");
				if(index == -1)
					oldNote = toUpdateEntry.mNotes + "\r\n";
				else
					oldNote = toUpdateEntry.mNotes.substring(0, index);
			}
			toUpdateEntry.mNotes = oldNote+"Edited by "+
				r.getAttribute("login")+
				" on "+ModifyBug.fixHistoryDate(new Date(), null);

			// The log shows the entry one-based, matching the "Entry [n]" text on the page.
			updateLog(r, toUpdate, entry+1, sb.toString());
			bm.storeBug(toUpdate);
		}
	}

	/**
	 * Stores the new value in the entry as a string; a Date becomes its milliseconds. Returns a
	 * log block with the old value.
	 */
	public static String updateTraceField(BugStruct bs, int entry,
		Integer field, Object val, Object oldVal) throws Exception
	{
		BugEntry be = (BugEntry)bs.mBugHistory.elementAt(entry);
		if(val == null)
			be.setTraceField(bs.mContextId, field, null, false);
		else if(val instanceof java.util.Date)
			be.setTraceField(bs.mContextId, field, ""+((java.util.Date)val).getTime(), false);
		else
			be.setTraceField(bs.mContextId, field, val.toString(), false);

		if(!NON_TRACE_FIELDS.contains(field))
		{
			// History entries record changes, so when the following entry does not set this field,
			// the old value is written there. That keeps the state after that entry as it was. A
			// missing old value becomes "0" for hours, percent complete and parent, or ""
			// otherwise.
			if( (entry+1) != bs.mBugHistory.size())
			{
				BugEntry next = (BugEntry)bs.mBugHistory.elementAt(entry+1);
				if(next.getTraceField(field) == null)
				{
					if(oldVal instanceof java.util.Date)
						oldVal = ""+((java.util.Date)oldVal).getTime();
					if(oldVal == null)
					{
						if(field.equals(MainMenu.ACTUALHOURS) || field.equals(MainMenu.ESTIMATEDHOURS) ||
								field.equals(MainMenu.PERCENTCOMPLETE) || field.equals(MainMenu.PARENT))
							oldVal = "0";
						else
							oldVal = "";
					}
					next.setTraceField(bs.mContextId, field, oldVal.toString(), false);
				}
				else if(val.equals(next.getTraceField(field)))
				{
					next.setTraceField(bs.mContextId, field, null, false);
					entry++;
				}
			}
		}
		// Only when the edited entry, or the cleared one after it, is the newest does the bug's
		// current field change. It is set by reflection through mFieldTable; the description is
		// excluded. Example: with 5 entries, editing index 4 sets the current value.
		if((entry == bs.mBugHistory.size() - 1) &&
			!field.equals(MainMenu.DESCRIPTION))
		{
			Field f = (Field)MainMenu.mFieldTable.get(field);
			f.set(bs, val);
		}
		return "Field:     "+MainMenu.mFieldNameTable.get(field)+"\r\n"+
			"Old Value: "+oldVal+"\r\n";
	}

	/**
	 * Follows the same plan as updateTraceField for a user field, except for the cumulative and
	 * comment branches.
	 */
	public static String updateUserField(BugStruct bs, int entry,
		UserField uf, Object val, Object oldVal)
	{
		BugEntry be = (BugEntry)bs.mBugHistory.elementAt(entry);
		be.setUserField(uf, val.toString());

		if(uf.mCumulative || uf.mCommentField)
		{
			if(uf.mCumulative)
			{
				// A cumulative field's current value is the sum over every entry; values that are
				// missing or do not parse are skipped. Example: "2", none, "3.5" store "5.5".
				double total = 0.0;
				for(int i = 0; i < bs.mBugHistory.size(); i++)
				{
					BugEntry entry2 = (BugEntry)bs.mBugHistory.elementAt(i);
					try
					{
						double incr = new Double((String)entry2.getUserField(bs, uf.mId)).doubleValue();
						total += incr;
					}
					catch(Exception e){}
				}
				bs.mUserFields.put(new Integer(uf.mId), ""+total);
			}
		}
		else 
		{
			if((entry+1) != bs.mBugHistory.size())
			{
				BugEntry next = (BugEntry)bs.mBugHistory.elementAt(entry+1);
				if(next.getUserField(bs, uf.mId) == null)
				{
					// List-type fields with no old value leave the following entry untouched;
					// other types fall back to "".
					if(oldVal == null && uf.mType != UserField.LIST_TYPE && uf.mType != UserField.USER_LIST_TYPE &&
							uf.mType != UserField.GROUP_LIST_TYPE && uf.mType != UserField.PROJECT_LIST_TYPE)
						oldVal = "";
					if(oldVal != null)
						next.setUserField(uf, oldVal.toString());
				}
				else if(val.equals(next.getUserField(bs, uf.mId))) 
				{
					next.mUserFields.remove(new Integer(uf.mId));
					entry++;
				}
			}
		}
		if((entry == bs.mBugHistory.size() - 1) &&
			!uf.mCumulative)
				bs.setUserField(uf, val.toString());

		if(uf.mCumulative && oldVal == null)
			oldVal = "0";

		//Date fields store milliseconds
		if(uf.mType == UserField.DATE_TYPE)
		{
			try
			{
				oldVal = ""+new java.util.Date(Long.parseLong(oldVal.toString()));
			}
			catch(Exception e){}
		}

		return "Field:     "+uf.mName+"\r\n"+
			"Old Value: "+oldVal+"\r\n";
	}

	/**
	 * Nothing is allowed for read-only sessions or unless allowEditingOfHistoricalEntries is set.
	 * Admins are then always allowed, the bug's creator is allowed under
	 * allowCreatorEditingOfHistoricalEntries, and everyone else needs
	 * allowAllUserEditingOfHistoricalEntries.
	 */
	public static boolean userCanEditHistory(Request r, BugStruct bs)
	{
		boolean allow = false;
		Properties props = ContextManager.getGlobalProperties(r);
		if( r.getAttribute("READONLY").length() == 0 &&
			props.get("allowEditingOfHistoricalEntries") != null)
		{
			String login = r.getAttribute("login");
			if(r.mLongTerm.get("ADMIN") != null)
				allow = true;
			else
			{
				if( props.get("allowCreatorEditingOfHistoricalEntries") != null &&
					login.equals(bs.mEnteredBy))
					allow = true;
				else if(props.get("allowAllUserEditingOfHistoricalEntries") != null)
					allow = true;
			}
		}
		return(allow);
	}

	public void process(Request r)
	{
		ContextManager.getGlobalProperties(r);
		BugManager bm = ContextManager.getBugManager(r);
		BugStruct bs = null;
		long id = Long.parseLong(r.getAttribute("id"));
		try
		{
			bs = bm.loadBug(id, false);
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return;
		}

		if(!userCanEditHistory(r, bs))
		{
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		// entry is a zero-based index into mBugHistory; the page shows entry+1.
		int entry = Integer.parseInt(r.getAttribute("entry"));

		//AjaxWhoWhat
		AjaxWhoWhatUpdate.getInstance(bm.mContextId).enableAjaxWhoWhatScript(r, "Edit");
		try
		{
			//Load up and modify a bug
			r.mCurrent.put("id", ""+id);
			r.mCurrent.put("entry", ""+entry);
			BugEntry be = (BugEntry)bs.mBugHistory.elementAt(entry);
			// From here bs reflects the chosen entry instead of the current bug state.
			bs = getBugRepresentingBugEntry(r, bs, be, entry);
				
			String action = r.getAttribute("action");
			if("save".equals(action))
			{
				doSave(r, bs, id, entry);
				return;
			}

			// These flags turn the shared bug form into edit-history mode with no workflow and
			// without mandatory fields; doSave clears them.
			r.mCurrent.put(ConfigInfo.EDIT_HISTORY_ENTRY, "1");
			r.mCurrent.put(ConfigInfo.NO_WORKFLOW, "1");
			r.mCurrent.put(ConfigInfo.ALT_FIELD_CONTROL, getAltFieldControl(r));

			//Setup bug detail table
			ModifyBug.setupBugDetailTable(bs, r);

			String entryInfo = null;
			UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
			entryInfo = "<tr><td><b>Editing Historical Entry:</b> </td>"+
				"<td><SUB sBug> "+Project.getUniqueProjectId(bs)+", "+
				"Entry ["+(entry+1)+"]</td></tr>\r\n"+
				"<tr><td><b><SUB sDateModified>:</b> </td><td>"+ModifyBug.fixHistoryDate(be.mWhen, up)+"</td></tr>\r\n"+
				"<tr><td><b><SUB sModifiedBy>:</b> </td><td>"+be.mWho+"</td></tr>";

			r.mCurrent.put("entryInfo", entryInfo);
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Turns bs into a snapshot of the bug as of the given entry. Each field takes the entry's own
	 * value, or else the nearest earlier entry's value, and that value is also written back into
	 * be. The filled entry then replaces the one at the same index, so later comparisons see the
	 * effective values.
	 */
	public static BugStruct getBugRepresentingBugEntry(Request r, BugStruct bs, BugEntry be, int entry)
		throws Exception
	{
		//Traces, descriptions
		for(int c = 2; c < 29; c++)
		{
			Integer i = new Integer(c);
			getFieldForBugFromBugEntry(r, bs, be, (Field)MainMenu.mFieldTable.get(i),
				(Field)MainMenu.mHistoryFieldList.get(i), entry);
		}

		//Userfields
		if(be.mUserFields == null)
			be.mUserFields = new Hashtable();
		bs.mUserFields = (Hashtable)be.mUserFields.clone();

		Hashtable fields = ContextManager.getConfigInfo(bs.mContextId).getHashtable(ConfigInfo.FIELDS);
		BugManager bm = ContextManager.getBugManager(bs.mContextId);
		Enumeration e = fields.elements();
		while(e.hasMoreElements())
		{
			int c = entry - 1;
			String ufName = (String)e.nextElement();
			UserField uf = bm.getField(ufName);
			// Cumulative and comment fields are not inherited from earlier entries, and neither
			// are fields the entry already has.
			if(uf.mCumulative || uf.mCommentField || bs.getUserField(uf) != null)
				continue;

			for(;c >= 0; c--)
			{
				BugEntry earlierEntry = (BugEntry)bs.mBugHistory.elementAt(c);
				Object val = earlierEntry.getUserField(bs, uf.mId);
				if(val != null)
				{
					bs.setUserField(uf, val.toString());
					break;
				}
			}
		}
		be.mUserFields = (Hashtable)bs.mUserFields.clone();
		// Inserting at entry and removing entry+1 keeps the list length the same, with be at the
		// edited position.
		bs.mBugHistory.insertElementAt(be, entry);
		bs.mBugHistory.removeElementAt(entry+1);
		return(bs);
	}

	public static void getFieldForBugFromBugEntry(Request r, BugStruct bs, BugEntry be, Field bsField, Field beField, 
			int entry) throws Exception
	{
		// Fields with no history counterpart are skipped. So are fields with no bug counterpart,
		// except the description, which has none but is still shown.
		if(beField == null || (bsField == null && !beField.equals(MainMenu.mHistoryFieldList.get(MainMenu.DESCRIPTION)))) 
			return;
		Object o = beField.get(be);
		if(o == null)
		{
			for(int c = entry - 1; c >= 0; c--)
			{
				BugEntry earlierEntry = (BugEntry)bs.mBugHistory.elementAt(c);
				o = beField.get(earlierEntry);
				if(o != null)
				{
					beField.set(be, o);
					break;
				}
			}
		}
		if(o != null)
		{
			// The description goes to prepopulateDescription so the form shows it, rather than
			// into a bug field.
			if(beField.equals(MainMenu.mHistoryFieldList.get(MainMenu.DESCRIPTION)))
				r.mCurrent.put("prepopulateDescription", o);
			else
				bsField.set(bs, o);
		}
	}

	/**
	 * Works on a copy of the configured field control. Removing every key containing "Mand" drops
	 * the mandatory settings, so historic entries can be saved with empty fields.
	 */
	public static Hashtable getAltFieldControl(Request r)
	{
		Hashtable fieldControl = (Hashtable)ContextManager.getConfigInfo(r).
			getHashtable(ConfigInfo.FIELDCONTROL).clone();

		//Remove all mandatory fields
		Enumeration e = fieldControl.keys();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			if(key.indexOf("Mand") != -1)
				fieldControl.remove(key);
		}

		//Remove the specific fields
		Vector groups = (Vector)r.mLongTerm.get("group");
		if(groups != null)
		{
			BugManager bm = ContextManager.getBugManager(r);
			Enumeration e1 = groups.elements();
			while(e1.hasMoreElements())
			{
				String groupname = (String)e1.nextElement();
				Group g = bm.getGroup(groupname);
				for(int i = 0; i < IGNORE_FIELDS.size(); i++)
				{
					// Keys take the form groupId-fieldId; for example, group 7 gets "7-HISTORY",
					// which hides the history table.
					fieldControl.put(g.mGroupId+"-"+IGNORE_FIELDS.elementAt(i),
						AdminFieldControl.HIDDEN);
				}

				//Hide the history
				fieldControl.put(g.mGroupId+"-HISTORY", AdminFieldControl.HIDDEN);
			}
		}
		else
		{
			// A user with no group list gets the same hiding under the "-1-" prefix.
			for(int i = 0; i < IGNORE_FIELDS.size(); i++)
				fieldControl.put("-1-"+IGNORE_FIELDS.elementAt(i),
					AdminFieldControl.HIDDEN);

			//Hide the history
			fieldControl.put("-1-HISTORY", AdminFieldControl.HIDDEN);
		}

		return(fieldControl);
	}

	/**
	 * Appends a record to logs/editHistory.log, relative to the working directory, writing the
	 * explanatory header only when the file is new. Write errors go to ExceptionHandler and do not
	 * stop the save.
	 */
	public static void updateLog(Request r, BugStruct bs, int entry, String s)
	{
		try
		{
			createLogsDir();
			File f = new File("logs/editHistory.log");
			boolean addHeader = !f.exists();

			FileOutputStream fos = new FileOutputStream(f, true);
			PrintWriter pw = new PrintWriter(fos);

			if(addHeader)
			{
				pw.write("NOTE: This file is used to track any changes that are made by users    \r\n");
				pw.write("      when editing an entry in the history trail.  The bug ID, entry   \r\n");
				pw.write("      ID, user ID, date of the change, fields being changed, and field \r\n");
				pw.write("      values before the update are recorded.\r\n\r\n");
			}

			pw.write("Bug ID:    "+Project.getUniqueProjectId(bs)+"\r\n");
			pw.write("Entry ID:  "+entry+"\r\n");
			pw.write("User:      "+r.getAttribute("login")+"\r\n");
			pw.write("Date:      "+new Date()+"\r\n");
			pw.write(s+"\r\n");
			pw.close();
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Creates only the single logs directory when it is missing, and returns it whether or not
	 * creation worked.
	 */
	public static File createLogsDir()
	{
		File dir = new File("logs");
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}
}
