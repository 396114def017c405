/*
 * Wraps a JDBC connection. connect loads a driver, opens the connection and one shared Statement,
 * and runQuery then reuses that Statement to flatten the first column of a query's result into one
 * string. Both methods report failure by printing the stack trace and returning false or an empty
 * string.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class OdbcDatabase {
	public Connection connection;
	public Statement statement;

	public boolean connect(String url, String driver, String user,
			String password) {
		try {

			// An empty driver name picks a JDBC-ODBC bridge class according to the JVM vendor.
			if (driver.trim().length() == 0) {
				// if microsoft jvm
				if (System.getProperty("java.vendor").indexOf("Microsoft") >= 0)
					Class.forName("com.ms.jdbc.odbc.JdbcOdbcDriver");
				else
					Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			} else
				Class.forName(driver.trim());

			// A URL with no colon is treated as a bare data source name and gets the prefix.
			if (url.toUpperCase().indexOf(":") < 0)
				url = "jdbc:odbc:" + url;

			connection = DriverManager.getConnection(url, user, password);
			statement = connection.createStatement();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String runQuery(String query) {
		try {
			ResultSet rs = statement.executeQuery(query);
			String result = "";
			String value = "";
			int counter = 0;
			// Get the first column from each row
			while (rs.next()) {
				// Values are joined with "|" and SQL NULL becomes empty, so rows a, NULL, c give
				// "a||c".
				if (counter > 0)
					result += "|";
				value = rs.getString(1);
				if (rs.wasNull())
					value = "";
				result += value;
				counter++;
			}
			rs.close();
			rs = null;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
