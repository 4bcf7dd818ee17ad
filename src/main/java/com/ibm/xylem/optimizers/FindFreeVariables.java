package com.ibm.xylem.optimizers;

import com.ibm.xylem.IBinding;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.IdentifierInstruction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds the names of the variables an instruction uses but does not bind itself. The walk is by
 * name: an identifier is free unless an enclosing special form inside the walked tree binds its
 * name for the child it sits in (so shadowing is respected). The bindings the root itself
 * introduces for a child (e.g. a loop's parameters and its own name) are not free either.
 */
public final class FindFreeVariables {

    private FindFreeVariables() {
    }

    /**
     * @return the free variable names, in order of first use, as the identifiers carry them
     *         (String or char[]); one entry per distinct name.
     */
    public static Set findFreeVariables(Instruction instruction) {
        Map found = new LinkedHashMap();
        walk(instruction, new HashSet(), found);
        return new LinkedHashSet(found.values());
    }

    private static void walk(Instruction instruction, Set bound, Map found) {
        if (instruction == null) return;
        if (instruction instanceof IdentifierInstruction) {
            Object name = ((IdentifierInstruction) instruction).getVariable();
            String key = key(name);
            if (!bound.contains(key) && !found.containsKey(key)) {
                found.put(key, name);
            }
            return;
        }
        int n = instruction.getChildInstructionCount();
        for (int i = 0; i < n; i++) {
            Set childBound = bound;
            if (instruction instanceof ISpecialForm) {
                IBinding[] bindings = ((ISpecialForm) instruction).getChildInstructionBindings(i);
                if (bindings != null && bindings.length > 0) {
                    childBound = new HashSet(bound);
                    for (int j = 0; j < bindings.length; j++) {
                        if (bindings[j] != null) childBound.add(key(bindings[j].getName()));
                    }
                }
            }
            walk(instruction.getChildInstruction(i), childBound, found);
        }
    }

    /** Names arrive as String or char[]; both compare by their characters. */
    static String key(Object name) {
        if (name instanceof char[]) return new String((char[]) name);
        return String.valueOf(name);
    }

    /** True if the name set (as returned above) holds the given name. */
    public static boolean containsName(Set names, Object name) {
        String k = key(name);
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            if (k.equals(key(i.next()))) return true;
        }
        return false;
    }
}
