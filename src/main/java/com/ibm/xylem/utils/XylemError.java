package com.ibm.xylem.utils;

/**
 * Unchecked error of the framework: an internal inconsistency or an unsupported construct.
 * Carries a message key (e.g. "ERR_SYSTEM") beside the text.
 */
public class XylemError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    protected final String m_key;

    public XylemError(String key, String message) {
        super(message);
        m_key = key;
    }

    public XylemError(String key, String message, Throwable cause) {
        super(message, cause);
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    public String toString() {
        return getClass().getName() + " [" + m_key + "]: " + getMessage();
    }
}
