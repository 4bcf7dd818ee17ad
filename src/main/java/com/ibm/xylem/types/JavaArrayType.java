/*
 * Describes a JVM array by its innermost element type and a dimension count, and builds the form
 * each back end needs: a BCEL ArrayType, an FCG array type, a source name with one "[]" per
 * dimension, and the runtime Class through reflection. The element-wrapper base supplies the tree
 * transformations, and withElementType carries the dimension count into every rebuilt copy.
 * Equality, hashing and unification all take both the element and the dimension count into
 * account.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ArrayType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.res.XylemMsg;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * A Java array with a number of dimensions, printed (java-array T n). The element type is the
 * type reached after indexing every dimension, e.g. int for int[][] with 2 dimensions.
 */
public class JavaArrayType extends ElementWrapperType implements Serializable
{
    private static final long serialVersionUID = 2476118430725950351L;

    protected int m_dimensions;

    public JavaArrayType(Type elementType, int dimensions)
    {
        super(elementType);
        m_dimensions = dimensions;
    }

    protected Type withElementType(Type elementType)
    {
        // Carrying m_dimensions over keeps the rank when the element is resolved, duplicated or
        // replaced.
        return new JavaArrayType(elementType, m_dimensions);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof JavaArrayType))
        {
            return false;
        }
        JavaArrayType other = (JavaArrayType) o;
        return m_dimensions == other.m_dimensions && m_elementType.equals(other.m_elementType);
    }

    public int hashCode()
    {
        // An element with hash h and 2 dimensions gives 31*h + 2, so the same element at another
        // rank usually hashes differently.
        return 31 * m_elementType.hashCode() + m_dimensions;
    }

    public void unify(TypeEnvironment environment, Type type, Instruction location) throws TypeCheckException
    {
        // Array types with differing dimension counts are rejected before the shared unification
        // runs, e.g. (java-array int 1) against (java-array int 2) throws even though the elements
        // are equal; a non-array type goes straight on to super.unify.
        if (type instanceof JavaArrayType && ((JavaArrayType) type).m_dimensions != m_dimensions)
        {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                "Type " + type.prettyPrint() + " not compatible with " + prettyPrint()), location);
        }
        super.unify(environment, type, location);
    }

    public String toString()
    {
        return "(java-array " + m_elementType + " " + m_dimensions + ")";
    }

    public String prettyPrint()
    {
        return "(java-array " + m_elementType.prettyPrint() + " " + m_dimensions + ")";
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        return new ArrayType(m_elementType.getImplementationType(helper), m_dimensions);
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        return gen.getArrayType(m_elementType.getFCGType(gen), m_dimensions);
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper)
    {
        // An element named "int" with 2 dimensions gives "int[][]"; with 0 dimensions the name is
        // just "int".
        StringBuffer b = new StringBuffer(m_elementType.getImplementationName(helper));
        for (int i = 0; i < m_dimensions; i++)
        {
            b.append("[]");
        }
        return b.toString();
    }

    /**
     * new int[m_dimensions] is the list of lengths, all zero, one per dimension, so for element
     * int and 2 dimensions Array.newInstance makes an int[0][0], whose class is int[][].
     */
    public Class getJavaType()
    {
        // A zero-length array is made only to obtain its class.
        return Array.newInstance(m_elementType.getJavaType(), new int[m_dimensions]).getClass();
    }

    public String getDefaultValue()
    {
        return "null";
    }
}
