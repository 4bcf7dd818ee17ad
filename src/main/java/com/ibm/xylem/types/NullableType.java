/*
 * Wraps an element type so that null is also a value. Every implementation query (BCEL type, FCG
 * type, source name, Java class) is answered by the element, and the element-wrapper base builds a
 * new nullable type through withElementType for each transformation. Two nullable types are equal
 * only when their elements are equal.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.Serializable;

/**
 * The type of values of the element type plus null, printed (nullable T). A non-null value is
 * represented exactly like a value of the element type, so generated code passes it through.
 */
public class NullableType extends ElementWrapperType implements Serializable
{
    private static final long serialVersionUID = -2903418810251707354L;

    public NullableType(Type elementType)
    {
        super(elementType);
    }

    protected Type withElementType(Type elementType)
    {
        return new NullableType(elementType);
    }

    public boolean equals(Object o)
    {
        return (o instanceof NullableType) && ((NullableType) o).m_elementType.equals(m_elementType);
    }

    public int hashCode()
    {
        // An element with hash 5 gives 17 + 35 = 52.
        return 17 + 7 * m_elementType.hashCode();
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
        // No separate representation: the implementation type is the element's own, with no
        // wrapping step.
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

    /**
     * Always "null", whatever the element's own default value is.
     */
    public String getDefaultValue()
    {
        return "null";
    }
}
