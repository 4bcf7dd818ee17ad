package com.ibm.xtq.xslt.runtime;

/**
 * A counter shared by the parts of a transformation that must make unique names (namespace
 * prefixes chosen during output).
 */
public class Counter
{
    private int m_next;

    /** @return the next number, starting at 0 */
    public synchronized int next()
    {
        return m_next++;
    }
}
