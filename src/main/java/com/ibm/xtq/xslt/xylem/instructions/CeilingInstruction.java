/*
 * Computes the ceiling of one operand as a double, with the same meaning on every path. Type
 * checking always reports a double result and caches it. The source, FCG and BCEL generators first
 * bring the operand to a double, then apply a ceiling: Math.ceil, the unary ceiling opcode, or a
 * static call to Math.ceil. The interpreter evaluates the operand, coerces it only when it is not
 * already a Number, and returns a Double.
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
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.IPrimitiveType;

import java.util.LinkedList;

/** Computes the ceiling of its operand as a double value.
 *
 */
public class CeilingInstruction extends UnaryPrimopInstruction {

	/**
	 * The operand is cloned recursively, so the copy shares no subinstruction with this one.
	 */
	public com.ibm.xylem.Instruction cloneWithoutTypeInformation() {
		return new CeilingInstruction(m_operand.cloneWithoutTypeInformation());
	}

	/**
	 * Default construction
	 */
	public CeilingInstruction() {
		super();
	}

	/**
	 * Initialize instruction with operand.
	 */
	public CeilingInstruction(Instruction operand) {
		super(operand);
	}

	/**
	 * Returns the inner string used in the pretty printing of the instruction.
	 */
	public String innerToString() {
		return "ceiling";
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
		// The operand's type is checked but not unified with double, so any operand type passes
		// here; conversion is left to coercion during generation and evaluation.
		m_operand.typeCheck(environment, bindingEnvironment, context);

		return setCachedType(DoubleType.s_doubleType);
	}

	/**
	 * Returns the type that this instruction returns, if this instruction is
	 * valid.
	 * Determines this based on the bindings given by the binding environment.
	 */
	public Type getType(
			TypeEnvironment environment,
			BindingEnvironment bindingEnvironment) {
		return DoubleType.s_doubleType;
	}

	/**
	 * Generate the code.
	 */
	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper helper,
			CodeGenerationTracker tracker,
			String baseName,
			boolean inTailPosition) {
		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
		String sourceName;

		// A primitive operand is passed straight to Math.ceil, which compiles because Java widens
		// int or long to double (an int 3 becomes 3.0); any other type is first coerced to double.
		if (tracker.resolveType(m_operand) instanceof IPrimitiveType) {
			sourceName = tracker.generateConventionally(m_operand, helper);
		} else {
			sourceName =
				CoerceInstruction.generateCoersion(
					helper,
					m_operand,
					DoubleType.s_doubleType,
					tracker);
		}

		String newName = helper.generateNewLocalVariableName(baseName);

		// The emitted statement assigns, for example, Math.ceil(2.1) = 3.0 or Math.ceil(-2.1) =
		// -2.0 to a fresh local of double type.
		helper.appendAssignment(
			newName,
			getType(typeEnvironment, tracker.m_bindingEnvironment),
			"Math.ceil(" + sourceName + ")",
			tracker);

		return newName;
	}

    public com.ibm.xylem.codegen.fcg.ifacecore.FcgType generateCode(
            com.ibm.xylem.codegen.fcg.iface.FcgCodeGen helper,
            com.ibm.xylem.codegen.CodeGenerationTracker tracker,
            java.lang.String baseName,
            boolean inTailPosition,
            com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList classBuilder) {
        
        // The coercion leaves the double value in the expression list, and its reported type
        // becomes this instruction's result type.
        com.ibm.xylem.codegen.fcg.ifacecore.FcgType type = CoerceInstruction.
            generateCoersion(helper, m_operand, DoubleType.s_doubleType, 
                             tracker, classBuilder);
        // The ceiling operator replaces the coerced value with its ceiling.
        classBuilder.unaryOperationExpr(classBuilder.OP_UNARY_CEILING);
        return type;
    }

	public void generateCode(
			BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker,
			String baseName,
			InstructionHandle next,
			InstructionListBuilder classBuilder) {
		// The coercion leaves a double on the operand stack, which is the single argument
		// Math.ceil(double) expects.
		CoerceInstruction.generateCoersion(
			helper,
			m_operand,
			DoubleType.s_doubleType,
			tracker,
			classBuilder);

		classBuilder.appendInvokeStatic(
			"java.lang.Math",
			"ceil",
			BasicType.DOUBLE,
			BasicType.DOUBLE);
	}

	/**
	 * Interpret the instruction.
	 *
	 * @param environment stores the current values of the variables and
	 * parameters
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

		Object operand = m_operand.evaluate(environment, function, debugger, false);
		// Numbers skip coercion; any other value is converted to double, using this instruction's
		// binding environment or, if it has none, the function's.
		if (!(operand instanceof Number)) {
		  BindingEnvironment bindingEnvironment;
			if (getBindingEnvironment() == null)
			  bindingEnvironment = function.getBindingEnvironment();
			else
			  bindingEnvironment = getBindingEnvironment();
			operand = CoerceInstruction.evaluateCoersion(environment, m_operand, DoubleType.s_doubleType,
					function, bindingEnvironment, debugger);
		}

		// The result is always boxed as a Double, so an Integer 5 yields 5.0.
		return Debugger.leave(
            debugger,
            this,
            environment,
            function,
            new Double(Math.ceil(((Number) operand).doubleValue())));
	}

	/**
	 * Unlike the no-argument clone, the given operand is used as it is, without cloning.
	 */
	public Instruction cloneWithoutTypeInformation(Instruction operand) {
		return new CeilingInstruction(operand);
	}

}
