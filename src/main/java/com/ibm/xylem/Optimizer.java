package com.ibm.xylem;

/**
 * A rewriter of instruction trees. optimize visits the tree top-down: each
 * node is given to optimizeStep, whose result replaces the node; the children
 * of the result are visited next. A null result keeps the node and skips its
 * children.
 */
public class Optimizer {
    public Optimizer() {
    }

    public Instruction optimize(Instruction instruction) {
        return visit(instruction, null, -1);
    }

    protected Instruction visit(Instruction instruction, Instruction parent, int index) {
        if (instruction == null) {
            return null;
        }
        Instruction result = optimizeStep(instruction, parent, index);
        if (result == null) {
            return instruction;
        }
        int count = result.getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = result.getChildInstruction(i);
            if (child != null) {
                Instruction newChild = visit(child, result, i);
                if (newChild != child) {
                    result.setChildInstruction(i, newChild);
                }
            }
        }
        return result;
    }

    /**
     * @return the instruction to put in place of the given one, or null to
     *         keep it and not visit its children
     */
    protected Instruction optimizeStep(Instruction instruction, Instruction parent, int index) {
        return instruction;
    }

    /**
     * Optimizes the body of every function of the module.
     */
    public void optimize(Module module) {
        for (java.util.Iterator it = module.getFunctions().iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            if (f.getBody() != null) {
                f.setBody(optimize(f.getBody()));
            }
        }
    }
}
