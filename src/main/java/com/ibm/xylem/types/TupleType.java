package com.ibm.xylem.types;

import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A fixed-length sequence of values of possibly different types, printed (tuple T1 T2 ...).
 * Tuples match when they have the same length and matching element types.
 */
public class TupleType extends ElementSequenceType implements Serializable
{
    private static final long serialVersionUID = -4719683040474117416L;

    public TupleType(Type[] elementTypes)
    {
        super(elementTypes);
    }

    public Type[] getElementTypes()
    {
        return m_elementTypes;
    }

    public boolean equals(Object o)
    {
        return (o instanceof TupleType) && Arrays.equals(m_elementTypes, ((TupleType) o).m_elementTypes);
    }

    public int hashCode()
    {
        return 3 + Arrays.hashCode(m_elementTypes);
    }

    protected String getKeyword()
    {
        return "tuple";
    }

    protected Type withElementTypes(Type[] elementTypes)
    {
        return new TupleType(elementTypes);
    }

    // Tuples are replaced by data types before code generation (PolymorphicADTDesugarer),
    // so they have no representation of their own.

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        throw new UnsupportedOperationException("tuple type " + prettyPrint() + " in bytecode generation: desugar the program first (PolymorphicADTDesugarer)");
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper)
    {
        // The source generator sees data types in place of tuples (PolymorphicADTDesugarer).
        throw new UnsupportedOperationException("tuple type " + prettyPrint() + " in source generation: desugar the program first (PolymorphicADTDesugarer)");
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        // PolymorphicADTDesugarer turns tuple types into data types before code generation
        throw new UnsupportedOperationException("a tuple type must be desugared (PolymorphicADTDesugarer) before FCG generation");
    }
}
