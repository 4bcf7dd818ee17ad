package com.ibm.gsk.ikeyman.error;

/**
 * Thrown when the user cancels a prompt.
 */
public class CancelledException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelledException() {
		super("cancelled by the user");
	}
}
