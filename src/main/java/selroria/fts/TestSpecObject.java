package selroria.fts;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An object of the test spec tree or a test run: Project, Module, TestCase and TestRun. Children
 * are held as decimal id strings per child type ("module", "testcase").
 */
public interface TestSpecObject
{
	public int getId();

	public void setId(long id);

	public int getParentId();

	public void setParentId(int parentId);

	public String getType();

	public Vector getChildIds(String type);

	public void addChild(String id, String type);

	public void detachChild(String id, String type);

	public void clearChildren();

	public TestSpecObject getCopy() throws Exception;

	public Object getCustomField(CustomField cf);

	public Object getCustomField(int id);

	public void setCustomField(CustomField cf, String value);

	/**
	 * ViewHistory only checks this for null, then reads values one at a time through
	 * getCustomField.
	 */
	public Hashtable getCustomFields();

	/**
	 * ViewHistory.getHistoryTable reads these entries through the public fields of the owning
	 * object's class and compares them in vector order.
	 */
	public Vector getHistory();

	public Date getModified();

	public String getModifiedBy();

	public String getDefaultField(Integer field);
}
