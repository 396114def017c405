package selroria.db;

import com.other.Context;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.MyByteArrayOutputStream;
import com.other.MyByteArrayOutputStreamInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
* The methods in this class handle all SQL queries
*/

public class DatabaseAccessMethods {
    /**
     * Statements in mStatementCache belong to this connection, so setConnection clears the cache
     * whenever a different connection is set.
     */
    private Connection mConnection;                 // per-context JDBC connection
    private String mTableName;                      // DB Table name
    private String[] mFieldNames;                   // DB Table Field names

    /**
     * Cached statements are only valid for the connection they were prepared on; see
     * setConnection.
     */
    private Hashtable mStatementCache = new Hashtable();
    /**
     * Passed to MyByteArrayOutputStream.toString when _CONTENT columns are read into strings in
     * runSelect.
     */
    private boolean useBugCharset = true;           // Whether to use the bug charset

    /**
     * Returns the name of this table in the database
     *
     * @return tablename String
     */
    public String getTableName() {
        return mTableName;
    }

    /**
     * Returns the JDBC connection for this table
     *
     * @return connection
     */
    public Connection XgetConnection() {
        // With Hikari enabled, each call asks the pool for a connection. If that fails, the error
        // is logged and the stored per-context connection is returned instead, so callers still
        // get a connection rather than an exception.
        if (DatabaseHelper.mEnableHikari) {
            try {
                return DatabaseHelper.getHikariConnection();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        return mConnection;
    }

    /**
     * Sets the JDBC connection for this table
     *
     * @param conn JDBC Connection to use
     */
    public void setConnection (Connection conn) {
        // Comparing by reference is enough here: setting the same connection again keeps the
        // statement cache, and any other connection discards it.
        if (conn != mConnection) {
            mStatementCache = new Hashtable();
        }
        mConnection = conn;
    }

    /**
     * returns the list of field names
     *
     * @return String[] list of field names
     */
    public String[] getFieldNames(){
        return mFieldNames;
    }

    public void setUseBugCharset(boolean value) {
        useBugCharset = value;
    }

    /**
     * main Constructor.
     * Set the tablename and fieldnames
     *
     * @param tablename String, name of database table
     * @param fieldNames String[], list of field names
     */
    public DatabaseAccessMethods(String tablename, String[] fieldNames) {
        mTableName = tablename;
        mFieldNames = fieldNames;
    }

    /**
     * Formats a list of field names as
     * a comma separated list for select/insert/update queries.
     * eg, it will return a string similar to:
     * "TASK_ID , PROJECT_ID , PERSON_ID , ID"
     *
     * @param fields String[] of field names
     * @return sql String
     */
    public String getSQLList(String [] fields) throws Exception {
        // Uses every entry, so an empty array gives numCols 0 and fails in the overload below.
        return getSQLList(fields, fields.length);
    }

    /**
     * Formats the first numCols field names as
     * a comma separated list for select/insert/update queries.
     * eg, it will return a string similar to:
     * "TASK_ID , PROJECT_ID , PERSON_ID , ID"
     *
     * @param fields String[] of field names
     * @param numCols number of field names to use
     * @return sql String
     */
    public String getSQLList(String [] fields, int numCols) throws Exception {
            // String that will be returned
            StringBuffer result = new StringBuffer();

            // Iterate through each field name, adding to create a comma separated list
            for (int i = 0; i < numCols - 1; i++) {
                result.append(fields[i]);
                result.append(" , ");
            }
            // Finally add the last field name, without a trailing comma
            result.append(fields[numCols - 1]);
            // return the newly formatted sql
            return (result.toString());
    }

    /**
     * Matches on a single field; the second and third conditions are passed as null and left out
     * of the SQL.
     */
    public boolean update(Connection conn, String updateFieldName, Object updateFieldValue, String whereFieldName, Object whereFieldValue)
            throws Exception {
        return update(conn, updateFieldName, updateFieldValue, whereFieldName, whereFieldValue, null, null);
    }

    /**
     * Matches on two fields; the third condition is passed as null and left out of the SQL.
     */
    public boolean update(Connection conn, String updateFieldName, Object updateFieldValue, String whereFieldName, Object whereFieldValue,
        String whereFieldName2, Object whereFieldValue2)
            throws Exception {
                return update(conn, updateFieldName, updateFieldValue, whereFieldName, whereFieldValue, whereFieldName2, whereFieldValue2, null, null);
    }

    /**
     * function to update a field
     *
     * @param conn JDBC connection
     * @param updateFieldName String field to set
     * @param updateFieldValue Object new value
     * @param whereFieldName String field to match
     * @param whereFieldValue Object value to match
     * @returns result of PreparedStatement.execute
     * @exceptions Exception if anything goes wrong
     */
    public boolean update(Connection conn, String updateFieldName, Object updateFieldValue, String whereFieldName, Object whereFieldValue,
        String whereFieldName2, Object whereFieldValue2, String whereFieldName3, Object whereFieldValue3)
            throws Exception {
                // The field names are concatenated into the SQL and only the values are bound.
                // Placeholder 1 is the new value and placeholders 2 to 4 are the where values, in
                // that order.
                String sql = "UPDATE " + mTableName + " SET " + updateFieldName + " = ? WHERE " + whereFieldName + " = ? ";
                // The optional conditions are appended only when their names are given. A value
                // whose name is null is still passed to quickSetParameter, and because it is null
                // nothing is bound for it.
                if (whereFieldName2 != null) {
                        sql += " AND " + whereFieldName2 + " = ?";
                }
                if (whereFieldName3 != null) {
                        sql += " AND " + whereFieldName3 + " = ?";
                }
                PreparedStatement pstmt =  conn.prepareStatement(sql);
                // The new value goes through setParameter so that a null is bound with a SQL type.
                // Index 0 is passed, so that type is chosen from mFieldNames[0], not from
                // updateFieldName.
                setParameter(DatabaseHelper.mDriver, pstmt, 1, 0, updateFieldValue);
                // quickSetParameter binds nothing for null, so whereFieldValue must be non-null:
                // placeholder 2 is always in the SQL.
                quickSetParameter(pstmt, 2, whereFieldValue);
                quickSetParameter(pstmt, 3, whereFieldValue2);
                quickSetParameter(pstmt, 4, whereFieldValue3);
                // execute() returns false for an update, so the result does not tell whether any
                // row changed.
                boolean succ = pstmt.execute();
                pstmt.close();
                return succ;
    }

    /**
     * Binds a where value. On PostgreSQL, Long and Integer are bound as numbers because a string
     * parameter there is not compared as a number against a numeric column. Every other value, and
     * every value on other databases, is bound as its toString(). A null value leaves the
     * parameter unbound, so a null is only allowed when its placeholder is not in the SQL.
     */
    private void quickSetParameter(PreparedStatement pstmt, int pstmtParamIndex, Object value) throws SQLException {
            // Read on every call, so changing the global property takes effect without rebuilding
            // this object.
            boolean postgreSql = ContextManager.getGlobalProperties(0).get("enablePostgreSql")!=null;
            if (value != null) {
                    if (postgreSql && value instanceof Long) {
                            pstmt.setLong(pstmtParamIndex, (Long)value);
                    } else if (postgreSql && value instanceof Integer) {
                            pstmt.setInt(pstmtParamIndex, (Integer)value);
                    } else {
                            pstmt.setString(pstmtParamIndex, value.toString());
                    }
            }
    }


    /**
     * Binds one insert or update value. i indexes mFieldNames and is used to choose the SQL type
     * for nulls and to pick out special columns. pstmtParamIndex is the 1-based JDBC position. The
     * branches are tested in order, so a value goes to the first branch that matches.
     */
    private void setParameter(String driver, PreparedStatement pstmt, int pstmtParamIndex, int i, Object value) throws Exception {
        boolean postgreSql = ContextManager.getGlobalProperties(0).get("enablePostgreSql")!=null;
        if (value == null) {
            // indexOf > 0 needs "_DATE" after at least one character, so a name that starts with
            // "_DATE" does not count as a date column.
            if (mFieldNames[i].indexOf("_DATE") > 0) {
                // Like the "_DATE" test, "ODBC" has to appear after the first character of the
                // driver string.
                if (driver.toUpperCase().indexOf("ODBC")>0) {
                    // ODBC timestamp type code
                    pstmt.setNull(pstmtParamIndex, 11);
                } else {
                    pstmt.setNull(pstmtParamIndex, Types.DATE);
                }
            } else if (mFieldNames[i].equals("FBT_NUMBER_VALUE") || mFieldNames[i].equals("FBT_PRIORITY") ||
                mFieldNames[i].equals("FBT_PARENT_ID") || mFieldNames[i].equals("FBT_ESTIMATED_HOURS") ||
                mFieldNames[i].equals("FBT_ACTUAL_HOURS") || mFieldNames[i].equals("FBT_PERCENT_COMPLETE")) {
                    // These columns are bound as DECIMAL nulls and the text columns below as
                    // VARCHAR nulls. Any other column gets Types.NULL.
                    pstmt.setNull(pstmtParamIndex, Types.DECIMAL);
            } else if (mFieldNames[i].equals("FBT_SUBJECT") || mFieldNames[i].equals("FBT_PROJECT") ||
                mFieldNames[i].equals("FBT_AREA") || mFieldNames[i].equals("FBT_ENVIRONMENT") ||
                mFieldNames[i].equals("FBT_VERSION") || mFieldNames[i].equals("FBT_NOTIFYLIST") ||
                mFieldNames[i].equals("FBT_ATTACHMENTS") || mFieldNames[i].equals("FBT_NOTES") ) {
                    pstmt.setNull(pstmtParamIndex, Types.VARCHAR);
            } else {
                pstmt.setNull(pstmtParamIndex, Types.NULL);
            }
        } else if (value.getClass().toString().indexOf("Double") > 0) {
            pstmt.setObject(pstmtParamIndex, value);
        } else if (value != null && postgreSql && value instanceof Long) {
            pstmt.setLong(pstmtParamIndex, (Long)value);
        } else if (value != null && postgreSql && value instanceof Integer) {
            pstmt.setInt(pstmtParamIndex, (Integer)value);
        } else if (value != null && value instanceof Number) {
            pstmt.setString(pstmtParamIndex, value.toString());
        } else if (value != null && value instanceof SelroriaBlob) {
            SelroriaBlob ab = (SelroriaBlob)value;
            // A blob backed by a marker streams exactly the marked slice of the buffer. Example:
            // mStart 100 and mEnd 612 give a length of 512 bytes.
            if (ab.mMarker != null) {
                MyByteArrayOutputStreamInputStream mbaosis = new MyByteArrayOutputStreamInputStream(ab.mMarker);
                // Blob bytes are streamed without the charset conversion that the bug charset
                // setting would apply.
                mbaosis.setUseBugCharset(false);
                pstmt.setBinaryStream(pstmtParamIndex, mbaosis, ab.mMarker.mEnd - ab.mMarker.mStart);
            } else if (driver!=null && driver.indexOf("derby") >= 0) {
                // For Derby the stream is first copied into a byte array of mLength bytes and
                // bound from that array. mLength is cast to int, so a blob must stay below 2 GB.
                // Reads repeat until the array is full or the stream ends.
                byte[] byteArray = new byte[(int)ab.mLength];
                int off = 0;
                int n;
                while (off < byteArray.length && (n = ab.mInputStream.read(byteArray, off, byteArray.length - off)) > 0) {
                    off += n;
                }
                pstmt.setBinaryStream(pstmtParamIndex, new ByteArrayInputStream(byteArray), (int)ab.mLength);
            } else {
                // The stream is handed straight to the driver. It is consumed when the statement
                // executes, so the blob can only be used for one insert.
                pstmt.setBinaryStream(pstmtParamIndex, ab.mInputStream, (int)ab.mLength);
            }
        } else if (value != null && value.toString().length()>3500
                && !MyByteArrayOutputStream.getBugCharset().equals("UTF-8")) {
            // With Oracle UTF enabled, long strings are bound as plain objects instead of ASCII
            // streams.
            if (DatabaseHelper.mOracleUTF) {
                pstmt.setObject(pstmtParamIndex, value.toString());
            } else {
                pstmt.setAsciiStream(pstmtParamIndex, new StringBufferInputStream(value.toString()), value.toString().length());
            }
        } else if (driver.toUpperCase().contains("ORACLE") && (mFieldNames[i].equals("FBT_DESCRIPTION") || mFieldNames[i].equals("FBT_NOTIFYLIST") ||
                mFieldNames[i].equals("FBT_STRING_VALUE") || mFieldNames[i].endsWith("_INFO"))) {
                        String data = value.toString();
                        StringReader sr = new StringReader(data);
            pstmt.setCharacterStream(pstmtParamIndex,sr,data.length() );
        } else {
			pstmt.setObject(pstmtParamIndex, value);
        }
    }


    /**
     * Static, so the count covers inserts on every table and context and is never reset. It is
     * only used in the timeout message.
     */
    private static int timeouts = 0;

    /**
     * insert a record.
     *
     * @param fieldvalues array of values to be inserted
     */
    public boolean insert(Connection conn, String driver, Object[] fieldvalues) throws Exception {
                boolean succ = false;
                String SQLstr = "";
                PreparedStatement pstmt = null;
                try {
                    // One "?" per field, so the INSERT lists every column in mFieldNames. Example:
                    // 3 fields give "VALUES ( ? , ? , ? )".
                    String paras[] = new String[mFieldNames.length];
                    for (int i = 0; i < mFieldNames.length; i++) {
                        paras[i] = "?";
                    }

                    SQLstr = "INSERT INTO " + mTableName + " ( " + getSQLList(mFieldNames) + " ) VALUES ( " + getSQLList(paras) + " ) ";
                    pstmt =  conn.prepareStatement(SQLstr);
                    for (int i = 0; i < mFieldNames.length; i++) {
                        // If binding one value fails, the error is logged and the loop goes on
                        // with the next field. That parameter may then be unbound, and execute
                        // fails instead.
                        try {
                            setParameter(driver, pstmt, i+1, i, fieldvalues[i]);
                        } catch (Exception e) {
                            ExceptionHandler.handleException(e);
                            ExceptionHandler.addMessage("i:" + i + " - fieldvalues[i]" + fieldvalues[i]);
                        }
                    }
                    // Testing code that allows us to simulate when queries exceed timeout values
                    if (ContextManager.getGlobalProperties(0).get("dbTimeoutTest")!=null) {
                        boolean succeeded = false;

                        // The default of 60 seconds is kept when the property is missing, cannot
                        // be parsed, or lies outside 0 to 1000.
                        int timeout = 60; // 60 seconds
                        String timeoutString = (String)ContextManager.getGlobalProperties(0).get("dbTimeoutSeconds");
                        if (timeoutString!=null) {
                        try {
                            timeout = Integer.parseInt(timeoutString);
                            if (timeout < 0 || timeout > 1000) {
                                timeout = 60;
                            }
                        } catch (Exception ex) {
                            // invalid value, keep the default timeout
                        }
                    }
                        pstmt.setQueryTimeout(timeout);
                    // set to true to simulate a timeout
                    boolean testTimeout = false;
                        try {
                        if (testTimeout) {
                            throw new SQLException("Timed out");
                        }
                        succ = pstmt.execute();
                            succeeded = true;
                    } catch (SQLException ex) {
                        timeouts++;
                        ExceptionHandler.addMessage("DB insert timed out (#" + timeouts +
                            ") C:" + fieldvalues[0] + ",ID:" + fieldvalues[1] + "," + fieldvalues[3] + "," + fieldvalues[2]);
                        throw ex;
                    }
                } else {
                    succ = pstmt.execute();
                }
                pstmt.close();
                        return succ;
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                    // Closes the statement on failure as well, then rethrows so the caller still
                    // sees the error.
                    if (pstmt!=null) { pstmt.close(); }
                    throw e;
                }
    }

        /**
         * Delete data from table
         */
        public int deleteFieldData(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2)
            throws SQLException {
                return deleteFieldData(conn, idFieldname, idValue, idFieldname2, idValue2, null, null);
        }

        /**
         * Delete data from table
         */
        public int deleteFieldData(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2,
                String idFieldname3, Object idValue3) throws SQLException {
                String sqlStr = "DELETE FROM " + mTableName;
                if (idFieldname != null) {
                        sqlStr += " WHERE " + idFieldname + " = ? ";
                }
                if (idFieldname2 != null) {
                        sqlStr += " AND " + idFieldname2 + " = ? ";
                }
                if (idFieldname3 != null) {
                        sqlStr += " AND " + idFieldname3 + " = ? ";
                }
                PreparedStatement pstmt = conn.prepareStatement(sqlStr);
            quickSetParameter(pstmt, 1, idValue);
            quickSetParameter(pstmt, 2, idValue2);
            quickSetParameter(pstmt, 3, idValue3);
                int ret = pstmt.executeUpdate();
                pstmt.close();
                return ret;
        }

        /**
         * contextId is an int and is written straight into the SQL, so no parameter is bound.
         */
        public int deleteAllData(Connection conn, int contextId) throws SQLException {
                String sqlStr = "DELETE FROM " + mTableName + " WHERE CONTEXT_ID = " + contextId;
                PreparedStatement pstmt = conn.prepareStatement(sqlStr);
                int ret = pstmt.executeUpdate();
                pstmt.close();
                return ret;
        }

        /**
         * Removes every row in the table, whatever its context.
         */
        public int deleteAllDataNoContext(Connection conn) throws SQLException {
                String sqlStr = "DELETE FROM " + mTableName;
                PreparedStatement pstmt = conn.prepareStatement(sqlStr);
                int ret = pstmt.executeUpdate();
                pstmt.close();
                return ret;
        }

        /**
         * returns a vector of column values
         */
        public Vector selectAll(Connection conn, String fieldname, String idFieldname, int val) throws SQLException{
                String sql = "SELECT " + fieldname + " FROM " + mTableName + "  WHERE " + idFieldname +
                        " = ?";

                PreparedStatement stmt = getPreparedStatement(conn, sql);
                quickSetParameter(stmt, 1, new Integer(val));
                ResultSet rs = stmt.executeQuery();

                Vector ret = new Vector();
                while(rs.next()){
                        ret.addElement(rs.getObject(1));
                                }
                rs.close();
                stmt.close();
                        return ret;
        }



        /**
         * returns the largest value of idFieldname below lt in the given context
         */
        public int selectMaxLessThan(Connection conn, String idFieldname, long lt, Integer contextId, String countFile)
            throws Exception {
                String sql = "SELECT max("+ idFieldname +") FROM " + mTableName +
                        " WHERE CONTEXT_ID = ? AND " + idFieldname + " < ?";
                PreparedStatement pstmt =  getPreparedStatement(conn, sql);
                quickSetParameter(pstmt, 1, contextId);
                pstmt.setLong(2, lt);

                ResultSet rs = pstmt.executeQuery();
                // An aggregate always returns one row, and max over no rows is SQL NULL. That NULL
                // is not a Number, so the result stays 0.
                rs.next();
                int ret = 0;

                Object obj = rs.getObject(1);
                if(obj instanceof Number){
                        Number n = (Number)obj;
                        // intValue() cuts an id larger than an int down to its low 32 bits.
                        ret = n.intValue();
                }
                // Use the count stored in the context's zip file if it is higher
                int templateCount = 0;
                try {
                    // The count file holds a single integer on its first line. If the file is
                    // missing, cannot be read or cannot be parsed, the error is logged and the
                    // template count stays 0.
                    if(contextId != null && countFile != null) {
                        Context context = ContextManager.getInstance().getContext(contextId);
                        if (context.mZipReader != null && context.mZipReader.getZipEntry(countFile)!=null) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(context.mZipReader.readFile(countFile)));
                            templateCount = Integer.parseInt(br.readLine());
                            br.close();
                        }
                    }
                } catch(Exception ex) {
                    ExceptionHandler.handleException(ex);
                }

                // A template count is used only when it is below lt and above the database
                // maximum. Example: with lt 1000 and a database maximum of 40, a template count of
                // 50 gives 50, while a count of 2000 leaves 40.
                if (templateCount < lt && ret < templateCount) {
                    ret = templateCount;
                }

                rs.close();
                pstmt.close();
                return ret ;
        }

