/*
 * Reads the byte range of a MyByteArrayOutputStream from the marker's mStart up to, not including,
 * mEnd as an InputStream, tracking the position in mOffset. Each read fetches bytes through the
 * stream's toString, decoding with the bug charset or, after setUseBugCharset(false), the system
 * charset, and the bulk reads re-encode with the same charset before copying. With ISO-8859-1
 * every byte maps to one character and back, so the bytes come out unchanged.
 */
package com.other;

import java.io.IOException;
import java.io.InputStream;

public class MyByteArrayOutputStreamInputStream extends InputStream
{
    int mOffset;
    MBAOSMarker mMarker;
    private boolean mUseBugCharset = true;

    public MyByteArrayOutputStreamInputStream(MBAOSMarker marker)
    {
        mMarker = marker;
        mOffset = marker.mStart;
    }

    public int read() throws IOException
    {
        if (mOffset < 0)
        {
            // A negative offset is only logged; reading continues.
            ExceptionHandler.addMessage("Offset < 0: "+mMarker.mStart+" "+mMarker.mEnd);
        }
        if (mOffset >= mMarker.mEnd)
        {
            return -1;

        }
        if (mOffset%10000 == 0)
        {
        }
        // The single byte is decoded and the resulting character returned as the int value.
        String str = mMarker.mStream.toString(0,mOffset,1,mUseBugCharset);
        mOffset++;
        return str.charAt(0);
    }

    public int read(byte[] b) throws IOException
    {
        if (mOffset < 0)
        {
            ExceptionHandler.addMessage("Offset < 0: "+mMarker.mStart+" "+mMarker.mEnd);
        }
        if (mOffset >= mMarker.mEnd)
        {
            return -1;
        }
        if (mOffset%10000 == 0)
        {
        }
        int len = b.length;
        // Example: mStart 10 to mEnd 15 with an 8-byte array reads 5 bytes, and the next call
        // returns -1.
        if ((mMarker.mEnd - mOffset) < len)
        {
            len = mMarker.mEnd - mOffset;
        }
        String str = mMarker.mStream.toString(0,mOffset,len,mUseBugCharset);
        mOffset += len;
        String charset = MyByteArrayOutputStream.getBugCharset();
        if (!mUseBugCharset)
        {
            charset = MyByteArrayOutputStream.getSystemCharset();
        }
        System.arraycopy(str.getBytes(charset),0,b,0,len);
        return len;
    }

    public int read(byte[] b,int off,int len) throws IOException
    {
        if (mOffset < 0)
        {
            ExceptionHandler.addMessage("Offset < 0: "+mMarker.mStart+" "+mMarker.mEnd);
        }
        if (mOffset >= mMarker.mEnd)
        {
            return -1;
        }
        if (mOffset%10000 == 0)
        {
        }
        // len is clipped first to the room after off, then to the bytes left in the range.
        int maxRead = b.length - off;
        if (len > maxRead)
        {
            len = maxRead;
        }
        int remaining = mMarker.mEnd-mOffset;
        if (remaining < len)
        {
            len = remaining;
        }
        String str = mMarker.mStream.toString(0,mOffset,len,mUseBugCharset);
        mOffset += len;
        String charset = MyByteArrayOutputStream.getBugCharset();
        if (!mUseBugCharset)
        {
            charset = MyByteArrayOutputStream.getSystemCharset();
        }
        System.arraycopy(str.getBytes(charset),0,b,off,len);
        return len;
    }

    public void setUseBugCharset(boolean value)
    {
        // The charset getters are read on every call, so later changes to the static charsets
        // apply too.
        mUseBugCharset = value;
    }

    public String toString()
    {
        return "MBAOSIS: "+mOffset+" "+mMarker.toString()+"\n";
    }
}
