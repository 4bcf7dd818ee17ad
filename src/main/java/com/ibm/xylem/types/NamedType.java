package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.res.XylemMsg;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a named type.  Compound types are always referred to by name,
 * so comparisons between objects of this class aren't done on the 
 * components of the underlying object, but on the name itself.  This
 * allows for compound types that contain pointers to each other to be
 * manipulated.
 */
public final class NamedType extends Type implements Serializable {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -2341260046084219919L;

    /**
     * The type parameters of this compound type.
     */
    protected Type [] m_typeParameters;

    /**
     * The name of this compound type.
     */
    protected String m_name;

    /**
     * The module of this compound type.
     */
    protected String m_module;

    /**
     * Constructor
     * 
     * @param name the name of this compound type
     */
    public NamedType(String name) {
        // Module and type parameters are left null. A null parameter array counts as zero
        // parameters.
        this(name, null, null);
    }

    /**
     * Constructor
     * 
     * @param name the name of this compound type
     * @param module the module of this compound type
     * @param typeParameters the array of type parameters
     */
    public NamedType(String name, String module, Type [] typeParameters) {
        m_typeParameters = typeParameters;
        m_name = name;
        m_module = module;
    }

    /**
     * Returns the type parameters of this compound type.
     * 
     * @return the type parameters
     */
    public Type [] getTypeParameters() {
        return m_typeParameters;
    }

    /**
     * Sets the array of type parameters for this type.
     * 
     * @param childTypes the type parameters to set
     */
    public void setTypeParameters(Type [] childTypes) {
        m_typeParameters = childTypes;
    }

    /**
     * Returns the name of this compound type.
     * 
     * @return the compound type name
     */
    public String getName() {
        return m_name;
    }

    /**
     * Returns the module of this compound type.
     * 
     * @return the module name
     */
    public String getModule() {
        return m_module;
    }

    /**
     * Returns the compound type associated with this name given the
     * specified type environment.
     * 
     * @param typeEnvironment the type environment in which to resolve this name
     * @return the compound type associated with this type, or
     *         {@code null} if not found
     */
    public CompoundType resolveName(TypeEnvironment typeEnvironment) {
        // The lookup uses the name only; m_module plays no part in it.
        return typeEnvironment.getModule().lookupCompoundType(m_name);
    }

    /**
     * @param module the module in which to resolve this name
     */
    public AbstractDataType resolveNameToADT(Module module) {
        CompoundType ct = module.lookupCompoundType(m_name);
        if (ct == null) {
            return null;
        }
        // The result is null when the name is unknown, or when it names a compound type that is
        // not an abstract data type.
        if (ct instanceof AbstractDataType) {
            return (AbstractDataType) ct;
        }
        return null;
    }

    /**
     * @param typeEnvironment the type environment in which to resolve this name
     */
    public AbstractDataType resolveNameToADT(TypeEnvironment typeEnvironment) {
        return resolveNameToADT(typeEnvironment.getModule());
    }

