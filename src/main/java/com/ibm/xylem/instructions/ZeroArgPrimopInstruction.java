package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/**
 * Base of the primitive operations without operands, such as a constant taken from a library.
 * Such an instruction is already in reduced form and prints as (name).
 */
public abstract class ZeroArgPrimopInstruction extends Instruction {

    public ZeroArgPrimopInstruction() {
    }

    public Instruction cloneShallow() {
        return cloneWithoutTypeInformation();
    }
}
