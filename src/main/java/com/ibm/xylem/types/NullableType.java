package com.ibm.xylem.types;

import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The type of values of the element type plus null, printed (nullable T). A non-null value is
 * represented exactly like a value of the element type, so generated code passes it through.
 */
public class NullableType extends Type implements Serializable
{
    private static final long serialVersionUID = -2903418810251707354L;

    protected Type m_elementType;

    public NullableType(Type elementType)
    {
        m_elementType = elementType;
    }

    public Type getElementType()
    {
        return m_elementType;
    }

    public boolean equals(Object o)
    {
        return (o instanceof NullableType) && ((NullableType) o).m_elementType.equals(m_elementType);
    }

    public int hashCode()
    {
        return 17 + 7 * m_elementType.hashCode();
    }

    public Type resolveType(TypeEnvironment environment)
    {
        Type element = m_elementType.resolveType(environment);
        return element == null ? null : new NullableType(element);
    }

    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        return new NullableType(m_elementType.resolveTypeAsMuchAsPossible(environment, visited));
    }

    public Type duplicateType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        return mapped != null ? mapped : new NullableType(m_elementType.duplicateType(typeMap));
    }

    public Type replaceType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        return mapped != null ? mapped : new NullableType(m_elementType.replaceType(typeMap));
    }

    public Type expandTypeAliases(Module module)
    {
        return new NullableType(m_elementType.expandTypeAliases(module));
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
        return "(nullable " + m_elementType + ")";
    }

    public String prettyPrint()
    {
        return "(nullable " + m_elementType.prettyPrint() + ")";
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        return m_elementType.getImplementationType(helper);
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        return m_elementType.getFCGType(gen);
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper)
    {
        return m_elementType.getImplementationName(helper);
    }

    public Class getJavaType()
    {
        return m_elementType.getJavaType();
    }

    public String getDefaultValue()
    {
        return "null";
    }
}
