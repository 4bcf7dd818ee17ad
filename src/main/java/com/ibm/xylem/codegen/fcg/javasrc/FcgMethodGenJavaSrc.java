/*
 * Describes one method or constructor of a generated Java source class and prints it as Java text.
 * Parameters are defined through the method's instruction list and kept in declaration order,
 * which `dump`, `getArgumentTypes` and `getArgumentNames` all follow. `dump` writes the
 * declaration built by the owning class generator, the parameter list, and then either ");" for an
 * abstract method or an optional throws clause and the body text taken from the instruction list.
 */
package com.ibm.xylem.codegen.fcg.javasrc;

import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class FcgMethodGenJavaSrc
        implements FcgMethodGen {


    protected FcgType m_retType;
    protected FcgAttrs m_attrs;
    protected FcgReferenceType m_className;
    protected final String m_methodName;
    protected FcgType[] m_thows;
    protected FcgInstructionList m_code;
    protected final FcgClassGeneration m_classGen;
    /**
     * Parameter variables in declaration order; index i of the type and name arrays matches entry
     * i here.
     */
    protected final ArrayList m_parms = new ArrayList();
    protected final boolean _methodIsStatic;


    public FcgMethodGenJavaSrc(final FcgClassGeneration classGen,
                               FcgAttrs attrs,
                               final FcgType retType,
                               final FcgReferenceType className,
                               String methodName,
                               final FcgInstructionList code) {
        m_classGen = (FcgClassGenJavaSrc)classGen;
        // Null attributes default to public, and the static flag below is read once from the
        // resulting attributes.
        m_attrs = (attrs == null) ? FcgAttrs.PUBLIC : attrs;
        m_code = code;
        m_retType = retType;
        m_className = className;
        // A null name falls back to the class's simple name (a constructor is named without its package).
        m_methodName = methodName != null ? methodName : m_className.getTypeName().substring(m_className.getTypeName().lastIndexOf('.') + 1);
        _methodIsStatic = m_attrs.isStatic();
    }

    /**
     * Names the method after the owning class's simple name, so for a class "a.b.Foo" it is "Foo",
     * and sets no return type; with no dot, `lastIndexOf` gives -1 and the whole name is kept.
     */
    public FcgMethodGenJavaSrc(final FcgClassGeneration classGen,
                               final FcgInstructionList code) {
        m_attrs = FcgAttrs.PUBLIC;
        m_classGen = (FcgClassGenJavaSrc)classGen;
        m_methodName = m_classGen.getClassName().substring(m_classGen.getClassName().lastIndexOf('.') + 1);
        m_code = code;
        _methodIsStatic = m_attrs.isStatic();
    }

    public void done() {
    }

    /**
     * Creates the instruction list lazily on the owning class generator when none was supplied.
     */
    public FcgInstructionList getInstructionList() {
        if (m_code == null) {
            m_code = new FcgInstructionListJavaSrc((FcgClassGenJavaSrc)m_classGen);
        }
        return m_code;
    }

    public void dump(final Writer writer) throws IOException {
        StringBuffer sb = new StringBuffer();
        String fs = ((FcgClassGenJavaSrc)m_classGen).createDeclaration(m_methodName, m_attrs, m_retType);
        writer.write("  ");
        writer.write(fs);
        writer.write('(');
        for (int i = 0, l = m_parms.size(); i < l; i++) {
            if (i != 0) {
                writer.write(", ");
            }
            FcgVariable fc = (FcgVariable)m_parms.get(i);
            writer.write(m_classGen.fcgType2Name(fc.getType()));
            writer.write(' ');
            writer.write(fc.getName());
        }

        // an abstract method has no body
        if ((m_attrs.getAttrs() & FcgAttrs.ACC_ABSTRACT) != 0) {
            writer.write(");");
            writer.write(FcgClassGeneration.m_eol);
            return;
        }
        if (m_thows == null || m_thows.length == 0) {
            writer.write(") {");
            writer.write(FcgClassGeneration.m_eol);
        } else {
            // With a throws clause, a line break comes before the closing parenthesis, so ")
            // throws A, B {" starts a new line.
            writer.write(FcgClassGeneration.m_eol);
            writer.write(") throws ");
            for (int i = 0; i < m_thows.length; i++) {
                if (0 < i) {
                    writer.write(", ");
                }
                writer.write(m_classGen.fcgType2Name(m_thows[i]));
            }
            writer.write(" {");
            writer.write(FcgClassGeneration.m_eol);
        }
        // The body is the text accumulated by the instruction list, which must be an
        // `FcgInstructionListJavaSrc`.
        writer.write(((FcgInstructionListJavaSrc)m_code).getCode().toString());
        writer.write("  }");
        writer.write(FcgClassGeneration.m_eol);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Method: " + m_methodName);
        return sb.toString();
    }

    @Override
    public FcgType getReturnType() {
        return m_retType;
    }

    @Override
    public FcgType[] getArgumentTypes() {
        int argCount = m_parms.size();
        FcgType[] types = new FcgType[m_parms.size()];
        for (int i=0; i< argCount; i++) {
            FcgVariable v = (FcgVariable)m_parms.get(i);
            types[i] = v.getType();
        }
        return types;
    }

    @Override
    public String[] getArgumentNames() {
        int argCount = m_parms.size();
        String[] names = new String[m_parms.size()];
        for (int i=0; i< argCount; i++) {
            FcgVariable v = (FcgVariable)m_parms.get(i);
            names[i] = v.getName();
        }
        return names;
    }

    @Override
    public String getName() {
        return m_methodName;
    }

    @Override
    public FcgAttrs getAttributes() {
        return m_attrs;
    }

    public FcgVariable addParameter(FcgAttrs attrs, FcgType t, String name) {
        // Parameters are declared through the instruction list, so it is created first if missing;
        // the returned variable is also recorded for `dump` and the argument getters.
        if (m_code == null) {
            getInstructionList();
        }
        FcgVariable v = m_code.defineMethodParam(attrs, t, name);
        m_parms.add(v);
        return v;
    }



}
