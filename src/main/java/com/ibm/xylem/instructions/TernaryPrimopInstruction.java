/*
 * Keeps three operands as children 0, 1 and 2 in that order. getChildInstruction and
 * setChildInstruction map those indices onto the operand fields, and any other index throws. read
 * and write handle the operands in the same order, after the base data, so an instruction
 * round-trips through an object file. cloneShallow hands the existing operands to the subclass's
 * cloneWithoutTypeInformation.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;

import java.io.IOException;

/**
 * Base of the primitive operations with three operands. It holds the operands and gives the
 * generic machinery of Instruction (reduction, printing, equality ...) access to them; shallow
 * cloning goes through cloneWithoutTypeInformation(Instruction, Instruction, Instruction).
 */
public abstract class TernaryPrimopInstruction extends Instruction {
    protected Instruction m_operand1;
    protected Instruction m_operand2;
    protected Instruction m_operand3;

    /**
     * The operands stay null until they are set through setChildInstruction or read.
     */
    public TernaryPrimopInstruction() {
    }

    public TernaryPrimopInstruction(Instruction operand1, Instruction operand2, Instruction operand3) {
        m_operand1 = operand1;
        m_operand2 = operand2;
        m_operand3 = operand3;
    }

    /** A new instruction of this kind, with the same settings, over the given operands. */
    public abstract Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2, Instruction operand3);

    public Instruction getOperand1() {
        return m_operand1;
    }

    public Instruction getOperand2() {
        return m_operand2;
    }

    public Instruction getOperand3() {
        return m_operand3;
    }

    /**
     * The copy shares the same operand instructions rather than cloning them; the subclass's
     * three-operand method supplies its own settings.
     */
    public Instruction cloneShallow() {
        return cloneWithoutTypeInformation(m_operand1, m_operand2, m_operand3);
    }

    public int getChildInstructionCount() {
        return 3;
    }

    public Instruction getChildInstruction(int index) {
        switch (index) {
            case 0: return m_operand1;
            case 1: return m_operand2;
            case 2: return m_operand3;
            // Indices outside 0 to 2 throw, with the index as the message; for example, 3 gives
            // "3".
            default: throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    public void setChildInstruction(int index, Instruction instruction) {
        switch (index) {
            case 0: m_operand1 = instruction; break;
            case 1: m_operand2 = instruction; break;
            case 2: m_operand3 = instruction; break;
            default: throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        super.read(helper, bindingEnvironment);
        // The reading order must mirror write: operand 1, then 2, then 3, all in the same binding
        // environment.
        m_operand1 = helper.readInstruction(bindingEnvironment);
        m_operand2 = helper.readInstruction(bindingEnvironment);
        m_operand3 = helper.readInstruction(bindingEnvironment);
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        // The operands are written in child order, which is the order read expects.
        helper.writeInstruction(m_operand1);
        helper.writeInstruction(m_operand2);
        helper.writeInstruction(m_operand3);
    }
}
