/*
 * Holds one field declaration of a generated Java source class and writes it as a line of text.
 * `dump` writes a two-space indent, the attribute keywords, the type name and the field name, then
 * either a semicolon or the text set with `setCode`, then the class's end-of-line string.
 */
package com.ibm.xylem.codegen.fcg.javasrc;

import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgField;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.IOException;
import java.io.Writer;

public class FcgFieldJavaSrc
        implements FcgField {

    protected final String m_fname;
    protected final FcgType m_type;
    protected final FcgAttrs m_attrs;
    protected StringBuffer m_code;
    protected final FcgClassGeneration m_classGen;

    protected FcgFieldJavaSrc(final FcgClassGenJavaSrc classGen,
                              final FcgAttrs attrs,
                              final FcgType type,
                              final String fname) {
        m_classGen = classGen;
        m_attrs = attrs;
        m_fname = fname;
        m_type = type;
    }

    @Override
    public void setCode(final Object code) {
        // The code object must be a StringBuffer, or the cast fails.
        m_code = (StringBuffer)code;
    }

    @Override
    public void dump(final Object varArgs) throws IOException {
        // The dump argument must be a Writer.
        final Writer writer = (Writer)varArgs;
        writer.write("  ");
        writer.write(((FcgClassGenJavaSrc)m_classGen).createAttrDeclaration(m_attrs));
        writer.write(m_classGen.fcgType2Name(m_type));
        writer.write(' ');
        writer.write(m_fname);
		// The semicolon is written only when no code is attached, so attached text must supply its
		// own terminator.
		if (m_code == null) {
			writer.write(';');
		} else {
			writer.write(m_code.toString());
		}
        writer.write(FcgClassGeneration.m_eol);
    }

    @Override
    public String getName() {
        return m_fname;
    }

    @Override
    public FcgAttrs getAttrs() {
        return m_attrs;
    }

    @Override
    public FcgType getType() {
        return m_type;
    }

    @Override
    public Object getCode() {
        return m_code;
    }

}
