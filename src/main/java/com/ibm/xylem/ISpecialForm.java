package com.ibm.xylem;

/**
 * An instruction that binds names for (some of) its children or controls
 * which of its children run.
 */
public interface ISpecialForm {
    Binding[] NO_BINDINGS = new Binding[0];

    /**
     * @return true if the child is a body evaluated under the form's control
     */
    boolean isChildInstructionBody(int index);

    /**
     * @return the bindings visible in the given child
     */
    IBinding[] getChildInstructionBindings(int index);

    /**
     * @return true if the value of the child is the value of the form
     */
    boolean isChildInstructionInTailPosition(int index);
}
