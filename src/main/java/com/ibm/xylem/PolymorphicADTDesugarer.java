package com.ibm.xylem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import com.ibm.xylem.types.AbstractDataTypeLambda;

/**
 * Replaces the uses of generic data types (a data type with type parameters,
 * applied to types) by specific data types made for those types, so that the
 * back ends only see monomorphic data types.
 */
public class PolymorphicADTDesugarer {
    protected Program m_program;
    protected Function m_currentFunction;

    public PolymorphicADTDesugarer(Program program) {
        m_program = program;
    }

    /**
     * Desugars every function of the program.
     */
    public void desugar() {
        for (Iterator it = new ArrayList(m_program.getFunctions()).iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            if (f.getBody() == null || f.isPolymorphic() || f.getTypeEnvironment() == null) {
                continue;
            }
            m_currentFunction = f;
            for (int i = 0; i < f.m_parameters.length; i++) {
                f.m_parameters[i].setType(convertType(f.m_parameters[i].getBindingType()));
            }
            f.setReturnType(convertType(f.getReturnType()));
            f.getBody().desugarADTLambdas(f.getTypeEnvironment(), f.getBindingEnvironment(), this);
            f.setBody(f.getBody().cloneAndRemoveTupleType(this));
        }
        m_currentFunction = null;
    }

    /**
     * @return the type with every applied generic data type replaced by its
     *         specific data type
     */
    public Type convertType(Type type) {
        if (type == null) {
            return null;
        }
        if (m_currentFunction != null) {
            Type resolved = type.resolveTypeAsMuchAsPossible(m_currentFunction.getTypeEnvironment(), new HashSet());
            if (resolved != null) {
                type = resolved;
            }
        }
        return AbstractDataTypeLambda.instantiateSubtypes(type, m_program);
    }

    /**
     * @return the type of the instruction in the function being desugared
     */
    public Type resolveType(Instruction instruction) {
        TypeEnvironment te = m_currentFunction == null ? null : m_currentFunction.getTypeEnvironment();
        BindingEnvironment be = instruction.m_bindingEnvironment != null ? instruction.m_bindingEnvironment
                : m_currentFunction == null ? null : m_currentFunction.getBindingEnvironment();
        Type t = instruction.getType(te, be);
        if (t == null || te == null) {
            return t;
        }
        Type resolved = t.resolveType(te);
        return resolved != null ? resolved : t.resolveTypeAsMuchAsPossible(te, new HashSet());
    }
}
