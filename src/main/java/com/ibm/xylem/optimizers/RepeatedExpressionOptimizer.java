package com.ibm.xylem.optimizers;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Optimizer;

/**
 * Replaces an expression computed again while an equal, earlier value is still in scope by a
 * reference to that value (run by the XSLT linker before code generation).
 */
public class RepeatedExpressionOptimizer extends Optimizer {

    public RepeatedExpressionOptimizer() {
    }

    protected Instruction optimizeStep(Instruction instruction, Instruction parent, int index) {
        // pending #9
        throw new UnsupportedOperationException("repeated expression elimination is not available yet (issue #9)");
    }
}
