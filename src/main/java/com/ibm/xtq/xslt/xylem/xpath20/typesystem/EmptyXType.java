package com.ibm.xtq.xslt.xylem.xpath20.typesystem;

/**
 * The type of the empty sequence, empty-sequence().
 */
public class EmptyXType extends XType
{
    public static final XType s_emptyXType = new EmptyXType();

    private EmptyXType()
    {
    }

    public String toString()
    {
        return "empty-sequence()";
    }
}
