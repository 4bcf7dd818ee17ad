package com.ibm.xylem.codegen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.ibm.xylem.Type;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.LazyStreamType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.utils.XylemError;

/**
 * The Java / C++ source generator's context. Instructions append statements to the code of the
 * current function (append), and get variables holding their values back; declarations that belong
 * to the class rather than to a function are collected in separate sections: constants (static
 * fields and their initialisation), static statements, per-translet members, text before the
 * class, and recycle statements.
 */
public class DataFlowCodeGenerationHelper extends CodeGenerationHelper {

    /** A pooled array constant, named m_identifier. */
    public static class ConstantEntry {
        public final String m_identifier;
        public final int m_length;

        public ConstantEntry(String identifier, int length) {
            m_identifier = identifier;
            m_length = length;
        }
    }

    /**
     * Which data-type classes are pooled (their objects recycled instead of allocated anew).
     */
    public class PooledObjectHelper {
        protected final Map m_pooledClasses = new LinkedHashMap();

        public void addPooledClass(NamedType type, String implementationName) {
            m_pooledClasses.put(implementationName, type);
        }

        /** Objects are pooled only in C++ output (Java relies on its garbage collector). */
        public boolean isReusable(String implementationName) {
            return isTargetCPP() && m_pooledClasses.containsKey(implementationName);
        }

        /**
         * Declares the variable and sets it to an object of the class taken from the class's
         * pool (a member array with a count), or to a new object when the pool is empty.
         */
        public void generateNew(DataFlowCodeGenerationHelper helper, String variable, String implementationName) {
            String pool = "m_pool_" + helper.getSafeName(implementationName);
            helper.allocateThreadLocalVariable(pool, implementationName + "*");
            helper.allocateThreadLocalVariable(pool + "_size", "int");
            String size = helper.generateThreadLocalVarReference(pool + "_size");
            helper.append(implementationName + " " + variable + " = " + size + " > 0 ? " + helper.generateThreadLocalVarReference(pool)
                          + "[--" + size + "] : new " + implementationName + "_;\n");
        }
    }

    /** "." (Java) or "->" (C++): member access through a reference. */
    public final String m_dot;
    /** "null" or "NULL". */
    public final String m_null;
    /** Appended to an element type to name its array type: "[]" or "*". */
    public final String m_arraySuffix;
    /** "final" or "const". */
    public final String m_finalKeyword;
    /** Prefix of the names of the constant-holding classes (class name + "_"). */
    public final String m_constantsClassPrefix;
    /**
     * Multi-partition output (Java): the directory the partition classes are written to, each in a
     * file of its own, instead of the buffer; null for single-file output.
     */
    public File m_basePath = null;
    public final PooledObjectHelper m_mmh = new PooledObjectHelper();

    protected StringBuffer m_code = new StringBuffer();
    protected final StringBuffer m_constantDeclarations = new StringBuffer();
    /** C++: the definitions of the static fields, after the class. */
    protected final StringBuffer m_constantDefinitions = new StringBuffer();
    protected final StringBuffer m_constantStatements = new StringBuffer();
    protected final StringBuffer m_staticStatements = new StringBuffer();
    protected final StringBuffer m_memberDeclarations = new StringBuffer();
    protected final StringBuffer m_preClass = new StringBuffer();
    protected final StringBuffer m_recycleStatements = new StringBuffer();
    /** The classes (Java) or structs (C++) of the data types. */
    protected final StringBuffer m_dataTypes = new StringBuffer();
    /** The generated methods, and (C++) their declarations in the class. */
    protected final StringBuffer m_methods = new StringBuffer();
    protected final StringBuffer m_methodDeclarations = new StringBuffer();

    protected final Set m_threadLocals = new HashSet();
    protected final HashMap m_constantArrays = new HashMap();
    protected final Map m_lazyStreamTypeRequests = new LinkedHashMap();
    /** Helper classes of types (closures, promises) by name: their text, beside the data types. */
    protected final Map m_typeClasses = new LinkedHashMap();
    protected int m_identifiers = 0;
    protected int m_memberIdentifiers = 0;
    protected int m_constantClassIndex = 0;
    protected FunctionGenerationStyle m_currentFGS;

    public DataFlowCodeGenerationHelper(String className, CodeGenerationSettings settings) {
        setSettings(settings);
        setClassName(className);
        boolean cpp = getSettings().isTargetCPP();
        m_dot = cpp ? "->" : ".";
        m_null = cpp ? "NULL" : "null";
        m_arraySuffix = cpp ? "*" : "[]";
        m_finalKeyword = cpp ? "const" : "final";
        m_constantsClassPrefix = className + "_";
    }

    public boolean isTargetCPP() {
        return getSettings().isTargetCPP();
    }

    public boolean isTargetJava() {
        return !getSettings().isTargetCPP();
    }

