/*
 * Represents a module node in a test specification tree: it holds the ids of its child modules and
 * test cases, custom field values and a history of update snapshots. Child ids are kept as decimal
 * strings, so `addModule`, `addTestCase`, `addChild` and the remove methods all compare the same
 * string form. `update` merges changed values from another `Module` and appends that module to the
 * history. `clone` gives the copy its own containers, while the elements inside them are shared.
 */
package selroria.fts;

import com.other.BugStruct;
import com.other.ModifyBug;
import com.other.Request;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Module implements Cloneable, TestSpecObject
{
	public int mId = -1;
	public int mContextId=0;
	public String mShortDesc;
	/**
	 * Holds ids as strings; for example, test case 42 is stored as "42".
	 */
	public Vector mSubTestCases = new Vector();
	public Vector mModules = new Vector();
	public String mCreatedBy;
	public String mLastModifiedBy;
	public Date mCreateDate = null;
	public Date mLastModifiedDate = null;
	public int mProjectId;

	public Vector mHistory = new Vector();
	public java.util.Hashtable mUserFields = new java.util.Hashtable();

	public void addModule(Module pModule)
	{
		// The id is turned into text so that `contains` matches entries that `addChild` added with
		// the same string, and a repeat id is skipped.
		String id = "" + pModule.mId;
		if(!mModules.contains(id))
			mModules.addElement(id);
	}

	public void removeModule(int pId)
	{
		String id = "" + pId;
		mModules.removeElement(id);
	}

	public Vector getModules()
	{
		return mModules;
	}

	public Vector getTestCases()
	{
		return mSubTestCases;
	}

	public void addTestCase(TestCase pCase)
	{
		String id = "" + pCase.mId;
		if(!mSubTestCases.contains(id))
			mSubTestCases.addElement(id);
	}

	public void update(Request pRequest, Module pModule)
	{
		mShortDesc = pModule.mShortDesc;
		// The incoming module's creator and creation date are recorded here as this module's last
		// modifier and modification date.
		mLastModifiedBy = pModule.mCreatedBy;
		mLastModifiedDate = pModule.mCreateDate;
		// The creation fields are filled only while none are recorded, so the first snapshot sets
		// them and later ones leave them alone.
		if(mCreateDate == null)
		{
			mCreateDate = pModule.mCreateDate;
			mCreatedBy = pModule.mCreatedBy;
		}
		CustomField.updateCustomFields(pRequest, mUserFields, pModule.mUserFields);

		mHistory.addElement(pModule);  //Keep the new history as well as the old history

	}

	public void removeTestCase(int pId)
	{
		String id = "" + pId;
		// The loop stops at the first match, so any later duplicate of the same id stays in the
		// list.
		for(int i = 0; i < mSubTestCases.size(); i++)
		{
			if(((String)mSubTestCases.elementAt(i)).equals(id))
			{
				mSubTestCases.removeElementAt(i);
				break;
			}
		}
	}

	public String toString()
	{
		return "<SUB sFTSModule>: " + TestCaseManager.getInstance(mContextId).getPublicId(mId) + "  " + mShortDesc;
	}

	public String getLabelShort()
	{
		return "<SUB sFTSModule> " + TestCaseManager.getInstance(mContextId).getPublicId(mId) + ": " + ModifyBug.escapeHTML(mShortDesc, null, mContextId, true);
	}

	public Object getCustomField(CustomField pField)
	{
		if(mUserFields == null) return null;
		// Custom field values are keyed by the field's `Integer` id.
		return mUserFields.get(new Integer(pField.mId));
	}

	public Object getCustomField(int pId)
	{
		if(mUserFields == null) return null;
		return mUserFields.get(new Integer(pId));
	}

	public void setCustomField(CustomField pField, String pValue)
	{
		BugStruct.setUserField(mUserFields, pField, pValue);
	}


	public Vector getHistory()
	{
		return mHistory;
	}

	public Hashtable getCustomFields()
	{
		return mUserFields;
	}

	public Date getModified()
	{
		return mCreateDate;
	}

	public String getModifiedBy()
	{
		return mCreatedBy;
	}

	public String getDefaultField(Integer pField)
	{
		if(ProjectList.MODULENAME.equals(pField))
			return mShortDesc;
		return null;
	}

	public String getType()
	{
		return "module";
	}

	public int getId()
	{
		return mId;
	}

	public void detachChild(String pChildId, String pChildType)
	{
		// Any child type other than "module" is treated as a test case.
		if(pChildType.equals("module"))
			mModules.removeElement(pChildId);
		else
			mSubTestCases.removeElement(pChildId);
	}
	public void addChild(String pChildId, String pChildType)
	{
		if(pChildType.equals("module"))
		{
			if(!mModules.contains(pChildId))
				mModules.addElement(pChildId);
		}
		else if(!mSubTestCases.contains(pChildId))
			mSubTestCases.addElement(pChildId);
	}

	public void setParentId(int pId)
	{
		mProjectId = pId;
	}

	public int getParentId()
	{
		return mProjectId;
	}

	/**
	 * The narrowing cast keeps the low 32 bits, so an id above `Integer.MAX_VALUE` wraps around.
	 */
	public void setId(long pId)
	{
		mId = (int)pId;
	}

	/**
	 * Returns the live vectors, so a caller's edits change this module; an unknown type gives
	 * null.
	 */
	public Vector getChildIds(String pChildType)
	{
		if(pChildType.equals("module"))
			return mModules;
		if(pChildType.equals("testcase"))
			return mSubTestCases;

		return null;
	}

	public TestSpecObject getCopy() throws Exception
	{
		return (TestSpecObject)clone();
	}

	/**
	 * Each container is cloned so that adding or removing children on the copy leaves the original
	 * unchanged, but history modules and field values are shared.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		Module obj = (Module)super.clone();
		if(mModules != null)
			obj.mModules = (Vector)mModules.clone();
		if(mSubTestCases != null)
			obj.mSubTestCases = (Vector)mSubTestCases.clone();
		if(mHistory != null)
			obj.mHistory = (Vector)mHistory.clone();
		if(mUserFields != null)
			obj.mUserFields = (Hashtable)mUserFields.clone();

		return obj;
	}

	/**
	 * The vectors are replaced rather than emptied, so any vector handed out earlier by
	 * `getModules` or `getChildIds` keeps its contents.
	 */
	public void clearChildren()
	{
		mModules = new Vector();
		mSubTestCases = new Vector();
	}
}
