package com.ibm.xylem.interpreter;

import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;

/**
 * Static helpers through which instructions report to an optional debugger interceptor. Each
 * accepts a null interceptor. An instruction calls interceptor.enter itself, then returns
 * through leave (or throws what terminate returns); function and closure calls are bracketed by
 * enterContext and leaveContext.
 */
public final class Debugger {
    private Debugger() {
    }

    /** Reports the result of an instruction and returns the result to pass on. */
    public static Object leave(IDebuggerInterceptor interceptor, Instruction instruction,
                               Environment environment, Function function, Object result) {
        if (null != interceptor) {
            return interceptor.leave(instruction, environment, function, result);
        }
        return result;
    }

    /** Reports a failed evaluation and returns the exception the caller throws. */
    public static RuntimeException terminate(IDebuggerInterceptor interceptor, Instruction instruction,
                                             Environment environment, Function function, String message) {
        if (null != interceptor) {
            interceptor.terminate(instruction, environment, function, message);
        }
        return new IllegalStateException(message + ": " + instruction);
    }

    public static void enterContext(IDebuggerInterceptor interceptor, Function function) {
        if (null != interceptor) interceptor.enterContext(function);
    }

    public static void enterContext(IDebuggerInterceptor interceptor, Closure closure) {
        if (null != interceptor) interceptor.enterContext(closure);
    }

    public static void leaveContext(IDebuggerInterceptor interceptor, Function function, Object result) {
        if (null != interceptor) interceptor.leaveContext(function, result);
    }

    public static void leaveContext(IDebuggerInterceptor interceptor, Closure closure, Object result) {
        if (null != interceptor) interceptor.leaveContext(closure, result);
    }
}
