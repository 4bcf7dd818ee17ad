/*
 * Keeps a static table from message keys to English texts, and formats one on request. A
 * RuntimeMsg holds a key and its arguments, and getFormattedMessage looks the key up and fills the
 * arguments in with MessageFormat.
 */
package com.ibm.xtq.xslt.runtime.res;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * A message of the translet runtime, found by its key.
 */
public class RuntimeMsg
{
    private static final HashMap s_texts = new HashMap();
    static {
        s_texts.put("ERR_SYSTEM", "Internal error in the XSLT runtime");
        s_texts.put("ERR_MESSAGE_TERMINATE", "Processing terminated by xsl:message");
        s_texts.put("ERR_CONVERT_STRING_NODES", "A string cannot be converted to a node-set");
        s_texts.put("ERR_CONVERT_ATOMIC_NODES", "An atomic value cannot be converted to a node-set");
        s_texts.put("CONVERSION_FAILED", "The value cannot be converted to the requested type");
        s_texts.put("ERR_DOCUMENT_LOAD", "Cannot load the document ''{0}''");
        s_texts.put("ERR_OUTPUT_OPEN", "Cannot open the output ''{0}''");
        s_texts.put("ERR_VERSION", "The translet was generated for another runtime library");
    }

    private final String m_key;
    private final Object[] m_args;

    public RuntimeMsg(String key)
    {
        // With no arguments the text is formatted against an empty array, so texts without
        // placeholders come out as written.
        this(key, new Object[0]);
    }

    public RuntimeMsg(String key, Object[] args)
    {
        m_key = key;
        m_args = args;
    }

    /** @return the text of the message with its arguments filled in; the key for an unknown key */
    public String getFormattedMessage()
    {
        String text = (String) s_texts.get(m_key);
        if (text == null) {
            return m_key;
        }
        // MessageFormat reads '' as one literal quote, so ERR_OUTPUT_OPEN with the argument
        // out.xml prints Cannot open the output 'out.xml'.
        return MessageFormat.format(text, m_args);
    }
}
