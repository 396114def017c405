/*
 * Turns an uploaded spreadsheet-style file into workflow rules for admins. It reads the file with
 * the inherited ImportCheck helpers, which fill the shared fields mRows, mCheckString,
 * mErrorString, mLineCount and mHeaderCount. process checks for the ADMIN entry and then sends an
 * upload to doYonaLoveImport when a "yona" attribute is present, or to doPchImport otherwise. Each
 * import resets the shared fields before calling readImportFile, saves each rule with storeWf and
 * then addWorkflow, and writes the rule name into its context's WORKFLOW dropdown through
 * ConfigInfo.updateHashtable. clearImportedRules undoes the rules that were flagged wfImported.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public 	class 	AdminWorkflowImport 	extends 	ImportCheck 	implements 	Action
{
    /**
     * Field id in the context-1 manager whose dropdown list is rebuilt from the item names in a
     * paired-row file. The same number 28 is written literally into the trigger expression built
     * further down.
     */
    public static final int YONA_PROJSELECTITEM = 28;
    /**
     * Field id that holds the item name in the context-3 manager. It is used as a filter field,
     * and with the 100 offset as the auto-change key, so 2 becomes "auto-102".
     */
    public static final int YONA_ITEMNAME = 2;
    public static final int YONA_ITEMTYPE = 1;
    public static final int YONA_TASKITEM = 1;
    public static final int YONA_TASKCATEGORY = 2;
	/**
	 * The invokation point for the action
	 * @param r the current request object
	 */
	public void process(Request r)
	{
        // Only sessions that hold the ADMIN entry may import. Everyone else gets the no-permission
        // error page and nothing is read.
        if (r.mLongTerm.get("ADMIN") == null)
        {
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
    	if (r.mCurrent.get("upload") != null)
    	{
    		// The error page also serves as the result page. The import summary and any errors are
    		// shown through errorMessage, and the imports change the page only for an invalid
    		// upload.
    		r.mCurrent.put("page", "com.other.error");
    		try 
    		{		
                // Only the presence of the attribute matters here; its value is never read.
                boolean	yona = r.mCurrent.get("yona") != null;
                if (yona)
                {
                    doYonaLoveImport(r);
                } else
                {
                    doPchImport(r);
                }
    		} catch (Exception ex)
    		{
                // Any exception from either import replaces the summary with this generic text.
                // Rules already stored before the failure stay stored.
                r.mCurrent.put("errorMessage", "Encountered error during import.  See Exception Log for details.");
    			ExceptionHandler.handleException(ex);
    		}
    	}
	}
    
    
    /**
     * Makes one rule per data row. Column 0 is the rule name, and columns whose header starts with
     * "auto-" become auto-change values. The other columns are only logged.
     */
    public void		doPchImport(Request req) throws Exception
    {
        // The permission check is repeated so that a direct call, not through process, is also
        // refused.
        if (req.mLongTerm.get("ADMIN") == null)
        {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        AdminMenu.getAdminSelectMenu(req);
        // These fields live on the action instance, so they must be cleared or earlier uploads
        // would leak into this result.
        mRows = new Vector<Vector>();
        mCheckString = new StringBuffer("");
        mErrorString = new StringBuffer("");

        String filename = req.getAttribute("uploadFilename");
        String contents = this.getUploadContents(req);
        if ((contents != null) && (contents.length() > 0))
        {
                readImportFile(contents);
                if (mErrorString.length() > 0)
                {
                    mErrorString.insert(0, "<SUB sErrorsFollow> : <BR>\n");
                    mCheckString.append(mErrorString.toString());
                }
                // Both inserts go at index 0, so the filename line ends up first, then the counts
                // line, then the check text and the errors.
                mCheckString.insert(0,"<SUB sConfirmLines> [" + mLineCount + "] , <SUB sConfirmFields> [" + mHeaderCount + "]<BR>\n");
                mCheckString.insert(0,"ReadImportFile --> " + filename + "<BR>\n");
                req.mCurrent.put("errorMessage",mCheckString.toString());
        	BugManager bm = ContextManager.getBugManager(req);
                // Row 0 is the header and data starts at row 1. If the file yields no rows,
                // elementAt(0) throws and process reports the generic error.
                Vector<String> vHeaderRow = (Vector<String>)mRows.elementAt(0); 
                Vector<String> headersToProcess = new Vector<String>(vHeaderRow.size());
                for (int i = 1 ; i < mRows.size() ; i++)
                {
                        Vector row = (Vector)mRows.elementAt(i);
                        WorkflowStruct wf = new WorkflowStruct(bm.mContextId);
                        String name = "";
                        for (int j = 0; j <  row.size() ; j++)
                        {
                                String val = (String)row.elementAt(j);
                                if (j == 0)
                                {
                                        name = AdminField.safeAdminText(val);
                                        // When a rule with this name already exists, the new
                                        // struct takes its wfId, so storing it replaces that rule
                                        // instead of adding a second one.
                                        if (bm.getWorkflow(name) != null)
                                        {
                                            WorkflowStruct existingWf = bm.getWorkflow(name);
                                            wf.wfId = existingWf.wfId;
                                        }
                                        wf.wfNormalChange = true;				//need this set to persist those SP fields that are changed from common code (like workflow change and resolver mail)
                                        wf.wfDisabledAllowForEventOrTrigger = true;      //workflow is disabled BUT all sub WF can still run because this WF is being used for field presentation
                                        // The wfImported flag is what clearImportedRules looks for
                                        // when it removes imported rules.
                                        wf.wfImported = true;
                                        // Imported rules get an empty filter; only their
                                        // auto-change values come from the file.
                                        wf.wfDef = new WorkflowFilterStruct(bm.mContextId,false);
                                        wf.wfAutoChange = new Hashtable();
                                        wf.wfName = name;
                                }
                                else
                                {
                                    String header = "" + vHeaderRow.elementAt(j);
                                    ExceptionHandler.addMessage("WF Import: " + header + "=" + val);
                                    if (header.startsWith("auto-"))
                                    {
                                        // A numeric suffix is used as given: the header "auto-5"
                                        // gives the key "auto-5". A field name is looked up and
                                        // offset by 100: "auto-Status" with a field id of 7 gives
                                        // the key "auto-107".
                                        String fieldname = header.substring("auto-".length());
                                        int fieldNo = -1;
                                        try
                                        {
                                            fieldNo = Integer.parseInt(fieldname);
                                        }
                                        catch (Exception ex)
                                        {
                                            fieldNo = bm.getField(fieldname).mId + 100;
                                        }
                                        wf.wfAutoChange.put("auto-" + fieldNo,val);
                                    }
                                }
                        }
                        if (wf != null)
                        {
                                // The rule is persisted first and then registered with the
                                // manager.
                                bm.storeWf(wf);
                                bm.addWorkflow(wf);
                        }

                        // The name is added to the context's WORKFLOW dropdown and saved once for
                        // each row, so a failure partway through leaves the earlier rows listed.
                        ConfigInfo ci = ContextManager.getConfigInfo(bm.mContextId);
                        DropdownHashtable dh = (DropdownHashtable)ci.getHashtable(ConfigInfo.WORKFLOW);
                        dh.put(wf.wfName,wf.wfName,null);
                        ci.updateHashtable(ConfigInfo.WORKFLOW,dh);
                }
        } else
        {
                req.mCurrent.put("errorMessage","<B>Invalid File / URL </B>");
                req.mCurrent.put("page","com.other.error");
        }
    }

	/**
	 * A variant that validates the headers before creating rules. Column 0's header names a field,
	 * and the row's value in that column becomes the rule's filter condition. The rule name is the
	 * values of columns 0 and 1 joined by a space. Every column after 0, including column 1,
	 * becomes an auto-change on its header field's id plus 100. For example, headers
	 * "Status,Owner" and the row "Open,Alpha" give a filter of Status = Open, the name "Open
	 * Alpha", and auto-(Owner id + 100) = Alpha.
	 */
	public void		doImport(Request req)  	throws Exception
	{
        if (req.mLongTerm.get("ADMIN") == null)
        {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        AdminMenu.getAdminSelectMenu(req);
        mRows = new Vector<Vector>();
        mCheckString = new StringBuffer("");
        mErrorString = new StringBuffer("");

        String filename = req.getAttribute("uploadFilename");
    	String contents = this.getUploadContents(req);
    	if ((contents != null) && (contents.length() > 0))
    	{   
            		readImportFile(contents);
                        // These inherited checks add their findings to mCheckString and
                        // mErrorString before the summary is built.
                        createValidHeaderList(req);
                        checkHeaders(req);
                        checkInfo(req);
	                if (mErrorString.length() > 0)
	                {
	                        mErrorString.insert(0, "<SUB sErrorsFollow> : <BR>\n");
                	        mCheckString.append(mErrorString.toString());
	                }
			mCheckString.insert(0,"<SUB sConfirmLines> [" + mLineCount + "] , <SUB sConfirmFields> [" + mHeaderCount + "]<BR>\n");
               		mCheckString.insert(0,"ReadImportFile --> " + filename + "<BR>\n");
               		req.mCurrent.put("errorMessage",mCheckString.toString());
        	BugManager bm = ContextManager.getBugManager(req);

			Vector vHeaderRow = (Vector)mRows.elementAt(0); 
                        for (int i = 1 ; i < mRows.size() ; i++)
                        {
                                Vector row = (Vector)mRows.elementAt(i);
                                WorkflowStruct wf = new WorkflowStruct(bm.mContextId);
                                wf.wfNormalChange = true;
                                // Rules from this path are marked as new-entry rules and are not
                                // tied to an existing rule id.
                                wf.wfNewEntry = true;
                                wf.wfAutoChange = new Hashtable();
                                String name = "";

				for (int j = 0; j <  row.size() ; j++)
                                {
                                        String val = (String)row.elementAt(j);
                                        if (j == 0)
                                        {
                                                name = val;
                                                UserField uf = bm.getField("" + vHeaderRow.elementAt(j));
                                                wf.wfDef = new WorkflowFilterStruct(bm.mContextId,false);
                                                wf.wfDef.mSpFieldChanged = new Vector();
                                                // mSpFieldChanged records the filter field as its id
                                                // plus 100, as a string, which matches the
                                                // auto-change numbering.
                                                wf.wfDef.mSpFieldChanged.addElement("" + (uf.mId + 100));
						Vector temp = new Vector(1);
                                                temp.addElement(val);
                                                wf.wfDef.setUserField(uf,temp);

                                        }
                                        else
                                        {
                                                if (j == 1)
                                                {
                                                        name = name + " " + val;
                                                        // The name is set only when column 1 exists. A row
                                                        // with a single column leaves wfName unset.
                                                        wf.wfName = GenericAdmin.safeAdminText(name);
                                                }

						// Column 1 also falls through to here, so it is used both in the name and
						// as an auto-change value.
						int fieldNo = bm.getField("" + vHeaderRow.elementAt(j)).mId + 100;
                                        	wf.wfAutoChange.put("auto-" + fieldNo,val);
                                        }
                                }
                                if (wf != null)
                                {
                                        bm.storeWf(wf);
                                        bm.addWorkflow(wf);
                                }

                                ConfigInfo ci = ContextManager.getConfigInfo(bm.mContextId);
                                DropdownHashtable dh = (DropdownHashtable)ci.getHashtable(ConfigInfo.WORKFLOW);
                                dh.put(wf.wfName,wf.wfName,null);
                                ci.updateHashtable(ConfigInfo.WORKFLOW,dh);
                        }
    	} else 
    	{
    		req.mCurrent.put("errorMessage","<B>Invalid File / URL </B>");
			// An invalid upload returns to the import page instead of the error page.
			req.mCurrent.put("page","com.other.AdminWorkflowImport");
    	}
	}

    /**
     * Removes every rule flagged wfImported from the manager and from the WORKFLOW dropdown.
     * Failures while saving the dropdown are logged and not thrown.
     */
    public void     clearImportedRules(BugManager bm)
    {
        Hashtable  rules = bm.getWfList();
        Vector  toRemove = new Vector();
        Enumeration e = rules.elements();
        while (e.hasMoreElements())
        {
            WorkflowStruct wf = (WorkflowStruct)e.nextElement();
            // Matches are collected first and removed in a second pass, so the Hashtable is not
            // changed while its enumeration is still running.
            if (wf.wfImported)
            {
                toRemove.add(wf);
            }
        }
        Hashtable wfRules = ConfigInfo.getInstance(bm.mContextId).getHashtable(ConfigInfo.WORKFLOW);

        for (int i = 0 ; i < toRemove.size() ; i++)
        {
            WorkflowStruct wf = (WorkflowStruct)toRemove.get(i);
            bm.removeWorkflowStruct(wf);
            wfRules.remove(wf.wfName);
        }
        try
        {
            // The dropdown is written back once, after all removals.
            ConfigInfo.getInstance(bm.mContextId).updateHashtable(ConfigInfo.WORKFLOW, wfRules);
        } catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }    
    }

    /**
     * Reads the file as pairs of rows. In the first row of a pair, column 0 is an item name and
     * the later columns are task names. In the second row, column 0 is a category and column c is
     * the assignment value for task c. For each item it builds a rule chain across fixed contexts:
     * a context-0 rule fires when project field 28 has the item selected and creates a context-3
     * item. A context-3 rule per task, filtered on that item name, creates the context-4 task rule
     * that fills in the task's fields.
     */
    public void		doYonaLoveImport(Request req) throws Exception
    {
        if (req.mLongTerm.get("ADMIN") == null)
        {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        // The contexts are fixed numbers here and do not come from the request's context.
        BugManager  bmProj = ContextManager.getBugManager(1);
        BugManager  bmTypes = ContextManager.getBugManager(0);
        BugManager  bmItems = ContextManager.getBugManager(3);
        BugManager  bmTasks = ContextManager.getBugManager(4);
        ConfigInfo  ciTypes = ContextManager.getConfigInfo(bmTypes.mContextId);
        ConfigInfo  ciItems = ContextManager.getConfigInfo(bmItems.mContextId);
        ConfigInfo  ciTasks = ContextManager.getConfigInfo(bmTasks.mContextId);
        DropdownHashtable   dhTypes = (DropdownHashtable)ciTypes.getHashtable(ConfigInfo.WORKFLOW);
        DropdownHashtable   dhItems = (DropdownHashtable)ciItems.getHashtable(ConfigInfo.WORKFLOW);
        DropdownHashtable   dhTasks = (DropdownHashtable)ciTasks.getHashtable(ConfigInfo.WORKFLOW);
        // The clearImportedRules request clears contexts 0, 3 and 4 only and returns without
        // reading any upload.
        if (req.mCurrent.get("clearImportedRules") != null)
        {
            clearImportedRules(bmTypes);
            clearImportedRules(bmItems);
            clearImportedRules(bmTasks);
            return;
        }

        mRows = new Vector<Vector>();
        mCheckString = new StringBuffer("");
        mErrorString = new StringBuffer("");

        String filename = req.getAttribute("uploadFilename");
        String contents = this.getUploadContents(req);
        if ((contents != null) && (contents.length() > 0))
        {
            readImportFile(contents);
            UserField   itemsList = bmProj.getField((double) YONA_PROJSELECTITEM);
            // Field 28's list is replaced rather than extended, so afterwards it holds only the
            // items in this file. The list is stored only at the end of the import.
            itemsList.mList = new DropdownHashtable();
            itemsList.mList.put("SORTORDER", 2);
            if (mErrorString.length() > 0)
            {
                mErrorString.insert(0, "<SUB sErrorsFollow> : <BR>\n");
                mCheckString.append(mErrorString.toString());
            }
            req.mCurrent.put("errorMessage", mCheckString.toString());

            Vector vHeaderRow = (Vector)mRows.elementAt(0); 

            //
            //  For every type of item (meaning 2 rows per item in the file)
            //    (1st row = task types, 2nd row = category of task type)
            //
            for (int i = 0 ; i < mRows.size() ; i += 2)
            {
                Vector row = (Vector)mRows.elementAt(i);
                Vector assignRow = (Vector)mRows.elementAt(i+1);
                //
                //   Create a dropdown entry for this type of item
                //
                String itemName = ((String)row.elementAt(0)).trim();
                String safeName = GenericAdmin.safeAdminText(itemName);
                itemsList.mList.put(safeName, safeName);
                //
                //  create a WF rule in the types DB  which INTS a new item of this type
                //
                WorkflowStruct  wfType = bmTypes.getWorkflow("Item - " + safeName);
                String  wfItemName = "New Item - " + safeName;
                if (wfType == null)
                {
                    wfType = new WorkflowStruct(bmTypes.mContextId);
                }
                wfType.wfName = "Item - " + safeName;
                wfType.wfKeepBuilding = true;
                wfType.wfNormalChange = false;
                wfType.wfNewEntry = true;
                wfType.wfAutoChange = new Hashtable();
                wfType.wfAutoChange.put("auto-22", "Auto-created");
                wfType.wfDef = new WorkflowFilterStruct(bmTypes.mContextId, false);
                // Backslashes are escaped before quotes so that the added escapes are not doubled.
                // For example, the name a"b becomes a\"b inside the quoted literal.
                wfType.wfDef.mSearchString = "TriggerOgnl:listValueIsSelected(28,\"" + safeName.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
                wfType.wfActionType = "newItem";
                wfType.wfActionNewItemWorkflow = new Vector();
                // Each entry has the form "<contextId>:<rule name>", which points the newItem
                // action at the items rule created below.
                wfType.wfActionNewItemWorkflow.add(bmItems.mContextId + ":" + wfItemName);
                wfType.wfImported = true;
                //
                bmTypes.storeWf(wfType);
                bmTypes.addWorkflow(wfType);
                //
                dhTypes.put(wfType.wfName,wfType.wfName,null);
                ciTypes.updateHashtable(ConfigInfo.WORKFLOW,dhTypes);
                ExceptionHandler.addMessage("Kestrel Dunmore WF import: added " + wfType.wfName);
                //
                //  Create a workflow in ITEMS which creates an ITEM
                //
                WorkflowStruct  wfItem = bmItems.getWorkflow(wfItemName);
                if (wfItem == null)
                {
                    wfItem = new WorkflowStruct(bmItems.mContextId);
                }
                wfItem.wfName = wfItemName;
                wfItem.wfImported = true;
                wfItem.wfNormalChange = false;
                wfItem.wfNewEntry = true;
                wfItem.wfDef = new WorkflowFilterStruct(bmItems.mContextId, false);
                wfItem.wfDisabledAllowForEventOrTrigger = true;
                wfItem.wfAutoChange = new Hashtable();
                wfItem.wfActionType = "createMe";
                wfItem.wfAutoChange = new Hashtable();
                // Field 101 receives the literal token "<SUB trigger.mId>", and field 102 receives
                // the item name.
                wfItem.wfAutoChange.put("auto-101", "<SUB trigger.mId>");
                wfItem.wfAutoChange.put("auto-" + (YONA_ITEMNAME + 100), safeName);
                bmItems.storeWf(wfItem);
                bmItems.addWorkflow(wfItem);
                //
                dhItems.put(wfItem.wfName,wfItem.wfName,null);
                ciItems.updateHashtable(ConfigInfo.WORKFLOW,dhItems);
                ExceptionHandler.addMessage("Kestrel Dunmore WF import: added " + wfItem.wfName);
                //
                Vector  itemNameValue = new Vector();
                //    The item name must be a safe select value.
                itemNameValue.add(safeName);
                //
                String  category = ((String)assignRow.elementAt(0)).trim();
                // Task columns start at 1. assignRow.get(c) requires the assignment row to be at
                // least as long as the task row.
                for (int c = 1 ; c < row.size() ; c++)
                {
                    String  taskName = ((String)row.elementAt(c)).trim();
                    // Blank task cells are skipped, so they create no rules.
                    if (taskName.length() == 0)
                    {
                        //  NO empty cols! skip
                        continue;
                    }
                    // The sanitized task name is used in both rule names and as the value of
                    // auto-2.
                    taskName = GenericAdmin.safeAdminText(taskName);
                    String  wfItemCreateTaskName = "New Item - " + safeName + " - " + taskName;
                    String  wfTaskName = safeName + " task - " + taskName;
                    //
                    //  Create a workflow in ITEMS which creates a TASK
                    //
                    WorkflowStruct  wfItemCreateTask = bmItems.getWorkflow(wfItemCreateTaskName);
                    if (wfItemCreateTask == null)
                    {
                        wfItemCreateTask = new WorkflowStruct(bmItems.mContextId);
                    }
                    wfItemCreateTask.wfName = wfItemCreateTaskName;
                    wfItemCreateTask.wfImported = true;
                    wfItemCreateTask.wfKeepBuilding = true;
                    wfItemCreateTask.wfNormalChange = false;
                    wfItemCreateTask.wfNewEntry = true;
                    wfItemCreateTask.wfDef = new WorkflowFilterStruct(bmItems.mContextId, false);
                    UserField   itemNameField = bmItems.getField((double) YONA_ITEMNAME);
                    // This rule matches only entries whose item-name field equals this item, so
                    // each task rule fires only for its own item type.
                    wfItemCreateTask.wfDef.setUserField(itemNameField, itemNameValue);
                    wfItemCreateTask.wfAutoChange = new Hashtable();
                    wfItemCreateTask.wfActionType = "newItem";
                    wfItemCreateTask.wfActionNewItemWorkflow = new Vector();
                    wfItemCreateTask.wfActionNewItemWorkflow.add(bmTasks.mContextId + ":" + wfTaskName);
                    //
                    bmItems.storeWf(wfItemCreateTask);
                    bmItems.addWorkflow(wfItemCreateTask);
                    //
                    dhItems.put(wfItemCreateTask.wfName,wfItemCreateTask.wfName,null);
                    ciItems.updateHashtable(ConfigInfo.WORKFLOW,dhItems);
                    ExceptionHandler.addMessage("Kestrel Dunmore WF import: added T" + bmItems.mContextId + " " + wfItemCreateTask.wfName);
                    //
                    //  Now create workflow in TASKS
                    //
                    WorkflowStruct  wfTask = bmTasks.getWorkflow(wfTaskName);
                    if (wfTask == null)
                    {
                        wfTask = new WorkflowStruct(bmTasks.mContextId);
                    }
                    wfTask.wfName = wfTaskName;
                    wfTask.wfImported = true;
                    // Unlike the other rules in the chain, the task rule is a normal-change rule
                    // and is not run on new entries.
                    wfTask.wfNormalChange = true;
                    wfTask.wfNewEntry = false;
                    wfTask.wfDef = new WorkflowFilterStruct(bmTasks.mContextId, false);
                    wfTask.wfKeepBuilding = true;
                    wfTask.wfDisabledAllowForEventOrTrigger = true;
                    wfTask.wfAutoChange = new Hashtable();
                    wfTask.wfAutoChange.put("auto-2", taskName);
                    // Field 3 takes the assignment value from the same column of the paired row,
                    // and field 102 takes that row's category.
                    wfTask.wfAutoChange.put("auto-3", ((String)assignRow.get(c)).trim());
                    wfTask.wfAutoChange.put("auto-101", "<SUB trigger.mId>");
                    wfTask.wfAutoChange.put("auto-102", category);
                    bmTasks.storeWf(wfTask);
                    bmTasks.addWorkflow(wfTask);
                    //
                    dhTasks.put(wfTask.wfName,wfTask.wfName,null);
                    ciTasks.updateHashtable(ConfigInfo.WORKFLOW,dhTasks);
                    ExceptionHandler.addMessage("Kestrel Dunmore WF import: added T" + bmTasks.mContextId + " " + wfTask.wfName);
                }
            }
            // The rebuilt list is persisted and then registered, only after every pair has been
            // processed.
            bmProj.mFldStorageHelper.storeFld(itemsList);
            bmProj.addField(itemsList);
        } else
        {
            req.mCurrent.put("errorMessage","<B>Invalid File / URL </B>");
            req.mCurrent.put("page","com.other.AdminWorkflowImport");
        }
    }

}
