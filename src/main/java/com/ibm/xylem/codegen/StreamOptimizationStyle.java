package com.ibm.xylem.codegen;

/**
 * The value, a stream used exactly once, is appended element by element to the stream being built
 * by its user instead of being built on its own first.
 */
public final class StreamOptimizationStyle extends CodeGenerationOptimizationStyle {

    public static final StreamOptimizationStyle s_streamOptimizationStyle = new StreamOptimizationStyle();

    private StreamOptimizationStyle() {
        super("stream");
    }
}
