package com.ibm.xylem.codegen;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;

/**
 * The function, returning a data-type object, generated as a method that appends the object's
 * stream member (m_member) to a stream passed in; objectless if the object itself is not built.
 */
public class StreamInADTOptimizedFunctionGenerationStyle extends FunctionGenerationStyle {

    protected final Binding m_member;
    protected final boolean m_objectless;

    public StreamInADTOptimizedFunctionGenerationStyle(Function function, Binding member, boolean objectless) {
        super(function);
        m_member = member;
        m_objectless = objectless;
    }

    public Binding getMember() {
        return m_member;
    }

    public boolean isObjectless() {
        return m_objectless;
    }

    protected String getStyleName() {
        return m_objectless ? "stream-in-adt-objectless" : "stream-in-adt";
    }

    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        StreamInADTOptimizedFunctionGenerationStyle s = (StreamInADTOptimizedFunctionGenerationStyle) o;
        return m_member == s.m_member && m_objectless == s.m_objectless;
    }

    public int hashCode() {
        return super.hashCode() * 31 + System.identityHashCode(m_member) + (m_objectless ? 1 : 0);
    }
}