        public int countRows(Connection conn, String idFieldname, Integer contextId) throws Exception {
            // -1 means "count every row in the context", so that id value can never be matched.
            return countRows(conn, idFieldname, -1, contextId);
        }

        /**
         * The id clause starts with AND, so an idFieldVal other than -1 requires a non-null
         * contextId. The result is -1 when the count is not returned as a Number.
         */
        public int countRows(Connection conn, String idFieldname, long idFieldVal, Integer contextId) throws Exception {
            // COUNT(column) skips rows where that column is NULL.
            String sql = "SELECT COUNT("+ idFieldname +") FROM " + mTableName;
            if (contextId != null) {
                sql += " WHERE CONTEXT_ID = ?";
            }
            if (idFieldVal != -1) {
                sql += " AND " + idFieldname + " = ?";
            }
            int ret = -1;
            PreparedStatement pstmt =  getPreparedStatement(conn, sql);
            if (contextId != null) {
                boolean postgreSql = ContextManager.getGlobalProperties(0).get("enablePostgreSql")!=null;
                // On PostgreSQL the context id is bound as an int; elsewhere it is bound as a
                // string, for the same reason as in quickSetParameter.
                if (postgreSql) {
                    pstmt.setInt(1, contextId);
                } else {
                    pstmt.setString(1, contextId.toString());
                }
            }
            if (idFieldVal != -1) {
                pstmt.setLong(2, idFieldVal);
            }

            ResultSet rs = pstmt.executeQuery();
            rs.next();

            Object obj = rs.getObject(1);
            if(obj instanceof Number){
                    Number n = (Number)obj;
                    ret = n.intValue();
            }
            rs.close();
            pstmt.close();
            return ret;
        }

