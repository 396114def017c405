package org.wellarel.svg.parser.paintutil;

import java.util.StringTokenizer;

public class PaintSettings {

	// Returns false only when the second component of "java.version" parses
	// as a number of at least reqminor; true in every other case.
	public static final boolean isJavaVersionAtLeast(int reqminor)
	{
		String fullVersion;
		String minorString;
		int minor;
		StringTokenizer toke;

		fullVersion = System.getProperty("java.version");
		if (fullVersion == null)
			return true;

		// For "1.8.0_201" the second token is 8, so reqminor 6 gives false.
		toke = new StringTokenizer(fullVersion, ".");
		if (toke.hasMoreTokens())
		{
			toke.nextToken();	// major

			try
			{
				if (!toke.hasMoreTokens())
					return true;	// has the major version only
				minorString = toke.nextToken();
				minor = Integer.parseInt(minorString);	// throws NumberFormatException!
				if (minor >= reqminor)
					return false;
				return true;
			}
			catch (NumberFormatException nfe)
			{
				// A non-numeric second token, as in "1.8-ea", yields true.
				return true;
			}
		}

		return true;
	}

	public static final boolean isJava6OrNewer()
	{
		return isJavaVersionAtLeast(6);
	}
}
