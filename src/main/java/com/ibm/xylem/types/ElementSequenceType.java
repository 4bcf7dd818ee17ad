/*
 * Holds an ordered array of child types and implements the Type tree operations over it. Each
 * transformation (resolution, duplication, replacement, alias expansion) walks the elements in
 * index order and applies the same operation to each child. It then passes the new array to the
 * subclass's withElementTypes, so the receiving instance is not changed. Queries read that same
 * array, while setChildType writes into it in place, and both printers emit the keyword followed
 * by the elements.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A type made of an array of element types, printed (keyword T1 T2 ...): the plumbing shared by
 * tuple and union types. Every transformation builds a new type of the same kind through
 * withElementTypes. Unification (Type.unify) already demands the same class and the same number
 * of children.
 */
public abstract class ElementSequenceType extends Type implements Serializable
{
    private static final long serialVersionUID = -2301835587741249102L;

    /**
     * Kept as the very array handed to the constructor, with no copy, so setChildType writes into
     * the caller's array; child indices run from 0 to length-1.
     */
    protected Type[] m_elementTypes;

    protected ElementSequenceType(Type[] elementTypes)
    {
        m_elementTypes = elementTypes;
    }

    /**
     * @return the word the type is printed with, e.g. "tuple"
     */
    protected abstract String getKeyword();

    /**
     * @return a new type of this kind with the given element types
     */
    protected abstract Type withElementTypes(Type[] elementTypes);

    public Type resolveType(TypeEnvironment environment)
    {
        Type[] resolved = new Type[m_elementTypes.length];
        for (int i = 0; i < resolved.length; i++)
        {
            resolved[i] = m_elementTypes[i].resolveType(environment);
            // A null from any element makes the whole sequence unresolvable: with three elements
            // where element 1 gives null, element 2 is never resolved and the method returns null
            // at once.
            if (resolved[i] == null)
            {
                return null;
            }
        }
        return withElementTypes(resolved);
    }

    /**
     * Unlike resolveType, no element can stop the walk: each child's result goes into the new
     * array, and the same visited set is passed to every child.
     */
    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        Type[] resolved = new Type[m_elementTypes.length];
        for (int i = 0; i < resolved.length; i++)
        {
            resolved[i] = m_elementTypes[i].resolveTypeAsMuchAsPossible(environment, visited);
        }
        return withElementTypes(resolved);
    }

    public Type duplicateType(Map typeMap)
    {
        // If this exact type is a key in the map, its mapped value is returned as is and none of
        // the elements are visited.
        Type mapped = (Type) typeMap.get(this);
        if (mapped != null)
        {
            return mapped;
        }
        Type[] copies = new Type[m_elementTypes.length];
        for (int i = 0; i < copies.length; i++)
        {
            copies[i] = m_elementTypes[i].duplicateType(typeMap);
        }
        return withElementTypes(copies);
    }

    public Type replaceType(Map typeMap)
    {
        // Same shortcut as duplicateType; only the per-child operation differs.
        Type mapped = (Type) typeMap.get(this);
        if (mapped != null)
        {
            return mapped;
        }
        Type[] copies = new Type[m_elementTypes.length];
        for (int i = 0; i < copies.length; i++)
        {
            copies[i] = m_elementTypes[i].replaceType(typeMap);
        }
        return withElementTypes(copies);
    }

    public Type expandTypeAliases(Module module)
    {
        Type[] expanded = new Type[m_elementTypes.length];
        for (int i = 0; i < expanded.length; i++)
        {
            expanded[i] = m_elementTypes[i].expandTypeAliases(module);
        }
        return withElementTypes(expanded);
    }

    /**
     * Every element must be fully specified, so an empty sequence counts as fully specified and
     * gives true.
     */
    public boolean isFullySpecified()
    {
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            if (!m_elementTypes[i].isFullySpecified())
            {
                return false;
            }
        }
        return true;
    }

    public int getChildTypeCount()
    {
        return m_elementTypes.length;
    }

    public Type getChildType(int index)
    {
        return m_elementTypes[index];
    }

    /**
     * Writes in place into the shared array, changing this instance; an index outside 0..length-1
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setChildType(int index, Type child)
    {
        m_elementTypes[index] = child;
    }

    public String toString()
    {
        // With keyword "tuple" and two elements printing as A and B this builds "(tuple A B)";
        // with no elements it builds "(tuple)".
        StringBuffer b = new StringBuffer("(").append(getKeyword());
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            b.append(' ').append(m_elementTypes[i]);
        }
        return b.append(')').toString();
    }

    public String prettyPrint()
    {
        // Same layout as toString, but each element is printed with prettyPrint.
        StringBuffer b = new StringBuffer("(").append(getKeyword());
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            b.append(' ').append(m_elementTypes[i].prettyPrint());
        }
        return b.append(')').toString();
    }

    public String getDefaultValue()
    {
        return "null";
    }
}
