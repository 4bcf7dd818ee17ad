package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.TypeVariable;

import java.io.StringReader;
import java.util.LinkedList;

/**
 * Interpreter-only: parses a char-stream script at run time and evaluates the parsed expression.
 * Its result is not checked against the declared type.
 */
public class EvalInstruction extends UnaryPrimopInstruction
{
	private Instruction m_script;
	private Type m_type;

	public EvalInstruction(Type type, Instruction script)
	{
		super(script);
		m_script = script;
		m_type = type;
		// A null type becomes a fresh TypeVariable, leaving the result type open for unification.
		if (type == null) m_type = new TypeVariable();
	}

	/**
	 * Used by ReadObjectFileHelper; read fills in the fields.
	 */
	EvalInstruction()
	{
	}

	public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception
	{
		super.read(helper, bindingEnvironment);
		m_script = m_operand;
		m_type = helper.readType();
	}

	public void write(WriteObjectFileHelper helper) throws java.io.IOException
	{
		super.write(helper);
		helper.writeType(m_type);
	}

	public EvalInstruction(Type type, String s)
	{
        this(type,StreamInstruction.charStreamLiteral(s));
	}

	public Instruction cloneWithoutTypeInformation(Instruction operand)
	{
		// The same Type object is passed to the clone rather than a fresh variable.
		return new EvalInstruction(m_type, operand);
	}

	public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList protoList)
			throws TypeCheckException
	{
		// Only the script is checked (it must be a char stream); m_type is returned as given.
		typeEnvironment.unify(m_script.typeCheck(typeEnvironment,bindingEnvironment,protoList),CharType.s_charType.getStreamType(),this);
		return m_type;
	}

	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
	{
		return m_type;
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper code, CodeGenerationTracker dataFlow, String resultHint, boolean tail)
	{
		throw new UnsupportedOperationException("codegen Eval");
	}

  public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker dataFlow,
                              String resultHint, boolean tail, FcgInstructionList il)
  {
		throw new UnsupportedOperationException("FCG codegen Eval");
	}

	public Instruction cloneWithoutTypeInformation()
	{
		return new EvalInstruction(m_type,m_script.cloneWithoutTypeInformation());
	}

	public Type getTypeParameter(int index)
	{
		// There is one type parameter; any index other than 0 yields null.
		return ((index == 0) ? m_type : null);
	}

	public int getTypeParameterCount()
	{
		return 1;
	}

	public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor debugger, boolean finalTailCall)
	{
		ClassLoaderSourceResolver csr = new ClassLoaderSourceResolver();
		// The script must evaluate to a StringStream, or the cast throws.
		StringStream script = (StringStream) m_script.evaluate(environment, currentFunction, debugger, false);
		Parser parser = new Parser(csr, new ParserSource(new StringReader(script.toString())));
		Instruction resultExpression;
		try {
			// Parsed against the current function's module, then evaluated in the caller's
			// environment and function. Any parse exception is logged and turned into an Error.
			resultExpression = parser.parseExpression(currentFunction.getTypeEnvironment().getModule());
		} catch (Exception pe) {
			s_logger.error("error parsing script : "+m_script,pe);
			throw new Error();
		}
		return resultExpression.evaluate(environment,currentFunction, debugger, false);
	}

	public String innerToString()
    {
    	return "eval " + m_type.prettyPrint();
    }
}
