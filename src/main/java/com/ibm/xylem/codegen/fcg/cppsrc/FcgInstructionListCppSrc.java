/*
 * Turns stack-value code fragments into source text for a method body. Expression methods (loads,
 * casts, creation, calls that yield a result) only build and return strings from their operands'
 * code data. Statement methods append complete lines ending in ';' or a brace to the shared buffer
 * m_code. Block constructs come in pairs: beginIf/elseIf/beginElse/endIf,
 * startConditionalLoop/endLoop, beginChoice/choice blocks/endChoice and
 * beginTryBlock/beginCatchBlock/endTry; each opener prints '{' and each closer prints '}'. The
 * print and println overloads share the m_atStartOfLine flag, so indentation is written lazily at
 * the first output of each line and everything is mirrored into m_debugBuf.
 */
package com.ibm.xylem.codegen.fcg.cppsrc;

import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator.StackValue;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgField;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.javasrc.FcgInstructionListJavaSrc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

/**
 * 
 * A source implementation of an instruction list within a method
 * being generated.
 * 
 */
public class FcgInstructionListCppSrc extends FcgInstructionListJavaSrc {
	
	HashMap m_Name2Type = new HashMap();
	
	/**
	 * Creates a new instruction list for a class being generated in Cpp source
	 * internally.
	 * @param cgClass a class generator in which these instruction lists
	 * may run.
	 */
	public FcgInstructionListCppSrc(FcgClassGenCppSrc cgClass) {
		super(cgClass);
	}
	
	/**
	 * Passes null as the class generator to the parent constructor; being private, only this class
	 * can call it.
	 */
	private FcgInstructionListCppSrc() {
		super(null);
	}
	
	protected void genCode_comment(String string) {
		boolean atLineEndOnce = false;
		print(m_code, "/*");
		if(string != null) {
			char chars[] = string.toCharArray();
			for(int i=0; i<chars.length; i++) {
				char ch = chars[i];
				switch(ch) {
				case '\n': {
					println(m_code, "");
					atLineEndOnce = true;
					print(m_code, " * ");
					break;
				}
				default: {
					print(m_code, ch);
					break;
				}
				}
			}
			if(atLineEndOnce) {
				println(m_code, "");
				print(m_code, " ");
			}
		} else {
			print(m_code, ' ');
		}
		println(m_code, "*/");
	}
	
	/**
	 * Writes a static declaration built by the class generator's createDeclaration, adding " = "
	 * and the initializer only when init is non-null; m is not read.
	 */
	protected void genCode_defineClassField(
		FinalCodeGenerator.StackValue m
		, FcgField field	
		, FinalCodeGenerator.StackValue init
	) {
		print(m_code, "static ");
		String tn = field.getName();
		FcgAttrs sa = field.getAttrs();
		FcgType st = field.getType();
		String declaration = 
				((FcgClassGenCppSrc)m_classGen).createDeclaration(
					tn, sa, st);
		print(m_code, declaration);
		if(init != null) {
			print(m_code, " = ");
			print(m_code, init.getCodeData());
		}
		println(m_code, ';');
	}
	
	protected void genCode_defineLocalVariable(
		FinalCodeGenerator.StackValue m
		, String tn
		, FcgAttrs sa
		, FcgType st
		, FinalCodeGenerator.StackValue init
	) {
		// A null attribute set is replaced by FcgAttrs.NONE before createDeclaration; the other
		// define methods pass their attributes through unchanged.
		if(sa == null) sa = FcgAttrs.NONE;
		
		String declaration = 
				((FcgClassGenCppSrc)m_classGen).createDeclaration(
					tn, sa, st);
		print(m_code, declaration);
		if(init != null) {
			print(m_code, " = ");
			print(m_code, init.getCodeData());
		}
		println(m_code, ';');
	}
	
	/**
	 * Emits no code for the end of scope, only an empty line and a comment naming the variable,
	 * through the inherited comment method.
	 */
	protected void genCode_undefineLocalVariable(
		FinalCodeGenerator.StackValue m, String name
	) {
		println(m_code, "");
		comment(" scope ends for " + name);
	}
	
