package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.Binding;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

/**
 * A data-type binding all of whose uses are matches, exactly one stream-typed member (m_member)
 * being extracted: the member is appended straight to the stream built by the user. If the
 * instruction can do without the object ("objectless"), the object is never built.
 */
public class StreamInADTOptimizedGenerationState extends ConventionalGenerationState {

    public Binding m_member;
    protected boolean m_objectless = false;

    public StreamInADTOptimizedGenerationState(IBinding binding, Instruction instruction, Binding member) {
        super(binding, instruction, -1);
        m_member = member;
    }

    public Binding getMember() {
        return m_member;
    }

    /** True if the object was generated without being built (only its stream member exists). */
    public boolean isObjectless() {
        return m_objectless;
    }

    protected boolean canGenerateObjectless(CodeGenerationTracker tracker) {
        return ((IStreamInADTOptimizationInstruction) m_instruction).canGenerateObjectless(tracker.m_typeEnvironment);
    }

    /**
     * Appends the member to streamName and returns the variable holding the object (which later
     * uses read, unless objectless).
     */
    public String generateAddToStreamInADT(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String streamName, boolean objectless) {
        boolean canObjectless = canGenerateObjectless(tracker);
        m_value = ((IStreamInADTOptimizationInstruction) m_instruction).generateCodeBasedOnDataFlow(helper, streamName, m_member, tracker, canObjectless, objectless);
        m_objectless = canObjectless && objectless;
        m_generated = true;
        return m_value;
    }

    public void generateAddToStreamInADT(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, int[] paramIDArray, InstructionHandle entryHandle, InstructionListBuilder il) {
        boolean canObjectless = canGenerateObjectless(tracker);
        ((IStreamInADTOptimizationInstruction) m_instruction).generateCode(helper, paramIDArray, m_member, tracker, canObjectless, entryHandle, il);
        m_objectless = canObjectless;
    }

    public FcgType generateAddToStreamInADT(FcgCodeGen codeGen, FcgInstructionList il, CodeGenerationTracker tracker, String streamName, boolean objectless) {
        boolean canObjectless = canGenerateObjectless(tracker);
        FcgType type = ((IStreamInADTOptimizationInstruction) m_instruction).generateCode(codeGen, il, streamName, m_member, tracker, canObjectless, objectless);
        m_objectless = canObjectless && objectless;
        m_varFcgType = type;
        return type;
    }
}
