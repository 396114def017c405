package com.other;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Utils for manipulating Java AWT images. Like all AWT classes, this has a
 * strongly mutable API.
 */
public class ImageUtils 
{
	/**
	 * Disable the ImageIO disk cache; this is only called once.
	 */
	static {
		// Runs once when the class loads. ImageIO then buffers in memory and creates no temp
		// files.
		ImageIO.setUseCache(false);
	}
	
	/**
	 * Read a buffered image
	 * @param in is input stream to read in from
	 * @return a BufferedImage Image
	 * @throws IOException if read fails.
	 */
    public static BufferedImage readImage(InputStream in) throws IOException {
        BufferedImage i = ImageIO.read(in);
        // ImageIO.read returns null, not an error, when no reader knows the format.
        if (i == null) throw new IOException("Read fails");
        return i;
    }

    /**
     * Read a buffered image from bytes. All the heavy-lifting is done by ImageIO.
     * @param in is bytes.
     * @return buffered image object.
     */
    public static BufferedImage readImageFromBytes(byte[] in) {
        try {
            return readImage(new ByteArrayInputStream(in));
        }
        catch (IOException e) {
           throw new RuntimeException(e);
        }
    }

    /**
     * Write this buffered image as a JPEG into the specified outputstream.
     * This method does not close the output stream.
     * @param img buffered image to write
     * @param quality is JPEG quality
     * @param out is output stream to write out too.
     * @throws IOException if case anything else goes wrong.
     */
    public static void writeJpeg(BufferedImage img, float quality, OutputStream out) throws IOException {
        // Use the first JPEG writer found
        Iterator i = ImageIO.getImageWritersBySuffix("jpeg");
        // The first writer that matches the "jpeg" suffix is used.
        if (!i.hasNext()) throw new IllegalStateException("No writers found");
        ImageWriter writer = (ImageWriter) i.next();

        // Output to a stream
        ImageOutputStream out2 = ImageIO.createImageOutputStream(out);
        writer.setOutput(out2);

        // Use whatever image compression stream we get by default
        ImageWriteParam params = writer.getDefaultWriteParam();

        // Enable compression parameters if quality is set to non-negative (negative is default)
        if (quality >= 0) {
        	params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

            // Set the quality value
            params.setCompressionQuality(quality);
         }

        // Write the image out
        writer.write(null,new IIOImage(img, null, null), params);

        // Close off the image output stream so it is flushed
        out2.close();
        // Release the writer object
        writer.dispose();
    }

    /**
     * Return a byte array representing the JPEG version of image, using
     * the given quality.
     * @param img is BufferedImage to convert to JPEG
     * @return bytes of the JPEG
     */
    public static byte[] toJpegBytes(BufferedImage img, float quality) {
        try {
            // 50000 is only the starting buffer size. The buffer grows as needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(50000);
            writeJpeg(img, quality, bos);
            return bos.toByteArray();
        }
        catch (IOException e) {
        	// Wrap any IOExceptions
            throw new RuntimeException(e);
         }
    }

    /**
     * Write an image out as a JPEG and read it back in again.
     * @param b is the image to recompress
     * @return new BufferedImage
     */
    public static BufferedImage recompressJpeg(BufferedImage b, float quality) {
        // Gives the image with the JPEG artifacts of the chosen quality.
        return readImageFromBytes(toJpegBytes(b, quality));
    }

    public static void flushImage(BufferedImage image) {
       try
       {
         // flush drops the image's cached resources. Any NullPointerException from it is ignored.
         if (image != null)
            image.flush();
       }
       catch (NullPointerException npe)
       {
       }
    }
}
