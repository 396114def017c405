package com.other;

import java.io.UnsupportedEncodingException;

/**
 * Utility class for HTML form decoding. <br>
 */

public class LocalUrlDecoder {
  static String defaultEncoding = UrlEncoder.defaultCharset;
  /**
   * Decodes a <code>application/x-www-form-urlencoded</code> string using
   * default encoding
   * 
   * @see com.other.LocalUrlDecoder#decode(String
   *      encoded, String responding)
   * @param encoded
   *          String to decode.
   * @return The newly decoded <code>String</code>
   */
  public static String decode (String encoded) {

    // If the default encoding is not supported, the input comes back unchanged.
    String decoded = encoded;

    try {
      decoded = decode (encoded, defaultEncoding);
    } catch (java.io.UnsupportedEncodingException ignore) {

    };

    return decoded;

  }

  /**
   * Decodes a <code>application/x-www-form-urlencoded</code> string using
   * a specific encoding scheme.
   * 
   * @param encoded
   *          The <code>String</code> to decode.
   * @param responding
   *          The encoding scheme to use.
   * @see com.other.LocalUrlDecoder#decode(String encoded)
   * @return The newly decoded <code>String</code>
   */
  public static String decode (String encoded, String responding)
      throws UnsupportedEncodingException {

    // Stays 0 when there is no '%' or '+', and then the original string object is returned.
    int escapes = 0;
    StringBuffer buf = new StringBuffer ();
    int size = encoded.length ();
    int i = 0;

    // An empty encoding name fails right away, before any decoding.
    if ( responding.length () == 0 ) {

      throw new UnsupportedEncodingException (
          "LocalURLDecoder: empty string enc parameter");
    } // if

    while (i < size) {

      char c = encoded.charAt (i);

      switch (c) {
        case '%':
          try {
            // Each escape takes 3 chars, so (size - i) / 3 bounds the bytes a run can hold; for
            // example, "%41%42" gives room for 2.
            byte[] bytes = new byte[ (size - i) / 3];
            int pos = 0;

            // A run of escapes is gathered into one byte array so that multi-byte characters
            // decode together.
            while (i + 2 < size && c == '%') {

              bytes[pos++] =
                  (byte) Integer.parseInt (encoded.substring (i + 1, i + 3), 16);
              i += 3;
              if (i < size)
                c = encoded.charAt (i);
            } // while

            // A '%' with fewer than two chars after it ends the run and is rejected here.
            if ( i < size && c == '%' ) {

              throw new IllegalArgumentException (
                "LocalURLDecoder: Incomplete trailing escape (%) pattern");
            } // if

            buf.append (new String (bytes, 0, pos, responding));
            escapes = 1;
          } catch (NumberFormatException ne) {

            throw new IllegalArgumentException (
                      "LocalURLDecoder: Illegal hex characters in escape (%) pattern - "
                 + ne.getMessage ());
          } // catch
          break;

        case '+':
          buf.append (' ');
          i++;
          escapes = 1;
          break;

        default:
          buf.append (c);
          i++;
          break;
      } // switch
    } // while

    return escapes != 0 ? buf.toString () : encoded;

  } // decode
}
