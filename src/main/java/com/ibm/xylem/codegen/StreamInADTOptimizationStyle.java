package com.ibm.xylem.codegen;

/**
 * The value is a data-type object whose only stream-typed member is appended straight to the
 * stream being built by its user; the object itself may then not be built at all ("objectless").
 */
public final class StreamInADTOptimizationStyle extends CodeGenerationOptimizationStyle {

    public static final StreamInADTOptimizationStyle s_streamInADTOptimizationStyle = new StreamInADTOptimizationStyle();

    private StreamInADTOptimizationStyle() {
        super("stream-in-adt");
    }
}
