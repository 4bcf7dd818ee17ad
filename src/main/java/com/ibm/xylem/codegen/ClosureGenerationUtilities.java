package com.ibm.xylem.codegen;

import java.util.HashSet;
import java.util.Iterator;

import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;

/**
 * Text of the closures (anonymous classes) the source generators emit for lambdas and loops.
 */
public final class ClosureGenerationUtilities {

    private ClosureGenerationUtilities() {
    }

    /**
     * Before a closure class is opened: copies the value of each free binding of the body into a
     * final local, and returns a branch of the tracker in which the bindings read those copies (a
     * Java anonymous class may only read final locals).
     *
     * @return the tracker to generate the closure body with
     */
    public static CodeGenerationTracker generateFinalCopies(Instruction body, CodeGenerationTracker tracker,
                                                            DataFlowCodeGenerationHelper helper) {
        HashSet free = new HashSet();
        body.accumulateNonLiteralFreeBindings(free, tracker.m_bindingEnvironment);
        CodeGenerationTracker sub = tracker.cloneBranch();
        for (Iterator it = free.iterator(); it.hasNext();) {
            IBinding binding = (IBinding) it.next();
            String value = tracker.generateConventionally(binding, helper, false);
            String copy = helper.generateNewLocalVariableName();
            Type type = binding.getBindingType().resolveType(tracker.m_typeEnvironment);
            helper.append(helper.m_finalKeyword + " " + type.getImplementationName(helper) + " " + copy + " = " + value + ";\n");
            sub.registerExtantBinding(binding, copy);
        }
        return sub;
    }

    /**
     * Ends the closure class expression the caller opened with "new className() { ...". The
     * anonymous class reads the free bindings' (effectively final) locals directly, so only the
     * class body is closed (the C++ text has the same shape).
     *
     * @param className     the closure class
     * @param freeBindings  the IBindings the closure body reads from the enclosing scope
     * @param isStatement   true if the closure expression ends a statement (";" follows)
     */
    public static void generateClosureInitSuffix(String className, HashSet freeBindings, CodeGenerationTracker tracker,
                                                 DataFlowCodeGenerationHelper helper, boolean isStatement) {
        helper.append(isStatement ? "};\n" : "}");
    }
}
