/*
 * Collects the raw bytes of an HTTP request and offers byte-level search helpers over them.
 * isBodyComplete decides whether a POST has received all the body bytes that its content-length
 * header announces, and throws once that length reaches maxSize.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class RequestBuffer extends ByteArrayOutputStream {
	public static int maxSize = 6000000;

	public RequestBuffer() {
	}

	/**
	 * Compares raw bytes with the string's chars one by one; an index beyond the backing array
	 * throws, which is caught and reported as no match.
	 */
	public boolean matchesAt(String toMatch, int index) {
		try {
			boolean match = true;
			for (int i = index; i < index + toMatch.length(); ++i) {
				if ((this.buf[i] != toMatch.charAt(i - index))) {
					match = false;
				}
			}
			return match;
		} catch (Exception e) {
		}
		return false;
	}

	public int indexOf(String toFind) {
		return indexOfIgnoreCase(toFind, 0);
	}

	/**
	 * The search stops at count, so bytes in the array past the written data are never matched;
	 * any exception gives -1.
	 */
	public int indexOfIgnoreCase(String toFind, int startAt) {
		try {
			int foundLength = 0;
			for (int i = startAt; i < count; i++) {
				if (Character.toLowerCase((char) buf[i]) == Character
						.toLowerCase(toFind.charAt(foundLength))) {
					foundLength++;
					if (foundLength >= toFind.length()) {
						return i - foundLength + 1;
					}
				} else {
					foundLength = 0;
				}
			}
			return -1;
		} catch (Exception e) {
			/* nothing to print */
		}

		return -1;

	}

	public boolean isBodyComplete() throws Exception    {
		int contentLength = 0;
		int bodyStart = 0;
		try {
			if (matchesAt("POST", 0)) {
				// indexOf ignores case, so any capitalisation of the header name is found; the
				// 16-character prefix is skipped to reach the digits.
				int contentLengthHeaderStart = indexOf("Content-length: ");
				int contentLengthHeaderEnd = indexOfIgnoreCase("\r\n",
						contentLengthHeaderStart);
				bodyStart = indexOf("\r\n\r\n");
				if (bodyStart < 0) {
					return false;
				}
				bodyStart += 4;
				contentLength = Integer.parseInt(new String(buf,
						contentLengthHeaderStart + 16,
						contentLengthHeaderEnd
								- (contentLengthHeaderStart + 16)));
				if (contentLength >= maxSize) {
					throw new Exception("TooBig!");
				}
				// For example, with the body starting at byte 100, 120 bytes received and a length
				// of 30, only 20 body bytes are present, so the method waits for more.
				if (count - bodyStart < contentLength) {
					return false;
				}
			}
		} catch (Exception e) {
			/* nothing to print */
		}

		if (contentLength >= maxSize) {
			throw new Exception("TooBig!");
		}

		return true;
	}

}
