/*
 * Carries a function's name, parameter types and return type for its callers;
 * Function.getSignature fills it with types resolved as far as that function's type environment
 * allows.
 */
package com.ibm.xylem;

/**
 * The name and types of a function, as seen by its callers.
 */
public class FunctionSignature {
    protected String m_functionName;
    /**
     * One type per parameter; kept as given, and the getter returns this same array.
     */
    protected Type[] m_parameterTypes;
    protected Type m_returnType;

    public FunctionSignature(String functionName, Type[] parameterTypes, Type returnType) {
        m_functionName = functionName;
        m_parameterTypes = parameterTypes;
        m_returnType = returnType;
    }

    public String getFunctionName() {
        return m_functionName;
    }

    public Type[] getParameterTypes() {
        return m_parameterTypes;
    }

    public Type getReturnType() {
        return m_returnType;
    }
}
