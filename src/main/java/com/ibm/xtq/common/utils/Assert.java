package com.ibm.xtq.common.utils;

/**
 * Assertions of the compiler.
 */
public final class Assert
{
    private Assert()
    {
    }

    /** Fails: the caller reached a path that has no implementation. */
    public static void assertNotImplemented()
    {
        throw new UnsupportedOperationException("not implemented");
    }
}
