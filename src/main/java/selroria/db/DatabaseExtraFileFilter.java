package selroria.db;

import com.other.AttachmentFileHelper;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of a bug directory that the database does not hold: everything but the data
 * files the migration moves into the database (and writes back) and the id counter files.
 */
public class DatabaseExtraFileFilter implements FilenameFilter
{
	private static String[] DATA_EXTENSIONS = { ".bug", ".old", ".cfg", ".cs", ".ccs", ".es", ".fld", ".flt",
		".grp", ".hs", ".prj", ".rul", ".rs", ".ret", ".use", ".wf" };

	public boolean accept(File dir, String name)
	{
		// Empty names, id counter files ending in "Count" and attachment files stay out. All
		// suffix checks are case-sensitive, so "A.BUG" is accepted.
		if (name.length() == 0 || name.endsWith("Count") || AttachmentFileHelper.isAttName(name))
		{
			return false;
		}
		for (int c = 0; c < DATA_EXTENSIONS.length; c++)
		{
			if (name.endsWith(DATA_EXTENSIONS[c]))
			{
				return false;
			}
		}
		return true;
	}
}
