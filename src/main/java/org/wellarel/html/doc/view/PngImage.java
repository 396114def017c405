/*
 * Parses PNG bytes held in memory, checks whether the image can be copied unchanged into a stream
 * with a Flate filter, and builds the header text for that stream. The constructor runs parse(),
 * which checks the signature and walks the chunks. It collects the joined IDAT data, reads an
 * embedded ICC profile and turns an indexed palette into an /Indexed color space. It sets
 * needsReformat for a bit depth above 8, a color type above 3, interlacing or a tRNS chunk.
 * parse() releases the source bytes, so later calls use only the collected data and header pieces.
 */
package org.wellarel.html.doc.view;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

public class PngImage {

  /**
   * Compared byte by byte with the first eight bytes of the data.
   */
  public static final byte[] signature = {(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10};
  private byte[] data;
  private int pos = 0;
  public int width;
  public int height;
  int colorType;
  int bitDepth;

  public ICC_Profile iccProfile;
  
  public boolean needsReformat = false;

  /**
   * Length of the color space text before the palette hex digits. getStreamHeader adds its own
   * length, so the value then marks the same spot within header.
   */
  private int colorSpaceLength = -1;
  private byte[] colorSpace = null;
  private byte[] header = null;
  private byte[] imageData = null;
  private int dataLength;
  private boolean verbose = false;
  private String name = null;

  public PngImage(byte[] bytes, String filename, boolean verbose) throws Exception {
    this.data = bytes;
    name = filename;
    this.verbose = verbose;
    parse();
  }

  private void parse() throws Exception {
    boolean end = false;

    for (int i=0;i<signature.length; i++) {
      if (signature[i]!=readByte()) {
        throw new Exception("file error 1.");
      }
    }
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    // Chunks start right after the eight signature bytes. Each is a 4-byte length, a 4-byte type,
    // the data and a 4-byte CRC, which is skipped without checking.
    pos = 8;
    while (!end) {
      // Needs room for the length and type before reading them.
      if (pos > data.length - 8) throw new Exception("file error 2.");
      int length = readInt(); // Length
      String type = readChunkType(); // Type

      // Rejects negative lengths, which readInt yields when the top bit is set, and lengths beyond
      // the remaining bytes.
      if (length < 0 || length > data.length - pos) throw new Exception("file error 2.");
      
      if ("IHDR".equals(type)) {
      
        // The IHDR fields are read one by one, which leaves pos after its 13 bytes, so no length
        // skip is added here.
        width = readInt(); // width
        height = readInt(); // height
        
        bitDepth = readByte(); // bit depth
        colorType = readByte(); // colour type (3 = indexed color)
        
        readByte(); // compression method
        readByte(); // filter method
        byte iml = readByte(); // interlace method
        
        if (bitDepth>8) {
          if (verbose) System.err.println("can not embed "+name+". PNG should not have more than 256 colors. Reformatting image...");
          needsReformat = true;
        }
        if (colorType>3) {
          if (verbose) System.err.println("can not embed "+name+". Not embeddable color type. Reformatting image...");
          needsReformat = true;
        }
        if (iml>0) {
          if (verbose) System.err.println("can not embed "+name+". Interlaced PNG are not embeddable. Reformatting image...");
          needsReformat = true;
        }
        
      } else if ("IDAT".equals(type)) { // IDAT data chunk(s)
        
        // Several IDAT chunks are joined into one compressed stream.
        baos.write(data, pos, length);
        pos = pos+length;
      
      } else if ("iCCP".equals(type)) { // Embedded ICC profile chunk

        // skip name of color profile including its terminating zero
        do {
          // Counts the name and its zero terminator against the chunk length; a chunk without a
          // zero inside its length is rejected.
          if (length <= 0) throw new Exception("file error 2.");
          length--;
        } while (data[pos++]!=0);
        pos++; // skip the byte after the name
        length--;
        if (length < 0) throw new Exception("file error 2.");
        
        // The rest of the chunk is the compressed profile.
        byte[] profile = new byte[length];
        
        System.arraycopy(data, pos, profile, 0, length);

        // Inflated in 4092-byte reads; on a stream error inflate returns null.
        profile = inflate(profile, true);

        try {
          iccProfile = ICC_Profile.getInstance(profile);
        } catch (RuntimeException re) {
          iccProfile = null; // profile could be corrupt
        }
        
        // pos still points at the profile start, so this moves past the chunk data.
        pos = pos+length;
      
      } else if ("PLTE".equals(type)) {

        if (colorType==3) { // Embed ColorSpace array in Header
        
          StringBuffer colorSpaceStr = new StringBuffer();
          colorSpaceStr.append("/ColorSpace [/Indexed ");
          colorSpaceStr.append(getColorSpaceName());
          // Highest palette index: entries are 3 bytes, so a 48-byte palette gives 15.
          colorSpaceStr.append((length/3-1)+" <");
          
          byte[] colorSpace1 = colorSpaceStr.toString().getBytes();
          // Room for the prefix, two hex digits per palette byte and the three closing characters.
          colorSpace = new byte[colorSpace1.length+length*2+3];
          System.arraycopy(colorSpace1, 0, colorSpace, 0, colorSpace1.length);
          colorSpaceLength = colorSpace1.length;
          for (int i=0;i<length;i++) {
            // Masking to 0..255 first keeps negative bytes to two digits. Example: byte 0x0A gives
            // "a", which is padded to "0a".
            String hex = Integer.toHexString(0xff&data[i+pos]);
            if (hex.length()==1) {
              colorSpace[(i*2)+colorSpace1.length] = (byte)'0';
              colorSpace[(i*2)+colorSpace1.length+1] = (byte)hex.charAt(0);
            } else {
              colorSpace[(i*2)+colorSpace1.length] = (byte)hex.charAt(0);
              colorSpace[(i*2)+colorSpace1.length+1] = (byte)hex.charAt(1);
            }
          }
          colorSpace[(length*2)+colorSpace1.length] = (byte)'>';
          colorSpace[(length*2)+colorSpace1.length+1] = (byte)']';
          colorSpace[(length*2)+colorSpace1.length+2] = (byte)'\n';
          pos = pos+length;
        } else {
          pos = pos+length;
        }
      } else if ("tRNS".equals(type)) {
        
        if (verbose) System.err.println("can not embed "+name+". PNG should not be transparent. Reformatting image...");
            
        pos = pos+length;

        needsReformat = true;
      
      } else if ("IEND".equals(type)) { // IEND chunk = end
        end = true;
      } else {
        // just ignore other chunks
        if (verbose) System.err.println("PNG marker: "+type);
        pos = pos+length;
      }
      
      pos = pos+4; // skip CRC
    }
    if (!needsReformat) {
      // Images without a palette get only the device color space name; for an indexed image, any
      // PLTE chunk has already filled it.
      if (colorSpace==null) colorSpace = (("/ColorSpace "+getColorSpaceName()).getBytes());
    }

    imageData = baos.toByteArray();
    dataLength = imageData.length;
    baos = null; // Return that memory back!
    data = null; // Return that memory back!
  }

  public byte[] getImageData() {
    return imageData;
  }
  
  public int getHeight() {
    return height;
  }
  
  public int getWidth() {
    return width;
  }

  public byte[] getStreamHeader() throws Exception {
    // Built once; later calls return the same array.
    if (header!=null) return header;

    StringBuffer streamHeader = new StringBuffer();
    streamHeader.append("/Filter /FlateDecode\n");
    streamHeader.append("/Type /XObject\n");
    streamHeader.append("/Subtype /Image\n");
    streamHeader.append("/BitsPerComponent "+bitDepth+"\n");
    // /Length is the size of the collected IDAT bytes, still compressed.
    streamHeader.append("/Length "+dataLength+"\n");
    streamHeader.append("/Height "+height+"\n");
    streamHeader.append("/Width "+width+"\n");
    streamHeader.append("/DecodeParms <<\n");
    streamHeader.append("\t/BitsPerComponent "+bitDepth+"\n");
    streamHeader.append("\t/Predictor 15\n");
    streamHeader.append("\t/Columns "+width+"\n");
    // getNumComponents throws for color types other than 0, 2 and 3.
    streamHeader.append("\t/Colors "+getNumComponents()+"\n");
    streamHeader.append(">>\n");
    
    byte[] streamHeader1 = streamHeader.toString().getBytes();
    // Needs colorSpace, which parse() sets when needsReformat stayed false or a palette was read.
    header = new byte[streamHeader1.length+colorSpace.length];
    System.arraycopy(streamHeader1, 0, header, 0, streamHeader1.length);
    colorSpaceLength += streamHeader1.length;
    System.arraycopy(colorSpace, 0, header, streamHeader1.length, colorSpace.length);

    return header;
  }

  private final int readInt() {
    // Big-endian, as PNG stores integers; a set top bit makes the result negative.
    int b1 = 0+((0xff&readByte())<<24);
    int b2 = ((0xff&readByte())<<16);
    int b3 = ((0xff&readByte())<<8);
    int b4 = (0xff&readByte());
    return b1+b2+b3+b4;
  }

  private final byte readByte() {
    // Throws ArrayIndexOutOfBoundsException when reading past the end of data.
    return data[pos++];
  }

  private final String readChunkType() throws Exception {
    char[] type = new char[4];
    type[0] = (char)readByte();
    type[1] = (char)readByte();
    type[2] = (char)readByte();
    type[3] = (char)readByte();

    for (int i=0; i<4; i++) {
      // Each type byte must be an ASCII letter, or the data is rejected.
      if (!((type[i]>='A' && type[i]<='Z') || (type[i]>='a' && type[i]<='z'))) throw new Exception("file error 3.");
    }
    return new String(type);
  }

  private String getColorSpaceName() throws Exception {
    switch (colorType) {
      case 0: // intensity
        return "/DeviceGray ";
      case 2: // rgb
        return "/DeviceRGB ";
      case 3: // indexed
        return "/DeviceRGB "; // will be indexed
      default:
          throw new Exception("not supported 4");
    }
  }

  private int getNumComponents() throws Exception {
    switch (colorType) {
      case 0: // intensity
        return 1;
      case 2: // rgb
        return 3;
      case 3: // indexed
        return 1; // one palette index per pixel
      default:
          throw new Exception("not supported 5");
    }
  }

  public static byte[] inflate(byte[] input, boolean doShort) {
    ByteArrayInputStream bais = new ByteArrayInputStream(input);
    InflaterInputStream iis = new InflaterInputStream(bais);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Uses a 4092-byte buffer when doShort is set, otherwise one byte per read.
    byte[] buf = new byte[doShort?4092:1];
    try {
      int count;
      // read returns -1 at the end of the stream, which ends the loop.
      while((count=iis.read(buf)) >= 0) {
        out.write(buf, 0, count);
      }
      iis.close();
      out.close();
      return out.toByteArray();
    } catch (Exception ioe) {
      // With doShort a failure returns null; otherwise it returns whatever was inflated before the
      // failure.
      if (doShort) return null;
      else return out.toByteArray();
    }
  }
  
  public void release() {
    // getImageData returns null after this.
    imageData = null;
  }
}
