/*
 * Computes the namespace URI of the node at a cursor as a char stream, and gives an empty stream
 * when the cursor is empty. The operand is a cursor expression, by default the __context__
 * identifier. The same rule is produced as Java source text, as Fcg code, as BCEL bytecode, and by
 * direct interpretation, and each path tests isEmpty before asking for the URI.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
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
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

public class NamespaceURIInstruction extends UnaryPrimopInstruction {
	public NamespaceURIInstruction(Instruction operand) {
		super(operand);
	}

	/**
	 * With no argument, the operand is the context cursor bound to __context__.
	 */
	public NamespaceURIInstruction() {
		this(new IdentifierInstruction("__context__"));
	}

	public Instruction cloneWithoutTypeInformation() {
		return new NamespaceURIInstruction(m_operand.cloneWithoutTypeInformation());
	}

	public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList issues)
		throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, issues);
		// The operand must unify with the cursor type; the result is always a char stream.
		typeEnvironment.unify(m_operand.typeCheck(typeEnvironment, bindingEnvironment, issues),
			CursorType.s_cursorType, this);
		return setCachedType(CharType.s_charType.getStreamType());
	}

	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		return CharType.s_charType.getStreamType();
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker currentTracker, String namePrefix, boolean forceCorrectOrdering) {
		TypeEnvironment typeEnvironment = currentTracker.m_typeEnvironment;
		String assignmentTarget = helper.generateNewLocalVariableName(namePrefix);
		String outputVariableName = currentTracker.generateConventionally(m_operand, helper);
		// Emits a conditional expression; for example, an empty cursor yields RuntimeLibrary's
		// s_emptyCharStream, otherwise its namespace URI converted to a char array.
		helper.appendAssignment(assignmentTarget, getType(typeEnvironment, currentTracker.m_bindingEnvironment), outputVariableName + ".isEmpty() ? " + s_runtimeLibraryClass.getName() + ".s_emptyCharStream : " + outputVariableName + ".getNamespaceURI().toCharArray()" , currentTracker);
		return assignmentTarget;
	}

	public FcgType generateCode(FcgCodeGen helper, CodeGenerationTracker currentTracker, String namePrefix, boolean forceCorrectOrdering, FcgInstructionList list) {
		String tempVariableName = helper.generateNewLocalVariableName();
		// The operand's result is held in a temp variable so the cursor can be loaded twice, once
		// for isEmpty and once for getNamespaceURI, without generating the operand again.
		FcgVariable tempObj = list.defineVar(null, currentTracker.generateConventionally(m_operand, helper, list), tempVariableName, true);
		String destVariableName = helper.generateNewLocalVariableName();
		// Both branches store into this array variable, so its value after the if is the result on
		// either path.
		FcgVariable destArr = list.defineVar(null, FcgType.CHAR_ARRAY, destVariableName, false);

		list.loadVar(tempObj);

		list.invokeInterfaceMethod(FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
		list.beginIf();

		list.loadClassField(FcgType.RUNTIME_LIBRARY, "s_emptyCharStream", FcgType.CHAR_ARRAY);
		list.storeVarStmt(destArr);

		list.beginElse();
		list.loadVar(tempObj);
		list.invokeInterfaceMethod(FcgType.XDMCURSOR, "getNamespaceURI", FcgType.STRING, 0);
		list.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);
		list.storeVarStmt(destArr);

		list.endIf();

		//now push the result, let's *move* it to the stack
		list.loadVar(destArr);

		return FcgType.CHAR_ARRAY;
	}

	public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker currentTracker, String namePrefix, InstructionHandle continuation, InstructionListBuilder builder) {
		currentTracker.generateConventionally(m_operand, helper, null, builder);
		
		// Stack: ctxt ctxt (boolean)
		builder.appendDUP();
		builder.appendInvokeInterface(CursorType.s_className, "isEmpty", BasicType.BOOLEAN);
		
		
		SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
		// The true branch is the empty-cursor case; it must pop the unused cursor before pushing
		// the empty char stream so both branches leave exactly one char array.
		switchBuilder.startTestTrue();
		
		// Stack: ctxt
		builder.appendPop();
		// Stack: - (required)
		StreamInstruction.insertCharStreamConstant("", helper, builder);
		
		switchBuilder.endTest();
		switchBuilder.startElse();
		
		// Stack: ctxt
		builder.appendInvokeInterface(CursorType.s_className, "getNamespaceURI", BasicType.STRING);
		// Stack: ctxt.getNamespaceURI()
		builder.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType);
		// Stack: ctxt.getNamespaceURI().toCharArray()
		
		switchBuilder.endElse();
	}

	public String innerToString() {
		return "namespace-uri";
	}

	public Object evaluate(Environment environment, Function userFunctionEnvironment, IDebuggerInterceptor debugger, boolean callFinishBeforeTailCall) {
		if(null != debugger)
			debugger.enter(this, environment, userFunctionEnvironment);
		// The operand's value is cast to CursorStream and unwrapped to get the cursor.
		XDMCursor cursor = ((CursorStream) m_operand.evaluate(environment, userFunctionEnvironment, debugger, false)).getCursor();
		StringStream result = null;
		if (cursor.isEmpty())
			result=new StringStream("");
		else
			result = new StringStream(cursor.getNamespaceURI());
		return Debugger.leave(debugger, this, environment, userFunctionEnvironment, result);
	}

	/**
	 * Builds a copy from the given operand.
	 */
	public Instruction cloneWithoutTypeInformation(Instruction operand) {
		return new NamespaceURIInstruction(operand);
	}

	/**
	 * Only this class's name is used, inside the emitted Java source; a missing class fails class
	 * initialization with NoClassDefFoundError.
	 */
	private static Class s_runtimeLibraryClass = loadClass("com.ibm.xtq.xslt.runtime.RuntimeLibrary");
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
