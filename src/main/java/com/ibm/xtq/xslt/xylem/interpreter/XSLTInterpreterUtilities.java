package com.ibm.xtq.xslt.xylem.interpreter;

import java.util.Iterator;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.SAXException;

import com.ibm.xtq.xml.xdm.ExpandedNameTable;
import com.ibm.xtq.xslt.runtime.Counter;
import com.ibm.xtq.xslt.runtime.NamespaceTracker;
import com.ibm.xtq.xslt.runtime.SAXEventPlayback;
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
        for (Iterator it = events.iterator(); it.hasNext();) {
            AbstractDataObject event = (AbstractDataObject) it.next();
            Object[] fields = event.getValues();
            String kind = event.getConstructor().getName();
            if (kind.equals("addText")) {
                new SAXEventPlayback(handler, namespaces, text(fields[0]));
            } else if (kind.equals("startElement")) {
                new SAXEventPlayback(handler, namespaces, text(fields[0]), text(fields[1]));
            } else if (kind.equals("endElement")) {
                new SAXEventPlayback(handler, namespaces);
            } else if (kind.equals("addAttribute")) {
                new SAXEventPlayback(handler, namespaces, text(fields[0]), text(fields[1]), text(fields[2]));
            } else {
                throw new IllegalArgumentException("not a SAX event: " + event);
            }
        }
    }

    private static String text(Object charStream) {
        return new String(((IStream) charStream).toCharArray());
    }
}
