package com.ibm.xtq.xslt.runtime.extensions;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.runtime.RuntimeError;

/**
 * A value returned by an extension function, converted on request to the XPath types or to a
 * Java class.
 */
public class XSLTObject
{
    private final Object m_value;

    public XSLTObject(Object value)
    {
        m_value = value;
    }

    public double getNumber()
    {
        return BasisLibrary.numberF(m_value);
    }

    public String getString()
    {
        return BasisLibrary.stringF(m_value);
    }

    public boolean getBoolean()
    {
        return BasisLibrary.booleanF(m_value);
    }

    /** @return the first character of the string value (NUL for the empty string) */
    public char getJavaChar()
    {
        if (m_value instanceof Character) {
            return ((Character) m_value).charValue();
        }
        String s = getString();
        return s.length() == 0 ? '\0' : s.charAt(0);
    }

    public XDMCursor getNodeset()
    {
        return BasisLibrary.nodesetF(m_value);
    }

    /**
     * @return the value as an instance of the class: itself when it is one, else the XPath
     *         conversion to String, Double/double, Boolean/boolean or the cursor
     */
    public Object getJavaObject(Class type)
    {
        if (m_value == null || type.isInstance(m_value)) {
            return m_value;
        }
        if (type == String.class) {
            return getString();
        }
        if (type == Double.class || type == double.class || type == Number.class) {
            return Double.valueOf(getNumber());
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(getBoolean());
        }
        if (type == Character.class || type == char.class) {
            return Character.valueOf(getJavaChar());
        }
        if (type.isAssignableFrom(XDMCursor.class) || XDMCursor.class.isAssignableFrom(type)) {
            return getNodeset();
        }
        throw new RuntimeError("CONVERSION_FAILED", m_value.getClass().getName() + " to " + type.getName());
    }
}
