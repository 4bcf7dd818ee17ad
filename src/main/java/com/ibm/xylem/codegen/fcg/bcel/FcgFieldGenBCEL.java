/*
 * Wraps a BCEL FieldGen for one field together with its name, attributes, type and optional
 * initialisation code. The owning FcgClassGenImpl converts the attributes and type, and that class
 * also reads the code when it builds its default constructor.
 */
package com.ibm.xylem.codegen.fcg.bcel;

import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgField;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.IOException;

public class FcgFieldGenBCEL implements FcgField {

    final String m_fname;
    final FcgAttrs m_attrs;
    final FcgType m_type;
    InstructionList m_code = null;
    final FcgClassGenImpl m_classGen;

    final FieldGen field;

    /**
     * Uses the owning class generator's conversions and constant pool, so the field belongs to
     * that class's pool.
     */
    FcgFieldGenBCEL(FcgClassGenImpl classGen, FcgAttrs attrs, FcgType type,
            String fldName) {
        m_classGen = classGen;
        m_attrs = attrs;
        m_fname = fldName;
        m_type = type;
        int attrs2 = classGen.convert2BCELAttrs(attrs);
        Type type2 = classGen.convert2BCELType(type);
        field = new FieldGen(attrs2, type2, fldName, m_classGen._cp);
    }

    /**
     * The code must be a BCEL InstructionList, or the cast throws ClassCastException. It is used
     * only for non-static fields, and it should leave the initial value on the stack.
     */
    public void setCode(Object code) {
        m_code = (InstructionList) code;
    }

    public String getName() {
        return m_fname;
    }

    public FcgAttrs getAttrs() {
        return m_attrs;
    }

    public FcgType getType() {
        return m_type;
    }

    public void dump(Object printWriter) throws IOException {
    }

    public Object getCode() {
        return m_code;
    }

}
