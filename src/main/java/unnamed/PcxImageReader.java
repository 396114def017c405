/*
 * Decodes a PCX image from a stream into an AWT Image. readImage first fills the public header
 * fields from the fixed 128-byte header and validates the size. It then picks a decoder by bits
 * per pixel and plane count: 8-bit palette, 24-bit RGB, or 4-plane 16-colour. Each branch
 * run-length decodes the pixel data with one of the two private decoders and maps it to packed RGB
 * ints for a MemoryImageSource. The header fields and the last image stay on the instance between
 * calls.
 */
package unnamed;

import com.other.ExceptionHandler;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PcxImageReader {

	// PcxHeader

	// the various fields
	public int manufacturer;
	public int version;
	public int encoding;
	public int bitsPerPixel;
	public int xMin;
	public int yMin;
	public int xMax;
	public int yMax;
	public int hDpi;
	public int vDpi;
	public byte[] palette = new byte[48];
	public int reserved;
	public int planes;
	public int bytesPerLine;
	public int paletteInfo;
	public byte[] filler = new byte[58];

	// size of the image in pixels
	public int width;
	public int height;

	// number of decoded data values of the current image
	public int dataSize;

	// later usefull value for decoding data.
	// this is the image width (or line length) in bytes multiplied with the
	// number of data interpretation planes
	public int bytesPerPlane;

	public Image image;

	public PcxImageReader() {
	}

	public Image readImage(InputStream stream, byte[] colors) {
		InputStream in = stream;
		try {
			// read header data
			manufacturer = in.read();
			version = in.read();
			encoding = in.read();
			bitsPerPixel = in.read();
			// Header words are little-endian, low byte first; for example, bytes 0x3F then 0x01
			// give 63 + 1*256 = 319.
			xMin = in.read() + in.read() * 256;
			yMin = in.read() + in.read() * 256;
			xMax = in.read() + in.read() * 256;
			yMax = in.read() + in.read() * 256;
			hDpi = in.read() + in.read() * 256;
			vDpi = in.read() + in.read() * 256;
			in.read(palette);
			reserved = in.read();
			planes = in.read();
			bytesPerLine = in.read() + in.read() * 256;
			paletteInfo = (short) (in.read() + in.read() * 256);
			in.read(filler);

			// calculate the size
			width = 1 + xMax - xMin;
			height = 1 + yMax - yMin;
			// The check uses long arithmetic so that the product of line bytes, planes and rows
			// cannot wrap before it is compared with Integer.MAX_VALUE.
			if (width <= 0 || height <= 0 || bytesPerLine <= 0 || planes <= 0
					|| (long) bytesPerLine * planes * height > Integer.MAX_VALUE) {
				throw new IOException("Invalid PCX header");
			}

			// is calculated for comfort
			bytesPerPlane = bytesPerLine * planes;

			if (bitsPerPixel == 8 && planes == 1) {
				// 256 color mode
				if (width > bytesPerLine || colors == null || colors.length < 768) {
					throw new IOException("Invalid PCX data");
				}
				byte[] tempColors = new byte[768];
				int[] iC = new int[768];
				dataSize = bytesPerPlane * height;
				byte[] pixelBuffer = new byte[dataSize];
				decodeRleBytes(dataSize, pixelBuffer, in);
				for (int i = 0; i < 768; i++) {
					iC[i] = colors[colors.length - 768 + i];
					if (iC[i] < 0) {
						iC[i] += 256;
					}
				}
				int[] pixels = new int[dataSize];
				for (int i = 0; i < dataSize; i++) {
					// Java bytes are signed, so adding 256 maps values from -128 to -1 onto
					// palette indices 128 to 255.
					int paletteEntry = pixelBuffer[i];
					if (paletteEntry < 0) {
						paletteEntry += 256;
					}
					Color col;
					pixels[i] = (col = new Color(iC[paletteEntry * 3],
							iC[paletteEntry * 3 + 1], iC[paletteEntry * 3 + 2]))
							.getRGB();
				}

				// The scan stride is bytesPerLine rather than width, so padding bytes at the end
				// of each decoded row are skipped.
				MemoryImageSource source = new MemoryImageSource(width, height,
						pixels, 0, bytesPerLine);

				image = Toolkit.getDefaultToolkit().createImage(source);

			} else if (bitsPerPixel == 8 && planes == 3) {
				// 24 bit color mode
				if (width > bytesPerLine) {
					throw new IOException("Invalid PCX data");
				}
				// Each decoded row holds the red, green and blue lines one after another, each
				// bytesPerLine long. Row y's green byte for column x is therefore at
				// (y*3+1)*bytesPerLine + x.
				dataSize = bytesPerLine * height * 3;
				int[] redLayer = new int[dataSize];
				decodeRleInts(dataSize, redLayer, in);
				int[] pixels = new int[dataSize];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < bytesPerLine; x++) {
						int r = redLayer[y * 3 * bytesPerLine + x];
						int g = redLayer[(y * 3 + 1) * bytesPerLine + x];
						int b = redLayer[(y * 3 + 2) * bytesPerLine + x];
						pixels[y * bytesPerLine + x] = new Color(r, g, b)
								.getRGB();
					}
				}
				MemoryImageSource source = new MemoryImageSource(width, height,
						pixels, 0, bytesPerLine);
				image = Toolkit.getDefaultToolkit().createImage(source);
			} else if (bitsPerPixel == 1 && planes == 4) {
				// 16 color mode
				if (width > bytesPerLine * 8) {
					throw new IOException("Invalid PCX data");
				}
				dataSize = bytesPerPlane * height;
				int[] pixelBuffer = new int[dataSize];
				decodeRleInts(dataSize, pixelBuffer, in);
				int[] pixels = new int[width * height];
				for (int i = 0; i < width * height; i++) {
					int x = i % width;
					int y = i / width;
					int paletteEntry = 0;
					for (int p = 0; p < 4; p++) {
						// The leftmost pixel is the high bit of a byte; for x = 9 the code reads
						// byte 1 of the plane line and shifts it right by 7 - 1 = 6.
						paletteEntry |= ((pixelBuffer[(y * 4 + p) * bytesPerLine
								+ x / 8] >> (7 - x % 8)) & 1) << p;
					}
					if (i < 2)
						System.out.println("paletteEntry[" + i + "]:"
								+ paletteEntry);
					if (paletteEntry > 15)
						paletteEntry = paletteEntry >> 6;
					if (i < 2)
						System.out.println("paletteEntry>>6[" + i + "]:"
								+ paletteEntry);
					if (i < 2)
						System.out.println("paletteEntry[" + i + "]:"
								+ paletteEntry);
					int dimmedR, dimmedG, dimmedB;
					// The 16-colour palette comes from the 48-byte header palette, which holds 16
					// entries of 3 bytes each.
					dimmedR = palette[paletteEntry * 3];
					if (dimmedR < 0)
						dimmedR += 256;
					dimmedG = palette[paletteEntry * 3 + 1];
					if (dimmedG < 0)
						dimmedG += 256;
					dimmedB = palette[paletteEntry * 3 + 2];
					if (dimmedB < 0)
						dimmedB += 256;

					Color col = new Color(dimmedR, dimmedG, dimmedB);
					pixels[i] = col.getRGB();
					if (i < 2)
						System.out.println("col[" + i + "]:" + col);

				}
				MemoryImageSource source = new MemoryImageSource(width, height,
						pixels, 0, width);
				image = Toolkit.getDefaultToolkit().createImage(source);

			}
		} catch (IOException e) {
			// A decoding failure is only printed, and the method returns whatever the image field
			// already held, which is null on a fresh reader.
			System.out.println("Error reading PCX-File!");
		}
		return image;
	}

	/**
	 * Decodes data row by row into rows of exactly bytesPerLine bytes. A byte with both top bits
	 * set (0xC0) is a run marker: its low six bits give the count, and the next byte is the
	 * repeated value. A run is cut off at the end of its row.
	 */
	private void decodeRleBytes(int size, byte[] out, InputStream in)
			throws IOException {
		try {
			DataInputStream is = new DataInputStream(in);
			int w = 0, h = 0;
			byte c, lastByte; // c for unencoded bytes and run markers, lastByte
								// for the repeated value of a run
			byte len = 0;

			for (h = 0; h < height; h++) { // decompress until each row is
											// completed
				w = 0;
				while (w < bytesPerLine) {
					c = is.readByte();
					if ((c & 0xc0) == 0xc0) { // check if it is encoded
						lastByte = is.readByte();
						len = (byte) (c & 0x3f);

						while ((len--) > 0 && w < bytesPerLine) {
							out[w++ + h * bytesPerLine] = lastByte;
						}
					} else { // unencoded
						out[w++ + h * bytesPerLine] = c;
					}
				}
			}
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
		}

	}

	/**
	 * Decodes a flat run-length stream of size values without row limits. The variable amp is 1
	 * when a new code byte must be read and 2 while a run is repeating. For example, bytes 0xC3
	 * 0x10 give a count of 3 and the value 0x10: one value is written at once, then len counts
	 * down from 2 to 0 for two more copies.
	 */
	private void decodeRleInts(int size, int[] out, InputStream in)
			throws IOException {
		int amp = 1;
		int len = 0;
		int redUse = 0;
		for (int i = 0; i < size; i++) {
			if (amp == 1) {
				redUse = in.read();
				if (redUse > 191) {
					len = redUse - 192;
					// The value is narrowed to a signed byte here and brought back to the range 0
					// to 255 when it is stored below.
					redUse = (byte) in.read();
					len--;
					if (len > 0) {
						amp = 2;
					}
				}
			} else if (amp == 2) {
				len--;
				if (len == 0) {
					amp = 1;
				}
			}
			out[i] = redUse;
			if (out[i] < 0) {
				out[i] += 256;
			}
		}

	}
}