        public int selectMax(Connection conn, String idFieldname, Integer contextId, String countFile) throws Exception {
            return selectMax(conn, idFieldname, contextId, countFile, null, null);
        }

        /**
         * The same as selectMaxLessThan but with no upper limit: a count in the zip file that is
         * higher always wins. whereName2 starts with AND, so it requires a non-null contextId, and
         * whereValue2 must then be non-null because toString is called on it.
         */
        public int selectMax(Connection conn, String idFieldname, Integer contextId, String countFile,
                String whereName2, Object whereValue2) throws Exception {
            String sql = "SELECT max("+ idFieldname +") FROM " + mTableName;
            if (contextId != null) {
                sql += " WHERE CONTEXT_ID = ?";
            }
            if (whereName2 != null) {
                sql += " AND " + whereName2 + " = ?";
            }
            PreparedStatement pstmt =  getPreparedStatement(conn, sql);
            if (contextId != null) {
                boolean postgreSql = ContextManager.getGlobalProperties(0).get("enablePostgreSql")!=null;
                if (postgreSql) {
                    pstmt.setInt(1, contextId);
                } else {
                    pstmt.setString(1, contextId.toString());
                }
            }
            if (whereName2 != null) {
                quickSetParameter(pstmt, 2, whereValue2);
            }

            ResultSet rs = pstmt.executeQuery();
            rs.next();
            int ret = 0;

            Object obj = rs.getObject(1);
            if(obj instanceof Number){
                    Number n = (Number)obj;
                    ret = n.intValue();
            }
            // Use the count stored in the context's zip file if it is higher
            int templateCount = 0;
            try {
                if(contextId != null && countFile != null) {
                    Context context = ContextManager.getInstance().getContext(contextId);
                    if (context.mZipReader != null && context.mZipReader.getZipEntry(countFile)!=null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(context.mZipReader.readFile(countFile)));
                        templateCount = Integer.parseInt(br.readLine());
                        br.close();
                    }
                }
            } catch(Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            // Example: a database maximum of 40 and a template count of 50 give 50. With no rows
            // and no count file the result is 0.
            if (ret < templateCount) {
                ret = templateCount;
            }

            rs.close();
            pstmt.close();
            return ret ;
        }

