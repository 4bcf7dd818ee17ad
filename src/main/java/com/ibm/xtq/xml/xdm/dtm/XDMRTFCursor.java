package com.ibm.xtq.xml.xdm.dtm;

import org.apache.xml.dtm.DTMManager;
import org.apache.xml.dtm.ref.sax2dtm.SAX2RTFDTM;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

import com.ibm.xtq.xml.xdm.XDMCursor_SAXBuildable;
import com.ibm.xtq.xml.xdm.ref.XDMAbstractCursor;

/**
 * A result-tree fragment: a new SAX-built DTM of the manager. The cursor is empty until the SAX
 * document has been ended; then it holds the root node of the fragment.
 */
public class XDMRTFCursor extends XDMAbstractCursor implements XDMCursor_SAXBuildable
{
    private final SAX2RTFDTM m_dtm;

    public XDMRTFCursor(DTMManager manager)
    {
        super(manager);
        m_dtm = (SAX2RTFDTM) manager.getDTM(null, true, null, false, false);
    }

    protected int[] computeNodes()
    {
        if (m_dtm.getNumberOfNodes() == 0 || m_dtm.isTreeIncomplete()) {
            return null; // not built yet
        }
        // the fragment is the only document of its DTM: its root is the DTM's first node
        return new int[] { m_dtm.makeNodeHandle(0) };
    }

    public ContentHandler getContentHandler()
    {
        return m_dtm;
    }

    public LexicalHandler getLexicalHandler()
    {
        return m_dtm;
    }
}
