package com.ibm.xtq.xslt.runtime;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMAbstractCursor;
import com.ibm.xtq.xml.xdm.ref.XDMNodeArrayCursor;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObject;

/**
 * The XPath 1.0 function library and value rules of the translets: conversions between node-sets
 * (cursors), strings, numbers and booleans, comparisons, and the node-set functions.
 */
public final class BasisLibrary
{
    private BasisLibrary()
    {
    }

    // ---- conversions ----

    /** XPath boolean() */
    public static boolean booleanF(Object obj)
    {
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }
        if (obj instanceof Number) {
            double d = ((Number) obj).doubleValue();
            return d != 0.0 && !Double.isNaN(d);
        }
        if (obj instanceof String) {
            return ((String) obj).length() > 0;
        }
        if (obj instanceof XDMCursor) {
            return !((XDMCursor) obj).isEmpty();
        }
        if (obj instanceof XSLTObject) {
            return ((XSLTObject) obj).getBoolean();
        }
        return obj != null;
    }

    /** XPath number() */
    public static double numberF(Object obj)
    {
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? 1.0 : 0.0;
        }
        if (obj instanceof String) {
            return RuntimeLibrary.stringToNumber((String) obj);
        }
        if (obj instanceof XDMCursor) {
            return RuntimeLibrary.stringToNumber(stringF(obj));
        }
        if (obj instanceof XSLTObject) {
            return ((XSLTObject) obj).getNumber();
        }
        return obj == null ? Double.NaN : RuntimeLibrary.stringToNumber(obj.toString());
    }

    /** XPath string() */
    public static String stringF(Object obj)
    {
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof XDMCursor) {
            XDMCursor c = (XDMCursor) obj;
            return c.isEmpty() ? "" : c.getStringValueX();
        }
        if (obj instanceof Double || obj instanceof Float) {
            return RuntimeLibrary.doubleToString10(Double.valueOf(((Number) obj).doubleValue()));
        }
        if (obj instanceof java.math.BigDecimal) {
            return RuntimeLibrary.decimalToString((java.math.BigDecimal) obj);
        }
        if (obj instanceof Number) {
            return RuntimeLibrary.doubleToString10(Double.valueOf(((Number) obj).doubleValue()));
        }
        if (obj instanceof XSLTObject) {
            return ((XSLTObject) obj).getString();
        }
        return obj == null ? "" : obj.toString();
    }

    /**
     * XPath string() with an optional argument: when obj is null the string value of the context
     * node is taken, as string() without argument does.
     */
    public static String stringF(Object obj, XDMCursor context)
    {
        return stringF(obj == null ? (Object) context : obj);
    }

    /** @return the node-set a value stands for; only node-sets convert to node-sets */
    public static XDMCursor nodesetF(Object obj)
    {
        if (obj instanceof XDMCursor) {
            return (XDMCursor) obj;
        }
        if (obj instanceof XSLTObject) {
            return ((XSLTObject) obj).getNodeset();
        }
        throw new RuntimeError("ERR_CONVERT_ATOMIC_NODES", obj == null ? null : obj.getClass().getName());
    }

    // ---- comparisons ----

    /**
     * XPath 1.0 comparison (= != &lt; &lt;= &gt; &gt;=, codes of {@link Operators}). When exactly
     * one operand is a node-set it is taken as the left operand and op as relative to it, the
     * convention of every caller (the generated code always passes the node-set first and the
     * reversed operator when it was written on the right).
     */
    public static boolean compare(Object left, Object right, int op)
    {
        if (!(left instanceof XDMCursor) && right instanceof XDMCursor) {
            Object t = left;
            left = right;
            right = t;
        }
        if (left instanceof XDMCursor) {
            XDMCursor cursor = (XDMCursor) left;
            if (right instanceof XDMCursor) {
                return compare(cursor, (XDMCursor) right, op);
            }
            if (right instanceof Boolean) {
                return compareAtomic(Boolean.valueOf(!cursor.isEmpty()), right, op);
            }
            if (right instanceof Number) {
                return compare(cursor, ((Number) right).doubleValue(), op);
            }
            return compare(cursor, stringF(right), op);
        }
        return compareAtomic(left, right, op);
    }

    /** node-set op string: true when some node's string value compares true */
    public static boolean compare(XDMCursor left, String right, int op)
    {
        if (op != Operators.EQ && op != Operators.NE) {
            return compare(left, RuntimeLibrary.stringToNumber(right), op);
        }
        String[] values = stringValues(left);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(right) == (op == Operators.EQ)) {
                return true;
            }
        }
        return false;
    }

    /** node-set op number: true when some node's string value, as a number, compares true */
    public static boolean compare(XDMCursor left, double right, int op)
    {
        String[] values = stringValues(left);
        for (int i = 0; i < values.length; i++) {
            if (compareNumbers(RuntimeLibrary.stringToNumber(values[i]), right, op)) {
                return true;
            }
        }
        return false;
    }

    /** node-set op node-set: true when some pair of nodes compares true */
    public static boolean compare(XDMCursor left, XDMCursor right, int op)
    {
        String[] l = stringValues(left);
        String[] r = stringValues(right);
        for (int i = 0; i < l.length; i++) {
            for (int j = 0; j < r.length; j++) {
                boolean result;
                if (op == Operators.EQ || op == Operators.NE) {
                    result = l[i].equals(r[j]) == (op == Operators.EQ);
                } else {
                    result = compareNumbers(RuntimeLibrary.stringToNumber(l[i]), RuntimeLibrary.stringToNumber(r[j]), op);
                }
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two values none of which is a node-set: = and != compare as booleans when one is a boolean,
     * else as numbers when one is a number, else as strings; the other operators compare numbers.
     */
    private static boolean compareAtomic(Object left, Object right, int op)
    {
        if (op == Operators.EQ || op == Operators.NE) {
            boolean equal;
            if (left instanceof Boolean || right instanceof Boolean) {
                equal = booleanF(left) == booleanF(right);
            } else if (left instanceof Number || right instanceof Number) {
                equal = numberF(left) == numberF(right);
            } else {
                equal = stringF(left).equals(stringF(right));
            }
            return equal == (op == Operators.EQ);
        }
        return compareNumbers(numberF(left), numberF(right), op);
    }

    private static boolean compareNumbers(double l, double r, int op)
    {
        switch (op) {
        case Operators.EQ:
            return l == r;
        case Operators.NE:
            return l != r;
        case Operators.GT:
            return l > r;
        case Operators.LT:
            return l < r;
        case Operators.GE:
            return l >= r;
        case Operators.LE:
            return l <= r;
        default:
            throw new IllegalArgumentException("unknown comparison operator " + op);
        }
    }

    /** @return the string values of the nodes of the cursor (from its position on) */
    private static String[] stringValues(XDMCursor cursor)
    {
        XDMCursor c = cursor.cloneXDMCursor();
        String[] values = new String[Math.max(c.getLength(), 0)];
        int n = 0;
        while (!c.isEmpty()) {
            if (n == values.length) {
                values = Arrays.copyOf(values, n * 2 + 1);
            }
            values[n++] = c.getStringValueX();
            c.nextNode();
        }
        return Arrays.copyOf(values, n);
    }

    // ---- node-set functions ----

    /** XPath position(): the position of the current node in the current node list */
    public static int positionF(XDMCursor cursor)
    {
        return cursor.getPosition();
    }

    /** XPath sum(): the sum of the numbers of the string values of the nodes */
    public static double sumF(XDMCursor cursor)
    {
        String[] values = stringValues(cursor);
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) {
            sum += RuntimeLibrary.stringToNumber(values[i]);
        }
        return sum;
    }

    /**
     * XPath id(): the elements of the context node's document whose ID is one of the
     * whitespace-separated tokens of the value (of each node's string value for a node-set), in
     * document order.
     */
    public static XDMCursor idF(XDMCursor context, Object value)
    {
        DTMManager manager = context.getDTMManager();
        if (context.isEmpty()) {
            return new XDMNodeArrayCursor(manager, new int[0]);
        }
        StringBuffer tokens = new StringBuffer();
        if (value instanceof XDMCursor) {
            String[] values = stringValues((XDMCursor) value);
            for (int i = 0; i < values.length; i++) {
                tokens.append(values[i]).append(' ');
            }
        } else {
            tokens.append(stringF(value));
        }
        DTM dtm = manager.getDTM(context.getNodeHandle());
        StringTokenizer st = new StringTokenizer(tokens.toString(), " \t\r\n");
        int[] found = new int[st.countTokens()];
        int n = 0;
        while (st.hasMoreTokens()) {
            int element = dtm.getElementById(st.nextToken());
            if (element != DTM.NULL) {
                found[n++] = element;
            }
        }
        return new XDMNodeArrayCursor(manager, XDMAbstractCursor.docOrderUnique(manager, Arrays.copyOf(found, n)));
    }

    /**
     * XPath generate-id(): a name unique among the nodes of the transformation, the same for the
     * same node; "" for an empty node-set. Node handles are unique within the translet's
     * document manager, so the translet itself adds nothing to the name.
     */
    public static String generate_idF(XDMCursor cursor, AbstractTranslet translet)
    {
        if (cursor.isEmpty()) {
            return "";
        }
        int node = cursor.getNodeHandle();
        DTMManager manager = cursor.getDTMManager();
        return "N" + (node >>> DTMManager.IDENT_DTM_NODE_BITS) + "x" + (node & manager.getNodeIdentityMask());
    }

    /** XSLT unparsed-entity-uri(): the URI of the unparsed entity of the context node's document */
    public static char[] unparsed_entity_uriF(XDMCursor context, char[] name)
    {
        if (context.isEmpty()) {
            return new char[0];
        }
        DTM dtm = context.getDTMManager().getDTM(context.getNodeHandle());
        String uri = dtm.getUnparsedEntityURI(new String(name));
        return uri == null ? new char[0] : uri.toCharArray();
    }
}
