/*
 * Wraps an expression so that its value passes through unchanged while a labelled line "category:
 * label = 'value'" goes to System.err when the debug category is on. Categories live in the static
 * s_settings map under "DEBUG." plus the category: enable adds a key, and makeDebugInstruction
 * consults it while the tree is built, so enable must come first or no node exists to act on. The
 * same check is repeated at code generation and at evaluation. Each back end (interpreter, Java
 * source, FCG, BCEL) computes operand 2 first and only then builds the message from the
 * char-stream label in operand 1. Type checking, stream optimization and objectless generation all
 * defer to operand 2.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.utils.XylemError;

import java.util.HashMap;
import java.util.LinkedList;

public class DebugInstruction extends BinaryPrimopInstruction implements IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction
{
	public static void enable(String category)
	{
		// Any non-null value under the key counts as enabled; the stored "true" is only tested for
		// presence, and a second call for the same category overwrites the same entry.
		s_settings.put("DEBUG."+category,"true");
	}

	public static Instruction makeDebugInstruction(Instruction e1, Instruction e2, String category, boolean printValue)
	{
	    // When the category is off, no node is created and e2 itself is returned, so the tree
	    // holds no trace of the request; e.g. with only "DEBUG.parse" set, category "emit" yields
	    // e2 unchanged.
	    if (s_settings.get("DEBUG."+category) != null) {
			return new DebugInstruction(e1,e2,category,printValue);
   		} else {
			return e2;
		}
	}

	private DebugInstruction(Instruction e1, Instruction e2, String category, boolean printValue)
	{
		super(e1,e2);
		m_category = category;
		m_printValue = printValue;
	}

	public Instruction cloneWithoutTypeInformation(Instruction e1, Instruction e2)
	{
		// Category and print flag are copied across because only the operands are passed in.
		return new DebugInstruction(e1,e2,m_category,m_printValue);
	}

	private String m_category;
	private boolean m_printValue;

	/**
	 * Used by ReadObjectFileHelper; read fills in the fields.
	 */
	DebugInstruction()
	{
	}

	public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception
	{
		super.read(helper, bindingEnvironment);
		// Read after the operands, in the same order write emits them; changing one order without
		// the other misreads the object file.
		m_category = helper.readString();
		m_printValue = helper.readBoolean();
	}

	public void write(WriteObjectFileHelper helper) throws java.io.IOException
	{
		super.write(helper);
		helper.writeString(m_category);
		helper.writeBoolean(m_printValue);
	}

	/**
	 * Shared by every instance and every back end; keys are "DEBUG." + category, and only the
	 * presence of a key matters.
	 */
	private static HashMap s_settings = new HashMap();

	public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList protoList)
            throws TypeCheckException
	{
		super.doDefaultTypeCheck(typeEnvironment,bindingEnvironment,protoList);
		// Operand 1 is the label and must be a char stream; its type is unified but not returned.
		typeEnvironment.unify(CharType.s_charType.getStreamType(),getOperand1().typeCheck(typeEnvironment,bindingEnvironment,protoList),this);
		// The node's type is exactly operand 2's, so wrapping an expression in a debug node leaves
		// the types around it as they were.
		return setCachedType(getOperand2().typeCheck(typeEnvironment,bindingEnvironment,protoList));
	}

	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
	{
		return getOperand2().getType(typeEnvironment,bindingEnvironment);
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper code, CodeGenerationTracker dataFlow, String resultHint, boolean tail)
	{
		// The value is generated before the message so the printout follows the computation it
		// reports, and the returned variable is operand 2's own.
		String result = dataFlow.generateConventionally(getOperand2(),code);
		generateDebug(code,dataFlow,result,false);
		return result;
	}

	/**
	 * Emits Java statements that append a readable form of valueExpr to the buffer named by
	 * resultTargetBuffer, recursing on element types: a tag gives "(tag N <element>)", a char
	 * stream is quoted, other streams give "(stream <type> e1 e2 ...)", a lambda shows only its
	 * type, and anything else is handed to append as is.
	 */
	public static void generateStringValue(Type valueType, String valueExpr, String resultTargetBuffer, DataFlowCodeGenerationHelper code)
	{
	    if (valueType instanceof TagType) {
			code.append(resultTargetBuffer + ".append(\"(tag " + (((TagType)valueType).getTag()) + " \");\n");
			generateStringValue(((TagType)valueType).getElementType(), valueExpr, resultTargetBuffer, code);
			code.append(resultTargetBuffer + ".append(')');\n");
	   	} else if (valueType.equals(CharType.s_charType.getStreamType())) {
			code.append(resultTargetBuffer + ".append('\"');\n");
			code.append(resultTargetBuffer + ".append(new String("+valueExpr+"));\n");
			code.append(resultTargetBuffer + ".append('\"');\n");
	   	} else if (valueType instanceof StreamType) {
	   		// From here valueType is the element type, used both for the header and for the
	   		// recursive call on each element.
	   		valueType = ((StreamType)valueType).getElementType();
	   		code.append(resultTargetBuffer + ".append(\"(stream " + LiteralInstruction.escape(valueType.getImplementationName(code)) + "\");\n");
	   		// A fresh name keeps this loop index apart from the index of any loop emitted by the
	   		// recursive call, e.g. for a stream of streams.
	   		String index = code.generateNewLocalVariableName();
	   		code.append("for (int "+index+"=0;"+index+"<"+valueExpr+".length;"+index+"++) {\n");
	   		code.append(resultTargetBuffer + ".append(' ');\n");
	   		generateStringValue(valueType,valueExpr+"["+index+"]","sb",code);
	   		code.append("}\n");
	   		code.append(resultTargetBuffer + ".append(')');\n");
	   	} else if (valueType instanceof LambdaType) {
			LambdaType lt = (LambdaType)valueType;
			code.append(resultTargetBuffer + ".append(\"(lambda@" + lt.prettyPrint() + ")\");\n");
		} else {
			// The append overload is picked by the Java compiler from the static type of the
			// expression.
			code.append(resultTargetBuffer + ".append(" + valueExpr + ");\n");
		}
	}

	/**
	 * Like generateStringValue, but for a stream held as an array plus a companion variable named
	 * valueExpr + "_size" with the count of used slots; e.g. valueExpr "s" reads the array part of
	 * s and s_size.
	 */
	public static void generateStreamStringValue(StreamType resultType, String valueExpr, String resultTargetBuffer, DataFlowCodeGenerationHelper code, String start)
	{
		String streamArr = StreamType.generateGetStreamPart(valueExpr, resultType);
		String streamSize = valueExpr + "_size";
		// A null start means the first slot.
		if(start == null) start = "0";
		if (resultType.equals(CharType.s_charType.getStreamType())) {
			code.append(resultTargetBuffer + ".append('\"');\n");
			// The length is size minus start: with start "2" and s_size 5, the quoted text is the
			// three chars from index 2.
			code.append(resultTargetBuffer + ".append(new String("+streamArr+","+start+",("+streamSize+"-"+start+")));\n");
			code.append(resultTargetBuffer + ".append('\"');\n");
	   	} else {
	   		Type valueType = resultType.getElementType();
	   		code.append(resultTargetBuffer + ".append(\"(stream " + LiteralInstruction.escape(valueType.getImplementationName(code)) + "\");\n");
	   		// The element loop always runs from 0 up to the size, whatever start is, and uses the
	   		// fixed index name i.
	   		code.append("for (int i=0;i<"+streamSize+";i++) {\n");
	   		code.append(resultTargetBuffer + ".append(' ');\n");
	   		generateStringValue(valueType,streamArr+"[i]","sb",code);
	   		code.append("}\n");
	   		code.append(resultTargetBuffer + ".append(')');\n");
	   	}
	}

	/**
	 * The braces make sb and the loop variables local to this block. With m_printValue false the
	 * output is "category: label = ''".
	 */
	private void generateDebug(DataFlowCodeGenerationHelper code, CodeGenerationTracker dataFlow, String result, boolean isStream) {
		// Checked again at generation time; with no key, no statements are emitted and only the
		// value code remains.
		if (s_settings.get("DEBUG."+m_category) != null) {
			// The label is generated only when a message is emitted; it is a char array, hence new
			// String(label).
			String label = dataFlow.generateConventionally(getOperand1(),code);
			code.append("{ StringBuffer sb = new StringBuffer();\n");
			code.append("sb.append(\""+m_category+": \");\n");
			code.append("sb.append(new String("+label+"));\n");
			code.append("sb.append(\" = '\");\n");
			if (m_printValue) {
				// This node's resolved type, which is operand 2's type after type checking.
				Type valueType = dataFlow.resolveType(this);
				// With isStream the result argument names a stream, so the stream form reads its
				// array part and its _size companion instead of a plain value.
				if (isStream) {
					generateStreamStringValue((StreamType)valueType, result, "sb", code, null);					
				} else {
					generateStringValue(valueType,result,"sb",code);
				}
			}
			code.append("sb.append('\\'');\n");
			code.append("System.err.println(sb.toString()); }\n");
		}
	}

	/**
	 * Like the generated code: the value is computed first, then "category: label = 'value'"
	 * (the value only with m_printValue) is printed to System.err.
	 */
	public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean tail)
	{
		// Debugger enter and leave bracket the whole step, and leave hands back the value it is
		// given, so the node yields operand 2's result.
		if (null != debugger) debugger.enter(this, env, function);
		Object value = getOperand2().evaluate(env, function, debugger, false);
		// The label is evaluated only while the category is on, so its cost appears only then; it
		// must evaluate to an IStream or the cast fails.
		if (s_settings.get("DEBUG."+m_category) != null) {
			IStream label = (IStream) getOperand1().evaluate(env, function, debugger, false);
			// String.valueOf prints "null" for a null value rather than throwing.
			System.err.println(m_category + ": " + new String(label.toCharArray()) + " = '" + (m_printValue ? String.valueOf(value) : "") + "'");
		}
		return Debugger.leave(debugger, this, env, function, value);
	}

	public Instruction cloneWithoutTypeInformation()
	{
		// Deep copy: both operands are cloned, unlike the two-argument form, which takes operands
		// already prepared.
		return new DebugInstruction(getOperand1().cloneWithoutTypeInformation(),getOperand2().cloneWithoutTypeInformation(),m_category,m_printValue);
	}

	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
	{
		// Under stream optimization this node adds nothing of its own to the stream, so it
		// qualifies exactly when operand 2 does.
		if (style instanceof StreamOptimizationStyle) {
			return getOperand2().supportsCodeGenerationOptimization(style, typeEnvironment, bindingEnvironment);
		} else {
			return super.supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment);
		}
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper code, String streamIdentifier, Binding binding, CodeGenerationTracker dataFlow, boolean boxOutput, boolean streamResult)
	{
		TypeEnvironment typeEnvironment = dataFlow.m_typeEnvironment;
		// Operand 2 must implement IStreamInADTOptimizationInstruction or this cast fails; it gets
		// the tracker from cloneBranch, while the label below uses the original tracker.
		String result = ((IStreamInADTOptimizationInstruction)getOperand2()).generateCodeBasedOnDataFlow(code, streamIdentifier, binding, dataFlow.cloneBranch(), boxOutput, streamResult);
		// The message reads the filled stream through streamIdentifier, not through result.
		generateDebug(code,dataFlow,streamIdentifier,true);
		return result;		
	}

  /**
   * FCG, as the Java source: the value, then (category enabled) "category: label = 'value'" (the
   * value only with m_printValue) printed to System.err.
   */
  public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker dataFlow, String resultHint, boolean tail, FcgInstructionList il)
  {
    FcgType type = dataFlow.generateConventionally(getOperand2(), codeGen, il);
    // A VOID value leaves nothing to store or print, so this case, like a disabled category,
    // returns the plain value code.
    if (s_settings.get("DEBUG."+m_category) == null || type == FcgType.VOID) {
      return type;
    }
    // The value goes into a fresh final local so it can be printed and then reloaded as the node's
    // result.
    FcgVariable value = il.defineVar(FcgAttrs.FINAL, type, codeGen.generateNewLocalVariableName(), true);
    FcgClassReferenceType buffer = codeGen.getClassReferenceType("java.lang.StringBuilder");
    // Each append returns the builder, so one builder reference stays on the stack as the receiver
    // of the next call.
    il.createObjectExpr(buffer, 0);
    il.loadLiteral(m_category + ": ");
    il.invokeInstanceMethod(buffer, "append", buffer, 1);
    // The label's generated value is converted to a String before being appended.
    il.convertExpr(dataFlow.generateConventionally(getOperand1(), codeGen, il), FcgType.STRING);
    il.invokeInstanceMethod(buffer, "append", buffer, 1);
    il.loadLiteral(" = '");
    il.invokeInstanceMethod(buffer, "append", buffer, 1);
    if (m_printValue) {
      il.loadVar(value);
      // A char array value is converted to a String before the append.
      if (type == FcgType.CHAR_ARRAY) {
        il.convertExpr(type, FcgType.STRING);
      }
      il.invokeInstanceMethod(buffer, "append", buffer, 1);
    }
    il.loadLiteral('\'');
    il.invokeInstanceMethod(buffer, "append", buffer, 1);
    il.invokeInstanceMethod(buffer, "toString", FcgType.STRING, 0);
    il.printErr();
    // Reloading the local makes the node's result the same as operand 2's.
    return il.loadVar(value);
  }

  /**
   * The form that fills a stream in a data type (a binding given) is written for the Java source
   * only: this FCG entry point and the BCEL one taking a binding throw.
   */
  public FcgType generateCode(FcgCodeGen codeGen, FcgInstructionList il, String streamIdentifier, Binding binding, CodeGenerationTracker dataFlow, boolean boxOutput, boolean streamResult)
  {
    throw new XylemError("ERR_SYSTEM", "not yet implemented");
  }

	public boolean canGenerateObjectless(TypeEnvironment typeEnvironment) {
		// Operand 2 must implement IStreamInADTOptimizationInstruction; the answer is entirely its
		// own.
		return ((IStreamInADTOptimizationInstruction) getOperand2()).canGenerateObjectless(typeEnvironment);
	}

	public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper code, String resultIdentifierForVoidReturningExpression, CodeGenerationTracker dataFlow, boolean discardReturnedStream) {
		((IStreamOptimizationInstruction) getOperand2()).generateCodeWithStreamOptimization(code, resultIdentifierForVoidReturningExpression,dataFlow.cloneBranch(),discardReturnedStream);
		// The message is emitted after operand 2 has filled the stream named by the result
		// identifier, and it reads that stream.
		generateDebug(code,dataFlow,resultIdentifierForVoidReturningExpression,true);
	}

  public void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList il, String resultIdentifierForVoidReturningExpression, StreamType resultType, CodeGenerationTracker dataFlow, boolean discardReturnedStream) {
		// as for bytecode: the value (and its debug line), then its elements go to the stream
		generateCode(codeGen, dataFlow, null, false, il);
		// The value produced above, message included, is then added element by element to the
		// target stream.
		StreamType.generateAddMultipleElementsToStream(codeGen, il, resultIdentifierForVoidReturningExpression, resultType);
	}

	public String innerToString()
	{
		// The form name tells the two flavours apart in printed trees.
		return (m_printValue) ? "debug-value" : "debug";
	}

	@Override
	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper codeGen, InstructionListBuilder il, int[] maxStack, CodeGenerationTracker dataFlow, InstructionHandle nextHandle)
	{
		// Leaves the value on the operand stack, after printing if enabled, for the helper below
		// to add to the stream.
		generateCode(codeGen, dataFlow, null, null, il);
		StreamType.generateAddMultipleElementsToStream(codeGen, maxStack, il, (StreamType) dataFlow.resolveType(this), dataFlow, -1);
	}

	/**
	 * As the Java source: the value, then (category enabled) "category: label = 'value'" (the
	 * value only with m_printValue) printed to System.err.
	 */
	public void generateCode(BCELCodeGenerationHelper codeGen, CodeGenerationTracker dataFlow, String resultHint, InstructionHandle nextHandle, InstructionListBuilder il)
	{
		// Operand 2 leaves its value on the operand stack; when the category is off, that is all
		// the code.
		dataFlow.generateConventionally(getOperand2(), codeGen, null, il);
		if (s_settings.get("DEBUG."+m_category) == null) {
			return;
		}
		org.apache.bcel.generic.Type valueType = dataFlow.resolveType(this).getImplementationType(codeGen);
		// The value is parked in a newly allocated register so the stack is free for the println
		// call and the value can be reloaded afterwards.
		int value = dataFlow.allocateRegister(valueType);
		il.appendStore(valueType, value);
		ObjectType buffer = new ObjectType("java.lang.StringBuffer");
		// System.err is pushed first so it sits beneath the message and is the receiver when
		// println runs at the end.
		il.appendGetStatic("java.lang.System", "err", new ObjectType("java.io.PrintStream"));
		il.appendConstant(m_category + ": ");
		// Builds new StringBuffer(category + ": ") from the constant pushed just before.
		il.appendNewAndInvokeConstructor("java.lang.StringBuffer", org.apache.bcel.generic.Type.STRING);
		dataFlow.generateConventionally(getOperand1(), codeGen, null, il);
		// Operand 1 leaves the label as a char array, so the char[] append is chosen.
		il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, BCELCodeGenerationHelper.s_charArrayType);
		il.appendConstant(" = '");
		il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, org.apache.bcel.generic.Type.STRING);
		if (m_printValue) {
			il.appendLoad(valueType, value);
			// StringBuffer has no append for byte or short, so those widen to the int overload;
			// other primitives and char[] use their own, and anything else goes through
			// append(Object). E.g. a short value 7 appends "7" via append(int).
			org.apache.bcel.generic.Type argument = valueType == org.apache.bcel.generic.Type.BYTE || valueType == org.apache.bcel.generic.Type.SHORT
				? org.apache.bcel.generic.Type.INT : valueType instanceof BasicType || valueType.equals(BCELCodeGenerationHelper.s_charArrayType)
				? valueType : org.apache.bcel.generic.Type.OBJECT;
			il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, argument);
		}
		il.appendConstant("'");
		il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, org.apache.bcel.generic.Type.STRING);
		il.appendInvokeMethod("java.lang.StringBuffer", "toString", org.apache.bcel.generic.Type.STRING);
		il.appendInvokeMethod("java.io.PrintStream", "println", org.apache.bcel.generic.Type.VOID, org.apache.bcel.generic.Type.STRING);
		// Reloading the register leaves the stack as it was after operand 2 alone, with the value
		// as the node's result.
		il.appendLoad(valueType, value);
	}

	@Override
	public void generateCode(BCELCodeGenerationHelper codeGen, int[] maxStack, Binding binding, CodeGenerationTracker dataFlow, boolean tail, InstructionHandle nextHandle, InstructionListBuilder il)
	{
		// The stream-in-data-type form taking a binding has no BCEL version.
		throw new UnsupportedOperationException();
	}

	@Override
	public void toString(PrettyPrinter p, int indent) 
	{
		// Prints as (debug category label value), or with debug-value as the form name when the
		// value is shown.
		p.printFormOpen(innerToString(), indent);
		p.printIdentifier(m_category, indent +1);
		m_operand1.toString(p, indent+1);
		m_operand2.toString(p, indent+1);
		p.printFormClose(indent);
	}
}
