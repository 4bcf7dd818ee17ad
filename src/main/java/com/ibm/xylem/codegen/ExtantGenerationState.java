package com.ibm.xylem.codegen;

import org.apache.bcel.generic.Type;

import com.ibm.xylem.IBinding;

/**
 * A binding whose value already exists: a source/FCG variable of a known name, or a register.
 * Nothing is generated for it; every request reads the value.
 */
public class ExtantGenerationState extends ConventionalGenerationState {

    public ExtantGenerationState(IBinding binding, String value) {
        super(binding, null, -1);
        m_value = value;
        m_generated = true;
    }

    public ExtantGenerationState(IBinding binding, int register, Type type) {
        super(binding, null, -1);
        m_register = register;
        m_bcelType = type;
        m_generated = true;
    }

    public String getValue() {
        return m_value;
    }

    public int getRegister() {
        return m_register;
    }

    public Type getBCELType() {
        return m_bcelType;
    }
}
