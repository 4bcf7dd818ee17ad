package com.ibm.xylem.codegen;

import com.ibm.xylem.Function;
import com.ibm.xylem.Type;

/**
 * The function generated as a method returning its value.
 */
public class ConventionalFunctionGenerationStyle extends FunctionGenerationStyle {

    public ConventionalFunctionGenerationStyle(Function function) {
        super(function);
    }

    /**
     * "R f(params)" returning the value of the body. A memoized function gets the members its
     * callers keep the result and its flag in.
     */
    public void generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper) {
        Type resultType = getResultType();
        CodeGenerationTracker tracker = generateMethodStart(helper, resultType,
                                                            Function.generateFunctionName(helper, m_function.getName()), null);
        if (m_function.getMemoizeResult()) {
            helper.allocateThreadLocalVariable(m_function.getMemoVarName(helper), resultType.getImplementationName(helper));
            helper.allocateThreadLocalVariable(m_function.getMemoCheckVarName(helper), helper.isTargetCPP() ? "bool" : "boolean");
        }
        String value = m_function.getBody().generateCodeBasedOnDataFlow(helper, tracker, null, true);
        generateProfileExitCode(helper, tracker, value, false, resultType, null);
        generateMethodEnd(helper, value);
    }

    protected String getStyleName() {
        return "conventional";
    }
}
