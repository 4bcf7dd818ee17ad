package com.ibm.xylem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.UnionType;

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
        return replaceTupleTypes(AbstractDataTypeLambda.instantiateSubtypes(type, m_program));
    }

    /**
     * @return the type with every tuple type replaced by the named type of its data type
     *         (getTupleDataType), and every union type by java.lang.Object (a union value is the
     *         value of its member, as in the interpreter)
     */
    protected Type replaceTupleTypes(Type type) {
        if (type == null) {
            return null;
        }
        Type result = type;
        for (int i = 0; i < type.getChildTypeCount(); i++) {
            Type child = type.getChildType(i);
            Type replaced = replaceTupleTypes(child);
            if (replaced != child) {
                if (result == type) {
                    result = type.duplicateType(new HashMap());
                }
                result.setChildType(i, replaced);
            }
        }
        if (result instanceof UnionType) {
            return new JavaObjectType("java.lang.Object");
        }
        if (result instanceof TupleType) {
            return getTupleDataType(result).getNamedType();
        }
        return result;
    }

    /**
     * The data type standing for a tuple type: one constructor whose fields f0, f1, ... hold the
     * members, made once per type and added to the program.
     */
    public ConstructorDataType getTupleDataType(Type type) {
        String key = type.prettyPrint();
        ConstructorDataType adt = (ConstructorDataType) m_tupleDataTypes.get(key);
        if (adt != null) {
            return adt;
        }
        String name = "Tuple$" + m_tupleDataTypes.size();
        Binding[] fields = new Binding[type.getChildTypeCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Binding("f" + i, type.getChildType(i));
        }
        adt = new ConstructorDataType(name, new AbstractDataType.Constructor[] { new AbstractDataType.Constructor(name, fields) });
        m_tupleDataTypes.put(key, adt);
        m_program.addAbstractDataType(adt);
        return adt;
    }

    /**
     * @return the data type that stands for the tuple type of the instruction
     */
    public ConstructorDataType getTupleDataType(Instruction instruction) {
        return (ConstructorDataType) m_program.lookupCompoundType(((NamedType) convertType(resolveType(instruction))).getName());
    }

    /**
     * Makes a binding that desugaring moved to a new instruction known to the function being
     * desugared, as the bindings of reduced code are.
     */
    public void registerBinding(IBinding binding) {
        m_currentFunction.getBindingEnvironment().setVariableBinding(binding);
    }

    protected Map m_tupleDataTypes = new HashMap();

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
