package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.Binding;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

/**
 * An instruction producing a data-type object whose stream member can be appended straight to a
 * stream being built (StreamInADTOptimizationStyle).
 */
public interface IStreamInADTOptimizationInstruction {

    /** True if the object itself need not be built at all. */
    boolean canGenerateObjectless(TypeEnvironment typeEnvironment);

    String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String streamName, Binding member, CodeGenerationTracker tracker, boolean canGenerateObjectless, boolean objectless);

    FcgType generateCode(FcgCodeGen codeGen, FcgInstructionList il, String streamName, Binding member, CodeGenerationTracker tracker, boolean canGenerateObjectless, boolean objectless);

    void generateCode(BCELCodeGenerationHelper helper, int[] paramIDArray, Binding member, CodeGenerationTracker tracker, boolean canGenerateObjectless, InstructionHandle entryHandle, InstructionListBuilder il);
}
