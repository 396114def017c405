package org.wellarel.svg.parser.paintutil;

import java.util.StringTokenizer;

public class PaintSettings {

	// Returns false only when the first component of "java.version" is at most 1 and the second parses
	// as a number below reqminor; true in every other case.
	public static final boolean isJavaVersionAtLeast(int reqminor)
	{
		String fullVersion;
		String majorString;
		String minorString;
		int minor;
		StringTokenizer toke;

		fullVersion = System.getProperty("java.version");
		if (fullVersion == null)
			return true;

		// For "1.8.0_201" the second token is 8, so reqminor 6 gives true, as does "17.0.2".
		toke = new StringTokenizer(fullVersion, ".");
		if (toke.hasMoreTokens())
		{
			majorString = toke.nextToken();	// major

			try
			{
				if (!toke.hasMoreTokens())
					return true;	// has the major version only
				minorString = toke.nextToken();
				minor = Integer.parseInt(minorString);	// throws NumberFormatException!
				if (minor >= reqminor || Integer.parseInt(majorString) > 1)
					return true;
				return false;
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
