/*
 * Removes a named tag from every element of a stream at the type level: the operand must have type
 * stream of TagType(m_tag, X), and the result is a stream of X. As with plain untagging, each code
 * generator and the interpreter just delegate to the operand, so no runtime conversion happens.
 * m_elementType holds the per-element type X, and the stream type is rebuilt from it on demand. It
 * is set by typeCheck as a fresh variable, or by setupType during reduced-form generation and
 * reduced type checking. Object files store the tag and element type after the superclass data,
 * and reading rejects a missing element type.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.LinkedList;

public class UntagStreamInstruction extends UnaryPrimopInstruction {
	/**
	 * Tag name expected on each stream element; it is used in unification and compared in equals.
	 */
	protected String	m_tag;
	/**
	 * Type of one element after untagging, not the stream type; null until typeCheck, setupType,
	 * read or setTypeParameter assigns it.
	 */
	protected Type		m_elementType;

	public UntagStreamInstruction(final String tag, final Instruction operand) {
		super(operand);
		m_tag = tag;
	}

	public UntagStreamInstruction() {
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * code-gen methods <br>
	 * ----------------------------------------------------------
	 */

	/**
	 * This "untag" instruction does nothing (it is a no-op).
	 * Only the static type changes, and that is not relevant at run
	 * time.
	 */

	@Override
	public String generateCodeBasedOnDataFlow(
		final DataFlowCodeGenerationHelper dataFlowHelper,
		final CodeGenerationTracker tracker,
		final String prefix,
		final boolean derefTopOperand) {
		// Delegation keeps the generated stream identical to the operand's; only its static
		// element type differs.
		return m_operand.generateCodeBasedOnDataFlow(dataFlowHelper, tracker, prefix, derefTopOperand);
	}

	@Override
	public void generateCode(
		final BCELCodeGenerationHelper codeGenHelper,
		final CodeGenerationTracker tracker,
		final String prefix,
		final InstructionHandle next,
		final InstructionListBuilder builder) {
		m_operand.generateCode(codeGenHelper, tracker, prefix, next, builder);
	}

	@Override
	public FcgType generateCode(
		final FcgCodeGen codeGenHelper,
		final CodeGenerationTracker tracker,
		final String prefix,
		final boolean derefTopOperand,
		final FcgInstructionList instructionList) {
		return m_operand.generateCode(codeGenHelper, tracker, prefix, derefTopOperand, instructionList);
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * type-check methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public Type typeCheck(
		final TypeEnvironment typeEnv,
		final BindingEnvironment bindingEnv,
		final LinkedList dependentOnFcns) throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnv, bindingEnv, dependentOnFcns);
		// A fresh variable on each call replaces any earlier element type; for example, an operand
		// typed stream of TagType("t", String) binds it to String, making the result a stream of
		// String.
		m_elementType = new TypeVariable();
		Type type = new TagType(m_tag, m_elementType);
		typeEnv.unify(
			m_operand.typeCheck(typeEnv, bindingEnv, dependentOnFcns),
			type.getStreamType(),
			this);
		// The cached result wraps the element type in a stream, while m_elementType keeps the bare
		// element type.
		return setCachedType(m_elementType.getStreamType());
	}

	@Override
	public Type getType(final TypeEnvironment typeEnv, final BindingEnvironment bindingEnv) {
		// Requires m_elementType to be set already, since the stream type is built from it on
		// every call.
		return m_elementType.getStreamType();
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * reduced form methods <br>
	 * ----------------------------------------------------------
	 */

	public void generateReducedForm(
		ReductionHelper helper,
		Instruction[] instructions,
		BindingEnvironment genEnv) {
		// The superclass reduction runs first, and setupType then reads the operand's type.
		super.generateReducedForm(helper, instructions, genEnv);
		setupType(helper.m_typeEnvironment, genEnv);
	}

	public void typeCheckReduced(
		TypeEnvironment typeEnv,
		BindingEnvironment polyEnv,
		LinkedList dependentInstructions) {
		super.typeCheckReduced(typeEnv, polyEnv, dependentInstructions);
		setupType(typeEnv, polyEnv);
	}

	/**
	 * Picks the element type and unifies stream of TagType(m_tag, element) with the operand's
	 * type; callers declare no checked exceptions, so a unification failure becomes unchecked.
	 */
	protected void setupType(TypeEnvironment typeEnv, BindingEnvironment polyEnv) {
		Type type = m_operand.getType(typeEnv, polyEnv);
		// The payload is reused only when the operand is a stream whose element type is already a
		// TagType; the tag name is checked only by the unification below.
		if (type instanceof StreamType && ((StreamType) type)
			.getElementType() instanceof TagType) {
			m_elementType = ((TagType) ((StreamType) type).getElementType()).getElementType();
		} else if (m_elementType == null) {
			m_elementType = new TypeVariable();
		}
		try {
			typeEnv.unify(
				new TagType(m_tag, m_elementType).getStreamType(),
				m_operand.getType(typeEnv, polyEnv),
				this);
		} catch (TypeCheckException e) {
			// Wrapped in an unchecked exception because this method cannot throw
			// TypeCheckException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * miscellaneous methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public Instruction cloneWithoutTypeInformation() {
		return new UntagStreamInstruction(m_tag, m_operand.cloneWithoutTypeInformation());
	}

	@Override
	public Instruction cloneWithoutTypeInformation(final Instruction clonedOperand) {
		return new UntagStreamInstruction(m_tag, clonedOperand);
	}

	@Override
	public String innerToString() {
		return "untag-stream " + m_tag;
	}

	public boolean equals(final Object other) {
		// Instructions are equal only when super.equals holds and the tag strings match; the
		// element type is not compared.
		return super.equals(other) && ((UntagStreamInstruction) other).m_tag.equals(m_tag);
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * interpreter-related methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public Object evaluate(
		final Environment env,
		final Function fcn,
		final IDebuggerInterceptor debugger,
		final boolean isTopLevel) {
		if (null != debugger)
			debugger.enter(this, env, fcn);
		// The operand's stream is returned as is, because elements are not unwrapped at run time.
		return Debugger.leave(
			debugger,
			this,
			env,
			fcn,
			m_operand.evaluate(env, fcn, debugger, false));
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * object file methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public void read(final ReadObjectFileHelper helper, final BindingEnvironment bindings)
		throws Exception {
		super.read(helper, bindings);
		// Reads must follow write's order: superclass data, then tag, then element type.
		m_tag = helper.readString();
		m_elementType = helper.readType();
		// A null element type aborts loading with an unchecked exception.
		if (m_elementType == null)
			throw new RuntimeException();
	}

	@Override
	public void write(final WriteObjectFileHelper helper) throws IOException {
		super.write(helper);
		helper.writeString(m_tag);
		helper.writeType(m_elementType);
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * constant folding methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public boolean isStatic(final BindingEnvironment bindingEnv) {
		return m_operand.isStatic(bindingEnv);
	}

	@Override
	public Type getTypeParameter(final int index) {
		// The single type parameter is the bare element type, not the stream type; any index other
		// than 0 yields null.
		return (index == 0) ? m_elementType : null;
	}

	@Override
	public void setTypeParameter(final int index, final Type newType) {
		if (index == 0)
			m_elementType = newType;
	}

	@Override
	public int getTypeParameterCount() {
		// Reports no type parameters until the element type is known, so nothing is exposed before
		// type setup.
		return (m_elementType == null) ? 0 : 1;
	}

}
