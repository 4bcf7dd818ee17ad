package com.ibm.xylem.utils;

/**
 * Receives the diagnostics of running code (e.g. xsl:message), by level.
 */
public interface ErrorHandler {

    public static final int WARNING = 0;
    public static final int ERROR = 1;
    public static final int FATAL_ERROR = 2;

    /**
     * @param level     WARNING, ERROR or FATAL_ERROR
     * @param location  may be null
     * @param exception may be null
     * @param terminate true if processing should stop after the report
     */
    public void report(int level, String message, SourceLocation location, Exception exception, boolean terminate);
}
