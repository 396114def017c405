/*
 * Runs the admin page for custom fields. Requests from users without the ADMIN entry get an error
 * page. Otherwise the "action" parameter picks one of three steps: save a submitted field
 * definition, load an existing field into the form, or remove a field from profiles and the field
 * order. A save copies form values onto a UserField, and storeUserFieldAndSetup registers it in
 * the config FIELDS hashtable, the BugManager field table and the field order, keyed by id plus
 * 100. The long-term "editing" entry links an edit step to the add step that follows it. After the
 * action, the page gets the list of existing fields and option rows that depend on global
 * properties.
 */
package com.other;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Field editor page; state between requests lives only in the Request's mCurrent and mLongTerm
 * maps.
 */
public class AdminField extends GenericAdmin implements Action
	{
	/**
	 * Saves uf, then brings every registry in line with its name. If oldkey is non-empty and
	 * differs from uf.mName, the old name leaves the FIELDS hashtable and the field-order entry is
	 * renamed. Example: renaming "Cost" to "Price" with mId 5 drops "Cost", renames entry "105" to
	 * "Price", swaps the field-table entry and adds "Price". key must equal uf.mName, because
	 * bm.getField(key) at the end relies on the addField call.
	 */
	public static void storeUserFieldAndSetup(BugManager bm, UserField uf, String oldkey, String key) throws SelroriaDataAccessException, IOException
		{
		ConfigInfo ci = ContextManager.getConfigInfo(bm.mContextId);
		Hashtable h = ci.getHashtable(ci.FIELDS);
		// The field is persisted before any registry is touched.
		bm.mFldStorageHelper.storeFld(uf);
		if (!oldkey.equals(""))
			{
			if (!oldkey.equals(uf.mName))
				{
				h.remove(oldkey);
				AdminFieldOrder.replaceCustomField(""+(uf.mId + 100), ""+(uf.mId + 100), uf.mName, bm.mContextId);
				}
			// The field-table entry is removed even when the name is unchanged, because addField
			// below re-adds it under uf.mName.
			bm.getFieldTable().remove(oldkey);
			}
		bm.addField(uf);
		// On an edit that keeps the name, the hashtable already holds the name, so it is only put
		// for new fields or renames.
		if (oldkey.equals("") || !oldkey.equals(uf.mName))
			{
			h.put(uf.mName, uf.mName);
			}
		// Writes the changed hashtable back to the config.
		ci.updateHashtable(ci.FIELDS, h);
		// Field-order ids are the field id plus 100, e.g. mId 7 becomes "107".
		AdminFieldOrder.addCustomField(""+(bm.getField(key).mId + 100), key, bm.mContextId);
		}

	@Override
	public void process(Request r)
		{
		// Without the ADMIN entry only the error page is set and nothing else runs.
		if (r.mLongTerm.get("ADMIN") == null)
			{
			r.mCurrent.put("page","com.other.error");
			r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
			}
		else
			{
			AdminMenu.getAdminSelectMenu(r);
			ConfigInfo ci = ContextManager.getConfigInfo(r);

			BugManager bm = ContextManager.getBugManager(r);
			String hashName = ci.FIELDS;
			Hashtable h = ci.getHashtable(hashName);

			String action = r.getAttribute("action");

			// Sorting is applied before any action, so the hashtable used to build the page below
			// already reflects the chosen sort.
			handleSort(r, h, hashName);

			// Defaults for a blank form: first type, one decimal place, no history. The edit
			// branch removes or overrides them.
			r.mCurrent.put("TYPE1SELECTED","CHECKED");
			r.mCurrent.put("mDecimalPlaces", 1+"");
			r.mCurrent.put("noHistorySelected","CHECKED");
			try
				{	
				// Only the LIST_TYPE branch can set this to true, and it later decides whether the
				// REST call runs.
				boolean listUpdated = false;
				// A save needs both action=add and an "add" value in the current request.
				if ("add".equals(action) && r.mCurrent.get("add") != null)
					{
				
					// The comma setting is read from the global properties of context 0, not from
					// this request's context.
					boolean allowCommas = ContextManager.getGlobalProperties(0).get("allowCommasInFieldNames") != null;
					
					String key = safeAdminText(r.getAttribute("key"),allowCommas);

					Hashtable hCurrent = ci.getHashtable(ci.FIELDS);

					UserField uf = new UserField(bm.mContextId);

					String oldkey = "";
					boolean editing = false;
					// An "editing" entry means the previous request opened this field for editing,
					// so its current name becomes oldkey.
					if (r.mLongTerm.get("editing") != null)
						{
						uf = (UserField) r.mLongTerm.get("editing");
						oldkey = uf.mName;
						editing = true;
						}
						
					//problem if trying to add an existing field name that is NOT the one being edited
					boolean nameTaken = (!oldkey.equals(key)) && (hCurrent.get(key) != null);
					// Example: while editing "Cost", submitting key "Price" when "Price" is
					// already in FIELDS is refused. Resubmitting "Cost" is allowed because it
					// equals oldkey.
					if (nameTaken)
						{
						r.mCurrent.put("errorMessage", "<SUB sCustomFieldExists>");
						}
					else	
						{
						// Renaming onto a name that BugManager knows but FIELDS lacks removes this
						// field's order entry and points the other field's order entry at this
						// field's id.
						if (r.mLongTerm.get("editing") != null)
							{
							uf = (UserField) r.mLongTerm.get("editing");
							oldkey = uf.mName;
							if ( (!oldkey.equals(key)) && (bm.getField(key) != null) )
								{
								//admin_fieldorder
								AdminFieldOrder.removeCustomField(""+(uf.mId + 100), ci.mContextId);
								AdminFieldOrder.replaceCustomField(""+(bm.getField(key).mId+100), ""+(uf.mId + 100), key, ci.mContextId);
								}
							}
						else if (bm.getField(key) != null)
							{
							uf = bm.getField(key);
							}
						uf.mName = key;
						// A missing or non-numeric type throws here; the outer catch logs it and
						// nothing is stored.
						uf.mType = Integer.parseInt(r.getAttribute("type"));
						uf.mLabel = r.getAttribute("label");
						// An empty label is stored as null, which the edit branch treats as "no
						// label".
						if (uf.mLabel.length() == 0)
							uf.mLabel = null;
						
						//fix up the history field settings	
						uf.mHistory = false;
						// All history modes are cleared first so that only the chosen one ends up
						// set. A historyType outside the three known values leaves every mode
						// false.
						uf.mHistoryOnly = false;
						uf.mCommentField = false;
						String historyType = (String)r.mCurrent.get("historyType");
						if ( (historyType == null)||(historyType.equals("keepHistory")) )
							uf.mHistory = true;
						else if (historyType.equals("commentField"))
							{
							uf.mCommentField = true;
							uf.mHistory = true;
							}
						else if (historyType.equals("historyOnly"))
							{
							uf.mHistoryOnly = true;
							uf.mHistory = true;
							}
						// Right alignment wins over centre alignment when both boxes are ticked.
						uf.mRightAlign = false;
						if (r.getAttribute("rightAlign").equals("on"))
							uf.mRightAlign = true;
						else if (r.getAttribute("centreAlign").equals("on"))
							uf.mCentreAlign = true;

						// The comment-history option is kept only for textarea fields and is
						// forced off for every other type.
						uf.mCommentFieldHistory = r.getAttribute("commentFieldHistory").equals("on") ? true : false;

						if (uf.mType != UserField.TEXTAREA_TYPE)
							{
							uf.mCommentFieldHistory = false;
							}
							
						// cumulative can only be specified for duration fields
						uf.mCumulative = false;
						uf.mCurrency = false;
						// For number fields, cumulative forces plain history on and overrides the
						// history mode chosen above, so this block must stay after the history
						// block.
						if( (uf.mType == UserField.NUMBER_TYPE) && r.getAttribute("cumulative").equals("on"))
							{
							uf.mCumulative = true;
							uf.mHistory = true;
							uf.mHistoryOnly = false;
							uf.mCommentField = false;
							}
						if( (uf.mType == UserField.NUMBER_TYPE) && r.getAttribute("currency").equals("on"))
							{
							uf.mCurrency = true;
							}
							
						// datetime can only be specified for date fields
						uf.mDateTime = false;
						// The date-time flag can be true only on date fields.
						if( (uf.mType == UserField.DATE_TYPE) && r.getAttribute("dateTime").equals("on"))
							{
							uf.mDateTime = true;
							}
							
						// For this and the checkboxes that follow, "on" sets the flag and any
						// other value clears it, so an unticked box clears a stored value.
						if (r.getAttribute("fullLine").equals("on"))
							{
							uf.mFullLine = true;
							}
						else
							{
							uf.mFullLine = false;
							}
							
						if (r.getAttribute("labelWrap").equals("on"))
							{
							uf.mLabelWrap = true;
							}
						else
							{
							uf.mLabelWrap = false;
							}
							
						if (r.getAttribute("addBlank").equals("on"))
							{
							uf.mAddBlank = true;
							}
						else
							{
							uf.mAddBlank = false;
							}
							
						if (r.getAttribute("addHint").equals("on"))
							{
							uf.mAddHint = true;
							}
						else
							{
							uf.mAddHint = false;
							}
							
						if (r.getAttribute("labelAbove").equals("on"))
							{
							uf.mLabelAbove = true;
							}
						else
							{
							uf.mLabelAbove = false;
							}
							
						try
							{
							// A blank labelSpan keeps the previous value. A non-numeric one is
							// reported and also keeps the previous value.
							String labelSpan = r.getAttribute("labelSpan");
							if (labelSpan != null && labelSpan.length() > 0)
								{
								uf.mLabelSpan = Integer.parseInt(labelSpan);
								}
							}
						catch(Exception ex)
							{
							ExceptionHandler.handleException(ex);
							}
						



						String hint = r.getAttribute("hintField");
						if (hint != null && hint.length() > 0)
							{
							// A non-empty hint is passed through safeVal before storing. A blank
							// hint clears it.
							uf.mHint = AdminLanguageChangeString.safeVal(hint);
							}
						else
							{
							uf.mHint = null;
							}
							
						if( r.getAttribute("uniqueValue").equals("on"))
							{
							uf.mUniqueValue = true;
							}
						else
							{
							uf.mUniqueValue = false;
							}
							
						try
							{
							// A missing or non-numeric value silently keeps the field's previous
							// decimal places.
							uf.mDecimalPlaces = Integer.parseInt(r.getAttribute("decimalplaces"));
							}
						catch(Exception e)
							{
							//error
							}

						if( r.getAttribute("defaultAsRtf").equals("on"))
							{
							uf.mDefaultAsRtf = true;
							}
						else
							{
							uf.mDefaultAsRtf = false;
							}
							
						if( r.getAttribute("labelAfterBox").equals("on"))
							{
							uf.mLabelAfterBox = true;
							}
						else
							{
							uf.mLabelAfterBox = false;
							}

						// Translation is keyed on the parameter being present at all, not on the
						// value "on".
						if (r.mCurrent.get("translated")  != null)
							{
							uf.mTranslated = true;
							}
						else
							{
							uf.mTranslated = false;
							}
							
						//list is only supported by DROPDOWN
						String listString = (String)r.mCurrent.get("list");

						// The list is rebuilt only for list fields when list text was posted;
						// otherwise the old list stays.
						if ( (uf.mType == UserField.LIST_TYPE) && (listString != null) )
							{
							// The previous list is kept so it can be compared with the new one
							// below.
							Hashtable oldList = uf.mList;
							DropdownHashtable dh = new DropdownHashtable();
							// Alphabetical lists sort by key; otherwise items keep the order they
							// were loaded in.
							if (r.mCurrent.get("alphabetical")  != null)
								{
								uf.mAlphabetical = true;
								dh.setSortOrder(DropdownHashtable.KEY);
								}
							else
								{
								uf.mAlphabetical = false;
								dh.setSortOrder(DropdownHashtable.LOAD);
								}
								
							uf.mListCheckGroup = (r.mCurrent.get("listCheckGroup")  != null);
							
							if (r.getAttribute("listCheckRows").length() > 0)
								{
								try
									{
									uf.mListCheckRows = Integer.parseInt(r.getAttribute("listCheckRows"));
									}
								catch(Exception ex)
									{
									ExceptionHandler.handleException(ex);
									}
								}

							uf.mListCombobox = (r.mCurrent.get("listCombobox")  != null);
								
							uf.mMultiSelect = (r.mCurrent.get("multiselect")  != null);

							// CR and LF are each delimiters, so blank lines are dropped. Each item
							// is both key and value, so duplicates collapse; e.g.
							// "Red\r\n\r\nRed\r\nBlue" yields Red and Blue.
							StringTokenizer toke = new StringTokenizer(listString,"\r\n");
							while(toke.hasMoreElements())
								{
								String item = (String) toke.nextElement();
								dh.put(item,item);
								}
							uf.mList = dh;
							
							//find out if list is updated
							try
								{
								// Contents are compared. If there was no previous list, the
								// exception is caught and the list counts as unchanged, so a new
								// list field never triggers the REST call.
								if (oldList.equals(uf.mList))
									listUpdated = false;
								else	
									listUpdated = true;
								}
							catch (Exception ex)
								{
								listUpdated = false;
								}
								
							}
							// if the field is add users then need to add list into hashtable
						if (uf.mType == UserField.USER_LIST_TYPE || uf.mType == UserField.GROUP_LIST_TYPE || uf.mType == UserField.PROJECT_LIST_TYPE)
							{
							// User, group and project fields start from the config's user-tags
							// list, and the project and group cases replace it below.
							uf.mList = ContextManager.getConfigInfo(uf.mContextId).mUserTagsDropdownHashtable;

							// user tags vs. projects
							if (uf.mType == UserField.PROJECT_LIST_TYPE)
								{
								// Project choices come from the current admin's profile and groups
								// held in the long-term request state.
								UserProfile up = (UserProfile) r.mLongTerm.get("userProfile");
								Vector groupNames = (Vector)r.mLongTerm.get("group");
								Vector groups = ContextManager.getBugManager(r).getGroups(groupNames);
								uf.mList = up.getProjectsHash(ci,groups);
								}
								
							if (uf.mType == UserField.GROUP_LIST_TYPE)
								{
								UserProfile up = (UserProfile) r.mLongTerm.get("userProfile");
								uf.mList = up.getGroupsHash();
								}
								
							uf.mListCheckGroup = (r.mCurrent.get("listCheckGroup") != null);
							
							if (r.getAttribute("listCheckRows").length() > 0)
								{
								try
									{
									uf.mListCheckRows = Integer.parseInt(r.getAttribute("listCheckRows"));
									}
								catch(Exception ex)
									{
									ExceptionHandler.handleException(ex);
									}
								}
							uf.mListCombobox = (r.mCurrent.get("listCombobox") != null);
								
							uf.mMultiSelect = (r.mCurrent.get("multiselect") != null);
												
							if( r.getAttribute("notifySelectedUserOrGroup").equals("on"))
								{
								uf.mNotifySelected = true;
								}
							else
								{
								uf.mNotifySelected = false;
								}
							}
						if( r.getAttribute("useIdListPicker").equals("on"))
							{
							uf.mUseIdListPicker = true;
							}
						else
							{
							uf.mUseIdListPicker = false;
							}
						// Parent-track fields require a numeric parentTrack (otherwise the outer
						// catch aborts the save). A bad parent field id is ignored and keeps the
						// old value.
						if (uf.mType == UserField.PARENTTRACK_TYPE)
							{
							uf.mOtherTrack = Integer.parseInt(r.getAttribute("parentTrack"));
							try
								{
								uf.mOtherTrackField = Integer.parseInt(r.getAttribute("parentTrackFieldId"));
								}
							catch(Exception ex)
								{
								}
							// A blank display list defaults to field numbers 1 to 6.
							String fieldDisplay = (r.getAttribute("parentFieldDisplay")).trim();
							if (fieldDisplay == null || fieldDisplay.trim().length() == 0)
								{
								fieldDisplay = "1 2 3 4 5 6";
								}
							uf.mOtherTrackFields = Util.string2Vector(fieldDisplay);
							// Format and attributes are reset first, so clearing the inputs clears
							// the stored values.
							uf.mOtherTrackFormat = null;
							String fieldFormat = r.getAttribute("parentFieldFormat");
							if (fieldFormat != null && fieldFormat.trim().length() > 0)
								{
								uf.mOtherTrackFormat = fieldFormat;
								}

							uf.mOtherTrackAttributes = null;
							String fieldAttributes = r.getAttribute("parentFieldAttributes");
							if (fieldAttributes != null && fieldAttributes.trim().length() > 0)
								{
								uf.mOtherTrackAttributes = Util.string2hash(fieldAttributes);
								}
								
							uf.mSingleParentRelationship = false;
							if ("on".equals(r.mCurrent.get("singleParentRelationship")))
								{
								uf.mSingleParentRelationship = true;
								}
							}
						// Field links take their parent from localParentId and default the remote
						// field list to "1".
						if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
							{
							uf.mOtherTrack = Integer.parseInt(r.getAttribute("localParentId"));
							String fieldDisplay = (r.getAttribute("remoteFieldId")).trim();
							if (fieldDisplay == null || fieldDisplay.trim().length() == 0)
								{
								fieldDisplay = "1";
								}
							uf.mOtherTrackFields = Util.string2Vector(fieldDisplay);
							}
						// Child-track fields use the same rules as parent-track ones, read from
						// the child* parameters.
						if (uf.mType == UserField.CHILDTRACK_TYPE)
							{
							uf.mOtherTrack = Integer.parseInt(r.getAttribute("childTrack"));
							try
								{
								uf.mOtherTrackField = Integer.parseInt(r.getAttribute("childTrackFieldId"));
								}
							catch(Exception ex)
								{
								}
							String fieldDisplay = (r.getAttribute("childFieldDisplay")).trim();
							if (fieldDisplay == null || fieldDisplay.trim().length() == 0)
								{
								fieldDisplay = "1 2 3 4 5 6";
								}
							uf.mOtherTrackFields = Util.string2Vector(fieldDisplay);
							uf.mOtherTrackFormat = null;
							String fieldFormat = r.getAttribute("childFieldFormat");
							if (fieldFormat != null && fieldFormat.trim().length() > 0)
								{
								uf.mOtherTrackFormat = fieldFormat;
								}

							uf.mOtherTrackAttributes = null;
							String fieldAttributes = r.getAttribute("childFieldAttributes");
							if (fieldAttributes != null && fieldAttributes.trim().length() > 0)
								{
								uf.mOtherTrackAttributes = Util.string2hash(fieldAttributes);
								}
								
							}
						// showToAll is updated only when a related track is set; other fields keep
						// their previous value.
						if (uf.mOtherTrack > 0)	
							{
							if ("on".equals(r.mCurrent.get("showToAll")))
								{
								uf.mShowToAll = true;
								}
							else
								{
								uf.mShowToAll = false;
								}
							}
						
						// Custom fields may turn currency on even though it was reset for all
						// non-number types above. mCufReset runs after the class and formula are
						// assigned.
						if (uf.mType == UserField.CUSTOM_TYPE)
							{
							if (r.getAttribute("currency").equals("on"))
								{
								uf.mCurrency = true;
								}

							uf.mCustomClass = r.getAttribute("customClass");
							uf.mCustomClassFormula = r.getAttribute("customClassFormula");

							uf.mCufReset();
							}
							
						}//end of adding new field
					
					// Skipped when the duplicate-name error was set above, so nothing is stored.
					if (!nameTaken)
						{
						// Stored only after every form value has been copied onto uf.
						storeUserFieldAndSetup(bm,uf,oldkey,key);
						// The REST notification runs only when list contents changed. A failure
						// there is logged and does not undo the save.
						if (listUpdated)
							{
							try
								{
								restCallsForUpdatedListField(uf);
									
								}
							catch (Exception ex)
								{
								ExceptionHandler.handleException(ex);
								}
							}

						// The log uses the raw key parameter, not the cleaned name.
						AdminLogger.addMessage(r,"field","Custom Field ["+r.getAttribute("key")+"] "+(editing?"edited":"created"));
						}
					}
				else if ("edit".equals(action))
					{
					// An unknown key leaves the default blank form.
					UserField uf = bm.getField((String)r.mCurrent.get("key"));
					if (uf != null)
						{
						r.mCurrent.put("EditMessage","<B><SUB sFieldEditing>: "+uf.mName+"</B>");
						// Kept in long-term state so the next add request updates this field
						// instead of creating one.
						r.mLongTerm.put("editing",uf);
						r.mCurrent.remove("TYPE1SELECTED");
						r.mCurrent.remove("noHistorySelected");
						int mType = uf.mType;
						// Example: a field of type 3 gets "TYPE3SELECTED" checked in place of the
						// default.
						r.mCurrent.put("TYPE"+mType+"SELECTED","CHECKED");
						r.mCurrent.put("origKey",uf.mName);
						r.mCurrent.put("mDecimalPlaces",uf.mDecimalPlaces+"");

						if (uf.mLabel != null)
							{
							r.mCurrent.put("labelValue", AdminLanguageEditString.safeVal(uf.mLabel));
							}

						if (uf.mDefaultAsRtf)
							{
							r.mCurrent.put("defaultAsRtfChecked", "CHECKED");
							}

						if (uf.mLabelAfterBox)
							{
							r.mCurrent.put("labelAfterBoxChecked", "CHECKED");
							}
						
						if (uf.mFullLine)
							{
							r.mCurrent.put("fullLineChecked","CHECKED");
							}
							
						if (uf.mLabelWrap)
							{
							r.mCurrent.put("labelWrapChecked","CHECKED");
							}
							
						if (uf.mAddBlank)
							{
							r.mCurrent.put("addBlankChecked","CHECKED");
							}
							
						if (uf.mLabelAbove)
							{
							r.mCurrent.put("labelAboveChecked","CHECKED");
							}
							
						// Only spans above 1 preselect an option, so 1 or less leaves the form
						// default.
						if (uf.mLabelSpan > 1)
							{
							r.mCurrent.put("labelSpan"+uf.mLabelSpan+"Selected","SELECTED");
							}
							
							
						if (uf.mAddHint)
							{
							r.mCurrent.put("addHintChecked","CHECKED");
							}

						if (uf.mHint != null)
							{
							// The hint is wrapped in FBTNOSUB tags around the safeVal output.
							r.mCurrent.put("hint","<FBTNOSUB>" + AdminLanguageEditString.safeVal(uf.mHint) + "</FBTNOSUB>");
							}

						if (uf.mUniqueValue)
							{
							r.mCurrent.put("uniqueValueChecked", "CHECKED");
							}

						if (uf.mCumulative)
							{
							r.mCurrent.put("CUMULATIVE_CHECKED", "CHECKED");
							}
						if (uf.mDateTime)
							{
							r.mCurrent.put("DATETIME_CHECKED", "CHECKED");
							}
						if (uf.mRightAlign)
							{
							r.mCurrent.put("RIGHTALIGN_CHECKED", "CHECKED");
							}

						if (uf.mCommentFieldHistory)
							{
							r.mCurrent.put("commentFieldHistoryChecked", "CHECKED");
							}
						if (uf.mCurrency)
							{
							r.mCurrent.put("CURRENCY_CHECKED", "CHECKED");
							}
						// The history radio is chosen in the same precedence the save uses:
						// comment field, then history only, then history, then none.
						if (uf.mCommentField)
							{
							r.mCurrent.put("commentFieldSelected","CHECKED");
							}
						else if (uf.mHistoryOnly)
							{
							r.mCurrent.put("historyOnlySelected","CHECKED");
							}
						else if (uf.mHistory)
							{
							r.mCurrent.put("keepHistorySelected","CHECKED");
							}
						else
							{
							r.mCurrent.put("noHistorySelected","CHECKED");
							}
							
						// List values are joined with newlines, the same format the save branch
						// splits, in the hashtable's enumeration order.
						if ( (uf.mType == UserField.LIST_TYPE) && (uf.mList != null) && (uf.mList.size() > 0) )
							{
							StringBuffer sb = new StringBuffer("");

							//fill the list with values
							Enumeration e = uf.mList.keys();
							while (e.hasMoreElements()) 
								{
								if (sb.length() > 0)
									sb.append("\n");
								String val = (String)e.nextElement();
								sb.append(val);
								}
								
							r.mCurrent.put("mList",sb.toString());
							}


						if (uf.mNotifySelected)
							{
							r.mCurrent.put("notifySelectedUserOrGroupChecked", "CHECKED");
							}
							
						if (uf.mUseIdListPicker)
							{
							r.mCurrent.put("useIdListPickerChecked", "CHECKED");
							}
						if (uf.mAlphabetical)
							{
							r.mCurrent.put("alphabeticalChecked", "CHECKED");
							}
							
						if (uf.mTranslated)
							{
							r.mCurrent.put("translatedChecked", "CHECKED");
							r.mCurrent.put("mListReadonly","READONLY");
							// Translated lists are shown read-only, with a pointer to the
							// translation link.
							r.mCurrent.put("mListReadonlyInst","<font color=red>READONLY - USE TRANSLATION LINK</font>");
							}

						if (uf.mListCheckGroup)
							{
							r.mCurrent.put("listCheckGroupChecked", "CHECKED");
							}

						r.mCurrent.put("listCheckRows", uf.mListCheckRows+"");
						
						if (uf.mListCombobox)
							{
							r.mCurrent.put("listComboboxChecked", "CHECKED");
							}

						if (uf.mMultiSelect)
							{
							r.mCurrent.put("multiselectChecked", "CHECKED");
							}

						if (uf.mSingleParentRelationship)
							{
							r.mCurrent.put("singleParentRelationshipChecked", "CHECKED");
							}

						// Track values are echoed back only for the three related-track types.
						if (uf.mOtherTrack >  -1)
							{
							if (uf.mType == UserField.CHILDTRACK_TYPE)
								{
								r.mCurrent.put("childTrack", uf.mOtherTrack+"");
								if (uf.mOtherTrackField >= 0)
									r.mCurrent.put("childTrackFieldId", uf.mOtherTrackField+"");
								}
							else if (uf.mType == UserField.PARENTTRACK_TYPE)
								{
								r.mCurrent.put("parentTrack", uf.mOtherTrack+"");
								if (uf.mOtherTrackField >= 0)
									r.mCurrent.put("parentTrackFieldId", uf.mOtherTrackField+"");
								}
							else if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
								{
								r.mCurrent.put("localParentId", uf.mOtherTrack+"");
								}
							if (uf.mShowToAll)
								{
								r.mCurrent.put("showToAll", "CHECKED");
								}
							}

						if (uf.mOtherTrackFields != null)
							{
							// A null format is shown as an empty box.
							String format = uf.mOtherTrackFormat == null ? "" : uf.mOtherTrackFormat;
							if (uf.mType == UserField.CHILDTRACK_TYPE)
								{
								r.mCurrent.put("childFieldDisplay", Util.vector2String(uf.mOtherTrackFields));
								r.mCurrent.put("childFieldFormat", format);
								}
							else if (uf.mType == UserField.PARENTTRACK_TYPE)
								{
								r.mCurrent.put("parentFieldDisplay", Util.vector2String(uf.mOtherTrackFields));
								r.mCurrent.put("parentFieldFormat", format);
								}
							else if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
								{
								r.mCurrent.put("remoteFieldId", Util.vector2String(uf.mOtherTrackFields));
								}
							}

						if (uf.mOtherTrackAttributes != null)
							{
							if (uf.mType == UserField.CHILDTRACK_TYPE)
								{
								r.mCurrent.put("childFieldAttributes", Util.hash2String(uf.mOtherTrackAttributes));
								}
							else if (uf.mType == UserField.PARENTTRACK_TYPE)
								{
								r.mCurrent.put("parentFieldAttributes", Util.hash2String(uf.mOtherTrackAttributes));
								}
							}
						
						if (uf.mCustomClass != null)
							{
							r.mCurrent.put("customClass", uf.mCustomClass);
							}
							
						if (uf.mCustomClassFormula != null)
							{
							// The formula goes through safeVal, then fixQuotes, before being
							// placed in the form.
							r.mCurrent.put("customClassFormula", ModifyBug.fixQuotes(AdminLanguageEditString.safeVal(uf.mCustomClassFormula)));
							}

						}
					}
				else if ("delete".equals(action))
					{
					// The field is removed from profiles, and the returned profile replaces the
					// stored one so the session sees the change.
					UserProfile temp = (UserProfile)r.mLongTerm.get("userProfile");
					temp = bm.removeFieldFromProfiles(r.getAttribute("key"),temp);
					r.mLongTerm.put("userProfile", temp);//this will get it to refresh

					//only delete a field if there is no forwardpage - otherwise we delete the field when we dont mean to
					if (r.mLongTerm.get("CD-forwardpage") == null)
						{
						//admin_fieldorder
						AdminFieldOrder.removeCustomField(""+(bm.getField(r.getAttribute("key")).mId + 100), bm.mContextId);

						// The log entry is written only together with the field-order removal.
						AdminLogger.addMessage(r,"field","Custom Field ["+r.getAttribute("key")+"] deleted");
						}
					}

				// Every action except edit resets the list text and drops the editing context,
				// including a save refused for a taken name, so the next submit creates a new
				// field.
				if (!"edit".equals(action))
					{
					StringBuffer sb = new StringBuffer("");

					// The list box's default text for a new field.
					sb.append("[-a-]\n");
					sb.append("[-b-]\n");
					
					r.mCurrent.put("mList",sb.toString());
					r.mLongTerm.remove("editing");
					}
					
				}
			catch(Exception e)
				{
				// Any exception during the action is logged and the page is still built from the
				// current hashtable.
				ExceptionHandler.handleException(e);
				}
			// The FIELDS hashtable must be a DropdownHashtable, because it is cast here and in
			// getCustomFieldIds.
			Vector ids = getCustomFieldIds(r, h,bm.mContextId);
			DropdownHashtable dh = (DropdownHashtable)h;
			// Each existing field gets an edit link to this page with action=edit, alongside the
			// ids built just above.
			String existing = generateExisting(h, hashName, "com.other.AdminField&action=edit","<SUB sEditField>", false, ids);
		
			r.mCurrent.put("existing", existing);
			r.mCurrent.put("menu", dh.getDropdown(""));

			// Marks the radio button of the current sort order, e.g. order 2 sets "sort2checked".
			int val = dh.getSortOrder();
			r.mCurrent.put("sort"+ val + "checked", "checked");

			r.mCurrent.put("labelRow", "\n<tr>\n  <td><b>Label:</b></td>\n  <td colspan=2><input style=\"width: 50%;\" name=\"label\" value=\"<SUB labelValue>\"></td>\n</tr>");
			
			// These optional form rows appear only when the matching global property of context 0
			// is set.
			if (ContextManager.getGlobalProperties(0).get("enableUniqueValueFields") != null)
				{
				r.mCurrent.put("uniqueValueRow", "\n<tr>\n<td colspan=3><input type=\"checkbox\" name=\"uniqueValue\" <SUB uniqueValueChecked>> Unique Value </td>\n</tr>");
				}
			if (ContextManager.getGlobalProperties(0).get("useNewDatePicker") != null)
				{	
				r.mCurrent.put("dateTimeRow", "&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"checkbox\" name=\"dateTime\" <SUB DATETIME_CHECKED>><SUB sFieldTypeDateTime><BR><P>");
				}
				
			if (ContextManager.getGlobalProperties(0).get("enableTrackRelationshipFieldId") != null)
				{
				r.mCurrent.put("parentTrackFieldRow", "<tr><td>&nbsp;&nbsp;&nbsp;&nbsp;Parent Track Field ID:</td><td><input type=text name=parentTrackFieldId value=\"<SUB parentTrackFieldId>\"></td></tr>");
				r.mCurrent.put("childTrackFieldRow", "<tr><td>&nbsp;&nbsp;&nbsp;&nbsp;Child Track Field ID:</td><td><input type=text name=childTrackFieldId value=\"<SUB childTrackFieldId>\"></td></tr>");
				}
				
			r.mCurrent.put("multiSelectRow", "\n<tr>\n    <td valign=top>&nbsp;</td>\n    <td align=left><input type=\"checkbox\" name=\"multiselect\" <SUB multiselectChecked>>Multi-Select</td>\n</tr>");


			if (ContextManager.getGlobalProperties(0).get("enablePriorityLadderFields") != null)
				{
				r.mCurrent.put("priorityLadderRow", "<input type=\"radio\" name=\"type\" value=\"12\" <SUB TYPE12SELECTED>>Priority Ladder<BR>");
				}
				
			// The custom-id note is shown only when at least one field exists.
			if (!h.isEmpty())
				{
				r.mCurrent.put("customIdNote", "<SUB sCustomFieldIdNote>");
				}
			}
		}

	/**
	 * Reads the config file "rest"+(100+id)+".cfg", e.g. rest104.cfg for mId 4; if there is none,
	 * it does nothing. Otherwise it posts the field's list keys as a quoted, comma-separated
	 * string.
	 */
	public static void restCallsForUpdatedListField(UserField uf)
		{
		Hashtable restSettings = SkinManager.loadConfigFileIfModified("rest"+(100+uf.mId)+".cfg", -1);
		if (restSettings == null)
			{
			return;//the rest call is not configured - so nothing to do
			}
		
		
		Request rTemp = new Request();
		String list = "";
		// Keys are taken in SortedEnumeration order and quoted, e.g. A and B become "A","B".
		SortedEnumeration se = new SortedEnumeration(uf.mList.keys());
		while(se.hasMoreElements())
			{
			Object val = se.nextElement();
			if (list.length() > 0)
				{
				list += ",";
				}
			list += "\"" + val + "\"";
			}
		rTemp.mCurrent.put("LIST", list);
	
			
		// Host and response message both come from the field's REST config file.
		RestSender rs = new RestSender((String)restSettings.get("host"));
		rTemp.mCurrent.put("RESPONSE", restSettings.get("message"));

		rs.sendMessage(rTemp, "com.other.Response");
		
		// Only a non-null response is logged.
		if (rs.getResponse() != null)
			{
			ExceptionHandler.addMessage("Updated list field " + uf.mName + " - sent REST Request. Response:\r\n" + rs.getResponse());
			}
		}

	// builds the id/type description shown next to each custom field
	public static Vector getCustomFieldIds(Request r, Hashtable h, int contextId)
		{
		// Returns one entry per key in the order of getKeysForList(null), including keys whose
		// field is missing.
		BugManager bm = ContextManager.getBugManager(contextId);
		Vector ret = new Vector();
		Enumeration e = ((DropdownHashtable)h).getKeysForList(null);
		while(e.hasMoreElements())
			{
			String key = (String)e.nextElement();
			UserField uf = bm.getField(key);
			if (uf != null)
				{
				String trans = "";
				if (uf.mTranslated)
					{
					// Translated fields get a translation link with the URL-encoded key, plus the
					// name in the viewer's language when one is stored.
					trans = "</td><td>&nbsp;&nbsp;<a href=\"<SUB URLADD>&page=com.other.AdminFieldListTranslations&key="+URLEncoder.encode(key)+"\"><SUB sFieldTypeListTranslate></a>";

					UserProfile up = (UserProfile) r.mLongTerm.get("userProfile");
					if (up != null && uf.mTranslations != null)
						{
						Hashtable nt = (Hashtable)uf.mTranslations.get("NameTranslations");
						if (nt != null)
							{
							// A missing translation for the user's language shows as empty
							// brackets.
							String s = (String)nt.get(up.mLanguage);
							if (s == null)
								{
								s = "";
								}
							trans += "&nbsp;&nbsp;[" + s + "]";
							}
						}
					}
				// The type name is looked up in TYPES by the field's mType.
				ret.addElement("[<SUB sCustomFieldId>: " + uf.mId + ", Type: " + uf.TYPES[uf.mType] + "]" + trans);
				}
			else
				{
				// A key in the hashtable with no matching field is still listed, marked as
				// unknown.
				ret.addElement("[<SUB sCustomFieldId>: Unknown, " + key + " field does not exist?]");
				}
			}
		return ret;
		}

	}
