package com.ibm.xtq.xslt.runtime;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.SAXException;

/**
 * Plays one SAXEvent of the xslt1 module (see com/ibm/xtq/xslt/runtime/v1/xsltcxml11.xylem) onto a
 * handler: each constructor plays the event its arguments stand for. The tracker keeps the
 * namespace scopes and open elements of one playback; a name with a namespace but no prefix gets
 * a fresh prefix from it. The function xslt1$playback-sax-events builds one object per event;
 * the interpreter's playback does the same.
 */
public class SAXEventPlayback
{
    /** The element depth after the event, the value xslt1$playback-sax-events gives for it. */
    public final int m_depth;

    /** startElement */
    public SAXEventPlayback(SerializationHandler handler, NamespaceTracker namespaces, String uri, String qname)
    {
        String prefix = prefix(qname);
        String[] name = { uri, localName(qname), qname };
        namespaces.pushScope(name);
        m_depth = namespaces.depth();
        try {
            handler.startElement(uri, name[1], qname);
            if (namespaces.declare(prefix, uri)) {
                handler.namespaceAfterStartElement(prefix, uri);
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /** endElement */
    public SAXEventPlayback(SerializationHandler handler, NamespaceTracker namespaces)
    {
        String[] name = namespaces.popScope();
        m_depth = namespaces.depth();
        try {
            handler.endElement(name[0], name[1], name[2]);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /** addAttribute */
    public SAXEventPlayback(SerializationHandler handler, NamespaceTracker namespaces, String uri, String qname, String value)
    {
        m_depth = namespaces.depth();
        String prefix = prefix(qname);
        try {
            if (uri.length() > 0 && prefix.length() == 0) {
                // an attribute is in a namespace only through a prefix
                prefix = namespaces.newPrefix();
                qname = prefix + ":" + qname;
            }
            if (uri.length() > 0 && namespaces.declare(prefix, uri)) {
                handler.namespaceAfterStartElement(prefix, uri);
            }
            handler.addAttribute(uri, localName(qname), qname, "CDATA", value, false);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /** addText */
    public SAXEventPlayback(SerializationHandler handler, NamespaceTracker namespaces, String text)
    {
        m_depth = namespaces.depth();
        try {
            handler.characters(text.toCharArray(), 0, text.length());
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    private static String prefix(String qname) {
        int colon = qname.indexOf(':');
        return colon < 0 ? "" : qname.substring(0, colon);
    }

    private static String localName(String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }
}
