package com.ibm.xylem.codegen;

import com.ibm.xylem.Function;

/**
 * The function generated as a method that appends its stream result to a stream passed in.
 */
public class StreamOptimizedFunctionGenerationStyle extends FunctionGenerationStyle {

    public StreamOptimizedFunctionGenerationStyle(Function function) {
        super(function);
    }

    protected String getStyleName() {
        return "stream-optimized";
    }
}