        /**
         * selects a record and returns the object array.  The return value is the first row in a vector
         * of object arrays which result from calling multiSelect
         */

        public Object[] select(Connection conn, String idFieldname, Object idValue)
                        throws Exception {
                // The lookup selects every row that matches; only the first is returned, and null
                // when nothing matches.
                Vector v = multiSelect(conn, idFieldname, idValue);

                if(v.size() >= 1){
                        return (Object[])v.elementAt(0);
                }
                return null;
        }

        /**
         * selects the first record with a non-blank value in column col,
         * falling back to the last record if none has one
         */
        public Object[] selectWithColNonblank(Connection conn, String idFieldname, Object idValue, int col)
                        throws Exception {
                Vector v = multiSelect(conn, idFieldname, idValue);
                if(v.size() >= 1){
                    Object row[] = (Object[])v.elementAt(0);
                    int i = 1;
                    while(i < v.size() && (row[col] == null || row[col].toString().equals("")) ){
                        row = (Object[])v.elementAt(i);
                        i++;
                    }
                    return row;
                }
                return null;
        }

        /**
         * selects a record and returns the object array.  The return value is the first row in a vector
         * of object arrays which result from calling multiSelect
         */
        public Object[] select(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2)
                        throws Exception {
                Vector v = multiSelect(conn, idFieldname, idValue, idFieldname2, idValue2);

                        if(v.size() >= 1){
                                return (Object[])v.elementAt(0);
                                }
                        return null;
        }

