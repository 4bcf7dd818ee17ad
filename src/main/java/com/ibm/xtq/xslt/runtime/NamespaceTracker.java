package com.ibm.xtq.xslt.runtime;

import org.xml.sax.helpers.NamespaceSupport;

/**
 * Namespace scopes while SAX events are played back into an output handler: which prefixes are
 * bound to which URIs in the current element, and fresh prefixes for URIs that need one.
 */
public class NamespaceTracker
{
    private final Counter m_prefixCounter;
    private final NamespaceSupport m_scopes = new NamespaceSupport();

    public NamespaceTracker(Counter prefixCounter)
    {
        m_prefixCounter = prefixCounter;
    }
}
