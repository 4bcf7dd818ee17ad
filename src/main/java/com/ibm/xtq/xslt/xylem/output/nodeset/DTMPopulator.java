package com.ibm.xtq.xslt.xylem.output.nodeset;

import com.ibm.xtq.xml.xdm.XDMManagerFactory;

/**
 * Brackets the code that populates trees of a document manager factory (emitted by
 * DTMPushPopInstruction around its operand); the brackets must nest.
 */
public final class DTMPopulator
{
    private DTMPopulator()
    {
    }

    public static void enter(XDMManagerFactory factory)
    {
        factory.enterPopulation();
    }

    public static void exit(XDMManagerFactory factory)
    {
        factory.exitPopulation();
    }
}