        public Object[] select(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2,
                String idFieldname3, Object idValue3)
                        throws Exception {
                Vector v = multiSelect(conn, idFieldname, idValue, idFieldname2, idValue2, idFieldname3, idValue3);

                        if(v.size() >= 1){
                                return (Object[])v.elementAt(0);
                        }
                        return null;
        }

        /**
         * selects a record and returns the object array.  The return value is the first row in a vector
         * of object arrays which result from calling multiSelectFields
         */
        public Object[] select(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2, int fieldCount)
                        throws Exception {
                Vector v = multiSelectFields(conn, idFieldname, idValue, idFieldname2, idValue2, fieldCount) ;
                        if(v.size() >= 1){
                                return (Object[])v.elementAt(0);
                                }
                        return null;
        }

        /**
         * Returns the class of the input object as a string, or "" for null
         */
        public static String getClassNull(Object obj){
                // Returns "" instead of throwing, so the result can be concatenated into messages.
                if(obj == null) { return ""; }
                return obj.getClass().toString();
        }

        /**
         * Select a single column from the database
         *
         * @param conn JDBC connection
         * @param queryColumn String column to select
         *
         * @returns Object - The column value
         */
        public Object selectSingleColumn(Connection conn, String queryColumn, String idFieldname, Object idValue)
        throws Exception {
                return selectSingleColumn(conn, queryColumn, idFieldname, idValue, null, null, false);
        }

