/*
 * Persists color code definitions for one context in the FBT_COLORCODE_DEF table, using one cached
 * helper per context id. initData clears the manager's color code list, loads template color
 * codes, then selects every color code id for the context and loads each one separately.
 * loadColorCode reads the row and decodes its text, or asks the file helper when no row exists.
 * Storing and deleting go through DatabaseHelper's generic methods.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ColorCodeFileHelper;
import com.other.ColorCodeStruct;
import com.other.ExceptionHandler;
import com.other.IColorCodeStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ColorCodeDatabaseHelper extends DatabaseHelper implements IColorCodeStorageHelper
{
/**
 * Maps an Integer context id to that context's helper; getInstance fills it lazily.
 */
private static Hashtable mInstanceTable = new Hashtable();
public DatabaseAccessMethods mColorCodeTable;

private ColorCodeDatabaseHelper(BugManager bm)
{
super(bm);
// loadColorCode reads index 3 as the encoded info, so FBT_COLORCODE_INFO must stay the fourth
// column.
String[] ccsNames = new String[] { 
  "CONTEXT_ID",
  "FBT_COLORCODE_ID", 
  "FBT_COLORCODE_FIELD",
  "FBT_COLORCODE_INFO"};
  
  mColorCodeTable = new DatabaseAccessMethods("FBT_COLORCODE_DEF", ccsNames);
  }
  
  public static ColorCodeDatabaseHelper getInstance(BugManager bm)
  {
  	Integer i = new Integer(bm.mContextId);
  	if(mInstanceTable.get(i)==null)
  	{
  		ColorCodeDatabaseHelper instance = new ColorCodeDatabaseHelper(bm);
  		mInstanceTable.put(i, instance);
  		// initProps runs only when a new helper is created.
  		initProps();
}
return (ColorCodeDatabaseHelper)mInstanceTable.get(i);
}

@Override
public void setTableConnections(java.sql.Connection conn) throws Exception
{
mColorCodeTable.setConnection(conn);
}

@Override
public void initData() throws Exception
{
mBugManager.resetColorCodeList();

readDataFromTemplate(ColorCodeFileHelper.getInstance(mBugManager));

Connection conn = getConnection();
// The connection is released before the loop, since each loadColorCode call gets its own.
Vector v = mColorCodeTable.multiSelectSingleColumn(conn, "FBT_COLORCODE_ID", 
"CONTEXT_ID", new Integer(mBugManager.mContextId));
closeConnection(conn);

for(int c=0;c<v.size();c++)
{
// A failure for one id is logged and the loop moves on to the next id.
try
{
// Ids are read through Number.longValue, so any numeric column type is accepted.
Number obj = (Number)v.elementAt(c);
long id = obj.longValue();
ColorCodeStruct ccs = loadColorCode(id);
mBugManager.addColorCode(ccs);
}
catch(Exception e)
{
ExceptionHandler.handleException(e);
}
}
}

public ColorCodeStruct loadColorCode(long id) throws SelroriaDataAccessException
{	
Connection conn = null;
try
{
	conn = getConnection();
	mColorCodeTable.setConnection(conn);
	Object[] out;
	
	out = mColorCodeTable.select(conn, "FBT_COLORCODE_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
	// No row for this id and context id sends the lookup to the color code file helper.
	if(out==null)
		return (ColorCodeFileHelper.getInstance(mBugManager)).loadColorCode(id);
	String info = getNullableString(out[3]);
	
	ColorCodeStruct ccs = new ColorCodeStruct();
	// The filename comes from the id; for example, id 12 gives "cc12.ccs".
	ccs.mFilename = "cc"+id+".ccs";
		
	BufferedReader br = new BufferedReader(new StringReader(info));
	// The context id is set from the helper, since decoding does not supply it; decoding needs
	// it for the relative dates of a type 5 code.
	ccs.mContextId = mBugManager.mContextId;
	ccs.decodeColorCodeInfo(br);
	// The row's id is assigned after decoding.
	ccs.mColorCodeId = id;
	
	return ccs;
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
// Reached only after a handled exception; the connection is closed in the finally block.
return null;
}

public void storeColorCode(ColorCodeStruct ccs)
	throws SelroriaDataAccessException
{
	try
	{
		// The struct's field value fills the FBT_COLORCODE_FIELD column, and the id returned by
		// genericStore replaces the struct's id.
		ccs.mColorCodeId = genericStore("FBT_COLORCODE_ID",
										mColorCodeTable,
										ccs.mColorCodeId,
										ccs.encodeColorCodeInfo(),
										ccs.mField,
										"ColorCodeCount");
	} 
	catch (Exception ex)
	{
		ExceptionHandler.handleException(ex);
		throw new SelroriaDataAccessException("Store " + ccs.mColorCodeId + ": ColorCode Data Access Exception");
	}
}
 
public void delete(long id)
	throws Exception
{
	genericDelete(mColorCodeTable,"FBT_COLORCODE_ID",id);
}
 
public void deleteColorCodeData()
	throws Exception
{
	Connection conn = getConnection();
	// Auto-commit is turned off so that all of this context's rows are removed in one commit.
	conn.setAutoCommit(false);
	setTableConnections(conn);
	mColorCodeTable.deleteAllData(conn, mContextId);
	conn.commit();
	closeConnection(conn);
}
}
