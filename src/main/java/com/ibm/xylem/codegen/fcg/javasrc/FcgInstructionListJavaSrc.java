/*
 * Turns the generator's abstract instruction calls into Java source text. Methods that build
 * expressions return the Java text as a String and never write to the buffer, while statement
 * methods append lines to m_code through the print and println helpers. Those helpers indent each
 * new line from the count of open non-value constructs and copy every write into m_debugBuf. The
 * sets m_assigned and m_holdsPlaceholder follow which locals received only the tail-recursion
 * placeholder, so that copies of them can be dropped. lastLineIsJump rereads the emitted text to
 * decide whether a switch case still needs a break, and append joins another list of this kind
 * onto this one.
 */
package com.ibm.xylem.codegen.fcg.javasrc;

import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgOperation;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.utils.XylemError;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Incoming values are read as text through getCodeData, which most methods cast to String.
 * Expression text is always built from those strings and never checked for Java syntax here.
 */
public class FcgInstructionListJavaSrc
		extends
			FinalCodeGenerator
		implements
			FcgInstructionList {
	/**
	 * Holds the emitted statements. Every print and println call appends here, and getCode,
	 * isEmpty, toString, append and lastLineIsJump all read this buffer.
	 */
	protected StringBuffer m_code = new StringBuffer();
	/**
	 * Set from the constructor's FcgClassGenJavaSrc. Several methods cast it back to that class to
	 * call createDeclaration, and its m_eol ends every emitted line.
	 */
	protected final FcgClassGeneration m_classGen;
	protected String _classname;

	/**
	 * Only setStaticContext sets this, and nothing in this class clears it. Once it is true,
	 * genCode_loadThis reports an error but still returns "this".
	 */
	protected boolean m_staticContext = false;

	/**
	 * In this class, this map is only merged into by append.
	 */
	protected final HashMap m_operatorMapsToMethod = new HashMap();

	/**
	 * Receives the same characters as m_code, indentation included, for inspection in a debugger.
	 * The private constructor leaves it null.
	 */
	protected final StringBuffer m_debugBuf;
	/**
	 * True after a println, or after a '\n' written mid-line. The next write then puts the
	 * indentation in first.
	 */
	protected boolean m_atStartOfLine = true;
	/**
	 * One-shot flag. The next indented line gets one level less, and print clears the flag while
	 * writing that indentation.
	 */
	protected boolean m_useParentIndentLevel = false;
	/**
	 * Numbers unnamed loops per instance. The first unnamed loop is labelled loop1, the next
	 * loop2, and so on.
	 */
	protected int m_loopCount = 0;

	/** Variables given a value, and those that only the tail-call placeholder was stored into. */
	private final HashSet m_assigned = new HashSet(), m_holdsPlaceholder = new HashSet();

	/**
	 * Records a real assignment. Removing the name from the placeholder set means later copies of
	 * this variable are emitted again.
	 */
	private void assigned(Object name) {
		m_assigned.add(name);
		m_holdsPlaceholder.remove(name);
	}

	/**
	 * In this class, this map is only merged into by append.
	 */
	HashMap m_Name2Type = new HashMap();

	public FcgInstructionListJavaSrc(FcgClassGenJavaSrc classGen) {
		super(classGen);
		m_debugBuf = new StringBuffer();
		m_classGen = classGen;
	}

	// do not use this.
	private FcgInstructionListJavaSrc() {
		super(null);
		m_debugBuf = null;
		m_classGen = null;
	}

	protected void genCode_comment(String serializedLiteral) {
		print(m_code, "/*");

		boolean lineCrossed = false;
		if (serializedLiteral != null) {
			char[] chars = serializedLiteral.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];

				switch (c) {
					case '\n' :
						println(m_code, "");
						lineCrossed = true;
						print(m_code, " * ");
						break;
					default :
						print(m_code, c);
						break;
				}
			}

			// Ends the last text line so the closing marker lines up under the " * " prefixes.
			if (lineCrossed) {
				println(m_code, "");
				print(m_code, " ");
			}
		} else
			print(m_code, ' ');

		println(m_code, "*/");
	}

	@Override
	protected void genCode_defineLocalVariable(StackValue ctx, String varName,
			FcgAttrs attrs, FcgType type, StackValue scode) {
		// A null attrs is treated as FcgAttrs.NONE before the declaration is built, so
		// createDeclaration always gets a value.
		if (attrs == null)
			attrs = FcgAttrs.NONE;

		// The class generator builds the declaration text, for example a type and a name. Without
		// an initializer the result is a bare declaration ending in a semicolon.
		String code = ((FcgClassGenJavaSrc) m_classGen).createDeclaration(
				varName, attrs, type);
		print(m_code, code);

		if (scode != null) {
			print(m_code, " = ");
			print(m_code, scode.getCodeData());
		}

		println(m_code, ';');
	}

	@Override
	protected void genCode_undefineLocalVariable(StackValue ctx, String name) {
		println(m_code, "");
		comment(" scope ends for " + name);
	}

	/**
	 * The value's text is placed unchanged as the single argument of System.out.println.
	 */
	@Override
	protected void genCode_printOut(StackValue ctx, StackValue scode) {
		print(m_code, "System.out.println(");
		print(m_code, scode.getCodeData());
		println(m_code, ");");
	}

	@Override
	protected void genCode_printErr(StackValue ctx, StackValue scode) {
		print(m_code, "System.err.println(");
		print(m_code, scode.getCodeData());
		println(m_code, ");");
	}

	/**
	 * Unlike genCode_defineLocalVariable, an initializer is required here and attrs is passed to
	 * createDeclaration as given, with no null default.
	 */
	@Override
	protected void genCode_defineConstantLocalVariable(StackValue ctx,
			String name, FcgAttrs attrs, FcgType type, StackValue value) {
		final FcgClassGenJavaSrc m_classgen = ((FcgClassGenJavaSrc) m_classGen);
		String code = m_classgen.createDeclaration(name, attrs, type);

		print(m_code, code);
		print(m_code, " = ");
		print(m_code, value.getCodeData());
		println(m_code, ';');
	}

	/**
	 * Emits nothing; this list writes no method delimiters.
	 */
	@Override
	protected void genCode_endMethod(StackValue ctx, StackValue value) {
	}

	/**
	 * Emits nothing; this list writes no class delimiters.
	 */
	@Override
	protected void genCode_endClass(StackValue ctx) {
	}

	/**
	 * Returns only the expression, for example "++i", without writing to the buffer. The type
	 * argument is not used.
	 */
	@Override
	protected Object genCode_preIncrementAndLoadLocalVariable(StackValue ctx,
			String name, FcgType type) {
		return ("++" + name);
	}

	/**
	 * A receiver of "this" is used bare, and any other receiver is put in parentheses so a cast or
	 * operator in it binds before the dot. For example, receiver "(T)o" and field f give
	 * "((T)o).f". reset is called on the receiver after its text has been read.
	 */
	@Override
	protected Object genCode_loadInstanceField(StackValue any,
			FcgClassReferenceType owner, String friendlyName,
			FcgType fieldType) {
		String retval;
		String codeData = (String) any.getCodeData();
		if ("this".equals(codeData)) {
			retval = "this." + friendlyName;
		} else {
			retval = "(" + codeData + ")" + "." + friendlyName;
		}
		any.reset();
		return retval;
	}

	@Override
	protected Object genCode_loadClassVariable(String className,
			String friendlyName) {
		// Builds a static reference as the class name, a dot and the field name, for example
		// "Cls.count".
		return (className + '.' + friendlyName);
	}

	@Override
	protected Object genCode_loadLocalVariable(String friendlyName,
			FcgType type) {
		// A local is referred to only by its name; the type argument is unused.
		return friendlyName;
	}

	@Override
	protected Object genCode_loadThis() {
		if (m_staticContext)
			error("Cannot use 'this' in a static context.");
		return "this";
	}

	@Override
	protected Object genCode_loadNull() {
		return "null";
	}

	@Override
	protected Object genCode_loadFromArrayElement(StackValue array,
			StackValue index, FcgType elementType) {
		// The array text is parenthesized so an expression such as a cast is indexed as a whole.
		// For example, "a" and "i" give "(a)[i]".
		return "(" + array.getCodeData() + ")[" + index.getCodeData() + ']';
	}

	@Override
	protected Object genCode_loadLiteralValue(Object value, FcgType type) {
		// Generic object literals go to error() through unimplemented. If error returns, the
		// result is null.
		unimplemented("loading a literal object");
		return null;
	}

	@Override
	protected Object genCode_loadLiteralValue(boolean value) {
		return value ? "true" : "false";
	}

	@Override
	protected Object genCode_loadLiteralValue(long value) {
		// Adds the long suffix "l". A negative value is wrapped, so -5 becomes "(-5l)". This stops
		// a minus sign in front of it, as in "(x-" + lit, from joining it into a "--" token.
		String lit = (value < 0 ? "(" + Long.toString(value) + "l)" : Long
				.toString(value)
				+ 'l');
		return lit;
	}

	@Override
	protected Object genCode_loadLiteralValue(int value) {
		// Negative ints are parenthesized for the same reason as longs, so -3 becomes "(-3)". A
		// non-negative value is plain decimal text.
		String lit = (value < 0 ? "("
				+ Integer.toString(value)
				+ ')' : Integer.toString(value));
		return lit;
	}

	@Override
	protected Object genCode_loadLiteralValue(char value) {
		// escape turns quotes, backslashes, the listed control characters and non-ASCII characters
		// into Java escapes, so a quote character becomes '\''.
		return "'" + escape(String.valueOf(value)) + '\'';
	}

	@Override
	protected Object genCode_loadLiteralValue(BigDecimal value) {
		// Passes the value's toString text to the String constructor. BigDecimal(String) accepts
		// that output, exponent form included.
		return "new java.math.BigDecimal(\"" + value + "\")";
	}

	@Override
	protected Object genCode_loadLiteralValue(BigInteger value) {
		// Passes the decimal digits from toString to the BigInteger String constructor.
		return "new java.math.BigInteger(\"" + value + "\")";
	}

	@Override
	protected Object genCode_loadLiteralValue(String value) {
		// The escaped text is wrapped in double quotes to form a Java string literal.
		String res = escape(value);
		return "\"" + res + '"';
	}

	/**
	 * Works in two passes. The first loop finds the first character that needs escaping. If there
	 * is none, the input is returned unchanged without building a new buffer. Otherwise the clean
	 * prefix is copied and the rest is escaped one character at a time.
	 */
	protected static String escape(String str) {
		StringBuffer dest = null;

		int i;
		for (i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '\b' || ch == '\t' || ch == '\n' || ch == '\f'
					|| ch == '\r' //
					|| ch == '\\' || ch == '\'' || ch == '"' || ch >= 128) {
				// Copies the prefix that needs no escaping; i stays on the first character that
				// does, and the second loop starts there.
				dest = new StringBuffer(str.substring(0, i));
				break;
			}
		}

		if (i < str.length()) {
			for (; i < str.length(); i++) {
				char ch = str.charAt(i);
				switch (ch) {
					case '\b' :
						dest.append("\\b");
						break;
					case '\t' :
						dest.append("\\t");
						break;
					case '\n' :
						dest.append("\\n");
						break;
					case '\f' :
						dest.append("\\f");
						break;
					case '\r' :
						dest.append("\\r");
						break;
					case '\\' :
						dest.append("\\\\");
						break;
					case '\'' :
						dest.append("\\'");
						break;
					case '"' :
						dest.append("\\\"");
						break;
					default :
						if (ch >= 128) {
							String hex = Integer.toHexString(ch);
							dest.append("\\u");
							dest.append("000".substring(hex.length() - 1));
							dest.append(hex);
						} else
							dest.append(ch);
				}
			}
		}

		if (dest != null)
			return dest.toString();
		else
			return str;
	}

	@Override
	protected Object genCode_loadLiteralValue(float value) {
		// Adds the float suffix "f". A negative value is wrapped, so -1.5 gives "(-1.5f)".
		String lit = (value < 0 ? "("
				+ Float.toString(value)
				+ "f)" : Float.toString(value)
				+ "f");
		return lit;
	}

	@Override
	protected Object genCode_loadLiteralValue(double value) {
		// Double.toString output such as "1.0" or "1.0E10" is already read as a double literal, so
		// no suffix is added. A negative value is only parenthesized.
		String lit = (value < 0 ? "("
				+ Double.toString(value)
				+ ')' : Double.toString(value));
		return lit;
	}

	/**
	 * Dropping a value writes nothing, because expressions exist only as returned text until a
	 * statement uses them.
	 */
	@Override
	protected void genCode_popValue(StackValue value) {
	}

	// Takes the argument list as items from the stack & places them inside the
	// brackets, with commas placed as separators.
	private String prepareArgumentList(StackValue[] args) {
		// Arguments are joined by commas with no spaces and no extra parentheses. For example,
		// ["a","b"] gives "(a,b)", and a null or empty array gives "()".
		StringBuffer buffer = new StringBuffer();
		buffer.append('(');
		if (args != null) {
			if (args.length > 0)
				buffer.append(args[0].getCodeData());
			for (int i = 1; i < args.length; ++i)
				buffer.append(',').append(args[i].getCodeData());
		}
		buffer.append(')');

		return buffer.toString();
	}

	@Override
	protected Object genCode_storeLocalVariableExpr(StackValue ctx,
			String friendlyName, StackValue value) {
		// Marks the variable as really assigned, so later copies of it are no longer skipped as
		// placeholder copies.
		assigned(friendlyName);
		StringBuffer sb = new StringBuffer();
		// Parenthesized so the assignment can be nested inside a larger expression. For example,
		// "x" and "1" give "(x = 1)".
		sb.append('(').append(friendlyName).append(" = ").append(
				value.getCodeData()).append(')');
		return sb.toString();
	}

	@Override
	protected void genCode_storeAt(StackValue ctx, StackValue array_index,
			StackValue value) {
		// The target's code data is used as the left-hand side as is, and that text is also what
		// gets marked as assigned.
		assigned(array_index.getCodeData());
		print(m_code, array_index.getCodeData());
		print(m_code, '=');
		print(m_code, value.getCodeData());
		println(m_code, ';');
	}

	@Override
	protected Object genCode_startConditionalLoop(String loopName,
			StackValue condition, StackValue update_statement) {

		// Unnamed loops get a label from the per-instance counter. With a count of 0 and no
		// condition, the output is "loop1: for (;true;) {".
		if (loopName == null)
			loopName = "loop" + (++m_loopCount);
		print(m_code, loopName);
		print(m_code, ": for (;");
		if (condition == null) {
			print(m_code, "true;");
		} else {
			print(m_code, condition.getCodeData());
			print(m_code, ';');
		}
		if (update_statement != null)
			print(m_code, update_statement.getCodeData());
		println(m_code, ") {");
		// The label is returned as the loop ticket. Break and continue print the ticket's code
		// data after their keyword, so the ticket is expected to carry this label.
		return loopName;
	}

	@Override
	protected void genCode_endLoop(StackValue ctx, StackValue loopTicket) {
		// Closes the for loop opened by genCode_startConditionalLoop.
		println(m_code, '}');
	}

	@Override
	protected void genCode_breakFromLoop(StackValue ctx, StackValue loopTicket) {
		// A labelled break, so it leaves the right loop even from inside a nested loop or switch.
		print(m_code, "break ");
		print(m_code, loopTicket.getCodeData());
		println(m_code, ';');
	}

	@Override
	protected void genCode_nextIterationOfLoop(StackValue ctx,
			StackValue loopTicket) {
		// The "continue " prefix written here is one of the two prefixes lastLineIsJump looks for.
		print(m_code, "continue ");
		print(m_code, loopTicket.getCodeData());
		println(m_code, ';');
	}

	@Override
	protected Object genCode_beginChoice(StackValue ctx) {
		// The choice value's text becomes the switch selector. Null is returned because no ticket
		// data is needed.
		print(m_code, "switch (");
		print(m_code, ctx.getCodeData());
		println(m_code, ") {");
		return null;
	}

	@Override
	protected Object genCode_beginChoiceBlock(char guard, StackValue ctx) {
		// The guard goes through escape, so a quote character gives "case '\'': {". Each case body
		// is braced, so declarations inside it stay local to that case.
		print(m_code, "case '");
		print(m_code, escape(String.valueOf(guard)));
		println(m_code, "': {");
		return null;
	}

	@Override
	protected Object genCode_beginChoiceBlock(int guard, StackValue ctx) {
		// Writes an int case label with its body opened in braces, for example "case 3: {".
		print(m_code, "case ");
		print(m_code, guard);
		println(m_code, ": {");
		return null;
	}

	@Override
	protected Object genCode_beginChoiceBlockDefault(StackValue ctx) {
		// The default arm is braced like the other cases.
		println(m_code, "default: {");
		return null;
	}

	@Override
	protected void genCode_endChoiceBlock(StackValue ctx, StackValue key,
			boolean autobreak) {
		// Without autobreak, no break is emitted and control falls through into the next case.
		// After a throw or a continue (a self tail call) a break would be unreachable, which javac
		// rejects.
		if (autobreak && !lastLineIsJump())
			println(m_code, "  break;");
		// Closes the brace opened by the case or default label; any break is written inside it,
		// before this brace.
		println(m_code, '}');
	}

	/** Whether the last line of code, scope comments aside, is a throw or a continue. */
	private boolean lastLineIsJump() {
		int end = m_code.length();
		String line;
		do {
			while (end > 0 && Character.isWhitespace(m_code.charAt(end - 1)))
				end--;
			int start = end;
			while (start > 0 && m_code.charAt(start - 1) != '\n')
				start--;
			line = m_code.substring(start, end).trim();
			end = start;
		} while (line.startsWith("/*") && end > 0);
		// These prefixes match the output of genCode_throwObject and genCode_nextIterationOfLoop.
		// Changing either format would make endChoiceBlock write a break after the jump again.
		return line.startsWith("throw (") || line.startsWith("continue ");
	}

	@Override
	protected void genCode_endChoice(StackValue ctx,
			StackValue key_from_begin_choice) {
		// Closes the switch opened by genCode_beginChoice.
		println(m_code, '}');
	}

	@Override
	protected Object genCode_unaryOperation(FcgOperation operator,
			StackValue a, FcgType resultType) {
		// Switches on the operator's numeric opcode. Each case wraps the operand in parentheses or
		// a java.lang.Math call, so the result can be nested without precedence problems. An
		// unlisted opcode goes to unimplemented and returns null.
		FinalCodeGenerator.Operation2 oper = (FinalCodeGenerator.Operation2) operator;
		String retval;
		String aCode = (String) a.getCodeData();
		FcgType aType = a.getType();

		switch (oper.getFcgOpCode()) {
			case 201 :
				retval = "(!" + aCode + ')';
				break;

			case 106 :
				retval = "(-" + aCode + ')';
				break;

			case 1130 :
				retval = "(~" + aCode + ')';
				break;

			case 301 :
				// For a BIG_INTEGER operand, the value is taken as a double, rounded to a long and
				// wrapped in a new java.math.BigDecimal. Every other type gets a plain Math.round
				// call.
				if (aType == FcgType.BIG_INTEGER) {
					String roundedCode = "java.lang.Math.round( ("
							+ aCode
							+ ").doubleValue() )";
					retval = "new java.math.BigDecimal(" + roundedCode + ")";

				} else
					retval = "java.lang.Math.round(" + aCode + ')';
				break;

			case 300 :
				retval = "java.lang.Math.abs(" + aCode + ')';
				break;

			case 302 :
				retval = "java.lang.Math.ceil(" + aCode + ')';
				break;

			case 303 :
				retval = "java.lang.Math.floor(" + aCode + ')';
				break;

			case 305 :
				// The wrapper class is chosen to match the operand type. Any type other than float
				// or double throws, with the type appended to the message.
				if (aType == FcgType.FLOAT)
					retval = "java.lang.Float.isNaN(" + aCode + ')';
				else if (aType == FcgType.DOUBLE)
					retval = "java.lang.Double.isNaN(" + aCode + ')';
				else {
					FinalCodeGenerator codeGen = null;
					throw new UnsupportedOperationException(
							"FcgInstructionListJavaSrc: bad op type for isNaN"
									+ aType);
				}

				break;

			case 306 :
				// Strings get the length() method and arrays get the length field. Any other
				// operand type throws.
				if (aType == FcgType.STRING)
					retval = aCode + ".length()";
				else if (aType instanceof FcgArrayType)
					retval = aCode + ".length";
				else {
					FinalCodeGenerator codeGen = null;
					throw new UnsupportedOperationException(
							"FcgInstructionListJavaSrc: bad op type for ARRAY_LENGTH"
									+ aType);
				}
				break;

			case 307 :
				if (aType == FcgType.STRING)
					retval = aCode + ".toCharArray()";
				else if (aType == FcgType.INT)
					retval = "java.lang.Integer.toString(" + aCode
							+ ").toCharArray()";
				else {
					FinalCodeGenerator codeGen = null;
					throw new XylemError("ERR_SYSTEM",
							"FcgInstructionListJavaSrc: bad op type for TO_CHAR_ARRAY"
									+ aType);
				}
				break;

			case 308 :
				// This opcode always throws, so no text is produced for it.
				throw new UnsupportedOperationException(
						"FcgInstructionListJavaSrc: UNARY_HEX_ESCAPE");
			default :
				retval = null;
				unimplemented("Operator " + operator.toString());
				break;
		}
		return retval;
	}

	@Override
	protected Object genCode_binaryOperation(FcgOperation operator,
			StackValue a, StackValue b, FcgType result_type) {
		// Only the left operand's type decides the form. A BIG_INTEGER left operand gets a method
		// call on the parenthesized receiver, for example "(a).add(b)". Any other type gets a
		// parenthesized infix expression, for example "x" and "1" giving "(x+1)".
		FinalCodeGenerator.Operation2 oper = (FinalCodeGenerator.Operation2) operator;
		String retval;
		String bCode = (String) b.getCodeData();
		String aCode = (String) a.getCodeData();
		FcgType aType = a.getType();
		FcgType bType = b.getType();

		switch (oper.getFcgOpCode()) {
			case 100 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".add(" + bCode + ')';
				else
					retval = "(" + aCode + '+' + bCode + ')';
				break;

			case 101 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".subtract(" + bCode + ')';
				else
					retval = "(" + aCode + '-' + bCode + ')';
				break;

			case 102 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".multiply(" + bCode + ')';
				else
					retval = "(" + aCode + '*' + bCode + ')';
				break;

			case 103 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".divide(" + bCode + ')';
				else
					retval = "(" + aCode + '/' + bCode + ')';
				break;

			case 104 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".mod(" + bCode + ')';
				else
					retval = "(" + aCode + '%' + bCode + ')';
				break;

			// The shift cases always use Java operators and never check the operand type.
			case 110 :
				retval = "(" + aCode + "<<" + bCode + ')';
				break;

			case 111 :
				retval = "(" + aCode + ">>" + bCode + ')';
				break;
			case 112 :
				retval = "(" + aCode + ">>>" + bCode + ')';
				break;

			case 114 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".and(" + bCode + ')';
				else
					retval = "(" + aCode + "&" + bCode + ')';
				break;

			case 115 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".or(" + bCode + ')';
				else
					retval = "(" + aCode + "|" + bCode + ')';
				break;

			case 116 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".xor(" + bCode + ')';
				else
					retval = "(" + aCode + "^" + bCode + ')';
				break;

			// For STRING and BIG_INTEGER, equality uses compareTo against zero, so contents are
			// compared rather than references. Every other type uses ==.
			case 151 :
				if (aType == FcgType.STRING)
					retval = "((" + aCode + ").compareTo(" + bCode + ") == 0)";
				else if (aType == FcgType.BIG_INTEGER)
					retval = "((" + aCode + ").compareTo(" + bCode + ") == 0)";
				else
					retval = "(" + aCode + "==" + bCode + ')';
				break;

			// Inequality takes the same compareTo route as the equality case, for the same two
			// types.
			case 152 :
				if (aType == FcgType.STRING)
					retval = "((" + aCode + ").compareTo(" + bCode + ") != 0)";
				else if (aType == FcgType.BIG_INTEGER)
					retval = "((" + aCode + ").compareTo(" + bCode + ") != 0)";
				else
					retval = "(" + aCode + "!=" + bCode + ')';
				break;

			// The ordering cases compare BIG_INTEGER operands with compareTo and every other type
			// with the infix operator.
			case 153 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "((" + aCode + ").compareTo(" + bCode + ") < 0)";
				else
					retval = "(" + aCode + "<" + bCode + ')';
				break;

			case 154 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "((" + aCode + ").compareTo(" + bCode + ") <= 0)";
				else
					retval = "(" + aCode + "<=" + bCode + ')';
				break;

			case 155 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "((" + aCode + ").compareTo(" + bCode + ") > 0)";
				else
					retval = "(" + aCode + ">" + bCode + ')';
				break;

			case 156 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "((" + aCode + ").compareTo(" + bCode + ") >= 0)";
				else
					retval = "(" + aCode + ">=" + bCode + ')';
				break;

			// These three emit infix &, | and ^ for any operand type, with no BIG_INTEGER branch.
			case 202 :
				retval = "(" + aCode + "&" + bCode + ')';
				break;
			case 203 :
				retval = "(" + aCode + "|" + bCode + ')';
				break;
			case 204 :
				retval = "(" + aCode + "^" + bCode + ')';
				break;
			// && becomes BigInteger.and when the left operand is BIG_INTEGER. The next case always
			// emits ||.
			case 205 :
				if (aType == FcgType.BIG_INTEGER)
					retval = "(" + aCode + ")" + ".and(" + bCode + ')';
				else
					retval = "(" + aCode + "&&" + bCode + ')';
				break;

			case 206 :
				retval = "(" + aCode + "||" + bCode + ')';
				break;

			default :
				retval = null;
				unimplemented("Operator " + operator.toString());
				break;
		}
		return retval;
	}

	@Override
	protected Object genCode_createArray(FcgType elemType,
			StackValue arraySize_count) {
		// For an element type that is itself an array, the size must come before the existing
		// brackets. For example, name "int[]" and size "n" give "new int[n][]". Otherwise the
		// result is "new T[n]".
		String elemTypeName = m_classGen.fcgType2Name(elemType);
		String newArrayExpr = null;
		if (elemType instanceof FcgArrayType) {
			int io = elemTypeName.indexOf('[');
			newArrayExpr = "new "
					+ elemTypeName.substring(0, io)
					+ '['
					+ arraySize_count.getCodeData()
					+ ']'
					+ elemTypeName.substring(io);
		} else
			newArrayExpr = "new "
					+ elemTypeName
					+ '['
					+ arraySize_count.getCodeData()
					+ ']';
		return newArrayExpr;
	}

	@Override
	protected Object genCode_createArray(FcgType elemType, StackValue[] values) {
		// The trailing comma after each element is legal in a Java array initializer. For example,
		// two values give "new T[] {a,b,}", and no values give "new T[] {}".
		StringBuffer sb = new StringBuffer("new ");
		sb.append(m_classGen.fcgType2Name(elemType));
		sb.append("[] {");
		for (int i = 0; i < values.length; ++i)
			sb.append(values[i].getCodeData()).append(',');
		sb.append('}');
		return sb.toString();
	}

	@Override
	protected Object genCode_createObject(FcgType objType, StackValue[] args) {
		// The type name from the class generator is followed by the argument list, for example
		// "new T(a,b)".
		String typeName = m_classGen.fcgType2Name(objType);
		StringBuffer sb = new StringBuffer("new ");
		sb.append(typeName);
		sb.append(prepareArgumentList(args));
		return sb.toString();
	}

	@Override
	protected Object genCode_beginIf(StackValue condition) {
		// Opens the if block; genCode_elseIf, genCode_beginElse and genCode_endIf close it.
		print(m_code, "if (");
		print(m_code, condition.getCodeData());
		println(m_code, ") {");
		return null;
	}

	@Override
	protected Object genCode_elseIf(StackValue lastIf, StackValue condition) {
		// Closes the previous branch and opens the next one on the same line.
		print(m_code, "} else if (");
		print(m_code, condition.getCodeData());
		println(m_code, ") {");
		return null;
	}

	@Override
	protected Object genCode_beginElse(StackValue lastIf) {
		// Lowers the indentation of this one line by one level, two spaces, and the text itself
		// begins with two spaces.
		useParentIndentLevel();
		println(m_code, "  } else {");
		return null;
	}

	@Override
	protected void genCode_endIf(StackValue lastIf, StackValue lastEndIf) {
		// Closes the last open branch of the if chain.
		println(m_code, '}');
	}

	@Override
	protected Object genCode_coerce(FcgType targetType, FcgType srcType,
			StackValue src) {
		String coercion = null;
		String srcCode = (String) src.getCodeData();

		if (targetType == FcgType.STRING) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
			} else if (srcType == FcgType.BYTE) {
				// FIXME
			} else if (srcType == FcgType.CHAR) {
				// FIXME
			} else if (srcType == FcgType.CHAR_ARRAY) {
				coercion = "(" + srcCode + ".toCharArray())";
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				// FIXME
			} else if (srcType == FcgType.FLOAT) {
				// FIXME
			} else if (srcType == FcgType.INT) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				// FIXME
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				coercion = "((java.lang.Object)" + srcCode + ')';
			} else if (srcType == FcgType.SHORT) {
				// FIXME
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.BIG_DECIMAL) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				coercion = "(" + srcCode + ".longValue() != 0)";
			} else if (srcType == FcgType.BYTE) {
				coercion = "((byte)(" + srcCode + ".intValue()))";
			} else if (srcType == FcgType.CHAR) {
				coercion = "((char)(" + srcCode + ".intValue()))";
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "(" + srcCode + ".doubleValue())";
			} else if (srcType == FcgType.FLOAT) {
				coercion = "(" + srcCode + ".floatValue())";
			} else if (srcType == FcgType.INT) {
				coercion = "(" + srcCode + ".intValue())";
			} else if (srcType == FcgType.LONG) {
				coercion = "(" + srcCode + ".longValue())";
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				coercion = "((short)(" + srcCode + ".intValue()))";
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.BIG_INTEGER) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				coercion = "(" + srcCode + ".longValue() != 0)";
			} else if (srcType == FcgType.BYTE) {
				coercion = "((byte)(" + srcCode + ".intValue()))";
			} else if (srcType == FcgType.CHAR) {
				coercion = "((char)(" + srcCode + ".intValue()))";
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "(" + srcCode + ".doubleValue())";
			} else if (srcType == FcgType.FLOAT) {
				coercion = "(" + srcCode + ".floatValue())";
			} else if (srcType == FcgType.INT) {
				coercion = "(" + srcCode + ".intValue())";
			} else if (srcType == FcgType.LONG) {
				coercion = "(" + srcCode + ".longValue())";
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				coercion = "((short)(" + srcCode + ".intValue()))";
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.BOOLEAN) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
			} else if (srcType == FcgType.BYTE) {
				coercion = "(" + srcCode + " ? 1 : 0)";
			} else if (srcType == FcgType.CHAR) {
				coercion = "(" + srcCode + " ? 1 : 0)";
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "(" + srcCode + " ? 1 : 0)";
			} else if (srcType == FcgType.FLOAT) {
				coercion = "(" + srcCode + " ? 1 : 0)";
			} else if (srcType == FcgType.INT) {
				coercion = "(" + srcCode + " ? 1 : 0)";
			} else if (srcType == FcgType.LONG) {
				coercion = "(" + srcCode + " ? 1 : 0)";
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				coercion = "(" + srcCode + " ? 1 : 0)";
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.BYTE) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
				coercion = "(" + srcCode + "!=0)";
			} else if (srcType == FcgType.BYTE) {
				// FIXME
			} else if (srcType == FcgType.CHAR) {
				coercion = "( (char) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "( (double) " + srcCode + ')';
			} else if (srcType == FcgType.FLOAT) {
				coercion = "( (float) " + srcCode + ')';
			} else if (srcType == FcgType.INT) {
				coercion = "( (int) " + srcCode + ')';
			} else if (srcType == FcgType.LONG) {
				coercion = "( (long) " + srcCode + ')';
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				coercion = "( (short) " + srcCode + ')';
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.CHAR) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
				coercion = "(" + srcCode + "!=0)";
			} else if (srcType == FcgType.BYTE) {
				coercion = "( (byte) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR) {
				coercion = "( (char) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "( (double) " + srcCode + ')';
			} else if (srcType == FcgType.FLOAT) {
				coercion = "( (float) " + srcCode + ')';
			} else if (srcType == FcgType.INT) {
				coercion = "( (int) " + srcCode + ')';
			} else if (srcType == FcgType.LONG) {
				coercion = "( (long) " + srcCode + ')';
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				coercion = "( (short) " + srcCode + ')';
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.CHAR_ARRAY) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
			} else if (srcType == FcgType.BYTE) {
				// FIXME
			} else if (srcType == FcgType.CHAR) {
				// FIXME
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				// FIXME
			} else if (srcType == FcgType.FLOAT) {
				// FIXME
			} else if (srcType == FcgType.INT) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				// FIXME
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				// FIXME
			} else if (srcType == FcgType.STRING) {
				coercion = "(new java.lang.String(" + srcCode + "))";
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.CLASS_REF) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
			} else if (srcType == FcgType.BYTE) {
				// FIXME
			} else if (srcType == FcgType.CHAR) {
				// FIXME
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				coercion = "((" + srcType.getTypeName() + ')' + srcCode + ')';
			} else if (srcType == FcgType.DOUBLE) {
				// FIXME
			} else if (srcType == FcgType.FLOAT) {
				// FIXME
			} else if (srcType == FcgType.INT) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				// FIXME
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				// FIXME
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.DOUBLE) {
			if (srcType == FcgType.BIG_DECIMAL) {
				coercion = "(new java.math.BigDecimal(" + srcCode + "))";
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				coercion = "(" + srcCode + "!=0 && !java.lang.Double.isNaN("
						+ srcCode + "))";
			} else if (srcType == FcgType.BYTE) {
				coercion = "( (byte) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR) {
				coercion = "( (char) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "( (double) " + srcCode + ')';
			} else if (srcType == FcgType.FLOAT) {
				coercion = "( (float) " + srcCode + ')';
			} else if (srcType == FcgType.INT) {
				coercion = "( (int) " + srcCode + ')';
			} else if (srcType == FcgType.LONG) {
				coercion = "( (long) " + srcCode + ')';
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				coercion = "( (short) " + srcCode + ')';
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.FLOAT) {
			if (srcType == FcgType.BIG_DECIMAL) {
				coercion = "( new java.math.BigDecimal(" + srcCode + "))";
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				coercion = "(" + srcCode + "!=0 && !java.lang.Float.isNaN("
						+ srcCode + "))";
			} else if (srcType == FcgType.BYTE) {
				coercion = "( (byte) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR) {
				coercion = "( (char) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "( (double) " + srcCode + ')';
			} else if (srcType == FcgType.FLOAT) {
				// FIXME
			} else if (srcType == FcgType.INT) {
				coercion = "( (int) " + srcCode + ')';
			} else if (srcType == FcgType.LONG) {
				coercion = "( (long) " + srcCode + ')';
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				coercion = "( (short) " + srcCode + ')';
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.INT) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				coercion = "(java.math.valueOf(" + srcCode + "))";
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				coercion = "(" + srcCode + "!=0)";
			} else if (srcType == FcgType.BYTE) {
				coercion = "( (byte) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR) {
				coercion = "( (char) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR_ARRAY) {
				coercion = "(java.lang.Integer.toString(" + srcCode
						+ ").toCharArray())";
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "( (double) " + srcCode + ')';
			} else if (srcType == FcgType.FLOAT) {
				coercion = "( (float) " + srcCode + ')';
			} else if (srcType == FcgType.INT) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				coercion = "( (long) " + srcCode + ')';
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				coercion = "( (short) " + srcCode + ')';
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.LONG) {

			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
				coercion = "(" + srcCode + "!=0)";
			} else if (srcType == FcgType.BYTE) {
				coercion = "( (byte) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR) {
				coercion = "( (char) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "( (double) " + srcCode + ')';
			} else if (srcType == FcgType.FLOAT) {
				coercion = "( (float) " + srcCode + ')';
			} else if (srcType == FcgType.INT) {
				coercion = "( (int) " + srcCode + ')';
			} else if (srcType == FcgType.LONG) {
				coercion = "( (long) " + srcCode + ')';
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				// FIXME
				coercion = "( (short) " + srcCode + ')';
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.NUMBER) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
			} else if (srcType == FcgType.BYTE) {
				// FIXME
			} else if (srcType == FcgType.CHAR) {
				// FIXME
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				// FIXME
			} else if (srcType == FcgType.FLOAT) {
				// FIXME
			} else if (srcType == FcgType.INT) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				// FIXME
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				// FIXME
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}

		} else if (targetType == FcgType.SHORT) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				coercion = "(" + srcCode + "!=0)";
			} else if (srcType == FcgType.BYTE) {
				coercion = "( (byte) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR) {
				coercion = "( (char) " + srcCode + ')';
			} else if (srcType == FcgType.CHAR_ARRAY) {
				// FIXME
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				coercion = "( (double) " + srcCode + ')';
			} else if (srcType == FcgType.FLOAT) {
				coercion = "( (float) " + srcCode + ')';
			} else if (srcType == FcgType.INT) {
				coercion = "( (int) " + srcCode + ')';
			} else if (srcType == FcgType.LONG) {
				coercion = "( (long) " + srcCode + ')';
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				// FIXME
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		} else if (targetType == FcgType.STRINGBUFFER) {
			if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_DECIMAL) {
				// FIXME
			} else if (srcType == FcgType.BIG_INTEGER) {
				// FIXME
			} else if (srcType == FcgType.BOOLEAN) {
				// FIXME
			} else if (srcType == FcgType.BYTE) {
				// FIXME
			} else if (srcType == FcgType.CHAR) {
				// FIXME
			} else if (srcType == FcgType.CHAR_ARRAY) {
				coercion = "(" + srcCode + ".toString().toCharArray())";
			} else if (srcType == FcgType.CLASS_REF) {
				// FIXME
			} else if (srcType == FcgType.DOUBLE) {
				// FIXME
			} else if (srcType == FcgType.FLOAT) {
				// FIXME
			} else if (srcType == FcgType.INT) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				// FIXME
			} else if (srcType == FcgType.LONG) {
				// FIXME
			} else if (srcType == FcgType.NUMBER) {
				// FIXME
			} else if (srcType == FcgType.OBJECT) {
				// FIXME
			} else if (srcType == FcgType.SHORT) {
				// FIXME
			} else if (srcType == FcgType.STRING) {
				// FIXME
			} else if (srcType == FcgType.STRINGBUFFER) {
				// FIXME
			}
		}

		// No row: between reference types, a cast to the target (the second parameter).
		if (coercion == null && !(srcType instanceof FcgBasicType) && !(targetType instanceof FcgBasicType)) {
			// For example, code "o" and a type named T give "((T)o)".
			coercion = "((" + m_classGen.fcgType2Name(srcType) + ")" + srcCode + ')';
		}
		// When neither a row nor the fallback gave text, an exception is thrown, so this method
		// never returns null.
		if (coercion == null) {
			String msg = "FcgInstructionListCoerce from: " + targetType
					+ " to: " + srcType + ", is not supported.";
			throw new UnsupportedOperationException(msg);
		}

		return coercion;
	}

	@Override
	protected void genCode_returnInstruction(StackValue ctx) {
		// Emits a bare return for a method with no result.
		println(m_code, "return;");
	}

	@Override
	protected void genCode_returnInstruction(StackValue ctx, StackValue value) {

		// Writes the value's text after return and ends the statement.
		print(m_code, "return ");

		print(m_code, value.getCodeData());
		println(m_code, ';');

	}

	/**
	 * Indents only on the first write of a line. It writes 2 plus the number of open non-value
	 * constructs, in levels of two spaces, so none open gives four spaces and one open gives six.
	 * One level is taken off when the parent-indent flag is set, and the flag is cleared here.
	 */
	protected void print(StringBuffer buffer, String code) {
		if (m_atStartOfLine) {
			m_atStartOfLine = false;
			int indent_level = 2 + getActiveNonValueConstructsCount();

			if (m_useParentIndentLevel) {
				--indent_level;
				m_useParentIndentLevel = false;
			}

			for (int i = 0; i < indent_level; ++i) {
				buffer.append("  ");
				m_debugBuf.append("  ");
			}

		}

		buffer.append(code);
		m_debugBuf.append(code);
		// Every print path ends here, so one breakpoint in stop_debugger sees each write.
		stop_debugger();
	}

	/**
	 * Goes through print(buffer, "") so indentation is written first, then appends the object's
	 * toString text.
	 */
	protected void print(StringBuffer buffer, Object code) {
		if (m_atStartOfLine) {
			print(buffer, "");
		}
		buffer.append(code.toString());
		m_debugBuf.append(code);
		stop_debugger();
	}

	protected void print(StringBuffer buffer, char code) {

		if (m_atStartOfLine) {
			print(buffer, "");
		} else if (code == '\n') {
			m_atStartOfLine = true;
		}

		buffer.append(code);
		m_debugBuf.append(code);
		stop_debugger();
	}

	/**
	 * Appends the character and the class generator's end-of-line text to both buffers, then marks
	 * the start of a new line.
	 */
	protected void println(StringBuffer buffer, char code) {

		if (m_atStartOfLine) {
			print(buffer, "");
		}

		buffer.append(code);
		buffer.append(this.m_classGen.m_eol);
		m_debugBuf.append(code);
		m_debugBuf.append(this.m_classGen.m_eol);
		m_atStartOfLine = true;
		stop_debugger();
	}

	/**
	 * A call with "" on a fresh line writes only the indentation and the line end, which leaves a
	 * blank line.
	 */
	protected void println(StringBuffer buffer, String text) {

		if (m_atStartOfLine) {
			print(buffer, "");
		}

		buffer.append(text);
		buffer.append(this.m_classGen.m_eol);
		m_debugBuf.append(text);
		m_debugBuf.append(this.m_classGen.m_eol);
		m_atStartOfLine = true;
		stop_debugger();
	}

	/**
	 * Used for StringBuffer statements; the object's toString text goes to m_code, and the object
	 * itself goes to m_debugBuf.
	 */
	protected void println(StringBuffer buffer, Object text) {
		if (m_atStartOfLine) {
			print(buffer, "");
		}

		buffer.append(text.toString());
		buffer.append(this.m_classGen.m_eol);
		m_debugBuf.append(text);
		m_debugBuf.append(this.m_classGen.m_eol);
		m_atStartOfLine = true;
		stop_debugger();
	}

	/**
	 * Writes the int's decimal digits, indenting first when the line has not started.
	 */
	protected void print(StringBuffer buffer, int code) {
		if (m_atStartOfLine) {
			print(buffer, "");
		}

		buffer.append(code);
		m_debugBuf.append(code);
		stop_debugger();
	}

	/**
	 * Affects only the next line that print indents.
	 */
	private void useParentIndentLevel() {
		this.m_useParentIndentLevel = true;
	}

	private void unimplemented(String s) {
		// Forwards to the inherited error().
		error(s);
	}

	@Override
	protected Object genCode_getField(StackValue fieldStack, String fieldName) {
		// Unlike genCode_loadInstanceField, the receiver is not parenthesized and not reset here.
		return ((String) (fieldStack.getCodeData())) + '.' + fieldName;
	}

	@Override
	protected Object genCode_invokeMethod(boolean isHeavyweight,
			boolean isExpression, StackValue base, String classFriendlyName,
			String methodName, StackValue[] paramStack,
			FcgType expectedReturnType) {
		StringBuffer sb = new StringBuffer();
		// A heavyweight call is an instance call on the base value's text, bare for "this" and
		// parenthesized otherwise. Any other call is qualified by classFriendlyName, so class
		// "Util", method "f" and argument "x" give "Util.f(x)".
		if (isHeavyweight) {
			String codeData = base.getCodeData().toString();
			if ("this".equals(codeData))
				sb.append("this.");
			else
				sb.append('(').append(codeData).append(").");
		} else
			sb.append(classFriendlyName).append('.');
		sb.append(methodName).append(prepareArgumentList(paramStack));
		String retval;
		// As a statement, the call is written with a semicolon and null is returned. As an
		// expression, only the text is returned.
		if (!isExpression) {
			sb.append(';');
			println(m_code, sb.toString());
			retval = null;
		} else
			retval = sb.toString();

		return retval;
	}

	// no-op; a place to set a breakpoint
	private void stop_debugger() {
		StringBuffer debug = m_debugBuf;
	}

	@Override
	protected void genCode_throwObject(StackValue ctx, StackValue objectStack) {
		// The "throw (" prefix is what lastLineIsJump looks for. Changing this format would make a
		// following case end emit an unreachable break.
		print(m_code, "throw (");
		print(m_code, objectStack.getCodeData());
		println(m_code, ");");
	}

	@Override
	protected void genCode_makeStmt(StackValue expr) {
		// Turns any expression text into a statement by adding a semicolon.
		print(m_code, expr.getCodeData());
		println(m_code, ";");
	}

	@Override
	protected void genCode_invokeSuper(StackValue current_this) {
		// Writes the receiver's text followed by ".super();".
		print(m_code, current_this.getCodeData());
		println(m_code, ".super();");
	}

	StringBuffer getCode() {
		// Returns the buffer itself, not a copy, so changes made by callers show up in this list.
		return this.m_code;
	}

	@Override
	protected void closeImpl() {
	}

	@Override
	protected void genCode_storeInstanceVariableStmt(StackValue this_val,
			String ownerName, String friendlyName, FcgType type,
			StackValue newValue) {
		// Unlike the load paths, the receiver text is used without parentheses or a check for
		// "this". The result looks like "recv.f = v;".
		String thisVal = (String) this_val.getCodeData();
		String code = (String) newValue.getCodeData();

		print(m_code, thisVal);
		print(m_code, '.');
		print(m_code, friendlyName);
		print(m_code, " = ");
		print(m_code, code);
		println(m_code, ';');
	}

	@Override
	protected void genCode_storeLocalVariableStmt(StackValue ctx,
			String localVarName, StackValue string_value) {
		// skip the placeholder assignment used for tail recursion, and the copy of a variable
		// that only the placeholder was stored into (a choose whose arms all jump)
		if (string_value.getCodeData().toString().equals(
				"\"___unreachableTailRecursionReturnValue_doNotAssign___\"")
				|| m_holdsPlaceholder.contains(string_value.getCodeData())) {
			// A variable that already has a real value keeps its state. Only a never-assigned
			// target becomes a placeholder holder. For example, "x = placeholder" then "y = x"
			// skips both lines and marks both names, until a real store clears the mark.
			if (!m_assigned.contains(localVarName))
				m_holdsPlaceholder.add(localVarName);
			return;
		}
		assigned(localVarName);

		// Real stores are written as "name = value;".
		print(m_code, localVarName);
		print(m_code, " = ");
		print(m_code, string_value.getCodeData());
		println(m_code, ";");
	}

	@Override
	protected void genCode_beginMethod(FcgMethodGen method_gen) {
	}

	public FcgClassGeneration getClassGenerationHelper() {
		return m_classGen;
	}

	public void setStaticContext() {
		// Has no counterpart that clears the flag, so the static context lasts for the rest of
		// this list's life.
		m_staticContext = true;
	}

	@Override
	protected void genCode_beginTryBlock() {
		// The catch header written by genCode_beginCatchBlock closes this brace.
		println(m_code, "try {");
	}

	public void genCode_beginCatchBlock(StackValue state_ticket,
			StackValue try_ctx, FcgType exceptionType, String exceptionName) {
		// Closes the try block, or the previous catch block, before opening the catch. The header
		// uses the exception type's name and the given variable name.
		println(m_code, "}");
		println(m_code, "catch(" + exceptionType.getTypeName() + " "
				+ exceptionName + ") {");
	}

	@Override
	protected void genCode_endTry(StackValue ctx, StackValue try_ctx) {
		// Closes the last catch block.
		println(m_code, '}');
	}

	@Override
	protected Object genCode_loadClassRef(String binaryName) {
		// The name is returned unchanged as expression text.
		return binaryName;
	}

	@Override
	protected Object genCode_loadLiteralValue(Number value) {

		return null;
	}

	@Override
	protected Object genCode_loadLiteralValue(Character i) {
		// Produces a boxed Character through its constructor, with the character escaped as in
		// char literals.
		char ch = ((Character) i).charValue();
		return "new Character('" + escape(String.valueOf(ch)) + "')";
	}

	@Override
	protected Object genCode_loadLiteralValue(Boolean i) {
		// Uses the shared Boolean constants rather than creating a new object.
		return ((Boolean) i).booleanValue()
				? "java.lang.Boolean.TRUE"
				: "java.lang.Boolean.FALSE";
	}

	@Override
	protected Object genCode_arrayLengthExpr(StackValue array) {
		StringBuffer retval = new StringBuffer();
		String arr = (String) array.getCodeData();

		// The array text is parenthesized, so "a" gives "(a).length".
		retval.append('(').append(arr).append(')').append(".length");

		return retval.toString();
	}

	@Override
	protected void genCode_storeArrayElemStmt(StackValue array,
			StackValue index, StackValue value) {
		StringBuffer sb = new StringBuffer();
		String arr = (String) array.getCodeData();
		String idx = (String) index.getCodeData();
		String val = (String) value.getCodeData();

		// Writes "a[i] = v;" with the array text not parenthesized.
		sb.append(arr).append('[').append(idx).append(']');
		sb.append(" = ").append(val).append(';');

		println(m_code, sb);
	}

	public String toString() {
		// Keeps the output near STR_LIM by cutting the front of the code text. For example, a
		// 50-character superString and 20000 characters of code give last_bit 10100, so the last
		// 9900 characters are kept. Short code gives a negative last_bit, which is clamped to 0 so
		// the whole code is kept.
		final int STR_LIM = 9950;
		String superString = super.toString();
		String code_string = m_code.toString();
		int last_bit = (code_string.length() - (STR_LIM - superString.length()));
		if (last_bit < 0)
			last_bit = 0;
		code_string = code_string.substring(last_bit);
		return superString
				+ "CODE CURRENTLY IN THIS INSTRUCTION LIST:\n"
				+ code_string;
	}

	@Override
	protected void codeGen_storeStaticFieldStmt(String fullyClassName,
			FcgType type, String friendlyName, StackValue value) {
		StringBuffer sb = new StringBuffer();
		String val = (String) value.getCodeData();

		// Writes the class name, the field name and the value as "Cls.f = v;".
		sb.append(fullyClassName).append('.').append(friendlyName).append(
				" = ");
		sb.append(val).append(';');

		println(m_code, sb);
	}

	@Override
	protected void genCode_fillStmt(StackValue array, StackValue fromIndex,
			StackValue toIndex, StackValue value) {
		StringBuffer sb = new StringBuffer();
		String arr = (String) array.getCodeData();
		String fromIdx = (String) fromIndex.getCodeData();
		String toIdx = (String) toIndex.getCodeData();
		String val = (String) value.getCodeData();

		// Uses the java.util.Arrays.fill argument order, which is array, fromIndex, toIndex,
		// value. The end given to fillStmt is inclusive, Arrays.fill's is exclusive.
		sb
				.append("java.util.Arrays.fill(" + arr + ',' + fromIdx + ',')
				.append("(" + toIdx + ")+1," + val + ");");

		println(m_code, sb);

	}

	@Override
	protected void genCode_streamElemCopyStmt(StackValue src,
			StackValue srcPosition, StackValue dest, StackValue destPosition,
			StackValue length) {

		String srcCode = (String) src.getCodeData();
		String srcPosCode = (String) srcPosition.getCodeData();
		String destCode = (String) dest.getCodeData();
		String destPosCode = (String) destPosition.getCodeData();
		String lengthCode = (String) length.getCodeData();

		StringBuffer sb = new StringBuffer();

		// The arguments are passed in System.arraycopy's own order: source, source position,
		// destination, destination position and length.
		sb.append("java.lang.System.arraycopy(").append(srcCode).append(',')
				.append(srcPosCode);
		sb.append(',').append(destCode).append(',').append(destPosCode);
		sb.append(',').append(lengthCode).append(");");
		String s = sb.toString();

		println(m_code, s);
	}

	@Override
	protected void genCode_incrementLocalVarStmt(StackValue ctx,
			String local_var_name, FcgType type) {
		// Writes a pre-increment statement such as "++i;".
		println(m_code, ("++" + local_var_name + ';'));
	}

	public boolean isEmpty() {
		// True only when no code text has been written; the debug buffer is not considered.
		return (m_code.length() > 0) ? false : true;
	}

	@Override
	public void append(FcgInstructionList other) {

		// Only another Java-source list can be merged; any other implementation gets a XylemError.
		if (!(other instanceof FcgInstructionListJavaSrc)) {
			throw new XylemError("ERR_SYSTEM",
					"Cannot mix different types of FcgInstructionLists");
		}

		FcgInstructionListJavaSrc that = (FcgInstructionListJavaSrc) other;

		// The base class merges its own state first, before this class's maps and text.
		super.append(other);

		// putAll lets the other list's entries replace entries with the same keys. The
		// assignment-tracking sets and the line-start flag stay as they were in this list.
		this.m_Name2Type.putAll(that.m_Name2Type);
		this.m_operatorMapsToMethod.putAll(that.m_operatorMapsToMethod);
		this.m_debugBuf.append(that.m_debugBuf);
		// The other list's code is appended after this list's code as already-indented text.
		this.m_code.append(that.m_code);

	}

}