    // --- the code of the current function

    public DataFlowCodeGenerationHelper append(String s) {
        m_code.append(s);
        return this;
    }

    public DataFlowCodeGenerationHelper append(char c) {
        m_code.append(c);
        return this;
    }

    public DataFlowCodeGenerationHelper append(Object o) {
        m_code.append(o);
        return this;
    }

    /** The code appended so far. */
    public StringBuffer getCode() {
        return m_code;
    }

    /** Returns the code appended so far and starts a new, empty one. */
    public String takeCode() {
        String s = m_code.toString();
        m_code = new StringBuffer();
        return s;
    }

    /**
     * Declares a local of the type and assigns the value: "T var = value;". The type is resolved in
     * the tracker's type environment.
     */
    public void appendAssignment(String variable, Type type, String value, CodeGenerationTracker tracker) {
        m_code.append(resolve(type, tracker).getImplementationName(this)).append(' ').append(variable)
            .append(" = ").append(value).append(";\n");
    }

    /** The type resolved in the tracker's type environment, as far as it is bound. */
    protected static Type resolve(Type type, CodeGenerationTracker tracker) {
        if (tracker == null || tracker.m_typeEnvironment == null) return type;
        Type resolved = type.resolveType(tracker.m_typeEnvironment);
        return resolved == null ? type : resolved;
    }

    // --- class-level sections

    /** Declares a static field of the class holding the value. */
    public void appendConstantAssignment(String variable, Type type, String value, CodeGenerationTracker tracker) {
        String typeName = resolve(type, tracker).getImplementationName(this);
        if (isTargetCPP()) {
            m_constantDeclarations.append("static ").append(typeName).append(' ').append(variable).append(";\n");
            m_constantDefinitions.append(typeName).append(' ').append(getStaticFieldPrefix()).append(variable).append(";\n");
            m_staticStatements.append(getStaticFieldPrefix()).append(variable).append(" = ").append(value).append(";\n");
        } else {
            m_constantDeclarations.append("public static ").append(typeName).append(' ').append(variable)
                .append(" = ").append(value).append(";\n");
        }
    }

    /**
     * Text at the level of the class's members, beside the constants: fields with their
     * initialisers, helper methods.
     */
    public void appendConstantStatement(String statement) {
        m_constantStatements.append(statement);
    }

    /** A statement of the class's static initialisation, run after the constants are set. */
    public void appendStaticStatement(String statement) {
        m_staticStatements.append(statement);
    }

    /** Text emitted before the class (C++ forward declarations). */
    public void appendPreClass(String text) {
        m_preClass.append(text);
    }

    /** A statement of the method that resets the per-translet state for reuse. */
    public void appendRecycleStatement(String statement) {
        m_recycleStatements.append(statement);
    }

    public String getConstantDeclarations() {
        return m_constantDeclarations.toString();
    }

    /** What names a static field of the generated class from code inside it. */
    public String getStaticFieldPrefix() {
        return getClassName() + (isTargetCPP() ? "::" : ".");
    }

    public int getConstantClassIndex() {
        return m_constantClassIndex;
    }

    public String getConstantsClassPrefix() {
        return m_constantsClassPrefix;
    }

    // --- constants

    /**
     * A static field of the given implementation type set to the value.
     *
     * @return the expression reading it
     */
    public String generateConstant(String typeName, String value) {
        String name = "s_" + generateNewMemberVariableName();
        if (isTargetCPP()) {
            m_constantDeclarations.append("static ").append(typeName).append(' ').append(name).append(";\n");
            m_constantDefinitions.append(typeName).append(' ').append(getStaticFieldPrefix()).append(name).append(";\n");
            m_staticStatements.append(getStaticFieldPrefix()).append(name).append(" = ").append(value).append(";\n");
        } else {
            m_constantDeclarations.append("public static final ").append(typeName).append(' ').append(name)
                .append(" = ").append(value).append(";\n");
        }
        return getStaticFieldPrefix() + name;
    }

    /** An expression of type char[] (Java) or a char array (C++) holding the string's characters. */
    public String generateStringConstant(String s) {
        if (isTargetCPP()) {
            return "NEW_CHARS(" + quote(s) + ", " + s.length() + ")";
        }
        return quote(s) + ".toCharArray()";
    }

