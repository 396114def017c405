package selroria.fts;

import com.other.AttachmentFileHelper;
import com.other.IAttachmentStorageHelper;

import java.util.Hashtable;

/**
 * The file implementation of the test spec attachment store: the attachment files (tsA<id>.tsa),
 * versions and folders of one test spec context, named through the TestCaseManager. One instance
 * per context id; TestCaseManager finds getInstance(TestCaseManager) by reflection.
 */
public class TestSpecAttachmentFileHelper extends AttachmentFileHelper
	implements IAttachmentStorageHelper
{
	/**
	 * One helper per context id, keyed by the id boxed as an Integer.
	 */
	private static Hashtable mInstanceTable = new Hashtable();

	private TestSpecAttachmentFileHelper(TestCaseManager tcm)
	{
		super(tcm);
	}

	public static TestSpecAttachmentFileHelper getInstance(TestCaseManager tcm)
	{
		Integer i = new Integer(tcm.mContextId);
		// Once a context id has an instance, later calls return it and ignore the TestCaseManager
		// passed in.
		if (mInstanceTable.get(i) == null)
		{
			TestSpecAttachmentFileHelper instance = new TestSpecAttachmentFileHelper(tcm);
			mInstanceTable.put(i, instance);
		}
		return (TestSpecAttachmentFileHelper) mInstanceTable.get(i);
	}
}
