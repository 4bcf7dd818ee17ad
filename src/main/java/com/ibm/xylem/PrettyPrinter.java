package com.ibm.xylem;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Prints the S-expression text form of instructions. A form opens on a new
 * line indented by its level; tokens and identifiers follow on the same line,
 * separated by a space.
 */
public class PrettyPrinter {
    protected Writer m_out;
    protected String m_indentUnit = "  ";

    public PrettyPrinter() {
        this(new StringWriter());
    }

    public PrettyPrinter(Writer out) {
        m_out = out;
    }

    protected void write(String s) {
        try {
            m_out.write(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void print(String s) {
        write(s);
    }

    public void println(String s) {
        write(s);
        write("\n");
    }

    public void newline() {
        write("\n");
    }

    /**
     * Writes the indentation of the given level.
     */
    public void indent(int level) {
        for (int i = 0; i < level; i++) {
            write(m_indentUnit);
        }
    }

    /**
     * Opens a form: newline, indentation, "(" and the name.
     */
    public void printFormOpen(String name, int indent) {
        newline();
        indent(indent);
        write("(");
        write(name);
    }

    /**
     * Opens a form whose head is an identifier.
     */
    public void printFormOpenIdentifier(Object name, int indent) {
        printFormOpen(identifierText(name), indent);
    }

    /**
     * As printFormOpen; for forms whose children go on their own lines.
     */
    public void printlnFormOpen(String name, int indent) {
        printFormOpen(name, indent);
    }

    public void printFormClose(int indent) {
        write(")");
    }

    public void printToken(String token, int indent) {
        write(" ");
        write(token);
    }

    public void printIdentifier(Object name, int indent) {
        printToken(identifierText(name), indent);
    }

    public void printIdentifier(String name, int indent) {
        printToken(name, indent);
    }

    protected static String identifierText(Object name) {
        return String.valueOf(BindingEnvironment.key(name));
    }

    public void flush() {
        try {
            m_out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the text printed so far, when printing to a string
     */
    public String toString() {
        return m_out instanceof StringWriter ? m_out.toString() : super.toString();
    }
}