    /** A Java string literal for the text. */
    public static String quote(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = hex.length(); k < 4; k++) sb.append('0');
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * A static array of the given element values (code strings of elements of elementType). Equal
     * element lists share one array.
     */
    public ConstantEntry addConstantElements(String[] elements, Type elementType) {
        String elementTypeName = elementType == null ? "Object" : elementType.getImplementationName(this);
        StringBuffer init = new StringBuffer();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) init.append(", ");
            init.append(elements[i]);
        }
        String key = elementTypeName + m_arraySuffix + "{" + init + "}";
        ConstantEntry entry = (ConstantEntry) m_constantArrays.get(key);
        if (entry != null) {
            return entry;
        }
        String name = "s_" + generateNewMemberVariableName();
        if (isTargetCPP()) {
            m_constantDeclarations.append("static ").append(elementTypeName).append("* ").append(name).append(";\n");
            m_constantDefinitions.append(elementTypeName).append("* ").append(getStaticFieldPrefix()).append(name).append(";\n");
            m_staticStatements.append("static ").append(elementTypeName).append(' ').append(name).append("_elements[] = { ")
                .append(init).append(" };\n").append(getStaticFieldPrefix()).append(name).append(" = ").append(name)
                .append("_elements;\n");
            entry = new ConstantEntry(getStaticFieldPrefix() + name, elements.length);
            m_constantArrays.put(key, entry);
            return entry;
        }
        m_constantDeclarations.append("public static final ").append(elementTypeName).append("[] ").append(name)
            .append(" = new ").append(elementTypeName).append("[] { ").append(init).append(" };\n");
        entry = new ConstantEntry(name, elements.length);
        m_constantArrays.put(key, entry);
        return entry;
    }

    // --- names

    public String generateNewLocalVariableName() {
        return "v" + (m_identifiers++);
    }

    /** A fresh local named after the hint (a String or char[] name, or null). */
    public String generateNewLocalVariableName(Object prefix) {
        if (prefix == null) return generateNewLocalVariableName();
        return getSafeName(prefix) + "_" + (m_identifiers++);
    }

    public String generateNewMemberVariableName() {
        return "m" + (m_memberIdentifiers++);
    }

    public String generateNewMemberVariableName(String suffix) {
        return generateNewMemberVariableName() + getSafeName(suffix);
    }

    /**
     * The expression naming the translet the current code runs for: "C.this" (Java; it also holds
     * inside the closure classes of C), "this" (C++), or, when all methods are static, the
     * parameter that carries it.
     */
    public String generateThisVar() {
        if (getSettings().isMakeAllMethodsStatic()) return "__this__";
        return isTargetCPP() ? "this" : getClassName() + ".this";
    }

    // --- per-translet variables: members of the generated class

    public void allocateThreadLocalVariable(String name, String typeName) {
        if (m_threadLocals.add(name)) {
            m_memberDeclarations.append(isTargetCPP() ? "" : "public ").append(typeName).append(" m_tls_").append(name).append(";\n");
        }
    }

    public String generateThreadLocalVarReference(String name) {
        return generateThisVar() + m_dot + "m_tls_" + name;
    }

    // --- functions and helper classes

    public void startFunction(FunctionGenerationStyle style) {
        m_currentFGS = style;
    }

    public String getCurrentFunction() {
        return m_currentFGS == null ? null : m_currentFGS.getFunction().getName();
    }

    public FunctionGenerationStyle getCurrentFunctionGenerationStyle() {
        return m_currentFGS;
    }

    public void requestLazyStreamTypeGeneration(String name, LazyStreamType type) {
        if (!m_lazyStreamTypeRequests.containsKey(name)) {
            m_lazyStreamTypeRequests.put(name, type);
        }
    }

    public Map getLazyStreamTypeRequests() {
        return m_lazyStreamTypeRequests;
    }

    // --- the whole program

    /** Generates the class (Java) or struct (C++) of the data type. */
    public void addDataType(AbstractDataType type) {
        String code = takeCode();
        try {
            type.generateDeclarationCode(this);
        } catch (IOException e) {
            throw new XylemError("ERR_SYSTEM", e.toString());
        }
        type.generateCode(this);
        m_dataTypes.append(takeCode());
        m_code.append(code);
    }

    /**
     * Adds the class (Java: nested in the generated class) or struct (C++) that implements a type,
     * once per name.
     */
    public void addTypeClass(String name, String text) {
        if (!m_typeClasses.containsKey(name)) {
            m_typeClasses.put(name, text);
        }
    }

    /** Generates each queued function form, including those queued while generating. */
    public void generateRequestedFunctions() {
        while (!functionGenerationRequestsIsEmpty()) {
            Iterator it = functionGenerationRequestsIterator();
            FunctionGenerationStyle style = (FunctionGenerationStyle) it.next();
            it.remove();
            String code = takeCode();
            startFunction(style);
            style.generateCodeBasedOnDataFlow(this);
            m_methods.append(takeCode());
            m_code.append(code);
            startFunction(null);
        }
    }

    /** Java: the class NAME_Partition0 (see writeOut). */
    protected String partitionText(String partition, String partitionFinal) {
        StringBuffer text = new StringBuffer("abstract class " + partition + " extends " + partitionFinal + " {\n");
        text.append(m_constantDeclarations).append(m_constantStatements).append(m_memberDeclarations);
        text.append("static {\n" + m_staticStatements + "}\n");
        text.append(m_dataTypes);
        for (Iterator it = m_typeClasses.values().iterator(); it.hasNext();) {
            text.append((String) it.next());
        }
        text.append("public void __xylem_recycle() {\n" + m_recycleStatements + "}\n");
        return text.append("}\n").toString();
    }

    /** Java: the class NAME_PartitionFinal (see writeOut). */
    protected String finalPartitionText(String partitionFinal, String baseClass) {
        StringBuffer text = new StringBuffer("abstract class " + partitionFinal + (baseClass == null ? "" : " extends " + baseClass) + " {\n");
        text.append(takeCode());
        for (Iterator it = m_lazyStreamTypeRequests.entrySet().iterator(); it.hasNext();) {
            Map.Entry request = (Map.Entry) it.next();
            text.append(lazyStreamClass((String) request.getKey(), (LazyStreamType) request.getValue()));
        }
        return text.append("}\n").toString();
    }

    private static void writeFile(File file, String text) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new XylemError("ERR_SYSTEM", "cannot write " + file + ": " + e);
        }
    }

    /**
     * The class of a lazy stream: its elements are computed on demand by the get(index) that the
     * producer of the stream supplies. Java: its nested class NAME.array holds a stream (an array)
     * as a lazy stream (see JavaDowncastInstruction), as the bytecode's NAME$array.
     */
    protected String lazyStreamClass(String name, LazyStreamType type) {
        String element = type.getElementType().getImplementationName(this);
        if (isTargetCPP()) {
            return "struct " + name + " {\nvirtual " + element + " get(int index) = 0;\n};\n";
        }
        return "static abstract class " + name + " {\npublic abstract " + element + " get(int index);\n"
            + "static class array extends " + name + " {\nfinal " + element + m_arraySuffix + " m_array;\n"
            + "array(" + element + m_arraySuffix + " a) { m_array = a; }\n"
            + "public " + element + " get(int index) { return m_array[index]; }\n}\n}\n";
    }

    /** C++: the declaration of a method in the class, whose definition follows the class. */
    public void appendMethodDeclaration(String declaration) {
        m_methodDeclarations.append(declaration);
    }

    /**
     * Writes the generated program. Java: the methods go to out, as members of the class the
     * caller has opened, "class NAME extends NAME_Partition0 {"; the buffer gets the classes that
     * follow it: NAME_Partition0 (constants, members, data types, static initialisation and
     * __xylem_recycle) extending NAME_PartitionFinal (the lazy-stream classes), which extends the
     * base class when one is given. With m_basePath set, these two classes go to files of their
     * own there instead (JavaC finds them beside the sources it compiles). C++: out gets the
     * forward declarations, the data-type structs, the class NAME with its members and method
     * declarations, the static initialisation and the methods; the buffer stays empty.
     */
    public void writeOut(PrintWriter out, MemoryEfficientBuffer buffer, String baseClass) {
        String partition = m_constantsClassPrefix + "Partition" + m_constantClassIndex;
        String partitionFinal = m_constantsClassPrefix + "PartitionFinal";
        if (isTargetJava()) {
            out.print(m_methods);
            if (m_basePath != null) {
                writeFile(new File(m_basePath, partition + ".java"), partitionText(partition, partitionFinal));
                writeFile(new File(m_basePath, partitionFinal + ".java"), finalPartitionText(partitionFinal, baseClass));
            } else {
                buffer.append(partitionText(partition, partitionFinal));
                buffer.append(finalPartitionText(partitionFinal, baseClass));
            }
        } else {
            out.print(m_preClass);
            out.print(m_dataTypes);
            for (Iterator it = m_typeClasses.values().iterator(); it.hasNext();) {
                out.print((String) it.next());
            }
            out.print("class " + getClassName() + " {\npublic:\n");
            out.print(m_constantDeclarations);
            out.print(m_memberDeclarations);
            out.print(m_constantStatements);
            out.print(m_methodDeclarations);
            out.print("static void __xylem_static();\nvoid __xylem_recycle();\n};\n\n");
            out.print(m_constantDefinitions);
            out.print("void " + getClassName() + "::__xylem_static() {\n" + m_staticStatements + "}\n\n");
            out.print("void " + getClassName() + "::__xylem_recycle() {\n" + m_recycleStatements + "}\n\n");
            for (Iterator it = m_lazyStreamTypeRequests.entrySet().iterator(); it.hasNext();) {
                Map.Entry request = (Map.Entry) it.next();
                out.print(lazyStreamClass((String) request.getKey(), (LazyStreamType) request.getValue()));
            }
            out.print(m_methods);
            out.print(takeCode());
        }
        out.flush();
    }
}
