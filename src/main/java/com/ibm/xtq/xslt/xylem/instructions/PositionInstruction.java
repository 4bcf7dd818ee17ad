/*
 * Yields the position of a cursor as an int, and each back end hands the work to
 * BasisLibrary.positionF on the operand's cursor. The data-flow generator assigns the static call
 * to a new local. The BCEL and FCG generators emit it as a static call, and the interpreter calls
 * it directly. The operand must type-check as a cursor. The no-argument constructor supplies an
 * identifier named __context__, so by default the position is taken from whatever that name is
 * bound to. typeCheck stores the int result type, and getType reports it regardless of the
 * operand.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;

import java.util.LinkedList;

public class PositionInstruction extends UnaryPrimopInstruction {

    public PositionInstruction(Instruction operand) {
        super(operand);
    }

    public PositionInstruction() {
        // This form needs an identifier named __context__ bound to a cursor when it is
        // type-checked, since the operand is unified with the cursor type.
        this(new IdentifierInstruction("__context__"));
    }

    public Instruction cloneWithoutTypeInformation() {
        Instruction i = m_operand.cloneWithoutTypeInformation();
        return new PositionInstruction(i);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList errorList)
            throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errorList);

        Type operandType = m_operand.typeCheck(typeEnvironment, bindingEnvironment, errorList);
        typeEnvironment.unify(operandType, CursorType.s_cursorType, this);
        // The int type is cached on the node here, not in the constructors, and the value of
        // setCachedType is what the method returns.
        return setCachedType(IntType.s_intType);
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return IntType.s_intType;
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper pg, CodeGenerationTracker cgt, String varNm,
            boolean shortcut) {

        TypeEnvironment typeEnvironment = cgt.m_typeEnvironment;

        // operand1 refers to the item cursor stream (target cursor instance).
        String operand1 = cgt.generateConventionally(m_operand, pg);
        // Set up target which receives the position result.
        String target = pg.generateNewLocalVariableName(varNm);

        // The operand code comes before the target name is reserved, the reverse of
        // NthCursorInstruction. For a cursor c, the assignment reads roughly target =
        // BasisLibrary.positionF(c), with the class name fully qualified.
        pg.appendAssignment(target, getType(typeEnvironment, cgt.m_bindingEnvironment), BasisLibrary.class.getName()
                + ".positionF(" + operand1 + ")", cgt);

        return target;
    }

    /**
     * Leaves the operand cursor on the stack; the static positionF(cursor) call then replaces it
     * with the int result, so nothing else has to be pushed first.
     */
    public void generateCode(BCELCodeGenerationHelper pg, CodeGenerationTracker cgt, String NO_VAR,
            InstructionHandle incomingStack, InstructionListBuilder pgil) {

        // stack is handle:cursor to operate
        cgt.generateConventionally(m_operand, pg, null, pgil);

        // [stack] => int:index
        pgil.appendInvokeStatic(BasisLibrary.class.getName(), "positionF", BasicType.INT,
                new org.apache.bcel.generic.Type[] { CursorType.s_bcelType });

    }

    /**
     * The argument count of 1 in invokeClassMethod consumes exactly the cursor pushed by the
     * operand, and INT is returned as the declared type of the expression.
     */
    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker cgt, String NO_VAR, boolean shortcut, FcgInstructionList il) {

        // operand1 refers to the item cursor stream (target cursor instance).
        cgt.generateConventionally(m_operand, gen, false, il);

        // [stack] => int:position()
        il.invokeClassMethod(FcgType.BASIS_LIBRARY, "positionF", FcgType.INT, 1);

        return FcgType.INT;
    }

    public Object evaluate(Environment env, Function f, IDebuggerInterceptor dbger, boolean shortcut) {
        Integer result = null;
        if (null != dbger)
            dbger.enter(this, env, f);
        // The operand must evaluate to a CursorStream. Its cursor goes to positionF, and the int
        // is boxed into an Integer, matching the type getType reports.
        result = new Integer(
                BasisLibrary.positionF(((CursorStream) m_operand.evaluate(env, f, dbger, false)).getCursor()));
        return Debugger.leave(dbger, this, env, f, result);
    }

    public String innerToString() {
        return "position";
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new PositionInstruction(operand);
    }

}
