package com.ibm.xylem.codegen;

/**
 * A way of generating a value other than computing it whole into a variable. Instructions are asked
 * whether they support a style (Instruction.supportsCodeGenerationOptimization); each style is a
 * singleton, so styles compare by identity.
 */
public abstract class CodeGenerationOptimizationStyle {

    private final String m_name;

    protected CodeGenerationOptimizationStyle(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public String toString() {
        return m_name;
    }
}
