package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
   Special class to collect encoding methods.
   UTF-8 is the default charset.
 */
//
// We allow alpha, digits, ' ' and '-' '_' '.' '*' chars.
//
public class StringEncoder {

/**
 * Indexed by char code. BitSet.get is false past the set bits, so every char above 255 is always
 * encoded.
 */
public static BitSet safeChars = new BitSet(256);
public static String charset = null;

//
// Protected by class loader
//
static 
{
	int i;

	for (i = 'a'; i <= 'z'; i++) {
		safeChars.set(i);
	}

	for (i = 'A'; i <= 'Z'; i++) {
		safeChars.set(i);
	}
	for (i = '0'; i <= '9'; i++) {
		safeChars.set(i);
	}
	safeChars.set(' '); /* encoding a space to a + is done in the encode method */
	safeChars.set('-');

	safeChars.set('_');
	safeChars.set('.');
	safeChars.set('*');

	// Charset used by the one-argument encode.
	charset = "UTF-8";
}

/**
 * Translates a string into <code>x-www-form-urlencoded</code>
 * using UTF-8 character encoding.
 * @param s String to be translated.
 */
public static String encode(String s) 
{

	try 
	{
		String s2;

		// If the charset is unsupported, the input is returned unchanged.
		s2 = encode(s, charset);
		return s2;
	}
	catch (UnsupportedEncodingException e) 
	{
		/* Strange, this implies a broken JVM */
		return s;
	}
}

/**
 * Translates a string into <code>x-www-form-urlencoded</code>
 * format using a specific encoding scheme.
 * <p>
 * This method uses the supplied character encoding to find
 * the bytes which need to be encoded into <code>x-www-form-urlencoded</code>.
 * Alphanumeric characters and characters <code>".", "-", "*",</code> and
 * <code>"_"</code>  remain the same. Space
 * characters <code>' '</code> are converted into plus signs <code>'+'</code>.
 * All other characters are converted into bytes using the supplied encoding.
 * The resulting stream of bytes is then converted to two-digit
 * hexadecimal parts (in '%xx' notation).
 * <p>
 *
 * @param s String to be translated.
 * @param c Character encoding to use.
 */
public static String encode(String s, String c) throws UnsupportedEncodingException 
{
ByteArrayOutputStream oBuf;
OutputStreamWriter oWriter;
char toEncode;
boolean changed;
boolean needToChange;
StringBuffer out;
byte ba[];
int i;
int streamBufferSize;

	changed = false;
	needToChange = false;
	streamBufferSize = 10;

	/*
	 * Starting with an estimated length of the new (StringBuffer out).
	 * Using the supplied character encoding (String c) to get the bytes.
	 * If it was not modified (Boolean changed==false) s is returned.
	 */

	out = new StringBuffer(s.length());
	// Holds the bytes of one encoded char (or surrogate pair). It is reset after each one.
	oBuf = new ByteArrayOutputStream(streamBufferSize);
	oWriter = new OutputStreamWriter(oBuf, c);

	for (i = 0; i < s.length(); i++) 
	{
		toEncode = s.charAt(i);
		if (safeChars.get(toEncode)) 
		{
			if (toEncode == ' ') 
			{
				toEncode = '+';
				changed = true;
			}
			out.append(toEncode);

			/* Make sure that we recreate the Writer before the next encoded char */
			needToChange = true;
		}
		else 
		{

			/*
			 * Encoding needed. Flush the state. Some writers have delayed writes.
			 */
			try
			{
				if (needToChange)
				{
					/*
					 * Recreate the writer on the same stream.
					 */
					needToChange = false;
					oWriter = new OutputStreamWriter(oBuf, c);
				}
				
				oWriter.write(toEncode);


				/* Check if we have a Surrogate Pair */
				if (toEncode >= 0xD800 && toEncode <= 0xDBff)
				{
					if ((i + 1 < s.length()))
					{
					char nextChar;

						nextChar = s.charAt(i + 1);
						/* Is surrogate really valid? */

						if(nextChar >= 0xDC00 && nextChar <= 0xDFFF)
						{
							oWriter.write(nextChar);
							/* Skip the valid pair */
							i++;
						}
					}
				}
				// Pushes the writer's pending bytes into oBuf before they are read.
				oWriter.flush();
			}
			catch (IOException e) 
			{
				/*
				 * Unable to encode, skip character
				 */
				oBuf.reset();
				// The character is dropped from the output, and changed is not set by it.
				continue;
			}

			/*
			 * Split in separate bytes and write the bytes with %
			 */
			ba = oBuf.toByteArray();
			for (int j = 0; j < ba.length; j++) 
			{
				out.append('%');
				// Bytes are signed and >> sign-extends, so the mask is needed. For 0xC3 (-61), -61
				// >> 4 is -4, and & 0xF gives 0xC.
				char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
				/* two hex digits in upper case */
				if (Character.isLetter(ch)) 
				{
					// forDigit yields 'a'..'f'; subtracting 32 gives 'A'..'F'.
					ch -= 32;
				}
				out.append(ch);
				ch = Character.forDigit(ba[j] & 0xF, 16);
				if (Character.isLetter(ch)) 
				{
					ch -= 32;
				}
				out.append(ch);
			} /* for all bytes */

			oBuf.reset();
			changed = true;
		} /* encoding needed */
	}

	// Returns the same instance when nothing changed. "a b" gives "a+b", and "é" gives "%C3%A9" in
	// UTF-8.
	return (changed ? out.toString() : s);
}



}
