package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xtq.xml.xdm.ref.XDMDummyCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

/**
 * Makes a dummy cursor that stands for some axis.
 */
public class GetAxisCursorForStepInstruction extends GetAxisCursorInstruction
{
    /**
     * BCEL type of the nested DummyAxisCursor class. It is resolved in the static initializer, so
     * a missing class makes loading this class fail with NoClassDefFoundError.
     */
    static final ObjectType s_dummyCursorBCELType;
    static
    {
        final String className = "com.ibm.xtq.xml.xdm.ref.XDMDummyCursor$DummyAxisCursor";
        s_dummyCursorBCELType = new ObjectType ( classForName( className ).getName());
    }
    /**
     * Resolved lazily in the FCG generateCode because it needs a code generation helper. After the
     * first call the same type object is reused for every axis.
     */
    private static FcgClassReferenceType s_FcgDummyCursorType = null;

    static Class class_XDMDummyCursor;
    static private java.lang.Class class_XDMDummyCursor() {
        if (class_XDMDummyCursor == null) {
            String name = "com.ibm.xtq.xml.xdm.ref.XDMDummyCursor";
            class_XDMDummyCursor = classForName( name );
        }
        return class_XDMDummyCursor;
    }

    static Class class_DummyAxisCursor;
    static private java.lang.Class class_DummyAxisCursor() {
        if (class_DummyAxisCursor == null) {
            String name = "com.ibm.xtq.xml.xdm.ref.XDMDummyCursor$DummyAxisCursor";
            class_DummyAxisCursor = classForName( name );
        }
        return class_DummyAxisCursor;
    }

    public GetAxisCursorForStepInstruction ()
    {
        super ();
    }

    public GetAxisCursorForStepInstruction (int axis, Instruction operand)
    {
        super (axis, operand);
    }

    /**
     * Converts a get-axis-cursor instruction into the step form, whose code depends only on the
     * axis. Axis 9 is returned unchanged, so callers may get back the same instance they passed
     * in.
     */
    static public GetAxisCursorInstruction makeIntoAxisCursorForStepInstruction (GetAxisCursorInstruction get_gaci_instruction)
    {
        if (get_gaci_instruction.m_axis == 9)
        {   // Axis 9 keeps the original instruction.
            return get_gaci_instruction;
        }

        // The operand is carried over so clones keep the same tree shape, even though this class
        // never evaluates it or generates code for it.
        return new GetAxisCursorForStepInstruction (get_gaci_instruction.m_axis, get_gaci_instruction.getOperand());
    }

    public Instruction cloneWithoutTypeInformation (Instruction new_operand)
    {
        GetAxisCursorForStepInstruction result = new GetAxisCursorForStepInstruction (m_axis, new_operand);
        return result;
    }

    public Instruction cloneWithoutTypeInformation ()
    {
        GetAxisCursorForStepInstruction result = new GetAxisCursorForStepInstruction (m_axis, (Instruction) m_operand.cloneWithoutTypeInformation());
        return result;
    }

    /**
     * Print the value of the instruction (without the children values).
     *
     * @return        The value of the instruction, without the children values.
     */
    public String innerToString ()
    {
        return "get-axis-cursor-for-step " + m_axis;
    }

    /**
     * Generate code for the operation based on the code generation helper passed.
     *
     * @param code_gen_helper  The code generation helper.
     * @param bind             The CodeGenerationTracker.
     * @param hint_name        A hint for the name of the result variable.
     * @param weakly_bound     Whether hint_name is weakly bound.
     *
     * @return                 a String representing the Java expression whose value will be
     *                         the result of the instruction.
     */
    public String generateCodeBasedOnDataFlow (DataFlowCodeGenerationHelper code_gen_helper, CodeGenerationTracker bind, String hint_name, boolean weakly_bound)
    {
        // The dummy cursor depends only on m_axis, so it is emitted as a shared constant rather
        // than built at each use. For example, axis 3 yields "new
        // ...XDMDummyCursor.DummyAxisCursor(3)", where the nested class is written with '.' as
        // Java source syntax requires.
        final String result_var_name = code_gen_helper.generateConstant (CursorType.s_cursorType.getImplementationName( code_gen_helper ),
            "new " + class_XDMDummyCursor().getName() + ".DummyAxisCursor(" + m_axis + ")");
        return result_var_name;
    }