	/**
	 * Wraps the value's code data in a single System.out.println(...) statement; genCode_printErr
	 * below does the same with System.err.
	 */
	protected void genCode_printOut(
		FinalCodeGenerator.StackValue m, FinalCodeGenerator.StackValue value
	) {
		print(m_code, "System.out.println(");
		print(m_code, value.getCodeData());
		println(m_code, ");");
	}
	
	protected void genCode_printErr(
		FinalCodeGenerator.StackValue m, FinalCodeGenerator.StackValue value
	) {
		print(m_code, "System.err.println(");
		print(m_code, value.getCodeData());
		println(m_code, ");");
	}
	
	/**
	 * defValue's code data is always printed, so it must be non-null, unlike init in the other
	 * define methods.
	 */
	protected void genCode_defineConstantLocalVariable(
		FinalCodeGenerator.StackValue m
		, String name
		, FcgAttrs sa, FcgType type
		, FinalCodeGenerator.StackValue defValue
	) {
		String declaration = 
				((FcgClassGenCppSrc)m_classGen).createDeclaration(
					name, sa, type);
		print(m_code, declaration);
		print(m_code, " = ");
		print(m_code, defValue.getCodeData());
		println(m_code, ';');
	}
	
	
	protected void genCode_endMethod(
		FinalCodeGenerator.StackValue m, FinalCodeGenerator.StackValue retVal
	) {
		//==== do nothing for now ====;
	}
	
	
	protected void genCode_endClass(
		FinalCodeGenerator.StackValue m
	) {
		//==== do nothing for now ====;
	}
	
	/**
	 * Returns a prefix-increment expression without writing anything; the type t is not used.
	 */
	protected Object genCode_preIncrementAndLoadLocalVariable(FinalCodeGenerator.StackValue m, String n, FcgType t) {
		return "++" + n;
	}

	/**
	 * The receiver is parenthesized unless it is exactly "this", so a receiver "a+b" gives
	 * "(a+b).name". m.reset() is called only after its code data has been read.
	 */
	protected Object genCode_loadInstanceField(FinalCodeGenerator.StackValue m, FcgClassReferenceType owner, String name, FcgType ft) {
		String objRef = (String)m.getCodeData();
		String str;
		if("this".equals(objRef)) {
			str = "this." + name;
		} else {
			str = "(" + objRef + ")." + name;
		}
		m.reset();
		return str;
	}

	protected Object genCode_loadClassVariable(String ownerClass, String field) {
		return ownerClass + '.' + field;
	}
	
	protected Object genCode_loadLocalVariable(String name, FcgType type) {
		return name;
	}
	
	protected Object genCode_loadThis() {
		// m_staticContext is set by setStaticContext; once it is set, each request for this
		// reports an error.
		if(m_staticContext) {
			error("Cannot use 'this' in a static context.");
		}
		return "this";
	}
	
	protected Object genCode_loadNull() {
		return "NULL";
	}

	/**
	 * The array operand is parenthesized, so m "p+1" and index "i" give "(p+1)[i]".
	 */
	protected Object genCode_loadFromArrayElement(FinalCodeGenerator.StackValue m, FinalCodeGenerator.StackValue index, FcgType type) {
		return "(" + m.getCodeData() + ")[" + index.getCodeData() + ']';
	}

	protected Object genCode_loadLiteralValue(Object value, FcgType type) {
		// The object, BigDecimal and BigInteger literal overloads report through unimplemented,
		// which calls error, and then return null.
		unimplemented("loading a literal object");
		return null;
	}

	protected Object genCode_loadLiteralValue(boolean value) {
		return value ? "true" : "false";
	}
	
	protected Object genCode_loadLiteralValue(long value) {
		// Negative values are wrapped in parentheses so a preceding minus cannot merge with the
		// sign. For example, -5 gives "(-5l)" and 7 gives "7l".
		if(value < 0L) {
			return "(" + Long.toString(value) + "l)";
		}
		return Long.toString(value) + 'l';
	}
	
	protected Object genCode_loadLiteralValue(int value) {
		// The same rule without a suffix: -3 gives "(-3)" and 3 gives "3".
		if(value < 0) {
			return "(" + Integer.toString(value) + ')';
		}
		return Integer.toString(value);
	}
	
	protected Object genCode_loadLiteralValue(char value) {
		// The character is passed through the inherited escape and placed in single quotes.
		return "'" + escape(String.valueOf(value)) + '\'';
	}
	
