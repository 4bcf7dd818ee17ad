package com.ibm.xylem.types;

import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A tagged union of member types, printed (union T1 T2 ...); a value holds one member chosen by
 * its position (see UnionInjectInstruction). Unions match when they have the same number of
 * members and matching member types.
 */
public class UnionType extends ElementSequenceType implements Serializable
{
    private static final long serialVersionUID = 8316742299001352197L;

    public UnionType(Type[] elementTypes)
    {
        super(elementTypes);
    }

    public boolean equals(Object o)
    {
        return (o instanceof UnionType) && Arrays.equals(m_elementTypes, ((UnionType) o).m_elementTypes);
    }

    public int hashCode()
    {
        return 5 + Arrays.hashCode(m_elementTypes);
    }

    protected String getKeyword()
    {
        return "union";
    }

    protected Type withElementTypes(Type[] elementTypes)
    {
        return new UnionType(elementTypes);
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        // PolymorphicADTDesugarer turns union types into data types before code generation
        throw new UnsupportedOperationException("a union type must be desugared (PolymorphicADTDesugarer) before bytecode generation");
    }

    /** A union value is the value of its member: an Object (Java), a pointer (C++). */
    public String getImplementationName(DataFlowCodeGenerationHelper helper)
    {
        return helper.isTargetCPP() ? "void*" : "java.lang.Object";
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        // PolymorphicADTDesugarer turns union types into data types before code generation
        throw new UnsupportedOperationException("a union type must be desugared (PolymorphicADTDesugarer) before FCG generation");
    }
}
