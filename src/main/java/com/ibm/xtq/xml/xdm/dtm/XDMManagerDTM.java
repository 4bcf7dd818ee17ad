package com.ibm.xtq.xml.xdm.dtm;

import java.util.HashMap;

import javax.xml.transform.Source;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMManager;
import org.apache.xml.dtm.ref.DTMManagerDefault;
import org.apache.xpath.objects.XMLStringFactoryImpl;

import com.ibm.xtq.xml.xdm.ExpandedNameTable;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_SAXBuildable;
import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.ref.XDMNodeArrayCursor;

/**
 * The document manager backed by one Xalan {@link DTMManager}: parsed documents, DOM trees and
 * result-tree fragments all live in it, so their node handles and expanded type ids are comparable.
 * The DTM manager is made on first use, so a bare instance costs nothing.
 */
public class XDMManagerDTM implements XDMManager
{
    private DTMManager m_dtmManager;
    private ExpandedNameTable m_names;
    /** root node handles of the documents built from sources with a system id, by system id */
    private final HashMap m_documents = new HashMap();

    public XDMManagerDTM()
    {
    }

    public synchronized DTMManager getDTMManager()
    {
        if (m_dtmManager == null) {
            m_dtmManager = DTMManager.newInstance(XMLStringFactoryImpl.getFactory());
        }
        return m_dtmManager;
    }

    public synchronized ExpandedNameTable getExpandedNameTable()
    {
        if (m_names == null) {
            m_names = new ExpandedNameTable(((DTMManagerDefault) getDTMManager()).getExpandedNameTable(null));
        }
        return m_names;
    }

    public XDMCursor_SAXBuildable getRTFXDMCursor()
    {
        return new XDMRTFCursor(getDTMManager());
    }

    /**
     * Builds the tree of a source (a stream, SAX or DOM source). A source with a system id is
     * built once; later requests for the same system id get the same tree.
     *
     * @return a cursor on the root of the tree
     */
    public synchronized XDMCursor getDocument(Source source)
    {
        DTMManager manager = getDTMManager();
        String id = source.getSystemId();
        Integer root = id == null ? null : (Integer) m_documents.get(id);
        if (root == null) {
            DTM dtm = manager.getDTM(source, true, null, false, false);
            root = Integer.valueOf(dtm.getDocument());
            if (id != null) {
                m_documents.put(id, root);
            }
        }
        return new XDMNodeArrayCursor(manager, new int[] { root.intValue() });
    }
}
