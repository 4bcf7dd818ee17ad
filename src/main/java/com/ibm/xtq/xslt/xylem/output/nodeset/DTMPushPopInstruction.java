package com.ibm.xtq.xslt.xylem.output.nodeset;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.StreamType;

import java.util.LinkedList;

/**
 * Wraps a single operand so that the code generated for it runs between DTMPopulator.enter and
 * DTMPopulator.exit, each called with the translet's XDM manager factory. Type, reduction and
 * child queries all pass straight through to the operand.
 */
public class DTMPushPopInstruction extends UnaryPrimopInstruction implements ISpecialForm,
        IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction {
    /**
     * Class objects resolved by name through classForName on first use and reused afterwards; the
     * generators only ever need their names.
     */
    static Class dtmPopulatorClass;
    static Class xdmManagerFactoryClass;
    static Class abstractTransletClass;

    public DTMPushPopInstruction() {
    }

    public DTMPushPopInstruction(Instruction instruction) {
        super(instruction);
    }

    public Type getType(TypeEnvironment typeenvironment, BindingEnvironment bindingenvironment) {
        return m_operand.getType(typeenvironment, bindingenvironment);
    }

    public Type typeCheck(TypeEnvironment typeenvironment, BindingEnvironment bindingenvironment, LinkedList linkedlist) throws TypeCheckException {
        super.doDefaultTypeCheck(typeenvironment, bindingenvironment, linkedlist);
        // The result type is the operand's own type, cached through setCachedType, since the
        // bracket adds no value of its own.
        return setCachedType(m_operand.typeCheck(typeenvironment, bindingenvironment, linkedlist));
    }

    public Instruction cloneWithoutTypeInformation() {
        return new DTMPushPopInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public String innerToString() {
        return "dtm-push-pop";
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger, boolean tailPosition) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The same bracket as the generated code, around the operand's value.
        XDMManagerFactory factory = ((AbstractTranslet) environment.m_statics.get("__this__")).getXDMManagerFactory();
        DTMPopulator.enter(factory);
        Object value;
        try {
            value = m_operand.evaluate(environment, function, debugger, false);
        } finally {
            DTMPopulator.exit(factory);
        }
        return Debugger.leave(debugger, this, environment, function, value);
    }

    public void generateReducedForm(ReductionHelper reductionhelper, Instruction ainstruction[], BindingEnvironment bindingenvironment) {
        // Reduction runs on a clone of the helper rather than the caller's instance, and this
        // instruction stays as its own reduced form with only the operand replaced.
        m_operand = ((ReductionHelper) reductionhelper.clone()).reduce(m_operand, bindingenvironment);
        ainstruction[0] = this;
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dataflowcodegenerationhelper, CodeGenerationTracker codegenerationtracker, String s, boolean flag) {
        // Order matters: enter is appended before the operand's code and exit after it, so every
        // statement the operand emits falls inside the bracket. The receiver __this__ must offer
        // getXDMManagerFactory.
        String s1 = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".enter(__this__.getXDMManagerFactory());\n";
        dataflowcodegenerationhelper.append(s1);

        // The operand always gets false for the flag, whatever the caller passed, and its result
        // expression is returned unchanged.
        String s2 = m_operand.generateCodeBasedOnDataFlow(dataflowcodegenerationhelper,
                codegenerationtracker, s, false);

        String s3 = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".exit(__this__.getXDMManagerFactory());\n";
        dataflowcodegenerationhelper.append(s3);

        return s2;
    }

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle codegenerationoptimizationstyle, TypeEnvironment typeenvironment, BindingEnvironment bindingenvironment) {
        return m_operand.supportsCodeGenerationOptimization(codegenerationoptimizationstyle, typeenvironment, bindingenvironment);
    }

    public FcgType generateCode(FcgCodeGen fcgcodegen, CodeGenerationTracker codegenerationtracker, String s, boolean flag, FcgInstructionList fcginstructionlist) {
        FcgClassReferenceType fcgclassreferencetype = fcgcodegen.getClassReferenceType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName());
        FcgClassReferenceType fcgclassreferencetype1 = fcgcodegen.getClassReferenceType((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName());
        // Loads this, calls getXDMManagerFactory on it as an AbstractTranslet and passes that
        // factory to the static enter; the same sequence with exit follows the operand.
        fcgcodegen.generateThisVar(fcginstructionlist);
        fcginstructionlist.invokeInstanceMethod(fcgcodegen.getClassReferenceType((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName()), "getXDMManagerFactory", fcgclassreferencetype, 0);
        fcginstructionlist.invokeClassMethodStmt(fcgclassreferencetype1, "enter", FcgType.VOID, 1);
        // The operand's value is stored in a fresh local before exit runs, so the value produced
        // inside the bracket is still available afterwards and is loaded as this instruction's
        // result.
        FcgVariable fcgvariable = fcginstructionlist.defineVar(null, m_operand.generateCode(fcgcodegen, codegenerationtracker, s, false, fcginstructionlist), fcgcodegen.generateNewLocalVariableName(s), true);
        fcgcodegen.generateThisVar(fcginstructionlist);
        fcginstructionlist.invokeInstanceMethod(fcgcodegen.getClassReferenceType((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName()), "getXDMManagerFactory", fcgclassreferencetype, 0);
        fcginstructionlist.invokeClassMethodStmt(fcgclassreferencetype1, "exit", FcgType.VOID, 1);
        return fcginstructionlist.loadVar(fcgvariable);
    }

    public boolean canGenerateObjectless(TypeEnvironment typeenvironment) {
        // The operand must implement IStreamInADTOptimizationInstruction; any other operand makes
        // this cast throw ClassCastException.
        return ((IStreamInADTOptimizationInstruction) m_operand).canGenerateObjectless(typeenvironment);
    }

    /**
     * Same bracket as the plain data-flow generator: enter, then the operand's code with its
     * binding, then exit. The operand always gets false for the last flag.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dataflowcodegenerationhelper, String s, Binding binding, CodeGenerationTracker codegenerationtracker, boolean flag, boolean flag1) {
        String s1 = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".enter(__this__.getXDMManagerFactory());\n";
        dataflowcodegenerationhelper.append(s1);

        String s2 = ((IStreamInADTOptimizationInstruction) m_operand).generateCodeBasedOnDataFlow(dataflowcodegenerationhelper, s, binding, codegenerationtracker, flag, false);

        String s3 = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".exit(__this__.getXDMManagerFactory());\n";
        dataflowcodegenerationhelper.append(s3);

        return s2;
    }

    public FcgType generateCode(FcgCodeGen fcgcodegen, FcgInstructionList fcginstructionlist, String s, Binding binding, CodeGenerationTracker codegenerationtracker, boolean flag, boolean flag1) {
        throw new StaticError("ERR_SYSTEM", "StreamOptimized DTMPushPop not yet implemented");
    }

    public IBinding[] getChildInstructionBindings(int i) {
        // Child 0 is the body and introduces no bindings; any other index gives null.
        return isChildInstructionBody(i) ? NO_BINDINGS : null;
    }

    public boolean isChildInstructionBody(int i) {
        // The operand at index 0 is the only child.
        return i == 0;
    }

    public void generateCode(BCELCodeGenerationHelper bcelcodegenerationhelper, int ai[], Binding binding, CodeGenerationTracker codegenerationtracker, boolean flag, InstructionHandle instructionhandle, InstructionListBuilder instructionlistbuilder) {
        // Emits load this, getXDMManagerFactory and a static enter taking the factory; the
        // operand's bytecode follows with a null instruction handle, then the same three steps
        // with exit.
        instructionlistbuilder.appendThis();
        instructionlistbuilder.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        instructionlistbuilder.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "enter", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));

        ((IStreamInADTOptimizationInstruction) m_operand).generateCode(bcelcodegenerationhelper, ai, binding, codegenerationtracker, flag, null, instructionlistbuilder);

        instructionlistbuilder.appendThis();
        instructionlistbuilder.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        instructionlistbuilder.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "exit", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
    }

    public void generateCode(BCELCodeGenerationHelper bcelcodegenerationhelper, CodeGenerationTracker codegenerationtracker, String s, InstructionHandle instructionhandle, InstructionListBuilder instructionlistbuilder) {
        instructionlistbuilder.appendThis();
        instructionlistbuilder.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        instructionlistbuilder.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "enter", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));

        // The operand gets null in place of the name and the handle this method received.
        m_operand.generateCode(bcelcodegenerationhelper, codegenerationtracker, null, null, instructionlistbuilder);

        instructionlistbuilder.appendThis();
        instructionlistbuilder.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        instructionlistbuilder.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "exit", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
    }

    /**
     * Writes enter, the operand's stream-optimized code, then exit. Nothing is returned, and the
     * operand must implement IStreamOptimizationInstruction.
     */
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper dataflowcodegenerationhelper, String s, CodeGenerationTracker codegenerationtracker, boolean flag) {
        String s1 = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".enter(__this__.getXDMManagerFactory());\n";
        dataflowcodegenerationhelper.append(s1);
        ((IStreamOptimizationInstruction) m_operand).generateCodeWithStreamOptimization(dataflowcodegenerationhelper, s, codegenerationtracker, false);
        String s2 = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".exit(__this__.getXDMManagerFactory());\n";
        dataflowcodegenerationhelper.append(s2);
    }

    /**
     * Bytecode form of the stream-optimized bracket; the operand gets a null handle and must
     * implement IStreamOptimizationInstruction.
     */
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper bcelcodegenerationhelper, InstructionListBuilder instructionlistbuilder, int ai[], CodeGenerationTracker codegenerationtracker, InstructionHandle instructionhandle) {
        instructionlistbuilder.appendThis();
        instructionlistbuilder.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        instructionlistbuilder.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "enter", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        ((IStreamOptimizationInstruction) m_operand).generateCodeWithStreamOptimization(bcelcodegenerationhelper, instructionlistbuilder, ai, codegenerationtracker, null);

        instructionlistbuilder.appendThis();
        instructionlistbuilder.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        instructionlistbuilder.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "exit", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
    }

    public void generateCodeWithStreamOptimization(FcgCodeGen fcgcodegen, FcgInstructionList fcginstructionlist, String s, StreamType streamtype, CodeGenerationTracker codegenerationtracker, boolean flag) {
        throw new StaticError("ERR_SYSTEM", "not yet implemented");
    }

    public boolean isChildInstructionInTailPosition(int i) {
        return i == 0;
    }

    public Instruction cloneWithoutTypeInformation(Instruction instruction) {
        // Builds a new wrapper around the given instruction instead of cloning the current
        // operand.
        return new DTMPushPopInstruction(instruction);
    }

    public Instruction cloneReduced() {
        // The operand's reduced clone is wrapped again, so the bracket survives cloning.
        return new DTMPushPopInstruction(m_operand.cloneReduced());
    }

    public void typeCheckReduced(TypeEnvironment typeenvironment, BindingEnvironment bindingenvironment, LinkedList linkedlist) {
        m_operand.typeCheckReduced(typeenvironment, bindingenvironment, linkedlist);
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError with the original message, so callers
     * need not handle the checked ClassNotFoundException.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
