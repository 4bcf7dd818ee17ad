package com.ibm.xylem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.TypeVariable;

/**
 * A named top-level function: parameters and a body.
 *
 * Each function is type-checked in a type environment of its own. A function
 * whose signature keeps type variables after its check is polymorphic: a call
 * whose argument types are known gets a specialized copy of the function (see
 * instantiate), added to the same module.
 */
public class Function {
    private static final int UNCHECKED = 0;
    private static final int CHECKING = 1;
    private static final int CHECKED = 2;

    protected String m_name;
    public Binding[] m_parameters;
    protected Instruction m_body;
    protected Type m_returnType;
    protected Module m_module;
    protected TypeEnvironment m_typeEnvironment;
    protected BindingEnvironment m_bindingEnvironment;
    protected boolean m_memoizeResult;
    protected boolean m_polymorphic;
    protected int m_checkState = UNCHECKED;

    /**
     * The polymorphic function this one specializes, or null.
     */
    protected Function m_generic;

    /**
     * The specializations of this polymorphic function by name.
     */
    protected Map m_specializations = new HashMap();

    // Results of the code-generation analyses, kept per function.
    public boolean m_supportsStreamOptimization;
    public boolean m_checkedStreamOptimization;
    public boolean m_inSupportsStreamCall;
    public boolean m_supportsStreamInADTOptimization;
    public boolean m_checkedStreamInADTOptimization;
    public boolean m_inSupportsStreamInADTCall;
    public boolean m_supportsStreamInObjectlessADT;

    public Function(String name, Binding[] parameters, Instruction body) {
        this(name, parameters, null, body);
    }

