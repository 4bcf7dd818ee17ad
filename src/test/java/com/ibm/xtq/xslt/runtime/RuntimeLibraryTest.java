/*
 * Checks RuntimeLibrary's XPath-style conversions between strings and numbers, the building of a
 * result-tree fragment through the output builder, and how LoadDocument.documentF loads documents.
 * Each test makes its own factory, so the tests share no state.
 */
package com.ibm.xtq.xslt.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.apache.xml.dtm.Axis;
import org.apache.xml.serializer.SerializationHandler;
import org.junit.jupiter.api.Test;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_SAXBuildable;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;

public class RuntimeLibraryTest
{
    @Test
    public void stringToNumberFollowsXPath()
    {
        // Surrounding whitespace is accepted, and so is a missing integer part.
        assertEquals(-0.5, RuntimeLibrary.stringToDouble(" \n-.5\t".toCharArray()));
        assertEquals(12.0, RuntimeLibrary.stringToDouble("12.".toCharArray()));
        // Neither an exponent nor a leading plus sign is allowed, so both inputs yield NaN.
        assertTrue(Double.isNaN(RuntimeLibrary.stringToDouble("1e3".toCharArray())));
        assertTrue(Double.isNaN(RuntimeLibrary.stringToDouble("+1".toCharArray())));
        assertTrue(Double.isNaN(RuntimeLibrary.stringToDouble("".toCharArray())));
        // stringToInt gives 0 where stringToDouble would give NaN.
        assertEquals(0, RuntimeLibrary.stringToInt("abc".toCharArray()));
    }

    @Test
    public void numberToStringFollowsXPath()
    {
        assertEquals("3", new String(RuntimeLibrary.doubleToCharArray10(3.0)));
        // Negative zero prints without its sign.
        assertEquals("0", RuntimeLibrary.doubleToString10(Double.valueOf(-0.0)));
        assertEquals("0.1", RuntimeLibrary.doubleToString10(Double.valueOf(0.1)));
        // Large and small magnitudes are printed in full decimal digits, never in exponent form.
        assertEquals("100000000000000000000", RuntimeLibrary.doubleToString10(Double.valueOf(1e20)));
        assertEquals("0.00000015", RuntimeLibrary.doubleToString10(Double.valueOf(1.5e-7)));
        assertEquals("-Infinity", RuntimeLibrary.doubleToString10(Double.valueOf(Double.NEGATIVE_INFINITY)));
        assertEquals("NaN", new String(RuntimeLibrary.floatToCharArray10(Float.NaN)));
        // The trailing zeros of the scale are dropped.
        assertEquals("2.5", RuntimeLibrary.decimalToString(new BigDecimal("2.500")));
    }

    @Test
    public void resultTreeFragmentIsBuiltThroughTheOutputBuilder() throws Exception
    {
        XDMManagerFactory factory = new XDMManagerFactory();
        XDMCursor_SAXBuildable rtf = factory.getXDMManagerDTM().getRTFXDMCursor();
        SerializationHandler builder = RuntimeLibrary.getOutputDomBuilder(rtf);
        builder.startDocument();
        builder.startElement("", "a", "a");
        builder.characters("12".toCharArray(), 0, 2);
        builder.endElement("", "a", "a");
        builder.endDocument();
        // flushPending pushes any buffered events into rtf before it is read.
        builder.flushPending();
        // The fragment's string value "12" converts to 12.
        assertEquals(12.0, RuntimeLibrary.cursorToDouble(rtf));
        assertEquals("a", rtf.getAxisCursor(Axis.CHILD).getNodeNameX());
    }

    @Test
    public void documentLoadsOnceAndResolvesAgainstTheBase() throws Exception
    {
        File dir = Files.createTempDirectory("xdm").toFile();
        File doc = new File(dir, "d.xml");
        try (FileWriter w = new FileWriter(doc)) {
            w.write("<d>n</d>");
        }
        // The s.xsl file is never written; only its URI is used, as the base against which d.xml
        // is resolved.
        String sheet = new File(dir, "s.xsl").toURI().toString();
        XDMManagerFactory factory = new XDMManagerFactory();
        // The fragment identifier does not stop d.xml from loading; the result's string value is
        // still "n".
        XDMCursor first = LoadDocument.documentF(factory, null, "d.xml#frag", sheet, false, null, null);
        XDMCursor again = LoadDocument.documentF(factory, null, doc.toURI().toString(), null, false, null, null);
        assertEquals("n", first.getStringValueX());
        // A relative order of 0 shows that loading by absolute URI returned the node already
        // loaded, not a second copy.
        assertEquals(0, first.relativeDocOrder(again));
        // a missing document is left out when not fatal
        assertEquals(0, LoadDocument.documentF(factory, null, "missing.xml", sheet, false, null, null).getLength());
    }
}
