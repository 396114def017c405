/*
 * Supplies one attachment storage helper per test case manager context id, passing "TS" and the
 * manager to the shared attachment database logic.
 */
package selroria.db;

import selroria.fts.TestCaseManager;

import com.other.IAttachmentStorageHelper;

import java.util.Hashtable;

/**
        The database implementation of TestSpecAttachmentDatabaseHelper.
        This class follows the instance-per-context singleton
        pattern.<p>
*/

public class TestSpecAttachmentDatabaseHelper extends AttachmentDatabaseHelper
	implements IAttachmentStorageHelper
{
	/**
	 * This class has its own table, so its instances are kept apart from those of the other
	 * helpers even for the same context id.
	 */
	private static Hashtable mInstanceTable = new Hashtable();

   private TestSpecAttachmentDatabaseHelper(TestCaseManager tcm)
   {
   	super("TS", tcm);
   }

	/***************************************************************************
			Singleton pattern function.
    ***************************************************************************/

	public static TestSpecAttachmentDatabaseHelper getInstance(TestCaseManager tcm)
   {
   	// The first call for a context id creates the instance and runs initProps. Later calls return
   	// that instance and ignore the manager they pass.
   	Integer i = new Integer(tcm.mContextId);
      if (mInstanceTable.get(i) == null)
      {
 			TestSpecAttachmentDatabaseHelper instance = new TestSpecAttachmentDatabaseHelper(tcm);
			mInstanceTable.put(i, instance);
			initProps();
      }
      return (TestSpecAttachmentDatabaseHelper) mInstanceTable.get(i);
   }
}
