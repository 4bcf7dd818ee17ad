package com.ibm.xylem.parser;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Program;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads the text form the pretty printer writes. A program is a sequence of module-level forms
 * ("(module name)", "(import name)", "(define-datatype ...)", "(define (f params) body)"); an
 * expression is a literal, an identifier, a registered form "(name ...)" or a call
 * "(function args ...)" (a name the program defines as a function, or that is not registered). Forms, type forms, type names and module-level forms
 * are looked up by name in tables that other packages extend with the register methods.
 */
public class Parser
{
	private static final Pattern s_number = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?[fdl]?");

	protected ISourceResolver m_resolver;
	protected ParserSource m_source;
	protected ParserSource m_currentSource;
	protected Module m_module;

	protected Map m_forms = new HashMap();
	protected Map m_typeForms = new HashMap();
	protected Map m_namedTypes = new HashMap();
	protected Map m_definitions = new HashMap();
	protected Map m_typeVariables = new HashMap();
	protected Set m_readSources = new HashSet();
	protected Set m_definedFunctions = new HashSet();

	public Parser(ISourceResolver resolver, ParserSource source)
	{
		m_resolver = resolver;
		m_source = source;
		CoreTypes.register(this);
		CoreForms.register(this);
		CoreDefinitions.register(this);
	}

	// ------------------------------------------------------------------
	// Registration

	public void registerForm(String name, IFormHandler handler)
	{
		m_forms.put(name, handler);
	}

	public void registerTypeForm(String name, ITypeHandler handler)
	{
		m_typeForms.put(name, handler);
	}

	public void registerType(String name, Type type)
	{
		m_namedTypes.put(name, type);
	}

	public void registerDefinition(String name, IDefinitionHandler handler)
	{
		m_definitions.put(name, handler);
	}

	// ------------------------------------------------------------------
	// Entry points

	/**
	 * Reads the whole source, and the sources it imports, into a new program.
	 */
	public Program parseProgram() throws ParserException
	{
		Program program = new Program();
		parseInto(program, m_source);
		return program;
	}

