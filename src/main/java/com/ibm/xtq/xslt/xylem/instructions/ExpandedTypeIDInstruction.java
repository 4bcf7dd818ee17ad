/*
 * Reads a cursor's expanded type ID as an int. The single operand must type-check as a cursor.
 * Each backend first generates that operand and then calls getExpandedTypeID on it. The data-flow
 * generator does this as a source expression assigned to a new local, and the Fcg and BCEL
 * generators as an interface call on the cursor the operand leaves behind. The interpreter calls
 * it on the XDMCursor inside the CursorStream the operand evaluates to.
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
import com.ibm.xylem.PrettyPrinter;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;

import java.util.LinkedList;

public class ExpandedTypeIDInstruction extends UnaryPrimopInstruction {

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper df, CodeGenerationTracker generationTracker,
	                                          String desiredName, boolean restoreVarState) {
		TypeEnvironment typeEnv = generationTracker.m_typeEnvironment;
		String returnName = df.generateNewLocalVariableName(desiredName);

		// The operand is generated first so that its variable name can prefix the call, e.g. an
		// operand held in c1 yields the expression c1.getExpandedTypeID().
		String iname = generationTracker.generateConventionally(m_operand, df);
		StringBuffer asgnBuf = new StringBuffer();
		asgnBuf.append(iname).append(".getExpandedTypeID()");
		// The declared type of the new local comes from getType, which is int for this
		// instruction.
		df.appendAssignment(returnName, getType(typeEnv, generationTracker.m_bindingEnvironment), asgnBuf.toString(),
		        generationTracker);

		return returnName;
	}

	public FcgType generateCode(FcgCodeGen cgen, CodeGenerationTracker generationTracker, String desiredName,
	                            boolean restoreVarState, FcgInstructionList instructions) {
		// Generating the operand first leaves the cursor in place as the receiver of the interface
		// call below.
		generationTracker.generateConventionally(m_operand, cgen, instructions);
		FcgInterfaceType cursorIFT = cgen.getInterfaceType(CursorType.s_className);
		FcgBasicType result = FcgType.INT;
		instructions.invokeInterfaceMethod(cursorIFT, "getExpandedTypeID", result, 0);
		return result;
	}

	public void generateCode(BCELCodeGenerationHelper cg, CodeGenerationTracker generationTracker, String desiredName,
	                         InstructionHandle begin, InstructionListBuilder bil) {
		/*
		 * generate the operand cursor, then invoke getExpandedTypeID ()I on it
		 */
		generationTracker.generateConventionally(m_operand, cg, null, bil);

		// Same order as the Fcg path: the operand's cursor is the receiver of an interface call
		// that returns an int.
		bil.appendInvokeInterface(CursorType.s_className, "getExpandedTypeID", BasicType.INT);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.xylem.Instruction#toString(com.ibm.xylem.PrettyPrinter, int)
	 */
	public void toString(PrettyPrinter pp, int indentDepth) {
		pp.printFormOpen("expanded-type-id", indentDepth);
		m_operand.toString(pp, indentDepth + 1);
		pp.printFormClose(indentDepth);
	}

	public Object evaluate(Environment env, Function fn, IDebuggerInterceptor debugger, boolean deterministic) {
		if (null != debugger) {
			debugger.enter(this, env, fn);
		}

		// The cast relies on type checking having unified the operand with the cursor type, so its
		// runtime value is a CursorStream.
		CursorStream cursorStream = (CursorStream) m_operand.evaluate(env, fn, debugger, false);
		XDMCursor c = cursorStream.getCursor();

		// The primitive int is boxed in an Integer because evaluate returns an Object.
		return Debugger.leave(debugger, this, env, fn, new Integer(c.getExpandedTypeID()));
	}

	public Type typeCheck(TypeEnvironment env, BindingEnvironment benv, LinkedList additionalBindings)
	        throws TypeCheckException {
		doDefaultTypeCheck(env, benv, additionalBindings);

		Type stringType = m_operand.typeCheck(env, benv, additionalBindings);

		// Unification constrains the operand to the cursor type, with this instruction passed as
		// the context of the check.
		env.unify(stringType, CursorType.s_cursorType, this);

		return setCachedType(IntType.s_intType);
    }

    public Type getType(TypeEnvironment typeEnv, BindingEnvironment benv) {
        return IntType.s_intType;
    }

	/**
	 * Builds a copy around an operand the caller supplies; the no-argument variant below clones
	 * the current operand itself first.
	 */
	public Instruction cloneWithoutTypeInformation(Instruction operand) {
		return new ExpandedTypeIDInstruction(operand);
	}

	public ExpandedTypeIDInstruction() {
	}

	public ExpandedTypeIDInstruction(Instruction instruction) {
		super(instruction);
	}

	public Instruction cloneWithoutTypeInformation() {
		// The operand is cloned as well, so the copy does not reuse the original operand
		// instruction.
		return new ExpandedTypeIDInstruction(m_operand.cloneWithoutTypeInformation());
	}

}
