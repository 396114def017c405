package org.wellarel.pd4ml.npdf.parser.stream;

import org.wellarel.pd4ml.npdf.parser.EncryptionException;
import org.wellarel.pd4ml.npdf.parser.Encryption.FilterPair;

/**
 * A stream that passes all bytes of its source stream through a filter, for example to
 * decrypt an encrypted stream, and presents the result as a normal stream.
 */
public class FilterStream extends PdfStream {

    FilterPair filter;


    public FilterStream(PdfStream reader, FilterPair filterPair) throws EncryptionException {
        super();
        filter = filterPair;
        source = reader;
        data = null;
        start = 0;
        position = 0;
        params = source.params;
        // Until decode() runs, length is the source's length, not the filtered one.
        length = source.length;
        end = start + length;
    }

    public byte[] decode() {
        if (!decoded) {
            byte[] bytes = new byte[0];
            if (source != null) {
                // we need the entire stream so call getRemainingBytes
                bytes = source.getRemainingBytes();
            }
            try {
                data =  applyFilter(bytes, true);
                length = data.length;
                end = start + length;
            } catch (Exception ex) {
                // On failure the unfiltered bytes become the stream's data.
                data = bytes;
                length = data.length;
                end = start + length;
                ex.printStackTrace();
            }
            decoded = true;
        }
        return (data);
    }
    
    public byte[] getRemainingBytes() {
        // Ignores the read position and always returns the whole filtered data.
        decode();
        return data;
    }

    public byte[] applyFilter(byte[] original, boolean decode) {
        // send the source data through the filter before returning it
        byte[] filtered = filter.decryptStream(original);
        return filtered;
    }

}
