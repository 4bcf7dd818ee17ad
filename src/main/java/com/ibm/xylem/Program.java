package com.ibm.xylem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.ibm.xylem.codegen.ConventionalFunctionGenerationStyle;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.MemoryEfficientBuffer;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.ClassType;

/**
 * A whole program: a module holding the functions and data types of the
 * program, plus the modules linked into it. A name "m$f" finds function f of
 * module m.
 */
public class Program extends Module {
    protected ModuleSignature m_signature;
    protected Map m_modules = new LinkedHashMap();
    protected Set m_exportedFunctions = new LinkedHashSet();
    protected List m_functors = new ArrayList();
    protected List m_moduleImportDirectives = new ArrayList();
    protected String m_className;
    protected String m_generatedBaseClass;

    public Program() {
    }

    public Program(ModuleSignature signature) {
        m_signature = signature;
        if (signature != null) {
            m_name = signature.getName();
        }
    }

    public ModuleSignature getSignature() {
        return m_signature;
    }

    // ------------------------------------------------------------------
    // Modules

    public void addModule(Module module) {
        m_modules.put(module.getName(), module);
        module.setProgram(this);
    }

    public Module getModule(String name) {
        return (Module) m_modules.get(name);
    }

    public Collection getModules() {
        return m_modules.values();
    }

    public void addFunctor(Functor functor) {
        m_functors.add(functor);
    }

    public void addModuleImportDirective(FunctorApplicationDirective directive) {
        m_moduleImportDirectives.add(directive);
    }

    /**
     * @return the function of the program of the name; failing that, for a
     *         name "m$f", function f of module m
     */
    public Function getFunction(String name) {
        Function f = super.getFunction(name);
        if (f != null || name == null) {
            return f;
        }
        int dollar = name.indexOf('$');
        if (dollar > 0) {
            Module m = getModule(name.substring(0, dollar));
            if (m != null) {
                return m.getFunction(name.substring(dollar + 1));
            }
        }
        return null;
    }

    public String getClassName() {
        return m_className;
    }

    public void setClassName(String className) {
        m_className = className;
    }

    public String getGeneratedBaseClass() {
        return m_generatedBaseClass;
    }

    public void setGeneratedBaseClass(String baseClass) {
        m_generatedBaseClass = baseClass;
    }

    // ------------------------------------------------------------------
    // Whole-program jobs

    public void typeCheck() throws TypeCheckException {
        for (Iterator it = m_modules.values().iterator(); it.hasNext();) {
            ((Module) it.next()).typeCheck();
        }
        super.typeCheck();
    }

    public void reduce() {
        for (Iterator it = m_modules.values().iterator(); it.hasNext();) {
            ((Module) it.next()).reduce();
        }
        super.reduce();
    }

    public void typeCheckReduced() {
        for (Iterator it = m_modules.values().iterator(); it.hasNext();) {
            ((Module) it.next()).typeCheckReduced();
        }
        super.typeCheckReduced();
    }

    public void clearTypeInformation() {
        for (Iterator it = m_modules.values().iterator(); it.hasNext();) {
            ((Module) it.next()).clearTypeInformation();
        }
        super.clearTypeInformation();
    }

    public void optimize(Optimizer optimizer) {
        for (Iterator it = m_modules.values().iterator(); it.hasNext();) {
            ((Module) it.next()).optimize(optimizer);
        }
        super.optimize(optimizer);
    }

    /**
     * Makes every function of the program a root of the generated code.
     */
    public void exportAllFunctions() {
        m_exportedFunctions.addAll(getFunctions());
    }

    public void exportFunction(Function function) {
        m_exportedFunctions.add(function);
    }

    public Set getExportedFunctions() {
        return m_exportedFunctions;
    }

    /**
     * Removes the functions of the program that no exported or forced function calls.
     */
    public void removeDeadFunctions() {
        List roots = new ArrayList(m_exportedFunctions);
        roots.addAll(m_forcedFunctions);
        Set live = reachableFunctions(roots);
        for (Iterator it = new ArrayList(m_functions.values()).iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            if (!live.contains(f)) {
                m_functions.remove(f.getName());
            }
        }
    }

    /**
     * Forgets which functions were specialized from which, so the program can
     * be handled as a plain set of functions.
     */
    public void removeFunctionDerivativeInformation() {
        for (Iterator it = m_functions.values().iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            f.m_generic = null;
            f.m_specializations.clear();
        }
    }

    // ------------------------------------------------------------------
    // Output

