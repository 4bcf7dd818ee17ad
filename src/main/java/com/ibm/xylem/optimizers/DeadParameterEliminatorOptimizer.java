package com.ibm.xylem.optimizers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Optimizer;
import com.ibm.xylem.Program;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;

/**
 * Removes function parameters no body reads, with the matching arguments of every call (run by
 * the XSLT linker on the reduced program before code generation). Exported and forced functions,
 * functions named other than in a call, and calls whose argument is more than a literal or an
 * identifier (it could have an effect) keep their parameters.
 */
public final class DeadParameterEliminatorOptimizer {

    private DeadParameterEliminatorOptimizer() {
    }

    public static void eliminateDeadParameters(Program program) {
        Set kept = new HashSet(program.getExportedFunctions());
        kept.addAll(program.getForcedFunctions());
        List functions = new ArrayList(program.getFunctions());
        final Set names = new HashSet();
        for (Iterator it = functions.iterator(); it.hasNext();) {
            names.add(((Function) it.next()).getName());
        }
        // what the calls and the other uses of the functions show
        final Set namedOtherwise = new HashSet();
        final Set effectfulCalls = new HashSet();
        Optimizer survey = new Optimizer() {
            protected Instruction optimizeStep(Instruction instruction, Instruction parent, int index) {
                if (instruction instanceof IdentifierInstruction && names.contains(((IdentifierInstruction) instruction).getVariable())) {
                    namedOtherwise.add(((IdentifierInstruction) instruction).getVariable());
                } else if (instruction instanceof FunctionCallInstruction) {
                    Instruction[] arguments = ((FunctionCallInstruction) instruction).getParameters();
                    for (int i = 0; i < arguments.length; i++) {
                        if (!(arguments[i] instanceof IdentifierInstruction || arguments[i] instanceof LiteralInstruction)) {
                            effectfulCalls.add(((FunctionCallInstruction) instruction).getFunction());
                        }
                    }
                }
                return instruction;
            }
        };
        visitBodies(functions, survey);

        // the parameters of each function that stay, by function name
        final Map keep = new HashMap();
        for (Iterator it = functions.iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            Binding[] parameters = f.m_parameters;
            if (kept.contains(f) || parameters == null || parameters.length == 0 || namedOtherwise.contains(f.getName())
                    || effectfulCalls.contains(f.getName())) {
                continue;
            }
            Set read = new HashSet();
            f.getBody().accumulateFreeBindings(read, f.getBindingEnvironment());
            boolean[] stays = new boolean[parameters.length];
            List left = new ArrayList();
            for (int i = 0; i < parameters.length; i++) {
                stays[i] = read.contains(parameters[i]);
                if (stays[i]) {
                    left.add(parameters[i]);
                }
            }
            if (left.size() < parameters.length) {
                f.m_parameters = (Binding[]) left.toArray(new Binding[left.size()]);
                keep.put(f.getName(), stays);
            }
        }
        if (keep.isEmpty()) {
            return;
        }

        Optimizer calls = new Optimizer() {
            protected Instruction optimizeStep(Instruction instruction, Instruction parent, int index) {
                if (!(instruction instanceof FunctionCallInstruction)) {
                    return instruction;
                }
                FunctionCallInstruction call = (FunctionCallInstruction) instruction;
                boolean[] stays = (boolean[]) keep.get(call.getFunction());
                if (stays == null) {
                    return instruction;
                }
                Instruction[] arguments = call.getParameters();
                List left = new ArrayList();
                for (int i = 0; i < arguments.length; i++) {
                    if (stays[i]) {
                        left.add(arguments[i]);
                    }
                }
                Instruction[] remaining = (Instruction[]) left.toArray(new Instruction[left.size()]);
                if (call instanceof ModuleFunctionCallInstruction) {
                    ModuleFunctionCallInstruction m = (ModuleFunctionCallInstruction) call;
                    return new ModuleFunctionCallInstruction(m.getModuleName(), m.getLocalName(), remaining);
                }
                return new FunctionCallInstruction(call.getFunction(), remaining);
            }
        };
        visitBodies(functions, calls);
        program.clearTypeInformation();
        program.typeCheckReduced();
    }

    private static void visitBodies(List functions, Optimizer optimizer) {
        for (Iterator it = functions.iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            if (f.getBody() != null) {
                f.setBody(optimizer.optimize(f.getBody()));
            }
        }
    }
}
