/*
 * Wraps a byte array with a movable cursor and decodes big-endian values from it. The read methods
 * take bytes at the current position and advance it, while seek, skip and rewind move the cursor
 * directly. Because the position is shared state, the result of each read depends on the calls
 * made before it.
 */
package org.wellarel.font;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Reads the binary data of a certain font file (TTF).
 **/

public class FontReader {

	public FontReader( byte[] data ) {
		this.data = data;
	}

	public String readString ( int len ) {
		// A zero or negative length returns null and leaves the position unchanged.
		if ( len <= 0 ) return null;
		byte[] bytes = new byte[len];
		System.arraycopy( data, position, bytes, 0, len );
		position += len;
		try {
			// Cp1252 maps each byte to one char, so the result has len characters.
			return new String( bytes, "Cp1252" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected String readUnicodeString ( int len ) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Each char takes two bytes, so an odd len drops the last byte; len 5 reads 2 chars from 4
		// bytes.
		int count = len / 2;
		for ( int i = 0; i < count; i++ ) sb.append( readChar() );
		return sb.toString();
	}

	/**
	 * read unsigned 2 bytes
	 */
	public char readChar () throws IOException {
		int ch1 = 0xff & data[position++];
		int ch2 = 0xff & data[position++];
		if ( ( ch1 | ch2 ) < 0 ) throw new IOException();
		// Big-endian: bytes 0x00 0x41 give 0x0041, which is 'A'.
		return (char) ( ( ch1 << 8 ) + (ch2) );
	}

	/**
	 * read 4 bytes
	 */
	public int readInt () throws IOException {
		int ch1 = 0xff & data[position++];
		int ch2 = 0xff & data[position++];
		int ch3 = 0xff & data[position++];
		int ch4 = 0xff & data[position++];
		if ( ( ch1 | ch2 | ch3 | ch4 ) < 0 ) throw new IOException();
		// ch1 << 24 can reach the sign bit: bytes FF FF FF FE give -2.
		return ( ( ch1 << 24 ) + ( ch2 << 16 ) + ( ch3 << 8 ) + ( ch4 ) );
	}

	/**
	 * read unsigned 2 bytes
	 */
	public int readUnsignedShort () throws IOException {
		int ch1 = 0xff & data[position++];
		int ch2 = 0xff & data[position++];
		if ( ( ch1 | ch2 ) < 0 ) throw new IOException();
		return ( ( ch1 << 8 ) + ( ch2 ) );
	}

	/**
	 * read 4 bytes as a long
	 */
	public long readUnsignedInt () throws IOException {
		int ch1 = 0xff & data[position++];
		int ch2 = 0xff & data[position++];
		int ch3 = 0xff & data[position++];
		int ch4 = 0xff & data[position++];
		if ( ( ch1 | ch2 | ch3 | ch4 ) < 0 ) throw new IOException();
		// Widening ch1 to long before shifting keeps the result non-negative: bytes FF FF FF FE
		// give 4294967294.
		return ( ( (long) ch1 << 24 ) + ( ch2 << 16 ) + ( ch3 << 8 ) ) + ch4;
	}

	/**
	 * read 2 bytes
	 */
	public short readShort () throws IOException {
		int ch1 = 0xff & data[position++];
		int ch2 = 0xff & data[position++];
		if ( ( ch1 | ch2 ) < 0 ) throw new IOException();
		// The cast keeps the sign: bytes FF FE give -2, where readUnsignedShort returns 65534.
		return (short) ( ( ch1 << 8 ) + ( ch2 ) );
	}

	/**
	 * read an unsigned byte
	 */
	public int readUnsignedByte () throws IOException {
		int ch = 0xff & data[position++];
		if ( ch < 0 ) throw new IOException();
		return ch;
	}

	public void readFully ( byte[] b ) throws IOException {
		int len = b.length;
		System.arraycopy( data, position, b, 0, len );
		position += len;
	}

	public void readFully ( byte[] b, int off, int len ) throws IOException {
		System.arraycopy( data, position, b, off, len );
		position += len;
	}

	public void skip ( int n ) {
		// Zero or negative counts are ignored, so skip never moves the cursor backward.
		if ( n > 0 ) position += n;
	}

	public void seek ( int pos ) {
		// Negative positions are ignored; a position past the end is accepted and fails only on
		// the next read.
		if ( pos >= 0 ) position = pos;
	}

	public void rewind () {
		position = 0;
	}

	public int getPosition () {
		return position;
	}

	private byte[]	data;
	private int		position	= 0;

}
