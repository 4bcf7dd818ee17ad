package com.ibm.xylem;

/**
 * One use of a binding found by the data-dependency analysis: the instruction
 * using it and the position of the use among that instruction's children.
 */
public class BindingDependencyInfo {
    public Instruction m_parent;
    public int m_index;

    public BindingDependencyInfo(Instruction parent, int index) {
        m_parent = parent;
        m_index = index;
    }

    public Instruction getParent() {
        return m_parent;
    }

    public int getIndex() {
        return m_index;
    }
}
