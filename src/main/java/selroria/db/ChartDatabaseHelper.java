/*
 * Persists chart definitions for one context in the FBT_CHART_DEF table, using one cached helper
 * per context id. initData clears the manager's chart list, loads template charts, then selects
 * every chart id for the context and loads each one separately. loadChart falls back to the file
 * helper when no row matches. Storing and deleting go through the generic methods of
 * DatabaseHelper.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ChartFileHelper;
import com.other.ChartStruct;
import com.other.ExceptionHandler;
import com.other.IChartStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ChartDatabaseHelper extends DatabaseHelper implements IChartStorageHelper
{
/**
 * Maps an Integer context id to that context's helper, so repeated getInstance calls return the
 * same object.
 */
private static Hashtable mInstanceTable = new Hashtable();
public DatabaseAccessMethods mChartTable;

private ChartDatabaseHelper(BugManager bm)
{
super(bm);
// Column order matters: loadChart reads the encoded chart text from index 3, so FBT_CHART_INFO
// must stay fourth.
String[] rsNames = new String[] { 
  "CONTEXT_ID",
  "FBT_CHART_ID", 
  "FBT_CHART_NAME",
  "FBT_CHART_INFO"};
  
  mChartTable = new DatabaseAccessMethods("FBT_CHART_DEF", rsNames);
  }
  
  public static ChartDatabaseHelper getInstance(BugManager bm)
  {
  	Integer i = new Integer(bm.mContextId);
  	if(mInstanceTable.get(i)==null)
  	{
  		ChartDatabaseHelper instance = new ChartDatabaseHelper(bm);
  		mInstanceTable.put(i, instance);
  		// initProps runs only when a new instance is created, not on later lookups.
  		initProps();
}
return (ChartDatabaseHelper)mInstanceTable.get(i);
}

@Override
public void setTableConnections(java.sql.Connection conn) throws Exception
{
mChartTable.setConnection(conn);
}

@Override
public void initData() throws Exception
{
mBugManager.resetChartList();

readDataFromTemplate(ChartFileHelper.getInstance(mBugManager));

Connection conn = getConnection();
// The connection is closed before the loop because each loadChart call opens its own.
Vector v = mChartTable.multiSelectSingleColumn(conn, "FBT_CHART_ID", 
"CONTEXT_ID", new Integer(mBugManager.mContextId));
closeConnection(conn);

for(int c=0;c<v.size();c++)
{
// Each id has its own try, so one failing chart is logged and the rest still load.
try
{
// Ids are cast to Number and read with longValue, so any numeric column type works.
Number obj = (Number)v.elementAt(c);
long id = obj.longValue();
ChartStruct rs = loadChart(id);
if(rs != null)
	mBugManager.addChart(rs);
}
catch(Exception e)
{
ExceptionHandler.handleException(e);
}
}
}

public ChartStruct loadChart(long id) throws SelroriaDataAccessException
{	
Connection conn = null;
try
{
	conn = getConnection();
	mChartTable.setConnection(conn);
	Object[] out;
	
	out = mChartTable.select(conn, "FBT_CHART_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
	// A null result means no row for this id and context, so the chart file is used instead.
	if(out==null)
		return (ChartFileHelper.getInstance(mBugManager)).loadChart(id);
	String info = getNullableString(out[3]);
	
	ChartStruct rs = new ChartStruct(mBugManager.mContextId);
	// The filename is built from the id; for example, id 7 gives "c7.cs".
	rs.mFilename = "c"+id+".cs";
		
	BufferedReader br = new BufferedReader(new StringReader(info));
	rs.decodeChartInfo(br);
	rs.mChartId = id;
	return rs;
}
catch (SQLException e)
{
	handleSqlException(e);
}
catch (Exception ex)
{
	ExceptionHandler.handleException(ex);
}
finally
{
	closeConnection(conn);
}
// Reached only after an exception has been handled; the finally block has already closed the
// connection.
return null;
}

public void storeChart(ChartStruct rs)
	throws SelroriaDataAccessException
{
	try
	{
		// genericStore returns the id it used, which is written back so a later store of the same
		// struct targets that id.
		rs.mChartId = genericStore("FBT_CHART_ID",
										mChartTable,
										rs.mChartId,
										rs.encodeChartInfo(),
										rs.mChartName,
										"ChartCount");
	} 
	catch (Exception ex)
	{
		ExceptionHandler.handleException(ex);
		throw new SelroriaDataAccessException("Store " + rs.mChartId + ": Chart Data Access Exception");
	}
}
 
public void delete(long id)
	throws Exception
{
	genericDelete(mChartTable,"FBT_CHART_ID",id);
}
 
public void deleteChartData()
	throws Exception
{
	Connection conn = getConnection();
	// Auto-commit is off so that removing all of this context's rows is committed as one step.
	conn.setAutoCommit(false);
	setTableConnections(conn);
	mChartTable.deleteAllData(conn, mContextId);
	conn.commit();
	closeConnection(conn);
}
}
