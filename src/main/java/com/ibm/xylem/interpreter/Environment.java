package com.ibm.xylem.interpreter;

import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The interpreter's store: the current value of each binding, the memoized results of
 * functions, and named objects shared by a whole run (m_statics, e.g. "__this__").
 * bind returns the value it replaces, so a caller can restore it by binding that value again.
 */
public class Environment {
    public Map m_statics = new HashMap();

    /** Keyed by identity: two distinct bindings may compare equal by name. */
    private final Map m_values = new IdentityHashMap();

    private final Map m_memoizedResults = new IdentityHashMap();

    public Environment() {
    }

    public Object bind(IBinding binding, Object value) {
        return m_values.put(binding, value);
    }

    public Object lookupBinding(IBinding binding) {
        return m_values.get(binding);
    }

    public Object lookupMemoizedFunction(Function function) {
        return m_memoizedResults.get(function);
    }

    public void memoizeFunction(Function function, Object result) {
        m_memoizedResults.put(function, result);
    }
}
