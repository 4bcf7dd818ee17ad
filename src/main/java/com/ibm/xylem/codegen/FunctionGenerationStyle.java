package com.ibm.xylem.codegen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionInstantiation;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

/**
 * A request to generate one function in one form (conventional, stream-optimized or
 * stream-in-ADT-optimized). Two requests for the same function in the same form are equal, so a
 * generator queues each form of a function once.
 */
public abstract class FunctionGenerationStyle {

    protected final Function m_function;

    protected FunctionGenerationStyle(Function function) {
        m_function = function;
    }

    public Function getFunction() {
        return m_function;
    }

    /**
     * Emits the exit trace of the current function before it is left (a return or a tail jump),
     * when function call tracing is on; nothing otherwise.
     *
     * @param resultName the variable holding the result, or null
     * @param isStream   true if the result is appended to a stream rather than returned
     * @param resultType the type of the result, or null
     * @param streamName the stream appended to, or null
     */
    public void generateProfileExitCode(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String resultName,
                                        boolean isStream, Type resultType, String streamName) {
        if (helper.getSettings() == null || !helper.getSettings().isFunctionCallTracing()) {
            return;
        }
        String name = escape(m_function == null ? "?" : String.valueOf(m_function.getName()));
        if (helper.isTargetCPP()) {
            helper.append("fprintf(stderr, \"exit %s\\n\", \"" + name + "\");\n");
        } else {
            helper.append("System.err.println(\"exit " + name + "\");\n");
        }
    }