	protected Object genCode_loadLiteralValue(BigDecimal value) {
		unimplemented("loading big-decimal literal value");
		return null;
	}
	
	protected Object genCode_loadLiteralValue(BigInteger value) {
		unimplemented("loading big-integer literal value");
		return null;
	}
	
	protected Object genCode_loadLiteralValue(String value) {
		return "\"" + escape(value) + '"';
	}
	
	protected Object genCode_loadLiteralValue(float value) {
		// Float.toString plus an 'f' suffix, parenthesized when negative: -1.5f gives "(-1.5f)".
		if(value < 0.0f) {
			return "(" + Float.toString(value) + "f)";
		}
		return Float.toString(value) + 'f';
	}
	
	protected Object genCode_loadLiteralValue(double value) {
		// Double.toString with no suffix, parenthesized when negative.
		if(value < 0.0) {
			return "(" + Double.toString(value) + ')';
		}
		return Double.toString(value);
	}
	
	
	/**
	 * Writes nothing, so a popped value's code is never emitted.
	 */
	protected void genCode_popValue(FinalCodeGenerator.StackValue value) {
		//==== do nothing for now ====;
	}
	
	/**
	 * Joins the arguments' code data with commas and no spaces inside parentheses. Arguments a and
	 * b give "(a,b)", and a null or empty array gives "()". Shared by genCode_createObject and
	 * genCode_invokeMethod.
	 */
	private String prepareArgumentList(FinalCodeGenerator.StackValue arguments[]) {
		StringBuffer buf = new StringBuffer();
		buf.append('(');
		if(arguments != null && arguments.length > 0) {
			buf.append(arguments[0].getCodeData());
			for(int i = 1; i < arguments.length; i++) {
				buf.append(',');
				buf.append(arguments[i].getCodeData());
			}
		}
		buf.append(')');
		return buf.toString();
	}
	
	
	protected Object genCode_storeLocalVariableExpr(
		FinalCodeGenerator.StackValue m
		, String var, FinalCodeGenerator.StackValue value
	) {
		// The assignment is parenthesized so it can be nested inside a larger expression, e.g. "(x
		// = y+1)"; nothing is written to m_code.
		StringBuffer buf = new StringBuffer();
		buf.append('(');
		buf.append(var);
		buf.append(" = ");
		buf.append(value.getCodeData());
		buf.append(')');
		return buf.toString();
		
		
	}
	
	protected void genCode_storeAt(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue targetValue
		, FinalCodeGenerator.StackValue value
	) {
		// Writes "target=value;" with no spaces; the target's code data is used as given.
		print(m_code, targetValue.getCodeData());
		print(m_code, '=');
		print(m_code, value.getCodeData());
		println(m_code, ';');
	}
	
	
	protected Object genCode_startConditionalLoop(
		String label
		, FinalCodeGenerator.StackValue condition
		, FinalCodeGenerator.StackValue beforeBody
	) {
		// A missing label is generated from m_loopCount, which is incremented first, so the first
		// generated label is "loop1".
		if(label == null) {
			label = "loop" + (++m_loopCount);
		}
		print(m_code, label);
		print(m_code, ": for (;");
		// A null condition becomes "true". beforeBody goes in the update slot of the for header,
		// so it runs after each iteration. With no label, a count of 0, condition "i<n" and
		// beforeBody "++i", the header is "loop1: for (;i<n;++i) {".
		if(condition == null) {
			print(m_code, "true;");
		} else {
			print(m_code, condition.getCodeData());
			print(m_code, ';');
		}
		if(beforeBody != null) {
			print(m_code, beforeBody.getCodeData());
		}
		println(m_code, ") {");
		// The returned label is what genCode_breakFromLoop and genCode_nextIterationOfLoop later
		// print from their label's code data.
		return label;
	}
	
	
	protected void genCode_endLoop(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue label
	) {
		// Closes the loop body only; the label is not read.
		println(m_code, '}');
	}
	
	
	protected void genCode_breakFromLoop(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue label
	) {
		// The label's code data follows the keyword, so "loop1" gives "break loop1;" and, in the
		// method below, "continue loop1;".
		print(m_code, "break ");
		print(m_code, label.getCodeData());
		println(m_code, ';');
	}
	
	
	protected void genCode_nextIterationOfLoop(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue label
	) {
		print(m_code, "continue ");
		print(m_code, label.getCodeData());
		println(m_code, ';');
	}
	
