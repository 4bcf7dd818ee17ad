package com.ibm.xtq.xslt.xylem.types;

import java.io.ObjectStreamException;

import org.apache.bcel.generic.ObjectType;

import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.types.SingletonType;

/**
 * The type of a qualified name, printed "qname". Its values are javax.xml.namespace.QName objects, in the interpreter as in
 * generated code.
 */
public final class QNameType extends SingletonType {
    private static final long serialVersionUID = 2760215844211590151L;

    public static final String s_className = "javax.xml.namespace.QName";

    public static final ObjectType s_bcelType = new ObjectType(s_className);

    public static final QNameType s_qnameType = new QNameType();

    private QNameType() {
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper) {
        return s_bcelType;
    }

    public FcgType getFCGType(FcgCodeGen codeGen) {
        return codeGen.getClassReferenceType(s_className);
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        return s_className;
    }

    public Class getJavaType() {
        try {
            return Class.forName(s_className);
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
        return s_className;
    }

    public String prettyPrint() {
        return "qname";
    }

    private Object readResolve() throws ObjectStreamException {
        return s_qnameType;
    }
}
