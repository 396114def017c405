/*
 * Loads pipe-delimited validation rows into the VALIDATION table and answers lookups on it by item
 * number and serial number. Connection settings come from the validationDb global properties,
 * which initProps copies into the inherited static driver, URL, user and password fields on each
 * construction. Every public operation is synchronized. Each one opens its own connection with the
 * inherited getConnection, binds mValidationTable to it through setTableConnections before any
 * query, and closes it in a finally block. addRows writes all rows in one transaction, while the
 * lookup methods log errors and return false or null instead of throwing.
 */
package selroria.custom.anritsu;

import selroria.db.DatabaseAccessMethods;
import selroria.db.DatabaseHelper;

import com.Ostermiller.util.ExcelCSVParser;
import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.ExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class ValidationDatabaseHelper extends DatabaseHelper {
    
    /**
     * Table accessor whose column order matches COL_NAMES; the arrays passed to insert and the
     * indexes 0 and 8 used in addRows depend on that order.
     */
    public DatabaseAccessMethods mValidationTable = new DatabaseAccessMethods("VALIDATION",COL_NAMES);
    
    public static Connection mValidationConnection = null;
    public static Connection[] CONNECTIONS = new Connection[] {mValidationConnection};
    
    public static final String[] COL_NAMES = new String[]{
        "Item_Number",
        "Description1",
        "Description2",
        "Product_Group",
        "ProductLine_Code",
        "ProductLine_Desc",
        "Product_Group_Code",
        "Product_Group_Desc",
        "Serial_Number",
        "Install_date"
    };
    
    public ValidationDatabaseHelper(BugManager bm) {
        super(bm);
        initProps();
    }
    
    /**
     * The assigned fields must be static because this method is static, so the values apply to
     * every user of those inherited fields; a property that is absent sets its field to null.
     */
    public static void initProps() {
        Properties props = ContextManager.getGlobalProperties(0);
        mDriver = (String) props.get("validationDbDriver");
        mUrl = (String) props.get("validationDbUrl");
        mUser = (String) props.get("validationDbUser");
        mPassword = (String) props.get("validationDbPassword");
    }
    
    /**
     * Every method here calls this right after getConnection, so mValidationTable works on the
     * same connection that the method later closes.
     */
    public void setTableConnections(Connection conn) throws Exception {
        mValidationTable.setConnection(conn);
    }
    
    public void initData() throws Exception {}
    
    
    /**
     * Reads br to its end, one row per line, and commits only after the last line, so any failure
     * skips the commit and is rethrown as SelroriaDataAccessException, with SQL errors given a
     * fixed connection-down message. An existing row with the same Item_Number and Serial_Number
     * is deleted before the insert, so reloading a file replaces rows rather than adding
     * duplicates. Each row's product group is also recorded as a key of vd.mProductGroup.
     */
    public synchronized void addRows(ValidationData vd,BufferedReader br) throws IOException, SelroriaDataAccessException {
        Connection conn = null;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            setTableConnections(conn);
            String line = null;
            int c=0;
            while ((line = br.readLine()) != null) {
                c++;
                if (c%100000==0) {
                    ExceptionHandler.addMessage("Loaded "+c+" rows");
                }
                // A new parser per line with '|' as the delimiter; only the first COL_NAMES.length
                // fields are read, so extra fields on a line are ignored.
                ExcelCSVParser parser = new ExcelCSVParser(new StringReader( line ), '|');
                Object[] vals = new Object[COL_NAMES.length];
                for (int i=0;i<=vals.length-1;i++) {
                    Object val = parser.nextValue().trim();
                    vals[i] = val;
                }
                
                String pg = vd.getProductGroup(vals,false,null);
                vd.mProductGroup.put(pg,"1");
                
                // vals[0] and vals[8] are Item_Number and Serial_Number by their position in
                // COL_NAMES.
                Object[] out = mValidationTable.select(conn,"Item_Number",vals[0],"Serial_Number",vals[8]);
                if (out!=null) {
                    //delete
                    mValidationTable.deleteFieldData(conn,"Item_Number",vals[0],"Serial_Number",vals[8]);
                }
                
                //add new
                mValidationTable.insert(conn,mDriver,vals);
            }
            conn.commit();
            ExceptionHandler.addMessage("Loaded Anritsu validation data - "+c+" rows");
        } catch (SQLException sqlException) {
            ExceptionHandler.handleException(sqlException);
            throw new SelroriaDataAccessException("Archive: Connection Down");
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
            throw new SelroriaDataAccessException("Validation data load aborted: "+ex);
        } finally {
            closeConnection(conn);
        }
    }
    
    /**
     * True when at least one row has this Item_Number; any error is logged and also yields false.
     */
    public synchronized boolean partValid(String part) throws IOException, SelroriaDataAccessException {
        Connection conn = null;
        try {
            conn = getConnection();
            setTableConnections(conn);
            Object[] out = mValidationTable.select(conn,"Item_Number",part);
            return out!=null;
        } catch (SQLException sqlException) {
            ExceptionHandler.handleException(sqlException);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        } finally {
            closeConnection(conn);
        }
        return false;
    }
    
    
    public synchronized Object[] getModelInfo(String model) throws IOException, SelroriaDataAccessException {
        return getModelRow(model,null);
    }
    
    /**
     * With no serial, looks up by item number alone through selectWithColNonblank with 3; with a
     * serial, both Item_Number and Serial_Number must match. Errors are logged and give null, the
     * same result as no match.
     */
    public synchronized Object[] getModelRow(String model,String serial) throws IOException, SelroriaDataAccessException {
        Connection conn = null;
        try {
            conn = getConnection();
            setTableConnections(conn);
            if (serial==null) {
                return mValidationTable.selectWithColNonblank(conn,"Item_Number",model,3);
            } else {
                return mValidationTable.select(conn,"Item_Number",model,"Serial_Number",serial);
            }
        } catch (SQLException sqlException) {
            ExceptionHandler.handleException(sqlException);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        } finally {
            closeConnection(conn);
        }
        return null;
    }
    
    /**
     * Runs a fixed item-number query and logs its result; SQL errors are rethrown, while other
     * errors are only logged.
     */
    public synchronized void testConn() throws IOException, SelroriaDataAccessException {
        Connection conn = null;
        try {
            conn = getConnection();
            setTableConnections(conn);
            Object out = mValidationTable.select(conn,"Item_Number","S332D");
            ExceptionHandler.addMessage(""+out);
        } catch (SQLException sqlException) {
            ExceptionHandler.handleException(sqlException);
            throw new SelroriaDataAccessException("Archive: Connection Down");
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        } finally {
            closeConnection(conn);
        }
    }
    
}
