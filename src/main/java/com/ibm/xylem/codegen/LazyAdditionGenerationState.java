package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.Type;

import com.ibm.xylem.Binding;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

/**
 * A binding whose code was prepared ahead (e.g. a field read out of a data-type object) but is
 * emitted only when the binding is first used: a declaration text, an instruction list to copy,
 * or an FCG list to append.
 */
public class LazyAdditionGenerationState extends ConventionalGenerationState {

    protected String m_declaration;
    protected InstructionList m_pendingList;
    protected FcgInstructionList m_pendingFcgList;

    /**
     * @param name        the variable the declaration declares
     * @param declaration the statement declaring and assigning it
     */
    public LazyAdditionGenerationState(Binding binding, String name, String declaration) {
        super(binding, null, -1);
        m_value = name;
        m_declaration = declaration;
    }

    /**
     * @param il   code leaving the value on the operand stack
     * @param type the type of the value
     */
    public LazyAdditionGenerationState(Binding binding, InstructionList il, Type type) {
        super(binding, null, -1);
        m_pendingList = il;
        m_bcelType = type;
    }

    /**
     * @param il code leaving the value on the FCG stack
     */
    public LazyAdditionGenerationState(Binding binding, FcgType type, FcgInstructionList il) {
        super(binding, null, -1);
        m_varFcgType = type;
        m_pendingFcgList = il;
    }

    public String generate(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, boolean objectLess) {
        if (!m_generated) {
            helper.append(m_declaration);
            m_generated = true;
        }
        return m_value;
    }

    public void generate(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionHandle entryHandle, InstructionListBuilder il) {
        int register = generate(helper, tracker, il);
        il.appendLoad(m_bcelType, register);
    }

    public void generate(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, int register, InstructionListBuilder il) {
        il.appendLoad(m_bcelType, generate(helper, tracker, il));
        il.appendStore(m_bcelType, register);
    }

    public int generate(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionListBuilder il) {
        if (!m_generated) {
            il.getInstructionList().append(m_pendingList.copy());
            int register = tracker.allocateRegister(m_bcelType);
            il.appendStore(m_bcelType, register);
            remember(register, m_bcelType);
        }
        return m_register;
    }

    public FcgType generate(FcgCodeGen codeGen, CodeGenerationTracker tracker, boolean objectLess, FcgInstructionList il) {
        if (!m_generated) {
            il.append(m_pendingFcgList);
            m_fcgVar = codeGen.appendAssignment(codeGen.generateNewLocalVariableName(), m_varFcgType, tracker, il);
            m_generated = true;
        }
        return il.loadVar(m_fcgVar);
    }
}
