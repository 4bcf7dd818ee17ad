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
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * A fixed-length sequence of values of possibly different types, printed (tuple T1 T2 ...).
 * Tuples match when they have the same length and matching element types.
 */
public class TupleType extends Type implements Serializable
{
    private static final long serialVersionUID = -4719683040474117416L;

    protected Type[] m_elementTypes;

    public TupleType(Type[] elementTypes)
    {
        m_elementTypes = elementTypes;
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

    public void unify(TypeEnvironment environment, Type type, Instruction location) throws TypeCheckException
    {
        if (type instanceof TupleType && ((TupleType) type).m_elementTypes.length != m_elementTypes.length)
        {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                "Type " + type.prettyPrint() + " not compatible with " + prettyPrint()), location);
        }
        super.unify(environment, type, location);
    }

    public Type resolveType(TypeEnvironment environment)
    {
        Type[] resolved = new Type[m_elementTypes.length];
        for (int i = 0; i < resolved.length; i++)
        {
            resolved[i] = m_elementTypes[i].resolveType(environment);
            if (resolved[i] == null)
            {
                return null;
            }
        }
        return new TupleType(resolved);
    }

    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        Type[] resolved = new Type[m_elementTypes.length];
        for (int i = 0; i < resolved.length; i++)
        {
            resolved[i] = m_elementTypes[i].resolveTypeAsMuchAsPossible(environment, visited);
        }
        return new TupleType(resolved);
    }

    public Type duplicateType(Map typeMap)
    {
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
        return new TupleType(copies);
    }

    public Type replaceType(Map typeMap)
    {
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
        return new TupleType(copies);
    }

    public Type expandTypeAliases(Module module)
    {
        Type[] expanded = new Type[m_elementTypes.length];
        for (int i = 0; i < expanded.length; i++)
        {
            expanded[i] = m_elementTypes[i].expandTypeAliases(module);
        }
        return new TupleType(expanded);
    }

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

    public void setChildType(int index, Type child)
    {
        m_elementTypes[index] = child;
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer("(tuple");
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            b.append(' ').append(m_elementTypes[i]);
        }
        return b.append(')').toString();
    }

    public String prettyPrint()
    {
        StringBuffer b = new StringBuffer("(tuple");
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            b.append(' ').append(m_elementTypes[i].prettyPrint());
        }
        return b.append(')').toString();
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

    public String getDefaultValue()
    {
        return "null";
    }
}
