package com.ibm.xylem.instructions;

import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Program;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalGenerationState;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.ExtantGenerationState;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IConvertible;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.InstructionHandle;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Interpreter-only: parses a char-stream script at run time and evaluates the parsed expression.
 * Its result is not checked against the declared type.
 */
public class EvalInstruction extends UnaryPrimopInstruction
{
	private Instruction m_script;
	private Type m_type;
	/** Set by reduction: the name of each binding in scope, as written, to the identifier of its reduced name. */
	private Map m_names;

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
		int count = helper.readInt();
		m_names = count < 0 ? null : new HashMap();
		for (int i = 0; i < count; i++)
			m_names.put(helper.readBindingName(), new IdentifierInstruction(helper.readBindingName()));
	}

	public void write(WriteObjectFileHelper helper) throws IOException
	{
		super.write(helper);
		helper.writeType(m_type);
		helper.writeInt(m_names == null ? -1 : m_names.size());
		for (Iterator i = m_names == null ? Collections.EMPTY_SET.iterator() : m_names.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			helper.writeBindingName(entry.getKey());
			helper.writeBindingName(((IdentifierInstruction) entry.getValue()).getVariable());
		}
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
		doDefaultTypeCheck(typeEnvironment, bindingEnvironment, protoList);
		typeEnvironment.unify(m_script.typeCheck(typeEnvironment,bindingEnvironment,protoList),CharType.s_charType.getStreamType(),this);
		return m_type;
	}

	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
	{
		return m_type;
	}

	/**
	 * Reduction renames the lets around the script: the names as written, in the scope where this
	 * was checked, are kept with their reduced names, so that the script can use them.
	 */
	public void generateReducedForm(ReductionHelper helper, Instruction[] cell, BindingEnvironment bindingEnvironment)
	{
		m_names = new HashMap();
		for (BindingEnvironment scope = m_bindingEnvironment; scope != null; scope = scope.getParent())
			for (Iterator i = scope.getLocalBindings(); i.hasNext();)
			{
				IBinding binding = (IBinding) i.next(), reduced = helper.lookupConvertedBinding(binding);
				if (reduced != null && !m_names.containsKey(BindingEnvironment.key(binding.getName())))
					m_names.put(BindingEnvironment.key(binding.getName()), new IdentifierInstruction(reduced.getName()));
			}
		super.generateReducedForm(helper, cell, bindingEnvironment);
	}

	/**
	 * The lets in scope (m_names) that a script of generated code can name: those of a primitive
	 * or stream type present here; each is declared by its name as written, after the parameters.
	 */
	private List scriptLets(CodeGenerationTracker tracker, StringBuffer declarations)
	{
		List lets = new ArrayList();
		for (Iterator i = m_names == null ? Collections.EMPTY_SET.iterator() : m_names.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			IBinding let = ((IdentifierInstruction) entry.getValue()).getBinding(tracker.m_bindingEnvironment);
			if (let == null && m_bindingEnvironment != null) let = m_bindingEnvironment.getVariableBinding(((IdentifierInstruction) entry.getValue()).getVariable());
			Type type = let == null ? null : let.getBindingType().resolveType(tracker.m_typeEnvironment);
			Type element = type instanceof StreamType ? ((StreamType) type).getElementType() : type;
			if (element instanceof IPrimitiveType && !Arrays.asList(tracker.m_function.m_parameters).contains(let)
				&& tracker.getGenerationState(let) instanceof ConventionalGenerationState)
			{
				declarations.append(" (").append(entry.getKey()).append(' ').append(type.prettyPrint()).append(')');
				lets.add(let);
			}
		}
		return lets;
	}

	/**
	 * The parameters of the function that a script of generated code can name: those of a
	 * primitive or stream type present here; each is declared by its name as written.
	 */
	private static List scriptParameters(CodeGenerationTracker tracker, StringBuffer declarations)
	{
		List parameters = new ArrayList();
		Binding[] all = tracker.m_function.m_parameters;
		for (int i = 0; i < all.length; i++)
		{
			Type type = all[i].getBindingType().resolveType(tracker.m_typeEnvironment);
			Type element = type instanceof StreamType ? ((StreamType) type).getElementType() : type;
			if (element instanceof IPrimitiveType && tracker.getGenerationState(all[i]) instanceof ExtantGenerationState)
			{
				declarations.append(" (").append(all[i].getName()).append(' ').append(type.prettyPrint()).append(')');
				parameters.add(all[i]);
			}
		}
		return parameters;
	}

	/**
	 * Java / C++ source, as the bytecode form: the script goes to evaluateScript at run time with
	 * the parameters of the function and the lets around it of a primitive or stream type, and the value is cast (and
	 * unboxed) to the implementation type of the result.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper code, CodeGenerationTracker dataFlow, String resultHint, boolean tail)
	{
		String script = m_script.generateCodeBasedOnDataFlow(code, dataFlow, null, false);
		StringBuffer declarations = new StringBuffer();
		StringBuffer values = new StringBuffer();
		List bindings = scriptParameters(dataFlow, declarations);
		bindings.addAll(scriptLets(dataFlow, declarations));
		for (Iterator i = bindings.iterator(); i.hasNext();)
			values.append(values.length() == 0 ? "" : ", ").append(dataFlow.generateConventionally((IBinding) i.next(), code, false));
		String result = dataFlow.resolveType(this).getImplementationName(code);
		String[] primitives = { "int", "long", "double", "float", "boolean", "char", "short", "byte" };
		String[] boxes = { "Integer", "Long", "Double", "Float", "Boolean", "Character", "Short", "Byte" };
		String cast = result;
		for (int i = 0; i < primitives.length; i++)
		{
			if (primitives[i].equals(result))
				cast = "java.lang." + boxes[i];
		}
		String value = code.generateNewLocalVariableName(resultHint);
		code.append(result + " " + value + ";\n");
		code.append("try {\n" + value + " = (" + cast + ") " + EvalInstruction.class.getName() + ".evaluateScript(" + script + ", "
			+ DataFlowCodeGenerationHelper.quote(declarations.toString()) + ", new Object[] { " + values + " });\n"
			+ "} catch (Exception e) {\nthrow new RuntimeException(e);\n}\n");
		return value;
	}

  /**
   * FCG, as the bytecode form: the script goes to evaluateScript at run time with the parameters
   * of the function and the lets around it of a primitive or stream type, and the Object it gives is cast (and unboxed)
   * to the FCG type of the result.
   */
  public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker dataFlow,
                              String resultHint, boolean tail, FcgInstructionList il)
  {
		// evaluateScript declares Exception: Object v; try { v = evaluateScript(...); }
		// catch (Exception e) { throw new RuntimeException(e); }
		FcgVariable value = il.defineVar(null, FcgType.OBJECT, codeGen.generateNewLocalVariableName(resultHint), false);
		il.beginTryBlock();
		m_script.generateCode(codeGen, dataFlow, null, false, il);
		StringBuffer declarations = new StringBuffer();
		List bindings = scriptParameters(dataFlow, declarations);
		bindings.addAll(scriptLets(dataFlow, declarations));
		il.loadLiteral(declarations.toString());
		// a primitive value is boxed by the array initializer
		for (int i = 0; i < bindings.size(); i++)
			dataFlow.generateConventionally((IBinding) bindings.get(i), codeGen, false, il);
		il.loadLiteral(bindings.size());
		il.createArrayExpr(FcgType.OBJECT, true);
		il.invokeClassMethod(codeGen.getClassReferenceType(EvalInstruction.class.getName()), "evaluateScript", FcgType.OBJECT, 3);
		il.storeVarStmt(value);
		String exception = codeGen.generateNewLocalVariableName();
		il.beginCatchBlock(codeGen.getClassReferenceType("java.lang.Exception"), exception);
		il.loadVar(exception);
		il.createObjectExpr(FcgType.RUNTIME_EXCEPTION, 1);
		il.throwObject();
		il.endTryBlock();
		il.loadVar(value);
		FcgType result = dataFlow.resolveType(this).getFCGType(codeGen);
		String[] boxes = { "java.lang.Integer", "java.lang.Long", "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character", "java.lang.Short", "java.lang.Byte" };
		String[] unbox = { "intValue", "longValue", "doubleValue", "floatValue", "booleanValue", "charValue", "shortValue", "byteValue" };
		FcgType[] primitives = { FcgType.INT, FcgType.LONG, FcgType.DOUBLE, FcgType.FLOAT, FcgType.BOOLEAN, FcgType.CHAR, FcgType.SHORT, FcgType.BYTE };
		for (int i = 0; i < primitives.length; i++)
		{
			if (result == primitives[i])
			{
				FcgClassReferenceType box = codeGen.getClassReferenceType(boxes[i]);
				il.convertExpr(FcgType.OBJECT, box);
				return il.invokeInstanceMethod(box, unbox[i], result, 0);
			}
		}
		return il.convertExpr(FcgType.OBJECT, result);
	}

	/**
	 * The compiled code hands the script to evaluateScript at run time, with the parameters of
	 * the function and the lets around it (those of a primitive or stream type: a script can name them, as in the
	 * interpreter), and turns the value (an Object) into the implementation type of m_type.
	 */
	public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
			InstructionHandle handle, InstructionListBuilder il)
	{
		StringBuffer declarations = new StringBuffer();
		List parameters = scriptParameters(tracker, declarations);
		// the lets are computed into registers first, the stack empty
		List lets = scriptLets(tracker, declarations);
		int[] registers = new int[lets.size()];
		for (int i = 0; i < registers.length; i++)
			registers[i] = tracker.generateConventionally((IBinding) lets.get(i), helper, il);
		m_script.generateCode(helper, tracker, null, null, il);
		il.appendConstant(declarations.toString());
		il.appendConstant(parameters.size() + lets.size());
		il.appendNewArray(org.apache.bcel.generic.Type.OBJECT);
		for (int i = 0; i < parameters.size(); i++)
		{
			ExtantGenerationState state = (ExtantGenerationState) tracker.getGenerationState((Binding) parameters.get(i));
			il.appendDUP();
			il.appendConstant(i);
			il.appendLoad(state.getBCELType(), state.getRegister());
			il.appendBox(state.getBCELType());
			il.appendAAStore();
		}
		for (int i = 0; i < registers.length; i++)
		{
			org.apache.bcel.generic.Type type = ((IBinding) lets.get(i)).getBindingType().resolveType(tracker.m_typeEnvironment).getImplementationType(helper);
			il.appendDUP();
			il.appendConstant(parameters.size() + i);
			il.appendLoad(type, registers[i]);
			il.appendBox(type);
			il.appendAAStore();
		}
		il.appendInvokeStatic(EvalInstruction.class.getName(), "evaluateScript", org.apache.bcel.generic.Type.OBJECT,
			new org.apache.bcel.generic.Type[] { new ArrayType(org.apache.bcel.generic.Type.CHAR, 1),
				org.apache.bcel.generic.Type.STRING, new ArrayType(org.apache.bcel.generic.Type.OBJECT, 1) });
		il.appendUnbox(tracker.resolveType(this).getImplementationType(helper));
	}

	/**
	 * Run time of compiled code: parses the script as the body of a function of a program of its
	 * own, with the parameters declared (e.g. " (n int) (s char[])") and bound to the values,
	 * type checks, reduces and interprets it; a stream value comes back as the plain Java value of
	 * its type (e.g. char[]).
	 */
	public static Object evaluateScript(char[] script, String parameters, Object[] values) throws Exception
	{
		Program program = new Parser(new ClassLoaderSourceResolver(),
			new ParserSource(new StringReader("(define (script" + parameters + ") " + new String(script) + ")"))).parseProgram();
		program.typeCheck();
		program.reduce();
		Function function = program.getFunction("script");
		Environment environment = new Environment();
		for (int i = 0; i < values.length; i++)
		{
			Type type = function.m_parameters[i].getBindingType().resolveType(function.getTypeEnvironment());
			environment.bind(function.m_parameters[i], values[i] instanceof char[] ? new StringStream(new String((char[]) values[i]))
				: type.createStream(values[i]));
		}
		Object value = function.getBody().evaluate(environment, function, null, true);
		Type type = function.getBody().getType(function.getTypeEnvironment(), function.getBindingEnvironment())
			.resolveType(function.getTypeEnvironment());
		return value instanceof IConvertible ? ((IConvertible) value).convert(type) : value;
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

	public void setTypeParameter(int index, Type type)
	{
		if (index == 0)
			m_type = type;
	}

	public int getTypeParameterCount()
	{
		return 1;
	}

	public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor debugger, boolean finalTailCall)
	{
		if (null != debugger) debugger.enter(this, environment, currentFunction);
		ClassLoaderSourceResolver csr = new ClassLoaderSourceResolver();
		// The script is any char stream: a literal (StringStream) or built text (CharArrayWriterStream).
		IStream script = (IStream) m_script.evaluate(environment, currentFunction, debugger, false);
		Parser parser = new Parser(csr, new ParserSource(new StringReader(new String(script.toCharArray()))));
		Instruction resultExpression;
		try {
			// Parsed against the current function's module, then evaluated in the caller's
			// environment and function. Any parse exception is logged and turned into an Error.
			resultExpression = parser.parseExpression(currentFunction.getTypeEnvironment().getModule());
			if (m_names != null && !m_names.isEmpty()) resultExpression = resultExpression.assignNewNames(m_names);
		} catch (Exception pe) {
			s_logger.error("error parsing script : "+m_script,pe);
			throw new Error();
		}
		// A script naming bindings of this place was left unchecked by the parser: it is checked here,
		// where those bindings are known.
		if (resultExpression.getCachedType() == null) {
			try {
				resultExpression.typeCheck(currentFunction.getTypeEnvironment(), new BindingEnvironment(evaluateBindingEnvironment(currentFunction)), new LinkedList());
			} catch (TypeCheckException e) {
				throw Debugger.terminate(debugger, this, environment, currentFunction, e.getMessage());
			}
		}
		return Debugger.leave(debugger, this, environment, currentFunction,
			resultExpression.evaluate(environment,currentFunction, debugger, false));
	}

	public String innerToString()
    {
    	return "eval " + m_type.prettyPrint();
    }
}
