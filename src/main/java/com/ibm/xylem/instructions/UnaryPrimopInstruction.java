package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;

import java.io.IOException;

/**
 * Base of the primitive operations with one operand. It holds the operand and gives the generic
 * machinery of Instruction (reduction of the children to basic instructions, printing as
 * (name operand), equality, free bindings ...) access to it; shallow cloning goes through the
 * subclass's cloneWithoutTypeInformation(Instruction).
 */
public abstract class UnaryPrimopInstruction extends Instruction {
    protected Instruction m_operand;

    public UnaryPrimopInstruction() {
    }

    public UnaryPrimopInstruction(Instruction operand) {
        m_operand = operand;
    }

    /** A new instruction of this kind, with the same settings, over the given operand. */
    public abstract Instruction cloneWithoutTypeInformation(Instruction operand);

    public Instruction getOperand() {
        return m_operand;
    }

    public Instruction cloneShallow() {
        return cloneWithoutTypeInformation(m_operand);
    }

    public int getChildInstructionCount() {
        return 1;
    }

    public Instruction getChildInstruction(int index) {
        if (index != 0) throw new IndexOutOfBoundsException(String.valueOf(index));
        return m_operand;
    }

    public void setChildInstruction(int index, Instruction instruction) {
        if (index != 0) throw new IndexOutOfBoundsException(String.valueOf(index));
        m_operand = instruction;
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        super.read(helper, bindingEnvironment);
        m_operand = helper.readInstruction(bindingEnvironment);
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeInstruction(m_operand);
    }
}
