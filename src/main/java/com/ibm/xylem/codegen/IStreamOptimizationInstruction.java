package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.types.StreamType;

/**
 * An instruction that can append its stream value straight to a stream being built
 * (StreamOptimizationStyle), in each of the three back ends.
 */
public interface IStreamOptimizationInstruction {

    /** Appends the elements to the stream variable streamName. */
    void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String streamName, CodeGenerationTracker tracker, boolean objectless);

    /** Appends the elements to the stream held in the registers paramIDArray. */
    void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder il, int[] paramIDArray, CodeGenerationTracker tracker, InstructionHandle entryHandle);

    void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList il, String streamName, StreamType streamType, CodeGenerationTracker tracker, boolean objectless);
}
