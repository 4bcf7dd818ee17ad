package com.ibm.xylem.interpreter;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;

/**
 * A function value of the interpreter: a body with its parameters, plus the values its free
 * bindings had when the closure was made. Calling it binds both, evaluates the body within the
 * function that made it, and restores the previous values afterwards.
 */
public class Closure {
    private final IBinding[] m_freeBindings;
    private final Object[] m_freeValues;
    private final Function m_function;
    private final Instruction m_body;
    private final Binding[] m_parameters;
    private final Object m_sourceFilename;
    private final Object m_sourceLineNumber;

    public Closure(IBinding[] freeBindings, Object[] freeValues, Function function,
                   Instruction body, Binding[] parameters,
                   Object sourceFilename, Object sourceLineNumber) {
        m_freeBindings = freeBindings;
        m_freeValues = freeValues;
        m_function = function;
        m_body = body;
        m_parameters = parameters;
        m_sourceFilename = sourceFilename;
        m_sourceLineNumber = sourceLineNumber;
    }

    public Object evaluate(Environment env, Object[] arguments, IDebuggerInterceptor debugger) {
        if (arguments.length != m_parameters.length) {
            throw new IllegalArgumentException("closure of " + m_parameters.length
                + " parameters applied to " + arguments.length + " arguments (" + getSourceLocation() + ")");
        }
        Object[] savedFree = new Object[m_freeBindings.length];
        Object[] savedParams = new Object[m_parameters.length];
        for (int i = 0; i < m_freeBindings.length; i++) {
            savedFree[i] = env.bind(m_freeBindings[i], m_freeValues[i]);
        }
        for (int i = 0; i < m_parameters.length; i++) {
            savedParams[i] = env.bind(m_parameters[i], arguments[i]);
        }
        try {
            // Not a tail position of the enclosing function: a self call of that function in here
            // must not unwind out of the closure.
            return m_body.evaluate(env, m_function, debugger, false);
        } finally {
            for (int i = m_parameters.length - 1; i >= 0; i--) {
                env.bind(m_parameters[i], savedParams[i]);
            }
            for (int i = m_freeBindings.length - 1; i >= 0; i--) {
                env.bind(m_freeBindings[i], savedFree[i]);
            }
        }
    }

    public Function getFunction() {
        return m_function;
    }

    public Instruction getBody() {
        return m_body;
    }

    public Binding[] getParameters() {
        return m_parameters;
    }

    public String getSourceLocation() {
        return m_sourceFilename + ":" + m_sourceLineNumber;
    }

    public String toString() {
        return "(closure@" + getSourceLocation() + ")";
    }
}
