package com.ibm.xtq.xslt.xylem.types;

import java.io.ObjectStreamException;

import org.apache.bcel.generic.ObjectType;

import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.types.SingletonType;

/**
 * The type of the filter of a current-node-list cursor (XDMCurrentNodeListFilter), printed "current-node-list-filter". Its values are com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter objects, in the interpreter as in
 * generated code.
 */
public final class CurrentNodeListFilterType extends SingletonType {
    private static final long serialVersionUID = 4460378092337311935L;

    public static final String s_className = "com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter";

    public static final ObjectType s_bcelType = new ObjectType(s_className);

    public static final CurrentNodeListFilterType s_currentNodeListFilterType = new CurrentNodeListFilterType();

    private CurrentNodeListFilterType() {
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
        return "current-node-list-filter";
    }

    private Object readResolve() throws ObjectStreamException {
        return s_currentNodeListFilterType;
    }
}