	protected Object genCode_beginChoice(FinalCodeGenerator.StackValue source) {
		print(m_code, "switch (");
		print(m_code, source.getCodeData());
		println(m_code, ") {");
		// Returns null because case labels are passed straight to the genCode_beginChoiceBlock
		// methods.
		return null; //==== we generate the option label ourself ====;
	}
	
	
	protected Object genCode_beginChoiceBlock(char label, FinalCodeGenerator.StackValue opt) {
		// The char label goes between single quotes without escaping; the int overload below
		// prints the number bare.
		print(m_code, "case '");
		print(m_code, label);
		println(m_code, "': {");
		return null;
	}
	
	
	protected Object genCode_beginChoiceBlock(int label, FinalCodeGenerator.StackValue opt) {
		print(m_code, "case ");
		print(m_code, label);
		println(m_code, ": {");
		return null;
	}
	
	
	protected Object genCode_beginChoiceBlockDefault(FinalCodeGenerator.StackValue opt) {
		println(m_code, "default: {");
		return null;
	}
	
	
	protected void genCode_endChoiceBlock(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue opt
		, boolean needed
	) {
		// When needed is false, no break is written and control falls through to the next case.
		if(needed) println(m_code, "  break;");
		println(m_code, '}');
	}
	
	
	protected void genCode_endChoice(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue src
	) {
		println(m_code, '}');
	}
	
	
	protected Object genCode_createArray(FcgType type, FinalCodeGenerator.StackValue length) {
		// Builds "new T[n]" with the type name from the class generator's fcgType2Name.
		return "new " + m_classGen.fcgType2Name(type) + '[' + length.getCodeData() + ']';
	}
	
	protected Object genCode_createArray(FcgType type, FinalCodeGenerator.StackValue[] values) {
		StringBuffer buffer = new StringBuffer("new ");
		buffer.append(m_classGen.fcgType2Name(type));
		buffer.append("[] {");
		// A comma follows every value, including the last, so values a and b give "new T[] {a,b,}"
		// and no values give "new T[] {}".
		for(int i = 0; i < values.length; i++) {
			buffer.append(values[i].getCodeData());
			buffer.append(',');
		}
		buffer.append('}');
		return buffer.toString();
	}
	
	protected Object genCode_createObject(FcgType type, FinalCodeGenerator.StackValue[] arguments) {
		// Builds "new T(args)" through prepareArgumentList; null arguments give "new T()".
		String className = m_classGen.fcgType2Name(type);
		StringBuffer buffer = new StringBuffer("new ");
		buffer.append(className);
		buffer.append(prepareArgumentList(arguments));
		return buffer.toString();
	}
	
	
	protected Object genCode_beginIf(FinalCodeGenerator.StackValue condition) {
		print(m_code, "if (");
		print(m_code, condition.getCodeData());
		println(m_code, ") {");
		return null;
	}
	
	
	protected Object genCode_elseIf(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue condition
	) {
		// Closes the previous branch and opens the next one on the same line.
		print(m_code, "} else if (");
		print(m_code, condition.getCodeData());
		println(m_code, ") {");
		return null;
	}
	
	
	protected Object genCode_beginElse(FinalCodeGenerator.StackValue m) {
		// Marks the next line to be indented one level less in print(String), and the literal two
		// spaces that follow make up the difference. For example, with one active construct the if
		// body sits at 6 spaces, while this line gets 4 spaces plus "  } else {".
		useParentIndentLevel();
		println(m_code, "  } else {");
		return null;
	}
	
	protected void genCode_endIf(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue label
	) {
		// Closes the last open branch of the if chain; the label is not read.
		println(m_code, '}');
	}
	
	
	/**
	 * The double parentheses make the cast apply to the whole value. They also let the result be
	 * used as an operand, e.g. "((T)(x))".
	 */
	protected Object genCode_cast(FcgType from, FcgType to, FinalCodeGenerator.StackValue value) {
		// The from type is not used; only the target name from fcgType2Name appears, so target
		// "int" and value "a+b" give "((int)(a+b))".
		return "((" + m_classGen.fcgType2Name(to) + ")(" + value.getCodeData() + "))";
	}
	
