package org.wellarel.html.doc.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.wellarel.html.doc.Document;
import org.wellarel.html.util.Base64Decoder;

/** 
 * Parses a multipart input stream into it's separate data parts.
 * The following example fragment gives a multipart input:
 * 
 * <p>This is the preamble.  It is to be ignored, though it 
 * is a handy place for composition agents to include an 
 * explanatory note to non-MIME compliant readers. 
 *
 * --simple boundary 
 *
 * This is implicitly typed plain ASCII text. 
 * It does NOT end with a linebreak. 
 * --simple boundary 
 * Content-type: text/plain; charset=us-ascii 
 *
 * This is explicitly typed plain ASCII text. 
 * It DOES end with a linebreak.
 *
 * --simple boundary-- 
 * 
 * <p>This is the epilogue.  It is also to be ignored.
 */
public class MimeReader {
    
    /** MIME input stream. */
    private InputStream input = null;
    
    /** Multipart boundary string. */
    private String boundary = "";
    /**
     * This holds the trimmed line that ended the last body, so nextPart can detect the closing
     * delimiter, boundary followed by "--".
     */
    private String boundaryLine = "";
    private String headers = "";
    private String rawHeaders = "";
    
    /** Text before first boundary (this will generally be empty). */
    private byte[] preamble = new byte[0];
    
    /** Text after last boundary (this will generally be empty). */
    private byte[] epilogue = new byte[0];
    /**
     * When true, the current body has already been consumed or must not be read by writeBody.
     */
    private boolean finished = false;
    
    /** Buffer for managing line io. */
    private ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(1024);
    
    /** Construct a mime reader for the given input stream. */
    public MimeReader(InputStream mimeinput) { 
        // readLine reads byte by byte, so buffering avoids one underlying read call per byte.
        input = new BufferedInputStream(mimeinput, 4096); 
        parseHeaders(); 
    }
    
    /**
     * Move to the start of the next part.
     * @return true if a new part is available to be read, false otherwise
     */
    public boolean nextPart() {
        // After the closing delimiter, everything left is epilogue. The boundary is cleared for
        // that one read, so writeBody does not stop at lines that look like a delimiter. It is
        // restored afterwards.
        if (boundaryLine.equals(boundary + "--")) {
            // next part is epilogue; it is not MIME
            String tmpBoundary = boundary;
            boundary = "";
            finished = false;
            epilogue = readPartBytes();
            boundary = tmpBoundary;
            boundaryLine = "";
            headers = "";
            return false;
        }
        // Any unread body of the current part is skipped so the stream is positioned at the next
        // part's headers.
        if (!finished)
            writeBody(null);
        // Without a boundary the whole stream is one part. The first call returns the top-level
        // headers as that part's headers.
        if (boundary.length() == 0 && headers.length() == 0) {
            headers = rawHeaders; // content without boundary
        } else {
            headers = readHeaders();
        }
        finished = false;
        // Empty headers, at end of stream for example, mean there is no further part.
        return headers.length() > 0;
    }
    
    /** Gets header of the current part. */
    public String getPart() { return headers; }
    
    /** Read the current part's body into a byte array. */
    public byte[] readPartBytes() { 
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeBody(bytes); 
        return bytes.toByteArray();            
    }
    
    /**
     * Read current part's content, and NOT read it's following message 
     * headers into <code>headers</code>. 
     * The body will be parsed and written to the supplied 
     * <code>body</code> output stream. If the body is null, all data will be
     * skipped and will be not written.
     * @param body content output stream (may be null)
     * @return number of bytes written
     */
    public long writeBody(OutputStream body) {
        if (finished) { return 0; }
        long count = 0;
        BufferedOutputStream bout = null;
        if (body != null)
            bout = new BufferedOutputStream(body, 1024);
        byte[] lastLine = new byte[0];
        // Each line is written one iteration late, so the line break just before a delimiter can
        // be stripped. That break belongs to the delimiter, not to the body.
        byte[] contentBuffer = readLine(input);
        while (contentBuffer.length > 0) {
            // Lines are decoded with the platform default charset only to compare them with the
            // boundary. Body bytes are written unchanged.
            String line = new String(contentBuffer);
            if (boundary.length() > 0 && line.startsWith(boundary)) {
                if (lastLine.length > 1)
                    // remove CR|LF at the end of body
                    count += writeBytes(bout, lastLine, lastLine[lastLine.length-2] == '\r' ? lastLine.length-2:lastLine.length-1);
                boundaryLine = line.trim();
                break;
            }
            count += writeBytes(bout, lastLine, lastLine.length);
            lastLine = contentBuffer;
            contentBuffer = readLine(input);
        }
        // The stream ended without a delimiter, so the held line is written in full, line break
        // included.
        if (contentBuffer.length == 0 && lastLine.length > 0) {
            // EOF without boundary
            count += writeBytes(bout, lastLine, lastLine.length);
        }
        if (bout != null)
            try { bout.flush(); } catch (Exception e) {};
        // This is set even when nothing was read, so a second call returns 0 instead of reading
        // into the next part's headers.
        finished = true;
        return count;
    }
    
