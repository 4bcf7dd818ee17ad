package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMStepCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

/**
 * Binary primop that combines two cursor operands into one XDMStepCursor. The result type is
 * always cursor, whatever the operands are.
 */
public class StepCursorInstruction extends BinaryPrimopInstruction
{
    /**
     * Stays null until the Java or FCG code generator first needs the class name. After that it
     * caches the loaded class, so later calls skip the lookup.
     */
    static Class xdmStepCursorClass = null;

    /**
     * Only used during loading
     */
    public StepCursorInstruction()
    {
    }

    /**
     * The result type does not depend on the operands, so the cursor type can be cached as soon as
     * the instruction is built.
     */
    public StepCursorInstruction(Instruction operand1, Instruction operand2)
    {
        super(operand1, operand2);

        setCachedType(CursorType.s_cursorType);
    }

    /*
     * Returns the type of the primop("StepCursor").
     *
     * @return - the type is cursor
     */
    public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnvironment)
    {
        return CursorType.s_cursorType;
    }

    /**
     * This function takes a data flow code generation helper and returns new
     * expression which XSLT/Java would generate given the types we have.
     * This code does no type checking, so the types must be checked
     * before this function is called.
     *
     * This function is used by the Java code generator.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker codeGenerationTracker, String prefix, boolean storeReference)
    {
        final TypeEnvironment typeEnv = codeGenerationTracker.m_typeEnvironment;

        // use new local variable name
        String ret = helper.generateNewLocalVariableName(prefix);

        // The order must match the constructor: operand1 becomes the first argument of
        // XDMStepCursor and operand2 the second.
        String operand1 = CursorType.generateWithCloneIfNeeded(m_operand1, helper, codeGenerationTracker);
        String operand2 = CursorType.generateWithCloneIfNeeded(m_operand2, helper, codeGenerationTracker);

        // ret = new XDMStepCursor(cursor_1, cursor_2);
        helper.appendAssignment(ret, getType(typeEnv, codeGenerationTracker.m_bindingEnvironment), "new " + (xdmStepCursorClass == null ? xdmStepCursorClass = loadClass("com.ibm.xtq.xml.xdm.ref.XDMStepCursor") : xdmStepCursorClass).getName() + "(" + operand1 + ", " + operand2 + ")", codeGenerationTracker);

        // now return the result
        return ret;
    }

    /**
     * Both operand cursors are pushed in order, and createObjectExpr then consumes exactly those
     * two values as constructor arguments.
     */
    public FcgType generateCode(FcgCodeGen helper, CodeGenerationTracker codeGenerationTracker, String prefix, boolean storeReference, FcgInstructionList il)
    {
        // get cursor for first operand
        CursorType.generateWithCloneIfNeeded(m_operand1, helper, codeGenerationTracker, il);

        // get cursor for second operand
        CursorType.generateWithCloneIfNeeded(m_operand2, helper, codeGenerationTracker, il);

        // finally generate the object from the two cursors
        return il.createObjectExpr(helper.getClassReferenceType((xdmStepCursorClass == null ? xdmStepCursorClass = loadClass("com.ibm.xtq.xml.xdm.ref.XDMStepCursor") : xdmStepCursorClass).getName()), 2);
    }

    /**
     * This function takes a BCEL helper, instruction handle and appends instructions
     * which leave an XDMStepCursor instance on the stack.
     * This code does no type checking, so the types must be checked
     * before this function is called.
     * In:
     *     empty stack
     * Out:
     *     StepCursor instance on the stack
     *
     * This function is used by the BCEL code generator.
     */
    public void generateCode(BCELCodeGenerationHelper bcg, CodeGenerationTracker codeGenerationTracker, String prefix, InstructionHandle ifContext, InstructionListBuilder il)
    {
        // prepare for later
        il.appendNew("com.ibm.xtq.xml.xdm.ref.XDMStepCursor");
        // NEW leaves one reference. The constructor call consumes one copy, and the duplicate
        // stays on the stack as the result.
        il.appendDUP();

        // get cursor for first operand
        CursorType.generateWithCloneIfNeeded(m_operand1, bcg, codeGenerationTracker, il);

        // get cursor for second operand
        CursorType.generateWithCloneIfNeeded(m_operand2, bcg, codeGenerationTracker, il);

        // finally generate the object
        org.apache.bcel.generic.Type[] argTypes = new org.apache.bcel.generic.Type[2];
        // Both parameter types are the cursor BCEL type. They must match a two-cursor constructor
        // of XDMStepCursor, or the call cannot be resolved at run time.
        argTypes[0] = CursorType.s_bcelType;
        argTypes[1] = CursorType.s_bcelType;
        il.appendInvokeConstructor("com.ibm.xtq.xml.xdm.ref.XDMStepCursor", argTypes);
    }

    /**
     * This deep copy recurses into both operands. The two-argument overload below uses the given
     * operands as they are.
     */
    public Instruction cloneWithoutTypeInformation()
    {
        return new StepCursorInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2)
    {
        return new StepCursorInstruction(operand1, operand2);
    }

    /**
     * Type check this instruction.  This should make sure that the
     * types are consistent.  This should not change the type of any of
     * the arguments.
     *
     * @param typeEnv - The current type information.
     *
     * @return - the type is cursor
     */
    public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnvironment, LinkedList pathComponents) throws TypeCheckException
    {
        doDefaultTypeCheck(typeEnv, bindingEnvironment, pathComponents);

        // both operands need to be cursors
        typeEnv.unify(m_operand1.typeCheck(typeEnv, bindingEnvironment, pathComponents), CursorType.s_cursorType, this);
        // Each operand must unify with the cursor type, otherwise type checking fails.
        typeEnv.unify(m_operand2.typeCheck(typeEnv, bindingEnvironment, pathComponents), CursorType.s_cursorType, this);

        return CursorType.s_cursorType;
    }

    /**
     * Print an indented representation of the instruction.
     *
     * @param pp The pretty printer to use.
     * @param indent The indentation level.
     *
     */
    public void toString(PrettyPrinter pp, int indent)
    {
        pp.printFormOpen("step-cursor", indent);
        m_operand1.toString(pp, indent + 1);
        m_operand2.toString(pp, indent + 1);
        pp.printFormClose(indent);
    }

    /**
     * Evaluate this instruction.
     *
     * @param env The environment.
     * @return The evaluation results.
     *
     */
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean forceReevaluation)
    {
        // The debugger is optional. When it is null, enter is skipped and the null is also passed
        // on to Debugger.leave.
        if (null != debugger)
        {
            debugger.enter(this, env, function);
        }

        // get cursors and then combine
        final XDMCursor cursor1 = ((CursorStream) m_operand1.evaluate(env, function, debugger, false)).getCursor();
        // Operands are evaluated left to right, always with forceReevaluation false. Each must
        // yield a CursorStream, or the cast throws ClassCastException.
        final XDMCursor cursor2 = ((CursorStream) m_operand2.evaluate(env, function, debugger, false)).getCursor();

        // The result is wrapped in a CursorStream so that cursor-typed consumers can unwrap it the
        // same way as the operands above.
        return Debugger.leave(debugger, this, env, function, new CursorStream(new XDMStepCursor(cursor1, cursor2)));
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers that build
     * class names inline need no throws clause.
     */
    static Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException cnfe) {
            throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
