package com.ibm.xylem;

import java.util.IdentityHashMap;
import java.util.Map;

import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.TypeVariable;

/**
 * The state of type inference: the values of type variables found by
 * unification, and the module the types are looked up in.
 */
public class TypeEnvironment {
    protected Module m_module;
    protected Map m_bindings = new IdentityHashMap();

    public TypeEnvironment(Module module) {
        m_module = module;
    }

    public Module getModule() {
        return m_module;
    }

    public void setModule(Module module) {
        m_module = module;
    }

    /**
     * @return the type the variable is bound to, or null
     */
    public Type getTypeVariableBinding(TypeVariable variable) {
        return (Type) m_bindings.get(variable);
    }

    public void setTypeVariableBinding(TypeVariable variable, Type type) {
        m_bindings.put(variable, type);
    }

    /**
     * Makes the two types equal by binding type variables.
     *
     * @param location the instruction to blame if they cannot be made equal
     */
    public void unify(Type a, Type b, Instruction location) throws TypeCheckException {
        if (a == null || b == null) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                    "Missing type: cannot unify " + a + " with " + b), location);
        }
        a = TypeVariable.dereference(a, this);
        b = TypeVariable.dereference(b, this);
        if (a == b || a.equals(b)) {
            return;
        }
        if (a instanceof TypeVariable) {
            a.unify(this, b, location);
        } else if (b instanceof TypeVariable) {
            b.unify(this, a, location);
        } else if (a.getClass() != b.getClass()) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                    "Type " + b.prettyPrint() + " not compatible with " + a.prettyPrint()), location);
        } else {
            a.unify(this, b, location);
        }
    }
}
