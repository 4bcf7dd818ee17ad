package com.ibm.xylem.types;

import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A type built on one element type, its only child: the plumbing shared by nullable, tag,
 * Java array and promise types. Every transformation builds a new type of the same kind, with
 * the same other attributes, through withElementType.
 */
public abstract class ElementWrapperType extends Type implements Serializable
{
    private static final long serialVersionUID = 6032557016423741925L;

    protected Type m_elementType;

    protected ElementWrapperType(Type elementType)
    {
        m_elementType = elementType;
    }

    public Type getElementType()
    {
        return m_elementType;
    }

    /**
     * @return a new type of this kind, with this type's other attributes, on the given element
     */
    protected abstract Type withElementType(Type elementType);

    public Type resolveType(TypeEnvironment environment)
    {
        Type element = m_elementType.resolveType(environment);
        return element == null ? null : withElementType(element);
    }

    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        return withElementType(m_elementType.resolveTypeAsMuchAsPossible(environment, visited));
    }

    public Type duplicateType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        return mapped != null ? mapped : withElementType(m_elementType.duplicateType(typeMap));
    }

    public Type replaceType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        return mapped != null ? mapped : withElementType(m_elementType.replaceType(typeMap));
    }

    public Type expandTypeAliases(Module module)
    {
        return withElementType(m_elementType.expandTypeAliases(module));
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
}
