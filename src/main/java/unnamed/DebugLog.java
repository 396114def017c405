/*
 * Writes debug messages, each followed by a newline, to the file opened by open, or to standard
 * output if no file is open. Nothing is written unless enabled is set.
 */
package unnamed;

import com.other.ExceptionHandler;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * The class is used to capture debugging messages to a file.
 */
public class DebugLog
{
	public static DataOutputStream stream = null;
	public static boolean enabled = false;
	
	public static void open(String fname)
	{
		try
		{
			// If opening fails, stream keeps its earlier value, so a stream that is still null
			// makes log print to standard output.
			stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fname)));
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	
	public static void log(String message)
	{
		try
		{
			if (enabled)
			{
				if (stream != null)
				{
					stream.writeBytes(message + "\n");
					// Flushing after each message writes it to the file at once, in spite of the
					// buffer.
					stream.flush();
				}
				else
				{
					System.out.println(message);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}	
}
