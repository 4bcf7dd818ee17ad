package com.ibm.xylem.optimizers;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.LetInstruction;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers shared by the rewriting passes.
 */
public final class OptimizerUtilities {

    /** Prefix of generated names; it is a plain identifier in every back end. */
    public static final String INTERMEDIATE_PREFIX = "__xtmp";

    private static final AtomicInteger s_counter = new AtomicInteger();

    private OptimizerUtilities() {
    }

    /**
     * A fresh variable name, distinct from every earlier one in this run.
     */
    public static String generateIntermediateIdentifier() {
        return INTERMEDIATE_PREFIX + s_counter.incrementAndGet();
    }

    /**
     * Chains the lets around the body: the first let of the list is outermost, each let's body is
     * the next let, and the last let's body is the given body. With cloneLets, shallow clones are
     * chained and the listed lets are left as they were.
     *
     * @return the outermost let, or the body itself when the list is empty
     */
    public static Instruction reconstructLets(Instruction body, List lets, boolean cloneLets) {
        Instruction result = body;
        for (int i = lets.size() - 1; i >= 0; i--) {
            LetInstruction let = (LetInstruction) lets.get(i);
            if (cloneLets) {
                let = (LetInstruction) let.cloneShallow();
            }
            let.setBody(result);
            result = let;
        }
        return result;
    }
}
