/*
 * Wraps a java.util.logging logger named after the given class, mapping debug to FINE, warn to
 * WARNING and error to SEVERE; each getInstance call builds a new wrapper.
 */
package com.ibm.xylem;

import java.util.logging.Level;

/**
 * Logging of the framework, handed on to java.util.logging.
 */
public class Logger {
    protected final java.util.logging.Logger m_logger;

    protected Logger(java.util.logging.Logger logger) {
        m_logger = logger;
    }

    public static Logger getInstance(Class c) {
        return new Logger(java.util.logging.Logger.getLogger(c.getName()));
    }

    /**
     * Debug messages go to FINE, so this tells callers whether building a costly debug message is
     * worthwhile.
     */
    public boolean isDebugEnabled() {
        return m_logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        m_logger.fine(message);
    }

    public void info(String message) {
        m_logger.info(message);
    }

    public void warn(String message) {
        m_logger.warning(message);
    }

    public void error(String message) {
        m_logger.severe(message);
    }

    /**
     * Logs the throwable with the message at SEVERE.
     */
    public void error(String message, Throwable t) {
        m_logger.log(Level.SEVERE, message, t);
    }
}
