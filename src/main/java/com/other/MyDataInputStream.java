/*
 * Wraps an input stream, counting bytes in mBytesRead and, when mMaxLength is positive, reporting
 * end of stream once that many bytes have been read; zero or the default -1 means no limit.
 * readLine reads one byte at a time through this limit.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyDataInputStream extends FilterInputStream
{
    public long mBytesRead = 0;
    public long mMaxLength = -1;

    public MyDataInputStream(InputStream is)
    {
        super(is);
    }

    public MyDataInputStream(InputStream is,long maxLength)
    {
        super(is);
        mMaxLength = maxLength;
    }

    String readLine() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte b[] = new byte[1];
        boolean done = false;
        boolean slashNRead = false;
        boolean slashRRead = false;
        // Lines end at '\n', which is dropped, while a preceding '\r' is kept. At end of stream a
        // partial line is returned, or null if nothing was read; toString(0) turns each byte into
        // the character with the same value.
        while (!done)
        {
            int count = read(b);
            if (count <= 0)
            {
                if (baos.size() > 0)
                {
                    return baos.toString(0);
                }
                else
                {
                    return null;
                }
            }
            if (b[0] == (byte)'\r')
            {
            }
            if (b[0] == (byte)'\n')
            {
                if (baos.size() > 0)
                {
                    return baos.toString(0);
                }
                else
                {
                    return "";
                }
            }
            baos.write(b);
        }
        return baos.toString();
    }

    public int read() throws IOException
    {
        if (mMaxLength > 0 && mBytesRead >= mMaxLength)
        {
            return -1;
        }
        int b = super.read();
        if (b != -1)
        {
            mBytesRead++;
        }
        return b;
    }

    public int read(byte[] arg0,int arg1,int arg2) throws IOException
    {
        if (mMaxLength > 0)
        {
            if (mBytesRead >= mMaxLength)
            {
                return -1;
            }
            // Example: with a limit of 100 and 90 bytes read, a request for 50 is cut to 10.
            arg2 = (int)Math.min(arg2, mMaxLength - mBytesRead);
        }
        int len = super.read(arg0,arg1,arg2);
        mBytesRead += len;
        return len;
    }

    public int read(byte[] arg0) throws IOException
    {
        // FilterInputStream routes this to read(byte[],int,int), so the limit and count apply here
        // too.
        return super.read(arg0);
    }
}
