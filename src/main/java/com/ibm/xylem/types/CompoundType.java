package com.ibm.xylem.types;

import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;

import java.io.Serializable;
import java.util.HashSet;

/**
 * A declared type with components of its own (an abstract data type or a class). Such types are
 * referred to by name through NamedType, which looks them up in the module's type store.
 */
public abstract class CompoundType extends Type implements Serializable
{
    private static final long serialVersionUID = 6158364251096311290L;

    public abstract String getName();

    /**
     * Tells whether one of the component types is, or contains, the given type.
     *
     * @param typesPosted the types already searched for, which NamedType uses to stop recursion
     */
    public abstract boolean refersToType(Type type, ITypeStore typeStore, HashSet typesPosted);

    /**
     * Tells whether a component type is, or contains, the given type; a named component is
     * searched through its own declaration.
     */
    protected static boolean componentRefersToType(Type component, Type type, ITypeStore typeStore, HashSet typesPosted)
    {
        if (component == null)
        {
            return false;
        }
        if (component.equals(type))
        {
            return true;
        }
        if (component instanceof NamedType)
        {
            return ((NamedType) component).refersToType(type, typeStore, typesPosted);
        }
        int count = component.getChildTypeCount();
        for (int i = 0; i < count; i++)
        {
            if (componentRefersToType(component.getChildType(i), type, typeStore, typesPosted))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the declaration of a function parameter holding a value of this type, e.g.
     * "Module.Pair p" (not final: a self tail call assigns the parameters).
     */
    public void generateParamSpec(StringBuffer sb, DataFlowCodeGenerationHelper helper, String prefix)
    {
        sb.append(getImplementationName(helper) + " " + prefix);
    }

    /**
     * Appends the argument passing a value of this type, in the order of generateParamSpec.
     */
    public void generateParam(StringBuffer sb, DataFlowCodeGenerationHelper helper, String prefix)
    {
        sb.append(prefix);
    }

    public String toString()
    {
        return getName();
    }

    public String getDefaultValue()
    {
        return "null";
    }
}
