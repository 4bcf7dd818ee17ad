package com.ibm.xylem;

import com.ibm.xylem.interpreter.Environment;

/**
 * Hooks of an interactive debugger into the interpreter.
 */
public interface IDebuggerInterceptor {
    /**
     * Called before the instruction is evaluated.
     */
    void enter(Instruction instruction, Environment environment, Function function);

    /**
     * Called with the value the instruction evaluated to; returns the value to use.
     */
    Object leave(Instruction instruction, Environment environment, Function function, Object result);

    /**
     * Called when the evaluation of the instruction fails.
     */
    void terminate(Instruction instruction, Environment environment, Function function, String message);

    /**
     * Called when a function or closure is entered.
     */
    void enterContext(Object context);

    /**
     * Called when a function or closure is left, with its result.
     */
    void leaveContext(Object context, Object result);

    /**
     * @return 0 for the most detailed tracing
     */
    int getVerbosityLevel();
}
