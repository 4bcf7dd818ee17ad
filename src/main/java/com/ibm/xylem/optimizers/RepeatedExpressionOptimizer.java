package com.ibm.xylem.optimizers;

import java.util.HashSet;
import java.util.Set;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IImperativeInstruction;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Optimizer;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;

/**
 * Replaces an expression computed again while an equal, earlier value is still in scope by a
 * reference to that value (run by the XSLT linker before code generation). The earlier value is
 * a let of the chain of lets the later one is in; a value with an effect (an imperative
 * instruction in it) is computed each time, and the scan stops at a let that rebinds a name the
 * value reads.
 */
public class RepeatedExpressionOptimizer extends Optimizer {

    public RepeatedExpressionOptimizer() {
    }

    protected Instruction optimizeStep(Instruction instruction, Instruction parent, int index) {
        if (!(instruction instanceof LetInstruction)) {
            return instruction;
        }
        LetInstruction let = (LetInstruction) instruction;
        Instruction value = let.getValue();
        if (value instanceof LiteralInstruction || value instanceof IdentifierInstruction || hasEffect(value)) {
            return instruction;
        }
        Set read = new HashSet();
        namesRead(value, read);
        for (Instruction body = let.getBody(); body instanceof LetInstruction; body = ((LetInstruction) body).getBody()) {
            LetInstruction later = (LetInstruction) body;
            if (value.equals(later.getValue())) {
                later.setValue(new IdentifierInstruction(let.getName()));
            }
            if (read.contains(BindingEnvironment.key(later.getName())) || BindingEnvironment.key(later.getName()).equals(BindingEnvironment.key(let.getName()))) {
                break;
            }
        }
        return instruction;
    }

    private static boolean hasEffect(Instruction instruction) {
        if (instruction instanceof IImperativeInstruction) {
            return true;
        }
        for (int i = 0; i < instruction.getChildInstructionCount(); i++) {
            Instruction child = instruction.getChildInstruction(i);
            if (child != null && hasEffect(child)) {
                return true;
            }
        }
        return false;
    }

    private static void namesRead(Instruction instruction, Set names) {
        if (instruction instanceof IdentifierInstruction) {
            names.add(BindingEnvironment.key(((IdentifierInstruction) instruction).getVariable()));
        }
        for (int i = 0; i < instruction.getChildInstructionCount(); i++) {
            Instruction child = instruction.getChildInstruction(i);
            if (child != null) {
                namesRead(child, names);
            }
        }
    }
}
