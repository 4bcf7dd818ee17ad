/*
 * Rounds a number down to the nearest integral value, always producing a double. The data-flow
 * generator emits a Math.floor call on the operand, converting it to double first only when the
 * operand's type is not primitive. The Fcg and BCEL generators always coerce the operand to double
 * before applying the floor. The interpreter coerces only when the operand's value is not a
 * Number. For example, 2.7 gives 2.0 and -2.5 gives -3.0.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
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
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.IPrimitiveType;

import java.util.LinkedList;

public class FloorInstruction extends UnaryPrimopInstruction {

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper df, CodeGenerationTracker generationTracker,
	        String desiredName, boolean restoreVarState) {
		TypeEnvironment typeEnv = generationTracker.m_typeEnvironment;

		String operand;
		Type operandType = generationTracker.resolveType(m_operand);
		// Primitive operands such as an int can be passed to Math.floor directly, because Java
		// widens them to double; non-primitive operands go through the generic coercion to double.
		if (operandType instanceof IPrimitiveType) {
			operand = generationTracker.generateConventionally(m_operand, df);
		} else {
			operand = CoerceInstruction.generateCoersion(df, m_operand, DoubleType.s_doubleType, generationTracker);
		}

		String returnName = df.generateNewLocalVariableName(desiredName);
		StringBuffer strBuf = new StringBuffer();
		// For an operand held in d0, the assigned expression is Math.floor(d0).
		strBuf.append("Math.floor(").append(operand).append(")");
		df.appendAssignment(returnName, this.getType(typeEnv, generationTracker.m_bindingEnvironment),
		        strBuf.toString(), generationTracker);
		return returnName;
	}

	public FcgType generateCode(FcgCodeGen cgen, CodeGenerationTracker generationTracker, String desiredName,
	                            boolean restoreVarState, FcgInstructionList instructions) {
		// The coercion leaves a double on the instruction list and returns its type; the floor
		// operator keeps that type, so the coercion's type is what this method returns.
		FcgType result = CoerceInstruction.generateCoersion(cgen, m_operand, DoubleType.s_doubleType,
		        generationTracker, instructions);
		instructions.unaryOperationExpr(FcgInstructionList.OP_UNARY_FLOOR);
		return result;
	}

	public void generateCode(BCELCodeGenerationHelper cg, CodeGenerationTracker generationTracker, String desiredName,
	                         InstructionHandle begin, InstructionListBuilder bil) {
		CoerceInstruction.generateCoersion(cg, m_operand, DoubleType.s_doubleType, generationTracker, bil);
		// Math.floor takes and returns a double, so exactly one double is on the stack both before
		// and after the call.
		bil.appendInvokeStatic("java.lang.Math", "floor", BasicType.DOUBLE, BasicType.DOUBLE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.xylem.instructions.UnaryPrimopInstruction#innerToString()
	 */
	public String innerToString() {
		return "floor";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.xylem.Instruction#evaluate(com.ibm.xylem.interpreter.Environment,
	 *      com.ibm.xylem.Function, com.ibm.xylem.IDebuggerInterceptor, boolean)
	 */
	public Object evaluate(Environment env, Function fn, IDebuggerInterceptor debugger, boolean deterministic) {
		if (null != debugger) {
			debugger.enter(this, env, fn);
		}

		Object value = m_operand.evaluate(env, fn, debugger, false);

		// Values that are already numeric, for instance an Integer, skip coercion and are only
		// widened by doubleValue below.
		if (!(value instanceof Number)) {
			// The instruction's own binding environment is preferred, and the function's binding
			// environment is the fallback when none was set.
			BindingEnvironment benv = (null == getBindingEnvironment()) ? fn.getBindingEnvironment()
			        : getBindingEnvironment();
			// evaluateCoersion is handed the operand instruction, not the value computed above.
			value = CoerceInstruction.evaluateCoersion(env, m_operand, DoubleType.s_doubleType, fn, benv, debugger);
		}

		// Math.floor returns NaN and the infinities unchanged, so those values pass through as a
		// Double.
		return Debugger.leave(debugger, this, env, fn, new Double(Math.floor(((Number) value).doubleValue())));
	}

	public Type typeCheck(TypeEnvironment env, BindingEnvironment benv, LinkedList additionalBindings)
	        throws TypeCheckException {
		doDefaultTypeCheck(env, benv, additionalBindings);

		// The operand is checked so that its own subtree gets typed, but its type is not
		// constrained, because non-numeric values are handled by coercion.
		m_operand.typeCheck(env, benv, additionalBindings);

		return setCachedType(DoubleType.s_doubleType);
    }

    public Type getType(TypeEnvironment typeEnv, BindingEnvironment benv) {
        return DoubleType.s_doubleType;
    }

	public Instruction cloneWithoutTypeInformation(Instruction operand) {
		return new FloorInstruction(operand);
	}

	public FloorInstruction() {
	}

	public FloorInstruction(Instruction instruction) {
		super(instruction);
	}

	public Instruction cloneWithoutTypeInformation() {
		return new FloorInstruction(m_operand.cloneWithoutTypeInformation());
	}

}
