/*
 * Builds a cursor that starts at the nth item of an input cursor, both in the Xylem interpreter
 * and in three code generators. Operand one must type-check as a cursor and operand two as an int,
 * and the result type is always the cursor type whatever the operands are. Every back end follows
 * the same order: produce the input cursor, then n, then construct an XDMNthItemCursor from the
 * pair. Operand order must therefore stay cursor first and int second. The interpreter does the
 * same at run time and wraps the new cursor back into a CursorStream.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMNthItemCursor;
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
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;

import java.util.LinkedList;

/**
 * Creates a cursor that looks nth in input cursor stream.
 * 
 * input: cursor to seek n int: n value
 * 
 * returns: cursor at n
 */
public class NthCursorInstruction extends BinaryPrimopInstruction {

    public NthCursorInstruction() {
    }

    /**
     * Sets the cached type to the cursor type at construction, because typeCheck below only
     * returns that type and never stores it; clones built through this constructor get the cached
     * type again.
     */
    public NthCursorInstruction(Instruction input, Instruction ampty) {
        super(input, ampty);
        setCachedType(CursorType.s_cursorType);
    }

    @Override
    public Instruction cloneWithoutTypeInformation() {
        Instruction input = m_operand1.cloneWithoutTypeInformation();
        Instruction level = m_operand2.cloneWithoutTypeInformation();
        return new NthCursorInstruction(input, level);
    }

    @Override
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return CursorType.s_cursorType;
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList errorList)
            throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errorList);
        // typecheck inputs
        Type inType = m_operand1.typeCheck(typeEnvironment, bindingEnvironment, errorList);
        // Both operands are unified against fixed types, and the returned type does not depend on
        // what they unify to.
        typeEnvironment.unify(inType, CursorType.s_cursorType, this);

        Type levelType = m_operand2.typeCheck(typeEnvironment, bindingEnvironment, errorList);
        typeEnvironment.unify(levelType, IntType.s_intType, this);

        return CursorType.s_cursorType;
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper pg, CodeGenerationTracker cgt, String varNm,
            boolean shortcut) {

        TypeEnvironment typeEnvironment = cgt.m_typeEnvironment;

        // The result name is reserved before any operand code is emitted. The cursor operand then
        // goes through CursorType.generateWithCloneIfNeeded rather than the conventional path, and
        // the int operand is generated conventionally. For an input c and n of 3, the appended
        // assignment reads roughly target = new XDMNthItemCursor(c, 3).
        String operand1 = pg.generateNewLocalVariableName(varNm);
        String operand2 = CursorType.generateWithCloneIfNeeded(m_operand1, pg, cgt);
        String operand3 = cgt.generateConventionally(m_operand2, pg);
        pg.appendAssignment(operand1, getType(typeEnvironment, cgt.m_bindingEnvironment), "new "
                + XDMNthItemCursor.class.getName() + "(" + operand2 + ", " + operand3 + ")", cgt);
        return operand1;
    }

    /*
     * Generates code for FCG
     *
     * @see com.ibm.xylem.Instruction#generateCode(com.ibm.xylem.codegen.fcg.iface.FcgCodeGen,
     * com.ibm.xylem.codegen.CodeGenerationTracker, java.lang.String, boolean,
     * com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList)
     */
    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker cgt, String ampty, boolean shortcut,
            FcgInstructionList il) {

        // Operand1: cursor to step in
        CursorType.generateWithCloneIfNeeded(m_operand1, gen, cgt, il);
        // Operand2: int to step next
        cgt.generateConventionally(m_operand2, gen, il);

        // [stack]: => cursor, i
        return il.createObjectExpr(gen.getClassReferenceType(XDMNthItemCursor.class.getName()), 2);
    }

    /**
     * Pushes a new uninitialized XDMNthItemCursor and a duplicate of it, then the cursor and the
     * int. The constructor call consumes one reference plus both arguments, leaving the
     * initialized cursor on the stack as the result.
     */
    public void generateCode(BCELCodeGenerationHelper pg, CodeGenerationTracker cgt, String NO_VAR,
            InstructionHandle incomingStack, InstructionListBuilder pgil) {
        // Operand1: cursor to step in
        pgil.appendNew(XDMNthItemCursor.class.getName());
        pgil.appendDUP(); // Keep ctor handle on stack
        CursorType.generateWithCloneIfNeeded(m_operand1, pg, cgt, pgil);

        // Operand2: int to step next
        cgt.generateConventionally(m_operand2, pg, null, pgil);

        // The parameter type array selects the constructor, so it must list cursor then int, in
        // the order the operands were pushed above.
        pgil.appendInvokeConstructor(XDMNthItemCursor.class.getName(),
                new org.apache.bcel.generic.Type[] { CursorType.s_bcelType, BasicType.INT });
    }

    public Object evaluate(Environment env, Function f, IDebuggerInterceptor dbger, boolean shortcut) {
        if (null != dbger)
            dbger.enter(this, env, f);
        // cursor to jump from
        Instruction i1 = m_operand1;
        // The cursor operand evaluates to a CursorStream, which is unwrapped to its XDMCursor
        // before the nth cursor is built on it.
        CursorStream childrenStream1 = (CursorStream) i1.evaluate(env, f, dbger, false);
        XDMCursor inc = childrenStream1.getCursor();

        // n : not checked 0 < size()
        Integer ni = (Integer) m_operand2.evaluate(env, f, dbger, false);
        XDMCursor newCursor = new XDMNthItemCursor(inc, ni.intValue());

        // The new cursor is wrapped in a CursorStream so callers see the same representation the
        // input had. Debugger.leave is called whether or not a debugger is attached, and its
        // return value is the result.
        return Debugger.leave(dbger, this, env, f, new CursorStream(newCursor));
    }

    public String innerToString() {
        return "nth-cursor";
    }

    /**
     * Wraps the given operands directly, without cloning them as the no-argument variant does.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2) {
        return new NthCursorInstruction(operand1, operand2);
    }
}
