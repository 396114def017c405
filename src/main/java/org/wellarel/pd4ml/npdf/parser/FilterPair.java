/*
 * Decrypts byte arrays with one crypt filter for strings and another for streams, and wraps a
 * PdfStream in a FilterStream that receives this pair.
 */
package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.parser.stream.FilterStream;
import org.wellarel.pd4ml.npdf.parser.stream.PdfStream;

public class FilterPair {

    private CryptFilter stringFilter;
    private CryptFilter streamFilter;

    public FilterPair(CryptFilter stringFilter, CryptFilter streamFilter) {
        this.stringFilter = stringFilter;
        this.streamFilter = streamFilter;
    }

    public PdfStream filterStream(PdfStream f) throws EncryptionException {
        return new FilterStream(f, this);
    }

    /**
     * The input is copied and the filter's key rescheduled on every call, so each string starts at
     * the beginning of the keystream, even when one filter object fills both roles.
     */
    public byte[] decryptString(byte[] s) {
        byte[] tmp = new byte[s.length];
        System.arraycopy(s, 0, tmp, 0, s.length);
        stringFilter.scheduleKey();
        return stringFilter.cryptWithFlag(tmp, true);
    }

    public byte[] decryptStream(byte[] s) {
        byte[] tmp = new byte[s.length];
        System.arraycopy(s, 0, tmp, 0, s.length);
        streamFilter.scheduleKey();
        return streamFilter.cryptWithFlag(tmp, true);
    }
}