    /**
     * @param returnType the declared return type, or null to infer it
     */
    public Function(String name, Binding[] parameters, Type returnType, Instruction body) {
        m_name = name;
        m_parameters = parameters == null ? new Binding[0] : parameters;
        m_returnType = returnType;
        m_body = body;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public Binding[] getParameters() {
        return m_parameters;
    }

    public Instruction getBody() {
        return m_body;
    }

    public void setBody(Instruction body) {
        m_body = body;
    }

    public Type getReturnType() {
        return m_returnType;
    }

    public void setReturnType(Type type) {
        m_returnType = type;
    }

    public Module getModule() {
        return m_module;
    }

    public void setModule(Module module) {
        m_module = module;
    }

    /**
     * @return the name a call from the given module uses: m$f for function f of another module m,
     *         as ModuleLinker.flattenModules names it
     */
    public String getNameFrom(Module caller) {
        Program program = m_module == null ? null : m_module.getProgram();
        return m_module == caller || program == null || program == m_module ? m_name
                : ModuleImportDirective.translateFunctionName(m_name, m_module);
    }

    public TypeEnvironment getTypeEnvironment() {
        return m_typeEnvironment;
    }

    public BindingEnvironment getBindingEnvironment() {
        return m_bindingEnvironment;
    }

    public boolean getMemoizeResult() {
        return m_memoizeResult;
    }

    public void setMemoizeResult(boolean memoize) {
        m_memoizeResult = memoize;
    }

    /**
     * @return true if the signature keeps type variables after type checking
     */
    public boolean isPolymorphic() {
        return m_polymorphic;
    }

    /**
     * @return the parameter types and return type, resolved in this function's environment
     */
    public FunctionSignature getSignature() {
        Type[] types = new Type[m_parameters.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = resolve(m_parameters[i].getBindingType());
        }
        return new FunctionSignature(m_name, types, resolve(m_returnType));
    }

    private Type resolve(Type t) {
        if (t == null || m_typeEnvironment == null) {
            return t;
        }
        return t.resolveTypeAsMuchAsPossible(m_typeEnvironment, new HashSet());
    }

    // ------------------------------------------------------------------
    // Type checking

    /**
     * Type-checks the function in the module, unless this was done already.
     */
    public void typeCheck(Module module) throws TypeCheckException {
        typeCheck(module, new LinkedList());
    }

    /**
     * @param functionTree the functions being checked, innermost last
     */
    public void typeCheck(Module module, LinkedList functionTree) throws TypeCheckException {
        if (m_checkState != UNCHECKED) {
            return;
        }
        if (module == null) {
            module = m_module;
        }
        m_checkState = CHECKING;
        boolean done = false;
        try {
            m_typeEnvironment = new TypeEnvironment(module);
            m_bindingEnvironment = new BindingEnvironment();
            for (int i = 0; i < m_parameters.length; i++) {
                Binding p = m_parameters[i];
                if (p.getBindingType() == null) {
                    p.setType(new TypeVariable());
                } else if (module != null) {
                    p.setType(p.getBindingType().expandTypeAliases(module));
                }
                p.setTypeEnvironment(m_typeEnvironment);
                m_bindingEnvironment.setVariableBinding(p);
            }
            if (m_returnType == null) {
                m_returnType = new TypeVariable();
            } else if (module != null) {
                m_returnType = m_returnType.expandTypeAliases(module);
            }
            if (m_body == null) {
                throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                        "Function " + m_name + " has no body"), null);
            }
            functionTree.addLast(this);
            try {
                Type bodyType = m_body.typeCheck(m_typeEnvironment, m_bindingEnvironment, functionTree);
                m_typeEnvironment.unify(m_returnType, bodyType, m_body);
                fixupCalls(m_body);
            } finally {
                functionTree.removeLast();
            }
            m_polymorphic = !isSignatureResolved();
            done = true;
        } catch (TypeCheckException e) {
            throw new TypeCheckException(e.getText() + " (in function " + m_name + ")", e.getLocation());
        } finally {
            m_checkState = done ? CHECKED : UNCHECKED;
        }
    }

    private boolean isSignatureResolved() {
        for (int i = 0; i < m_parameters.length; i++) {
            if (m_parameters[i].getBindingType().resolveType(m_typeEnvironment) == null) {
                return false;
            }
        }
        return m_returnType.resolveType(m_typeEnvironment) != null;
    }

    /**
     * Ties the calls in the body to what the called functions turned out to be:
     * specializes calls of polymorphic functions whose argument types are now
     * known, and unifies return types found after the call was checked.
     */
    protected void fixupCalls(Instruction instruction) throws TypeCheckException {
        if (instruction == null) {
            return;
        }
        int count = instruction.getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            fixupCalls(instruction.getChildInstruction(i));
        }
        if (instruction instanceof FunctionCallInstruction) {
            FunctionCallInstruction call = (FunctionCallInstruction) instruction;
            Function callee = call.getInstantiation() == null ? null : call.getInstantiation().m_function;
            if (callee != null && (callee.m_checkState == CHECKED || callee == this)) {
                call.fixupPartiallySpecializedFunctions(this);
            }
        }
    }

    /**
     * Instantiates this function for a call.
     *
     * @param typeEnvironment the caller's type environment
     * @param arguments the (type-checked) arguments of the call
     * @param caller the call, blamed for type errors
     * @param functionTree the functions being checked, innermost last
     * @return the function to call (this or a specialization) and the type of
     *         the call in the caller's environment
     */
    public FunctionInstantiation instantiate(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            Instruction[] arguments, Instruction caller, LinkedList functionTree, boolean reuseOnly)
            throws TypeCheckException {
        int argc = arguments == null ? 0 : arguments.length;
        if (argc != m_parameters.length) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Function " + m_name
                    + " expects " + m_parameters.length + " arguments but got " + argc), caller);
        }
        Type[] argTypes = new Type[argc];
        for (int i = 0; i < argc; i++) {
            argTypes[i] = arguments[i].getCachedType();
            if (argTypes[i] == null) {
                argTypes[i] = arguments[i].getType(typeEnvironment, bindingEnvironment);
            }
        }
        if (m_checkState == UNCHECKED) {
            Module module = m_module != null ? m_module : typeEnvironment.getModule();
            typeCheck(module, functionTree == null ? new LinkedList() : functionTree);
        }

        if (m_checkState == CHECKING) {
            if (typeEnvironment == m_typeEnvironment) {
                // a recursive call within the function itself
                for (int i = 0; i < argc; i++) {
                    typeEnvironment.unify(m_parameters[i].getBindingType(), argTypes[i], caller);
                }
                return new FunctionInstantiation(this, m_returnType);
            }
            // a call back into a function whose check is not finished: its signature
            // is taken as far as it is known
            return instantiateFresh(typeEnvironment, argTypes, caller);
        }

        if (!m_polymorphic) {
            for (int i = 0; i < argc; i++) {
                typeEnvironment.unify(argTypes[i], resolve(m_parameters[i].getBindingType()), caller);
            }
            return new FunctionInstantiation(this, resolve(m_returnType));
        }

        // a polymorphic function: specialize it when the argument types are known
        Type[] resolved = new Type[argc];
        boolean known = true;
        for (int i = 0; i < argc; i++) {
            resolved[i] = argTypes[i] == null ? null : argTypes[i].resolveType(typeEnvironment);
            known &= resolved[i] != null;
        }
        if (known && !reuseOnly) {
            // the arguments must fit the generic signature first
            FunctionInstantiation generic = instantiateFresh(typeEnvironment, argTypes, caller);
            Function specialized = getSpecialization(resolved, functionTree);
            if (specialized.m_checkState == CHECKED) {
                return new FunctionInstantiation(specialized, specialized.resolve(specialized.m_returnType));
            }
            return generic.m_returnType == null ? new FunctionInstantiation(specialized, new TypeVariable())
                    : new FunctionInstantiation(specialized, generic.m_returnType);
        }
        return instantiateFresh(typeEnvironment, argTypes, caller);
    }

    /**
     * Unifies the arguments with a copy of the signature in which every type
     * variable is fresh.
     */
    protected FunctionInstantiation instantiateFresh(TypeEnvironment typeEnvironment, Type[] argTypes,
            Instruction caller) throws TypeCheckException {
        Map fresh = new HashMap();
        for (int i = 0; i < argTypes.length; i++) {
            Type p = resolve(m_parameters[i].getBindingType()).duplicateType(fresh);
            typeEnvironment.unify(argTypes[i], p, caller);
        }
        return new FunctionInstantiation(this, resolve(m_returnType).duplicateType(fresh));
    }

    /**
     * @return the specialization of this function for the given parameter types,
     *         created, added to the module and type-checked if new
     */
    protected Function getSpecialization(Type[] parameterTypes, LinkedList functionTree) throws TypeCheckException {
        StringBuffer sb = new StringBuffer(m_name).append("__");
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) {
                sb.append('_');
            }
            String text = parameterTypes[i].prettyPrint();
            for (int j = 0; j < text.length(); j++) {
                char c = text.charAt(j);
                sb.append(Character.isLetterOrDigit(c) ? c : '_');
            }
        }
        String name = sb.toString();
        Function specialized = (Function) m_specializations.get(name);
        if (specialized == null && m_module != null) {
            specialized = m_module.getFunction(name);
        }
        if (specialized == null) {
            Binding[] params = new Binding[m_parameters.length];
            for (int i = 0; i < params.length; i++) {
                params[i] = new Binding(m_parameters[i].getName(), parameterTypes[i]);
            }
            specialized = new Function(name, params, m_body.cloneWithoutTypeInformation());
            specialized.m_generic = this;
            specialized.m_memoizeResult = m_memoizeResult;
            m_specializations.put(name, specialized);
            if (m_module != null) {
                m_module.addFunction(specialized);
            } else {
                specialized.m_module = m_module;
            }
        }
        if (specialized.m_checkState == UNCHECKED) {
            specialized.typeCheck(m_module, functionTree == null ? new LinkedList() : functionTree);
        }
        return specialized;
    }

    /**
     * Forgets the results of type checking, so the function is checked again.
     */
    public void clearTypeInformation() {
        if (m_body != null) {
            m_body.clearTypeInformation();
        }
        m_checkState = UNCHECKED;
        m_polymorphic = false;
        m_typeEnvironment = null;
        m_bindingEnvironment = null;
        m_checkedStreamOptimization = false;
        m_checkedStreamInADTOptimization = false;
    }

    // ------------------------------------------------------------------
    // Reduction

    /**
     * Reduces the body to basic form. The function must have been type-checked.
     */
    public void reduce() {
        if (m_body == null) {
            return;
        }
        ReductionHelper helper = new ReductionHelper(m_typeEnvironment);
        m_body = helper.reduce(m_body, m_bindingEnvironment);
        ReductionHelper.registerLets(m_body, m_bindingEnvironment);
    }

    /**
     * Recomputes the type information of the reduced body.
     */
    public void typeCheckReduced() {
        if (m_body == null) {
            return;
        }
        LinkedList functionTree = new LinkedList();
        functionTree.add(this);
        m_body.typeCheckReduced(m_typeEnvironment, m_bindingEnvironment, functionTree);
    }

    /**
     * @return the return type of this function for a call in reduced code
     */
    public Type instantiateReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            Instruction caller, LinkedList functionTree) throws TypeCheckException {
        Type t = resolve(m_returnType);
        if (t == null) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                    "Function " + m_name + " has no type"), caller);
        }
        return t;
    }

    /**
     * Instantiates this function for a call in reduced code: a polymorphic
     * function gets the specialization for the argument types.
     *
     * @return the return type of the call
     */
    public Type instantiateReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            Instruction[] arguments, Instruction caller, Set reduced, Set alreadyInstantiated,
            Set newReducedPolymorphicFunctions) {
        Function target = this;
        if (m_polymorphic && arguments != null) {
            Type[] types = new Type[arguments.length];
            boolean known = true;
            for (int i = 0; i < types.length; i++) {
                Type t = arguments[i].getType(typeEnvironment, bindingEnvironment);
                types[i] = t == null ? null : t.resolveType(typeEnvironment);
                known &= types[i] != null;
            }
            if (known) {
                try {
                    target = getSpecialization(types, new LinkedList());
                } catch (TypeCheckException e) {
                    throw new IllegalStateException(e.getMessage());
                }
                if (alreadyInstantiated == null || alreadyInstantiated.add(target)) {
                    target.reduce();
                    target.typeCheckReduced();
                    if (newReducedPolymorphicFunctions != null) {
                        newReducedPolymorphicFunctions.add(target);
                    }
                }
                if (caller instanceof FunctionCallInstruction) {
                    ((FunctionCallInstruction) caller).setFunction(target.getNameFrom(typeEnvironment.getModule()));
                }
            }
        }
        return target.resolve(target.m_returnType);
    }

    // ------------------------------------------------------------------
    // Code generation

    /**
     * Records, for each binding used in the body, where it is used.
     */
    public void determineDataDependencies(Binding[] parameters, HashMap dependencies) {
        if (m_body == null) {
            return;
        }
        for (int i = 0; i < m_parameters.length; i++) {
            if (!dependencies.containsKey(m_parameters[i])) {
                dependencies.put(m_parameters[i], new ArrayList());
            }
        }
        m_body.determineDataDependencies(parameters == null ? m_parameters : parameters, dependencies, null, 0,
                m_bindingEnvironment);
    }

    /**
     * @return the name of the function in generated code
     */
    public static String generateFunctionName(CodeGeneration helper, String name) {
        return helper.getSafeName(name);
    }

    /**
     * @return the name of the variable holding the memoized result
     */
    public String getMemoVarName(CodeGeneration helper) {
        return "memo_" + generateFunctionName(helper, m_name);
    }

    /**
     * @return the name of the flag telling whether the result is memoized
     */
    public String getMemoCheckVarName(CodeGeneration helper) {
        return "memo_check_" + generateFunctionName(helper, m_name);
    }

    /**
     * @return the functions called by the body
     */
    public Set getFunctionsCalled() {
        Set set = new HashSet();
        if (m_body != null) {
            m_body.accumulateFunctionsCalled(set);
        }
        return set;
    }

    /**
     * Prints the function as a define form.
     */
    public void toString(PrettyPrinter printer, int indent) {
        StringBuffer head = new StringBuffer("define (").append(m_name);
        for (int i = 0; i < m_parameters.length; i++) {
            Binding p = m_parameters[i];
            Type t = resolve(p.getBindingType());
            String name = String.valueOf(BindingEnvironment.key(p.getName()));
            if (t == null || t instanceof TypeVariable) {
                head.append(' ').append(name);
            } else {
                head.append(" (").append(name).append(' ').append(t.prettyPrint()).append(')');
            }
        }
        head.append(')');
        printer.printFormOpen(head.toString(), indent);
        if (m_body != null) {
            m_body.toString(printer, indent + 1);
        }
        printer.printFormClose(indent);
    }

    public String toString() {
        return m_name;
    }

    /**
     * @return the functions of the list of FunctionCallInstruction names that
     *         exist in the module
     */
    static List resolveNames(Module module, Set names) {
        List result = new ArrayList();
        for (java.util.Iterator it = names.iterator(); it.hasNext();) {
            Object n = it.next();
            Function f = n instanceof Function ? (Function) n : module.getFunction(String.valueOf(n));
            if (f != null) {
                result.add(f);
            }
        }
        return result;
    }
}
