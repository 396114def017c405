/*
 * Marks an IOException raised when a timeout occurs for an undetermined reason.
 */
package com.other;

import java.io.IOException;

public class UnknownTimeoutException extends IOException
{
	public UnknownTimeoutException() {super();}
	public UnknownTimeoutException(String s) {super(s);}
}
