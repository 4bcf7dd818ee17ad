package com.ibm.gsk.ikeyman.error;

/**
 * A KeyManagerException that points to a fault of the program rather than of the user's input.
 */
public class InternalKeyManagerException extends KeyManagerException {
	private static final long serialVersionUID = 1L;

	public InternalKeyManagerException(ExceptionReason reason, String... arguments) {
		super(reason, arguments);
	}

	public InternalKeyManagerException(ExceptionReason reason, Throwable cause, String... arguments) {
		super(reason, cause, arguments);
	}
}
