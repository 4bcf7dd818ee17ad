package com.ibm.xtq.xslt.xylem.interpreter;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.SAXException;

import com.ibm.xtq.xml.xdm.ExpandedNameTable;
import com.ibm.xtq.xslt.runtime.Counter;
import com.ibm.xtq.xslt.runtime.NamespaceTracker;
import com.ibm.xylem.Module;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.IStream;

/**
 * What the interpreter needs beyond the instructions: playing SAX events back.
 */
public class XSLTInterpreterUtilities {

    /**
     * Writes a stream of SAXEvent values of the xslt1 module (startElement, endElement,
     * addAttribute, addText; see com/ibm/xtq/xslt/runtime/v1/xsltcxml11.xylem) to the handler,
     * declaring the namespaces the names need. A name with a namespace but no prefix gets a
     * fresh prefix from the counter. The events carry their names as text, so neither the name
     * table nor the module is consulted.
     */
    public static void playbackSAXEvents(ExpandedNameTable names, IStream events, Module module,
            SerializationHandler handler, Counter counter) throws SAXException {
        NamespaceTracker namespaces = new NamespaceTracker(counter);
        ArrayList open = new ArrayList();
        for (Iterator it = events.iterator(); it.hasNext();) {
            AbstractDataObject event = (AbstractDataObject) it.next();
            Object[] fields = event.getValues();
            String kind = event.getConstructor().getName();
            if (kind.equals("addText")) {
                char[] text = ((IStream) fields[0]).toCharArray();
                handler.characters(text, 0, text.length);
            } else if (kind.equals("startElement")) {
                String uri = text(fields[0]);
                String qname = text(fields[1]);
                namespaces.pushScope();
                String prefix = prefix(qname);
                String[] name = { uri, localName(qname), qname };
                handler.startElement(uri, name[1], qname);
                if (namespaces.declare(prefix, uri)) {
                    handler.namespaceAfterStartElement(prefix, uri);
                }
                open.add(name);
            } else if (kind.equals("endElement")) {
                String[] name = (String[]) open.remove(open.size() - 1);
                handler.endElement(name[0], name[1], name[2]);
                namespaces.popScope();
            } else if (kind.equals("addAttribute")) {
                String uri = text(fields[0]);
                String qname = text(fields[1]);
                String prefix = prefix(qname);
                if (uri.length() > 0 && prefix.length() == 0) {
                    // an attribute is in a namespace only through a prefix
                    prefix = namespaces.newPrefix();
                    qname = prefix + ":" + qname;
                }
                if (uri.length() > 0 && namespaces.declare(prefix, uri)) {
                    handler.namespaceAfterStartElement(prefix, uri);
                }
                handler.addAttribute(uri, localName(qname), qname, "CDATA", text(fields[2]), false);
            } else {
                throw new IllegalArgumentException("not a SAX event: " + event);
            }
        }
    }

    private static String text(Object charStream) {
        return new String(((IStream) charStream).toCharArray());
    }

    private static String prefix(String qname) {
        int colon = qname.indexOf(':');
        return colon < 0 ? "" : qname.substring(0, colon);
    }

    private static String localName(String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }
}
