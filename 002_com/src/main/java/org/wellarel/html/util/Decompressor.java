/*
 * Unpacks a stream of length-prefixed blocks into an output stream. decompressStream reads each
 * block's header and bytes, then either copies them through or, when the compressed flag is set,
 * has decompressBlock run decodeBlock. decodeBlock turns a bit stream of literals and
 * back-references into a buffer of the declared unpacked size. BitReader supplies the bits most
 * significant first, and its bitPos is the position decodeBlock advances.
 */
package org.wellarel.html.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Decompressor
{
  /**
   * Reads blocks, each with a 10-byte header (packed size, unpacked size, flags),
   * until a block has flag bit 4 set or the input ends.
   */
  public static void decompressStream(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] header = new byte[10];
    try {
      int flags;
      do {
        // One read call must yield the whole header; fewer bytes, including end of input, end
        // decoding quietly with no exception.
        int headerSize = in.read(header, 0, header.length);
        if (headerSize != header.length) {
          return;
        }

        // Sizes and flags are little-endian 16-bit values, and bytes 2-3 and 6-7 are not read;
        // bytes 0x34, 0x12 give 0x34 + (0x12 << 8) = 4660.
        int blockSize = (header[0] & 0xFF) + ((header[1] & 0xFF) << 8);
        int unpackedBlockSize = (header[4] & 0xFF) + ((header[5] & 0xFF) << 8);
        flags = (header[8] & 0xFF) + ((header[9] & 0xFF) << 8);

        byte[] result = new byte[blockSize];
        int bytesRead = 0;
        int n;
        // read may deliver fewer bytes than asked, so this repeats until the block is full or read
        // returns 0 or -1.
        while (bytesRead < result.length
            && (n = in.read(result, bytesRead, result.length - bytesRead)) > 0) {
          bytesRead += n;
        }
        if (bytesRead != result.length) {
          return;
        }

        // flag bit 1: block is compressed
        if ((flags & 0x1) > 0) {
          byte[] uncompressed = new byte[unpackedBlockSize];
          decompressBlock(result, uncompressed);
          out.write(uncompressed);
          out.flush();
        } else {
          out.write(result);
          out.flush();
        }
      }

      while ((flags & 0x4) <= 0);
    }
    catch (Exception e)
    {
      // Any exception, including a malformed block from decodeBlock, ends decoding and reaches
      // the caller as an IOException.
      if (e instanceof IOException)
        throw (IOException) e;
      throw new IOException(e);
    }
  }

  public static void decompressBlock(byte[] compressed, byte[] uncompressed)
  {
    Decompressor decompressor = new Decompressor();
    decompressor.decodeBlock(compressed, uncompressed);
  }

  public void decodeBlock(byte[] compressed, byte[] uncompressed) {
    int totalLen = 0;
    // Each token starts with a flag bit: 0 is an 8-bit literal, and 1 is a back-reference (offset,
    // then length) or the end marker; running out of input before that marker throws.
    BitReader bits = new BitReader(compressed);
    while (true)
    {
      if (bits.bitPos >= compressed.length * 8) {
        throw new IllegalArgumentException("unexpected end of compressed block");
      }
      // bit 0: literal byte follows; bit 1: back-reference or end marker
      if (bits.readBit() == 0) {
        int ch = bits.readBits(8);
        if (totalLen >= uncompressed.length) {
          throw new IllegalArgumentException("uncompressed data exceeds block size");
        }
        uncompressed[(totalLen++)] = ((byte)ch);
      }
      else {
        int offs = 0; int len = 0;
        boolean eos = false;
        // Offset codes: 0 plus 7 bits gives 0-127; after 1, twelve 1-bits end the block, 111 plus
        // 12 bits gives offsets from 1920, and otherwise 11 bits give 128-1919, because their top
        // three bits cannot all be 1.
        if (bits.readBit() == 0) {
          offs = bits.readBits(7);
        } else {
          if (bits.peekBits(12) == 4095) {
            eos = true;
          }
          else if (bits.peekBits(3) == 7) {
            bits.readBits(3);
            offs = 1920 + bits.readBits(12);
          }
          else {
            offs = 128 + bits.readBits(11);
          }
        }
        if (!eos) {
          // Lengths: 0 plus 3 bits gives 2-9, 10 plus 6 bits gives 10-73, 11 plus 10 bits gives
          // 74-1097, so each range follows the last.
          if (bits.readBit() == 1) {
            if (bits.readBit() == 0)
              len += 10 + bits.readBits(6);
            else
              len += 74 + bits.readBits(10);
          }
          else
          {
            len += 2 + bits.readBits(3);
          }
          // offs encodes a distance of offs + 1, which must not reach before the start of output,
          // and the copy must fit the buffer.
          if (offs + 1 > totalLen || len > uncompressed.length - totalLen) {
            throw new IllegalArgumentException("invalid back-reference in compressed block");
          }
          // Copying one byte at a time lets a reference overlap its own output: offs 0 with len 5
          // repeats the last byte five times.
          for (int i = 0; i < len; i++) {
            uncompressed[(totalLen + i)] = uncompressed[(totalLen - offs + i - 1)];
          }
          totalLen += len;
        }

        if (eos)
          return;
      }
    }
  }

  public static class BitReader
  {
    byte[] data;
    int bitPos = 0;

    public BitReader(byte[] data) {
      this.data = data;
    }

    int readBit()
    {
      int bytePos = this.bitPos >> 3;
      int res = (data[bytePos] & 0xFF) >> 8 - ((this.bitPos & 0x7) + 1) & 0x1;
      this.bitPos += 1;

      return res;
    }

    int peekBits(int bitcnt)
    {
      if (bitcnt == 0)
        return 0;
      if (bitcnt > 16) {
        return 0;
      }
      int bytePos = this.bitPos >> 3;

      // A 24-bit window of three bytes, with bytes past the end read as zero, lets a field of up
      // to 16 bits be cut out at bit offset 0-7; bitPos 13 with 12 bits shifts right by 24 - (5 +
      // 12) = 7.
      int bits = ((data[bytePos] & 0xFF) << 16) + ((bytePos + 1 < data.length ? data[(bytePos + 1)] & 0xFF : 0) << 8) + (bytePos + 2 < data.length ? data[(bytePos + 2)] & 0xFF : 0);

      int res = bits >> 24 - ((this.bitPos & 0x7) + bitcnt) & (1 << bitcnt) - 1;

      return res;
    }

    int readBits(int bitcnt)
    {
      if (bitcnt == 0)
        return 0;
      if (bitcnt > 16) {
        return 0;
      }
      int bytePos = this.bitPos >> 3;

      int bits = ((data[bytePos] & 0xFF) << 16) + ((bytePos + 1 < data.length ? data[(bytePos + 1)] & 0xFF : 0) << 8) + (bytePos + 2 < data.length ? data[(bytePos + 2)] & 0xFF : 0);

      int res = bits >> 24 - ((this.bitPos & 0x7) + bitcnt) & (1 << bitcnt) - 1;

      this.bitPos += bitcnt;

      return res;
    }
  }
}
