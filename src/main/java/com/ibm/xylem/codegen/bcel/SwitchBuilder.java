package com.ibm.xylem.codegen.bcel;

import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IF_ICMPNE;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.PUSH;

/**
 * Structured selection in bytecode, in two forms.
 * <p>
 * Switch form: an int selector is on the stack; each {@code startTest(int key)} ... {@code endTest()}
 * is the arm for selector == key, and {@code startElse()} ... {@code endElse()} the arm for every
 * other value. The selector is consumed on entry to whichever arm runs.
 * <p>
 * Branch form: {@code startTest(short opcode)} appends the branch instruction (e.g. if_icmple) that
 * leaves the then arm for the else arm, so the opcode is the negated condition; startTestTrue,
 * startTestIEquals, startTestINotEquals and startTestAEquals are the usual cases.
 * <p>
 * All arms meet after endElse().
 */
public class SwitchBuilder {

    protected final InstructionListBuilder m_il;
    /** The number of arms the caller announced (a sizing hint). */
    protected final int m_cases;
    protected boolean m_switchForm = false;
    protected boolean m_branchForm = false;
    /** The branch leaving the current test, to be pointed at the next test or the else arm. */
    protected BranchInstruction m_pending;
    protected final List m_toEnd = new ArrayList();

    public SwitchBuilder(InstructionListBuilder il, int cases) {
        m_il = il;
        m_cases = cases;
    }

    /** Switch form: the arm for selector == key. */
    public void startTest(int key) {
        m_switchForm = true;
        InstructionHandle test = m_il.append(InstructionConst.DUP);
        patchPending(test);
        m_il.append(new PUSH(m_il.getClassGenerationHelper().m_cpg, key));
        m_pending = new IF_ICMPNE(null);
        m_il.append(m_pending);
        m_il.append(InstructionConst.POP);
    }

    /** Switch form with a literal key: Integer, Short, Byte, Character or Boolean (1/0). */
    public void startTest(Object key) {
        int k;
        if (key instanceof Character) k = ((Character) key).charValue();
        else if (key instanceof Boolean) k = ((Boolean) key).booleanValue() ? 1 : 0;
        else k = ((Number) key).intValue();
        startTest(k);
    }

    /** Branch form: the opcode branches to the else arm. */
    public void startTest(short opcode) {
        m_branchForm = true;
        BranchInstruction b = InstructionFactory.createBranchInstruction(opcode, null);
        InstructionHandle test = m_il.append(b);
        patchPending(test);
        m_pending = b;
    }

    /** Then arm when the int on the stack is not zero. */
    public void startTestTrue() {
        startTest(Const.IFEQ);
    }

    /** Then arm when the two ints on the stack are equal. */
    public void startTestIEquals() {
        startTest(Const.IF_ICMPNE);
    }

    /** Then arm when the two ints on the stack differ. */
    public void startTestINotEquals() {
        startTest(Const.IF_ICMPEQ);
    }

    /** Then arm when the two references on the stack are the same object. */
    public void startTestAEquals() {
        startTest(Const.IF_ACMPNE);
    }

    /** Ends an arm: jump to the end. */
    public void endTest() {
        GOTO g = new GOTO(null);
        m_il.append(g);
        m_toEnd.add(g);
        if (m_branchForm) {
            // the next test's operands are loaded from here on, so a failed test lands here
            patchPending(m_il.append(new NOP()));
        }
    }

    public void startElse() {
        // an else without any test is the switch form too: its selector is consumed as well
        InstructionHandle start = !m_branchForm ? m_il.append(InstructionConst.POP) : m_il.append(new NOP());
        patchPending(start);
        m_pending = null;
    }

    public void endElse() {
        InstructionHandle end = m_il.append(new NOP());
        patchPending(end);
        m_pending = null;
        for (int i = 0; i < m_toEnd.size(); i++) {
            ((BranchInstruction) m_toEnd.get(i)).setTarget(end);
        }
        m_toEnd.clear();
    }

    protected void patchPending(InstructionHandle target) {
        if (m_pending != null) {
            m_pending.setTarget(target);
            m_pending = null;
        }
    }
}
