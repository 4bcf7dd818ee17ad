package com.ibm.xtq.xslt.runtime;

import com.ibm.xtq.xslt.runtime.res.RuntimeMsg;

/**
 * An error found while a translet runs (unchecked). The message is the text of the message key,
 * followed by the detail when there is one.
 */
public class RuntimeError extends RuntimeException
{
    public RuntimeError(String key, String detail)
    {
        super(detail == null ? new RuntimeMsg(key).getFormattedMessage()
                             : new RuntimeMsg(key).getFormattedMessage() + ": " + detail);
    }
}