	protected void genCode_returnInstruction(
		FinalCodeGenerator.StackValue m
	) {
		// A bare return, for methods without a value; the overload below appends the value's code
		// data.
		println(m_code, "return;");
	}
	
	protected void genCode_returnInstruction(
		FinalCodeGenerator.StackValue m
		, FinalCodeGenerator.StackValue value
	) {
		print(m_code, "return ");
		print(m_code, value.getCodeData());
		println(m_code, ';');
	}
	
	
	protected void print(StringBuffer bufferp, String string) {
		// Indentation is written only at the first output of a line: 2 +
		// getActiveNonValueConstructsCount() levels of two spaces. With two open constructs that
		// is 8 spaces. The one-shot parent flag removes a level and is cleared here, so it affects
		// a single line. A '\n' inside string does not set m_atStartOfLine, so text after it gets
		// no indentation.
		if(m_atStartOfLine) {
			m_atStartOfLine = false;
			int indls = 2 + getActiveNonValueConstructsCount();
			if(m_useParentIndentLevel) {
				--indls;
				m_useParentIndentLevel = false;
			}
			for(int i=0; i<indls; i++) {
				bufferp.append("  ");
				m_debugBuf.append("  ");
			}
		}
		bufferp.append(string);
		m_debugBuf.append(string);
		stop_debugger();
	}
	
	protected void print(StringBuffer bufferp, Object X) {
		// Calling print with "" first writes any pending indentation; the other overloads use the
		// same step.
		if(m_atStartOfLine) {
			print (bufferp, "");
		}
		bufferp.append(X.toString());
		m_debugBuf.append(X);
		stop_debugger();
	}
	
	protected void print(StringBuffer bufferp, char X) {
		if(m_atStartOfLine) {
			print(bufferp, "");
		} else if(X == '\n') {
			m_atStartOfLine = true;
		}
		bufferp.append(X);
		m_debugBuf.append(X);
		stop_debugger();
	}
	
	
	/**
	 * The println overloads append the value and FcgClassGeneration.m_eol to both buffers, then
	 * set m_atStartOfLine so the next output is indented.
	 */
	protected void println(StringBuffer bufferp, char X) {
		if(m_atStartOfLine) {
			print (bufferp, "");
		}
		bufferp.append(X);
		bufferp.append(FcgClassGeneration.m_eol);
		m_debugBuf.append(X);
		m_debugBuf.append(FcgClassGeneration.m_eol);
		m_atStartOfLine = true;
		stop_debugger();
	}
	
	
	protected void println(StringBuffer bufferp, String string) {
		if(m_atStartOfLine) {
			print (bufferp, "");
		}
		bufferp.append(string);
		bufferp.append(FcgClassGeneration.m_eol);
		m_debugBuf.append(string);
		m_debugBuf.append(FcgClassGeneration.m_eol);
		m_atStartOfLine = true;
		stop_debugger();
	}
	
	protected void println(StringBuffer bufferp, Object X) {
		if(m_atStartOfLine) {
			print (bufferp, "");
		}
		bufferp.append(X.toString());
		bufferp.append(FcgClassGeneration.m_eol);
		m_debugBuf.append(X);
		m_debugBuf.append(FcgClassGeneration.m_eol);
		m_atStartOfLine = true;
		stop_debugger();
	}
	
	protected void print(StringBuffer bufferp, int X) {
		if(m_atStartOfLine) {
			print(bufferp, "");
		}
		bufferp.append(X);
		m_debugBuf.append(X);
		stop_debugger();
	}
	
	/**
	 * Sets the one-shot flag read and cleared by print(String); it is used only by
	 * genCode_beginElse.
	 */
	private void useParentIndentLevel() {
		m_useParentIndentLevel = true;
	}
	
	/**
	 * Reports the unsupported case through the inherited error method.
	 */
	private void unimplemented(String w) {
		error(w);
	}

	protected Object genCode_getField(FinalCodeGenerator.StackValue m, String fieldName) {
		// The receiver's code data is used without parentheses, so "a" and "f" give "a.f".
		return ((String)m.getCodeData()) + '.' + fieldName;
	}

