package com.ibm.xylem.codegen;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.StreamType;

/**
 * Facts about values that the generators can know at compile time.
 */
public final class CodeGenerationOptUtils {

    private CodeGenerationOptUtils() {
    }

    /**
     * The number of elements of the stream the instruction yields, when it is fixed at compile
     * time: a stream literal whose elements are all single (non-stream) literals, reached directly
     * or through identifiers bound by lets. -1 otherwise.
     */
    public static int getStreamLength(Instruction instruction, BindingEnvironment bindingEnvironment) {
        Instruction current = instruction;
        int hops = 0;
        while (current instanceof IdentifierInstruction) {
            if (bindingEnvironment == null || ++hops > 10000) return -1;
            IBinding binding = bindingEnvironment.getVariableBinding(((IdentifierInstruction) current).getVariable());
            if (binding == null) return -1;
            LetInstruction let = binding.getLet();
            if (let == null) return -1;
            current = let.getValue();
        }
        if (!(current instanceof StreamInstruction)) {
            return -1;
        }
        int n = current.getChildInstructionCount();
        for (int i = 0; i < n; i++) {
            Instruction element = current.getChildInstruction(i);
            if (!(element instanceof LiteralInstruction)) return -1;
            if (((LiteralInstruction) element).getType() instanceof StreamType) return -1;
        }
        return n;
    }
}
