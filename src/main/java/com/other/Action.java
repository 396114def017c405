package com.other;

/**
 * Processes a request.
 */
public interface Action {
	/**
	 * Here is where the processing of the object will be done.
	 */
	public void process(Request request);
}
