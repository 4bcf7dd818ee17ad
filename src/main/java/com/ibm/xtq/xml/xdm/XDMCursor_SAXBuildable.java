package com.ibm.xtq.xml.xdm;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A cursor on a tree that is built from SAX events (a result-tree fragment). Until the building
 * document is ended the cursor is empty; afterwards it holds the root node of the new tree.
 */
public interface XDMCursor_SAXBuildable extends XDMCursor
{
    /** @return the handler that receives the content of the tree */
    ContentHandler getContentHandler();

    /** @return the handler that receives comments and CDATA boundaries */
    LexicalHandler getLexicalHandler();
}
