package com.ibm.xylem.types;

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
import java.util.Map;
import java.util.Set;

/**
 * A type labelled with a tag, printed (tag T elem). Two tag types match only when their tags are
 * equal. The tag exists in the type alone: a tagged value is represented exactly like a value
 * of the element type.
 */
public class TagType extends Type implements Serializable
{
    private static final long serialVersionUID = 5208196127735430716L;

    protected String m_tag;

    protected Type m_elementType;

    public TagType(String tag, Type elementType)
    {
        m_tag = tag;
        m_elementType = elementType;
    }

    public String getTag()
    {
        return m_tag;
    }

    public Type getElementType()
    {
        return m_elementType;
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
        return 31 * m_tag.hashCode() + m_elementType.hashCode();
    }

    public void unify(TypeEnvironment environment, Type type, Instruction location) throws TypeCheckException
    {
        if (type instanceof TagType && !m_tag.equals(((TagType) type).m_tag))
        {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                "Type " + type.prettyPrint() + " not compatible with " + prettyPrint()), location);
        }
        super.unify(environment, type, location);
    }

    public Type resolveType(TypeEnvironment environment)
    {
        Type element = m_elementType.resolveType(environment);
        if (element == null)
        {
            return null;
        }
        return new TagType(m_tag, element);
    }

    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        return new TagType(m_tag, m_elementType.resolveTypeAsMuchAsPossible(environment, visited));
    }

    public Type duplicateType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        if (mapped != null)
        {
            return mapped;
        }
        return new TagType(m_tag, m_elementType.duplicateType(typeMap));
    }

    public Type replaceType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        if (mapped != null)
        {
            return mapped;
        }
        return new TagType(m_tag, m_elementType.replaceType(typeMap));
    }

    public Type expandTypeAliases(Module module)
    {
        return new TagType(m_tag, m_elementType.expandTypeAliases(module));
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
