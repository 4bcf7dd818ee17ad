package com.ibm.xylem;

import com.ibm.xylem.instructions.LetInstruction;

/**
 * Something that can be bound to a name: a variable, a let, a loop label.
 */
public interface IBinding extends Comparable {
    Object getName();

    void setName(Object name);

    Type getBindingType();

    /**
     * @return the let that introduces this binding, or null if it is not a let
     */
    LetInstruction getLet();

    /**
     * @return the special form that binds this name, or null
     */
    ISpecialForm getOrigin();

    Object getInterpreterStoredValue();

    /**
     * @return the value stored before
     */
    Object setInterpreterStoredValue(Object value);
}
