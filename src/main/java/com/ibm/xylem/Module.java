package com.ibm.xylem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.xylem.types.TypeLambda;

/**
 * A unit of compilation: functions by name, and (as the type store) the data
 * types and their constructors, and type aliases.
 */
public class Module extends AbstractTypeStore {
    protected String m_name;
    protected Map m_functions = new LinkedHashMap();
    protected Map m_typeLambdas = new HashMap();
    protected Set m_forcedFunctions = new LinkedHashSet();
    protected Map m_signatures = new HashMap();
    protected boolean m_preserveInputTypeAnnotations;
    protected Program m_program;

    public Module() {
    }

    public Module(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    // ------------------------------------------------------------------
    // Functions

    /**
     * Adds the function, replacing one of the same name.
     */
    public void addFunction(Function function) {
        m_functions.put(function.getName(), function);
        function.setModule(this);
    }

    /**
     * @return the function of the name, or null; a name "m$f" of another
     *         module of the program is looked up in the program
     */
    public Function getFunction(String name) {
        Function f = (Function) m_functions.get(name);
        if (f == null && m_program != null && m_program != this && name != null && name.indexOf('$') > 0) {
            f = m_program.getFunction(name);
        }
        return f;
    }

    /**
     * @return the program this module is part of, or null
     */
    public Program getProgram() {
        return m_program;
    }

    void setProgram(Program program) {
        m_program = program;
    }

    /**
     * @return the functions, in the order they were added
     */
    public Collection getFunctions() {
        return m_functions.values();
    }

    /**
     * Makes the function be generated even if nothing calls it.
     */
    public void forceFunctionGeneration(Function function) {
        if (function != null) {
            m_forcedFunctions.add(function);
        }
    }

    public Set getForcedFunctions() {
        return m_forcedFunctions;
    }

    /**
     * @return the signature of the function as fixed by formalizeSignature, or
     *         that of the function of the name, or null
     */
    public FunctionSignature getFunctionSignature(String name) {
        FunctionSignature s = (FunctionSignature) m_signatures.get(name);
        if (s != null) {
            return s;
        }
        Function f = getFunction(name);
        return f == null ? null : f.getSignature();
    }

    /**
     * Fixes the signatures of the functions, as they are after type checking,
     * under the prefix given.
     */
    public void formalizeSignature(String prefix) {
        m_signatures.clear();
        for (Iterator it = new ArrayList(m_functions.values()).iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            FunctionSignature s = f.getSignature();
            m_signatures.put(prefix + f.getName(), s);
            m_signatures.put(f.getName(), s);
        }
    }

    public boolean getPreserveInputTypeAnnotations() {
        return m_preserveInputTypeAnnotations;
    }

    // ------------------------------------------------------------------
    // Types

    /**
     * @return the type alias of the name, or null
     */
    public TypeLambda lookupTypeLambda(String module, String name) {
        TypeLambda l = (TypeLambda) m_typeLambdas.get(lambdaKey(module, name));
        if (l == null && module != null) {
            l = (TypeLambda) m_typeLambdas.get(lambdaKey(null, name));
        }
        return l;
    }

    private static String lambdaKey(String module, String name) {
        return (module == null || module.length() == 0 ? "" : module + ".") + name;
    }

    // ------------------------------------------------------------------
    // Whole-module jobs

    /**
     * Type-checks every function; polymorphic functions called with known types
     * get specializations added to the module.
     */
    public void typeCheck() throws TypeCheckException {
        for (Iterator it = new ArrayList(m_functions.values()).iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            f.typeCheck(this, new LinkedList());
        }
    }

    /**
     * Reduces every monomorphic function to basic form. Polymorphic functions
     * are left as they are: only their specializations are generated.
     */
    public void reduce() {
        for (Iterator it = new ArrayList(m_functions.values()).iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            if (!f.isPolymorphic()) {
                f.reduce();
            }
        }
    }

    /**
     * Recomputes the type information of the reduced functions.
     */
    public void typeCheckReduced() {
        for (Iterator it = new ArrayList(m_functions.values()).iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            if (f.getTypeEnvironment() == null) {
                try {
                    f.typeCheck(this, new LinkedList());
                } catch (TypeCheckException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
            if (!f.isPolymorphic()) {
                f.typeCheckReduced();
            }
        }
    }

    public void clearTypeInformation() {
        for (Iterator it = m_functions.values().iterator(); it.hasNext();) {
            ((Function) it.next()).clearTypeInformation();
        }
    }

    /**
     * Runs the optimizer over every function body.
     */
    public void optimize(Optimizer optimizer) {
        optimizer.optimize(this);
    }

    /**
     * Prints the data types and functions of the module in the text form.
     */
    public void toString(PrettyPrinter printer) {
        if (m_name != null && m_name.length() > 0) {
            printer.print("(module " + m_name + ")");
            printer.newline();
        }
        for (Iterator it = getCompoundTypes().iterator(); it.hasNext();) {
            Object t = it.next();
            if (t instanceof com.ibm.xylem.types.AbstractDataType) {
                ((com.ibm.xylem.types.AbstractDataType) t).toString(printer, 0);
                printer.newline();
            }
        }
        for (Iterator it = m_functions.values().iterator(); it.hasNext();) {
            ((Function) it.next()).toString(printer, 0);
            printer.newline();
        }
    }

    /**
     * @return the functions reachable from the given ones through calls
     */
    public Set reachableFunctions(Collection roots) {
        Set result = new LinkedHashSet();
        List work = new ArrayList(roots);
        while (!work.isEmpty()) {
            Function f = (Function) work.remove(work.size() - 1);
            if (f == null || !result.add(f)) {
                continue;
            }
            work.addAll(Function.resolveNames(this, f.getFunctionsCalled()));
        }
        return result;
    }

    /**
     * Writes the compiled program as the object file name.xyo in the directory (the current
     * directory when null); WriteObjectFileHelper gives the format.
     */
    public static void saveCompiled(Program program, File directory, String name) throws IOException {
        File file = new File(directory == null ? new File(".") : directory, name + WriteObjectFileHelper.FILE_EXTENSION);
        try (java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(file))) {
            new WriteObjectFileHelper(out).writeProgram(program);
        }
    }

    /**
     * Reads a program saved by saveCompiled. Its functions are as they were saved, not yet type
     * checked.
     *
     * @throws IOException if the file is not an object file or is damaged
     */
    public static Program loadCompiled(File file) throws Exception {
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(file))) {
            return new ReadObjectFileHelper(in).readProgram();
        } catch (java.io.EOFException e) {
            throw new IOException("damaged object file " + file + ": it ends too early");
        }
    }
}