    /**
     * Writes the module in the text form to name.xylem in the directory (the
     * current directory when null).
     */
    public static void dumpXylemFile(Module module, File directory, String name) {
        File file = new File(directory == null ? new File(".") : directory, name + ".xylem");
        try {
            Writer out = new FileWriter(file);
            try {
                PrettyPrinter printer = new PrettyPrinter(out);
                module.toString(printer);
                printer.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            s_logger.error("cannot write " + file, e);
        }
    }

    private static final Logger s_logger = Logger.getInstance(Program.class);

    /**
     * @return the modules of the program followed by the program itself, whose data types the
     *         back ends generate
     */
    private List getModulesAndProgram() {
        List modules = new ArrayList(m_modules.values());
        modules.add(this);
        return modules;
    }

    /**
     * Requests the generation of the root functions: the exported ones (every function when none
     * is exported) and the forced ones, those that are monomorphic and have a body.
     */
    private void requestRootFunctions(Consumer<FunctionGenerationStyle> request) {
        Set roots = new LinkedHashSet(m_exportedFunctions.isEmpty() ? getFunctions() : m_exportedFunctions);
        roots.addAll(m_forcedFunctions);
        for (Iterator it = roots.iterator(); it.hasNext();) {
            Function f = (Function) it.next();
            if (!f.isPolymorphic() && f.getBody() != null) {
                request.accept(new ConventionalFunctionGenerationStyle(f));
            }
        }
    }

    /**
     * Generates Java or C++ source for the program: the data types (and declared classes) of the
     * program and its modules, the exported functions and every function form their code calls.
     * The methods go to out, as members of the class the caller has opened; the classes holding
     * the constants, members and data types go to the buffer (DataFlowCodeGenerationHelper.writeOut),
     * extending the generated base class if the program has one.
     */
    public void generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, PrintWriter out,
            MemoryEfficientBuffer buffer) {
        for (Iterator it = getModulesAndProgram().iterator(); it.hasNext();) {
            for (Iterator t = ((Module) it.next()).getCompoundTypes().iterator(); t.hasNext();) {
                Object type = t.next();
                if (type instanceof AbstractDataType && !(type instanceof AbstractDataTypeLambda)) {
                    helper.addDataType((AbstractDataType) type);
                } else if (type instanceof ClassType) {
                    ((ClassType) type).generateCode(helper);
                }
            }
        }
        requestRootFunctions(helper::requestFunctionGeneration);
        helper.generateRequestedFunctions();
        helper.writeOut(out, buffer, m_generatedBaseClass);
    }

    /**
     * Generates JVM bytecode for the program.
     */
    public void generateCode(BCELCodeGenerationHelper helper) {
        for (Iterator it = getModulesAndProgram().iterator(); it.hasNext();) {
            Module module = (Module) it.next();
            for (Iterator t = module.getCompoundTypes().iterator(); t.hasNext();) {
                Object type = t.next();
                if (type instanceof AbstractDataType && !(type instanceof AbstractDataTypeLambda)) {
                    ((AbstractDataType) type).generateCode(helper);
                }
            }
            // the callers of a memoized function read its members before it is generated
            for (Iterator f = module.getFunctions().iterator(); f.hasNext();) {
                Function function = (Function) f.next();
                if (function.getMemoizeResult() && !function.isPolymorphic() && function.getBody() != null) {
                    helper.allocateMemoVariables(function, function.getBody().getType(function.getTypeEnvironment(),
                        function.getBindingEnvironment()).resolveType(function.getTypeEnvironment()).getImplementationType(helper));
                }
            }
        }
        requestRootFunctions(helper::requestFunctionGeneration);
        // generating a function requests the forms its code calls
        while (!helper.functionGenerationRequestsIsEmpty()) {
            Iterator it = helper.functionGenerationRequestsIterator();
            FunctionGenerationStyle style = (FunctionGenerationStyle) it.next();
            it.remove();
            helper.startFunction(style);
            style.generateCode(helper);
        }
        helper.startFunction(null);
        helper.finish();
    }

    /**
     * Generates the program through the FCG layer.
     */
    public void generateCode(FcgCodeGen codeGen) {
        for (Iterator it = getModulesAndProgram().iterator(); it.hasNext();) {
            for (Iterator t = ((Module) it.next()).getCompoundTypes().iterator(); t.hasNext();) {
                Object type = t.next();
                if (type instanceof AbstractDataType && !(type instanceof AbstractDataTypeLambda)) {
                    ((AbstractDataType) type).generateCode(codeGen);
                }
            }
        }
        requestRootFunctions(codeGen::requestFunctionGeneration);
        // generating a function requests the forms its code calls
        while (!codeGen.functionGenerationRequestsIsEmpty()) {
            Iterator it = codeGen.functionGenerationRequestsIterator();
            FunctionGenerationStyle style = (FunctionGenerationStyle) it.next();
            it.remove();
            codeGen.startFunction(style);
            style.generateCode(codeGen);
            codeGen.endFunction();
        }
        codeGen.startFunction(null);
        codeGen.finish();
    }
}
