package selroria.custom.simplebi;

import com.other.ContextManager;
import com.other.ExceptionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.UUID;

/**
 * Hands out the token with which a user opens the SBI reports (dbReportLink_SBI&TOKEN=...): the
 * token is written to the SBI database named by the *_SBI settings of AdminSimpleBi, where the
 * report server looks it up.
 */
public class SimpleBiToken
{
	/**
	 * Every call opens a new connection from the current context 0 settings, so a saved change
	 * applies from the next call on. Class.forName throws when dbDriver_SBI is unset.
	 */
	private static Connection connect() throws Exception
	{
		Properties props = ContextManager.getGlobalProperties(0);
		Class.forName(props.getProperty("dbDriver_SBI"));
		return DriverManager.getConnection(props.getProperty("dbUrl_SBI"),
				props.getProperty("dbUser_SBI"), props.getProperty("dbPassword_SBI"));
	}

	/**
	 * Returns a new token for the login, or null when the SBI database can't be reached.
	 */
	public static String getToken(String login)
	{
		try (Connection conn = connect())
		{
			// Every call makes a new random UUID. Nothing here reuses or removes earlier tokens.
			String token = UUID.randomUUID().toString();
			PreparedStatement ps = conn.prepareStatement("INSERT INTO SBI_TOKEN (LOGIN, TOKEN, CREATED) VALUES (?, ?, ?)");
			ps.setString(1, login);
			ps.setString(2, token);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			return token;
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			// Callers must handle null. The cause only goes to ExceptionHandler.
			return null;
		}
	}

	/**
	 * Connects with the current settings and says to which database.
	 */
	public static String test() throws Exception
	{
		try (Connection conn = connect())
		{
			// Unlike getToken, failures propagate here, so the admin page can show the exception
			// text.
			return "Connected to " + conn.getMetaData().getDatabaseProductName() + " " + conn.getMetaData().getDatabaseProductVersion();
		}
	}
}
