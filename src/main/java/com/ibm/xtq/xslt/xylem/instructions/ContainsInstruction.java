/*
 * Tests whether the first operand's text contains the second operand's text, producing a boolean.
 * Type checking checks both operands and fixes the result type as boolean. Each generator and the
 * interpreter coerce both operands to a stream of chars and pass them, first operand then second,
 * to RuntimeLibrary.contains. That order is required because the runtime call takes them as its
 * first and second arguments. The operands come from BinaryPrimopInstruction, and no other state
 * is kept.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

/**
 * Instruction to see if the first string contains the second string as a 
 * substring.
 * 
 * 
 */
public class ContainsInstruction extends BinaryPrimopInstruction {

	/**
	 * Default constructor
	 */
	public ContainsInstruction() {
		super();
	}

	/**
	 * Clones this instruction without copying any previous type information.
	 */
	public com.ibm.xylem.Instruction cloneWithoutTypeInformation() {
		// Both operands are cloned recursively, so the copy shares no subinstruction with this
		// one.
		return new ContainsInstruction(
				m_operand1.cloneWithoutTypeInformation(),
				m_operand2.cloneWithoutTypeInformation());
	}

	/**
	 * Initialize instruction with operands.
	 */
	public ContainsInstruction(Instruction operand1, Instruction operand2) {
		super(operand1, operand2);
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

		// Neither operand is unified with a char stream type here, so any operand type passes;
		// coercion at generation and evaluation time does the conversion.
		m_operand1.typeCheck(environment, bindingEnvironment, context);
		m_operand2.typeCheck(environment, bindingEnvironment, context);

		return setCachedType(BooleanType.s_booleanType);
	}

	/**
	 * Returns the type that this instruction returns, if this instruction is
	 * valid. Determines this based on the bindings given by the binding
	 * environment.
	 */
	public Type getType(
			TypeEnvironment environment,
			BindingEnvironment bindingEnvironment) {
		return BooleanType.s_booleanType;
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
		String newName = helper.generateNewLocalVariableName(baseName);

		// Each operand is coerced to the char stream type, and the returned name refers to the
		// generated value; operand1 is generated first, so its code precedes operand2's.
		String sourceString1 =
			CoerceInstruction.generateCoersion(
				helper,
				m_operand1,
				CharType.s_charType.getStreamType(),
				tracker);
		String sourceString2 =
			CoerceInstruction.generateCoersion(
				helper,
				m_operand2,
				CharType.s_charType.getStreamType(),
				tracker);

		// The emitted expression has the form RuntimeLibrary.contains(a, b) with its fully
		// qualified class name, and it is assigned to a new local of boolean type.
		helper.appendAssignment(
			newName,
			getType(typeEnvironment, tracker.m_bindingEnvironment),
			RuntimeLibrary.class.getName()
				+ ".contains("
				+ sourceString1
				+ ", "
				+ sourceString2
				+ ")",
			tracker);

		return newName;
	}

    public com.ibm.xylem.codegen.fcg.ifacecore.FcgType generateCode(
            com.ibm.xylem.codegen.fcg.iface.FcgCodeGen helper,
            com.ibm.xylem.codegen.CodeGenerationTracker tracker,
            java.lang.String baseName,
            boolean inTailPosition,
            com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList classBuilder) {
        
        // The two coercions push their values in argument order, first operand deepest; the class
        // method call consumes both, as given by the count 2, and its boolean type is returned.
        CoerceInstruction.generateCoersion(helper,
            m_operand1, CharType.s_charType.getStreamType(), tracker, classBuilder);
        CoerceInstruction.generateCoersion(helper,
            m_operand2, CharType.s_charType.getStreamType(), tracker, classBuilder);

        return classBuilder.invokeClassMethod(FcgType.RUNTIME_LIBRARY,
                                               "contains", FcgType.BOOLEAN, 2);
    }

	public void generateCode(
			BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker,
			String baseName,
			InstructionHandle next,
			InstructionListBuilder classBuilder) {
		CoerceInstruction.generateCoersion(
			helper,
			m_operand1,
			CharType.s_charType.getStreamType(),
			tracker,
			classBuilder);
		CoerceInstruction.generateCoersion(
			helper,
			m_operand2,
			CharType.s_charType.getStreamType(),
			tracker,
			classBuilder);

        // The BCEL path represents coerced char streams as char arrays, so the static call is made
        // with the descriptor contains(char[], char[]) returning boolean.
        ArrayType s_charArrayType = 
            BCELCodeGenerationHelper.s_charArrayType;
		org.apache.bcel.generic.Type[] argTypes = { s_charArrayType, s_charArrayType };

		classBuilder.appendInvokeStatic(
			RuntimeLibrary.class.getName(),
			"contains",
			BasicType.BOOLEAN,
			argTypes);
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

		// The binding environment is resolved once and shared by both coercions.
		BindingEnvironment bindingEnvironment =
			evaluateBindingEnvironment(function);

		// The coerced values are cast to IStream so they can be turned into char arrays with
		// toCharArray for the runtime call.
		IStream sourceString1 =
			(IStream) CoerceInstruction.evaluateCoersion(
				environment,
				m_operand1,
				CharType.s_charType.getStreamType(),
				function,
				bindingEnvironment,
				debugger);
		IStream sourceString2 =
			(IStream) CoerceInstruction.evaluateCoersion(
				environment,
				m_operand2,
				CharType.s_charType.getStreamType(),
				function,
				bindingEnvironment,
				debugger);

		// The primitive result is mapped to the shared Boolean.TRUE or Boolean.FALSE constants,
		// not a newly allocated Boolean.
		return Debugger.leave(
			debugger,
			this,
			environment,
			function,
			(RuntimeLibrary.contains(
				sourceString1.toCharArray(),
				sourceString2.toCharArray()))
				? Boolean.TRUE
				: Boolean.FALSE);
	}

	/**
	 * Unlike the no-argument clone, the given operands are used as they are, without cloning.
	 */
	public Instruction cloneWithoutTypeInformation(
			Instruction operand1,
			Instruction operand2) {
		return new ContainsInstruction(operand1, operand2);
	}

	/**
	 * Returns the inner string used in the pretty printing of the instruction.
	 */
	public String innerToString() {
		// This name identifies the instruction in pretty-printed output.
		return "contains";
	}
}
