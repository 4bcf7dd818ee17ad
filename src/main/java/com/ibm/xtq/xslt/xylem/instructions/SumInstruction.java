package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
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
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.DoubleType;

import java.util.LinkedList;

/**
 * Unary primop that applies BasisLibrary.sumF to a cursor operand and yields a double.
 */
public class SumInstruction extends UnaryPrimopInstruction
{
    /**
     * Stays null until code generation first needs the class name, then caches the loaded class.
     */
    static Class basisLibraryClass = null;
    /**
     * Only used during loading
     */
    public SumInstruction()
    {
    }

    public SumInstruction(Instruction operand)
    {
        super(operand);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new SumInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Instruction cloneWithoutTypeInformation(Instruction op)
    {
        return new SumInstruction(op);
    }

    /**
     * Type check this instruction.  This should make sure that the
     * types are consistent.  This should not change the type of any of
     * the arguments.
     *
     * @param typeEnv - The current type information.
     *
     * @return - the type of "sum" is double
     */
    public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnvironment, LinkedList pathComponents) throws TypeCheckException
    {
        doDefaultTypeCheck(typeEnv, bindingEnvironment, pathComponents);

      	// m_operand fails typecheck unless it is a cursor
      	typeEnv.unify(m_operand.typeCheck(typeEnv, bindingEnvironment, pathComponents), CursorType.s_cursorType, this);

        // The double type is cached only once type checking succeeds, unlike a type fixed in the
        // constructor.
        return setCachedType(DoubleType.s_doubleType);
    }

    /**
     * Get the type of this instruction.  Type check must have been
     * called previously.
     * @param typeEnv - The current type information.
     */
    public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnvironment)
    {
        // Returns double even if typeCheck has not run. The operand is still checked only in
        // typeCheck.
        return DoubleType.s_doubleType;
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

        // start one-time use of the operand cursor
        String step_1 = CursorType.generateStartOneTimeUse(m_operand, helper, codeGenerationTracker);
        // use new local variable name
        String ret = helper.generateNewLocalVariableName(prefix);

        // The sumF call must sit between the start and end of the one-time use of step_1. The end
        // is emitted only after this assignment has read the cursor.
        helper.appendAssignment(ret, getType(typeEnv, codeGenerationTracker.m_bindingEnvironment),
                                (basisLibraryClass == null ? basisLibraryClass = loadClass("com.ibm.xtq.xslt.runtime.BasisLibrary") : basisLibraryClass).getName() + ".sumF(" + step_1 + ")", codeGenerationTracker);

        // end one-time use of the cursor, then return the result
        CursorType.generateEndOneTimeUse(step_1, m_operand, helper, codeGenerationTracker);
        return ret;
    }

    /**
     * This function takes a BCEL helper, instruction handle and appends instructions
     * which leave a primitive double on the stack.
     * This code does no type checking, so the types must be checked
     * before this function is called.
     * In:
     *     empty stack
     * Out:
     *     a primitive double on the stack.
     *
     * This function is used by the BCEL code generator.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker codeGenerationTracker, String prefix, InstructionHandle ifContext, InstructionListBuilder il)
    {
        // The cursor left on the stack is the only argument consumed by the static sumF call. The
        // double it returns takes two stack slots.
        CursorType.generateWithCloneIfNeeded(m_operand, helper, codeGenerationTracker, il);

        // sum
        il.appendInvokeStatic((basisLibraryClass == null ? basisLibraryClass = loadClass("com.ibm.xtq.xslt.runtime.BasisLibrary") : basisLibraryClass).getName(), "sumF", BasicType.DOUBLE, new org.apache.bcel.generic.Type[] { CursorType.s_bcelType });
    }

    /**
     * This function takes a helper and returns new
     * instruction list which leaves a primitive double on the stack.
     * This code does no type checking, so the types must be checked
     * before this function is called.
     * In:
     *     Sum instruction
     * Out:
     *     a primitive double on the stack.
     *
     * This function is used by the FCG code generator.
     */
    public com.ibm.xylem.codegen.fcg.ifacecore.FcgType generateCode(com.ibm.xylem.codegen.fcg.iface.FcgCodeGen fcg, CodeGenerationTracker codeGenerationTracker, String prefix, boolean storeReference, FcgInstructionList il)
    {
        CursorType.generateWithCloneIfNeeded(m_operand, fcg, codeGenerationTracker, il);
        FcgBasicType fcgType = FcgType.DOUBLE;
        // The argument count 1 consumes the cursor pushed just above. BASIS_LIBRARY is used
        // directly here instead of the class cache.
        il.invokeClassMethod(FcgType.BASIS_LIBRARY, "sumF", fcgType, 1);
        return fcgType;
    }

    public String innerToString()
    {
        return "sum";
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
        if (null != debugger)
        {
            debugger.enter(this, env, function);
        }

        // forceReevaluation is not passed on; the operand is always evaluated with false. Its
        // result must be a CursorStream.
        final XDMCursor arg = ((CursorStream) m_operand.evaluate(env, function, debugger, false)).getCursor();

        // The primitive double is boxed as a Double, because the interpreter passes results around
        // as objects.
        return Debugger.leave(debugger, this, env, function, new Double(BasisLibrary.sumF(arg)));
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers that name the
     * class inline need no throws clause.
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
