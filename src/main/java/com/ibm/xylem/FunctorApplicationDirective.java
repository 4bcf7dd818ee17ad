/*
 * Records, under a name, which functor is applied to which modules, together with a module
 * signature; it only stores these values and hands them back through its getters.
 */
package com.ibm.xylem;

/**
 * The application of a functor to modules, under a name.
 */
public class FunctorApplicationDirective {
    protected String m_name;
    protected ModuleSignature m_signature;
    protected String m_functorName;
    /**
     * The names of the modules the functor is applied to, kept as the array passed in.
     */
    protected String[] m_arguments;

    public FunctorApplicationDirective(String name, ModuleSignature signature, String functorName,
            String[] arguments) {
        m_name = name;
        m_signature = signature;
        m_functorName = functorName;
        m_arguments = arguments;
    }

    public String getName() {
        return m_name;
    }

    public ModuleSignature getSignature() {
        return m_signature;
    }

    public String getFunctorName() {
        return m_functorName;
    }

    public String[] getArguments() {
        return m_arguments;
    }
}
