package com.ibm.xylem.utils;

/**
 * Carries a checked exception (or any throwable) through code that may only throw unchecked ones.
 * Generated code wraps caught exceptions in it as well.
 */
public class WrappedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WrappedRuntimeException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public WrappedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The wrapped throwable. */
    public Throwable getException() {
        return getCause();
    }
}
