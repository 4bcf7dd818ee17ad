/*
 * Wraps one operand instruction so that its work runs between DTMPopulator.enter and
 * DTMPopulator.exit, both called with the translet's XDMManagerFactory. Type lookup, type
 * checking, reduction and cloning all pass straight to the operand, so the wrapper never changes
 * the operand's value or type. The interpreter path uses try/finally so that exit still runs when
 * the operand throws. The source, FCG and BCEL generators emit the three parts in a fixed order:
 * an enter call, then the operand's code, then an exit call. The three static Class fields are
 * filled lazily through classForName the first time any generator needs a class name.
 */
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

public class DTMPushPopInstruction extends UnaryPrimopInstruction implements ISpecialForm,
        IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction {
    /**
     * Lazily filled cache of the class looked up by name in classForName; it stays null until a
     * generator first needs the class's name, and each use site fills it with the same null test.
     */
    static Class dtmPopulatorClass;
    static Class xdmManagerFactoryClass;
    static Class abstractTransletClass;

    public DTMPushPopInstruction() {
    }

    public DTMPushPopInstruction(Instruction operand) {
        super(operand);
    }

    /**
     * The wrapper is transparent to typing: its type is simply the operand's type in the same
     * environments.
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return m_operand.getType(typeEnvironment, bindingEnvironment);
    }

    /**
     * The default check runs first, then the operand's own checked type is cached as this
     * instruction's type, keeping it equal to the operand's.
     */
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList worklist) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        return setCachedType(m_operand.typeCheck(typeEnvironment, bindingEnvironment, worklist));
    }

    /**
     * Builds a new wrapper around an untyped copy of the operand, so the clone carries no cached
     * type from either level.
     */
    public Instruction cloneWithoutTypeInformation() {
        return new DTMPushPopInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public String innerToString() {
        return "dtm-push-pop";
    }

    /**
     * Interpreter counterpart of the generated code: it brackets the operand's evaluation with
     * enter and exit on the translet's factory and hands the operand's value back through
     * Debugger.leave.
     */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger, boolean tailPosition) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The same bracket as the generated code, around the operand's value.
        XDMManagerFactory factory = ((AbstractTranslet) environment.m_statics.get("__this__")).getXDMManagerFactory();
        // Enter is called outside the try block, so if enter itself throws, exit is not called for
        // this bracket.
        DTMPopulator.enter(factory);
        Object value;
        try {
            // The operand is evaluated with tailPosition false, because exit still has to run
            // after the operand returns.
            value = m_operand.evaluate(environment, function, debugger, false);
        } finally {
            // The finally block makes exit run both on normal return and when the operand's
            // evaluation throws.
            DTMPopulator.exit(factory);
        }
        return Debugger.leave(debugger, this, environment, function, value);
    }

    public void generateReducedForm(ReductionHelper helper, Instruction cell[], BindingEnvironment bindingEnvironment) {
        // The operand is reduced with a clone of the helper rather than the helper itself, and
        // this wrapper stays in cell[0] around the reduced operand.
        m_operand = ((ReductionHelper) helper.clone()).reduce(m_operand, bindingEnvironment);
        cell[0] = this;
    }

    /**
     * Emits Java source in three steps: the enter statement, the operand's statements, then the
     * exit statement. It returns the operand's result expression unchanged. The emitted text
     * refers to a variable named __this__, and the operand is always asked for its non-objectless
     * form, whatever objectLess is.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean objectLess) {
        // With the class loaded, the appended text is
        // "com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator.enter(__this__.getXDMManagerFactory());"
        // followed by a newline.
        String enterStatement = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".enter(__this__.getXDMManagerFactory());\n";
        helper.append(enterStatement);

        String result = m_operand.generateCodeBasedOnDataFlow(helper,
                tracker, prefix, false);

        String exitStatement = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".exit(__this__.getXDMManagerFactory());\n";
        helper.append(exitStatement);

        return result;
    }

    /**
     * Whether this wrapper supports an optimization style depends entirely on the operand.
     */
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return m_operand.supportsCodeGenerationOptimization(style, typeEnvironment, bindingEnvironment);
    }

    /**
     * Pushes this, calls getXDMManagerFactory with no arguments, and passes that factory as the
     * single argument to enter. It then runs the operand and emits the same two calls for exit.
     */
    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String prefix, boolean objectLess, FcgInstructionList il) {
        FcgClassReferenceType factoryType = codeGen.getClassReferenceType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName());
        FcgClassReferenceType populatorType = codeGen.getClassReferenceType((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName());
        codeGen.generateThisVar(il);
        il.invokeInstanceMethod(codeGen.getClassReferenceType((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName()), "getXDMManagerFactory", factoryType, 0);
        il.invokeClassMethodStmt(populatorType, "enter", FcgType.VOID, 1);
        // The operand's value is stored in a fresh local so that the exit call can be emitted
        // after it and the value reloaded at the end.
        FcgVariable resultVar = il.defineVar(null, m_operand.generateCode(codeGen, tracker, prefix, false, il), codeGen.generateNewLocalVariableName(prefix), true);
        codeGen.generateThisVar(il);
        il.invokeInstanceMethod(codeGen.getClassReferenceType((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName()), "getXDMManagerFactory", factoryType, 0);
        il.invokeClassMethodStmt(populatorType, "exit", FcgType.VOID, 1);
        // Loading the local last makes the operand's value the result of the whole sequence, even
        // though exit ran after it was computed.
        return il.loadVar(resultVar);
    }

    public boolean canGenerateObjectless(TypeEnvironment typeEnvironment) {
        // Requires an operand that implements IStreamInADTOptimizationInstruction; any other
        // operand fails here with ClassCastException.
        return ((IStreamInADTOptimizationInstruction) m_operand).canGenerateObjectless(typeEnvironment);
    }

    /**
     * Stream-in-ADT source form: the same enter and exit text surrounds the operand's stream code,
     * and the operand again gets objectless false.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String streamName, Binding member, CodeGenerationTracker tracker, boolean canGenerateObjectless, boolean objectless) {
        String enterStatement = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".enter(__this__.getXDMManagerFactory());\n";
        helper.append(enterStatement);

        String result = ((IStreamInADTOptimizationInstruction) m_operand).generateCodeBasedOnDataFlow(helper, streamName, member, tracker, canGenerateObjectless, false);

        String exitStatement = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".exit(__this__.getXDMManagerFactory());\n";
        helper.append(exitStatement);

        return result;
    }

    public FcgType generateCode(FcgCodeGen codeGen, FcgInstructionList il, String streamName, Binding member, CodeGenerationTracker tracker, boolean canGenerateObjectless, boolean objectless) {
        throw new StaticError("ERR_SYSTEM", "StreamOptimized DTMPushPop not yet implemented");
    }

    public IBinding[] getChildInstructionBindings(int i) {
        // The single operand, at index 0, is the body and introduces no bindings; null is returned
        // for any other index.
        return isChildInstructionBody(i) ? NO_BINDINGS : null;
    }

    public boolean isChildInstructionBody(int i) {
        return i == 0;
    }

    /**
     * BCEL form: it appends this, invokes getXDMManagerFactory with an XDMManagerFactory return
     * type, then invokes the static void enter(XDMManagerFactory). The operand's code follows, and
     * the same three steps are repeated with exit.
     */
    public void generateCode(BCELCodeGenerationHelper helper, int paramIDArray[], Binding member, CodeGenerationTracker tracker, boolean canGenerateObjectless, InstructionHandle entryHandle, InstructionListBuilder il) {
        il.appendThis();
        il.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        il.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "enter", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));

        ((IStreamInADTOptimizationInstruction) m_operand).generateCode(helper, paramIDArray, member, tracker, canGenerateObjectless, null, il);

        il.appendThis();
        il.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        il.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "exit", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
    }

    /**
     * Plain BCEL form. It has the same enter/exit bracket, but the operand receives null for both
     * its prefix and its handle.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, InstructionHandle handle, InstructionListBuilder il) {
        il.appendThis();
        il.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        il.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "enter", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));

        m_operand.generateCode(helper, tracker, null, null, il);

        il.appendThis();
        il.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        il.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "exit", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
    }

    /**
     * Stream-optimized source form: it appends the enter text, lets the operand write its stream
     * code with objectless false, then appends the exit text.
     */
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String streamName, CodeGenerationTracker tracker, boolean objectless) {
        String enterStatement = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".enter(__this__.getXDMManagerFactory());\n";
        helper.append(enterStatement);
        ((IStreamOptimizationInstruction) m_operand).generateCodeWithStreamOptimization(helper, streamName, tracker, false);
        String exitStatement = (dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName() + ".exit(__this__.getXDMManagerFactory());\n";
        helper.append(exitStatement);
    }

    /**
     * BCEL stream-optimized form with the same this/getXDMManagerFactory/static call sequence, and
     * the operand receives a null entry handle.
     */
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder il, int paramIDArray[], CodeGenerationTracker tracker, InstructionHandle entryHandle) {
        il.appendThis();
        il.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        il.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "enter", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        ((IStreamOptimizationInstruction) m_operand).generateCodeWithStreamOptimization(helper, il, paramIDArray, tracker, null);

        il.appendThis();
        il.appendInvokeMethod((abstractTransletClass == null ? (abstractTransletClass = classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName(), "getXDMManagerFactory", new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
        il.appendInvokeStatic((dtmPopulatorClass == null ? (dtmPopulatorClass = classForName("com.ibm.xtq.xslt.xylem.output.nodeset.DTMPopulator")) : dtmPopulatorClass).getName(), "exit", BasicType.VOID, new ObjectType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName()));
    }

    public void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList il, String streamName, StreamType streamType, CodeGenerationTracker tracker, boolean objectless) {
        throw new StaticError("ERR_SYSTEM", "not yet implemented");
    }

    /**
     * Only the operand, at index 0, is reported as being in tail position, although evaluate
     * passes false for it.
     */
    public boolean isChildInstructionInTailPosition(int i) {
        return i == 0;
    }

    /**
     * Wraps the given operand as it is, without cloning it.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new DTMPushPopInstruction(operand);
    }

    /**
     * Reduced clone: the operand is cloned in reduced form and then wrapped anew.
     */
    public Instruction cloneReduced() {
        return new DTMPushPopInstruction(m_operand.cloneReduced());
    }

    /**
     * Reduced type checking is delegated entirely to the operand.
     */
    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList list) {
        m_operand.typeCheckReduced(typeEnvironment, bindingEnvironment, list);
    }

    /**
     * Converts the checked ClassNotFoundException into a NoClassDefFoundError carrying the same
     * message, so the lazy field initializers can call it inline without catch blocks.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
