package com.ibm.xtq.xslt.runtime;

import java.util.ArrayList;

import org.xml.sax.helpers.NamespaceSupport;

/**
 * Namespace scopes while SAX events are played back into an output handler: which prefixes are
 * bound to which URIs in the current element, and fresh prefixes for URIs that need one.
 */
public class NamespaceTracker
{
    private final Counter m_prefixCounter;
    private final NamespaceSupport m_scopes = new NamespaceSupport();
    private final ArrayList m_openElements = new ArrayList();

    public NamespaceTracker(Counter prefixCounter)
    {
        m_prefixCounter = prefixCounter;
    }

    /** Opens the scope of an element; name is its { uri, local name, qualified name }. */
    public void pushScope(String[] name)
    {
        m_scopes.pushContext();
        m_openElements.add(name);
    }

    /** Closes the scope of the current element. @return its name as given to pushScope */
    public String[] popScope()
    {
        m_scopes.popContext();
        return (String[]) m_openElements.remove(m_openElements.size() - 1);
    }

    /** @return the number of open elements */
    public int depth()
    {
        return m_openElements.size();
    }

    /**
     * Binds the prefix ("" for the default namespace) to the URI in the current scope.
     *
     * @return true when the binding is new there, i.e. the output needs a namespace declaration
     */
    public boolean declare(String prefix, String uri)
    {
        String bound = m_scopes.getURI(prefix);
        if (bound == null ? uri.length() == 0 : bound.equals(uri)) {
            return false;
        }
        m_scopes.declarePrefix(prefix, uri);
        return true;
    }

    /** @return a prefix not bound in the current scope, made from the shared counter */
    public String newPrefix()
    {
        String prefix;
        do {
            prefix = "ns" + m_prefixCounter.next();
        } while (m_scopes.getURI(prefix) != null);
        return prefix;
    }
}
