package com.ibm.xylem.codegen;

import java.util.HashSet;

/**
 * Text of the closures (anonymous classes) the source generators emit for lambdas and loops.
 */
public final class ClosureGenerationUtilities {

    private ClosureGenerationUtilities() {
    }

    /**
     * Ends the closure class expression the caller opened with "new className() { ...". In Java
     * the anonymous class reads the free bindings' (effectively final) locals directly, so only the
     * class body is closed.
     *
     * @param className     the closure class
     * @param freeBindings  the IBindings the closure body reads from the enclosing scope
     * @param isStatement   true if the closure expression ends a statement (";" follows)
     */
    public static void generateClosureInitSuffix(String className, HashSet freeBindings, CodeGenerationTracker tracker,
                                                 DataFlowCodeGenerationHelper helper, boolean isStatement) {
        if (helper.isTargetCPP()) {
            // pending #6
            throw new UnsupportedOperationException("closures in C++ source are not available yet (issue #6)");
        }
        helper.append(isStatement ? "};\n" : "}");
    }
}
