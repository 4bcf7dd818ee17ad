package com.ibm.xtq.xslt.runtime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.IdentityHashMap;
import java.util.Properties;

import javax.xml.transform.URIResolver;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.SerializationHandler;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;

import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xslt.runtime.res.RuntimeMsg;
import com.ibm.xylem.utils.ErrorHandler;
import com.ibm.xylem.utils.ErrorHandlerProvider;
import com.ibm.xylem.utils.SourceLocation;

/**
 * Base of the translets: the state of one transformation (its documents, URI resolver, error
 * handler, namespace-prefix counter) and the services the generated code calls.
 */
public abstract class AbstractTranslet implements ErrorHandlerProvider
{
    protected XDMManagerFactory m_xdmManagerFactory = new XDMManagerFactory();
    protected URIResolver m_uriResolver;
    protected ErrorHandler m_errorHandler = new DefaultErrorHandler();
    protected Counter m_nsPrefixCounter = new Counter();

    /** the streams of the outputs opened by openOutputHandler, by handler */
    private final IdentityHashMap m_openOutputs = new IdentityHashMap();

    public XDMManagerFactory getXDMManagerFactory()
    {
        return m_xdmManagerFactory;
    }

    /** @return the resolver for document(), null to load URIs directly */
    public URIResolver getURIResolver()
    {
        return m_uriResolver;
    }

    public ErrorHandler getErrorHandler()
    {
        return m_errorHandler;
    }

    public Counter getNSPrefixCounter()
    {
        return m_nsPrefixCounter;
    }

    /**
     * Opens a secondary output (xsl:result-document). Empty strings mean "not specified"; the
     * others become the serialization parameters of the same name. The href is a file name or a
     * file: URI, relative names are taken from the current directory.
     */
    public SerializationHandler openOutputHandler(String byteOrderMark, String cdataSectionElements,
            String doctypePublic, String doctypeSystem, String encoding, String escapeUriAttributes,
            String format, String href, String includeContentType, String indent, String mediaType,
            String method, String normalizationForm, String omitXmlDeclaration, String version,
            String standalone, String undeclarePrefixes, String useCharacterMaps, boolean plainText)
        throws TransletException
    {
        if (plainText) {
            method = "text";
        }
        Properties props = OutputPropertiesFactory.getDefaultMethodProperties(method.length() == 0 ? "xml" : method);
        String[][] params = {
            { "byte-order-mark", byteOrderMark }, { "cdata-section-elements", cdataSectionElements },
            { "doctype-public", doctypePublic }, { "doctype-system", doctypeSystem },
            { "encoding", encoding }, { "escape-uri-attributes", escapeUriAttributes },
            { "include-content-type", includeContentType }, { "indent", indent },
            { "media-type", mediaType }, { "normalization-form", normalizationForm },
            { "omit-xml-declaration", omitXmlDeclaration }, { "version", version },
            { "standalone", standalone }, { "undeclare-prefixes", undeclarePrefixes },
            { "use-character-maps", useCharacterMaps } };
        for (int i = 0; i < params.length; i++) {
            if (params[i][1] != null && params[i][1].length() > 0) {
                props.setProperty(params[i][0], params[i][1]);
            }
        }
        if (href == null || href.length() == 0) {
            throw new TransletException(new RuntimeMsg("ERR_OUTPUT_OPEN", new Object[] { "" }).getFormattedMessage());
        }
        OutputStream out;
        try {
            File file = href.startsWith("file:") ? new File(new URI(href)) : new File(href);
            out = new FileOutputStream(file);
        } catch (Exception e) {
            throw new TransletException(new RuntimeError("ERR_OUTPUT_OPEN", href + ": " + e.getMessage()));
        }
        Serializer serializer = SerializerFactory.getSerializer(props);
        serializer.setOutputStream(out);
        SerializationHandler handler = (SerializationHandler) serializer;
        synchronized (m_openOutputs) {
            m_openOutputs.put(handler, out);
        }
        return handler;
    }

    /** Flushes and closes an output opened by {@link #openOutputHandler}. */
    public void closeOutputHandler(SerializationHandler handler)
    {
        OutputStream out;
        synchronized (m_openOutputs) {
            out = (OutputStream) m_openOutputs.remove(handler);
        }
        try {
            try {
                handler.flushPending();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (Exception e) {
            m_errorHandler.report(ErrorHandler.WARNING, e.getMessage(), null, e, false);
        }
    }

    /**
     * Reports to standard error; a fatal report or one that asks to terminate stops the
     * transformation with an exception.
     */
    static class DefaultErrorHandler implements ErrorHandler
    {
        public void report(int level, String message, SourceLocation location, Exception exception, boolean terminate)
        {
            String where = location == null ? "" : location + ": ";
            if (level == FATAL_ERROR || terminate) {
                throw new RuntimeException(where + message, exception);
            }
            System.err.println((level == WARNING ? "Warning: " : "Error: ") + where + message);
        }
    }
}
