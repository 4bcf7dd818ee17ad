package com.ibm.xtq.xslt.xylem.types;

import java.io.ObjectStreamException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.bcel.generic.ObjectType;

import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.types.SingletonType;

/**
 * Base of the XSLT types that have one instance and whose values are objects of one Java class,
 * in the interpreter as in generated code. A type prints as its name in the text form and as the
 * Java class name in generated source.
 */
public abstract class SingletonJavaClassType extends SingletonType {
    private static final long serialVersionUID = 2094477187615329418L;

    private final String m_name;
    private final String m_className;
    private final ObjectType m_bcelType;

    protected SingletonJavaClassType(String name, String className) {
        m_name = name;
        m_className = className;
        m_bcelType = new ObjectType(className);
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper) {
        return m_bcelType;
    }

    public FcgType getFCGType(FcgCodeGen codeGen) {
        return codeGen.getClassReferenceType(m_className);
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        return m_className;
    }

    /** @return the Java class of the values, Object when it cannot be loaded */
    public Class getJavaType() {
        try {
            return Class.forName(m_className);
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }

    public String getDefaultValue() {
        return "null";
    }

    protected Object clone() {
        return this;
    }

    /** the Java type name, as generated source uses it */
    public String toString() {
        return m_className;
    }

    public String prettyPrint() {
        return m_name;
    }

    /** Keeps the type unique across serialization: the public static instance of its class. */
    protected Object readResolve() throws ObjectStreamException {
        Field[] fields = getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType() == getClass()) {
                try {
                    return fields[i].get(null);
                } catch (IllegalAccessException e) {
                    break;
                }
            }
        }
        return this;
    }
}
