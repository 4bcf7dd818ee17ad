/*
 * Wraps a cursor in an XDMForwardPositionCursor, first making sure the wrapped cursor yields
 * unique nodes in document order. When the operand cursor reports both isUniqueNodes and
 * isDocOrdered, it is used as is; otherwise it is wrapped in an XDMDupFilterCursor. The
 * interpreter and the data-flow, BCEL and Fcg generators each apply this same test. The generators
 * obtain the operand through CursorType.generateWithCloneIfNeeded. The result is typed as a
 * cursor.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMDupFilterCursor;
import com.ibm.xtq.xml.xdm.ref.XDMForwardPositionCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

public class ForwardPositionCursorInstruction extends UnaryPrimopInstruction {

	public ForwardPositionCursorInstruction() {
	}

	public ForwardPositionCursorInstruction(Instruction instruction) {
		super(instruction);
		// Only this constructor caches the cursor type; the no-argument constructor leaves none
		// cached, and typeCheck returns the type without caching it.
		setCachedType(CursorType.s_cursorType);
	}

	public Instruction cloneWithoutTypeInformation() {
		return new ForwardPositionCursorInstruction(m_operand.cloneWithoutTypeInformation());
	}

    public Type getType(TypeEnvironment typeEnv, BindingEnvironment benv) {
        return CursorType.s_cursorType;
    }

    public String innerToString() {
		return "forward-position-cursor";
	}

	public Object evaluate(Environment env, Function fn, IDebuggerInterceptor debugger, boolean deterministic) {
		if (null != debugger) {
			debugger.enter(this, env, fn);
		}

		// The cast relies on the operand having been unified with the cursor type, so its value is
		// a CursorStream.
		CursorStream cursorStream = (CursorStream) m_operand.evaluate(env, fn, debugger, false);
		XDMCursor c = cursorStream.getCursor();

		// Either missing property triggers the filter, e.g. a cursor with unique nodes that is not
		// in document order is still wrapped.
		if (!c.isUniqueNodes() || !c.isDocOrdered()) {
			c = new XDMDupFilterCursor(c);
		}
		// The forward position cursor therefore always wraps a cursor that reports both unique
		// nodes and document order, or a duplicate filter over one that does not.
		XDMCursor result = new XDMForwardPositionCursor(c);

		return Debugger.leave(debugger, this, env, fn, new CursorStream(result));
	}

	public Type typeCheck(TypeEnvironment env, BindingEnvironment benv, LinkedList additionalBindings)
	        throws TypeCheckException {
		super.doDefaultTypeCheck(env, benv, additionalBindings);
		Type operandType = m_operand.typeCheck(env, benv, additionalBindings);

		env.unify(operandType, CursorType.s_cursorType, this);

		return CursorType.s_cursorType;
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper df, CodeGenerationTracker generationTracker,
	        String desiredName, boolean restoreVarState) {
		TypeEnvironment typeEnv = generationTracker.m_typeEnvironment;

		// The operand's variable name is used several times in the expression built below.
		String iname = CursorType.generateWithCloneIfNeeded(m_operand, df, generationTracker);

		String uniqueFCVname = df.generateNewLocalVariableName(desiredName);

		StringBuffer buf = new StringBuffer();
		// For an operand in c0, this builds (c0.isUniqueNodes() && c0.isDocOrdered()) ? (c0) : new
		// XDMDupFilterCursor(c0) with the class fully qualified; the && means isDocOrdered is only
		// called when isUniqueNodes is true.
		buf.append("(").append(iname).append(".isUniqueNodes() && ").append(iname).append(".isDocOrdered()) ? (")
		        .append(iname).append(") : ").append("new ").append(XDMDupFilterCursor.class.getName()).append("(")
		        .append(iname).append(")");
		df.appendAssignment(uniqueFCVname, this.getType(typeEnv, generationTracker.m_bindingEnvironment),
		        buf.toString(), generationTracker);

		// From here on, the filtered-or-original cursor is the one the forward position cursor
		// wraps.
		iname = uniqueFCVname;

		String returnCVName = df.generateNewLocalVariableName(desiredName);
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("new ").append(XDMForwardPositionCursor.class.getName()).append("(").append(iname).append(")");

		df.appendAssignment(returnCVName, this.getType(typeEnv, generationTracker.m_bindingEnvironment),
		        strBuf.toString(), generationTracker);
		// The name of the second local, not the intermediate one, is the result the caller refers
		// to.
		return returnCVName;
	}

	public void generateCode(BCELCodeGenerationHelper cg, CodeGenerationTracker generationTracker, String desiredName,
	                         InstructionHandle begin, InstructionListBuilder bil) {
		CursorType.generateWithCloneIfNeeded(m_operand, cg, generationTracker, bil);

		// The cursor is duplicated before each test because the interface call consumes its
		// receiver, and the cursor must stay on the stack for the constructors below.
		bil.appendDUP();
		bil.appendInvokeInterface(CursorType.s_className, "isUniqueNodes", BasicType.BOOLEAN);

		// When isUniqueNodes is false, this branch jumps straight to the filter wrapping.
		BranchInstruction ifnuz = bil.appendIfeq();

		bil.appendDUP();
		bil.appendInvokeInterface(CursorType.s_className, "isDocOrdered", BasicType.BOOLEAN);

		// When isDocOrdered is true, both properties hold, so this branch skips the filter and
		// jumps to the cast; when it is false, execution falls through into the filter.
		BranchInstruction ifnusz = bil.appendIfne();

		/*
		 * cursor is not unique or not in document order - wrap it in an XDMDupFilterCursor
		 */
		InstructionHandle odd1 = bil.appendNewAndInvokeConstructor(XDMDupFilterCursor.class.getName(),
		        CursorType.s_bcelType);
		// The branch targets can only be set once the target instructions exist; no jump follows
		// the filter wrapping, so that path falls through into the cast.
		ifnuz.setTarget(odd1);

		// unique and document ordered - the cursor is used as is
		InstructionHandle even1 = bil.appendCast(BasicType.OBJECT, CursorType.s_bcelType);
		// The cast is where both paths meet, so the constructor below receives a cursor-typed
		// argument whichever path was taken.
		ifnusz.setTarget(even1);

		// Wraps whichever cursor is left on the stack, which becomes the instruction's result.
		bil.appendNewAndInvokeConstructor(XDMForwardPositionCursor.class.getName(), CursorType.s_bcelType);

	}

	public FcgType generateCode(FcgCodeGen cgen, CodeGenerationTracker generationTracker, String desiredName,
	                            boolean restoreVarState, FcgInstructionList instructions) {
		FcgInterfaceType cursorIFT = (FcgInterfaceType) CursorType.generateWithCloneIfNeeded(m_operand, cgen,
		        generationTracker, instructions);

		String iname = cgen.generateNewLocalVariableName();
		// The operand cursor is kept in a local so it can be loaded for both property tests and
		// again in whichever branch runs.
		FcgVariable originalCursor = instructions.defineVar(null, cursorIFT, iname, true);

		String fcvname = cgen.generateNewLocalVariableName(desiredName);
		// positionCursor receives the filtered-or-original cursor in the branches below.
		FcgVariable positionCursor = instructions.defineVar(null, cursorIFT, fcvname, false);

		// Is uniqueNodes
		instructions.loadVar(originalCursor);
		instructions.invokeInterfaceMethod(cursorIFT, "isUniqueNodes", FcgType.BOOLEAN, 0);

		// and docOrdered
		instructions.loadVar(originalCursor);
		instructions.invokeInterfaceMethod(cursorIFT, "isDocOrdered", FcgType.BOOLEAN, 0);
		// The conjunction of the two tests chooses the branch, matching the condition the
		// interpreter uses.
		instructions.binaryOperationExpr(FcgInstructionList.OP_LOGICAL_AND);

		// construct positionCursor conditionally
		instructions.beginIf();
		{
			instructions.loadVar(originalCursor);
			instructions.storeVarStmt(positionCursor);
		}
		instructions.beginElse();
		{
			// At least one property is missing on this path, so the original cursor is wrapped in
			// a duplicate filter before it is stored.
			FcgClassReferenceType xdmdfcREFT = cgen.getClassReferenceType(XDMDupFilterCursor.class.getName());
			instructions.loadVar(originalCursor);
			instructions.createObjectExpr(xdmdfcREFT, 1);
			instructions.storeVarStmt(positionCursor);
		}
		instructions.endIf();

		// construct XDMForwardPositionCursor with positionCursor
		FcgClassReferenceType xdmfREFT = cgen.getClassReferenceType(XDMForwardPositionCursor.class.getName());
		instructions.loadVar(positionCursor);
		// The returned type is the XDMForwardPositionCursor class reference, not the cursor
		// interface used for the two locals.
		instructions.createObjectExpr(xdmfREFT, 1);
		// and produce resulting expression
		return xdmfREFT;
	}
	public Instruction cloneWithoutTypeInformation(Instruction operand) {
		return new ForwardPositionCursorInstruction(operand);
	}

	public void generateReducedForm(ReductionHelper rf, Instruction[] reductionResult, BindingEnvironment currentBehavior) {

		if (m_operand instanceof IdentifierInstruction) {
			if (((IdentifierInstruction) m_operand).getVariable().equals("x")) {
				int i = 0;
				i++;
			}
		}
		// The reduced form itself comes from the inherited implementation.
		super.generateReducedForm(rf, reductionResult, currentBehavior);
	}

}
