package com.ibm.xylem.utils;

/**
 * An object (e.g. a generated translet) that hands out the ErrorHandler its code reports to.
 */
public interface ErrorHandlerProvider {
    public ErrorHandler getErrorHandler();
}
