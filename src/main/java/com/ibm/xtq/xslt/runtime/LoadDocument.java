package com.ibm.xtq.xslt.runtime;

import java.net.URI;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.dtm.XDMManagerDTM;
import com.ibm.xtq.xml.xdm.ref.XDMAbstractCursor;
import com.ibm.xtq.xml.xdm.ref.XDMNodeArrayCursor;
import com.ibm.xtq.xslt.runtime.res.RuntimeMsg;
import com.ibm.xylem.utils.ErrorHandler;
import com.ibm.xylem.utils.SourceLocation;

/**
 * XSLT document(): loads documents into the translet's document manager.
 */
public final class LoadDocument
{
    private LoadDocument()
    {
    }

    /**
     * @param factory       the documents of the transformation
     * @param resolver      resolves the URIs first when not null (a null Source from it means
     *                      "load the URI directly")
     * @param arg           a node-set (each node's string value is a URI reference, resolved
     *                      against the base URI of that node) or another value (its string is
     *                      one URI reference, resolved against the stylesheet's URI)
     * @param stylesheetURI the base URI of the stylesheet; document("") is the stylesheet itself
     * @param fatal         true to stop with an error when a document cannot be loaded; false to
     *                      report a warning and leave the document out (XSLT 1.0 section 12.1)
     * @return the roots of the documents, in document order, each once
     */
    public static XDMCursor documentF(XDMManagerFactory factory, URIResolver resolver, Object arg,
            String stylesheetURI, boolean fatal, ErrorHandler errorHandler, SourceLocation location)
    {
        ArrayList references = new ArrayList();
        ArrayList bases = new ArrayList();
        if (arg instanceof XDMCursor) {
            XDMCursor c = ((XDMCursor) arg).cloneXDMCursor();
            for (; !c.isEmpty(); c.nextNode()) {
                references.add(c.getStringValueX());
                bases.add(c.getDocumentBaseURI());
            }
        } else {
            references.add(BasisLibrary.stringF(arg));
            bases.add(stylesheetURI);
        }

        XDMManagerDTM manager = factory.getXDMManagerDTM();
        DTMManager dtmManager = manager.getDTMManager();
        int[] roots = new int[references.size()];
        int n = 0;
        for (int i = 0; i < references.size(); i++) {
            String reference = (String) references.get(i);
            String base = (String) bases.get(i);
            try {
                Source source = resolver == null ? null : resolver.resolve(reference, base);
                if (source == null) {
                    source = new StreamSource(resolve(reference, base));
                }
                int root = manager.getDocument(source).getNodeHandle();
                roots[n++] = root;
            } catch (Exception e) {
                String message = new RuntimeMsg("ERR_DOCUMENT_LOAD", new Object[] { reference }).getFormattedMessage() + ": " + e.getMessage();
                if (errorHandler == null) {
                    if (fatal) {
                        throw new RuntimeError("ERR_DOCUMENT_LOAD", reference + ": " + e.getMessage());
                    }
                } else {
                    errorHandler.report(fatal ? ErrorHandler.FATAL_ERROR : ErrorHandler.WARNING, message, location, e, fatal);
                }
            }
        }
        int[] found = new int[n];
        System.arraycopy(roots, 0, found, 0, n);
        return new XDMNodeArrayCursor(dtmManager, XDMAbstractCursor.docOrderUnique(dtmManager, found));
    }

    /**
     * @return the absolute URI of a reference against a base, without a fragment identifier
     *         (XSLT lets a processor ignore it); "" is the base document itself
     */
    static String resolve(String reference, String base) throws TransformerException
    {
        try {
            URI uri = base == null || base.length() == 0 ? new URI(reference)
                    : reference.length() == 0 ? new URI(base) : new URI(base).resolve(reference);
            if (uri.getFragment() != null) {
                uri = new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null);
            }
            return uri.toString();
        } catch (Exception e) {
            throw new TransformerException("bad URI reference '" + reference + "' (base '" + base + "')", e);
        }
    }
}