        /**
         * Select a single column from the database
         *
         * @param conn JDBC connection
         * @param queryColumn String column to select
         *
         * @returns Object - The column value
         */
        public Object selectSingleColumn(Connection conn, String queryColumn, String idFieldname, Object idValue,
                String idFieldname2, Object idValue2, boolean keepStream)
        throws Exception {
            // With idFieldname2 null, idValue2 is still passed to runSelect, so it must also be
            // null or there would be a value with no placeholder.
            String SQLstr = "SELECT " + queryColumn + " FROM " + mTableName + " WHERE " + idFieldname + " = ?";
            if (idFieldname2 != null) {
                SQLstr += " AND " + idFieldname2 + " = ?";
            }
            Vector v = runSelect(conn, SQLstr, idValue, idValue2, null, 1, keepStream);
            if(v.size() == 0){
                    return null;
            }
            Object[] obj = (Object[])v.elementAt(0);
            return obj[0];
        }

        /**
         * Selects a single column from a series of records and
         * returns the values in a Vector
         */

        public Vector multiSelectSingleColumn(Connection conn, String queryColumn, String idFieldname, Object idValue)
        throws Exception {
            return multiSelectSingleColumn(conn, queryColumn, idFieldname, idValue, null, null, null, null);
        }

        public Vector multiSelectSingleColumn(Connection conn, String queryColumn, String idFieldname, Object idValue,
                String idFieldname2, Object idValue2, String idFieldname3, Object idValue3)
            throws Exception {
                // With idFieldname null there is no WHERE clause, and the two ANDs after it would
                // produce invalid SQL. Each value has to be null exactly when its field name is
                // null.
                String SQLstr = "SELECT " + queryColumn + " FROM " + mTableName;
                if (idFieldname != null) {
                    SQLstr += " WHERE " + idFieldname+" = ?" ;
                }
                if (idFieldname2 != null) {
                    SQLstr += " AND " + idFieldname2+" = ? " ;
                }
                if (idFieldname3 != null) {
                    SQLstr += " AND " + idFieldname3+" = ? " ;
                }
                Vector multi = runSelect(conn, SQLstr, idValue, idValue2, idValue3, 1, false);
                // runSelect always returns a Vector, so an empty result gives an empty Vector here
                // and not null.
                if(multi == null){
                        return null;
                }
                Vector ret = new Vector();
                for(int c = 0; c < multi.size(); c++){
                        Object row[] = (Object[])multi.elementAt(c);
                        ret.addElement(row[0]);
                }
                return ret;
        }


        /**
         * select all records and put them into a vector of Object[] rows
         */
        public Vector multiSelectAll(Connection conn) throws Exception {
                String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName;
                return runSelect(conn, SQLstr, null, mFieldNames.length);
        }

        /**
         * select all records, ordered by orderByColumn, and put them into a vector of Object[] rows
         */
        public Vector multiSelectAll(Connection conn, int numcols, String orderByColumn) throws Exception {
                // numcols picks the first numcols names in mFieldNames. Each row array has that
                // many entries, in the same order.
                String SQLstr = "SELECT " + getSQLList(mFieldNames, numcols) + " FROM " + mTableName + " ORDER BY " + orderByColumn;
                return runSelect(conn, SQLstr, null, numcols);
        }


        /**
         * Selects a series of records and creates a Vector of
         * Objects[].  Uses the table name and field names
         * provided to the object
         */
        public Vector multiSelect(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2, String orderByColumn)
                        throws Exception {
                // Both values are required: the SQL always has two placeholders, and a null value
                // would leave one unbound.
                String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname+" = ? AND " + idFieldname2 + " = ? ORDER BY " + orderByColumn;
                return runSelect(conn, SQLstr, idValue, idValue2, null, mFieldNames.length, false);
        }

        public Vector multiSelect(Connection conn, int numCols, String idFieldname, Object idValue, String idFieldname2, Object idValue2)
                        throws Exception {
                String fieldnames = getSQLList(mFieldNames);
                // A numCols of 0 or less means every column in mFieldNames.
                if (numCols>0) {
                    fieldnames = getSQLList(mFieldNames, numCols);
                } else {
                    numCols = mFieldNames.length;
                }
                String SQLstr = "SELECT " + fieldnames + " FROM " + mTableName + " WHERE " + idFieldname+" = ? AND " + idFieldname2 + " = ?";
                return runSelect(conn, SQLstr, idValue, idValue2, null, numCols, false);
        }

        /**
         * Selects a series of records and creates a Vector of
         * Objects[].  Uses the table name and field names
         * provided to the object
         */
        public Vector multiSelect(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2)
                        throws Exception {
                return multiSelect(conn, 0, idFieldname, idValue, idFieldname2, idValue2);
        }

        /**
         * Selects a series of records and creates a Vector of
         * Objects[].  Uses the table name and field names
         * provided to the object
         */
        public Vector multiSelect(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2,
                String idFieldname3, Object idValue3)
                        throws Exception {
                String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname+" = ? AND " + idFieldname2 + " = ? AND " + idFieldname3 + " = ?";
                return runSelect(conn, SQLstr, idValue, idValue2, idValue3, mFieldNames.length, false);
        }

        /**
         * Selects a series of records and creates a Vector of
         * Objects[].  Uses the table name and field names
         * provided to the object
         */
        public Vector multiSelect(Connection conn, String idFieldname, Object idValue, String orderByColumn)
                        throws Exception {
                String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname+" = ? ORDER BY " + orderByColumn;
                return runSelect(conn, SQLstr, idValue, mFieldNames.length);
        }

