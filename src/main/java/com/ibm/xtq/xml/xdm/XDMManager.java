package com.ibm.xtq.xml.xdm;

/**
 * A document manager of an {@link XDMManagerFactory}: it owns trees and hands out cursors on
 * them.
 */
public interface XDMManager
{
    /**
     * @return an empty cursor on a new result-tree fragment; it is filled through its SAX
     *         handlers and, once the document is ended, holds the fragment's root node
     */
    XDMCursor_SAXBuildable getRTFXDMCursor();
}
