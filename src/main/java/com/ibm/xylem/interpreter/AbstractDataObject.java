package com.ibm.xylem.interpreter;

import com.ibm.xylem.Type;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;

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

    /**
     * As the Java source back end's generated toString: "(Name " then each field's text and a
     * space, then ")", e.g. (Pair (stream int 1 2) 2 ).
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("(").append(m_constructor.getName()).append(' ');
        for (int i = 0; i < m_values.length; i++) {
            appendValue(sb, m_constructor.m_parameters[i].getBindingType(), m_values[i]);
            sb.append(' ');
        }
        return sb.append(')').toString();
    }

    /**
     * The text of a field value by its type, as DebugInstruction.generateStringValue writes it:
     * (tag t v), a char stream in double quotes, (stream elementType e ...), (lambda@type).
     */
    static void appendValue(StringBuffer sb, Type type, Object value) {
        if (type instanceof TagType) {
            sb.append("(tag ").append(((TagType) type).getTag()).append(' ');
            appendValue(sb, ((TagType) type).getElementType(), value);
            sb.append(')');
        } else if (type.equals(CharType.s_charType.getStreamType())) {
            sb.append('"').append(((IStream) value).toCharArray()).append('"');
        } else if (type instanceof StreamType) {
            Type elementType = ((StreamType) type).getElementType();
            IStream stream = (IStream) value;
            sb.append("(stream ").append(elementType);
            for (int i = 0; i < stream.size(); i++) {
                sb.append(' ');
                appendValue(sb, elementType, stream.get(i));
            }
            sb.append(')');
        } else if (type instanceof LambdaType) {
            sb.append("(lambda@").append(((LambdaType) type).prettyPrint()).append(')');
        } else {
            sb.append(value);
        }
    }
}