	/**
	 * creg selects an instance call on objval's code data, parenthesized unless it is "this", or
	 * else a call qualified by className. rreg selects whether the call is returned as an
	 * expression or written at once as a statement, with null returned. With creg true, objval
	 * "x", name "f" and argument "a", the text is "(x).f(a)". returnType is not read.
	 */
	protected Object genCode_invokeMethod(boolean creg, boolean rreg, FinalCodeGenerator.StackValue objval, String className, String name, FinalCodeGenerator.StackValue[] arguments, FcgType returnType) {
		StringBuffer pbuf = new StringBuffer();
		if(creg) {
			String objvalst = objval.getCodeData().toString();
			if("this".equals(objvalst)) {
				pbuf.append("this.");
			} else {
				pbuf.append('(').append(objvalst).append(").");
			}
		} else {
			pbuf.append(className).append('.');
		}
		pbuf.append(name);
		pbuf.append(prepareArgumentList(arguments));
		Object returnValue;
		if(!rreg) {
			pbuf.append(';');
			println(m_code, pbuf.toString());
			returnValue = null;
		} else {
			returnValue = pbuf.toString();
		}
		return returnValue;
	}
	
	
	private void stop_debugger() {
		StringBuffer stopa = m_debugBuf;
	}
	
	protected void genCode_throwObject(
		FinalCodeGenerator.StackValue m, FinalCodeGenerator.StackValue value
	) {
		// The thrown value is parenthesized: "throw (e);".
		print(m_code, "throw (");
		print(m_code, value.getCodeData());
		println(m_code, ");");
	}
	
	protected void genCode_makeStmt(
		FinalCodeGenerator.StackValue stackValue
	) {
		// Turns an expression fragment into a statement by adding ';' and ending the line.
		print(m_code, stackValue.getCodeData());
		println(m_code, ";");
	}

	protected void genCode_invokeSuper(
		FinalCodeGenerator.StackValue m
	) {
		// Writes the receiver's code data followed by ".super();".
		print(m_code, m.getCodeData());
		println(m_code, ".super();");
	}

	
	/**
	 * Returns the buffer object itself, so appends made through it land in this list's code.
	 */
	StringBuffer getCode() {
		return m_code;
	}

	//==== CppSrc does not need to do anything ====
	//==== at close-time.

	protected void closeImpl() {
		//==== dont need to do anything here
	}

	
	protected void genCode_storeInstanceVariableStmt(
		FinalCodeGenerator.StackValue targetObjectRef, 
		String ownerClassName,
		String m_fieldName,
		FcgType field_type, 
		FinalCodeGenerator.StackValue newValue)
	{
		// Writes "obj.field = value;" with the receiver unparenthesized. ownerClassName and
		// field_type are not read, and both code data values are cast to String.
		print(m_code, (String)targetObjectRef.getCodeData());
		print(m_code, '.');
		print(m_code, m_fieldName);
		print(m_code, " = ");
		print(m_code, (String)newValue.getCodeData());
		println(m_code, ';');
	}


	protected void genCode_storeLocalVariableStmt(
		StackValue ownerObjRef, 
		String varName, 
		StackValue newValue)
	{
		// The statement form of the assignment that genCode_storeLocalVariableExpr returns as an
		// expression.
		print(m_code, varName);
		print(m_code, " = ");
		print(m_code, newValue.getCodeData());
		println(m_code, ';');
	}


	protected void genCode_beginMethod(FcgMethodGen mg) {
		//nothing to do here
	}

	public FcgClassGeneration getFcgClass() {
		return m_classGen;
	}


	public void setStaticContext() {
		// Only sets the flag; nothing in this class clears it.
		m_staticContext = true;		
	}


	protected void genCode_beginTryBlock() {
		println(m_code, "try {");
	}


	public void genCode_beginCatchBlock(
		StackValue m,
		StackValue retVal, 
		FcgType type, 
		String paramName) {
			// Closes the try body, or a previous catch, and opens the catch header. The header
			// uses type.getTypeName() rather than fcgType2Name, e.g. "catch(E e) {".
			println(m_code, "}");
			println(m_code, "catch(" + type.getTypeName() + ' ' + paramName + ") {");
	}


	protected void genCode_endTry(StackValue m, StackValue label) {
		// Closes the last try or catch block; the label is not read.
		println(m_code, '}');		
	}


