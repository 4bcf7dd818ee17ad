package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.res.XylemMsg;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A unification variable: a placeholder for a type that type checking works out. The variable
 * itself holds no binding; the binding lives in a TypeEnvironment, so the same variable may be
 * bound differently in different environments. Equality is identity.
 */
public class TypeVariable extends Type implements Serializable
{
    private static final long serialVersionUID = -6315542215829618840L;

    private static int s_nextId = 0;

    /**
     * Number used only to print the variable, e.g. 't12.
     */
    protected final int m_id;

    public TypeVariable()
    {
        m_id = nextId();
    }

    private static synchronized int nextId()
    {
        return ++s_nextId;
    }

    /**
     * Follows the bindings of type variables at the top level only: a variable bound to another
     * variable bound to int gives int. An unbound variable, or any type that is not a variable,
     * is returned as it is.
     */
    public static Type dereference(Type type, TypeEnvironment environment)
    {
        Type current = type;
        // A chain longer than the number of bindings would be a cycle; the counter stops it.
        for (int steps = 0; current instanceof TypeVariable && steps < 100000; steps++)
        {
            Type bound = environment.getTypeVariableBinding((TypeVariable) current);
            if (bound == null || bound == current)
            {
                break;
            }
            current = bound;
        }
        return current;
    }

    /**
     * Gives the fully resolved type this variable is bound to, or null when it (or a variable
     * inside its binding) is still unbound.
     */
    public Type resolveType(TypeEnvironment environment)
    {
        Type bound = dereference(this, environment);
        if (bound instanceof TypeVariable)
        {
            return null;
        }
        return bound.resolveType(environment);
    }

    /**
     * Resolves as far as the bindings go; an unbound variable stays in place. The set holds the
     * variables being resolved, so a cyclic binding ends at the variable seen again.
     */
    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        Type bound = dereference(this, environment);
        if (bound instanceof TypeVariable)
        {
            return bound;
        }
        if (visited.contains(this))
        {
            return this;
        }
        visited.add(this);
        try
        {
            return bound.resolveTypeAsMuchAsPossible(environment, visited);
        }
        finally
        {
            visited.remove(this);
        }
    }

    /**
     * Binds this variable to the other type in the environment. A variable already bound is
     * unified through its binding. Binding a variable to a type that contains it (e.g. t to
     * t[]) would make an infinite type and is a type error.
     */
    public void unify(TypeEnvironment environment, Type type, Instruction location) throws TypeCheckException
    {
        Type self = dereference(this, environment);
        Type other = dereference(type, environment);
        if (self == other)
        {
            return;
        }
        if (self != this)
        {
            environment.unify(self, other, location);
            return;
        }
        if (occursIn(this, other, environment))
        {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                "Type " + other.prettyPrint() + " not compatible with " + prettyPrint()
                    + ": it would contain itself"), location);
        }
        environment.setTypeVariableBinding(this, other);
    }

    /**
     * Tells whether the variable occurs in the type, looking through bound variables.
     */
    public static boolean occursIn(TypeVariable variable, Type type, TypeEnvironment environment)
    {
        Type t = dereference(type, environment);
        if (t == variable)
        {
            return true;
        }
        if (t == null)
        {
            return false;
        }
        int count = t.getChildTypeCount();
        for (int i = 0; i < count; i++)
        {
            Type child = t.getChildType(i);
            if (child != null && occursIn(variable, child, environment))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the variable mapped to this one, or a fresh variable that is then recorded in the map,
     * so every occurrence of this variable in a duplicated type becomes the same fresh variable.
     */
    public Type duplicateType(Map typeMap)
    {
        Type duplicate = (Type) typeMap.get(this);
        if (duplicate == null)
        {
            duplicate = new TypeVariable();
            typeMap.put(this, duplicate);
        }
        return duplicate;
    }

    public Type replaceType(Map typeMap)
    {
        Type replacement = (Type) typeMap.get(this);
        return replacement != null ? replacement : this;
    }

    public boolean isFullySpecified()
    {
        return false;
    }

    public String toString()
    {
        return "'t" + m_id;
    }

    public String prettyPrint()
    {
        return toString();
    }

    // An unresolved variable is an arbitrary object in generated code.

    /** What the variable is bound to in the function being generated; Object when unbound there. */
    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        FunctionGenerationStyle style = helper.getCurrentFunctionGenerationStyle();
        Type bound = style == null ? null : resolveType(style.getFunction().getTypeEnvironment());
        return bound == null || bound instanceof TypeVariable ? ObjectType.OBJECT : bound.getImplementationType(helper);
    }

    /**
     * The FCG type of what the variable is bound to in the function being generated; Object when
     * it is unbound there.
     */
    public FcgType getFCGType(FcgCodeGen gen)
    {
        FunctionGenerationStyle style = gen.getCurrentFunctionGenerationStyle();
        Type bound = style == null ? null : resolveType(style.getFunction().getTypeEnvironment());
        return bound == null ? FcgType.OBJECT : bound.getFCGType(gen);
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper)
    {
        return "Object";
    }

    public Class getJavaType()
    {
        return Object.class;
    }

    public String getDefaultValue()
    {
        return "null";
    }
}
