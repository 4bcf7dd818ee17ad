package com.ibm.xtq.xslt.runtime;

/**
 * The comparison operator codes of {@link BasisLibrary#compare(Object, Object, int)}.
 */
public final class Operators
{
    public static final int EQ = 0;
    public static final int NE = 1;
    public static final int GT = 2;
    public static final int LT = 3;
    public static final int GE = 4;
    public static final int LE = 5;

    private Operators()
    {
    }

    /**
     * @return the operator that gives the same result with the operands swapped (a &lt; b is
     *         b &gt; a); = and != are their own reverse
     */
    public static int getReverseOp(int op)
    {
        switch (op) {
        case GT:
            return LT;
        case LT:
            return GT;
        case GE:
            return LE;
        case LE:
            return GE;
        case EQ:
        case NE:
            return op;
        default:
            throw new IllegalArgumentException("unknown comparison operator " + op);
        }
    }
}
