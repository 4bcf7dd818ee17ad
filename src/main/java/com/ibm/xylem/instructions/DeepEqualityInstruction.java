/*
 * Compares two operands of one type for structural equality and yields a boolean. Type checking
 * unifies the two operand types, so each code generator can decide from one side: the interpreter
 * calls equals on the first value, and the BCEL path picks Object.equals, Arrays.equals,
 * Arrays.deepEquals or primitive equality through the shared generateDeepEquality. The Java source
 * and FCG paths use Arrays.equals only for char streams and == otherwise. Every path produces the
 * left operand before the right.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.JavaObjectType;

import java.util.LinkedList;

public class DeepEqualityInstruction extends BinaryPrimopInstruction
{
	public DeepEqualityInstruction() {}

	public DeepEqualityInstruction(Instruction e1, Instruction e2)
	{
		super(e1,e2);
	}

	public Instruction cloneWithoutTypeInformation(Instruction e1, Instruction e2)
	{
		return new DeepEqualityInstruction(e1,e2);
	}

	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
	{
		// Always boolean, whatever the operand types.
		return BooleanType.s_booleanType;
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper code, CodeGenerationTracker dataFlow, String resultHint, boolean tail)
	{
		String result = code.generateNewLocalVariableName(resultHint);
		Type lt = dataFlow.resolveType(m_operand1);
		Type rt = dataFlow.resolveType(m_operand2);
		// Both types are resolved through the tracker; since type checking unified them, testing
		// both sides matches testing one. Char streams compare contents with Arrays.equals.
		if (rt.equals(CharType.s_charType.getStreamType()) && lt.equals(CharType.s_charType.getStreamType())) {
			String loperVar = dataFlow.generateConventionally(m_operand1,code);
			String roperVar = dataFlow.generateConventionally(m_operand2,code);
			code.appendAssignment(result,BooleanType.s_booleanType,"java.util.Arrays.equals("+loperVar+", "+roperVar+")", dataFlow);
		} else {
			String loperVar = dataFlow.generateConventionally(m_operand1,code);
			String roperVar = dataFlow.generateConventionally(m_operand2,code);
			// Any other type is compared with the Java == operator on the two generated values.
			code.appendAssignment(result,BooleanType.s_booleanType,loperVar+" == "+roperVar, dataFlow);
		}
		return result;
	}

	public void generateCode(BCELCodeGenerationHelper code, CodeGenerationTracker dataFlow, String resultHint, InstructionHandle nextHandle, InstructionListBuilder il)
	{
		Type lt = dataFlow.resolveType(m_operand1);
		// Left then right are pushed, the order in which the two-argument comparisons below take
		// them.
		dataFlow.generateConventionally(m_operand1,code,null,il);
		dataFlow.generateConventionally(m_operand2,code,null,il);
		generateDeepEquality(code, dataFlow, lt, il);
	}

	/**
	 * Expects both operands on the operand stack and replaces them with a boolean; the comparison
	 * is chosen from the left type lt alone.
	 */
	public static void generateDeepEquality(BCELCodeGenerationHelper code, CodeGenerationTracker dataFlow, Type lt, InstructionListBuilder il) {
		if (lt instanceof JavaObjectType || lt instanceof com.ibm.xylem.types.NamedType) {
			// (a data-type class compares its constructor and fields, see BCELCodeGenerationHelper.generateDataTypeMethods)
			il.appendInvokeMethod("java.lang.Object", "equals", BasicType.BOOLEAN, BasicType.OBJECT);
		} else if (lt.equals(CharType.s_charType.getStreamType())) {
				ArrayType ct = BCELCodeGenerationHelper.s_charArrayType;
			// Char streams are char arrays here, so contents are compared through the char[]
			// overload.
			il.appendInvokeStatic("java.util.Arrays", "equals", BasicType.BOOLEAN, new ArrayType[] { ct, ct });
		} else if (lt instanceof StreamType) {
			// other streams element by element, as the interpreter compares them
			ArrayType at = (ArrayType) lt.getImplementationType(code);
			// References are described as Object[] to match the deepEquals(Object[],Object[])
			// signature; e.g. a stream of int uses Arrays.equals(int[],int[]), while a stream of
			// streams uses deepEquals, which also compares nested arrays.
			if (!(at.getElementType() instanceof BasicType))
				at = new ArrayType(BasicType.OBJECT, 1);
			il.appendInvokeStatic("java.util.Arrays", at.getElementType() instanceof BasicType ? "equals" : "deepEquals", BasicType.BOOLEAN, new ArrayType[] { at, at });
		} else {
			// Remaining types go to the shared primitive comparison.
			PrimitiveEqualityInstruction.generatePrimitiveEquality(code,dataFlow,lt,il);
		}
	}

  public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker dataFlow,
                              String resultHint, boolean tail, FcgInstructionList il)
  {
    Type lt  = dataFlow.resolveType(m_operand1);
    Type rt  = dataFlow.resolveType(m_operand2);

    dataFlow.generateConventionally(m_operand1, codeGen, il);
    dataFlow.generateConventionally(m_operand2, codeGen, il);

    FcgClassReferenceType classRef = codeGen.getClassReferenceType("java.util.Arrays");

    if (rt.equals(CharType.s_charType.getStreamType()) && lt.equals(CharType.s_charType.getStreamType())) {
      // Two char arrays on the stack go to the static Arrays.equals.
      il.invokeClassMethod(classRef, "equals", FcgType.BOOLEAN, 2);
    }
    else {
      // Other types use the equality operator on the two stack values.
      il.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
    }

    return FcgType.BOOLEAN;
  }

	public Instruction cloneWithoutTypeInformation()
	{
		return new DeepEqualityInstruction(m_operand1.cloneWithoutTypeInformation(),m_operand2.cloneWithoutTypeInformation());
	}

	public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList protoList)
            throws TypeCheckException
	{
		super.doDefaultTypeCheck(typeEnvironment,bindingEnvironment,protoList);
		// Unifying the operand types is what lets the generators above decide from one side only.
		typeEnvironment.unify(m_operand1.typeCheck(typeEnvironment,bindingEnvironment,protoList),m_operand2.typeCheck(typeEnvironment,bindingEnvironment,protoList),this);
		return setCachedType(BooleanType.s_booleanType);
	}

	public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger, boolean shouldClone)
	{
		if (null != debugger)
			debugger.enter(this, environment, function);
		// The first value's equals decides; the shared Boolean constants are returned rather than
		// new objects.
		Object result = (m_operand1.evaluate(environment, function, debugger, false).equals(m_operand2.evaluate(environment, function, debugger, false))) ? Boolean.TRUE : Boolean.FALSE;
		return Debugger.leave(debugger, this, environment, function, result);
	}

	public String innerToString()
    {
    	return "equals?";
    }
}
