package com.other;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class UrlEncoder {

	/**
	 * Characters left as-is: letters, digits, space (written as '+'), and - _ . *.
	 */
	static BitSet safeChars = new BitSet(256);

	static final int SPACE_CODE = 32;

	static String defaultCharset = null;

	static {

		// alpha characters
		for (int i = 'a'; i <= 'z'; i++) {
			safeChars.set(i);
		}

		for (int i = 'A'; i <= 'Z'; i++) {
			safeChars.set(i);
		}

		// numeric characters
		for (int i = '0'; i <= '9'; i++) {
			safeChars.set(i);
		}

		// special chars
		safeChars.set(SPACE_CODE);
		safeChars.set('-');
		safeChars.set('_');
		safeChars.set('.');
		safeChars.set('*');

		defaultCharset = "UTF-8";
	}

	private UrlEncoder() {
		// prevent constructor
	}

	/**
	 * Translates a string into <code>application/x-www-form-urlencoded</code>
	 * format using <code>defaultCharset</code> encoding scheme.
	 *
	 * This method is used to convert an HTML
	 * string with "special" characters in ASCII into an <i>x-www-form-urlencoded</i>
	 * format.<p>
	 *
	 * All characters are converted to the form "%xy", where xy is
	 * the ASCII code for the character in hexadecimal. With the exception
	 * of a few special characters and alphanumeric characters, all other
	 * characters are converted into this format, including top-bit-set
	 * characters, control characters and delimiters. A special exception
	 * is made for the space character which is converted into '+'.
	 *
	 * @param nvpValue String to be filtered
	 *
	 * @return encoded value as String
	 *
	 * @see UrlEncoder#encode(java.lang.String, java.lang.String)
	 *
	 */
	public static String encode(String nvpValue) {

		String value = nvpValue;
		try {
			value = encode(nvpValue, defaultCharset);
		} catch (UnsupportedEncodingException ue) {
			// let it pass since the default should be available
		}
		return (value);
	}

	/**
	 * Translates a string into <code>application/x-www-form-urlencoded</code>
	 * format using a specific encoding scheme.
	 *
	 * This method is used to convert an HTML
	 * string with "special" characters in ASCII into an <i>x-www-form-urlencoded</i>
	 * format.<p>
	 *
	 * All characters are converted to the form "%xy", where xy is
	 * the ASCII code for the character in hexadecimal. With the exception
	 * of a few special characters and alphanumeric characters, all other
	 * characters are converted into this format, including top-bit-set
	 * characters, control characters and delimiters. A special exception
	 * is made for the space character which is converted into '+'.
	 *
	 * @param nvpValue String to be filtered
	 * @param charSet String charSet to be used (ie UTF-8)
	 *
	 * @return encoded value as String
	 *
	 */
	public static String encode(String nvpValue, String charSet) throws UnsupportedEncodingException {

		boolean encoded = false;

		boolean needToChange = false;
		int charsetBlockSize = 10;

		StringBuffer out = new StringBuffer(nvpValue.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(charsetBlockSize);
		OutputStreamWriter writer = new OutputStreamWriter(buf, charSet);

		for (int i = 0; i < nvpValue.length(); i++) {
			int c = (int) nvpValue.charAt(i);
			if (safeChars.get(c)) {
				if (c == ' ') {
					c = '+';
					encoded = true;
				}
				out.append((char) c);
				needToChange = true;
			} else {
				// convert to external encoding before hex conversion
				try {
					if (needToChange) {
						// A fresh writer is made after any safe character, so no encoder state
						// carries over across runs of unsafe characters.
						writer = new OutputStreamWriter(buf, charSet);
						needToChange = false;
					}
					writer.write(c);

					/*
					 * If this character represents the start of a Unicode
					 * surrogate pair, then pass in two characters. It's not
					 * clear what should be done if a bytes reserved in the
					 * surrogate pairs range occurs outside of a legal
					 * surrogate pair. For now, just treat it as if it were
					 * any other character.
					 */
					if (c >= 0xD800 && c <= 0xDBFF) {
						// A high surrogate followed by a low surrogate is encoded as one code
						// point, so it produces a single UTF-8 sequence.
						if (i + 1 < nvpValue.length()) {
							int d = (int) nvpValue.charAt(i + 1);
							if (d >= 0xDC00 && d <= 0xDFFF) {
								writer.write(d);
								i++;
							}
						}
					}
					writer.flush();

				} catch (IOException e) {
					// A character that cannot be encoded is dropped from the output.
					buf.reset();
					continue;
				}
				byte[] ba = buf.toByteArray();
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch)) {
						// Converts lowercase hex digits to uppercase; 0xE9 is written as "%E9".
						ch -= 32;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= 32;
					}
					out.append(ch);
				}
				buf.reset();
				encoded = true;
			}
		}

		// Returns the same instance when nothing changed.
		return encoded ? out.toString() : nvpValue;
	}
}