	protected Object genCode_loadClassRef(String className) {
		return className; 
	}


	protected Object genCode_loadLiteralValue(Number number) {
		// Returns null without reporting an error, unlike the unimplemented literal overloads.
		return null;
	}


	protected Object genCode_loadLiteralValue(Character character) {
		char charValue = character.charValue();
		// The character is placed between quotes as is; escape is not applied, unlike the char
		// overload.
		return ("new Character(" + "'" + charValue + "'" + ")");
	}


	protected Object genCode_loadLiteralValue(Boolean bool) {
		// Auto-unboxing means a null Boolean throws NullPointerException here.
		return bool ? "java.lang.Boolean.TRUE" : "java.lang.Boolean.FALSE";
	}

	protected Object genCode_arrayLengthExpr(
		StackValue arrayRef
	) {
		StringBuffer buf = new StringBuffer();
		String arrayRefCode = (String) arrayRef.getCodeData();
		// The array reference is parenthesized: "(a).length".
		buf.append('(').append(arrayRefCode).append(')').append(".length");
		return buf.toString();
	}


	protected void genCode_storeArrayElemStmt(
		StackValue arrayRef, 
		StackValue index, 
		StackValue newValue)
	{
		StringBuffer buf = new StringBuffer();
		String arrayRefCode = (String) arrayRef.getCodeData();
		String indexCode = (String) index.getCodeData();
		String newValueCode = (String) newValue.getCodeData();
		
		// Writes "a[i] = v;" with the array unparenthesized; all three code data values must be
		// Strings for the casts to succeed.
		buf.append(arrayRefCode)
				.append('[').append(indexCode).append(']');
		buf.append(" = ").append(newValueCode).append(';');
		println(m_code, buf);
	}


	
	public String toString() {
		// Puts the generated code first, then appends the parent's description.
		String retVal = "CODE CURRENTLY IN THIS INSTRUCTION LIST:\n" 
										+ m_code.toString();
		retVal += super.toString();
		return retVal;
	}

			protected void codeGen_storeStaticFieldStmt(
		String className, 
		FcgType fieldType, 
		String fieldName,
		StackValue newValue) 
	{
		StringBuffer buf = new StringBuffer();
		String newValueCode = (String) newValue.getCodeData();
		
		// Writes "C.f = v;"; fieldType is not read.
		buf.append(className)
				.append('.').append(fieldName).append(" = ").append(newValueCode).append(';');
		println(m_code, buf);
	}


	protected void genCode_fillStmt(
		StackValue arrayRef, 
		StackValue from, 
		StackValue to, 
		StackValue value)
	{
		StringBuffer buf = new StringBuffer();
		String arrayRefCode = (String) arrayRef.getCodeData();
		String fromCode = (String) from.getCodeData();
		String toCode = (String) to.getCodeData();
		String valueCode = (String) value.getCodeData();
		
		// Emits a java.util.Arrays.fill call whose range runs from the first index up to, but not
		// including, the second.
		buf.append("java.util.Arrays.fill(" + arrayRefCode + ','
				+ fromCode + ',' + toCode + ',' + valueCode + ");");
		println(m_code, buf);
		
	}


	protected void genCode_streamElemCopyStmt(
		StackValue src, 
		StackValue srcPos, 
		StackValue dest, 
		StackValue destPos, 
		StackValue length)
	{
		String srcString = (String) src.getCodeData();
        String srcPosString = (String) srcPos.getCodeData();
        String destString = (String) dest.getCodeData();
        String destPosString = (String) destPos.getCodeData();
        String length2Str = (String) length.getCodeData();
        StringBuffer buf = new StringBuffer();
        // Arguments follow System.arraycopy's order: source, source position, destination,
        // destination position, length.
        buf.append("java.lang.System.arraycopy(");
        buf.append(srcString).append(',').append(srcPosString);
        buf.append(',').append(destString).append(',')
        		.append(destPosString);
        buf.append(',').append(length2Str).append(");");
        String bufString = buf.toString();
        println(m_code, bufString);		
	}
	
	
	protected void genCode_incrementLocalVarStmt(StackValue m, String name,
		FcgType type)
	{
		// Writes the increment as its own statement, "++name;"; the type is not read.
		println(m_code, ("++" + name + ';'));
	}

}
