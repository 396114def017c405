package com.other;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the stream of a compressed jar entry together with the entry's uncompressed size, so that
 * available() tells how many bytes are left to read, as it does for a stored entry or a file.
 */
public class ZipFileInflaterInputStream extends FilterInputStream {
	/**
	 * Bytes still to be read. A negative size means unknown, and then available() defers to the
	 * wrapped stream.
	 */
	private long mRemaining;

	public ZipFileInflaterInputStream(InputStream is, long size) {
		super(is);
		mRemaining = size;
	}

	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) mRemaining--;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) mRemaining -= n;
		return n;
	}

	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		mRemaining -= skipped;
		return skipped;
	}

	public int available() throws IOException {
		if (mRemaining < 0) return super.available();
		// Clamped to int, so 3 GB remaining reports Integer.MAX_VALUE.
		return (int) Math.min(mRemaining, Integer.MAX_VALUE);
	}
}
