package com.other;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/******************************************************************************
*
*	Description
*
*		Handles decoding of PCX files into an image.
*
******************************************************************************/

class PcxReader
  {
  /***************************************************************************

                                      I - Members

  ***************************************************************************/

  // "Public" Final
  public final static int   FORMAT_ONE  = 1;
  public final static int   FORMAT_TWO  = 2;

  // "Private" Fields
  Image                     image       = null;
  /**
   * Header values in file order. Two-byte values are little-endian, e.g. bytes 0x3F 0x01 give
   * 63+1*256 = 319. A read past the end returns -1 and does not throw, so a short header gives odd
   * values here.
   */
  int                       manufacturer,
                            version,
                            encoding,
                            bitsPerPixel,
                            xMin,
                            yMin,
                            xMax,
                            yMax,
                            horizontalResolution,
                            verticalResolution,
                            reserved,
                            planes,
                            bytesPerLine,
                            paletteInfo,
                            dataSize,
                            width,
                            height;
  /**
   * The header palette holds 16 colours of three bytes each. Together with padding this makes the
   * header 128 bytes long.
   */
  byte[]                    palette     = new byte[48],
                            padding     = new byte[58];

  // "Private" Fields
  int                       spare       = 0,
                            rowStride   = 0;

  /***************************************************************************

                                   II - Decoding

   Method
     NAME

       decode()

   DESCRIPTION

       This method decodes a PCX-formatted file into a Java image object.

   PARAMETERS

       Param 1 -

           InputStream in - an input stream containing the PCX data.


       Param 2 -

           byte[] vgaPalette - data whose last 768 bytes hold the colour palette.

   RETURNS

       Image - The base Java image.

   ***************************************************************************/

   public Image decode (InputStream in, byte[] vgaPalette)
     {
     try
       {
       // Read the PCX Header
       manufacturer              = in.read ();
       version                   = in.read ();
       encoding                  = in.read ();
       bitsPerPixel              = in.read ();
       xMin                      = in.read ()+in.read ()*256;
       yMin                      = in.read ()+in.read ()*256;
       xMax                      = in.read ()+in.read ()*256;
       yMax                      = in.read ()+in.read ()*256;
       horizontalResolution      = in.read ()+in.read ()*256;
       verticalResolution        = in.read ()+in.read ()*256;
       in.read                   (palette);
       reserved                  = in.read ();
       planes                    = in.read ();
       bytesPerLine              = in.read ()+in.read ()*256;
       paletteInfo               = (short)(in.read ()+in.read ()*256);
       in.read                   (padding);
       // Bounds are inclusive, so xMin 0 and xMax 639 give a width of 640.
       width                     = 1+xMax-xMin;
       height                    = 1+yMax-yMin;
       // Bytes per scan line across all planes, e.g. 80 bytes times 4 planes gives 320.
       rowStride                 = bytesPerLine*planes;
       // Checked before any allocation. The IOException is caught below, and decode then returns
       // whatever image already holds, which is null on a fresh reader.
       if (width <= 0 || height <= 0 || bytesPerLine <= 0)
         throw new IOException ("Invalid PCX dimensions");

       // If the PCX is 8 BPP and 1 Plane, its a paletted image
       if (bitsPerPixel == 8 && planes == 1)
         {
         byte[]                pixels;
         int[]                 colors,
                               localPalette  = new int[768];
         MemoryImageSource     memorySource;

         // Decode the pixel array and setup global palette
         if (bytesPerLine < width || vgaPalette.length < 768)
           throw new IOException ("Invalid PCX dimensions");
         // The product is formed as a long so a large header cannot overflow int before
         // checkedSize rejects it.
         dataSize              = checkedSize ((long)rowStride*height);
         pixels                = new byte[dataSize];
         readRunLengthBytes    (dataSize, pixels, in);
         for (int p = 0; p < 768; p++)
           {
           // Java bytes are signed. Adding 256 maps -1 back to 255.
           localPalette[p]     = vgaPalette[vgaPalette.length-768+p];
           if (localPalette[p] < 0)
             localPalette[p]   += 256;
           }

         // Now map the palette values against the indexed pixels
         colors                = new int[dataSize];
         for (int c = 0; c < dataSize; c++)
           {
           int paletteEntry    = pixels[c];
           if (paletteEntry < 0)
             paletteEntry      += 256;
           // Each index selects three consecutive bytes, so index 5 reads entries 15, 16 and 17.
           colors[c]           = new Color (localPalette[paletteEntry*3], 
                                            localPalette[paletteEntry*3+1],
                                            localPalette[paletteEntry*3+2]).getRGB();
           }

         // Final step, construct the memory image manager and secure the image
         memorySource          = new MemoryImageSource (width, height, colors, 0, bytesPerLine);
         image                 = Toolkit.getDefaultToolkit().createImage (memorySource);
         }

       // If the PCX is 8 BPP and 3 planes, its a raw RGB
       else if (bitsPerPixel == 8 && planes == 3)
         {
         int[]                 r, g, b, pixels;
         MemoryImageSource     memorySource;

         // Allocate a single array for all pixels and decode
         if (bytesPerLine < width)
           throw new IOException ("Invalid PCX dimensions");
         // Each scan line stores its red, green and blue planes one after another, each
         // bytesPerLine long.
         dataSize              = checkedSize ((long)bytesPerLine*height*3);
         pixels                = new int[dataSize];
         readRunLengthInts     (dataSize, pixels, in);

         // Split the colour planes of each row into the RGB channels
         r                     = new int[dataSize];
         g                     = new int[dataSize];
         b                     = new int[dataSize];
         for (int j = 0; j < height; j++)
           for (int i = 0; i < bytesPerLine; i++)
             {
             // With bytesPerLine 100, row 2 starts at 600, and the green byte for column 4 is at
             // 600+100+4 = 704.
             int row           = j*3*bytesPerLine,
                 column        = i;
             r[j*bytesPerLine+i]
                               = pixels[row+column];
             g[j*bytesPerLine+i]
                               = pixels[row+bytesPerLine+column];
             b[j*bytesPerLine+i]
                               = pixels[row+bytesPerLine*2+column];
             }

         // Re-colour the pixels for the memory source
         pixels                = new int[dataSize];
         for (int c = 0; c < dataSize; c++)
           pixels[c]           = new Color (r[c], g[c], b[c]).getRGB();

         // Final step, construct the memory image manager and secure the image
         memorySource          = new MemoryImageSource (width, height, pixels, 0, bytesPerLine);
         image                 = Toolkit.getDefaultToolkit().createImage (memorySource);
         }

        else if (bitsPerPixel == 1 && planes == 4)
          {
          int[]                 pixels,
                                planar;
          MemoryImageSource     memorySource;

          // Decode the bit planes, then gather the four plane bits of each pixel
          if ((long)bytesPerLine*8 < width)
            throw new IOException ("Invalid PCX dimensions");
          dataSize              = checkedSize ((long)rowStride*height);
          planar                = new int[dataSize];
          readRunLengthInts     (dataSize, planar, in);
          dataSize              = checkedSize ((long)width*height);
          pixels                = new int[dataSize];
          for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
              for (int p = 0; p < planes; p++)
                pixels[y*width+x] |= ((planar[y*rowStride+p*bytesPerLine+x/8] >> (7-x%8)) & 1) << p;

          // Map the pixels against the 16 colour header palette
          Color[]               col   = new Color[dataSize];
          for (int i = 0; i < dataSize; i++) 
            {
            int paletteEntry    = pixels[i];
            if (i < 2)
              System.out.println ("paletteEntry["+i+"]:"+paletteEntry);
            if (paletteEntry > 15)
              paletteEntry      >>= 6;
            if (i < 2)
              System.out.println ("paletteEntry>>6["+i+"]:"+paletteEntry);
            if (i < 2)
              System.out.println ("paletteEntry["+i+"]:"+paletteEntry);
            int red             = palette[paletteEntry*3];
            if (red < 0)
              red               += 256;
            int green           = palette[paletteEntry*3+1];
            if (green < 0)
              green             += 256;
            int blue            = palette[paletteEntry*3+2];
            if (blue < 0)
              blue              += 256;
            col[i]              = new Color (red, green, blue);
            pixels[i]           = col[i].getRGB();
            if (i < 2)
              System.out.println ("col["+i+"]:"+col[i]);
            }

          // Final step, construct the memory image manager and secure the image
          memorySource          = new MemoryImageSource (width, height, pixels, 0, width);
          image                 = Toolkit.getDefaultToolkit().createImage (memorySource);
          }
       }
     catch (IOException e)
       {
       System.out.println ("Error reading PCX-File!");
       }
     return image;
     }

   /**
    * Rejects zero, negative and beyond-int sizes with the same message as the header checks, so
    * all size errors take one path.
    */
   private static int checkedSize (long size) throws IOException
     {
     if (size <= 0 || size > Integer.MAX_VALUE)
       throw new IOException ("Invalid PCX dimensions");
     return (int)size;
     }

   /***************************************************************************

                           III - PCX Compression Algorithms

   Method
     NAME

       readRunLengthBytes()

   DESCRIPTION

       Reads in run-length encoded byte values, one row of bytesPerLine
       bytes for each line of the image.

   PARAMETERS

       Param 1 - number of bytes

           int size - size of the output array.

       Param 2 - output

           byte[] out - decompressed output stream

       Param 3 - input

           InputStream in - raw stream

   RETURNS

       Nothing - Has side effects though of writing to out[].

   ***************************************************************************/

   private void readRunLengthBytes (int size, byte[] out, InputStream in) 
     throws IOException
     {
     try 
       {
       byte                value,
                           runValue;
       int                 count;
       DataInputStream     dataIn  = new DataInputStream (in);
       for (int i = 0; i < height; i++) 
         {
         for (int j = 0; j < bytesPerLine;) 
           {
           // A byte with both top bits set starts a run: its low six bits give the count and the
           // next byte the value, e.g. 0xC3 0x07 writes three 7s. Any other byte is copied as it
           // is.
           if (((value = dataIn.readByte ()) & 0xC0) == 0xC0) 
             {
             runValue                = dataIn.readByte ();
             count                   = ((int)value & 0x3F);
             // Runs are cut off at the end of the row, and the rest of the count is dropped, so no
             // run spills into the next line.
             for (int k = 0; k < count && j < bytesPerLine; k++) 
               {
               out[j+bytesPerLine*i] = runValue;
               j++;
               }
             } 
           else
             {
             out[j+bytesPerLine*i]   = value;
             j++;
             }
           }
         }
       } 
     catch (IOException e) 
       {
       // Stream errors, end of stream included, stop here. The rest of out stays zero and the
       // decode goes on.
       ExceptionHandler.handleException (e);
       }
     }

   /***************************************************************************

   Method
     NAME

       readRunLengthInts()

   DESCRIPTION

       Reads in run-length encoded integer values.

   PARAMETERS

       Param 1 - number of values

           int out_size - size of the output array.

       Param 2 - output

           int[] out - decompressed output stream

       Param 3 - input

           InputStream in - raw stream

   RETURNS

       Nothing - Has side effects though of writing to out[].

   ***************************************************************************/

   private void readRunLengthInts (int out_size, int[] out, InputStream in) 
     throws IOException
     {
     // byteCount 2 means a run is in progress across calls, and repeat counts the copies still
     // owed. Runs here run on over row ends. For 0xC3 0x07 the first step writes 7 and leaves
     // repeat 2, and the next two steps write 7 again. A count of 0 or 1 still writes the value
     // once.
     int byteCount   = 1;
     int repeat      = 0;
     int value       = 0;

     for (int i = 0; i < out_size; i++) 
       {
       if (byteCount == 1) 
         {
         // At end of stream read gives -1, which is written as 255 and does not throw.
         if ((value = in.read ()) > 0xbf) 
           {
           repeat    = value - 0xc0;
           // The cast turns values above 127 negative. The correction at the end of the loop
           // restores them.
           value     = (byte)in.read ();
           if (--repeat > 0)
             byteCount = 2;
           }
         } 
       else 
         {
         if (--repeat == 0)
           byteCount = 1;
         }

       out[i]       = value;
       if (out[i] < 0)
         out[i]     += 256;
       }
     }
  }
