/*
 * An IOException subtype with no added state, so callers can catch it apart from other I/O errors.
 */
package com.other;

import java.io.IOException;

public class SelroriaDataAccessException extends IOException
{
	public SelroriaDataAccessException()
	{
		super();
	}
	public SelroriaDataAccessException(String s)
	{
		super(s);
	}
}
