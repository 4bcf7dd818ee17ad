/*
 * Checks XPath axis cursors over a one-document DTM parsed from the XML string, and the cursors
 * that combine them: step, duplicate filter, union, nth item, forward position, and the dummy axis
 * and node-list cursors used as per-context step templates. Each test instance parses its own
 * document into m_root. root() and names() work on clones, so walking with nextNode never moves a
 * cursor the test still holds. element() walks the descendant axis to the element with a given
 * XPath name and returns a self-axis cursor on it, to serve as a context node.
 */
package com.ibm.xtq.xml.xdm.ref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.apache.xml.dtm.Axis;
import org.junit.jupiter.api.Test;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;

public class XDMAxisCursorTest
{
    /**
     * r declares prefix p; a has attribute x and content text t, empty b, text u; then a comment c
     * and p:d holding text v.
     */
    private static final String XML = "<r xmlns:p='urn:p'><a x='1'>t<b/>u</a><!--c--><p:d>v</p:d></r>";

    /** one document per test */
    private final XDMCursor m_root = new XDMManagerFactory().getXDMManagerDTM().getDocument(new StreamSource(new StringReader(XML)));

    private XDMCursor root()
    {
        // A clone, so every caller starts from the document node.
        return m_root.cloneXDMCursor();
    }

    /** the XPath name (or the string value when it has none) of each node, in cursor order */
    private static List names(XDMCursor cursor)
    {
        List result = new ArrayList();
        // A clone is walked until the cursor is empty, leaving the argument where it was.
        for (XDMCursor c = cursor.cloneXDMCursor(); !c.isEmpty(); c.nextNode()) {
            // Text, comment and document nodes have no name and are shown by their quoted string
            // value.
            result.add(c.getNodeNameX().length() > 0 ? c.getNodeNameX() : "'" + c.getStringValueX() + "'");
        }
        return result;
    }

    private XDMCursor element(String name)
    {
        XDMCursor c = root().getAxisCursor(Axis.DESCENDANT);
        // The loop has no end check, so the name must be present; every call here names an
        // existing element.
        while (!c.getNodeNameX().equals(name)) {
            c.nextNode();
        }
        return c.getAxisCursor(Axis.SELF);
    }

    @Test
    public void descendantWalksAllNodeKindsInDocumentOrder()
    {
        XDMCursor d = root().getAxisCursor(Axis.DESCENDANT);
        // Comments and text are on the descendant axis, but attribute x is not.
        assertEquals(List.of("r", "a", "'t'", "b", "'u'", "'c'", "p:d", "'v'"), names(d));
        assertTrue(d.isDocOrdered() && d.isUniqueNodes());
        // The document's string value joins only the text nodes t, u and v, not the comment or the
        // attribute value.
        assertEquals("tuv", root().getStringValueX());
        assertEquals("urn:p", element("p:d").getNamespaceURI());
    }

    @Test
    public void reverseAxisCountsPositionsFromTheContextNode()
    {
        // The ancestor axis runs nearest first: a, then r, then the document node.
        XDMCursor anc = element("b").getAxisCursor(Axis.ANCESTOR);
        // the document node has no name: its string value stands for it
        assertEquals(List.of("a", "r", "'tuv'"), names(anc));
        assertFalse(anc.isDocOrdered());
        // the ancestors are not on the preceding axis
        assertEquals(List.of("'c'", "'u'", "b", "'t'", "a"), names(element("p:d").getAxisCursor(Axis.PRECEDING)));
        // forward positions for the same nodes
        assertEquals(List.of("'tuv'", "r", "a"), names(new XDMForwardPositionCursor(anc)));
    }

    @Test
    public void followingOfAnAttributeStartsWithTheElementContent()
    {
        // The attribute axis of a starts on its only attribute, x.
        XDMCursor x = element("a").getAxisCursor(Axis.ATTRIBUTE);
        assertEquals("x", x.getNodeNameX());
        // The following axis of an attribute begins with its owner element's children and runs to
        // the end of the document.
        assertEquals(List.of("'t'", "b", "'u'", "'c'", "p:d", "'v'"), names(x.getAxisCursor(Axis.FOLLOWING)));
        // An attribute has no children.
        assertEquals(List.of(), names(x.getAxisCursor(Axis.CHILD)));
    }

    @Test
    public void stepOverDummyAxisThenDupFilterAndUnion()
    {
        // r/*/node(): the children of each child element of r
        XDMCursor children = element("r").getAxisCursor(Axis.CHILD);
        // The dummy axis cursor is a template: the step applies the child axis to each of r's
        // children (a, the comment, p:d) in turn.
        XDMCursor step = new XDMStepCursor(children, new XDMDummyCursor.DummyAxisCursor(Axis.CHILD));
        assertEquals(List.of("'t'", "b", "'u'", "'v'"), names(step));
        // ancestors of every descendant: duplicates until filtered
        XDMCursor up = new XDMStepCursor(root().getAxisCursor(Axis.DESCENDANT), new XDMDummyCursor.DummyAxisCursor(Axis.PARENT));
        assertFalse(up.isUniqueNodes());
        // Parents of the eight descendants are document, r, a, a, a, r, r and p:d; after
        // filtering, four distinct nodes remain.
        assertEquals(List.of("''", "r", "a", "p:d").size(), new XDMDupFilterCursor(up).getLength());
        XDMCursor union = new XDMUnionCursor(element("p:d"), element("a"));
        // The union comes out in document order, whatever the order of its arguments.
        assertEquals(List.of("a", "p:d"), names(union));
        // Positions are 1-based, so item 2 of (a, p:d) is p:d.
        assertEquals("p:d", new XDMNthItemCursor(union, 2).getNodeNameX());
    }

    @Test
    public void filterPositionsAreThoseOfEachContextNodesStep()
    {
        // (r | a)/node()[position() = last()]: the last child of each context node
        XDMCurrentNodeListFilter last = (candidate, position, size, anchor) -> position == size;
        XDMCursor contexts = new XDMUnionCursor(element("r"), element("a"));
        // The filter sees the child list of each context node on its own, so position and size are
        // counted per context rather than over all results.
        XDMCursor step = new XDMDummyCursor.DummyCurrentNodelistCursor(new XDMDummyCursor.DummyAxisCursor(Axis.CHILD), last, contexts);
        XDMCursor lastChildren = new XDMStepCursor(contexts, step);
        // in the order of the context nodes (r, then a) until sorted
        assertEquals(List.of("p:d", "'u'"), names(lastChildren));
        assertFalse(lastChildren.isDocOrdered());
        // The duplicate filter also puts the nodes back into document order.
        assertEquals(List.of("'u'", "p:d"), names(new XDMDupFilterCursor(lastChildren)));
    }
}
