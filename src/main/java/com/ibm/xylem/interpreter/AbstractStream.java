package com.ibm.xylem.interpreter;

import com.ibm.xylem.Type;
import com.ibm.xylem.types.StreamType;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * What the interpreter's stream classes share: iteration through get/size, the characters of a
 * char stream, and the conversion to the Java array or string a Java method expects.
 */
abstract class AbstractStream implements IStream, IConvertible {

    public Iterator iterator() {
        return new Iterator() {
            private int m_next = 0;

            public boolean hasNext() {
                return m_next < size();
            }

            public Object next() {
                if (m_next >= size()) throw new NoSuchElementException();
                return get(m_next++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public char[] toCharArray() {
        StringBuffer sb = new StringBuffer();
        appendChars(this, sb);
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        return chars;
    }

    /** Element characters: a Character is one char, a nested stream gives its own chars. */
    static void appendChars(IStream stream, StringBuffer sb) {
        for (Iterator it = stream.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof IStream) sb.append(((IStream) o).toCharArray());
            else sb.append(((Character) o).charValue());
        }
    }

    /**
     * A char[] or String target gets the characters; any other array target gets one array
     * element per stream element, each converted by the element type when it is convertible.
     */
    public Object convert(Type type) {
        Class target = type.getJavaType();
        if (target == char[].class) return toCharArray();
        if (target == String.class) return new String(toCharArray());
        if (target == null || !target.isArray()) return this;
        Type elementType = (type instanceof StreamType) ? ((StreamType) type).getElementType() : null;
        int n = size();
        Object array = Array.newInstance(target.getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Object o = get(i);
            if (elementType != null && o instanceof IConvertible) o = ((IConvertible) o).convert(elementType);
            Array.set(array, i, o);
        }
        return array;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IStream)) return false;
        IStream other = (IStream) o;
        int n = size();
        if (other.size() != n) return false;
        for (int i = 0; i < n; i++) {
            Object a = get(i), b = other.get(i);
            if (a == null ? b != null : !a.equals(b)) return false;
        }
        return true;
    }

    public int hashCode() {
        int h = 1;
        for (int i = 0, n = size(); i < n; i++) {
            Object o = get(i);
            h = 31 * h + (o == null ? 0 : o.hashCode());
        }
        return h;
    }

    /** A char stream prints as its text; any other stream as (stream e1 e2 ...). */
    public String toString() {
        boolean chars = true;
        for (int i = 0, n = size(); i < n && chars; i++) {
            chars = get(i) instanceof Character;
        }
        if (chars) return new String(toCharArray());
        StringBuffer sb = new StringBuffer("(stream");
        for (int i = 0, n = size(); i < n; i++) {
            sb.append(' ').append(get(i));
        }
        return sb.append(')').toString();
    }
}
