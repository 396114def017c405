/*
 * Decodes ASCII85 text into binary for one stream in a filter chain. The constructor takes the
 * upstream stream's raw bytes and parameters. decode lets the upstream stream decode first, then
 * turns each group of five characters into four bytes and resets data, length and end to the
 * result, only once.
 */
package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.wellarel.pd4ml.npdf.parser.PdfChars;

/**
 * This is an implementation of the ascii 85 stream filter.
 */
public class Ascii85DecodeStream extends PdfStream {


    public Ascii85DecodeStream(PdfStream reader) {
        super();
        this.source = reader;
        // A null upstream array becomes an empty one, so length and end start at zero.
        data = reader.data == null ? new byte[0] : reader.data;
        start = 0;
        position = 0;
        params = reader.params;
        length = data.length;
        end = start + length;
    }

    public byte[] decode() {
        if (source != null && !decoded) {
            data = source.decode();
        }
        if (!decoded) {
            try {
                data = decodeAscii85Bytes(data);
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

    private static void decodeAscii85(byte inb[], ByteArrayOutputStream out) throws Exception
    {
        int c[] = new int[5];
        int pos = 0;
        int i;
        do {
            i = 0;
            while (i < 5) {
                int ch;
                for (ch = 0xff & inb[pos++]; PdfChars.isWhitespace(ch); ch = 0xff & inb[pos++]);
                c[i] = ch;
                if (c[i] == 126)
                {
                    int next;
                    for (next = 0xff & inb[pos++]; PdfChars.isWhitespace(next); next = 0xff & inb[pos++]);
                    if (next != 62)
                        throw new Exception("Bad character in ASCII85Decode: not ~>");
                    // pad the incomplete last group with 'u'
                    for (int k = i; k < 5; k++)
                        c[k] = 84;
                    break;
                }
                if (c[i] < 33 || c[i] > 117)
                {
                    if (c[i] == 122)
                    {
                        if (i != 0)
                            throw new Exception("Inappropriate 'z' in ASCII85Decode");
                        // 'z' stands for a whole group of zeros
                        Arrays.fill(c, 0);
                        // Setting i to 4 lets the i++ below close the group as a full one, so a
                        // single z yields four zero bytes.
                        i = 4;
                    } else
                    {
                        throw new Exception("Bad character in ASCII85Decode.  offset: " + pos + ", char: " + c[i] + "(" + (char) c[i] + ")");
                    }
                } else
                {
                    // Characters ! through u become the base-85 digits 0 through 84.
                    c[i] -= 33;
                }
                i++;
            }
            // A full group leaves i at 5, which becomes 4 output bytes. A last group of n
            // characters before ~> yields n-1 bytes: two characters give one byte, and ~> at the
            // start of a group gives none. Only i == 4 keeps the loop going.
            if (i > 0)
                i--;
            // With c[0] as high as 84 the sum can pass the int range, but the wrap keeps the low
            // 32 bits, which are the only bits written. For example, digits 0,0,0,0,1 give sum 1
            // and the bytes 00 00 00 01.
            int sum = c[0] * 85 * 85 * 85 * 85 + c[1] * 85 * 85 * 85 + c[2] * 85 * 85 + c[3] * 85 + c[4];
            for (int j = 0; j < i; j++)
                out.write((byte) (sum >> 8 * (3 - j) & 255));

        } while (i == 4);
    }

    private byte[] decodeAscii85Bytes(byte inb[]) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decodeAscii85(inb, out);
        return out.toByteArray();
    }

}
