/*
 * Holds the state every generator shares and the two services built on it. getSafeName turns any
 * name into an identifier that is legal in both Java and C++. A string-to-string memo records
 * names already generated. requestFunctionGeneration puts each distinct style on a FIFO queue only
 * once; generators drain it through the iterator. The FCG hooks at the end throw
 * UnsupportedOperationException until a subclass overrides them.
 */
package com.ibm.xylem.codegen;

import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * The state every generator shares: settings, the name of the class being generated, the memo of
 * generated names and the queue of function generation requests (each style is queued once).
 */
public abstract class CodeGenerationHelper implements CodeGeneration {

    /**
     * Holds Java keywords and literals plus C++-only words, so one mangled name suits either
     * target; getSafeName appends '_' to an exact match, e.g. "class" becomes "class_".
     */
    private static final Set s_reservedWords = new HashSet(Arrays.asList(new String[] {
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
        "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
        "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
        "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
        "volatile", "while", "true", "false", "null",
        // C++ only
        "auto", "delete", "extern", "friend", "inline", "namespace", "operator", "register", "signed",
        "sizeof", "struct", "template", "typedef", "typename", "union", "unsigned", "using", "virtual",
        "NULL" }));

    protected CodeGenerationSettings m_settings;
    protected String m_className;
    protected final HashMap m_generationMemos = new HashMap();
    protected final LinkedList m_functionGenerationRequests = new LinkedList();
    /**
     * Keeps every style ever requested, even after the iterator has removed it from the queue, so
     * a style that has already been generated is never queued again.
     */
    protected final HashSet m_requestedFunctionGenerations = new HashSet();

    protected CodeGenerationHelper() {
    }

    public CodeGenerationSettings getSettings() {
        return m_settings;
    }

    public void setSettings(CodeGenerationSettings settings) {
        // Null stands for the defaults, so getSettings returns non-null after this call; before
        // any call, m_settings is still null.
        m_settings = settings == null ? new CodeGenerationSettings() : settings;
    }

    public String getClassName() {
        return m_className;
    }

    public void setClassName(String className) {
        m_className = className;
    }

    /**
     * Letters, digits, '_' and '$' are kept; '-' and '.' become '_'; any other character becomes
     * "_x" + its hex code + "_". A leading digit or a reserved word gets a '_' added.
     */
    public String getSafeName(Object name) {
        // A char[] gives its characters; any other object gives String.valueOf, so null gives
        // "null", which the reserved-word check turns into "null_".
        String s = (name instanceof char[]) ? new String((char[]) name) : String.valueOf(name);
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$') {
                sb.append(c);
            } else if (c == '-' || c == '.') {
                sb.append('_');
            } else {
                // The hex code has no padding, e.g. a space (0x20) becomes "_x20_" and 'é' (0xe9)
                // becomes "_xe9_".
                sb.append("_x").append(Integer.toHexString(c)).append('_');
            }
        }
        // Checked after mangling, so "9lives" becomes "_9lives", an empty name becomes "_", and
        // "-x" (already "_x") is left alone.
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        String result = sb.toString();
        // Only the whole mangled name is compared, and case matters: "NULL" becomes "NULL_", but
        // "Null" stays as it is.
        if (s_reservedWords.contains(result)) {
            result = result + "_";
        }
        return result;
    }

    public String generationMemosGet(String key) {
        return (String) m_generationMemos.get(key);
    }

    public void generationMemosPut(String key, String value) {
        m_generationMemos.put(key, value);
    }

    public boolean generationMemosContainsKey(String key) {
        return m_generationMemos.containsKey(key);
    }

    public void requestFunctionGeneration(FunctionGenerationStyle style) {
        // HashSet.add returns false for a style equal to one already seen, so duplicates are
        // dropped and the queue keeps first-request order.
        if (m_requestedFunctionGenerations.add(style)) {
            m_functionGenerationRequests.addLast(style);
        }
    }

    public boolean functionGenerationRequestsIsEmpty() {
        return m_functionGenerationRequests.isEmpty();
    }

    /**
     * Iterates the pending requests in request order; remove() takes a request off the queue (it
     * is not queued again by a later request).
     */
    public Iterator functionGenerationRequestsIterator() {
        return m_functionGenerationRequests.iterator();
    }

    // Members of the FCG generation context that only an FCG generator implements.

    protected void addField(int attrs, String type, String name) {
        // Each of these FCG hooks fails at run time, naming the concrete class, unless an FCG
        // generator overrides it.
        throw new UnsupportedOperationException(getClass().getName() + " does not build fields through addField");
    }

    protected FcgMethodGen newMethodGen(FcgAttrs attrs, FcgType returnType, String name, String argNames, FcgInstructionList il) {
        throw new UnsupportedOperationException(getClass().getName() + " does not build FCG methods");
    }

    protected FcgMethodGen newConstructorGen(FcgAttrs attrs, String argNames, FcgInstructionList il) {
        throw new UnsupportedOperationException(getClass().getName() + " does not build FCG constructors");
    }

    protected void addMethod(FcgMethodGen method) {
        throw new UnsupportedOperationException(getClass().getName() + " does not build FCG methods");
    }
}
