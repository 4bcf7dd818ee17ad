package com.ibm.xylem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The interface of a module: its name and the signatures of the functions it
 * offers, by function name.
 */
public class ModuleSignature {
    protected String m_name;
    public Map m_functionSignatures = new LinkedHashMap();

    public ModuleSignature(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public void addFunctionSignature(FunctionSignature signature) {
        m_functionSignatures.put(signature.getFunctionName(), signature);
    }

    public FunctionSignature getFunctionSignature(String name) {
        return (FunctionSignature) m_functionSignatures.get(name);
    }
}