        /**
         * Selects a series of records and creates a Vector of
         * Objects[].  Uses the table name and field names
         * provided to the object
         */
        public Vector multiSelect(Connection conn, String idFieldname, Object idValue)
                        throws Exception {
                String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname+" = ?";
                return runSelect(conn, SQLstr, idValue, mFieldNames.length);
        }

        /**
         * Selects a series of records and creates a Vector of
         * Objects[], using only the first numcols field names
         */
        public Vector multiSelect(Connection conn, String idFieldname, Object idValue, int numcols)
                        throws Exception {
                String SQLstr = "SELECT " + getSQLList(mFieldNames, numcols) + " FROM " + mTableName + " WHERE " + idFieldname+" = ?";
                return runSelect(conn, SQLstr, idValue, numcols);
        }

        /**
         * Selects a series of records and creates a Vector of
         * Objects[], using only the first numcols field names,
         * ordered by orderByColumn
         */
        public Vector multiSelect(Connection conn, String idFieldname, Object idValue, int numcols, String orderByColumn)
            throws Exception {
                return multiSelect(conn, idFieldname, idValue, numcols, orderByColumn, null);
        }

        /**
         * Selects a series of records and creates a Vector of
         * Objects[], using only the first numcols field names,
         * ordered by orderByColumn.  If excludeArchived names a column,
         * records where it is not 0 are left out
         */
        public Vector multiSelect(Connection conn, String idFieldname, Object idValue, int numcols, String orderByColumn, String excludeArchived)
        throws Exception {
            String excludeArchivedString = "";
            // Used to exclude archived records
            if (excludeArchived != null && ContextManager.getGlobalProperties(0).get("disableDBExcludeArchived")==null) {
                excludeArchivedString = " AND " + excludeArchived + " = 0";
            }
            String SQLstr = "SELECT " + getSQLList(mFieldNames, numcols) + " FROM " + mTableName + " WHERE " + idFieldname+" = ?" + excludeArchivedString + " ORDER BY " + orderByColumn;
            return runSelect(conn, SQLstr, idValue, numcols);
        }

        /**
         * Selects the records in a context whose id lies between idValueMin and idValueMax
         */
        public Vector multiSelectRange(Connection conn,
        String contextFieldname, Object contextValue, String idFieldname, Object idValueMin, Object idValueMax, int numcols, String orderByColumn)
        throws Exception {
            String fieldNames = getSQLList(mFieldNames, numcols);
            // we will check to see if this table contains archive field names:
            String archivedClause = "";
            // indexOf > 0 finds FBT_ARCHIVED only among the selected columns, and only when it is
            // not the first of them. The filter is added only if the column is selected.
            if (fieldNames.indexOf("FBT_ARCHIVED")>0 && ContextManager.getGlobalProperties(0).get("disableDBExcludeArchived")==null) {
                archivedClause = " AND FBT_ARCHIVED = 0";
            }
            // Both ends of the range are inclusive. Example: a minimum of 10 and a maximum of 20
            // return ids 10 to 20.
            String SQLstr = "SELECT " + fieldNames + " FROM " + mTableName + " WHERE " +
                    contextFieldname+" = ? AND " + idFieldname+" >= ? AND " + idFieldname + " <= ?" + archivedClause + " ORDER BY " + orderByColumn;
            return runSelect(conn, SQLstr, contextValue, idValueMin, idValueMax, numcols, false);
        }

        /**
         * Selects a series of records and creates a Vector of
         * Objects[], using only the first fieldCount field names
         */
        public Vector multiSelectFields(Connection conn, String idFieldname, Object idValue, int fieldCount)
            throws Exception {
                String SQLstr = "SELECT " + getSQLList(mFieldNames,fieldCount) + " FROM " + mTableName + " WHERE " + idFieldname+" = ?";
                return runSelect(conn, SQLstr, idValue, fieldCount);
        }

        /**
         * Gets a specific number of fields for a particular record
         *
         * @param conn Connection JDBC Connection
         * @param idFieldname String Id field to compare against in the table
         * @param idValue Object ID of the record
         * @param fieldCount int Number of fields to return
         */
        public Vector multiSelectFields(Connection conn, String idFieldname, Object idValue, String idFieldname2, Object idValue2, int fieldCount)
        throws Exception {
            String SQLstr = "SELECT " + getSQLList(mFieldNames,fieldCount) + " FROM " + mTableName + " WHERE " + idFieldname+" = ? AND " + idFieldname2 + " = ?";
            return runSelect(conn, SQLstr, idValue, idValue2, null, fieldCount, false);
        }

        /**
         * Prepares a new statement on every call; mStatementCache is not used here. The caller has
         * to close the statement.
         */
        private PreparedStatement getPreparedStatement(Connection conn, String SQLstr) throws SQLException {
            return conn.prepareStatement(SQLstr);
        }


        private Vector runSelect(Connection conn, String SQLstr, Object idValue, int numCols) throws Exception {
            return runSelect(conn, SQLstr, idValue, numCols, false);
        }

        /**
         * Run a select query. This function is called from several different
         * methods
    	 * @param conn JDBC Connection
    	 * @param SQLstr String SQL String
    	 * @param idValue Object, passed to prepared statement
    	 * @param numCols int number of columns to get with select
         *
         * @returns Vector of Object[] Rows returned
         */
        private Vector runSelect(Connection conn, String SQLstr, Object idValue, int numCols, boolean keepStreams) throws Exception {
            return runSelect(conn, SQLstr, idValue, null, null, numCols, keepStreams);
        }