    /**
     * Java / C++ source: appends the method of the function in this style to the helper's code.
     */
    public abstract void generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper);

    /**
     * Opens the method: "public final R name(params[, extra]) {", the declaration of the
     * __tailrecurse_result__ holder the self tail calls leave as their value, and the loop (Java)
     * or label (C++) that a self tail call jumps back to. The parameters are registered with the
     * returned tracker under their source names.
     *
     * @param extraParameters parameter declarations after the function's own, or null
     */
    protected CodeGenerationTracker generateMethodStart(DataFlowCodeGenerationHelper helper, Type resultType,
                                                        String methodName, String extraParameters) {
        CodeGenerationTracker tracker = new CodeGenerationTracker(new HashMap(), m_function);
        Binding[] parameters = m_function.m_parameters;
        StringBuffer spec = new StringBuffer();
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        if (isStatic) {
            spec.append(helper.getClassName()).append(' ').append(helper.generateThisVar());
            if (parameters.length > 0 || extraParameters != null) spec.append(", ");
        }
        FunctionInstantiation.generateParamSpecs(helper, spec, tracker, Binding.getTypeArrayFromBindingArray(parameters), parameters);
        if (extraParameters != null) {
            if (parameters.length > 0) spec.append(", ");
            spec.append(extraParameters);
        }
        if (helper.isTargetJava()) {
            helper.append("public " + (isStatic ? "static " : "") + "final " + resultType.getImplementationName(helper) + " "
                          + methodName + "(" + spec + ") {\n");
        } else {
            helper.appendMethodDeclaration(resultType.getImplementationName(helper) + " " + methodName + "(" + spec + ");\n");
            helper.append(resultType.getImplementationName(helper) + " " + helper.getClassName() + "::" + methodName + "(" + spec + ") {\n");
        }
        getResultType().appendFinalHolderVariableDeclaration(helper, "__tailrecurse_result__", false, null, tracker);
        helper.append("__tailrecurse__:\n");
        if (helper.isTargetJava()) {
            helper.append("while (true) {\n");
        }
        return tracker;
    }

    /**
     * FCG: generates the method "public R name(params)" of the function into the function
     * partition of the generator. The body sits in the loop __tailrecurse__, which a self tail
     * call continues; the parameters are registered with the tracker under their names.
     */
    public void generateCode(FcgCodeGen codeGen) {
        FcgType returnType = getResultType().getFCGType(codeGen);
        FcgClassGeneration cgen = codeGen.startFunctionGeneration();
        FcgInstructionList il = cgen.newInstructionList();
        boolean isStatic = codeGen.getSettings().isMakeAllMethodsStatic();
        FcgMethodGen mg = cgen.newMethodGen(isStatic ? FcgAttrs.PUBLIC_STATIC : FcgAttrs.PUBLIC, returnType,
                                            Function.generateFunctionName(codeGen, m_function.getName()), cgen.getClassType(), il);
        CodeGenerationTracker tracker = new CodeGenerationTracker(new HashMap(), m_function);
        // The FCG forms of the stream-in-ADT optimization (objectless construction, the calls of
        // the f_member methods) are unfinished: such values are built conventionally here.
        tracker.setStreamInADTOptimization(false);
        if (isStatic) {
            mg.addParameter(FcgAttrs.NONE, codeGen.getClassReferenceType(codeGen.getClassName()), "__this__");
        }
        Binding[] parameters = m_function.m_parameters;
        for (int i = 0; i < parameters.length; i++) {
            String name = Binding.generateVariableName(parameters[i], codeGen);
            mg.addParameter(FcgAttrs.NONE, tracker.getResolvedType(codeGen, parameters[i].getBindingType()), name);
            tracker.registerExtantBinding(parameters[i], name);
        }
        if (m_function.getMemoizeResult()) {
            // the callers keep the result and its flag in these members (FunctionCallInstruction)
            cgen.addInstanceField(FcgAttrs.PUBLIC, returnType, m_function.getMemoVarName(codeGen));
            cgen.addInstanceField(FcgAttrs.PUBLIC, FcgType.BOOLEAN, m_function.getMemoCheckVarName(codeGen));
        }
        il.beginMethod(mg);
        il.beginConditionalLoop("__tailrecurse__", 0);
        FcgType type = m_function.getBody().generateCode(codeGen, tracker, null, true, il);
        il.returnInstruction(type);
        il.endConditionalLoop();
        il.endMethod();
    }

    /**
     * Bytecode: the method "R name(params)" of the function in the main class, returning the
     * value of the body. A self tail call stores its arguments into the parameter registers and
     * jumps back to the start of the body.
     */
    public void generateCode(BCELCodeGenerationHelper helper) {
        Type resultType = getResultType();
        org.apache.bcel.generic.Type returnType = resultType.getImplementationType(helper);
        if (m_function.getMemoizeResult()) {
            helper.allocateMemoVariables(m_function, returnType);
        }
        List argumentTypes = new ArrayList();
        InstructionListBuilder il = new InstructionListBuilder(helper, new InstructionList(), helper.m_cgh);
        CodeGenerationTracker tracker = generateMethodStart(helper, argumentTypes);
        InstructionHandle entry = il.appendNOP();
        m_function.getBody().generateCode(helper, tracker, null, entry, il);
        il.append(InstructionFactory.createReturn(returnType));
        generateMethodEnd(helper, il, returnType, Function.generateFunctionName(helper, m_function.getName()), argumentTypes);
    }

    /**
     * Bytecode: registers the parameters (after the translet in register 0) with a new tracker
     * and adds their types to argumentTypes, the translet's type first if methods are static.
     */
    protected CodeGenerationTracker generateMethodStart(BCELCodeGenerationHelper helper, List argumentTypes) {
        CodeGenerationTracker tracker = new CodeGenerationTracker(new HashMap(), m_function);
        if (helper.getSettings().isMakeAllMethodsStatic()) {
            argumentTypes.add(new ObjectType(helper.getClassName()));
        }
        Binding[] parameters = m_function.m_parameters;
        for (int i = 0; i < parameters.length; i++) {
            org.apache.bcel.generic.Type type = parameters[i].getBindingType().getImplementationType(helper);
            argumentTypes.add(type);
            tracker.registerExtantBinding(parameters[i], tracker.allocateRegister(type), type);
        }
        return tracker;
    }

    /** Bytecode: adds the method built in il to the main class. */
    protected void generateMethodEnd(BCELCodeGenerationHelper helper, InstructionListBuilder il, org.apache.bcel.generic.Type returnType,
                                     String methodName, List argumentTypes) {
        int access = Const.ACC_PUBLIC | Const.ACC_FINAL | (helper.getSettings().isMakeAllMethodsStatic() ? Const.ACC_STATIC : 0);
        MethodGen mg = new MethodGen(access, returnType,
                                     (org.apache.bcel.generic.Type[]) argumentTypes.toArray(new org.apache.bcel.generic.Type[argumentTypes.size()]),
                                     null, methodName, helper.getClassName(), il.getInstructionList(), helper.m_cgh.m_cpg);
        il.applyExceptionHandlers(mg);
        helper.addMethodToClass(mg, helper.m_cgh);
    }

    /** The type of the function's value. */
    protected Type getResultType() {
        return m_function.getBody().getType(m_function.getTypeEnvironment(), m_function.getBindingEnvironment())
            .resolveType(m_function.getTypeEnvironment());
    }

    /** Returns the value and closes what generateMethodStart opened. */
    protected void generateMethodEnd(DataFlowCodeGenerationHelper helper, String value) {
        helper.append("return " + value + ";\n");
        if (helper.isTargetJava()) {
            helper.append("}\n");
        }
        helper.append("}\n\n");
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** A word naming the form, used in toString. */
    protected abstract String getStyleName();

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        return m_function == ((FunctionGenerationStyle) o).m_function;
    }

    public int hashCode() {
        return getClass().hashCode() * 31 + System.identityHashCode(m_function);
    }

    public String toString() {
        return getStyleName() + " " + (m_function == null ? "?" : m_function.getName());
    }
}
