package com.ibm.xylem.codegen;

import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;

/**
 * A lazy-stream binding used once, by an element access at a fixed index (m_index). The value is
 * generated conventionally when asked for; the index tells the element access which element alone
 * is needed.
 */
public class LazyStreamFixedIndexGenerationState extends ConventionalGenerationState {

    protected final int m_index;

    public LazyStreamFixedIndexGenerationState(IBinding binding, Instruction instruction, int index) {
        super(binding, instruction, 1);
        m_index = index;
    }

    public int getIndex() {
        return m_index;
    }
}
