package com.other;

/**
 * This action has no effect.
 **/
public class NoOpAction implements Action {

	/**
	 * An Action that does nothing, for places where some Action is required.
	 */
	public NoOpAction() {
		
	}

	public void process(Request r) {
		
	}
}
