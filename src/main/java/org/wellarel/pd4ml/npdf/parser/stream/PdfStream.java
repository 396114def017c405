/*
 * Holds a byte array with a readable window from start to end, plus a cursor, position, that is an
 * absolute index into that array. Streams built from an array are ready at once. Filter subclasses
 * leave decoded false, so each read, skip, reset, mark or subStream first calls decode, which
 * replaces their data with the filtered bytes. source links a filter to the stream it reads from.
 */
package org.wellarel.pd4ml.npdf.parser.stream;

import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;

public class PdfStream {
   public int length;
   public boolean decoded;

   public PdfDictionary params;
   public int start;
   public int end;
   public int position;

   protected byte[] data;

   protected PdfStream source;


    public PdfStream() {
        super();
    }
    
    public PdfStream(byte data[]) {
        this(data, 0, data != null ? data.length : 0, null);
    }

    public PdfStream(byte data[], int start, int length, PdfDictionary params) {
        // A negative length takes every byte from start to the end of the array.
        if (length < 0)
            this.length = data.length - start;
        else
            this.length = length;

        this.data = data;
        this.start = start;
        position = this.start;
        end = this.start + this.length;
        this.params = params;
        decoded = true;
    }

    public byte[] decode() {
        // decoded is set before readBytes so that readBytes does not call decode again. The result
        // is the next length bytes from position, and position moves past them.
        decoded = true;
        return readBytes(length);
    }

    public String toString() {
        return (decoded ? "" : "not ") + "decoded stream length=" + length;
    }

    public int available() {
        if (!decoded)
            decode();
        return end - position;
    }

    public int read() {
        if (!decoded)
            decode();
        if (position >= end)
            return -1;
        else
            return 0xff & data[position++];
    }

    public byte[] readBytes(int number) {
        if (!decoded)
            decode();
        // The count is clamped to the bytes left in the array after position, so asking for too
        // many returns fewer, and none at the end.
        if (number > data.length - position)
            number = data.length - position;
        byte[] retval = new byte[number];
        System.arraycopy(data, position, retval, 0, number);
        position += retval.length;
        return retval;
    }

    public byte[] readRemaining() {
        if (!decoded)
            decode();
        return readBytes(end - position);
    }
    
    public byte[] getRemainingBytes() {
       // A stream that has a source passes the request on, so the bytes come from further down the
       // chain.
       if (source != null) {
           return source.getRemainingBytes();
       } else if (data != null) {
            byte retval[] = new byte[end - position];
            System.arraycopy(data, position, retval, 0, end - position);
            return retval;
       }
       return null;
    }

    public byte[] peekBytes(int length) {
        if (!decoded)
            decode();
        byte[] retval = readBytes(length);
        // Moving position back by the count actually read restores the cursor, even when fewer
        // bytes were available.
        position -= retval.length;
        return retval;
    }

    public void skip(int bytes) {
        if (!decoded)
            decode();
        position += bytes;
    }

    public void reset() {
       if (!decoded)
           decode();
       position = start;
    }

    public void mark() {
        if (!decoded)
            decode();
        // A later reset comes back to this point, because reset moves position to start.
        start = position;
    }

    public PdfStream subStream(int start, int length, PdfDictionary params) {
        if (!decoded)
            decode();
        // The new stream shares this data array, and its start is an index into that array, not an
        // offset within this stream's window.
        return new PdfStream(data, start, length, params);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PdfStream))
            return false;
        PdfStream ps = (PdfStream) obj;
        PdfStream psthis = this;
        while(psthis.source != null)
           psthis = psthis.source;
        while(ps.source != null)
           ps = ps.source;
        // Compares this.length bytes from the start of each chain's innermost stream, so two
        // filter chains over the same raw bytes are equal.
        for (int i = 0; i < psthis.length; i++) {
            if (psthis.data[psthis.start + i] != ps.data[ps.start + i])
                return false;
        }
        return true;
    }
}