	/**
	 * Reads the one expression of the source (as EvalInstruction does with its script). Calls are
	 * resolved against the given module; the expression is type checked there when it names no
	 * variable of the place where it is evaluated.
	 */
	public Instruction parseExpression(Module module) throws ParserException
	{
		m_module = module;
		m_currentSource = m_source;
		m_typeVariables.clear();
		SExpressionReader reader = openReader(m_source);
		try
		{
			SExpression e = reader.read();
			if (e == null)
				throw new ParserException("no expression in the text", m_source.getName(), 1, 0);
			Instruction result = parseInstruction(e);
			SExpression extra = reader.read();
			if (extra != null)
				throw error(extra, "only one expression is expected, found more: " + extra);
			// A closed expression is type checked against the module, so that its operations know
			// their operand types when it is evaluated; one that names bindings of the place where
			// it is evaluated stays unchecked.
			if (module != null)
			{
				try
				{
					result.typeCheck(new TypeEnvironment(module), new BindingEnvironment(), new LinkedList());
				}
				catch (TypeCheckException ex)
				{
					// left to the evaluation
				}
			}
			return result;
		}
		catch (IOException ex)
		{
			throw new ParserException("cannot read: " + ex, m_source.getName(), 0, 0);
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Reads every module-level form of source into module.
	 */
	public void parseInto(Module module, ParserSource source) throws ParserException
	{
		m_readSources.add(source.getName());
		ParserSource outer = m_currentSource;
		m_currentSource = source;
		m_module = module;
		SExpressionReader reader = openReader(source);
		try
		{
			// The whole text is read first, so that every function it defines is known, and
			// called rather than taken for a registered form of the same name, from the start.
			List forms = new ArrayList();
			SExpression e;
			while ((e = reader.read()) != null)
			{
				forms.add(e);
				if ("define".equals(e.getHead()) && e.size() > 1 && e.get(1).getHead() != null)
					m_definedFunctions.add(e.get(1).getHead());
			}
			for (int i = 0; i < forms.size(); i++)
			{
				e = (SExpression) forms.get(i);
				String head = e.getHead();
				IDefinitionHandler handler = head == null ? null : (IDefinitionHandler) m_definitions.get(head);
				if (handler == null)
					throw error(e, "a module-level form (" + m_definitions.keySet() + ") is expected, found " + brief(e));
				m_typeVariables.clear();
				handler.define(this, e, module);
			}
		}
		catch (IOException ex)
		{
			throw new ParserException("cannot read: " + ex, source.getName(), 0, 0);
		}
		finally
		{
			m_currentSource = outer;
			reader.close();
		}
	}

	/**
	 * Reads the source an import names into module, once per source.
	 */
	public void importSource(String name, Module module, SExpression where) throws ParserException
	{
		ParserSource source;
		try
		{
			source = m_resolver.resolve(m_currentSource, name);
		}
		catch (IOException ex)
		{
			throw error(where, "cannot import " + name + ": " + ex.getMessage());
		}
		if (!m_readSources.contains(source.getName()))
			parseInto(module, source);
	}

	protected SExpressionReader openReader(ParserSource source) throws ParserException
	{
		try
		{
			return new SExpressionReader(source.getReader(), source.getName());
		}
		catch (IOException ex)
		{
			throw new ParserException("cannot open: " + ex, source.getName(), 0, 0);
		}
	}

	// ------------------------------------------------------------------
	// Expressions

	public Instruction parseInstruction(SExpression e) throws ParserException
	{
		Instruction result;
		switch (e.getKind())
		{
			case SExpression.STRING:
				result = StreamInstruction.charStreamLiteral(e.getText());
				break;
			case SExpression.CHAR:
				result = LiteralInstruction.charLiteral(e.getText().charAt(0));
				break;
			case SExpression.JAVA_NEW:
				result = parseJavaNew(e);
				break;
			case SExpression.SYMBOL:
				result = parseSymbol(e);
				break;
			default:
				result = parseForm(e);
		}
		if (result != null && result.m_sourceFilename == null)
		{
			result.m_sourceFilename = e.getSourceName();
			result.m_sourceLineNumber = e.getLine();
		}
		return result;
	}

	protected Instruction parseForm(SExpression e) throws ParserException
	{
		if (e.size() == 0)
			throw error(e, "empty form ()");
		if (e.getStreamSuffixes() > 0)
			throw error(e, "'[]' follows a type, not an expression");
		SExpression first = e.get(0);
		// ((T) 0) is the printed form of a literal of type T without a value.
		if (first.isList())
		{
			if (e.size() != 2 || first.size() != 1 || !e.get(1).isSymbol("0"))
				throw error(e, "a form must start with a name, found " + brief(e));
			return new LiteralInstruction(parseType(first.get(0)), null);
		}
		if (!first.isSymbol())
			throw error(e, "a form must start with a name, found " + brief(e));
		String head = first.getText();
		// A function of the program wins over a registered form of the same name.
		boolean function = m_definedFunctions.contains(head) || (m_module != null && m_module.getFunction(head) != null);
		IFormHandler handler = function ? null : lookupForm(head);
		if (handler != null)
			return handler.build(this, e);
		return new FunctionCallInstruction(head, parseInstructions(e, 1));
	}

	protected IFormHandler lookupForm(String head)
	{
		IFormHandler handler = (IFormHandler) m_forms.get(head);
		int at = head.indexOf('@');
		if (handler == null && at > 0)
			handler = (IFormHandler) m_forms.get(head.substring(0, at));
		return handler;
	}

	protected Instruction parseSymbol(SExpression e) throws ParserException
	{
		String text = e.getText();
		if (text.equals("true"))
			return LiteralInstruction.booleanTrueLiteral();
		if (text.equals("false"))
			return LiteralInstruction.booleanFalseLiteral();
		if (text.equals("unit"))
			return LiteralInstruction.unitLiteral();
		if (text.equals("Double.NaN"))
			return LiteralInstruction.doubleLiteral(Double.NaN);
		if (text.equals("Double.POSITIVE_INFINITY"))
			return LiteralInstruction.doubleLiteral(Double.POSITIVE_INFINITY);
		if (text.equals("Double.NEGATIVE_INFINITY"))
			return LiteralInstruction.doubleLiteral(Double.NEGATIVE_INFINITY);
		if (text.equals("Float.NaN"))
			return LiteralInstruction.floatLiteral(Float.NaN);
		if (text.equals("Float.POSITIVE_INFINITY"))
			return LiteralInstruction.floatLiteral(Float.POSITIVE_INFINITY);
		if (text.equals("Float.NEGATIVE_INFINITY"))
			return LiteralInstruction.floatLiteral(Float.NEGATIVE_INFINITY);
		if (s_number.matcher(text).matches())
		{
			try
			{
				return LiteralInstruction.numberLiteral(text);
			}
			catch (NumberFormatException ex)
			{
				throw error(e, "number out of range: " + text + " (a long takes the suffix l)");
			}
		}
		if (text.startsWith("'") || text.indexOf('(') >= 0)
			throw error(e, "not an expression: " + text);
		return new IdentifierInstruction(text);
	}

	protected Instruction parseJavaNew(SExpression e) throws ParserException
	{
		if (e.size() == 1 && e.get(0).getKind() == SExpression.STRING)
		{
			try
			{
				if (e.getText().equals("java.math.BigDecimal"))
					return LiteralInstruction.decimalLiteral(new BigDecimal(e.get(0).getText()));
			}
			catch (NumberFormatException ex)
			{
				throw error(e, "not a decimal number: " + e.get(0).getText());
			}
		}
		throw error(e, "only new java.math.BigDecimal(\"digits\") is a literal, found " + e);
	}

	/**
	 * Parses the elements of list from index from on as expressions.
	 */
	public Instruction[] parseInstructions(SExpression list, int from) throws ParserException
	{
		Instruction[] result = new Instruction[Math.max(0, list.size() - from)];
		for (int i = 0; i < result.length; i++)
			result[i] = parseInstruction(list.get(from + i));
		return result;
	}

	// ------------------------------------------------------------------
	// Types

	public Type parseType(SExpression e) throws ParserException
	{
		Type type;
		int suffixes = e.getStreamSuffixes();
		if (e.isSymbol())
		{
			String text = e.getText();
			while (text.endsWith("[]"))
			{
				text = text.substring(0, text.length() - 2);
				suffixes++;
			}
			if (text.length() == 0)
				throw error(e, "a type is missing before []");
			if (text.startsWith("'"))
				type = typeVariable(text);
			else if (text.equals("?"))
				type = new TypeVariable();
			else if (m_namedTypes.containsKey(text))
				type = (Type) m_namedTypes.get(text);
			else if (isName(text))
				type = new NamedType(text);
			else
				throw error(e, "not a type: " + text);
		}
		else if (e.isList() && e.size() > 0 && e.get(0).isSymbol())
		{
			String head = e.get(0).getText();
			ITypeHandler handler = (ITypeHandler) m_typeForms.get(head);
			if (handler != null)
			{
				type = handler.build(this, e);
			}
			else if (isName(head))
			{
				// (module.Name T ...) is a data type with type parameters.
				Type[] parameters = new Type[e.size() - 1];
				for (int i = 0; i < parameters.length; i++)
					parameters[i] = parseType(e.get(i + 1));
				int dot = head.lastIndexOf('.');
				String module = dot > 0 ? head.substring(0, dot) : null;
				type = new NamedType(head.substring(dot + 1), module, parameters.length == 0 ? null : parameters);
			}
			else
				throw error(e, "not a type: " + brief(e));
		}
		else
		{
			throw error(e, "not a type: " + brief(e));
		}
		for (int i = 0; i < suffixes; i++)
			type = type.getStreamType();
		return type;
	}

	/**
	 * The type variable a name such as 't12 stands for within the current module-level form.
	 */
	public TypeVariable typeVariable(String name)
	{
		TypeVariable v = (TypeVariable) m_typeVariables.get(name);
		if (v == null)
		{
			v = new WrittenTypeVariable(name);
			m_typeVariables.put(name, v);
		}
		return v;
	}

	/**
	 * The type written after '@' in the form name, as in "foreach@int[]" or
	 * "test-stream@(lazy-stream char)", or null when the name has none.
	 */
	public Type parseFormAnnotation(SExpression form) throws ParserException
	{
		SExpression head = form.get(0);
		String text = head.getText();
		int at = text.indexOf('@');
		if (at < 0)
			return null;
		if (head.getAnnotation() != null)
			return parseType(head.getAnnotation());
		String typeText = text.substring(at + 1);
		try
		{
			SExpressionReader reader = new SExpressionReader(new StringReader(typeText), head.getSourceName());
			reader.m_line = head.getLine();
			reader.m_column = head.getColumn() + at;
			SExpression typeExpression = reader.read();
			if (typeExpression == null || reader.read() != null)
				throw error(head, "one type is expected after '@' in " + text);
			return parseType(typeExpression);
		}
		catch (IOException ex)
		{
			throw error(head, ex.toString());
		}
	}

	// ------------------------------------------------------------------
	// Helpers for form handlers

	/**
	 * The text of a symbol, e.g. a variable, field or constructor name.
	 */
	public String parseName(SExpression e) throws ParserException
	{
		if (!e.isSymbol() || !isName(e.getText()))
			throw error(e, "a name is expected, found " + brief(e));
		return e.getText();
	}

	public int parseInt(SExpression e) throws ParserException
	{
		try
		{
			if (e.isSymbol())
				return Integer.parseInt(e.getText());
		}
		catch (NumberFormatException ex)
		{
			// reported below
		}
		throw error(e, "an integer is expected, found " + brief(e));
	}

	/**
	 * Checks that form has between min and max operands after its name (max -1: no limit).
	 */
	public void checkOperands(SExpression form, int min, int max) throws ParserException
	{
		int n = form.size() - 1;
		if (n < min || (max >= 0 && n > max))
		{
			String expected = min == max ? String.valueOf(min) : (max < 0 ? "at least " + min : min + " to " + max);
			throw error(form, "(" + form.getHead() + " ...) takes " + expected + " operands, found " + n);
		}
	}

	public ParserException error(SExpression where, String message)
	{
		return new ParserException(message, where);
	}

	public Module getModule()
	{
		return m_module;
	}

	static String brief(SExpression e)
	{
		String s = e.toString();
		return s.length() > 60 ? s.substring(0, 57) + "..." : s;
	}

	static boolean isName(String text)
	{
		if (text.length() == 0 || text.startsWith("'"))
			return false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '(' || c == ')' || c == '"' || c == '@' || c == '[' || c == ']')
				return false;
		}
		return !s_number.matcher(text).matches();
	}

	/**
	 * "lib" gives "lib.xylem"; a name with an extension is kept.
	 */
	public static String addExtension(String name)
	{
		int slash = name.lastIndexOf('/');
		return name.indexOf('.', slash + 1) > 0 ? name : name + ".xylem";
	}
}
