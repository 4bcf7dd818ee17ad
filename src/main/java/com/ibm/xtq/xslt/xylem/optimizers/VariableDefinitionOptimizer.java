package com.ibm.xtq.xslt.xylem.optimizers;

import com.ibm.xylem.Function;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;

/**
 * Variable definitions (values of the named type FTD) are turned into SAX events by the
 * stylesheet's function FTDCoerce.
 */
public class VariableDefinitionOptimizer {

    /** the stylesheet function that turns an FTD value into SAX events */
    private static final String COERCE_FUNCTION = "FTDCoerce";

    /**
     * @return the qualified name of the generated method of the FTDCoerce function
     */
    public static String getCoerceJavaFunctionName(DataFlowCodeGenerationHelper helper) {
        return helper.getClassName() + "." + Function.generateFunctionName(helper, COERCE_FUNCTION);
    }
}
