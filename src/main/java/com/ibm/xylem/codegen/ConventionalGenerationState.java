package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.Type;

import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;

/**
 * The value of a binding is computed by its instruction the first time it is asked for, kept (in a
 * source variable, a register or an FCG local) and read back on every later request. A one-time
 * binding (used at most once) is generated in place and not kept.
 */
public class ConventionalGenerationState extends GenerationState {

    public Instruction m_instruction;
    protected int m_numDependencies;
    protected boolean m_oneTime = false;
    protected boolean m_generated = false;

    /** DataFlow: the variable holding the value. */
    protected String m_value;
    /** Bytecode: the register holding the value, and its type. */
    protected int m_register = -1;
    protected Type m_bcelType;
    /** FCG: the local holding the value, and its type. */
    protected FcgVariable m_fcgVar;
    public FcgType m_varFcgType;

    /**
     * @param numDependencies the number of uses, or -1 if the binding has no recorded uses
     */
    public ConventionalGenerationState(IBinding binding, Instruction instruction, int numDependencies) {
        super(binding);
        m_instruction = instruction;
        m_numDependencies = numDependencies;
    }

    public int getNumDependencies() {
        return m_numDependencies;
    }

    public void setOneTime() {
        m_oneTime = true;
    }

    public boolean isOneTime() {
        return m_oneTime;
    }

    public boolean isGenerated() {
        return m_generated;
    }

    public Instruction getInstruction() {
        return m_instruction;
    }

    /**
     * Java/C++ source: emits the code of the value on the first call and returns the name of the
     * variable holding it, the same name on later calls.
     */
    public String generate(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, boolean objectLess) {
        if (!m_generated) {
            m_value = m_instruction.generateCodeBasedOnDataFlow(helper, tracker, null, objectLess);
            m_generated = true;
        }
        return m_value;
    }

    /**
     * Bytecode: leaves the value on the operand stack.
     */
    public void generate(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionHandle entryHandle, InstructionListBuilder il) {
        if (m_generated) {
            il.appendLoad(m_bcelType, m_register);
            return;
        }
        m_instruction.generateCode(helper, tracker, null, entryHandle, il);
        if (m_oneTime) {
            return;
        }
        Type type = implementationType(helper, tracker);
        int register = tracker.allocateRegister(type);
        il.appendStore(type, register);
        il.appendLoad(type, register);
        remember(register, type);
    }

    /**
     * Bytecode: stores the value into the given register.
     */
    public void generate(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, int register, InstructionListBuilder il) {
        if (m_generated) {
            il.appendLoad(m_bcelType, m_register);
            il.appendStore(m_bcelType, register);
            return;
        }
        m_instruction.generateCode(helper, tracker, null, null, il);
        Type type = implementationType(helper, tracker);
        il.appendStore(type, register);
        if (!m_oneTime) {
            remember(register, type);
        }
    }

    /**
     * Bytecode: makes sure the value is in a register and returns that register.
     */
    public int generate(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionListBuilder il) {
        if (m_generated) {
            return m_register;
        }
        m_instruction.generateCode(helper, tracker, null, null, il);
        Type type = implementationType(helper, tracker);
        int register = tracker.allocateRegister(type);
        il.appendStore(type, register);
        remember(register, type);
        return register;
    }

    /**
     * FCG: leaves the value on the FCG stack and returns its type.
     */
    public FcgType generate(FcgCodeGen codeGen, CodeGenerationTracker tracker, boolean objectLess, FcgInstructionList il) {
        if (m_generated) {
            return m_fcgVar == null ? il.loadVar(m_value) : il.loadVar(m_fcgVar);
        }
        FcgType type = m_instruction.generateCode(codeGen, tracker, null, objectLess, il);
        if (m_oneTime || type == null || type == FcgType.VOID) {
            return type;
        }
        m_fcgVar = codeGen.appendAssignment(codeGen.generateNewLocalVariableName(), type, tracker, il);
        m_varFcgType = type;
        m_generated = true;
        return il.loadVar(m_fcgVar);
    }

    protected Type implementationType(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker) {
        return tracker.resolveType(m_instruction).getImplementationType(helper);
    }

    protected void remember(int register, Type type) {
        m_register = register;
        m_bcelType = type;
        m_generated = true;
    }

    public String toString() {
        return getClass().getName() + "[" + (m_binding == null ? null : m_binding.getName())
            + (m_generated ? ", generated" : "") + (m_oneTime ? ", one-time" : "") + "]";
    }
}
