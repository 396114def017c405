package org.wellarel.pd4ml.pdf;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;
import java.util.zip.Deflater;

import org.wellarel.html.doc.bidi.BidiText;

/**
    A class representing a Writer of PDF document (binary) data in PdfObjects.
  */

public abstract class PdfWriter2
        extends PrintWriter {

    /**
     * Compression level for the deflater
     */
    protected int compressionLevel = 8;
    
    private boolean verbose = false;
    // we derive the doc Id (16 bytes), which goes into the file trailer
    protected byte[] documentId = null;
    /** the number of bytes written to this writer stream */
    protected int bytesWritten = 0;

    protected String title;
    protected String author;
    protected String subject;
    protected String keywords;
    protected Properties documentProperties;

    /** Padding string for passwords of the PDF standard security handler */
    static final byte[] PAD = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E,
            (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56,
            (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6,
            (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE,
            (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A
            };

    /**
     * Creates a new PdfWriter2.
     */
    public PdfWriter2(OutputStream out)  {
        // PrintWriter buffers text for this stream; that text must be flushed before raw bytes go
        // to the same stream through writeBytes.
        super(out);
        // Computed once per writer, so every key an encryptor on this writer derives uses the same
        // 16-byte identifier.
        documentId = computeDocumentId();
        // This OutputStream field hides PrintWriter's Writer field of the same name; writeBytes
        // uses it to send bytes without going through the character writer.
        this.out = out;
    }
    /**
         * Creates a new object number reference within the PD document.
         * @return PdfDocumentWriter.ObjectRef The newly created document
         * object number.
         */
       public abstract PdfDocumentWriter.ObjectRef newObjectRef();
    
    /**
         * Begins a new PDF object which will be assigned the specified
         * object number. The object must be ended with a corresponding
         * <code>endObject()</code> method invocation. The reason for
         * this consecutive operation design is that within the object
         * there could be subobjects (dictionaries or whatever) which
         * also need their object numbers assigned. The object numbers
         * must have ascending values and the only way to handle the
         * situation is to preassign object numbers to the parent objects
         * before generating the subobjects.
         * @param objectNumber The parent object number it self.
         * @return StringBuffer The return object is an initialized string
         * buffer which needs to be filled with the data and finished by
         * <code>endObject()</code> call.
         * @see PdfWriter#endObject
         */
        public static final StringBuffer beginObject(int objectNumber) {


            // The generation number is always 0; beginObject(7) yields "7 0 obj\n<<\n" and leaves
            // the dictionary open for the caller.
            StringBuffer buf = new StringBuffer();
            buf.append(objectNumber)
                    .append(" 0 obj\n");
            buf.append("<<\n");
            return buf;
        }

    /**
         * Ends a PDF document object previously begun by
         * <code>beginObject</code> method.
         * @return String A string value which needs to be
         * written into the imputStream.
         * @see PdfWriter#beginObject
         */
        public static final String endObject() {

            // Closes both the dictionary opened by beginObject and the object itself, so the two
            // are used as a pair.
            return ">>\nendobj\n";
        }


    /**
     * Writes data stream
     */
    protected int writeStream(byte[] buf, int objId)
            throws IOException {

        // if no object id -- we write simple stream
        if (objId < 0) {
            // The "obj" header is written only here; for a non-negative objId it must already be
            // out, yet "endobj" below is written in both cases.
            PdfDocumentWriter.ObjectRef ref = newObjectRef();
            objId = ref.objectNumber;

            write(objId+" 0 obj\n");
        }


        // compress stream
        if (compressionLevel > 0) {
            Deflater def = new Deflater(compressionLevel);

            // A zero-length input gives a zero-length buffer, which the "+ 1" in the growth step
            // raises to one byte.
            int minLen = buf.length*2;
            byte[] deflBuf = new byte[minLen];
            def.setInput(buf);
            def.finish();
            int deflLen = 0;
            // deflate fills only the free tail, so the buffer doubles whenever it is full until
            // the deflater reports all output produced.
            while (!def.finished()) {
                if (deflLen == deflBuf.length) {
                    byte[] grown = new byte[deflBuf.length*2 + 1];
                    System.arraycopy(deflBuf, 0, grown, 0, deflLen);
                    deflBuf = grown;
                }
                deflLen += def.deflate(deflBuf, deflLen, deflBuf.length - deflLen);
            }
            def.end();

            StringBuffer strba = new StringBuffer();
            // /Length is the compressed size; it stays correct after encryption because RC4 keeps
            // the byte count.
            strba.append("<<\n")
                    .append("/Filter /FlateDecode\n")
                    .append("/Length ").append(deflLen).append("\n")
                    .append(">>\n")
                    .append("stream\n");
            write(strba.toString());
            // The header is still in the PrintWriter buffer; without this flush the raw stream
            // bytes would reach the output ahead of it.
            flush();
            // The object key is set right before encrypting because each RC4 run starts from the
            // state left by the last key setup. The whole buffer is encrypted, but only the first
            // deflLen bytes are written, and each byte's keystream depends only on its position.
            if (encryptor != null) {
                encryptor.computeObjectKey(objId);
                encryptor.encryptBytes(deflBuf, deflBuf);
            }
            writeBytes(deflBuf, 0, deflLen);
            write("\nendstream\nendobj\n");
        } else {
            // compression is off
            write("<<\n/Length "+buf.length+"\n>>\n"
                +"stream\n");
            // Same ordering as above: the text must reach the stream before the raw bytes.
            flush();
            writeBytes(buf, 0, buf.length);
            write("\nendstream\nendobj\n");
        }
        return objId;
    }


    protected final void writeComment(String st) {
        // The bracketed number is the running count of characters and bytes written before this
        // comment.
        write("% [" + bytesWritten + "] " + st + "\n");
    }


    private static byte[] computeDocumentId() {
        MessageDigest sig = null;
        String key = null;
        // built in file identifier string (free memory + timestamp)
        try {
            // Without MD5 no identifier is produced and documentId stays null.
            sig = MessageDigest.getInstance("MD5");
        } catch(Exception e) {
            return null;
        }
        try {
            // A non-empty pd4ml.document.id system property gives a repeatable identifier; if the
            // lookup throws, the generated key is used.
            key = System.getProperty("pd4ml.document.id");
        } catch (Throwable t) {}
        if (key==null || key.length()==0) {
            long hash = System.currentTimeMillis();
            long free = Runtime.getRuntime().freeMemory();
            key = free+"320202"+hash;
        }
        // MD5 always yields 16 bytes, whatever the key length.
        return sig.digest(key.getBytes());
    }

    /**
     * Writes the raw bytes specified.
     */
    public final void writeBytes(byte[] buf, int offset, int length)
    throws IOException {
        // The error is reported and rethrown, so bytesWritten counts only bytes the stream
        // accepted.
        try { out.write(buf,offset,length); }
        catch (IOException ioe) { ioe.printStackTrace(System.err); throw ioe; }
        bytesWritten += length;
    }

    /**
     * Writes buffer contents escaping characters to conform PDF pattern.
     * @throws IOException on any error
     */
    public final void writeEscapedString(byte[] buf, int offset, int length)
    throws IOException {
        // Each input byte expands to at most two output bytes.
        byte[] buf2 = new byte[length*2];
        int len = 0;
        for (int i = offset; i < length; i++) {
            // possibly escape char
            if (buf[i]=='(' || buf[i]==')' || buf[i]=='\\') { buf2[len++]='\\'; }
            // Parentheses and backslash got their escape above and are copied unchanged by the
            // default branch.
            switch (buf[i]) {
                case 8: buf2[len++]='\\'; buf2[len]='b'; break;
                case 9: buf2[len++]='\\'; buf2[len]='t'; break;
                case 10: buf2[len++]='\\'; buf2[len]='n'; break;
                case 12: buf2[len++]='\\'; buf2[len]='f'; break;
                case 13: buf2[len++]='\\'; buf2[len]='r'; break;
                default: buf2[len]=buf[i]; break;
            }
            len++;
        }
        writeBytes(buf2, 0, len);
    }


    // output stream for writing
    protected OutputStream out = null;

    /**
     * Overriding original print writer method.
     */
    public final void write(String buf)
    {
        bytesWritten += buf.length();
        super.write(buf);
    }


    /**
     * Encodes string.
     */
    public final String encodeString(String st, int objId, boolean orcss) {

        // empty string first
        if (st == null  ||  st.length() == 0) { return "()"; }

        // Bidirectional text is put into display order before encoding.
        st = new BidiText(st, isVerbose()).reorder();

        // test for unicodes
        boolean unicode = false;
        for (int i = 0; i<st.length(); i++) {
            char ch = st.charAt(i);
            // Any control character or character above 0x7F switches the whole string to the hex
            // UTF-16 form.
            if ((ch < 0x20 || ch > 0x7F)) {
                unicode = true;
                break;
            }
        }
        // no encryption and not unicode -- output regular string
        if (encryptor==null && !unicode) {
            // Encrypted strings always take the hex path, since ciphertext can hold any byte.
            return "("+escapeString(st)+")";
        }

        // encode unicodes
        byte[] buf;
        try {
            // UnicodeBig puts the byte order mark FE FF before big-endian UTF-16, which marks a
            // PDF text string as UTF-16; "é" gives FE FF 00 E9.
            buf =  st.getBytes("UnicodeBig");
        } catch (UnsupportedEncodingException notsupported) {
            notsupported.printStackTrace(System.err);
            return null;
        }

        // encrypt bytes
        if (encryptor != null) {
            // Keyed by the containing object, so objId must be that object's number; the byte
            // order mark is encrypted too.
            encryptor.computeObjectKey(objId);
            encryptor.encryptBytes(buf, buf);
        }

        // encode to string buffer
        StringBuffer strba = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            String s = Integer.toHexString(0xFF & buf[i]);
            // Pads each byte to two lowercase hex digits, so "é" without encryption becomes
            // "<feff00e9>".
            strba.append(("00".substring(0, 2 - s.length())) + s);
        }
        String ret = "<"+strba.toString()+">";
        return ret;
    }

    //  ==============================================================

    /**
     * Sets encryption on this writer.
     * @param ownerPwd owner password
     * @param permissions PDF encryption permissions value
     * @param use128Bit use 128 Bit (RC4) encryption algorithm
     */
    public void setEncryption(String ownerPwd, int permissions, boolean use128Bit) {
        // Encryption is set only with compression on and a non-empty owner password; otherwise the
        // current encryptor is left as it is. writeStream encrypts data only in its compressed
        // branch.
        if (compressionLevel > 0  &&  ownerPwd != null  &&  ownerPwd.length() != 0) {
            encryptor = new PdfEncryptor(ownerPwd, permissions, use128Bit);
        }
    }
    /*
     Encryption holders
     */
    /** PDF Encryptor (RC4) */
    protected PdfEncryptor encryptor = null;


    public static String replaceAll(String s,
                                      String substrToReplace,
                                      String replacement)
    {
        if (s == null) return s;
        if (substrToReplace == null)  return s;
        if (replacement == null)  replacement = "";

        int n = s.indexOf(substrToReplace);
        // The search resumes after the inserted replacement, so it is never matched again:
        // replaceAll("aa", "a", "ba") gives "baba".
        while (n != -1) {
            s = s.substring(0, n)+
                replacement+
                s.substring(n+substrToReplace.length());
            n = s.indexOf(substrToReplace, n + replacement.length());
        }
        return s;
    }

    public static String replaceDynamicIncludes(String original) {
        if (original == null) {
            return null;
        }
        String ret = original;
        // Lets tags spelled with dynblock pass the same tests as dynvalue.
        ret = replaceAll(ret, "dynblock", "dynvalue");
        int p = 0;
        while (true) {
            // With no tag start, n is -1 and k is searched from the start; the n < 0 test ends the
            // loop either way.
            int n = ret.indexOf("<pd4ml:include",p);
            int k = ret.indexOf(">", n);
            if (n < 0 || k < 0) {
                break;
            }
            // Lowercased so the keyword tests ignore case; the replacement searches for this
            // lowercased form.
            String tag = ret.substring(n,k+1).toLowerCase();

            // First match wins: a tag containing "page" becomes $[page] even if it also contains
            // "title" or "total". Index 0 is always the "<", so "> 0" suffices.
            if (tag.indexOf("dynvalue")>0 && tag.indexOf("page")>0) {
                ret = replaceAll(ret, tag, "$[page]");
            } else
            if (tag.indexOf("dynvalue")>0 && tag.indexOf("title")>0) {
                ret = replaceAll(ret, tag, "$[title]");
            } else
            if (tag.indexOf("dynvalue")>0 && tag.indexOf("total")>0) {
                ret = replaceAll(ret, tag, "$[total]");
            }
            // Moving past the tag start keeps an unreplaced tag from being found again.
            p = n + 4;
        }
        return ret;
    }


    static final private int FN_TIMES = 1;
    static final private int FN_COURIER = 2;


    /** Returns font name appropriate for Font class defaults */

    protected static final String getStandardFontName(String name, int style) {

        // AWT logical names and Tahoma are mapped onto standard PDF font families before the
        // family test.
        name = name.toLowerCase();
        int fn = 0;

        String fn_name = null;
        if (name.startsWith("dialog")) { name = "helvetica"; } else
        if (name.startsWith("serif")) { name = "times"; } else
        if (name.startsWith("sansserif")) { name = "helvetica"; } else
        if (name.startsWith("tahoma")) { name = "helvetica"; }

        if (name.startsWith("times")) {
            fn = FN_TIMES; fn_name = "Times";
        } else if (name.startsWith("courier")) {
            fn = FN_COURIER; fn_name = "Courier";
        } else if (name.startsWith("helvetica")) {
            // Helvetica shares Courier's suffixes: none for plain, then -Bold, -Oblique and
            // -BoldOblique.
            fn_name = "Helvetica"; fn = FN_COURIER;
        } else if (name.startsWith("symbol")) {
            // Symbol and ZapfDingbats keep fn at 0, so they never get a style suffix.
            fn_name = "Symbol";
        } else  if (name.startsWith("zapfding")) {
            fn_name = "ZapfDingbats";
        } else {
            // Any other name falls back to Helvetica; ("SansSerif", Font.BOLD|Font.ITALIC) gives
            // "Helvetica-BoldOblique".
            fn = FN_COURIER; fn_name = "Helvetica";
        }

        switch (fn) {
            case FN_TIMES: {
                switch (style) {
                    // Times is the only family with a suffix for plain style.
                    case Font.PLAIN: fn_name += "-Roman"; break;
                    case Font.BOLD: fn_name += "-Bold"; break;
                    case Font.ITALIC: fn_name += "-Italic"; break;
                    case Font.BOLD|Font.ITALIC: fn_name += "-BoldItalic"; break;
                }
                break;
            }
            case FN_COURIER: {
                switch (style) {
                    case Font.BOLD: fn_name += "-Bold"; break;
                    case Font.ITALIC: fn_name += "-Oblique"; break;
                    case Font.BOLD|Font.ITALIC: fn_name += "-BoldOblique"; break;
                }
                break;
            }
        }
        return fn_name;
    }

    /**
     * Escapes a PDF name.
     */
    public static String escapeName(String name) {
            if (name==null) { return name; }

            StringBuffer strba = new StringBuffer();

            for (int i = 0; i < name.length(); i++) {
                    char ch = name.charAt(i);
                    // A name not starting with a letter gets a leading '_' and still keeps that
                    // character: "1a" gives "_1a".
                    if (i==0  &&  (!Character.isLetter(ch))) {
                            strba.append('_');
                    }
                    // Characters below '0', '/' and anything above '~' become #xx; "My Font" gives
                    // "My#20Font". Characters above 0xFF keep only their low byte.
                    if (ch < '0'  ||  ch > '~' || ch=='/') {
                            String s = Integer.toHexString(0xFF & ch);
                            strba.append('#');
                            if (s.length()==1) { strba.append('0'); }
                            strba.append(s);
                    } else {
                            strba.append(ch);
                    }
            }

            return strba.toString();
    }

    /**
     * Escapes a PDF literal string.
     */
    protected static final String escapeString(String st) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, len=st.length(); i<len; i++) {
            char ch = st.charAt(i);
            switch (ch) {
                case '\b': { buf.append("\\b"); break; }
                case '\n': { buf.append("\\n"); break; }
                case '\f': { buf.append("\\f"); break; }
                case '\r': { buf.append("\\r"); break; }
                case '\t': { buf.append("\\t"); break; }
                case '\\':
                case ')'  :
                // No break here: the backslash is added now and the character by the default
                // branch, so "a(b" gives "a\(b".
                case '('  : { buf.append('\\');}
                default :
                    buf.append(ch);
            }
        }
        return buf.toString();
    }

    /** Converts byte code to a string of two char string of hexdecimal */

    protected static final String toHexPair(byte code) {
        // high 4 bits
        String l16 = Integer.toString((code & 0xF0) >> 4, 16);
        // low 4 bits
        String r16 = Integer.toString(code & 0x0F, 16);
        // Lowercase digits, e.g. 0xAB gives "ab"; masking before the shift keeps sign extension
        // out of the high digit.
        return l16 + r16;
    }

    /** Converts byte code buffer to a string a pair of hexdecimal chars each */

    protected static final String toHex(byte[] buf) {
        StringBuffer strba = new StringBuffer();
        for (int i=0; i<buf.length; i++) {
            String s = Integer.toHexString(0xFF & buf[i]);
            // Pads to two digits: {0x0A, (byte) 0xFF} gives "0aff".
            if (s.length()==1) { s = "0"+s; }
            strba.append(s);
        }
        return strba.toString();
    }

    /**
     * Standard security handler with an empty user password: builds the /O and /U entries and the
     * file key, then per-object RC4 keys.
     */
    protected class PdfEncryptor {

        /** some precomputed (for encryption) values */
        private byte[] paddedPassword = new byte[32];
        private byte[] seed = new byte[32];
        private byte[] ownerEntry = new byte[32];
        private byte[] userEntry = new byte[32];
        private byte[] encryptionKey = null;
        MessageDigest digest;
        byte[] rc4State = new byte[256];

        private boolean use128Bit = true;
        private int permissions = 0xFFFF;

        public boolean isUse128Bit() {
    		return use128Bit;
    	}

        public int getPermissions() {
            return permissions;
        }

        public byte[] getUserEntry() {
		    return userEntry;
	}

        public byte[] getOwnerEntry() {
		    return ownerEntry;
	}

        /**
         * Creates and calculates encryptor for "empty" user password
         */
        public PdfEncryptor(String ownerPwd, int permissions, boolean use128Bit) {
            // calculate owner record
            try {
                this.use128Bit = use128Bit;
                // Forces reserved permission bits: the low two bits clear, bits 7-8 set, and all
                // bits from 13 (128-bit) or 9 (40-bit) set. Permission 4 with 128 bits becomes
                // 0xFFFFF0C4.
                this.permissions = permissions | (use128Bit ? 0xFFFFF0C0 : 0xFFFFFFC0);
                this.permissions &= 0xFFFFFFFC;
                digest = MessageDigest.getInstance("MD5");
                // first - padd the passowrd
                if (ownerPwd.equalsIgnoreCase("empty")) {
                    // The owner password "empty", in any case, uses the bare padding string.
                    System.arraycopy(PAD, 0, paddedPassword, 0, 32);
                } else {
                    int pwd_length = ownerPwd.length();
                    // At most 32 bytes are taken; a 5-byte password is completed with PAD bytes 0
                    // to 26.
                    System.arraycopy(ownerPwd.getBytes(), 0,
                        paddedPassword, 0, Math.min(32, pwd_length));
                    if (pwd_length<32) {
                        System.arraycopy(PAD,0,paddedPassword,pwd_length,32-pwd_length);
                    }
                }
                // then - generate a seed
                Random rnd = new SecureRandom();
                System.arraycopy((""+rnd.nextInt()+rnd.nextInt()+rnd.nextInt()+rnd.nextInt()+rnd.nextInt()+rnd.nextInt()).getBytes(), 0,
                    seed, 0, 32);
                //
                byte[] seed_digest = digest.digest(seed);
                if (use128Bit) {
                    byte[] digest_key = new byte[16];
                    for (int i = 0; i<50; i++) {
                        seed_digest = digest.digest(seed_digest);
                    }
                    // initialize owner entry with padded password
                    System.arraycopy(paddedPassword, 0, ownerEntry, 0, 32);
                    // Twenty RC4 passes, each keyed with the seed digest XORed with the pass
                    // number.
                    for (int i = 0; i < 20; i++) {
                        for (int j = 0; j < 16; j++) {
                            digest_key[j] = (byte)(seed_digest[j] ^ i);
                        }
                        initRc4Key(digest_key, 16);
                        encryptBytes(ownerEntry, ownerEntry);
                    }
                } else {
                    // 40-bit keys use only the first 5 digest bytes.
                    initRc4Key(seed_digest, 5);
                    encryptBytes(seed, ownerEntry);
                }
                // now -- compute the encryption key by combination of owner entry, documentId, and permissions
                encryptionKey = new byte[use128Bit?16:5];
                digest.reset();
                digest.update(paddedPassword);
                digest.update(ownerEntry);
                byte[] perms = new byte[4];
                // Permissions are hashed low byte first: 0xFFFFF0C4 gives C4 F0 FF FF.
                perms[0] = (byte)(0xFF & this.permissions);
                perms[1] = (byte)((0xFF & (this.permissions>>8)));
                perms[2] = (byte)((0xFF & (this.permissions>>16)));
                perms[3] = (byte)((0xFF & (this.permissions>>24)));
                digest.update(perms, 0, 4);
                digest.update(documentId);
                byte[] doc_digest = digest.digest();
                if (use128Bit) {
                    for (int i = 0; i<50; i++) {
                        doc_digest = digest.digest(doc_digest);
                    }
                }
                System.arraycopy(doc_digest, 0, encryptionKey, 0, encryptionKey.length);
                // encrypt the user entry for the encryption algorhythem
                if (use128Bit) {
                    // for 128 Bit algorthem (revision 3, version 2)
                    digest.update(PAD);
                    // Hashes PAD then the document id; the result doubles as the per-pass key
                    // buffer.
                    byte[] digest_userEntry = digest.digest(documentId);
                    System.arraycopy(digest_userEntry, 0, userEntry, 0, 16);
                    // Only the first 16 bytes are encrypted; the other 16 stay zero.
                    for (int i = 16; i<32; i++) {
                        userEntry[i] = (byte)0;
                    }
                    for (int i = 0; i < 20; i++) {
                        for (int j = 0; j<encryptionKey.length; j++) {
                            digest_userEntry[j] = (byte)(encryptionKey[j] ^ i);
                        }
                        initRc4Key(digest_userEntry, encryptionKey.length);
                        rc4Crypt(userEntry, userEntry, 16);
                    }
                } else {
                    // for 40 bit algorhytem
                    initRc4Key(encryptionKey, encryptionKey.length);
                    // For 40-bit keys /U is all 32 PAD bytes encrypted with the file key.
                    encryptBytes(PAD, userEntry);
                }
            } catch (Exception ex) {
                // Errors are only printed; the encryptor keeps whatever fields were set before the
                // failure.
                ex.printStackTrace(System.err);
            }
        }

        /** Key table for RC4 encryption */

        public void initRc4Key(byte[] key, int length) {
            int index1 = 0;
            int index2 = 0;
            for (int i = 0; i<256; i++) { rc4State[i]=(byte)i; }
            for (int i = 0; i<256; i++) {
                // Masking the sum of signed bytes equals unsigned addition mod 256. length must be
                // between 1 and key.length.
                index2 = (0xFF & (key[index1] + rc4State[i] + index2));
                byte b = rc4State[i]; rc4State[i] = rc4State[index2]; rc4State[index2] = b;
                index1 = (index1 + 1) % length;
            }
        }

        public void encryptBytes(byte[] in, byte[] out) {
            // out must be at least as long as in. The permuted state carries over between calls,
            // so the key is set again before each independent message.
            rc4Crypt(in, out, in.length);
        }

        /** Encryption (and decryption) method */

        public void rc4Crypt(byte[] in, byte[] out, int len) {
            int index1 = 0;
            int index2 = 0;
            // in and out may be the same array, since each byte is read before being written at
            // its index.
            for (int i = 0; i < len; i++) {
                index1 = 0xFF & (index1+1);
                index2 = (0xFF & (index2+rc4State[index1]));
                byte b = rc4State[index2];
                rc4State[index2] = rc4State[index1]; rc4State[index1] = b;
                byte k = rc4State[0xFF & (rc4State[index1] + rc4State[index2])];
                out[i] = (byte)(in[i] ^ k);
            }
        }

        /** Computes unique key */

        public void computeObjectKey(int objectNo) {
            digest.reset();
            byte[] objKey = new byte[5];
            // Low three bytes of the object number, then generation 0 in two bytes to match the "
            // 0 obj" headers; object 258 gives 02 01 00 00 00.
            objKey[0] = (byte)objectNo;
            objKey[1] = (byte)(objectNo>>8);
            objKey[2] = (byte)(objectNo>>16);
            objKey[3] = 0x00; objKey[4] = 0x00;
            digest.update(encryptionKey);
            byte[] objDigest = digest.digest(objKey);
            // Key length is the file key length plus 5, capped at 16: 10 bytes for 40-bit keys, 16
            // for 128-bit.
            initRc4Key(objDigest, encryptionKey.length==5?10:16);
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Uncompresses LZ1 compressed data.
     * @param descr attachment description (for SysOut)
     * @param fileName  attachment file name (for SysOut)
     * @param src compressed input data
     * @param verbose report corrupted data to SysOut
     * @return decompressed input or null on unpacking error
     */
    public static byte[] decompressAttachment(String descr, String fileName, byte[] src, boolean verbose) {

        ByteArrayInputStream in = new ByteArrayInputStream(src);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // An IOException, including one from corrupt input, yields null and discards partial
            // output.
            org.wellarel.html.util.Decompressor.decompress(in, out);
            return out.toByteArray();
        } catch (IOException ignore) {
            if (verbose) {
                System.out.println("corrupted LZ1-compressed attachment: "+(descr!=null? descr+" ("+fileName+")": fileName));
            }
        }
        return null;
    }
}
