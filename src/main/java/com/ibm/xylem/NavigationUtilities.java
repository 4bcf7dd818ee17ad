package com.ibm.xylem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ibm.xylem.instructions.LetInstruction;

/**
 * Helpers for walking reduced code.
 */
public class NavigationUtilities {
    private NavigationUtilities() {
    }

    /**
     * @return the bindings the reduced expression depends on: its free
     *         bindings and, through the lets among them, the bindings their
     *         values depend on
     */
    public static Set resolveFreeBindingsForReducedExpression(Instruction expression, Instruction context,
            BindingEnvironment bindingEnvironment) {
        Set result = new HashSet();
        List work = new ArrayList();
        Set first = new HashSet();
        expression.accumulateFreeBindings(first, bindingEnvironment);
        work.addAll(first);
        while (!work.isEmpty()) {
            IBinding b = (IBinding) work.remove(work.size() - 1);
            if (b == null || !result.add(b)) {
                continue;
            }
            LetInstruction let = b.getLet();
            if (let != null && let.getValue() != null) {
                Set more = new HashSet();
                let.getValue().accumulateFreeBindings(more, bindingEnvironment);
                work.addAll(more);
            }
        }
        return result;
    }
}
