package com.ibm.xylem;

import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;

/**
 * The result of instantiating a function for a call: the function to call
 * (a specialization of a polymorphic one, possibly) and the type of the call.
 */
public class FunctionInstantiation {
    public Function m_function;
    public Type m_returnType;

    public FunctionInstantiation(Function function, Type returnType) {
        m_function = function;
        m_returnType = returnType;
    }

    /**
     * Appends the declarations of the parameters of generated code and makes
     * the tracker refer to them for the bindings.
     */
    public static void generateParamSpecs(DataFlowCodeGenerationHelper helper, StringBuffer out,
            CodeGenerationTracker tracker, Type[] types, Binding[] parameters) {
        for (int i = 0; i < parameters.length; i++) {
            if (i > 0) {
                out.append(", ");
            }
            String name = Binding.generateVariableName(parameters[i], helper);
            Type t = types[i];
            Type resolved = t.resolveType(tracker.m_typeEnvironment);
            (resolved == null ? t : resolved).generateParamSpec(out, helper, name, tracker.getCurrentModule());
            tracker.registerExtantBinding(parameters[i], name);
        }
    }
}
