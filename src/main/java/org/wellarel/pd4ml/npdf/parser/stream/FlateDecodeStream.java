/*
 * Inflates zlib-compressed data for one stream in a filter chain. The constructor copies the
 * upstream stream's parameters and length. decode has the upstream stream decode first, then
 * inflates its output once and resets length and end to the inflated size.
 */
package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * This class does the ZLib decoding of a stream.
 */
public class FlateDecodeStream extends PdfStream {

    public FlateDecodeStream (PdfStream reader) {
        super();
        source = reader;
        data = null;
        start = 0;
        position = 0;
        params = source.params;
        length = source.length;
        end = start + length;
    }


    /**
     * Turns the bytes into text using the platform default charset.
     */
    public String toString() {
        return (new String(data));
    }


    public byte[] decode() {
        if (source != null && !decoded) {
            data = source.decode();
        }
        if (!decoded) {
            try {
                data = inflate(data);
                length = data.length;
                end = start + length;
            } catch (Exception ex) {
                length = data.length;
                end = start + length;
                ex.printStackTrace();
            }
            decoded = true;
        }
        return (data);
    }


    public static byte[] inflate(byte[] b) throws IOException,
            DataFormatException {
        Inflater decompressor = new Inflater();
        decompressor.setInput(b);

        // Create an expandable byte array to hold the decompressed data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);

        // Decompress the data
        byte[] buf = new byte[1024];
        // Output is pulled 1024 bytes per call until the zlib stream ends, and each pass writes
        // only the count actually produced.
        while (!decompressor.finished()) {
            int count = decompressor.inflate(buf);
            // truncated input: no further progress is possible
            if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                break;
            }
            bos.write(buf, 0, count);
        }
        bos.close();

        // Get the decompressed data
        return bos.toByteArray();
    }

}