    /**
     * Generate bytecode for the operation based on the code generation helper passed.
     *
     * @param code_gen_helper    The code generation helper.
     * @param bind               The CodeGenerationTracker.
     * @param hint_name          A hint for the name of the result variable.
     * @param exception_handler  The instruction handle to jump to if an exception is thrown.
     * @param ilb                An InstructionListBuilder to which to append the new instructions.
     */
    public void generateCode (BCELCodeGenerationHelper code_gen_helper, CodeGenerationTracker bind,
        String hint_name, InstructionHandle exception_handler, InstructionListBuilder ilb)
    {
        // Construct the name of the internal field that is used to store the constant.
        final String hint_name_for_constant = new StringBuffer (20).append("DummyAxisCursor(").append(m_axis).append(")").toString();
        // If the constant already exists, it is just loaded.
        if (false == code_gen_helper.insertConstant (hint_name_for_constant, s_dummyCursorBCELType, ilb))
        {
            // We must create the constant.
            final InstructionListBuilder creator_ilb = code_gen_helper.startConstantGeneration();
            // The constant initializer runs new, dup, push axis, then the int constructor. The dup
            // keeps one reference for the constructor call to consume and one as the value to
            // store.
            creator_ilb.appendNew (s_dummyCursorBCELType);
            creator_ilb.appendDUP ();
            creator_ilb.appendConstant (m_axis);
            creator_ilb.appendInvokeConstructor (s_dummyCursorBCELType.getClassName(), new BasicType[] { BasicType.INT });

            // Registers the constant under the hint name. Every instruction with the same axis
            // builds the same name, such as "DummyAxisCursor(3)", and so they share one instance.
            code_gen_helper.finishConstantGeneration (hint_name_for_constant, s_dummyCursorBCELType, ilb);
        }
    }

    public FcgType generateCode (FcgCodeGen code_gen_helper, CodeGenerationTracker bind,
            String hint_name, boolean weakly_bound, FcgInstructionList ilb)
    {
        // Resolve the class reference type once.
        if (null == s_FcgDummyCursorType)
        {
            s_FcgDummyCursorType = code_gen_helper.getClassReferenceType (class_DummyAxisCursor().getCanonicalName());
        }
        // Construct the name of the internal field that is used to store the constant.
        final String hint_name_for_constant = new StringBuffer (20).append("DummyAxisCursor(").append(m_axis).append(")").toString();
        // If the constant already exists, it is just loaded.
        if (! code_gen_helper.insertConstant (hint_name_for_constant, s_FcgDummyCursorType, ilb))
        {
            // We must create the constant.
            final FcgInstructionList creator_ilb = code_gen_helper.startConstantGeneration();
            // Pushes the axis as the only constructor argument, and the 1 passed to
            // createObjectExpr is that argument count.
            creator_ilb.loadLiteral (m_axis);
            creator_ilb.createObjectExpr (s_FcgDummyCursorType, 1);

            code_gen_helper.finishConstantGeneration (hint_name_for_constant, s_FcgDummyCursorType, ilb);
        }
        // Returns the dummy cursor class type rather than the general XDMCURSOR type that the
        // superclass returns.
        return s_FcgDummyCursorType;
    }

    /**
     * Execute the instruction.
     *
     * @param e   The environment that holds the values of the variables.
     * @param fns The function being executed.
     * @param dbg The debugger interceptor, or null.
     * @param intens_context Not used.
     *
     * @return A CursorStream that represents the value of the instruction.
     */
    public Object evaluate (Environment e, Function fns, IDebuggerInterceptor dbg, boolean intens_context)
    {
        if (null != dbg)
        {
            dbg.enter (this, e, fns);
        }

        // The operand is never evaluated, so the result depends only on the axis.
        return Debugger.leave (dbg, this, e, fns, new CursorStream (new XDMDummyCursor.DummyAxisCursor (m_axis)));
    }

    public void setAxis(int axis) {
        m_axis = axis;
    }

    /**
     * Turns a missing class into NoClassDefFoundError so that the static initializer and the lazy
     * getters need no checked-exception handling.
     */
    static java.lang.Class classForName(String name) {
        java.lang.Class result;
        try {
            result = java.lang.Class.forName(name);
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }
}
