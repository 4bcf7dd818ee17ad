/*
 * Removes a named tag from a tagged value: the operand must have type TagType(m_tag, X), and the
 * result has type X. There is no runtime work, since each code generator and the interpreter
 * delegate straight to the operand, so only the static type changes. m_elementType is set by
 * typeCheck as a fresh variable linked through the tag. During reduced-form generation and reduced
 * type checking it is set by setupType instead, which reuses the operand's tag payload when that
 * is already known. Object files store the tag and then the element type after the superclass
 * data, and reading rejects a missing element type.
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
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.WrappedRuntimeException;

import java.io.IOException;
import java.util.LinkedList;

public class UntagInstruction extends UnaryPrimopInstruction {
	/**
	 * Tag name placed in the TagType that the operand is unified with; equals also compares it.
	 */
	protected String	m_tag;
	/**
	 * Null until typeCheck, setupType, read or setTypeParameter assigns it; getType and
	 * getElementType return it as is, and getTypeParameterCount reports 0 while it is null.
	 */
	protected Type		m_elementType;

	public UntagInstruction(final String tag, final Instruction operand) {
		super(operand);
		m_tag = tag;
	}

	public UntagInstruction() {
	}

	/**
	 * The environment argument is not consulted; the cached element type is returned, which may be
	 * null before type setup.
	 */
	public Type getElementType(TypeEnvironment env) {
		return m_elementType;
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * code-gen methods <br>
	 * ----------------------------------------------------------
	 */

	/**
	 * This "untag" instruction does nothing (it is a no-op).
	 * Only the static type changes, and that is not relevant at run time.
	 */

	@Override
	public String generateCodeBasedOnDataFlow(final DataFlowCodeGenerationHelper dataFlowHelper, final CodeGenerationTracker tracker, final String prefix,
			final boolean derefTopOperand) {
		// Prefix and derefTopOperand are passed through unchanged, so the generated expression is
		// exactly the operand's.
		return m_operand.generateCodeBasedOnDataFlow(dataFlowHelper, tracker, prefix, derefTopOperand);
	}

	@Override
	public void generateCode(final BCELCodeGenerationHelper codeGenHelper, final CodeGenerationTracker tracker, final String prefix, final InstructionHandle next,
			final InstructionListBuilder builder) {
		m_operand.generateCode(codeGenHelper, tracker, prefix, next, builder);
	}

	@Override
	public FcgType generateCode(final FcgCodeGen codeGenHelper, final CodeGenerationTracker tracker, final String prefix, final boolean derefTopOperand,
			final FcgInstructionList instructionList) {
		return m_operand.generateCode(codeGenHelper, tracker, prefix, derefTopOperand, instructionList);
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * type-check methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public Type typeCheck(final TypeEnvironment typeEnv, final BindingEnvironment bindingEnv, final LinkedList dependentOnFcns) throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnv, bindingEnv, dependentOnFcns);
		// A fresh variable on each call replaces any earlier element type; for example, an operand
		// typed TagType("a", Int) with m_tag "a" binds it to Int, making the result Int.
		m_elementType = new TypeVariable();
		Type type = new TagType(m_tag, m_elementType);
		typeEnv.unify(m_operand.typeCheck(typeEnv, bindingEnv, dependentOnFcns), type, this);
		return setCachedType(m_elementType);
	}

	@Override
	public Type getType(final TypeEnvironment typeEnv, final BindingEnvironment bindingEnv) {
		return m_elementType;
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * reduced form methods <br>
	 * ----------------------------------------------------------
	 */

	public void generateReducedForm(ReductionHelper helper, Instruction[] instructions, BindingEnvironment genEnv) {
		// The superclass reduction runs first, and setupType then reads the operand's type.
		super.generateReducedForm(helper, instructions, genEnv);
		setupType(helper.m_typeEnvironment, genEnv);
	}

	public void typeCheckReduced(TypeEnvironment typeEnv, BindingEnvironment polyEnv, LinkedList dependentInstructions) {
		super.typeCheckReduced(typeEnv, polyEnv, dependentInstructions);
		setupType(typeEnv, polyEnv);
	}

	/**
	 * Chooses the element type, then unifies TagType(m_tag, element) with the operand's type;
	 * callers declare no checked exceptions, so a unification failure becomes unchecked.
	 */
	protected void setupType(TypeEnvironment typeEnv, BindingEnvironment polyEnv) {
		Type type = m_operand.getType(typeEnv, polyEnv);
		// The tag name is not compared here; it takes part only in the unification below, and an
		// operand that is not yet a TagType keeps the existing element type or receives a fresh
		// variable.
		if (type instanceof TagType) {
			m_elementType = ((TagType) type).getElementType();
		} else if (m_elementType == null) {
			m_elementType = new TypeVariable();
		}
		try {
			typeEnv.unify(new TagType(m_tag, m_elementType), m_operand.getType(typeEnv, polyEnv), this);
		} catch (TypeCheckException e) {
			// The failure is printed and then rethrown wrapped, because this method cannot throw
			// TypeCheckException.
			e.printStackTrace();
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * miscellaneous methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public Instruction cloneWithoutTypeInformation() {
		return new UntagInstruction(m_tag, m_operand.cloneWithoutTypeInformation());
	}

	@Override
	public Instruction cloneWithoutTypeInformation(final Instruction clonedOperand) {
		return new UntagInstruction(m_tag, clonedOperand);
	}

	@Override
	public String innerToString() {
		return "untag " + m_tag;
	}

	/**
	 * Instructions are equal only when super.equals holds and the tag strings match; the element
	 * type is not compared.
	 */
	public boolean equals(final Object other) {
		return super.equals(other) && ((UntagInstruction) other).m_tag.equals(m_tag);
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * interpreter-related methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public Object evaluate(final Environment env, final Function fcn, final IDebuggerInterceptor debugger, final boolean isTopLevel) {
		if (null != debugger)
			debugger.enter(this, env, fcn);
		// The operand's value is returned untouched, because untagging changes only the static
		// type.
		return Debugger.leave(debugger, this, env, fcn, m_operand.evaluate(env, fcn, debugger, false));
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * object file methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public void read(final ReadObjectFileHelper helper, final BindingEnvironment bindings) throws Exception {
		// Reads must follow write's order: superclass data, then tag, then element type.
		super.read(helper, bindings);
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
		// Only index 0 is meaningful; any other index yields null.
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
