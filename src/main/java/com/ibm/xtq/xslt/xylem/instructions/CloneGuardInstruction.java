package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

/**
 * Instruction used to store the fact that the cursor code being generated
 * is able to do any needed cloning on the fly, and there is thus no need
 * to check for non-recordedness and clone if necessary.
 *
 *
 */
public class CloneGuardInstruction
	extends Instruction
	implements ISpecialForm {

	/**
	 * The guarded operand instruction.
	 */
	protected Instruction m_operand;

	/**
	 * Initialize instruction with operand.
	 */
	public CloneGuardInstruction(Instruction operand) {
		// A wrapper with a single child. Generated code calls cloneXDMCursor on the operand's
		// result, but the interpreter passes the value through unchanged.
		m_operand = operand;
	}

	/**
	 * Default construction
	 */
	public CloneGuardInstruction() {
	}

	public void read(com.ibm.xylem.ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
		super.read(helper, bindingEnvironment);
		m_operand = helper.readInstruction(bindingEnvironment);
	}

	public void write(com.ibm.xylem.WriteObjectFileHelper helper) throws java.io.IOException {
		super.write(helper);
		helper.writeInstruction(m_operand);
	}

	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper helper,
			CodeGenerationTracker tracker,
			String baseName,
			boolean inTailPosition) {
		String sourceName =
			m_operand.generateCodeBasedOnDataFlow(
				helper,
				tracker,
				baseName,
				inTailPosition);

		String newName = helper.generateNewLocalVariableName();
		// The result is held in a final local of the cursor type, so later code works on the clone
		// rather than on the operand's cursor.
		helper.append(
			"final "
				+ CursorType.s_cursorType
				+ " "
				+ newName
				+ " = ("
				+ sourceName
				+ ").cloneXDMCursor();\n");

		return newName;
	}

    public com.ibm.xylem.codegen.fcg.ifacecore.FcgType generateCode(
            com.ibm.xylem.codegen.fcg.iface.FcgCodeGen helper,
            com.ibm.xylem.codegen.CodeGenerationTracker tracker,
            java.lang.String baseName,
            boolean inTailPosition,
            com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList classBuilder) {
        m_operand.generateCode(helper, tracker, baseName, inTailPosition, classBuilder);
        // The operand's cursor is left on the stack and is the receiver of this zero-argument
        // interface call. The clone replaces it as the result.
        classBuilder.invokeInterfaceMethod(helper.getInterfaceType(CursorType.s_className), "cloneXDMCursor", FcgType.XDMCURSOR, 0);

        return FcgType.XDMCURSOR;
    }
    
	public void generateCode(
			BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker,
			String baseName,
			InstructionHandle next,
			InstructionListBuilder classBuilder) {
		m_operand.generateCode(helper, tracker, null, null, classBuilder);

		classBuilder.appendInvokeInterface(
			CursorType.s_className,
			"cloneXDMCursor",
			CursorType.s_bcelType);
	}

	/**
	 * Returns the type that this instruction returns, if this instruction is valid.
	 * Determines this based on the bindings given by the binding environment.
	 */
	public Type getType(
			TypeEnvironment environment,
			BindingEnvironment bindingEnvironment) {
		// The guard doesn't change the type, so whatever the operand produces is reported as-is.
		return m_operand.getType(environment, bindingEnvironment);
	}

	public Instruction cloneWithoutTypeInformation() {
		return new CloneGuardInstruction(
				m_operand.cloneWithoutTypeInformation());
	}

	/**
	 * Clones this instruction, sharing the operand.
	 */
	public com.ibm.xylem.Instruction cloneShallow() {
		// The operand object is shared, not copied, so changes made inside it are seen through
		// both guards.
		return new CloneGuardInstruction(m_operand);
	}

	/**
	 * @see ISpecialForm#isChildInstructionInTailPosition(int)
	 */
	public boolean isChildInstructionInTailPosition(int index) {
		// The single child always inherits the guard's tail position. evaluate matches this by
		// passing tailPosition through.
		return true;
	}

	/**
	 * Generate reduced form for the instruction.
	 */
	public void generateReducedForm(
			ReductionHelper helper,
			Instruction newInstructions[],
			BindingEnvironment bindingEnvironment) {
		// Reduction runs on a clone of the helper, so reducing the operand leaves the caller's
		// helper unchanged. The guard itself stays in place with the reduced operand.
		m_operand =
			((ReductionHelper) helper.clone()).reduce(
				m_operand,
				bindingEnvironment);
		newInstructions[0] = this;
	}

	/**
	 * Returns the inner string used in the pretty printing of the instruction.
	 */
	public String innerToString() {
		return "cloneGuard";
	}

	/**
	 * @see ISpecialForm#isChildInstructionBody(int)
	 */
	public boolean isChildInstructionBody(int index) {
		return true;
	}

	/**
	 * Returns the bindings that can be used by the given instruction operand.
	 * @see ISpecialForm#getChildInstructionBindings(int)
	 */
	public IBinding[] getChildInstructionBindings(int index) {
		return NO_BINDINGS;
	}

	/**
	 * Typecheck this instruction and its subinstructions.
	 */
	public Type typeCheck(
			TypeEnvironment environment,
			BindingEnvironment bindingEnvironment,
			LinkedList context)
			throws TypeCheckException {
		super.doDefaultTypeCheck(environment, bindingEnvironment, context);
		// The operand is checked in a new BindingEnvironment built from the current one, rather
		// than in the caller's environment itself.
		Type type =
			m_operand.typeCheck(
				environment,
				new BindingEnvironment(bindingEnvironment),
				context);
		return setCachedType(type);
	}

	public Instruction getOperand() {
		return m_operand;
	}
	/**
	 * Returns the number of subinstructions of this instruction.
	 */
	public int getChildInstructionCount() {
		return 1;
	}

	/**
	 * Returns the ith subinstruction of this instruction.
	 */
	public Instruction getChildInstruction(int index) {
		// Only index 0 exists. Any other index yields null.
		return (index == 0) ? m_operand : null;
	}

	/**
	 * Sets the ith subinstruction of this instruction.
	 */
	public void setChildInstruction(int index, Instruction instruction) {
		// Indexes other than 0 are ignored without error.
		if (index == 0) {
			m_operand = instruction;
		}
	}

	/**
	 * Interpret the instructions.
	 *
	 * @param environment
	 *            stores the current values of the variables and parameters
	 * @return the result of executing the instruction in the given environment.
	 */
	public Object evaluate(
			Environment environment,
			Function function,
			IDebuggerInterceptor debugger,
			boolean tailPosition) {

		if (null != debugger) {
			debugger.enter(this, environment, function);
		}

		// Tail position is forwarded because the guard adds no work after its operand in the
		// interpreter.
		Object result =
			m_operand.evaluate(environment, function, debugger, tailPosition);
		return Debugger.leave(debugger, this, environment, function, result);
	}

	public boolean equals(Object obj) {
		// Equality is identity, so two guards over equal operands are never equal.
		return obj == this;
	}
}
