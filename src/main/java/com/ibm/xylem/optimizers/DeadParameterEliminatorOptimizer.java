package com.ibm.xylem.optimizers;

import com.ibm.xylem.Program;

/**
 * Removes function parameters no body reads, with the matching arguments of every call (run by
 * the XSLT linker before code generation).
 */
public final class DeadParameterEliminatorOptimizer {

    private DeadParameterEliminatorOptimizer() {
    }

    public static void eliminateDeadParameters(Program program) {
        // pending #9
        throw new UnsupportedOperationException("dead parameter elimination is not available yet (issue #9)");
    }
}
