package com.ibm.xylem.codegen;

import com.ibm.xylem.Function;

/**
 * The function generated as a method returning its value.
 */
public class ConventionalFunctionGenerationStyle extends FunctionGenerationStyle {

    public ConventionalFunctionGenerationStyle(Function function) {
        super(function);
    }

    protected String getStyleName() {
        return "conventional";
    }
}
