package com.ibm.xylem.codegen;

import java.util.HashSet;

/**
 * Text of the closures (anonymous classes) the source generators emit for lambdas and loops.
 */
public final class ClosureGenerationUtilities {

    private ClosureGenerationUtilities() {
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
