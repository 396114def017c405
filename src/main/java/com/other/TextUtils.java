/*
 * Static string helpers: one replaces each non-overlapping occurrence of a non-empty substring,
 * and the other returns a string's last characters.
 */
package com.other;

public class TextUtils {

	private TextUtils() {
		super();
	}

	public static String replace(String pString, String pFrom, String pTo) {

		final int len = pFrom.length();
		if (len == 0)
			{ throw new IllegalArgumentException("String to be replaced must not be empty"); }
		int idx = pString.indexOf(pFrom);
		if (idx == -1)
			return pString;

		StringBuffer buff;

		// A replacement at least as long means the result is no shorter, so the buffer is
		// presized.
		if (pTo.length() >= len) {
			if (pFrom.equals(pTo))
				return pString;

			buff = new StringBuffer(pString.length());
		} else {
			buff = new StringBuffer();
		}

		char[] srcbuff = pString.toCharArray();

		int start = 0;
		while (idx != -1) {
			buff.append(srcbuff, start, idx - start);
			buff.append(pTo);
			// Searching on after the match avoids overlaps: "aa" to "b" in "aaa" gives "ba".
			start = idx + len;
			idx = pString.indexOf(pFrom, start);
		}

		buff.append(srcbuff, start, srcbuff.length - start);

		return buff.toString();

	}

	public static String lastSubstring(String pString, int pLen) {
		if (pLen < 0) {
			throw new IllegalArgumentException(
				"Invalid parameter to lastSubstring: "
					+ pLen
					+ " is negative.");
		}
		int length = pString.length();
		if (length <= pLen) {
			return pString;
		} else {
			// E.g. "abc" with 2 keeps "bc".
			return pString.substring(length - pLen, length);
		}
	}

}
