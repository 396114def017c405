/*
 * Turns an AWT image into an in-memory 24-bit BMP and then into the block built by wrapStream.
 * encodeImage grabs the ARGB pixels, and setPixels derives the sizes from the width and height.
 * The two header writers and writePixelRows then append to the shared output stream, in that
 * order. wrapStream drops the 14-byte file header and surrounds the rest with fixed records that
 * hold the data length, width and height. Failures are printed and leave getBmpBytes returning its
 * previous value, or null if nothing was encoded.
 */
package org.wellarel.html.doc.view;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * Encodes a Java Image as 24-bit BMP data and wraps it in metafile records.
 * 
 */
public class ImageEncoder extends Component {
  /**
   * Written first by writeFileHeader.
   */
  private byte[] header = { /* CHB */(byte) 0x42, /* MHB */(byte) 0x4d, };
  /**
   * Written into the four header bytes after the marker. setPixels sets it to both headers plus
   * the padded pixel data.
   */
  private int pixelDataOffset = 0;
  private int reserved1 = 0x0000;
  private int reserved2 = 0x0000;
  /**
   * The 14-byte file header plus the 40-byte info header: where the pixel rows start.
   */
  private int dataOffset = 54;

  private int infoHeaderSize = 40;
  private int width = 0x00000000;
  private int height = 0x00000000;
  private int planes = 0x0001;
  private int bitCount = 24;

  // 0 - uncompressed BGR
  // 1 - 8 bit RLE
  // 2 - 4 bit RLE
  // 3 - bit fields BGR
  private int compression = 0x00000000;
  /**
   * Replaced by setPixels before the info header is written.
   */
  private int imageSize = 0x00030000;
  private int xPixelsPerMeter = 0x00000000;
  private int yPixelsPerMeter = 0x00000000;
  private int colorsUsed = 0x00000000;
  private int colorsImportant = 0x00000000;

  // pixels
  private int[] pixels;

  // output stream
  private ByteArrayOutputStream out = new ByteArrayOutputStream();

  private byte[] bmpBytes;

  public ImageEncoder() {
  }

  public byte[] getBmpBytes() {
    return bmpBytes;
  }

