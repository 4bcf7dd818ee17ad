package com.ibm.xylem.codegen;

import java.util.ArrayList;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;

import com.ibm.xylem.Function;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.types.StreamType;

/**
 * The function generated as a method that appends its stream result to a stream passed in.
 */
public class StreamOptimizedFunctionGenerationStyle extends FunctionGenerationStyle {

    public StreamOptimizedFunctionGenerationStyle(Function function) {
        super(function);
    }

    /**
     * "S f$stream(params, S __s_stream, int __s_size)": appends the body's elements to the stream
     * passed in and returns it; its new size goes back through the member stream_size.
     */
    public void generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper) {
        StreamType streamType = (StreamType) getResultType();
        String stream = "__s";
        CodeGenerationTracker tracker = generateMethodStart(helper, streamType,
                                                            Function.generateFunctionName(helper, m_function.getName()) + "$stream",
                                                            StreamType.generateStreamParameterList(stream, streamType, helper));
        tracker.generateAddToStream(m_function.getBody(), stream, streamType, helper, true);
        StreamType.generateStreamFunctionSuffix(helper, stream, streamType);
        generateProfileExitCode(helper, tracker, null, true, streamType, stream);
        generateMethodEnd(helper, StreamType.generateGetStreamPart(stream, streamType));
    }

    /**
     * Bytecode: "S f$stream(params, S stream, int size)" appends the body's elements to the stream
     * passed in and returns it (maybe grown into a new array); the new size goes back through the
     * member stream_size.
     */
    public void generateCode(BCELCodeGenerationHelper helper) {
        StreamType streamType = (StreamType) getResultType();
        org.apache.bcel.generic.Type type = streamType.getImplementationType(helper);
        ArrayList argumentTypes = new ArrayList();
        InstructionListBuilder il = new InstructionListBuilder(helper, new InstructionList(), helper.m_cgh);
        CodeGenerationTracker tracker = generateMethodStart(helper, argumentTypes);
        int stream = StreamType.generateStreamParameterList("__s", streamType, helper, new ArrayList(), argumentTypes, tracker);
        // no pooled buffer of this method's own to release
        int original = tracker.allocateRegister();
        il.appendNull();
        il.appendAStore(original);
        InstructionHandle entry = il.appendNOP();
        tracker.generateAddToStream(m_function.getBody(), new int[] { stream, stream + 1, original }, il, streamType, helper, entry);
        StreamType.generateStreamFunctionSuffix(helper, stream, streamType, il);
        il.appendALoad(stream);
        il.appendAReturn();
        generateMethodEnd(helper, il, type, Function.generateFunctionName(helper, m_function.getName()) + "$stream", argumentTypes);
    }

    /**
     * The FCG target makes no stream-optimized form of a function: its calls use the conventional method
     * (CodeGenerationTracker.setStreamInADTOptimization, FunctionCallInstruction).
     */
    public void generateCode(com.ibm.xylem.codegen.fcg.iface.FcgCodeGen codeGen) {
        throw new UnsupportedOperationException("no stream-optimized FCG form of " + m_function.getName());
    }

    protected String getStyleName() {
        return "stream-optimized";
    }
}
