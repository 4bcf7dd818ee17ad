package com.ibm.xtq.xslt.runtime;

/**
 * A failure of a running translet (output cannot be opened, a transformation step fails ...).
 */
public class TransletException extends Exception
{
    public TransletException()
    {
    }

    public TransletException(String message)
    {
        super(message);
    }

    public TransletException(Exception cause)
    {
        super(cause);
    }
}
