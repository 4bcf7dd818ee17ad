package com.ibm.xylem.interpreter;

import com.ibm.xylem.types.AbstractDataType;

import java.util.Arrays;

/**
 * The interpreter value of an algebraic data type: the constructor that built it and the values
 * of its fields, in the constructor's parameter order.
 */
public class AbstractDataObject {
    private final AbstractDataType.Constructor m_constructor;
    private final Object[] m_values;

    public AbstractDataObject(AbstractDataType.Constructor constructor, Object[] values) {
        m_constructor = constructor;
        m_values = values;
    }

    public AbstractDataType.Constructor getConstructor() {
        return m_constructor;
    }

    public Object[] getValues() {
        return m_values;
    }

    public boolean equals(Object o) {
        if (!(o instanceof AbstractDataObject)) return false;
        AbstractDataObject other = (AbstractDataObject) o;
        return m_constructor == other.m_constructor && Arrays.equals(m_values, other.m_values);
    }

    public int hashCode() {
        return System.identityHashCode(m_constructor) * 31 + Arrays.hashCode(m_values);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("(").append(m_constructor.getName());
        for (int i = 0; i < m_values.length; i++) {
            sb.append(' ').append(m_values[i]);
        }
        return sb.append(')').toString();
    }
}
