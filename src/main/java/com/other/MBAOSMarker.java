package com.other;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * This class is used to write encoded data (video/image etc) to the response stream in chunks 
 * 
 */
public class MBAOSMarker
{
private static int CHUNKSIZE = 30000;

public int mStart;
public int mEnd;
public MyByteArrayOutputStream mStream;
public boolean m64bit = false;

public MBAOSMarker(MyByteArrayOutputStream mbaos, int start, int end)
	{
	mStream = mbaos;
	mStart = start;
	mEnd = end;
	}

/**
 * Writes the range mStart..mEnd in pieces of at most CHUNKSIZE, so 0..65000 goes out as 30000,
 * 30000 and 5000. 30000 is divisible by 4, so when m64bit is set every full chunk counted from
 * mStart holds whole base64 groups and can be decoded on its own.
 */
public void write(OutputStream dos)
	throws IOException
	{
//	the following code prints the stream in chunks using write
	for(int c = mStart; c < mEnd; c+=CHUNKSIZE)
		{
		int limit = CHUNKSIZE;
		if(limit > (mEnd-c)) limit = mEnd-c;
		String value = mStream.toString(0,c,limit,false);
		if(m64bit)
			{
			try
				{
				byte[] imageContent = Base64.decodeBase64(value);
				value = new String(imageContent, "ISO-8859-1"); // decoded value is set as an iso string.
				}
			catch(Exception ex)
				{
				ExceptionHandler.handleException(ex);
				// A chunk that fails to decode is logged and left out, and output goes on with the
				// next chunk.
				continue;
				}
			}
			dos.write(AttachmentDescriptor.getByteArray(value));
		}
	}

public byte[] getByteArray()
	throws IOException
	{
  String value = mStream.toString(0,mStart,mEnd);
  return AttachmentDescriptor.getByteArray(value);
  }

public String toString()
	{
	return "MBAOS: " + mStart + " " + mEnd + " " + (mStream != null?""+mStream.length():"null");
	}

}
