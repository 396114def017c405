/*
 * Caps how many bytes can be read or skipped from a wrapped stream; once the cap is used up, reads
 * report end of stream.
 */
package com.other;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class LimitedInputStream extends FilterInputStream {
  long remaining;
  byte[] singleByte = new byte[1];

  LimitedInputStream(InputStream in, long size) {
    super(in);
    remaining = size;
  }

  public int read(byte buf[], int off, int len)
         throws IOException {
    if (len <= 0) {
      return 0;
    }
    if (remaining <= 0) {
      return -1;
    }
    // Clamp so a read never crosses the limit; remaining is below len here, so the int cast stays
    // in range. E.g. remaining 3 and len 10 asks the wrapped stream for only 3.
    if (len > remaining) {
      len = (int)remaining;
    }
    int ret = super.read(buf, off, len);
    remaining -= ret;
    return ret;
  }

  public int read() throws IOException {
    if (read(singleByte, 0, 1) == -1) {
      return -1;
    }
    // Masking gives 0 to 255, so a byte value never looks like -1.
    return singleByte[0] & 0xff;
  }

  public long skip(long n) throws IOException {
    if (n > remaining) {
      n = remaining;
    }
    long len = super.skip(n);
    remaining -= len;
    return len;
  }

  public int available() throws IOException {
    return (int)Math.min(remaining, Integer.MAX_VALUE);
  }
}