    /**
     * Internal method writting bytes to the output stream. 
     * @param os output stream or null
     * @param buff data to be written or skipped
     * @param len number of bytes to be written or skipped
     * @return number of bytes written
     */
    private int writeBytes(OutputStream os, byte[] buff, int len) {
        // A null stream means skip, so the body is consumed but counted as 0 bytes. Write errors
        // also count as 0.
        if (os == null) return 0;
        try {
            os.write(buff, 0, len);
            return len;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Get the content type of this part.
     * @return content type of this part, or null if it was not defined.
     */
    public String getContentType() { 
        return getHeaderValue(headers, "Content-Type"); 
    }
    
    /**
     * Get the encoding type of this part.
     * @return encoding type of this part (i.e. BASE 64, QUOTED PRINTABLE, etc.)
     */
    public String getContentTransferEncoding() { 
        return getHeaderValue(headers, "Content-Transfer-Encoding");
    }

    /**
     * Helper method that gets the requested <b>[hdr]:</b> value from 
     * the text string.
     * @param headers - multipart header part
     */
    public static String getHeaderValue(String headers, String hdr) {
        String val = null;
        boolean pend = false;
        hdr = hdr.toLowerCase();
        if (!hdr.endsWith(":"))
            hdr = hdr+":";
        // Only the text after the last NUL character is searched. A NUL at index 0 leaves the
        // string whole.
        for (int i=headers.length()-1; i >= 0 ; i--) {
            if (headers.charAt(i) != '\0') continue;
            if (i > 0)
                headers = headers.substring(i+1);
            break;
        }
        StringTokenizer st = new StringTokenizer(headers, "\r\n");
        while (st.hasMoreTokens()){
            String s = st.nextToken();
            // The match is case-insensitive on the name with its colon. A later occurrence of the
            // same header replaces an earlier one. If none is found, the result is null.
            if (s.toLowerCase().startsWith(hdr)) {
                val = s.substring(hdr.length()).trim();
                pend = true;
            } else 
                if (pend && s.length() > 0) {
                    // Folded continuation lines, which start with whitespace, are joined with one
                    // space. The first non-folded line ends the value.
                    if (Character.isWhitespace(s.charAt(0))) {
                    val += " " + s.trim();
                    } else
                        pend = false;
                }
        }
        return val;
    }

    /** Get the string representing the current mime part's headers. */
    private String readHeaders() {
        StringBuffer headers = new StringBuffer("");
        byte[] contentBuffer = readLine(input);
        while (contentBuffer.length > 0) {
            String line = new String(contentBuffer);
            // The blank line ending a header block is consumed here. Reaching end of stream also
            // returns what was collected, possibly empty.
            if (line.trim().length() == 0) break;
            headers.append(line);
            contentBuffer = readLine(input);
        }
        return headers.toString();
    }

    /** Get the string representing the overall mime part's headers. */
    private void parseHeaders() {
        // Up to 10 empty header blocks before the real headers are tolerated; after that
        // rawHeaders may stay empty.
        int maxCount = 10;
        while (rawHeaders.trim().length() == 0 && maxCount-- > 0) {
            rawHeaders += readHeaders();
        }
        String contentType = getHeaderValue(rawHeaders, "content-type");
        if (contentType != null) {
            int i = contentType.toLowerCase().indexOf("boundary");
            int j = contentType.indexOf(";", i);
            if (j < 0) j = contentType.length();
            // i+9 skips the 9 characters of "boundary=". For example, "multipart/mixed;
            // boundary=\"xyz\"" gives "\"xyz\"", which becomes "--xyz" below. A parameter at index
            // 0 is not accepted.
            if (i > 0 && j > i)
                boundary = contentType.substring(i+9, j);
        }
        if (boundary.startsWith("\"")) boundary = boundary.substring(1);
        if (boundary.endsWith("\"")) boundary = boundary.substring(0, boundary.length()-1);
        boundary = boundary.trim();
        if (boundary.length() == 0) {
            // With no boundary, finished stops the first nextPart from skipping the body, so the
            // single body stays readable.
            finished = true;
        } else {
            boundary = "--" + boundary;
            // Everything up to the first delimiter is kept as preamble, and boundaryLine is set
            // from that delimiter.
            preamble = readPartBytes(); 
        }
    }

    /** Read a single line from the mime stream. */
    private byte[] readLine(InputStream input) {
        // The shared buffer is reset, but the returned array is a fresh copy. Each line keeps its
        // trailing '\n'. An empty array means end of stream, and read errors end the line
        // silently.
        lineBuffer.reset();
        try {
            int i;
            while ((i=input.read()) != -1) {
                lineBuffer.write(i);
                if (i == '\n') break;
            }
        } catch (Exception e) {}
        return lineBuffer.toByteArray();
    }
    
    /** 
     * Get the String from the encoded sequence of bytes
     */
    public static String decodeHeaderText(String s) {
        byte[] buff = Base64Decoder.decode(s);
        // Input that fails any of the checks below is returned unchanged. Fewer than 14 decoded
        // bytes cannot hold the fixed fields read from offsets 0 to 13.
        if (buff.length < 14) 
            return s;
        // first word must equal 14
        if ((short)((buff[1]&0xFF)*256+(buff[0]&0xFF)) != 14) 
            return s;
        short flags = (short)((buff[5]&0xFF)*256*16+
                (buff[4]&0xFF)*256+
                (buff[3]&0xFF)*16+(buff[2]&0xFF));
        short nativ = (short)((buff[7]&0xFF)*256+(buff[6]&0xFF));
        short head1 = (short)((buff[9]&0xFF)*256+(buff[8]&0xFF));
        short head2 = (short)((buff[11]&0xFF)*256+(buff[10]&0xFF));
        short xlen = (short)((buff[13]&0xFF)*256+(buff[12]&0xFF));
        // Negative lengths come from the short casts and make the input be returned as is.
        if (nativ < 0 || head1 < 0 || head2 < 0 || xlen < 0)
            return s;
        // The text starts after the 14 fixed bytes and the three preceding lengths. For example,
        // 14+2+3+1 gives offset 20, and it must still fit xlen bytes before the end.
        int off = 14+nativ+head1+head2;
        if (off > buff.length - xlen)
            return s;
        byte[] text = new byte[xlen];
        System.arraycopy(buff, off, text, 0, xlen);
        try {
            // Bit 8 of flags selects strict decoding.
            return decodeMimeWords(new String(text), (flags&8) > 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new String(buff);
        }
    }
    
    /** Whitespace token delimiters */
    private final static String WHITESPACE = " \t\n\r";
    
    /**
     * Decode text to Unicode
     * @param text text to decode
     * @param strict flag should be set to true for RFC 2047-compliant decoding
     * @return decoded text
     * @throws UnsupportedEncodingException The specified encoding is not supported
     */
    public static String decodeMimeWords(String text, boolean strict) throws UnsupportedEncodingException {
        // Text without "=?" cannot hold an encoded word and is returned as the same instance.
        if (text.indexOf("=?") == -1) {
            return text;
        } else {
            // Delimiters are returned as tokens, so whitespace can be held back and dropped
            // between two adjacent encoded words.
            StringTokenizer tk = new StringTokenizer(text, WHITESPACE, true);
            StringBuffer result = new StringBuffer();
            StringBuffer whiteSpace = new StringBuffer();
            boolean lastStringWasAppendable = false; // whether last string was an encoded word
            while(tk.hasMoreTokens()) {
                String s = tk.nextToken();
                char ch = s.charAt(0);
                if (ch==' ' || ch=='\t' ||  ch=='\r' || ch=='\n') {
                    // buffer whitespace until the next word is processed
                    whiteSpace.append(ch);
                } else {
                    try {
                        s = decodeEncodedWord(s, strict);
                        if (lastStringWasAppendable == false && whiteSpace.length() > 0) {
                            // previous word was not encoded, so keep the whitespace
                            result.append(whiteSpace);
                        }
                        lastStringWasAppendable = true;
                    } catch (UnsupportedEncodingException ex) {
                        if (strict) {
                            if (whiteSpace.length() > 0) { // replace ignored whitespace 
                                result.append(whiteSpace);
                            }
                            lastStringWasAppendable = false;
                        } else {
                            String t = decodeWords(s, strict);
                            // The identity comparison relies on decodeWords returning the same
                            // instance when it finds no encoded word.
                            if (t != s) { // encoded words found
                                if ((lastStringWasAppendable == false || !s.startsWith("=?"))
                                        && whiteSpace.length() > 0) {
                                    // drop only the whitespace between two adjacent encoded words
                                    result.append(whiteSpace);
                                }
                                lastStringWasAppendable = s.endsWith("?=");
                            } else {// no encoded words found
                                if (whiteSpace.length() > 0) {  // replace ignored whitespace 
                                    result.append(whiteSpace);
                                }
                                lastStringWasAppendable = false;
                            }
                            s = t;
                        }
                    }
                    result.append(s);
                    whiteSpace.setLength(0);
                }
            }
            // Trailing whitespace is never dropped.
            result.append(whiteSpace); // Pick whitespace if whitespace is last character in text
            return result.toString();
        }
    }
    
    /**
     * Converts one encoded word into a Unicode string.
     * @param s       Encoded word
     * @param strict  Flag should be set to true for RFC 2047 compliant decoding.
     * @return Decoded string
     * @throws UnsupportedEncodingException The specified encoding is not supported
     */ 
    public static String decodeEncodedWord(String s, boolean strict) throws UnsupportedEncodingException {
        // The expected form is =?charset?encoding?text?=. Any structural gap throws, and callers
        // treat that as "not an encoded word".
        if (!s.startsWith("=?")) {
            throw new UnsupportedEncodingException("prefix '=?' missing: " +s);
        }
        int begin = 2; 
        int idx = s.indexOf('?', begin);
        if (idx == -1) {
            throw new UnsupportedEncodingException("charset missing: " +s);
        }
        // set the charset
        String charset = Document.getEncodingName(s.substring(begin,idx));
        // get encoding
        begin = idx + 1;
        idx = s.indexOf('?', begin);
        if (idx == -1) {
            throw new UnsupportedEncodingException("encoding missing: " +s);
        }
        String encoding = s.substring(begin,idx);
        // get encoded text
        begin = idx + 1;
        idx = s.indexOf("?=", begin);
        if (idx == -1) {
            throw new UnsupportedEncodingException("suffix '?=' missing: " +s);
        }
        String encodedText = s.substring(begin,idx);
        try {
            String retValue = "";
            // Empty encoded text decodes to the empty string, with no charset check.
            if (encodedText.length() > 0) {
                if (encoding.equalsIgnoreCase("Q")) {
                    byte[] buff = decodeQuotedPrintable(encodedText.getBytes());
                    retValue = new String(buff, charset);
                } else
                    if (encoding.equalsIgnoreCase("B")) {
                        byte[] buff = Base64Decoder.decode(encodedText);
                        retValue = new String(buff, charset);
                    } else {
                        throw new UnsupportedEncodingException("unsupported encoding: " + encoding);
                    }
            }
            // Only non-strict mode decodes further encoded words in text after "?=". Strict mode
            // appends it raw.
            if (idx+2 < s.length()) { // there is something after the encoded word
                String tail = s.substring(idx+2);
                if (strict == false) {
                    // recursively process tail...
                    tail = decodeWords(tail, strict);
                }
                retValue = retValue + tail;
            }
            return retValue;
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch(IllegalArgumentException ex) {
            // An IllegalArgumentException is turned into UnsupportedEncodingException so callers
            // handle a single exception type.
            throw new UnsupportedEncodingException(charset);
        }
    }
    
    /**
     * Decodes a quoted printable stream.
     * @param content encoded bytes
     * @return decoded bytes
     */
    private static byte[] decodeQuotedPrintable(byte[] content) {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        for (int i=0; i<content.length; i++) {
            int ch = content[i];
            // In the Q encoding an underscore stands for a space, and "=XY" is a hex byte, so
            // "=41" writes 0x41.
            if (ch == '_') { 
                buff.write(' ');                
            } else if (ch == '=') {
                if (i+2 >= content.length)
                    throw new IllegalArgumentException("incomplete escape");
                ch = content[++i];
                int ch1 = content[++i];
                String digits = "" +(char)ch +(char)ch1;
                ch = Integer.parseInt(digits, 16);
                buff.write(ch);
            } else {
                buff.write(ch);
            }
        }
        return buff.toByteArray();
    }
    
    /**
     * Transforms text containing encoded words. 
     * Note: Whitespace may be lost if strict==false
     * @param text word
     * @param strict need to set true in order to decode according to RFC 2047  
     * @return word with decoded words, or the same text instance if none was found
     * @throws UnsupportedEncodingException The specified encoding is not supported 
     */
    private static String decodeWords(String text, boolean strict) throws UnsupportedEncodingException {
        int i = 0;
        StringBuffer sb = new StringBuffer();
        while(true) {
            // find  next word
            int j = text.indexOf("=?", i);
            if (j < 0) {
                break;
            }
            
            // decode word
            int k = text.indexOf('?', j+2);
            if (k < 0) 
                break;
            k = text.indexOf('?', k+1);
            if (k < 0)
                break;
            k = text.indexOf("?=", k+1);
            if (k < 0)
                break;
            sb.append(text.substring(i,j));
            String word = text.substring(j, k+2);
            try {
                word = decodeEncodedWord(word, strict);
            } catch (UnsupportedEncodingException e) { }
            sb.append(word);
            i = k + 2;
        }
        
        // The same instance is returned when nothing was found; decodeMimeWords compares by
        // identity.
        if (i == 0) {
            return text; // no encoded words
        }
        if (i < text.length()) {
            sb.append(text.substring(i));
        }
        return sb.toString();        
    }    
}
