package com.ibm.xylem.codegen;

/**
 * Styles that still generate the value conventionally and only change how it is later read.
 */
public abstract class ConventionalBasedOptimizationStyle extends CodeGenerationOptimizationStyle {

    protected ConventionalBasedOptimizationStyle(String name) {
        super(name);
    }
}
