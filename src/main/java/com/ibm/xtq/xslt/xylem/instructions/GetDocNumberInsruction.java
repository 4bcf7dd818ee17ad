/*
 * Reads the document number of the document that its cursor operand points into and yields it as
 * an int. The default constructor uses the identifier "__context__" as the operand, so with no
 * argument the instruction reads whatever that name is bound to. Type checking unifies the operand
 * with the cursor type and caches the int result type. The Java-source, Fcg and BCEL generators
 * all emit an interface call to getDocNumber on the generated cursor. The interpreter makes the
 * same call and boxes the value as an Integer.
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
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;

import java.util.LinkedList;

/**
 * This unary primitive function returns the document number of the document of the
 * axis cursor passed to it.
 */
public class GetDocNumberInsruction extends UnaryPrimopInstruction
{
    public GetDocNumberInsruction ()
    {
        this (new IdentifierInstruction ("__context__"));
    }

    public GetDocNumberInsruction (Instruction operand)
    {
        super (operand);
    }

    public Instruction cloneWithoutTypeInformation (Instruction new_operand)
    {
        // Reuses the given operand as is; the no-argument clone deep-copies the operand instead.
        return new GetDocNumberInsruction (new_operand);
    }

    public Type typeCheck (TypeEnvironment type_env, BindingEnvironment binding_env, LinkedList errors) throws TypeCheckException
    {
        doDefaultTypeCheck (type_env, binding_env, errors);
        // unify reports an operand whose type cannot match the cursor type; the int result never
        // depends on the operand.
        type_env.unify (m_operand.typeCheck (type_env, binding_env, errors), CursorType.s_cursorType, this);
        return setCachedType (IntType.s_intType);
    }

    public Type getType (TypeEnvironment type_env, BindingEnvironment binding_env)
    {
        return (IntType.s_intType);
    }

    public String generateCodeBasedOnDataFlow (DataFlowCodeGenerationHelper code_gen_helper, CodeGenerationTracker bind,
            String hint_name, boolean weakly_bound)
    {
        TypeEnvironment env = bind.m_typeEnvironment;

        final String result_name = code_gen_helper.generateNewLocalVariableName (hint_name);

        String operand_name = bind.generateConventionally (m_operand, code_gen_helper);
        // Emits an assignment such as "n = cursor.getDocNumber()" into a fresh local of int type,
        // and returns that local's name as this instruction's value.
        code_gen_helper.appendAssignment (result_name, getType (env, bind.m_bindingEnvironment),
            operand_name + ".getDocNumber()", bind);

        return result_name;
    }

    public FcgType generateCode (FcgCodeGen code_gen_helper, CodeGenerationTracker bind, String hint_name,
            boolean weakly_bound, FcgInstructionList ilb)
    {
        bind.generateConventionally (m_operand, code_gen_helper, ilb);
        final FcgBasicType result_type = FcgType.INT;
        // No arguments are pushed: the operand's cursor is the receiver of a zero-argument call,
        // which leaves an int.
        ilb.invokeInterfaceMethod (code_gen_helper.getInterfaceType (CursorType.s_className),
            "getDocNumber", result_type, 0);
        return result_type;
    }

    public void generateCode (BCELCodeGenerationHelper code_gen_helper, CodeGenerationTracker model_stuff,
            String hint_name, InstructionHandle exception_handler, InstructionListBuilder ilb)
    {
        model_stuff.generateConventionally (m_operand, code_gen_helper, null, ilb);
        // Uses the same sequence as the Fcg path: the operand's cursor becomes the receiver of an
        // argument-less interface call that returns an int.
        ilb.appendInvokeInterface (CursorType.s_className, "getDocNumber", BasicType.INT);
    }

    public Instruction cloneWithoutTypeInformation ()
    {
        return new GetDocNumberInsruction (m_operand.cloneWithoutTypeInformation());
    }

    public String innerToString ()
    {
        return "get-document-number";
    }

    public Object evaluate (Environment e, Function fns, IDebuggerInterceptor dbg, boolean intens_context)
    {
        if (null != dbg)
        {
            dbg.enter (this, e, fns);
        }
        // The operand has to evaluate to a CursorStream, or the cast throws ClassCastException.
        XDMCursor cursor = ((CursorStream) m_operand.evaluate (e, fns, dbg, false)).getCursor ();

        // The int is boxed in an Integer because evaluate returns an Object.
        return Debugger.leave (dbg, this, e, fns, new Integer (cursor.getDocNumber()));
    }
}
