package com.ibm.xylem.codegen;

import com.ibm.xylem.IBinding;

/**
 * How far the value of one binding has been generated in one branch of a function. A branch
 * (CodeGenerationTracker.cloneBranch) works on clones, so generating a value inside one branch
 * leaves the state seen by the others unchanged.
 */
public abstract class GenerationState implements Cloneable {

    public IBinding m_binding;

    protected GenerationState(IBinding binding) {
        m_binding = binding;
    }

    public IBinding getBinding() {
        return m_binding;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
