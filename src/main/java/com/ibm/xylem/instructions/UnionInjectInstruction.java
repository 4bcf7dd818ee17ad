/*
 * Wraps an operand's value as member m_index of a union with m_unionSize members. At type check it
 * builds a union whose slot m_index holds the operand's type and whose other slots are fresh type
 * variables, then unifies that union with the declared union type. The interpreter passes the
 * operand's value through unchanged. Desugaring replaces the instruction with its operand, and all
 * three code generators throw, so desugaring must run before any code generation. The union type,
 * index and size are written to and read from object files in the same order, after the superclass
 * data.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.ReadObjectFileHelper;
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
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.types.UnionType;

import java.io.IOException;
import java.util.LinkedList;

public class UnionInjectInstruction extends UnaryPrimopInstruction
{
	/**
	 * Declared union type; it is what typeCheck caches and returns, what getType reports, and the
	 * only type parameter exposed.
	 */
	protected Type			m_unionType;
	/**
	 * Zero-based slot of the operand in the union; typeCheck compares each loop index to it, so a
	 * value outside 0..m_unionSize-1 puts no operand type into the built union.
	 */
	protected int			m_index;
	/**
	 * Member count of the union; it sizes the array that typeCheck unifies against m_unionType.
	 */
	protected int			m_unionSize;

	public UnionInjectInstruction(final Type unionType, final int index, final int unionSize, final Instruction operand) {
		super(operand);
		m_unionType = unionType;
		m_index = index;
		m_unionSize = unionSize;
	}

	/**
	 * Leaves every field at its default so that read can fill them from an object file.
	 */
	public UnionInjectInstruction() {
	}

	public int getIndex() {
		return m_index;
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * code-gen methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	/**
	 * Desugaring: the operand itself (a union value is the value of its member).
	 */
	public Instruction cloneAndRemoveTupleType(PolymorphicADTDesugarer desugarer)
	{
		// The superclass result is ignored; the existing operand object itself is returned, so the
		// injection vanishes from the desugared tree.
		super.cloneAndRemoveTupleType(desugarer);
		return m_operand;
	}

	public String generateCodeBasedOnDataFlow(final DataFlowCodeGenerationHelper dataFlowHelper, final CodeGenerationTracker tracker, final String prefix,
			final boolean derefTopOperand)
	{
		// Each generator rejects the instruction, because cloneAndRemoveTupleType must already
		// have replaced it with its operand.
		throw new UnsupportedOperationException("UnionInjectInstruction should be removed by PolimorphicADTDesugarer.");
	}

	@Override
	public void generateCode(final BCELCodeGenerationHelper codeGenHelper, final CodeGenerationTracker tracker, final String prefix, final InstructionHandle next,
			final InstructionListBuilder builder)
	{
		throw new UnsupportedOperationException("UnionInjectInstruction should be removed by PolimorphicADTDesugarer.");
	}

	@Override
	public FcgType generateCode(final FcgCodeGen codeGenHelper, final CodeGenerationTracker tracker, final String prefix, final boolean derefTopOperand,
			final FcgInstructionList instructionList)
	{
		throw new UnsupportedOperationException("UnionInjectInstruction should be removed by PolimorphicADTDesugarer.");
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * type-check methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public Type typeCheck(final TypeEnvironment typeEnv, final BindingEnvironment bindingEnv, final LinkedList dependentOnFcns) throws TypeCheckException {
		
		super.doDefaultTypeCheck(typeEnv, bindingEnv, dependentOnFcns);

		// Create the possible types
		final Type[] unionMembers = new Type[m_unionSize];
		// For example, with m_unionSize 3 and m_index 1 the built union is (fresh variable,
		// operand type, fresh variable), so unification constrains slot 1 and the member count
		// only.
		for (int i = 0; i < m_unionSize; i++) {
			if (i == m_index) {
				unionMembers[i] = m_operand.typeCheck(typeEnv, bindingEnv, dependentOnFcns);
			} else {
				unionMembers[i] = new TypeVariable();
			}
		}

		final Type operandType = new UnionType(unionMembers);

		// A mismatch surfaces as the TypeCheckException thrown by unify; the declared type, not
		// the built one, is cached and returned.
		typeEnv.unify(operandType, m_unionType, this);
		return setCachedType(m_unionType);
	}

	@Override
	public Type getType(final TypeEnvironment typeEnv, final BindingEnvironment bindingEnv) {
		return m_unionType;
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * miscellaneous methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public Instruction cloneWithoutTypeInformation() {
		// Union type, index and size are copied into the clone unchanged; only the operand is
		// rebuilt without type information.
		return new UnionInjectInstruction(m_unionType, m_index, m_unionSize, m_operand.cloneWithoutTypeInformation());
	}

	@Override
	public Instruction cloneWithoutTypeInformation(final Instruction clonedOperand) {
		return new UnionInjectInstruction(m_unionType, m_index, m_unionSize, clonedOperand);
	}

	@Override
	public String innerToString() {
		return "union-inject " + m_unionType.prettyPrint() + " " + m_index + " " + m_unionSize;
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
		// No wrapping happens at run time: the operand's value is the union value and is handed to
		// Debugger.leave as the result.
		return Debugger.leave(debugger, this, env, fcn, m_operand.evaluate(env, fcn, debugger, false));
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * object file methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public void read(final ReadObjectFileHelper helper, final BindingEnvironment bindings) throws Exception {
		// Reads must follow write's order exactly: superclass data, then union type, index and
		// size.
		super.read(helper, bindings);
		m_unionType = helper.readType();
		m_index = helper.readInt();
		m_unionSize = helper.readInt();
	}

	@Override
	public void write(final WriteObjectFileHelper helper) throws IOException {
		super.write(helper);
		helper.writeType(m_unionType);
		helper.writeInt(m_index);
		helper.writeInt(m_unionSize);
	}

	/**
	 * ---------------------------------------------------------- <br>
	 * constant folding methods <br>
	 * ----------------------------------------------------------
	 */

	@Override
	public boolean isStatic(final BindingEnvironment bindingEnv) {
		// Injection adds no runtime work, so the result is static exactly when the operand is.
		return m_operand.isStatic(bindingEnv);
	}

	@Override
	public Type getTypeParameter(final int index) {
		// Returns m_unionType for any index, while setTypeParameter only accepts 0 and
		// getTypeParameterCount reports 1.
		return m_unionType;
	}

	@Override
	public void setTypeParameter(final int index, final Type newType) {
		if (index == 0)
			m_unionType = newType;
	}

	@Override
	public int getTypeParameterCount() {
		return 1;
	}

}
