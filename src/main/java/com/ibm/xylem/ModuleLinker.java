package com.ibm.xylem;

import java.util.ArrayList;
import java.util.Iterator;

import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.types.AbstractDataType;

/**
 * Links the modules of a program into the program itself.
 */
public class ModuleLinker {
    private ModuleLinker() {
    }

    /**
     * Moves the functions and data types of every module of the program into
     * the program. Function f of module m becomes "m$f", and the calls of m's
     * functions within m are renamed to match. Type information is kept: the
     * functions are then looked up in the program.
     */
    public static void flattenModules(Program program) {
        for (Iterator mi = new ArrayList(program.getModules()).iterator(); mi.hasNext();) {
            final Module module = (Module) mi.next();
            final String prefix = module.getName();
            for (Iterator ti = module.getCompoundTypes().iterator(); ti.hasNext();) {
                Object t = ti.next();
                if (t instanceof AbstractDataType) {
                    program.addAbstractDataType((AbstractDataType) t);
                }
            }
            program.m_typeLambdas.putAll(module.m_typeLambdas);
            Optimizer renamer = new Optimizer() {
                protected Instruction optimizeStep(Instruction instruction, Instruction parent, int index) {
                    if (instruction instanceof FunctionCallInstruction) {
                        FunctionCallInstruction call = (FunctionCallInstruction) instruction;
                        String name = call.getFunction();
                        if (name != null && module.m_functions.containsKey(name)) {
                            call.setFunction(ModuleImportDirective.translateFunctionName(name, prefix));
                        }
                    }
                    return instruction;
                }
            };
            for (Iterator fi = new ArrayList(module.getFunctions()).iterator(); fi.hasNext();) {
                Function f = (Function) fi.next();
                if (f.getBody() != null) {
                    f.setBody(renamer.optimize(f.getBody()));
                }
            }
            for (Iterator fi = new ArrayList(module.getFunctions()).iterator(); fi.hasNext();) {
                Function f = (Function) fi.next();
                f.setName(ModuleImportDirective.translateFunctionName(f.getName(), prefix));
                program.addFunction(f);
                if (f.getTypeEnvironment() != null) {
                    f.getTypeEnvironment().setModule(program);
                }
                if (module.m_forcedFunctions.contains(f)) {
                    program.forceFunctionGeneration(f);
                }
            }
            module.m_functions.clear();
            program.m_modules.remove(prefix);
        }
    }
}
