package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.types.StreamType;

/**
 * A stream binding with a single use whose instruction supports StreamOptimizationStyle: when that
 * use appends it to a stream, the instruction appends its elements straight there and the stream
 * value itself is never built. Any other use generates it conventionally.
 */
public class StreamOptimizedGenerationState extends ConventionalGenerationState {

    protected boolean m_streamed = false;

    public StreamOptimizedGenerationState(IBinding binding, Instruction instruction) {
        super(binding, instruction, 1);
    }

    /** True once the value has been appended to a stream in place. */
    public boolean isStreamed() {
        return m_streamed;
    }

    /**
     * @param streamLength the length of the stream when known, else -1
     */
    public void generateAddToStream(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String streamName, boolean objectless, int streamLength) {
        ((IStreamOptimizationInstruction) m_instruction).generateCodeWithStreamOptimization(helper, streamName, tracker, objectless);
        m_streamed = true;
    }

    public void generateAddToStream(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, int[] paramIDArray, InstructionHandle entryHandle, InstructionListBuilder il, int streamLength) {
        ((IStreamOptimizationInstruction) m_instruction).generateCodeWithStreamOptimization(helper, il, paramIDArray, tracker, entryHandle);
        m_streamed = true;
    }

    public void generateAddToStream(FcgCodeGen codeGen, FcgInstructionList il, CodeGenerationTracker tracker, String streamName, StreamType streamType, boolean objectless) {
        ((IStreamOptimizationInstruction) m_instruction).generateCodeWithStreamOptimization(codeGen, il, streamName, streamType, tracker, objectless);
        m_streamed = true;
    }
}
