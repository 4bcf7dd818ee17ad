package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * A predicate on the nodes of a current node list (the compiled predicates of a step or
 * pattern), used by {@link XDMCurrentNodelistCursor}.
 */
public interface XDMCurrentNodeListFilter
{
    /**
     * @param candidate a cursor positioned on the node to test, within the filtered sequence
     * @param position  the 1-based position of the node in that sequence
     * @param last      the length of that sequence
     * @param anchor    the cursor on the current node (XSLT current()) of the expression
     * @return true to keep the node
     */
    boolean test(XDMCursor candidate, int position, int last, XDMCursor anchor);
}
