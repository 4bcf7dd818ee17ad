/*
 * Holds a variable's name, type, type environment and binding instruction, all of them settable
 * after construction, plus a slot where the interpreter stores a value. Bindings sort by the key
 * of their names and then by identity, and generated code names each variable from that same key,
 * made safe by the code generator.
 */
package com.ibm.xylem;

import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.instructions.LetInstruction;

/**
 * A variable: a name, its type and the special form that binds it.
 */
public class Binding implements IBinding {
    /**
     * Any object; BindingEnvironment.key turns it into the text used for sorting, printing and
     * generated variable names.
     */
    protected Object m_name;
    protected Type m_type;
    protected TypeEnvironment m_typeEnvironment;
    protected Instruction m_binder;
    /**
     * setInterpreterStoredValue replaces this value and returns the previous one.
     */
    protected Object m_interpreterStoredValue;

    public Binding(Object name) {
        m_name = name;
    }

    public Binding(Object name, Type type) {
        m_name = name;
        m_type = type;
    }

    public Binding(Object name, Instruction binder) {
        m_name = name;
        m_binder = binder;
    }

    public Binding(Object name, Type type, Instruction binder) {
        m_name = name;
        m_type = type;
        m_binder = binder;
    }

    public Binding(Object name, Type type, TypeEnvironment typeEnvironment) {
        m_name = name;
        m_type = type;
        m_typeEnvironment = typeEnvironment;
    }

    public Object getName() {
        return m_name;
    }

    public void setName(Object name) {
        m_name = name;
    }

    public Type getBindingType() {
        return m_type;
    }

    public void setType(Type type) {
        m_type = type;
    }

    public TypeEnvironment getTypeEnvironment() {
        return m_typeEnvironment;
    }

    public void setTypeEnvironment(TypeEnvironment typeEnvironment) {
        m_typeEnvironment = typeEnvironment;
    }

    public Instruction getBinder() {
        return m_binder;
    }

    public LetInstruction getLet() {
        return null;
    }

    /**
     * Null when there is no binder or when the binder is not a special form.
     */
    public ISpecialForm getOrigin() {
        return m_binder instanceof ISpecialForm ? (ISpecialForm) m_binder : null;
    }

    public Object getInterpreterStoredValue() {
        return m_interpreterStoredValue;
    }

    public Object setInterpreterStoredValue(Object value) {
        Object old = m_interpreterStoredValue;
        m_interpreterStoredValue = value;
        return old;
    }

    public int compareTo(Object o) {
        return compare(this, o);
    }

    /**
     * Orders bindings by name; bindings of the same name by identity.
     */
    public static int compare(Object a, Object b) {
        // The same object compares as 0 before any name is read.
        if (a == b) {
            return 0;
        }
        String na = String.valueOf(BindingEnvironment.key(((IBinding) a).getName()));
        String nb = String.valueOf(BindingEnvironment.key(((IBinding) b).getName()));
        int c = na.compareTo(nb);
        if (c != 0) {
            return c;
        }
        // Equal names fall back to identity hash codes, so two distinct bindings both named x
        // still get an order within one run.
        return Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
    }

    public String toString() {
        // An untyped binding prints only its name key, such as x; a typed one adds a space and the
        // type's prettyPrint, such as x cursor.
        return String.valueOf(BindingEnvironment.key(m_name)) + (m_type == null ? "" : " " + m_type.prettyPrint());
    }

    /**
     * @return new bindings of the given names
     */
    public static Binding[] getBindings(Object[] names) {
        Binding[] result = new Binding[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each binding gets only a name; its type and binder stay null until they are set.
            result[i] = new Binding(names[i]);
        }
        return result;
    }

    public static Type[] getTypeArrayFromBindingArray(Binding[] bindings) {
        Type[] result = new Type[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            // A null entry stands for a binding that has no type yet.
            result[i] = bindings[i].getBindingType();
        }
        return result;
    }

    /**
     * @return the name of the variable holding the binding in generated code
     */
    public static String generateVariableName(Binding binding, CodeGeneration helper) {
        // Uses the same name key as compare and toString, passed through the helper's getSafeName.
        return helper.getSafeName(String.valueOf(BindingEnvironment.key(binding.getName())));
    }
}
