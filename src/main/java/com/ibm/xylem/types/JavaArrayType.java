package com.ibm.xylem.types;

import org.apache.bcel.generic.ArrayType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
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
import java.util.Map;
import java.util.Set;

/**
 * A Java array with a number of dimensions, printed (java-array T n). The element type is the
 * type reached after indexing every dimension, e.g. int for int[][] with 2 dimensions.
 */
public class JavaArrayType extends Type implements Serializable
{
    private static final long serialVersionUID = 2476118430725950351L;

    protected Type m_elementType;

    protected int m_dimensions;

    public JavaArrayType(Type elementType, int dimensions)
    {
        m_elementType = elementType;
        m_dimensions = dimensions;
    }

    public Type getElementType()
    {
        return m_elementType;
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
        return 31 * m_elementType.hashCode() + m_dimensions;
    }

    public void unify(TypeEnvironment environment, Type type, Instruction location) throws TypeCheckException
    {
        if (type instanceof JavaArrayType && ((JavaArrayType) type).m_dimensions != m_dimensions)
        {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                "Type " + type.prettyPrint() + " not compatible with " + prettyPrint()), location);
        }
        super.unify(environment, type, location);
    }

    public Type resolveType(TypeEnvironment environment)
    {
        Type element = m_elementType.resolveType(environment);
        return element == null ? null : new JavaArrayType(element, m_dimensions);
    }

    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        return new JavaArrayType(m_elementType.resolveTypeAsMuchAsPossible(environment, visited), m_dimensions);
    }

    public Type duplicateType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        return mapped != null ? mapped : new JavaArrayType(m_elementType.duplicateType(typeMap), m_dimensions);
    }

    public Type replaceType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        return mapped != null ? mapped : new JavaArrayType(m_elementType.replaceType(typeMap), m_dimensions);
    }

    public Type expandTypeAliases(Module module)
    {
        return new JavaArrayType(m_elementType.expandTypeAliases(module), m_dimensions);
    }

    public boolean isFullySpecified()
    {
        return m_elementType.isFullySpecified();
    }

    public int getChildTypeCount()
    {
        return 1;
    }

    public Type getChildType(int index)
    {
        return index == 0 ? m_elementType : null;
    }

    public void setChildType(int index, Type child)
    {
        if (index == 0)
        {
            m_elementType = child;
        }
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
        StringBuffer b = new StringBuffer(m_elementType.getImplementationName(helper));
        for (int i = 0; i < m_dimensions; i++)
        {
            b.append("[]");
        }
        return b.toString();
    }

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
