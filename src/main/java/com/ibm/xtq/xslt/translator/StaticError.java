package com.ibm.xtq.xslt.translator;

/**
 * An error found while a stylesheet is compiled (unchecked): a message code (ERR_...) and the
 * detail.
 */
public class StaticError extends RuntimeException
{
    public StaticError(String code, String message)
    {
        super(code + ": " + message);
    }
}
