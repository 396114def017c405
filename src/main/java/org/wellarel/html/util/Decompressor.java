package org.wellarel.html.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class to decompress block-structured data streams.
 */
public class Decompressor {

	/**
	 * Decompresses a stream of blocks, each starting with a 10-byte header
	 * holding the compressed size, the uncompressed size and flags.
	 * @param fis source stream
	 * @param os destination stream
	 * @throws IOException
	 */
	public static void decompressStream(InputStream fis, OutputStream os)
			throws IOException {
		// Header layout as read below: bytes 0-1 hold the compressed size, 4-5 the uncompressed
		// size and 8-9 the flags, all little-endian; bytes 2-3 and 6-7 are not read.
		byte buf[] = new byte[10];
		while (true) {
			try {
				// A short read, including a clean end of stream, ends the loop without an error.
				if (fis.read(buf, 0, 10) != 10)
					break;
				// Little-endian 16-bit value, for example bytes 0x10, 0x02 give 0x0210 = 528, so
				// one block holds at most 65535 bytes.
				int c_size = ((buf[1] & 0xff) << 8) + (buf[0] & 0xff);
				int u_size = ((buf[5] & 0xff) << 8) + (buf[4] & 0xff);
				int flags = ((buf[9] & 0xff) << 8) + (buf[8] & 0xff);
				byte c_array[] = new byte[c_size];
				// The block is read until it is complete; a stream that ends before the whole
				// block has arrived stops decoding.
				int c_read = 0, r;
				while (c_read < c_size && (r = fis.read(c_array, c_read, c_size - c_read)) > 0)
					c_read += r;
				if (c_read != c_size)
					break;
				// Flag bit 1 marks a compressed block; when it is clear the payload is written as
				// it is.
				if ((flags & 1) > 0) {
					// compressed block
					byte u_array[] = new byte[u_size];
					Decompressor.decompress(c_array, u_array);
					os.write(u_array);
					os.flush();
				} else {
					// stored block, copied as is
					os.write(c_array);
					os.flush();
				}
				// Flag bit 4 marks the last block, so nothing after it is read.
				if ((flags & 4) > 0)
					break;
			} catch (Exception ex) {
				if (ex instanceof IOException)
					throw (IOException) ex;
				throw new IOException(ex);
			}
		}
	}

	/**
	 * Public static method to decompress a given byte array
	 * 
	 * @param in
	 *            - byte array of compressed data
	 * @param out
	 *            - byte array to store uncompressed data (should have be
	 *            preliminary allocated)
	 */
	public static void decompress(byte[] in, byte[] out) {

		Decompressor dc = new Decompressor();
		dc.decodeInto(in, out);
	}

	/**
	 * Reads bits most significant first within each byte; position counts bits from the start of
	 * the array.
	 */
	public static class BitReader {

		byte data[];
		int position = 0;

		public BitReader(byte[] data) {
			this.data = data;
		}

		int readBit() {
			int pos = position >> 3;
			checkPosition(pos);
			int cur = data[pos] & 0xff;
			// For position 3 (bit 3 of byte 0) this shifts right by 8 - 4 = 4 and keeps the lowest
			// bit.
			int ret = (cur >> 8 - ((position & 7) + 1)) & 1;
			position++;
			return ret;
		}

		/**
		 * Same as readBits but does not advance the position.
		 */
		int peekBits(int number) {
			if (number == 0)
				return 0;
			// Reads are built from a 24-bit window, so counts over 16 cannot fit once the bit
			// offset inside the byte is added and return 0.
			if (number > 16)
				return 0;
			int pos = position >> 3;
			checkPosition(pos);
			// Bytes past the end of the data are taken as zero, so a read near the end only fails
			// when its first byte is missing.
			int cur = ((data[pos] & 0xff) << 16) + (pos + 1 < data.length ? (data[pos + 1] & 0xff) << 8 : 0)
					+ (pos + 2 < data.length ? (data[pos + 2] & 0xff) : 0);
			// For bit offset 5 and 12 bits the window is shifted right by 24 - 17 = 7 and masked
			// with 0xFFF.
			return (cur >> 24 - ((position & 7) + number))
					& ((1 << number) - 1);
		}

		private void checkPosition(int pos) {
			if (pos < 0 || pos >= data.length)
				throw new IllegalArgumentException("unexpected end of compressed data");
		}

		int readBits(int number) {
			if (number == 0)
				return 0;
			if (number > 16)
				return 0;
			int pos = position >> 3;
			checkPosition(pos);
			int cur = ((data[pos] & 0xff) << 16) + (pos + 1 < data.length ? (data[pos + 1] & 0xff) << 8 : 0)
					+ (pos + 2 < data.length ? (data[pos + 2] & 0xff) : 0);
			int ret = (cur >> 24 - ((position & 7) + number)) & (1 << number) - 1;
			position += number;
			return ret;
		}

	}

	/**
	 * Each item starts with a flag bit: 0 is a literal byte, 1 is a back-reference or, for the
	 * value checked below, the end marker.
	 */
	public void decodeInto(byte[] in, byte[] uncompressed) {

		int outIndex = 0;
		BitReader bTmp = new BitReader(in);

		while (true) {
			boolean eof = false;
			int length = 0;
			int offset = 0;
			if (bTmp.readBit() == 0) {
				if (outIndex >= uncompressed.length)
					throw new IllegalArgumentException("output buffer overrun");
				// A literal is the next 8 bits taken as one output byte.
				uncompressed[outIndex++] = (byte) bTmp.readBits(8);
			} else {
				if (bTmp.readBit() == 0) {
					// Short offsets, 0 to 127, use a 7-bit field after a second 0 bit.
					offset = bTmp.readBits(7);
				} else if (bTmp.peekBits(12) == 4095) {
					eof = true;
				} else if (bTmp.peekBits(3) == 7) {
					bTmp.readBits(3);
					// A 111 prefix is followed by a 12-bit offset biased by 1920, giving 1920 to
					// 6015.
					offset = bTmp.readBits(12) + 1920;
				} else
					offset = bTmp.readBits(11) + 128;
				if (!eof) {
					// Lengths: 0 plus 3 bits gives 2 to 9, 10 plus 6 bits gives 10 to 73, 11 plus
					// 10 bits gives 74 to 1097.
					if (bTmp.readBit() == 1) {
						if (bTmp.readBit() == 0)
							length += bTmp.readBits(6) + 10;
						else
							length += bTmp.readBits(10) + 74;
					} else {
						length += bTmp.readBits(3) + 2;
					}
				}
				if (length > 0) {
					// The copy starts offset + 1 bytes back, so offset 0 repeats the last byte
					// written.
					if (outIndex - offset - 1 < 0)
						throw new IllegalArgumentException("invalid back-reference offset");
					if (length > uncompressed.length - outIndex)
						throw new IllegalArgumentException("output buffer overrun");
				}
				// Bytes are copied one at a time so a reference that overlaps the bytes being
				// written repeats them, as in a run of one byte.
				for (int i = 0; i < length; i++) {
					uncompressed[outIndex + i] = uncompressed[outIndex - offset + i - 1];
				}
				outIndex += length;
			}
			// The loop ends only at the end marker; running out of input throws from the BitReader
			// instead.
			if (eof)
				break;
		}

	}

}
