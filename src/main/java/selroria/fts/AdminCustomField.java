/*
 * Creates, edits and lists custom fields for the test case manager, keeping their names in the
 * customfield config hashtable. An edit request loads a field into the form and parks it in the
 * long-term session under editing. The following add request then updates that same object,
 * possibly renaming it, instead of making a new one. Any action other than edit drops the parked
 * field. Every request ends by rebuilding the list of existing fields with their ids and types.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.GenericAdmin;
import com.other.Request;
import com.other.UserField;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Manage custom fields.
 *
 */
public class AdminCustomField  extends GenericAdmin implements Action
{
	/**
	 * Constructor for AdminCustomField.
	 */
	public AdminCustomField()
	{
		super();
	}

	public void process(Request r)
	{
		if(!"ADMIN".equals(TestCaseManager.getTestSpecType(r)))
		{
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		TestCaseManager tcm = TestCaseManager.getInstance(r);
		String action = r.getAttribute("action");
		CustomField cf = null;
		TestCaseManager.getInstance(r);
		String hashName = "customfield";
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		Hashtable h = ci.getHashtable(hashName);

		handleSort(r, h, hashName);

		// Form defaults for a new field are type 1 checked and one decimal place; the edit branch
		// replaces them.
		r.mCurrent.put("TYPE1SELECTED", "CHECKED");
		r.mCurrent.put("mDecimalPlaces","1");

		try
		{
			if("add".equals(action) && r.mCurrent.get("add") != null)
			{
				String key = safeAdminText(r.getAttribute("key"));
				String oldkey = "";
				boolean editing = r.mLongTerm.get("editing") != null;
				boolean error = false;

				if(editing)
				{
					cf = (CustomField) r.mLongTerm.get("editing");
					oldkey = cf.mName;
				}

				// A key counts as a duplicate only if it differs from the edited field's own old
				// name, so saving an unchanged name is allowed.
				if(!oldkey.equals(key) && h.get(key) != null)
				{
					r.mCurrent.put("errorMessage","<SUB sCustomFieldExists>");
				}
				else
				{
					cf = new CustomField(ci.mContextId);

					// The fresh object is replaced by the parked one when editing, or by an
					// existing field of the same name, so updates keep that field's id.
					if(editing)
					{
						cf = (CustomField) r.mLongTerm.get("editing");
						oldkey = cf.mName;
					}
					else if(tcm.getCustomField(key) != null)
						cf = tcm.getCustomField(key);

					cf.mName = key;
					cf.mType = Integer.parseInt(r.getAttribute("type"));
					cf.mHistory = false;
					cf.mHistoryOnly = false;
					cf.mCommentField = false;
					cf.mCumulative = false;

					if(r.getAttribute("fullLine").equals("on"))
						cf.mFullLine = true;
					else
						cf.mFullLine = false;
					try
					{
						// A non-numeric value is ignored, leaving the decimal places the object
						// already had.
						cf.mDecimalPlaces = Integer.parseInt(r.getAttribute("decimalplaces"));
					}catch(Exception e) { }

					if(r.getAttribute("defaultAsRtf").equals("on"))
						cf.mDefaultAsRtf = true;
					else
						cf.mDefaultAsRtf = false;

					String listString = (String)r.mCurrent.get("list");

					// type 2 is a dropdown list
					if(cf.mType==CustomField.LIST_TYPE && listString != null) 
					{
						DropdownHashtable dh = new DropdownHashtable();

						if(r.mCurrent.get("alphabetical")!=null)
						{
							cf.mAlphabetical = true;
							dh.setSortOrder(DropdownHashtable.KEY);
						}
						else
						{
							cf.mAlphabetical = false;
							dh.setSortOrder(DropdownHashtable.LOAD);
						}

						// Each CR/LF-separated line becomes both key and value. StringTokenizer
						// skips empty tokens, so blank lines vanish, and repeated lines collapse
						// into one entry.
						StringTokenizer toke = new StringTokenizer(listString,"\r\n");

						while(toke.hasMoreElements())
						{
							String item = (String) toke.nextElement();
							dh.put(item,item);
						}
						cf.mList = dh;
					}

					cf.mAppliesTo = FilterStruct.getCriteriaVector(r, "applyTo");

					// An id of -1 gets the next value of the TsCfCount counter, so fields that
					// already have an id keep it.
					if(cf.mId == -1)
					{
						cf.mId = (int)TestCaseManager.getInstance(r).getGenericId("TsCfCount");
					}
					tcm.storeCustomField(cf);
					tcm.addCustomField(cf);

					// Adds the name to the config list for a new field or a rename. On a rename it
					// also drops the old name from the list and from the manager.
					if(oldkey.equals("") || !oldkey.equals(cf.mName))
						h.put(cf.mName, cf.mName);
					if(!oldkey.equals(cf.mName))
					{
						h.remove(oldkey);
						tcm.removeCustomField(oldkey);
					}
					ci.updateHashtable("customfield",h);

					// Clearing cf makes the applies-to options below render with every choice
					// selected for the next blank form.
					cf = null;
				}
			}
			else if("edit".equals(action))
			{
				cf = tcm.getCustomField((String)r.mCurrent.get("key"));

				if(cf != null)
				{
					r.mCurrent.put("EditMessage","<B><SUB sFieldEditing>: " + cf.mName+"</B>");
					// Parked so that the next add request edits this object rather than creating
					// another.
					r.mLongTerm.put("editing",cf);
					r.mCurrent.remove("TYPE1SELECTED");
					r.mCurrent.remove("noHistorySelected");
					int mType = cf.mType;
					r.mCurrent.put("TYPE"+mType+"SELECTED","CHECKED");
					r.mCurrent.put("origKey", cf.mName);
					r.mCurrent.put("mDecimalPlaces", "" + cf.mDecimalPlaces);

					if(cf.mDefaultAsRtf)
						r.mCurrent.put("defaultAsRtfChecked", "CHECKED");

					if(cf.mFullLine)
						r.mCurrent.put("fullLineChecked", "CHECKED");

					if(cf.mType==CustomField.LIST_TYPE && cf.mList!=null && cf.mList.size() > 0)
					{
						// List items are joined one per line, so the textarea splits back into the
						// same items on save.
						StringBuffer sb = new StringBuffer("");
						Enumeration e = cf.mList.keys();
						while(e.hasMoreElements())
						{
							sb.append((String)e.nextElement()+"\n");
						}
						r.mCurrent.put("mList",sb.toString());
					}
					if(cf.mAlphabetical)
					{
						r.mCurrent.put("alphabeticalChecked","CHECKED");
					}
				}
			}
			else if("delete".equals(action))
			{
			}

			populateAppliesToOptions(r, cf, true);

			// Outside edit, the list textarea gets two sample lines and any parked field is
			// dropped, so both a save and an abandoned edit start the next form fresh.
			if(!"edit".equals(action))
			{
				StringBuffer sb = new StringBuffer("");
				sb.append("[-a-]\n");
				sb.append("[-b-]\n");
				r.mCurrent.put("mList",sb.toString());
				r.mLongTerm.remove("editing");
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		// Runs even after an exception, so the existing-fields table is always shown.
		Vector ids = getCustomFieldIds(h, tcm);
		String existing = generateExisting(h, hashName, "selroria.fts.AdminCustomField&action=edit", "<SUB sFTSEditCustomField>", false, ids);
		r.mCurrent.put("existing",existing);
	}

	/**
	 * Returns one label per key, in the dropdown's list order, giving the field id and type name.
	 * It gives an Unknown label when the manager has no such field. The table passed in must be a
	 * DropdownHashtable.
	 */
	static public Vector getCustomFieldIds(Hashtable h, TestCaseManager tcm)
	{
		Vector<String> ret = new Vector<String>();
		Enumeration e = ((DropdownHashtable) h).getKeysForList(null);

		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			UserField uf = tcm.getCustomField(key);

			if(uf != null)
				ret.addElement("[<SUB sCustomFieldId>: " + uf.mId + ", Type: " + UserField.TYPES[uf.mType] + "]");
			else
				ret.addElement("[<SUB sCustomFieldId>: "+"Unknown, " + key + " field does not exist?]");
		}

		return ret;
	}

	/**
	 * Builds option tags for project, module and testcase, plus testrun only when testrun is true.
	 * With no field every option is selected; otherwise only those in its mAppliesTo are selected.
	 */
	static public void populateAppliesToOptions(Request req, CustomField cf, boolean testrun)
	{
		String[] types = { "project", "module", "testcase", "testrun" };
		String[] names = { "sFTSProject", "sFTSModule", "sFTSTestCase", "sFTSTestRun" };
		StringBuffer sb = new StringBuffer();

		for(int i=0; i<types.length; i++)
		{
			if(testrun || types[i] != "testrun")
			{
				String selected = "";
				if(cf==null || cf.mAppliesTo.contains(types[i]))
					selected = "selected";
				sb.append("\n<option value=\"" + types[i] +"\" " + selected + "><SUB " + names[i] + ">");
			}
		}

		req.mCurrent.put("applyToOptions", sb.toString());
	}
}
