package com.ibm.xtq.xslt.runtime;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import javax.xml.transform.URIResolver;

import org.apache.xml.dtm.ref.DTMManagerDefault;
import org.apache.xml.serializer.SerializationHandler;
import org.apache.xml.serializer.ToXMLSAXHandler;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_SAXBuildable;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.ref.XDMNodeArrayCursor;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObject;

/**
 * Helpers of the generated code: number and string conversions after the XPath rules,
 * conversion of Java values, the output builder of result-tree fragments.
 */
public final class RuntimeLibrary
{

    /** the empty character stream */
    public static final char[] s_emptyCharStream = new char[0];

    /** an XPath 1.0 Number: digits with an optional fraction, or a fraction alone */
    private static final Pattern s_number = Pattern.compile("-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");

    private RuntimeLibrary()
    {
    }

    // ---- strings to numbers ----

    /**
     * XPath 1.0 string to number: the string, without leading and trailing whitespace, must be
     * an optional minus and a decimal number without exponent; anything else is NaN.
     */
    public static double stringToNumber(String s)
    {
        int begin = 0;
        int end = s.length();
        while (begin < end && isXMLWhitespace(s.charAt(begin))) {
            begin++;
        }
        while (end > begin && isXMLWhitespace(s.charAt(end - 1))) {
            end--;
        }
        String t = s.substring(begin, end);
        if (!s_number.matcher(t).matches()) {
            return Double.NaN;
        }
        return Double.parseDouble(t);
    }

    private static boolean isXMLWhitespace(char c)
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    public static double stringToDouble(char[] s)
    {
        return stringToNumber(new String(s));
    }

    public static float stringToFloat(char[] s)
    {
        return (float) stringToNumber(new String(s));
    }

    /** number() then Java's narrowing (NaN gives 0) */
    public static int stringToInt(char[] s)
    {
        return (int) stringToNumber(new String(s));
    }

    /** @throws RuntimeError when the string is not a number (NaN has no decimal value) */
    public static BigDecimal stringToDecimal(char[] s)
    {
        String t = new String(s).trim();
        if (Double.isNaN(stringToNumber(t))) {
            throw new RuntimeError("CONVERSION_FAILED", "'" + t + "' as xs:decimal");
        }
        return new BigDecimal(t);
    }

    // ---- node-sets to numbers (the string value of the first node) ----

    public static double cursorToDouble(XDMCursor cursor)
    {
        return stringToNumber(BasisLibrary.stringF(cursor));
    }

    public static float cursorToFloat(XDMCursor cursor)
    {
        return (float) cursorToDouble(cursor);
    }

    public static int cursorToInt(XDMCursor cursor)
    {
        return (int) cursorToDouble(cursor);
    }

    public static BigDecimal cursorToDecimal(XDMCursor cursor)
    {
        return stringToDecimal(BasisLibrary.stringF(cursor).toCharArray());
    }

    // ---- numbers to strings ----

    /**
     * XPath 1.0 number to string: NaN, Infinity, -Infinity, integers without a decimal point,
     * other values in plain decimal notation with as few digits as tell the value apart.
     */
    public static String doubleToString10(Double value)
    {
        double d = value.doubleValue();
        if (Double.isNaN(d)) {
            return "NaN";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "Infinity" : "-Infinity";
        }
        if (d == 0.0) {
            return "0";
        }
        return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }

    public static String floatToString10(Float value)
    {
        float f = value.floatValue();
        if (Float.isNaN(f) || Float.isInfinite(f) || f == 0.0f) {
            return doubleToString10(Double.valueOf(f));
        }
        return new BigDecimal(Float.toString(f)).stripTrailingZeros().toPlainString();
    }

    /** a decimal without trailing zeros and without a decimal point when integral */
    public static String decimalToString(BigDecimal value)
    {
        if (value.signum() == 0) {
            return "0";
        }
        return value.stripTrailingZeros().toPlainString();
    }

    public static char[] doubleToCharArray10(double value)
    {
        return doubleToString10(Double.valueOf(value)).toCharArray();
    }

    public static char[] floatToCharArray10(float value)
    {
        return floatToString10(Float.valueOf(value)).toCharArray();
    }

    public static char[] decimalToCharArray10(BigDecimal value)
    {
        return decimalToString(value).toCharArray();
    }

    // ---- strings ----

    /** XPath contains() */
    public static boolean contains(char[] s, char[] sub)
    {
        return new String(s).indexOf(new String(sub)) >= 0;
    }

    // ---- Java values ----

    /**
     * Turns the value of a Java extension function into an XPath value: numbers become Double,
     * characters String, DOM nodes and node lists node-sets of the factory's documents; strings,
     * booleans and node-sets stay; null is the empty string; other objects give their toString().
     */
    public static Object convertJavaObject(XDMManagerFactory factory, Object value)
    {
        if (value == null) {
            return "";
        }
        if (value instanceof XSLTObject) {
            value = ((XSLTObject) value).getJavaObject(Object.class);
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Double || value instanceof XDMCursor) {
            return value;
        }
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Node || value instanceof NodeList) {
            DTMManagerDefault manager = (DTMManagerDefault) factory.getXDMManagerDTM().getDTMManager();
            if (value instanceof Node) {
                return new XDMNodeArrayCursor(manager, new int[] { manager.getDTMHandleFromNode((Node) value) });
            }
            NodeList list = (NodeList) value;
            int[] nodes = new int[list.getLength()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = manager.getDTMHandleFromNode(list.item(i));
            }
            return new XDMNodeArrayCursor(manager, nodes);
        }
        return value.toString();
    }

    // ---- result-tree fragments ----

    /** @return an output handler that builds the tree of the result-tree fragment cursor */
    public static SerializationHandler getOutputDomBuilder(XDMCursor_SAXBuildable cursor)
    {
        return new ToXMLSAXHandler(cursor.getContentHandler(), cursor.getLexicalHandler(), "UTF-8");
    }

    // ---- documents ----

    /** document() as the FCG code calls it: load failures are reported by a translet's default error handler */
    public static XDMCursor documentF(XDMManagerFactory factory, URIResolver resolver, Object arg, String stylesheetURI, boolean fatal)
    {
        return LoadDocument.documentF(factory, resolver, arg, stylesheetURI, fatal, new AbstractTranslet.DefaultErrorHandler(), null);
    }
}