        /**
         * Sets auto-commit to false on the connection passed in, and the setting stays after the
         * method returns. Parameters are bound from 1 to 3, and a null value skips its position.
         * numCols must not exceed the number of columns in the query, because column metadata is
         * read for 1 to numCols.
         */
        private Vector runSelect(Connection conn, String SQLstr, Object idValue, Object idValue2, Object idValue3, int numCols, boolean keepStreams) throws Exception {
            PreparedStatement pstmt = getPreparedStatement(conn, SQLstr);
            conn.setAutoCommit(false);
            pstmt.setFetchSize( AdminDatabase.mFetchSize );

            quickSetParameter(pstmt, 1, idValue);
            quickSetParameter(pstmt, 2, idValue2);
            quickSetParameter(pstmt, 3, idValue3);

            ResultSet rs = null;
            try {
                rs = pstmt.executeQuery();
            } catch (Exception ex) {
                // failures of "SELECT length" queries are not logged
                if (!SQLstr.startsWith("SELECT length")) {
                    ExceptionHandler.appendMessage("Problem with : " + SQLstr+"\n");
                }
                throw ex;
            }
            Vector v = new Vector();

            long start = System.currentTimeMillis();

            ResultSetMetaData rsmd = rs.getMetaData();

            String [] columnNames = new String[numCols];

            String [] columnTypes = new String[numCols];

            String colTypes = "";
            // Column names and types are read once before the rows are fetched, so each row can be
            // read by type without asking the metadata again.
            for (int i = 0; i < numCols; i++) {
                columnNames[i] = rsmd.getColumnName(i+1).toUpperCase();
                columnTypes[i] = rsmd.getColumnTypeName(i+1);
                colTypes += columnTypes[i]+",";
            }

            DecimalFormat df = new DecimalFormat("0.000");

            double total = 0;
            long lastIteration = System.currentTimeMillis();
            long iteration;
            // The fetch size is set on the result set as well as on the statement; both values
            // show up in the timing message.
            rs.setFetchSize( AdminDatabase.mFetchSize );

            String iterationsString = "";
            // The time each row took is added to iterationsString, which is only written out when
            // the query was slow.
            while(rs.next()){
                long now = System.currentTimeMillis();
                iteration = (now - lastIteration);
                iterationsString += iteration + ",";
                total += iteration;

                Object[] result = new Object[numCols];
                for (int i = 0; i < numCols; i++) {
                    // CLOB columns are read fully into a String. If reading fails, the error is
                    // logged and the entry stays null.
                    if ("CLOB".equals(columnTypes[i])) {
                        try {
                        Reader reader = rs.getCharacterStream(i+1);
                        if (reader != null) {
                                BufferedReader bReader = new BufferedReader(reader);
                                StringWriter sw = new StringWriter();
                                char[] buffer = new char[4096];
                                int n = 0;
                                while (-1 != (n = bReader.read(buffer))) {
                                sw.write(buffer, 0, n);
                        }
                        result[i] =  sw.toString();
                    }
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                    } else if ( columnNames[i].indexOf("_CONTENT") > 0 &&
                        columnNames[i].indexOf("_TYPE")<0) {
                        // binary content columns: return the stream or read it into a string
                        InputStream is = rs.getBinaryStream(i+1);
                        // A kept stream is copied into memory, because this result set is closed
                        // before returning.
                        if (is == null) {
                                result[i] = null;
                        } else if (keepStreams) {
                                result[i] = new ByteArrayInputStream(is.readAllBytes());
                        } else {
                                MyByteArrayOutputStream baos = new MyByteArrayOutputStream();
                            // Reads in 160000-byte chunks until read returns 0 or less. A null
                            // column is handled above and gives a null entry.
                            byte [] buffer = new byte[160000];
                            boolean done = false;
                            while(!done){
                                int readLen = is.read(buffer);
                                if(readLen > 0){
                                baos.write(buffer, 0, readLen);
                            }
                            else{
                                done = true;
                            }
                            }
                                // The bytes are decoded with the charset chosen by
                                // setUseBugCharset, then the buffer is released.
                                result[i] = baos.toString(0, useBugCharset);
                                baos.cleanup();
                        }
                }
                else{
                    result[i] = rs.getObject(i+1);
                }

            }
            v.addElement(result);
                now = System.currentTimeMillis();
                lastIteration = now; // reset
            }

            double time = (System.currentTimeMillis() - start) / 1000.0;
            // Logs only when reading took 3 seconds or more and dbStartupLogging is set. With no
            // rows, the average divides by zero and prints as NaN.
            if (time>=3 && ContextManager.getGlobalProperties(0).get("dbStartupLogging")!=null) {
                ExceptionHandler.addMessage("Time to parse rs (" + pstmt.getFetchSize() + "/" + rs.getFetchSize() + "): " + df.format(time) +
                        ", iterations: " + v.size() + ", avg iteration: " + df.format(total/v.size()) +
                        "ms, iteration total: " + df.format(total/1000) +"\n" + iterationsString + "\n" + colTypes);
            }

            rs.close();
            pstmt.close();
        return v;
        }

    public static void main(String[] argv) {
        // Prints the numeric codes of the JDBC date and time types to standard error.
        System.err.println("DATE: " + Types.DATE);
        System.err.println("TIMESTAMP: " + Types.TIMESTAMP);
        System.err.println("TIME: " + Types.TIME);
    }


}
