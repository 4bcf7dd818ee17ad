/*
 * Builds a cursor over one axis of the cursor its operand yields: at run time it evaluates the
 * operand and calls getAxisCursor(m_axis) on the result. The axis number is the only extra state.
 * It is serialized after the superclass data and read back in the same order, and it takes part in
 * equals, the printed form and both clone methods. Type checking requires the operand to unify
 * with the cursor type, and the result is always the cursor type. The two-argument constructor
 * also caches that type up front. The Java-source, Fcg and BCEL generators emit the same
 * getAxisCursor call.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Makes a cursor that iterates over some axis.
 */
public class GetAxisCursorInstruction extends UnaryPrimopInstruction
{
    /**
     * Passed unchanged to getAxisCursor; what each number selects is decided by the cursor
     * implementation, not here.
     */
    protected int m_axis;

    /**
     * Leaves m_axis at 0 and sets no operand; read fills both in when the instruction is loaded
     * from an object file.
     */
    public GetAxisCursorInstruction ()
    {
    }

    /**
     * Must read in exactly the order write writes: the superclass data first, then the axis int.
     */
    public void read (ReadObjectFileHelper readHelper, BindingEnvironment env) throws Exception
    {
        super.read (readHelper, env);
        m_axis = readHelper.readInt();
    }

    public void write (WriteObjectFileHelper writeHelper) throws IOException
    {
        super.write (writeHelper);
        writeHelper.writeInt (m_axis);
    }

    private int ds_axesSeen = 0;

    private void reportAxesSeen (int axis)
    {
        boolean isNewAxis = 0 == (ds_axesSeen & (1<<axis));
        if (isNewAxis)
        {
            ds_axesSeen |= 1<<axis;
            System.err.println ("DEBUG: GACI new axis " + axis);
        }
    }

    /**
     * Records the cursor type as the cached type immediately, since the result type never depends
     * on the operand.
     */
    public GetAxisCursorInstruction (int axis, Instruction operand)
    {
        super (operand);
        m_axis = axis;
        setCachedType (CursorType.s_cursorType);
    }

    /**
     * Changing the axis changes equality, the printed form and the generated code, because all of
     * them read m_axis.
     */
    public void setAxis (int axis)
    {
        m_axis = axis;
    }

    public int getAxis ()
    {
        return m_axis;
    }

    public Type getType (TypeEnvironment env, BindingEnvironment binding_env)
    {
        return CursorType.s_cursorType;
    }

    public Instruction cloneWithoutTypeInformation ()
    {
        // Deep-copies the operand without type information but keeps the axis, so an instruction
        // on axis 3 clones to a new one on axis 3 over the copied operand.
        GetAxisCursorInstruction result = new GetAxisCursorInstruction (m_axis, (Instruction) m_operand.cloneWithoutTypeInformation());
        return result;
    }

    public String generateCodeBasedOnDataFlow (DataFlowCodeGenerationHelper code_gen_helper, CodeGenerationTracker bind,
            String hint_name, boolean weakly_bound)
    {
        TypeEnvironment env = bind.m_typeEnvironment;

        final String result_name = code_gen_helper.generateNewLocalVariableName (hint_name);

        String operand_name = bind.generateConventionally (m_operand, code_gen_helper);
        // For axis 3 this emits an assignment like "result = operand.getAxisCursor(3)", with the
        // fresh local typed as a cursor.
        code_gen_helper.appendAssignment (result_name, getType (env, bind.m_bindingEnvironment),
            operand_name + ".getAxisCursor(" + m_axis + ")", bind);

        return result_name;
    }

    public FcgType generateCode (FcgCodeGen code_gen_helper, CodeGenerationTracker bind, String hint_name,
            boolean weakly_bound, FcgInstructionList ilb)
    {
        bind.generateConventionally (m_operand, code_gen_helper, ilb);
        // The axis literal goes after the cursor, so the interface call takes the cursor as its
        // receiver and the axis as its single argument, yielding an XDMCURSOR.
        ilb.loadLiteral (m_axis);
        final FcgInterfaceType result_type = FcgType.XDMCURSOR;
        ilb.invokeInterfaceMethod (code_gen_helper.getInterfaceType (CursorType.s_className),
            "getAxisCursor", result_type, 1);
        return result_type;
    }

    public void generateCode (BCELCodeGenerationHelper code_gen_helper, CodeGenerationTracker bind,
            String hint_name, InstructionHandle exception_handler, InstructionListBuilder ilb)
    {
        bind.generateConventionally (m_operand, code_gen_helper, null, ilb);
        ilb.appendConstant (m_axis);
        // Uses the same order as the Fcg path: the receiver cursor, then the int axis, then an
        // interface call returning the cursor BCEL type.
        ilb.appendInvokeInterface (CursorType.s_className, "getAxisCursor", CursorType.s_bcelType, new BasicType[] { BasicType.INT } );
    }

    /**
     * Equal when the superclass considers the objects equal and the axes match.
     *
     * @param rhs the object to compare with.
     *
     * @return true if the objects are equal.
     */
    public boolean equals (Object rhs)
    {
        // Any difference the superclass sees ends the comparison; otherwise equality depends only
        // on the axis, so axis 2 and axis 3 over the same operand differ.
        if (!super.equals (rhs))
        {
            return false;
        }
        GetAxisCursorInstruction rhs_gaci = (GetAxisCursorInstruction)rhs;
        return m_axis == rhs_gaci.m_axis;
    }

    public String innerToString ()
    {
        return "get-axis-cursor " + m_axis;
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
        // The operand must yield a CursorStream (otherwise the cast throws); its cursor is
        // unwrapped, asked for the axis cursor, and the new cursor is rewrapped for the caller.
        XDMCursor the_cursor = ((CursorStream) m_operand.evaluate (e, fns, dbg, false)).getCursor ();

        return Debugger.leave (dbg, this, e, fns, new CursorStream (the_cursor.getAxisCursor (m_axis)));
    }

    public Type typeCheck (TypeEnvironment type_env, BindingEnvironment binding_env, LinkedList errors) throws TypeCheckException
    {
        doDefaultTypeCheck (type_env, binding_env, errors);
        // Only the operand needs checking, because the result is the cursor type whatever the
        // operand is.
        type_env.unify (m_operand.typeCheck (type_env, binding_env, errors), CursorType.s_cursorType, this);
        return (CursorType.s_cursorType);
    }

    public Instruction cloneWithoutTypeInformation (Instruction new_operand)
    {
        // Keeps the axis but takes the given operand as is, without copying it.
        return new GetAxisCursorInstruction (m_axis, new_operand);
    }
}