  public void encodeImage(Image image, int pixWidth, int pixHeight) {
    int width = pixWidth;
    int height = pixHeight;

    // One int per pixel, row by row, since PixelGrabber is given a scan width equal to the image
    // width.
    int[] pixels = new int[width * height];

    try {
      PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
      try {
        // Blocks until the pixels have been delivered into the array.
        pixelGrabber.grabPixels();
      } catch (InterruptedException e) {
        e.printStackTrace();
        return;
      }

      // Must run before the headers, which write the sizes it computes; the pixel rows follow the
      // headers.
      setPixels(pixels, width, height);

      writeFileHeader();
      writeInfoHeader();
      writePixelRows();

      bmpBytes = out.toByteArray();

      // The BMP kept in bmpBytes is replaced by its wrapped form.
      bmpBytes = wrapStream(bmpBytes, width, height);

    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Method used to pass the int array containing the pixel data to the encoder
   */
  private boolean setPixels(int[] newPixels, int w, int h) {
    // Set Java pixel data
    pixels = newPixels;
    // Each BMP row is padded to a multiple of 4 bytes. Example: width 5 gives 15 bytes and pad 1,
    // while width 4 gives 12 bytes and pad 4, which is reset to 0.
    int pad = 4 - (w * 3) % 4;
    if (pad == 4) {
      pad = 0;
    }
    pad = pad * h;
    int pixelDataLen = w * h * 3;
    // Example: a 5x2 image gives 30 pixel bytes plus 2 pad bytes, so imageSize is 32 and
    // pixelDataOffset is 54+32 = 86.
    imageSize = pixelDataLen + pad;
    pixelDataOffset = 14 + 40 + imageSize;
    width = w;
    height = h;
    return true;
  }

  /**
   * Turn the Java format ARGB pixel array in to a series of BMP pixels
   * and write it all to a byte array.
   */
  private void writePixelRows() {
    // Write BMP pixel rows
    // (bottom to top, left to right, 3 bytes BGR pixels, padded)
    byte[] eightBytes = new byte[3];
    int startPnt = width * height - 1;
    int pad = 4 - (width * 3) % 4;
    if (pad == 4) {
      pad = 0;
    }
    int cnt = 1;
    int padTotal = 0;
    // Example with width 3 and height 2: startPoint begins at 2, and the first row, read at
    // startPoint+1, takes pixels 3,4,5. The row end moves startPoint to -1, and the increment
    // brings it to 0 for pixels 0,1,2. The bottom image row is therefore written first.
    int startPoint = startPnt - width;
    int lastPoint = startPoint;
    int endPoint = (startPnt + 1);
    int pixel = 0;
    try {
      for (int i = 0; i < endPoint; i++) {
        if (i < width) {
          pixel = pixels[startPoint + 1];
        } else {
          pixel = pixels[startPoint];
        }
        // ARGB ints become blue, green and red bytes; alpha is dropped.
        eightBytes[0] = (byte) (pixel & 255);
        eightBytes[1] = (byte) ((pixel >> 8) & 255);
        eightBytes[2] = (byte) ((pixel >> 16) & 255);
        out.write(eightBytes);

        if (cnt == width) {
          padTotal += pad;
          for (int j = 1; j <= pad; j++) {
            out.write(0);
          }
          cnt = 1;
          startPoint = lastPoint - width;
          lastPoint = startPoint;
        } else {
          cnt++;
        }
        startPoint++;
      }
      pixelDataOffset = (pixelDataOffset + padTotal) - pad;
      imageSize = (imageSize + padTotal) - pad;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void writeFileHeader() {
    try {
      out.write(header);
      out.write(intBytes(pixelDataOffset));
      out.write(shortBytes(reserved1));
      out.write(shortBytes(reserved2));
      out.write(intBytes(dataOffset));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void writeInfoHeader() {
    try {
      out.write(intBytes(infoHeaderSize));
      out.write(intBytes(width));
      out.write(intBytes(height));
      out.write(shortBytes(planes));
      out.write(shortBytes(bitCount));
      out.write(intBytes(compression));
      out.write(intBytes(imageSize));
      out.write(intBytes(xPixelsPerMeter));
      out.write(intBytes(yPixelsPerMeter));
      out.write(intBytes(colorsUsed));
      out.write(intBytes(colorsImportant));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private byte[] shortBytes(int val) {
    byte[] b = new byte[2];
    // Little-endian, low byte first, as the BMP header fields are stored.
    b[0] = (byte) (val & 255);
    b[1] = (byte) ((val >> 8) & 255);
    return b;
  }

  private byte[] intBytes(int val) {
    byte[] b = new byte[4];
    b[0] = (byte) (val & 255);
    b[1] = (byte) ((val >> 8) & 255);
    b[2] = (byte) ((val >> 16) & 255);
    b[3] = (byte) ((val >> 24) & 255);
    return b;
  }

  /**
   * Wrap the BMP data, without its 14-byte file header, in metafile records
   */

  public static byte[] wrapStream(byte[] bmpBytes, int width, int height) throws IOException {
    // Length of the data without the 14-byte file header.
    int bmpLen = bmpBytes.length - 14;

    // length of the bitmap data in 16-bit words
    int lzwLen = bmpLen + 1 >>> 1;
    ByteArrayOutputStream gifData = new ByteArrayOutputStream();

    // Fixed records come before the data. Only the lengths, width and height vary with the image,
    // each written little-endian by writeShort and writeInt.
    writeShort(gifData, 1);
    writeShort(gifData, 9);
    writeShort(gifData, 768);
    // Built from lzwLen, which rounds up because + binds tighter than >>>: 31 data bytes give 16.
    int appLength = (23 + (13 + lzwLen) + 3);
    writeInt(gifData, appLength);
    writeShort(gifData, 1);
    writeInt(gifData, 14 + lzwLen);
    writeShort(gifData, 0);
    writeInt(gifData, 4);
    writeShort(gifData, 259);
    writeShort(gifData, 8);
    writeInt(gifData, 5);
    writeShort(gifData, 523);
    writeShort(gifData, 0);
    writeShort(gifData, 0);
    writeInt(gifData, 5);
    writeShort(gifData, 524);
    // Height is written before width in these records.
    writeShort(gifData, height);
    writeShort(gifData, width);
    writeInt(gifData, (13 + lzwLen));
    writeShort(gifData, 2881);
    writeInt(gifData, 13369376);
    writeShort(gifData, height);
    writeShort(gifData, width);
    writeShort(gifData, 0);
    writeShort(gifData, 0);
    writeShort(gifData, height);
    writeShort(gifData, width);
    writeShort(gifData, 0);
    writeShort(gifData, 0);
    gifData.write(bmpBytes, 14, bmpBytes.length - 14);
    // An odd data length gets one zero byte, so the data fills whole 16-bit words and matches
    // lzwLen.
    if ((bmpLen & 1) == 1) {
      gifData.write(0);
    }
    // A fixed record follows the data.
    writeInt(gifData, 3);
    writeShort(gifData, 0);
    gifData.close();

    return gifData.toByteArray();
  }

  public static void writeShort(OutputStream osw, int value) throws IOException {
    osw.write(value & 0xFF);
    osw.write((value >>> 8) & 0xFF);
  }

  public static void writeInt(OutputStream osw, int value) throws IOException {
    // Writes the low 16 bits first, so the int comes out little-endian overall.
    writeShort(osw, value & 0xFFFF);
    writeShort(osw, (value >>> 16) & 0xFFFF);
  }

}
