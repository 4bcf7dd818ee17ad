/*
 * Wraps an element type in a string tag that only type checking sees: equality, hashing and
 * unification take the tag into account. The representation methods here all delegate to the
 * element type, so a tagged value costs nothing extra in generated code.
 */
package com.ibm.xylem.types;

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

/**
 * A type labelled with a tag, printed (tag T elem). Two tag types match only when their tags are
 * equal. The tag exists in the type alone: a tagged value is represented exactly like a value
 * of the element type.
 */
public class TagType extends ElementWrapperType implements Serializable
{
    private static final long serialVersionUID = 5208196127735430716L;

    /**
     * Compared with equals, so two TagType objects with equal strings carry the same tag; equals
     * and hashCode call it directly, so it must not be null.
     */
    protected String m_tag;

    public TagType(String tag, Type elementType)
    {
        super(elementType);
        m_tag = tag;
    }

    /**
     * Builds the same tag around a new element type, so rebuilding the element never drops or
     * changes the label.
     */
    protected Type withElementType(Type elementType)
    {
        return new TagType(m_tag, elementType);
    }

    public String getTag()
    {
        return m_tag;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof TagType))
        {
            return false;
        }
        TagType other = (TagType) o;
        return m_tag.equals(other.m_tag) && m_elementType.equals(other.m_elementType);
    }

    public int hashCode()
    {
        // Mixes the tag and element hashes, matching equals, which needs both to agree.
        return 31 * m_tag.hashCode() + m_elementType.hashCode();
    }

    public void unify(TypeEnvironment environment, Type type, Instruction location) throws TypeCheckException
    {
        // Only a clash between two different tags is rejected here; any other type, such as a type
        // variable or an untagged type, goes to the inherited unification unchanged.
        if (type instanceof TagType && !m_tag.equals(((TagType) type).m_tag))
        {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                "Type " + type.prettyPrint() + " not compatible with " + prettyPrint()), location);
        }
        super.unify(environment, type, location);
    }

    public String toString()
    {
        return "(tag " + m_tag + " " + m_elementType + ")";
    }

    public String prettyPrint()
    {
        return "(tag " + m_tag + " " + m_elementType.prettyPrint() + ")";
    }

    // The representation is the element type's.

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

    public Object createStream(Object value)
    {
        return m_elementType.createStream(value);
    }

    public String getDefaultValue()
    {
        return m_elementType.getDefaultValue();
    }
}
