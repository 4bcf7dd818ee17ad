package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;

import java.io.IOException;

/**
 * Base of the primitive operations with two operands. It holds the operands and gives the
 * generic machinery of Instruction (reduction, printing as (name operand1 operand2), equality
 * ...) access to them; shallow cloning goes through cloneWithoutTypeInformation(Instruction,
 * Instruction).
 */
public abstract class BinaryPrimopInstruction extends Instruction {
    protected Instruction m_operand1;
    protected Instruction m_operand2;

    public BinaryPrimopInstruction() {
    }

    public BinaryPrimopInstruction(Instruction operand1, Instruction operand2) {
        m_operand1 = operand1;
        m_operand2 = operand2;
    }

    /** A new instruction of this kind, with the same settings, over the given operands. */
    public abstract Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2);

    public Instruction getOperand1() {
        return m_operand1;
    }

    public Instruction getOperand2() {
        return m_operand2;
    }

    public Instruction cloneShallow() {
        return cloneWithoutTypeInformation(m_operand1, m_operand2);
    }

    public int getChildInstructionCount() {
        return 2;
    }

    public Instruction getChildInstruction(int index) {
        switch (index) {
            case 0: return m_operand1;
            case 1: return m_operand2;
            default: throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    public void setChildInstruction(int index, Instruction instruction) {
        switch (index) {
            case 0: m_operand1 = instruction; break;
            case 1: m_operand2 = instruction; break;
            default: throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        super.read(helper, bindingEnvironment);
        m_operand1 = helper.readInstruction(bindingEnvironment);
        m_operand2 = helper.readInstruction(bindingEnvironment);
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeInstruction(m_operand1);
        helper.writeInstruction(m_operand2);
    }
}
