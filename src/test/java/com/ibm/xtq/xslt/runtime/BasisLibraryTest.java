/*
 * Tests the XPath basis functions of BasisLibrary against one small parsed document. It covers
 * node-set and atomic comparisons, id lookup through an attribute that the internal DTD subset
 * declares as ID, and the sum, string, number, position, nodeset and generate-id functions. Each
 * test gets a fresh cursor from items(), so no cursor position carries over from one test to
 * another.
 */
package com.ibm.xtq.xslt.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.apache.xml.dtm.Axis;
import org.junit.jupiter.api.Test;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;

public class BasisLibraryTest
{
    /**
     * The internal subset makes attribute k of each i element an ID, which is what lets idF find
     * the i elements by their k values. The ref element holds a whitespace-separated ID list for
     * the node-set form of idF.
     */
    private static final String XML =
        "<!DOCTYPE r [<!ATTLIST i k ID #IMPLIED>]>"
        + "<r><i k='a'>2</i><i k='b'> 5 </i><i k='c'>x</i><ref>c a zz</ref></r>";

    private final XDMManagerFactory m_factory = new XDMManagerFactory();

    private XDMCursor items()
    {
        XDMCursor root = m_factory.getXDMManagerDTM().getDocument(new StreamSource(new StringReader(XML)));
        // The first CHILD step yields the r element and the second yields its four children, so
        // the cursor starts on the first i, whose string value is "2".
        return root.getAxisCursor(Axis.CHILD).getAxisCursor(Axis.CHILD);
    }

    @Test
    public void nodeSetComparisonsAreExistential()
    {
        XDMCursor items = items(); // 2, " 5 ", x, "c a zz"
        // Comparison is existential: it is true because the second item " 5 " converts to 5 once
        // its whitespace is trimmed.
        assertTrue(BasisLibrary.compare(items, 5.0, Operators.EQ));
        // The first item equals 2, but " 5 " does not, and one differing item is enough for NE.
        assertTrue(BasisLibrary.compare(items, 2.0, Operators.NE));
        // No item exceeds 5: the values are 2 and 5, and x and "c a zz" convert to NaN, which
        // compares false.
        assertFalse(BasisLibrary.compare(items, 5.0, Operators.GT));
        assertTrue(BasisLibrary.compare(items, "x", Operators.EQ));
        // strings compare as strings for =, as numbers otherwise
        assertFalse(BasisLibrary.compare(items, "5", Operators.EQ));
        // The item 5 is greater than 4.5 when both are taken as numbers.
        assertTrue(BasisLibrary.compare(items, "4.5", Operators.GT));
        // Two node-sets are compared pair by pair on string values, and "2" against " 5 " already
        // differs.
        assertTrue(BasisLibrary.compare(items, items, Operators.NE));
        // The other operand is the child cursor of an empty result-tree fragment, so there is no
        // pair to compare and EQ is false.
        assertFalse(BasisLibrary.compare(items, new XDMManagerFactory().getXDMManagerDTM().getRTFXDMCursor().getAxisCursor(Axis.CHILD), Operators.EQ));
    }

    @Test
    public void nodeSetOnTheRightIsComparedWithTheReversedOperator()
    {
        // 3 < $items is passed as (items, 3, reverse(<)) = items > 3
        assertTrue(BasisLibrary.compare(Double.valueOf(3), items(), Operators.getReverseOp(Operators.LT)));
        // Reversed, the test becomes items > 6, and no item exceeds 6.
        assertFalse(BasisLibrary.compare(Double.valueOf(6), items(), Operators.getReverseOp(Operators.LT)));
        // a node-set against a boolean compares its own boolean value
        assertTrue(BasisLibrary.compare(items(), Boolean.TRUE, Operators.EQ));
    }

    @Test
    public void atomicComparisonsFollowTheTypePriority()
    {
        assertTrue(BasisLibrary.compare(Boolean.TRUE, "false", Operators.EQ)); // non-empty string is true
        assertTrue(BasisLibrary.compare(Double.valueOf(1), "1.0", Operators.EQ)); // as numbers
        assertFalse(BasisLibrary.compare("1", "1.0", Operators.EQ)); // as strings
        assertTrue(BasisLibrary.compare("10", "9", Operators.GT)); // relational: numbers
        // NaN never equals anything, itself included.
        assertFalse(BasisLibrary.compare(Double.valueOf(Double.NaN), Double.valueOf(Double.NaN), Operators.EQ));
    }

    @Test
    public void idFindsElementsByTheirDeclaredIDs()
    {
        XDMCursor items = items();
        // Tokens are split on whitespace, so the double space yields no empty token. Since zz
        // matches no ID, two elements are found.
        XDMCursor found = BasisLibrary.idF(items, "c  a zz");
        assertEquals(2, found.getLength());
        // The result follows document order, not token order: a is the first i ("2") and c is the
        // third ("x").
        assertEquals("2", found.getStringValueX()); // document order: a before c
        found.nextNode();
        assertEquals("x", found.getStringValueX());
        // a node-set argument: the tokens of each node's string value (the ref element)
        XDMCursor ref = items.cloneXDMCursor();
        // The clone is advanced to ref, so items itself stays on its first node for use as the
        // context below.
        while (!ref.getNodeNameX().equals("ref")) {
            ref.nextNode();
        }
        // The SELF cursor holds just the ref node, whose value "c a zz" gives the same two IDs.
        assertEquals(2, BasisLibrary.idF(items, ref.getAxisCursor(Axis.SELF)).getLength());
    }

    @Test
    public void sumConversionsAndErrors()
    {
        XDMCursor items = items();
        // The sum over all four items includes x, whose numeric value is NaN, so the whole sum is
        // NaN.
        assertTrue(Double.isNaN(BasisLibrary.sumF(items)));
        // Summing the first and second items on their own gives 2 + 5 = 7.
        assertEquals(7.0, BasisLibrary.sumF(new com.ibm.xtq.xml.xdm.ref.XDMNthItemCursor(items, 1))
                        + BasisLibrary.sumF(new com.ibm.xtq.xml.xdm.ref.XDMNthItemCursor(items, 2)));
        // The string value of a node-set is that of its first node, "2".
        assertEquals("2", BasisLibrary.stringF(items));
        assertEquals(2.0, BasisLibrary.numberF(items));
        assertEquals(1, BasisLibrary.positionF(items));
        // A plain string is not a node-set, so nodesetF raises RuntimeError.
        assertThrows(RuntimeError.class, () -> BasisLibrary.nodesetF("a"));
        assertTrue(BasisLibrary.generate_idF(items, null).matches("[A-Za-z][A-Za-z0-9]*"));
        // Different nodes must get different generated ids.
        assertFalse(BasisLibrary.generate_idF(items, null).equals(BasisLibrary.generate_idF(new com.ibm.xtq.xml.xdm.ref.XDMNthItemCursor(items, 2), null)));
    }
}
