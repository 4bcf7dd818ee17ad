package com.ibm.xylem;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.StreamType;

/**
 * A type of the intermediate language.
 *
 * The generic behaviour here (resolution, unification, copying) works through
 * the child navigation getChildTypeCount/getChildType/setChildType: a
 * structured type exposes its component types as children. Copies are made
 * with clone() and then given new children.
 */
public abstract class Type implements Serializable, Cloneable {
    private static final long serialVersionUID = 3279358873316539861L;

    // ------------------------------------------------------------------
    // Implementation types of the back ends

    public abstract org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper);

    public abstract FcgType getFCGType(FcgCodeGen codeGen);

    /**
     * @return the source text of the default value of this type
     */
    public abstract String getDefaultValue();

    /**
     * @return the name of the type in generated source
     */
    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        return toString();
    }

    public String getImplementationName(BCELCodeGenerationHelper helper) {
        return toString();
    }

    public String getImplementationName(FcgCodeGen codeGen) {
        return toString();
    }

    /**
     * @return the source text of the null value of this type
     */
    public String generateNullValue(DataFlowCodeGenerationHelper helper) {
        String value = getDefaultValue();
        return "null".equals(value) ? helper.m_null : value;
    }

    /**
     * @return the Java class of values of this type in the interpreter
     */
    public Class getJavaType() {
        return Object.class;
    }

    /**
     * Converts a Java value to an interpreter value of this type.
     */
    public Object createStream(Object value) {
        return value;
    }

    // ------------------------------------------------------------------
    // Children

    public int getChildTypeCount() {
        return 0;
    }

    public Type getChildType(int index) {
        return null;
    }

    public void setChildType(int index, Type child) {
        throw new IndexOutOfBoundsException("no child type " + index + " in " + prettyPrint());
    }

    /**
     * @return a copy of this type sharing its children
     */
    protected Type copyType() {
        try {
            return (Type) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    // ------------------------------------------------------------------
    // Resolution

    /**
     * @return this type with every type variable replaced by its value in the
     *         environment, or null if a variable has none
     */
    public Type resolveType(TypeEnvironment typeEnvironment) {
        return mapChildren(child -> child.resolveType(typeEnvironment), true, false);
    }

    /**
     * @return this type with the type variables that have a value replaced by it
     */
    public Type resolveTypeAsMuchAsPossible(TypeEnvironment typeEnvironment, Set distrustedNames) {
        return mapChildren(child -> child.resolveTypeAsMuchAsPossible(typeEnvironment, distrustedNames), false, false);
    }

    /**
     * @return this type with each (non-null) child replaced by its image under the map: null
     *         when failOnNull and the map gives null for a child; a copy when a child changed or
     *         when alwaysCopy, else this type itself
     */
    private Type mapChildren(UnaryOperator<Type> map, boolean failOnNull, boolean alwaysCopy) {
        int count = getChildTypeCount();
        if (count == 0) {
            return this;
        }
        Type[] children = new Type[count];
        boolean changed = alwaysCopy;
        for (int i = 0; i < count; i++) {
            Type child = getChildType(i);
            children[i] = child == null ? null : map.apply(child);
            if (failOnNull && child != null && children[i] == null) {
                return null;
            }
            changed |= children[i] != child;
        }
        return changed ? withChildren(children) : this;
    }

    private Type withChildren(Type[] children) {
        Type copy = copyType();
        for (int i = 0; i < children.length; i++) {
            copy.setChildType(i, children[i]);
        }
        return copy;
    }

    /**
     * Unifies this type with another of the same class: the hook behind
     * TypeEnvironment.unify. The children are unified pairwise.
     */
    public void unify(TypeEnvironment typeEnvironment, Type type, Instruction location) throws TypeCheckException {
        int count = getChildTypeCount();
        if (type.getClass() != getClass() || type.getChildTypeCount() != count) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                    "Type " + type.prettyPrint() + " not compatible with " + prettyPrint()), location);
        }
        for (int i = 0; i < count; i++) {
            typeEnvironment.unify(getChildType(i), type.getChildType(i), location);
        }
    }

    /**
     * @return true if the two types are equal once resolved in the environment
     */
    public boolean equals(Type type, TypeEnvironment typeEnvironment) {
        if (type == null) {
            return false;
        }
        Type a = resolveTypeAsMuchAsPossible(typeEnvironment, new HashSet());
        Type b = type.resolveTypeAsMuchAsPossible(typeEnvironment, new HashSet());
        return a.equals(b);
    }

    /**
     * @return true if the type contains no type variable
     */
    public boolean isFullySpecified() {
        int count = getChildTypeCount();
        for (int i = 0; i < count; i++) {
            Type child = getChildType(i);
            if (child != null && !child.isFullySpecified()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return this type with the type aliases of the module expanded
     */
    public Type expandTypeAliases(Module module) {
        return mapChildren(child -> child.expandTypeAliases(module), false, false);
    }

    /**
     * @return a copy of this type; types found in the map are replaced by their
     *         value there
     */
    public Type duplicateType(Map typeMap) {
        Type mapped = (Type) typeMap.get(this);
        if (mapped != null) {
            return mapped;
        }
        return mapChildren(child -> child.duplicateType(typeMap), false, true);
    }

    /**
     * @return this type with the types found in the map replaced by their value
     */
    public Type replaceType(Map typeMap) {
        Type mapped = (Type) typeMap.get(this);
        if (mapped != null) {
            return mapped;
        }
        return mapChildren(child -> child.replaceType(typeMap), false, false);
    }

    /**
     * @return the type of a stream of values of this type
     */
    public StreamType getStreamType() {
        return new StreamType(this);
    }

    /**
     * @return the type in the textual syntax of the language
     */
    public String prettyPrint() {
        return toString();
    }

    // ------------------------------------------------------------------
    // Source generation helpers

    /**
     * Appends a parameter value of this type to a call's parameter list.
     */
    public void generateParam(StringBuffer out, DataFlowCodeGenerationHelper helper, String expression,
            ITypeStore typeStore) {
        generateParam(out, helper, expression);
    }

    public void generateParam(StringBuffer out, DataFlowCodeGenerationHelper helper, String expression) {
        out.append(expression);
    }

    /**
     * Appends the declaration of a parameter of this type to a parameter list.
     */
    public void generateParamSpec(StringBuffer out, DataFlowCodeGenerationHelper helper, String name,
            ITypeStore typeStore) {
        generateParamSpec(out, helper, name);
    }

    public void generateParamSpec(StringBuffer out, DataFlowCodeGenerationHelper helper, String name) {
        out.append(getImplementationName(helper)).append(' ').append(name);
    }

    public void appendHolderVariableDeclaration(DataFlowCodeGenerationHelper helper, String variableName,
            boolean isParameter, Binding binding, CodeGenerationTracker tracker) {
        helper.append(getImplementationName(helper) + " " + variableName + " = " + generateNullValue(helper) + ";\n");
    }

    public void appendHolderVariableAssignment(DataFlowCodeGenerationHelper helper, String variableName,
            String parameterName, boolean isMutable, Binding binding, CodeGenerationTracker tracker) {
        helper.append(variableName + " = " + parameterName + ";\n");
    }

    public void appendFinalHolderVariableDeclaration(DataFlowCodeGenerationHelper helper, String variableName,
            boolean isParameter, Binding binding, CodeGenerationTracker tracker) {
        helper.append(helper.m_finalKeyword + " " + getImplementationName(helper) + " " + variableName + " = "
                + generateNullValue(helper) + ";\n");
    }
}
