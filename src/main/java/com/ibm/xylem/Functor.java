package com.ibm.xylem;

/**
 * A module parameterized by the modules it is applied to.
 */
public class Functor {
    protected String m_name;
    protected ModuleSignature m_signature;
    protected Module m_body;

    public Functor(String name, ModuleSignature signature, Module body) {
        m_name = name;
        m_signature = signature;
        m_body = body;
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return the functions the functor offers
     */
    public ModuleSignature getSignature() {
        return m_signature;
    }

    public Module getBody() {
        return m_body;
    }
}
