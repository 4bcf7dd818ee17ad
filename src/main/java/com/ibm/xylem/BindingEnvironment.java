package com.ibm.xylem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A scope: the bindings visible by name, chained to the enclosing scope.
 */
public class BindingEnvironment {
    protected BindingEnvironment m_parent;
    protected Map m_bindings = new HashMap();

    public BindingEnvironment() {
    }

    public BindingEnvironment(BindingEnvironment parent) {
        m_parent = parent;
    }

    public BindingEnvironment(BindingEnvironment parent, Binding binding) {
        m_parent = parent;
        setVariableBinding(binding);
    }

    public BindingEnvironment getParent() {
        return m_parent;
    }

    /**
     * Names are compared by their text, whether given as a String, a char[] or
     * another object.
     */
    public static Object key(Object name) {
        if (name instanceof char[]) {
            return new String((char[]) name);
        }
        return name instanceof String || name == null ? name : name.toString();
    }

    /**
     * Adds the binding to this scope, hiding a binding of the same name.
     */
    public void setVariableBinding(IBinding binding) {
        m_bindings.put(key(binding.getName()), binding);
    }

    /**
     * @return the binding of the name in this scope or an enclosing one, or null
     */
    public IBinding getVariableBinding(Object name) {
        Object key = key(name);
        for (BindingEnvironment be = this; be != null; be = be.m_parent) {
            IBinding b = (IBinding) be.m_bindings.get(key);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * @return the bindings of this scope alone
     */
    public Iterator getLocalBindings() {
        return m_bindings.values().iterator();
    }
}
