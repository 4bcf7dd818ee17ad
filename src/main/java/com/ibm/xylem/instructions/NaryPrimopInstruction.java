package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the operations over any number of parameters (calls, constructors, tuples ...). It
 * holds the parameters, gives the generic machinery of Instruction (reduction, printing as
 * (name p1 ... pn), equality ...) access to them, and type-checks them for its subclasses.
 */
public abstract class NaryPrimopInstruction extends Instruction {
    protected Instruction[] m_parameters;

    public NaryPrimopInstruction() {
        m_parameters = new Instruction[0];
    }

    public NaryPrimopInstruction(Instruction[] parameters) {
        m_parameters = parameters;
    }

    public NaryPrimopInstruction(List parameters) {
        m_parameters = (Instruction[]) parameters.toArray(new Instruction[parameters.size()]);
    }

    /** Type-checks the parameters in order and returns their types. */
    protected Type[] typeCheckChildren(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                                       LinkedList worklist) throws TypeCheckException {
        Type[] types = new Type[m_parameters.length];
        for (int i = 0; i < m_parameters.length; i++) {
            types[i] = m_parameters[i].typeCheck(typeEnvironment, bindingEnvironment, worklist);
        }
        return types;
    }

    public int getChildInstructionCount() {
        return m_parameters.length;
    }

    public Instruction getChildInstruction(int index) {
        return m_parameters[index];
    }

    public void setChildInstruction(int index, Instruction instruction) {
        m_parameters[index] = instruction;
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        super.read(helper, bindingEnvironment);
        m_parameters = new Instruction[helper.readInt()];
        for (int i = 0; i < m_parameters.length; i++) {
            m_parameters[i] = helper.readInstruction(bindingEnvironment);
        }
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeInt(m_parameters.length);
        for (int i = 0; i < m_parameters.length; i++) {
            helper.writeInstruction(m_parameters[i]);
        }
    }
}