    /**
     * To compare, the names and then the type parameters are each
     * compared.
     * 
     * @param type the compound type to compare to
     */
    public boolean equals(Object type) {
        if (type == null || !(type instanceof NamedType)) {
            return false;
        }

        NamedType atype = (NamedType) type;
        // The module is not compared, so types with the same name and equal parameters are equal
        // whatever their modules. hashCode uses only the name, which keeps the two consistent.
        if (!atype.m_name.equals(m_name)) {
            return false;
        }

        // A null array and an empty array both count as zero parameters, so such types compare
        // equal.
        int count = getChildTypeCount();
        if (atype.getChildTypeCount() != count) {
            return false;
        }

        for (int i = 0; i < count; i++) {
            // Parameters are compared in order. The equal counts checked above keep both arrays in
            // bounds.
            if (!m_typeParameters[i].equals(atype.m_typeParameters[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the type mapped to this one in the type map table, if any;
     * otherwise duplicates this type with each of its type parameters
     * duplicated.
     * 
     * @param typeMap the type mapping table
     */
    public Type duplicateType(Map typeMap) {
        // A mapped type is returned in place of a copy. A new copy is not added to typeMap.
        Type duplicateType = (Type) typeMap.get(this);
        if (duplicateType != null) {
            return duplicateType;
        }

        if (getChildTypeCount() > 0) {
            Type [] parms = new Type[m_typeParameters.length];
            for (int i = 0; i < parms.length; ++i) {
                parms[i] = m_typeParameters[i].duplicateType(typeMap);
            }
            duplicateType = new NamedType(m_name, m_module, parms);
        } else {
            // An empty parameter array is copied as null; both count as zero parameters.
            duplicateType = new NamedType(m_name, m_module, null);
        }
        return duplicateType;
    }

    /**
     * Returns the type mapped to this one in the type map table, if any;
     * otherwise creates a copy of this type with each of its type parameters
     * replaced.
     * 
     * @param typeMap the type mapping table
     */
    public Type replaceType(Map typeMap) {
        Type replaceType = (Type) typeMap.get(this);
        if (replaceType != null) {
            return replaceType;
        }

        if (getChildTypeCount() > 0) {
            Type [] parms = new Type[m_typeParameters.length];
            for (int i = 0; i < parms.length; ++i) {
                parms[i] = m_typeParameters[i].replaceType(typeMap);
            }
            replaceType = new NamedType(m_name, m_module, parms);
        } else {
            replaceType = new NamedType(m_name, m_module, null);
        }
        return replaceType;
    }

    public String toString() {
        return m_name;
    }

    public Type resolveType(TypeEnvironment typeEnvironment) {
        // With no parameters there is nothing to resolve, so this same instance is returned rather
        // than a copy.
        if (m_typeParameters == null) {
            return this;
        }

        Type [] parms = new Type[m_typeParameters.length];
        for (int i = 0; i < parms.length; ++i) {
            parms[i] = m_typeParameters[i].resolveType(typeEnvironment);
            // If any parameter cannot be resolved, the whole type cannot be resolved.
            if (parms[i] == null) {
                return null;
            }
        }
        return new NamedType(m_name, m_module, parms);
    }

    public Type expandTypeAliases(Module module) {
        // Aliases are looked up by module and name. Parameters are expanded before the lambda is
        // applied, and with no parameters the lambda gets an empty array, never null.
        TypeLambda lambda = module.lookupTypeLambda(m_module, m_name);
        if (lambda == null) {
            return this;
        }
        Type [] parms = m_typeParameters;
        if (parms == null) {
            return lambda.apply(new Type[0]);
        }
        parms = new Type[m_typeParameters.length];
        for (int i = 0; i < parms.length; ++i) {
            parms[i] = m_typeParameters[i].expandTypeAliases(module);
        }
        return lambda.apply(parms);
    }

    public Type resolveTypeAsMuchAsPossible(
        TypeEnvironment typeEnvironment,
        Set              distrustedNames)
    {
        if (m_typeParameters == null) {
            return this;
        }

        // Parameters are kept as returned, resolved or not. Unlike resolveType, this never yields
        // null itself.
        Type [] parms = new Type[m_typeParameters.length];
        for (int i = 0; i < parms.length; ++i) {
            parms[i] =
                m_typeParameters[i].resolveTypeAsMuchAsPossible(
                    typeEnvironment,
                    distrustedNames);
        }
        return new NamedType(m_name, m_module, parms);
    }

    public boolean isFullySpecified() {
        if (m_typeParameters == null) {
            return true;
        }

        for (int i = 0; i < m_typeParameters.length; ++i) {
            if (!m_typeParameters[i].isFullySpecified()) {
                return false;
            }
        }
        return true;
    }

    public String prettyPrint() {
        // With parameters the form is "(module.name p1 p2)", for example "(m.pair long long)". The
        // module is left out when it is null or empty. Without parameters only the bare name is
        // printed, even when a module is set.
        if (getChildTypeCount() > 0) {
            StringBuffer typeName = new StringBuffer();
            typeName.append('(');
            if (m_module != null && m_module.length() > 0) {
                typeName.append(m_module + ".");
            }
            typeName.append(m_name);
            for (int i = 0; i < m_typeParameters.length; i++) {
                typeName.append(' ');
                typeName.append(m_typeParameters[i].prettyPrint());
            }
            typeName.append(")");
            return typeName.toString();
        } else {
            return m_name;
        }
    }

    public int hashCode() {
        return m_name.hashCode();
    }

    public int getChildTypeCount() {
        return (m_typeParameters == null ? 0 : m_typeParameters.length);
    }

    public Type getChildType(int index) {
        // The index must be below getChildTypeCount(). With no parameters, any index throws.
        return m_typeParameters[index];
    }

    public void setChildType(int index, Type child) {
        // This writes into the array held by this type. The constructor and setTypeParameters
        // store that array without copying, so anyone holding the same array sees the change.
        m_typeParameters[index] = child;
    }

    public void unify(
        TypeEnvironment typeEnvironment,
        Type type,
        Instruction loc)
        throws TypeCheckException {

        // Check if the names match first
        NamedType nt = (NamedType) type;
        // type must be a NamedType or the cast above fails. Names are checked before the generic
        // unification, so a mismatch reports both names.
        String majorName = nt.m_name;
        if (!majorName.equals(m_name)) {
            throw new TypeCheckException(XylemMsg.createXylemMessage(
                "ERR_SYSTEM",
                "Type "
                    + majorName
                    + " not compatible with "
                    + m_name), loc);
        }
        super.unify(typeEnvironment, type, loc);
    }

    public String getImplementationName(DataFlowCodeGenerationHelper gen) {
        if (gen.isTargetCPP()) {
            // C++ targets get the name without a class qualifier. Other targets qualify it with
            // the generated class name.
            return gen.getSafeName(super.getImplementationName(gen));
        }

        return gen.getClassName() + "." +
            gen.getSafeName(super.getImplementationName(gen));
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper gen) {
        // The named type is referred to as an inner class of the generated class, using the safe
        // form of its bare name.
        return new ObjectType(
            gen.getClassName() + "$" + gen.getSafeName(this.toString()));
    }

    public com.ibm.xylem.codegen.fcg.ifacecore.FcgType getFCGType(
            com.ibm.xylem.codegen.fcg.iface.FcgCodeGen gen) {
        return gen.getClassReferenceType(gen.getClassName()+"$"+this.toString());
    }

    public void generateParamSpec(StringBuffer out,
        DataFlowCodeGenerationHelper gen, String type, ITypeStore typeStore) {

        // This delegates to the compound type of the same name, which must be present in
        // typeStore.
        typeStore.lookupCompoundType(m_name).generateParamSpec(out, gen, type);
    }

    public void appendHolderVariableAssignment(DataFlowCodeGenerationHelper gen,
        String variableName, String parameterName, boolean isMutable,
        Binding binding, CodeGenerationTracker tracker) {

        // Resolution through the tracker's type environment must succeed, since the call is made
        // on its result.
        resolveName(tracker.m_typeEnvironment).appendHolderVariableAssignment(
           gen, variableName, parameterName, isMutable, binding, tracker);
    }

    public void appendHolderVariableDeclaration(
            DataFlowCodeGenerationHelper gen, String variableName,
            boolean isParameter, Binding binding,
            CodeGenerationTracker tracker) {

        resolveName(tracker.m_typeEnvironment).appendHolderVariableDeclaration(
           gen, variableName, isParameter, binding, tracker);

    }

    public void generateParam(StringBuffer out,
        DataFlowCodeGenerationHelper gen, String typeName, ITypeStore typeStore) {

        typeStore.lookupCompoundType(m_name).generateParam(out, gen, typeName);
    }

    /**
     * @param type the type we are checking if refered
     * @param typeStore the type store
     * @param typesPosted types posted to use
     * @return true if {@code type} is referenced by {@code this}
     */
    public boolean refersToType(
        Type type,
        ITypeStore typeStore,
        HashSet typesPosted) {

        // Once this named type has been posted, later calls on it with the same set answer false at
        // once. This ends recursion through compound types that point back to each other.
        if (typesPosted.contains(this)) {
            return false;
        }

        typesPosted.add(this);

        if (this.equals(type)) {
            return true;
        }

        CompoundType ct = typeStore.lookupCompoundType(m_name);
        // The search continues in the compound type behind this name, with this name already posted.
        return ct.refersToType(type, typeStore, typesPosted);
    }

    public String getDefaultValue() {
        return "null";
    }

}
