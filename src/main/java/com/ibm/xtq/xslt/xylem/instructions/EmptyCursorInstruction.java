/*
 * Produces an empty cursor, in the same way for every backend. The data-flow source generator
 * assigns the static XDMCursorProxyCursor.EMPTY to a fresh local. The Fcg and BCEL generators load
 * that same static field, and the interpreter wraps it in a CursorStream. The result type is the
 * cursor type, set in the constructor, so getType and typeCheck return it without inspecting
 * anything.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.ref.XDMCursorProxyCursor;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.ZeroArgPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

public class EmptyCursorInstruction extends ZeroArgPrimopInstruction {
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper df, CodeGenerationTracker generationTracker,
            String desiredName, boolean restoreVarState) {

        // The returned name, not desiredName, is what the assignment targets and what the caller
        // gets back to refer to the result.
        String cursorVarName = df.generateNewLocalVariableName(desiredName);
        df.appendAssignment(cursorVarName, CursorType.s_cursorType, XDMCursorProxyCursor.class.getName() +
                ".EMPTY", generationTracker);
        return cursorVarName;
    }

    public FcgType generateCode(FcgCodeGen cgen, CodeGenerationTracker generationTracker, String desiredName,
            boolean restoreVarState, FcgInstructionList instructions) {

        FcgClassReferenceType xdmCREFT = cgen.getClassReferenceType(XDMCursorProxyCursor.class.getName());
        FcgInterfaceType cursorIFT = CursorType.s_getFcgType(cgen);

        // Leaves the shared EMPTY cursor on the instruction list, typed as the cursor interface so
        // callers see a cursor rather than the proxy class.
        instructions.loadClassField(xdmCREFT, "EMPTY", cursorIFT);

        return cursorIFT;
    }

    public void generateCode(BCELCodeGenerationHelper cg, CodeGenerationTracker generationTracker, String desiredName,
            InstructionHandle begin, InstructionListBuilder bil) {

        // A single static field load is the whole emitted code, because the instruction has no
        // operand to generate first.
        bil.appendGetStatic(XDMCursorProxyCursor.class.getName(), "EMPTY", CursorType.s_bcelType);
    }

    public Object evaluate(Environment env, Function fn, IDebuggerInterceptor debugger, boolean deterministic) {
        if (null != debugger) {
            debugger.enter(this, env, fn);
        }
        // The shared EMPTY cursor is wrapped in a new CursorStream on each evaluation, and the
        // result is returned through Debugger.leave, which is passed the debugger even when it is
        // null.
        return Debugger.leave(debugger, this, env, fn, new CursorStream(XDMCursorProxyCursor.EMPTY));
    }

    public Instruction cloneWithoutTypeInformation() {
        return new EmptyCursorInstruction();
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment benv, LinkedList additionalBindings)
        throws TypeCheckException {
        // Only the default checks run, since there is no operand to check and the result type
        // never varies.
        doDefaultTypeCheck(env, benv, additionalBindings);
        return CursorType.s_cursorType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#toString(com.ibm.xylem.PrettyPrinter, int)
     */
    public void toString(PrettyPrinter pp, int indentDepth) {
        pp.printFormOpen("empty-cursor", indentDepth);
        pp.printFormClose(indentDepth);
    }

    public EmptyCursorInstruction() {
        // Setting the cached type here means that a copy made by cloneWithoutTypeInformation
        // carries the cursor type again before any type check runs.
        setCachedType(CursorType.s_cursorType);
    }

    public Type getType(TypeEnvironment typeEnv, BindingEnvironment benv) {
        return CursorType.s_cursorType;
    }
}
