package com.ibm.xylem.interpreter;

import com.ibm.xylem.IDebuggerInterceptor;

/**
 * The interpreter value of a delayed computation: a closure without parameters, evaluated the
 * first time the promise is forced; later forces return the same value.
 */
public class Promise {
    private final Closure m_closure;
    private boolean m_forced;
    private Object m_value;

    public Promise(Closure closure) {
        m_closure = closure;
    }

    public Object force(Environment environment, IDebuggerInterceptor debugger) {
        if (!m_forced) {
            m_value = m_closure.evaluate(environment, new Object[0], debugger);
            m_forced = true;
        }
        return m_value;
    }

    public String toString() {
        return m_forced ? "(promise " + m_value + ")" : "(promise)";
    }
}
