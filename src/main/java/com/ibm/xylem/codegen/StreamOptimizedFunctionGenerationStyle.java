package com.ibm.xylem.codegen;

import com.ibm.xylem.Function;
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

    protected String getStyleName() {
        return "stream-optimized";
    }
}
