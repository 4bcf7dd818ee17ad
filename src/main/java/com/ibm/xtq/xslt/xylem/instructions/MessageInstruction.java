/*
 * Turns an xsl:message-style instruction into a report on the translet's error handler, in four
 * forms: Java source text, Fcg code, BCEL bytecode, and direct interpretation in evaluate. The
 * first operand is the message as a char stream; the second is a boolean that chooses between a
 * fatal report with abort and a plain warning. Type checking fixes those two operand types and a
 * char-stream result. Every path yields an empty char stream as the instruction's value, so a
 * message can sit in any place that expects character output without adding text.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.res.RuntimeMsg;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.utils.ErrorHandler;

import java.util.LinkedList;

public class MessageInstruction extends BinaryPrimopInstruction {
	public MessageInstruction() {
		super();
	}
	
	public MessageInstruction(Instruction operand1, Instruction operand2) {
		super(operand1, operand2);
	}
	
	/**
	 * Copies the source location onto the clone so that reports from the copy name the same
	 * position in the stylesheet.
	 */
	public Instruction cloneWithoutTypeInformation() {
		Instruction instruction = new MessageInstruction(m_operand1.cloneWithoutTypeInformation(), 
				m_operand2.cloneWithoutTypeInformation()); 
		instruction.setSourceLocation(getSourceLocation());
		return instruction;
	}
	
	public String generateCodeBasedOnDataFlow( DataFlowCodeGenerationHelper helper, CodeGenerationTracker currentTracker, String namePrefix, boolean forceCorrectOrdering ) {
		TypeEnvironment typeEnvironment = currentTracker.m_typeEnvironment;
		String firstOperandOutputVariableName = currentTracker.generateConventionally(m_operand1, helper);
		String secondOperandOutputVariableName = currentTracker.generateConventionally(m_operand2, helper);
		// The location is emitted as an expression string, or as the literal text null when no
		// location is set, so the report call below always has a third argument.
		final String sourceLocation = getSourceLocation() == null ? "null" : getSourceLocation().generateCodeBasedOnDataFlow(helper, currentTracker, namePrefix, forceCorrectOrdering);
		// Emits one if/else Java statement: a true flag reports FATAL_ERROR with a
		// RuntimeException and abort true; a false flag reports a WARNING with no exception and
		// abort false.
		helper.append("if (" + secondOperandOutputVariableName + ") ");
		// With static methods there is no implicit receiver, so the error-handler call must be
		// qualified with the __this__ variable.
		if(helper.getSettings().isMakeAllMethodsStatic())
			helper.append("__this__.");
		final String exceptionString = "new com.ibm.xtq.xslt.runtime.res.RuntimeMsg(\"" + "ERR_MESSAGE_TERMINATE" + "\").getFormattedMessage()";
		helper.append("getErrorHandler().report(com.ibm.xylem.utils.ErrorHandler.FATAL_ERROR, new String(" + firstOperandOutputVariableName + "), " + sourceLocation + ", new RuntimeException(" + exceptionString + "), true);\n");
		helper.append("else ");
		if(helper.getSettings().isMakeAllMethodsStatic())
			helper.append("__this__.");
		helper.append("getErrorHandler().report(com.ibm.xylem.utils.ErrorHandler.WARNING, new String(" + firstOperandOutputVariableName + "), " + sourceLocation + ", null, false);\n");
		final String assignmentTarget = helper.generateNewLocalVariableName(namePrefix);
		// The instruction still needs a value variable, so the empty char array is assigned to a
		// fresh local and its name is returned to the caller.
		helper.appendAssignment(assignmentTarget, getType(typeEnvironment, currentTracker.m_bindingEnvironment), "new char[0]", currentTracker);
		return assignmentTarget;
	}
	
	/**
	 * This path writes the message with printErr before testing the flag. It throws a
	 * RuntimeException with fixed text when the flag is true and yields "", as the other paths do.
	 */
	public FcgType generateCode(FcgCodeGen helper, CodeGenerationTracker currentTracker, String namePrefix, boolean forceCorrectOrdering, FcgInstructionList list) {
		CharStreamToJavaStringInstruction.generateJavaString(helper, currentTracker, m_operand1, null, list);
		list.printErr();

		currentTracker.generateConventionally(m_operand2, helper, list);
		list.beginIf();
		list.loadLiteral("Termination forced by an xsl:message instruction");
		list.createObjectExpr(FcgType.RUNTIME_EXCEPTION, 1);
		list.throwObject();

		list.endIf();

		list.loadLiteral("");
		return list.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);
	}
	
	public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker currentTracker, String namePrefix, InstructionHandle continuation, InstructionListBuilder builder) {
		// The message string is stored in a register because both branches of the switch below
		// load it again.
		int generatedStringRegister = currentTracker.allocateRegister();
		CharStreamToJavaStringInstruction.generateJavaString(helper, currentTracker, m_operand1, builder);
		builder.appendAStore(generatedStringRegister);
		
		// Stack: this.errorHandler
		builder.appendThis();
		// The error handler is pushed before the flag so that it stays under both branches; each
		// branch then only pushes the remaining four arguments.
		builder.appendInvokeInterface(s_errorHandlerProviderClass.getName(), "getErrorHandler", new ObjectType(s_errorHandlerClass.getName()));

		// Stack: this.errorHandler (boolean)
		currentTracker.generateConventionally(m_operand2, helper, null, builder);

		// The boolean pushed by the second operand is the value the switch tests and consumes.
		SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
		switchBuilder.startTest(1);

		// Stack: this.errorHandler ErrorHandler.FATAL_ERROR generated_string_register location (RuntimeException) true
		builder.appendGetStatic(s_errorHandlerClass.getName(), "FATAL_ERROR", BasicType.INT);
		builder.appendALoad(generatedStringRegister);
		if(getSourceLocation() == null)
			builder.appendNull();
		else
			getSourceLocation().generateCode(helper, currentTracker, namePrefix, continuation, builder);
		// Builds new RuntimeException(new
		// RuntimeMsg("ERR_MESSAGE_TERMINATE").getFormattedMessage()) on the stack as the fourth
		// argument.
		builder.appendConstant("ERR_MESSAGE_TERMINATE");
		builder.appendNewAndInvokeConstructor(s_runtimeMsgClass.getName(), BasicType.STRING);
		builder.appendInvokeMethod(s_runtimeMsgClass.getName(), "getFormattedMessage", BasicType.STRING);
		builder.appendNewAndInvokeConstructor(s_runtimeExceptionClass.getName(), BasicType.STRING);
		builder.appendConstant(true);

		switchBuilder.endTest();
		switchBuilder.startElse();

		// Stack: this.errorHandler ErrorHandler.WARNING generated_string_register location null false
		builder.appendGetStatic(s_errorHandlerClass.getName(), "WARNING", BasicType.INT);
		builder.appendALoad(generatedStringRegister);
		if(getSourceLocation() == null)
			builder.appendNull();
		else
			getSourceLocation().generateCode(helper, currentTracker, namePrefix, continuation, builder);
		// The warning branch pushes null for the exception and false for abort, matching the fatal
		// branch's argument types so one invoke serves both.
		builder.appendNull();
		builder.appendConstant(false);

		switchBuilder.endElse();
		
		// Stack: no stack-based results!
		// void report(int errorLevel, String message, SourceLocation location, Exception ex, boolean abort);
		builder.appendInvokeInterface(s_errorHandlerClass.getName(), "report", BasicType.VOID, new Type[] {BasicType.INT, BasicType.STRING, new ObjectType(s_sourceLocationClass.getName()), new ObjectType(s_exceptionClass.getName()), BasicType.BOOLEAN});
		
		// Pushes an empty char stream as the instruction's result.
		StreamInstruction.insertCharStreamConstant("", helper, builder);
	}
	
	public String innerToString() {
		return "message";
	}
	
	public Object evaluate(Environment environment, Function userFunctionEnvironment, IDebuggerInterceptor debugger, boolean callFinishBeforeTailCall) {
		if(null != debugger)
			debugger.enter(this, environment, userFunctionEnvironment);
		// Both operands are evaluated before the translet lookup, so their effects happen even
		// when the lookup then fails.
		IStream xslMessageContents = (IStream) m_operand1.evaluate(environment, userFunctionEnvironment, debugger, false);
		Boolean terminate = (Boolean) m_operand2.evaluate(environment, userFunctionEnvironment, debugger, false);
		// The translet is taken from the statics slot __this__; if that slot is empty, a
		// StaticError is thrown instead of reporting.
		AbstractTranslet translet = (AbstractTranslet)environment.m_statics.get("__this__"); 
		if (translet==null)
		{
			// Error: '__this__' not initialized yet.
			throw new StaticError("ERR_SYSTEM", "__this__ not initialized.");
		}	

			
		
		ErrorHandler errorHandler = translet.getErrorHandler();
		// The location is evaluated only when one is set; otherwise null goes to the report.
		com.ibm.xylem.utils.SourceLocation location = getSourceLocation() == null ? null : (com.ibm.xylem.utils.SourceLocation) getSourceLocation().evaluate(environment, userFunctionEnvironment, debugger, false);
		// 2 is a fatal error, 0 a warning
		if(terminate.booleanValue())
			errorHandler.report(2, xslMessageContents.toString(), location, new RuntimeException(new RuntimeMsg("ERR_MESSAGE_TERMINATE").getFormattedMessage()), true);
		else 
			errorHandler.report(0, xslMessageContents.toString(), location, null, false);
		return Debugger.leave(debugger, this, environment, userFunctionEnvironment, new StringStream(""));
	}

	/**
	 * Unifies the first operand with a char stream and the second with boolean, so a mismatch on
	 * either surfaces here before any code generation.
	 */
	public com.ibm.xylem.Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList issues)
		throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, issues);
		typeEnvironment.unify(m_operand1.typeCheck(typeEnvironment, bindingEnvironment, issues),
			CharType.s_charType.getStreamType(), this);
		typeEnvironment.unify(m_operand2.typeCheck(typeEnvironment, bindingEnvironment, issues),
			BooleanType.s_booleanType, this);
		return setCachedType(CharType.s_charType.getStreamType());
	}

	/**
	 * Returns the char-stream type directly, without looking at the operands or the environments.
	 */
	public com.ibm.xylem.Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		return CharType.s_charType.getStreamType();
	}
	/**
	 * Builds a copy from the given operands rather than cloning its own, and keeps the source
	 * location.
	 */
	public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2) {
		Instruction instruction = new MessageInstruction(operand1, operand2);
		instruction.setSourceLocation(getSourceLocation());
		return instruction;
	}
	
	/**
	 * These classes are used only for their names when emitting bytecode; they are resolved when
	 * this class initializes.
	 */
	private static Class s_runtimeMsgClass = loadClass("com.ibm.xtq.xslt.runtime.res.RuntimeMsg");
	private static Class s_errorHandlerProviderClass = loadClass("com.ibm.xylem.utils.ErrorHandlerProvider");
	private static Class s_errorHandlerClass = loadClass("com.ibm.xylem.utils.ErrorHandler");
	private static Class s_runtimeExceptionClass = loadClass("java.lang.RuntimeException");
	private static Class s_sourceLocationClass = loadClass("com.ibm.xylem.utils.SourceLocation");
	private static Class s_exceptionClass = loadClass("java.lang.Exception");
	/**
	 * A missing class is rethrown as NoClassDefFoundError, so class initialization fails rather
	 * than leaving a null field.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
