/*
 * Registers the parser handlers that turn each instruction form, a list whose head names the form,
 * into the matching instruction object. register runs four groups in turn: binding forms, stream
 * forms, operators and the remaining primitives. The builders unary, binary and named cover forms
 * whose operands are only parsed instructions and a leading name. clauses reads repeated (when
 * ...), (case ...) or (state ...) clauses that may end in one otherwise clause. Handlers read
 * their subforms through the parser's parseInstruction, parseName, parseType and parseInt, and
 * report errors through p.error.
 */
package com.ibm.xylem.parser;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.instructions.AndInstruction;
import com.ibm.xylem.instructions.ApplyInstruction;
import com.ibm.xylem.instructions.AssertTypeInstruction;
import com.ibm.xylem.instructions.AutomatonInstruction;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.ChooseInstruction;
import com.ibm.xylem.instructions.ConstructorInstantiationInstruction;
import com.ibm.xylem.instructions.DebugInstruction;
import com.ibm.xylem.instructions.DeepEqualityInstruction;
import com.ibm.xylem.instructions.DelayInstruction;
import com.ibm.xylem.instructions.EvalInstruction;
import com.ibm.xylem.instructions.ForEachInstruction;
import com.ibm.xylem.instructions.ForceInstruction;
import com.ibm.xylem.instructions.GetNonNullValueInstruction;
import com.ibm.xylem.instructions.HexEscapeInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.JavaArrayLookupInstruction;
import com.ibm.xylem.instructions.JavaDowncastInstruction;
import com.ibm.xylem.instructions.LazyStreamElementInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.LocalizeMessageInstruction;
import com.ibm.xylem.instructions.LoopInstruction;
import com.ibm.xylem.instructions.Match2Instruction;
import com.ibm.xylem.instructions.MatchInstruction;
import com.ibm.xylem.instructions.NewJavaObjectInstruction;
import com.ibm.xylem.instructions.NonNullValueInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.NumericalComparisonInstruction;
import com.ibm.xylem.instructions.PrimitiveArithmeticInstruction;
import com.ibm.xylem.instructions.PrimitiveEqualityInstruction;
import com.ibm.xylem.instructions.PrimitiveToStringInstruction;
import com.ibm.xylem.instructions.ProcessStreamInstruction;
import com.ibm.xylem.instructions.RangeInstruction;
import com.ibm.xylem.instructions.ReadFieldInstruction;
import com.ibm.xylem.instructions.ReadJavaFieldInstruction;
import com.ibm.xylem.instructions.StreamElementInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.StreamRepeatInstruction;
import com.ibm.xylem.instructions.StreamRepeatStreamInstruction;
import com.ibm.xylem.instructions.SubstreamAfterInstruction;
import com.ibm.xylem.instructions.SubstreamBeforeInstruction;
import com.ibm.xylem.instructions.SubstreamInstruction;
import com.ibm.xylem.instructions.TagInstruction;
import com.ibm.xylem.instructions.TagStreamInstruction;
import com.ibm.xylem.instructions.TestStreamInstruction;
import com.ibm.xylem.instructions.TryCatchInstruction;
import com.ibm.xylem.instructions.TupleInstruction;
import com.ibm.xylem.instructions.TupleMatchInstruction;
import com.ibm.xylem.instructions.UnionInjectInstruction;
import com.ibm.xylem.instructions.UntagInstruction;
import com.ibm.xylem.instructions.UntagStreamInstruction;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.PrimitiveNumericalType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * The forms of the framework's own instructions, each read back as its toString(PrettyPrinter,
 * int) or innerToString writes it.
 */
final class CoreForms
{
	private CoreForms()
	{
	}

	/**
	 * Builds a one-operand instruction.
	 */
	interface Unary
	{
		Instruction make(Instruction operand);
	}

	/**
	 * Builds a two-operand instruction.
	 */
	interface Binary
	{
		Instruction make(Instruction operand1, Instruction operand2);
	}

	/**
	 * Builds an instruction from a name and an operand.
	 */
	interface Named
	{
		Instruction make(String name, Instruction operand);
	}

	/**
	 * Reads one clause of a form.
	 */
	interface Clause
	{
		void read(SExpression clause) throws ParserException;
	}

	/**
	 * The handler is created once here, and the maker runs on each parse of the form, so each
	 * occurrence builds a new instruction from its single operand at index 1.
	 */
	static void unary(Parser parser, String name, Unary maker)
	{
		parser.registerForm(name, (p, form) -> {
			p.checkOperands(form, 1, 1);
			return maker.make(p.parseInstruction(form.get(1)));
		});
	}

	/**
	 * Index 0 is the head, so the operands sit at indexes 1 and 2; both are parsed, first operand
	 * first, before maker runs.
	 */
	static void binary(Parser parser, String name, Binary maker)
	{
		parser.registerForm(name, (p, form) -> {
			p.checkOperands(form, 2, 2);
			return maker.make(p.parseInstruction(form.get(1)), p.parseInstruction(form.get(2)));
		});
	}

	/**
	 * (name-of-form name operand)
	 */
	static void named(Parser parser, String formName, Named maker)
	{
		// The operand at index 1 is read as a plain name, not parsed as an instruction, e.g. (tag
		// foo s) gives the name foo and the parsed s.
		parser.registerForm(formName, (p, form) -> {
			p.checkOperands(form, 2, 2);
			return maker.make(p.parseName(form.get(1)), p.parseInstruction(form.get(2)));
		});
	}

	/**
	 * Reads the clauses of the form from index first on, in order: each (head ...) of caseSize
	 * items goes to caseClause, and a last (otherwise ...) of otherwiseSize items is returned
	 * (null when there is none). Any other clause is an error: expected, found clause.
	 */
	static SExpression clauses(Parser p, SExpression form, int first, String head, int caseSize, int otherwiseSize,
			String expected, Clause caseClause) throws ParserException
	{
		// An otherwise clause is taken only at the last index: (choose (when a b) (otherwise c)
		// (when d e)) fails at the otherwise, since it is not last and its head is not when.
		for (int i = first; i < form.size(); i++)
		{
			SExpression c = form.get(i);
			// Sizes count the head, so otherwiseSize 2 means (otherwise handler), and the 4 used
			// by automaton means (otherwise state element handler).
			if ("otherwise".equals(c.getHead()) && c.size() == otherwiseSize && i == form.size() - 1)
				return c;
			if (!head.equals(c.getHead()) || c.size() != caseSize)
				throw p.error(c, expected + ", found " + Parser.brief(c));
			// caseClause runs in clause order, so the lists callers fill through it keep source
			// order.
			caseClause.read(c);
		}
		// Reaching here means no otherwise clause was found, either because every clause was a
		// case or because no clauses follow index first; callers decide whether zero cases is
		// allowed.
		return null;
	}

	static void register(Parser parser)
	{
		registerBindingForms(parser);
		registerStreamForms(parser);
		registerOperators(parser);
		registerPrimops(parser);
	}

	// ------------------------------------------------------------------
	// let, let*, choose, match, match2, loop, try, tuple-match

	static void registerBindingForms(Parser parser)
	{
		// (let name value body)
		parser.registerForm("let", (p, form) -> {
			p.checkOperands(form, 3, 3);
			// (let x 1 (+ x x)) yields one LetInstruction, with the name, value and body parsed in
			// source order.
			return new LetInstruction(p.parseName(form.get(1)), p.parseInstruction(form.get(2)), p.parseInstruction(form.get(3)));
		});
		// (let* ((name value) ...) body): the bindings nest, the first outermost.
		parser.registerForm("let*", (p, form) -> {
			p.checkOperands(form, 2, 2);
			SExpression bindings = form.get(1);
			// A missing or empty binding list is rejected, so let* always yields at least one
			// LetInstruction.
			if (!bindings.isList() || bindings.size() == 0)
				throw p.error(form, "(let* ((name value) ...) body) expected");
			// The body is parsed before the bindings, so an error in the body is reported before
			// any error in a binding.
			Instruction body = p.parseInstruction(form.get(2));
			Object[] names = new Object[bindings.size()];
			Instruction[] values = new Instruction[bindings.size()];
			for (int i = 0; i < names.length; i++)
			{
				SExpression b = pair(p, bindings.get(i), "(name value)");
				names[i] = p.parseName(b.get(0));
				values[i] = p.parseInstruction(b.get(1));
			}
			// Wrapping from the last binding outward leaves the first binding outermost: bindings
			// ((a 1) (b a)) with body b give (let a 1 (let b a b)), so each value can see the
			// names bound before it.
			for (int i = names.length - 1; i >= 0; i--)
				body = new LetInstruction(names[i], values[i], body);
			return body;
		});
		// (choose (when test handler) ... (otherwise handler))
		parser.registerForm("choose", (p, form) -> {
			List cases = new ArrayList();
			// The lambda appends each when clause as a Case; the otherwise handler is parsed only
			// after all the when clauses.
			SExpression last = clauses(p, form, 1, "when", 3, 2, "(when test handler) or a last (otherwise handler) expected in choose",
					c -> cases.add(new ChooseInstruction.Case(p.parseInstruction(c.get(1)), p.parseInstruction(c.get(2)))));
			Instruction otherwise = last == null ? null : p.parseInstruction(last.get(1));
			// An otherwise clause alone does not count: (choose (otherwise x)) passes clauses with
			// no cases and is rejected here.
			if (cases.isEmpty())
				throw p.error(form, "choose needs at least one (when test handler)");
			// Without an otherwise clause, null is passed as the otherwise instruction.
			return new ChooseInstruction((ChooseInstruction.Case[]) cases.toArray(new ChooseInstruction.Case[cases.size()]), otherwise);
		});
		// (match value (case literal handler) ... (case (Constructor field ...) handler) ... (otherwise handler))
		parser.registerForm("match", (p, form) -> {
			p.checkOperands(form, 2, -1);
			Instruction value = p.parseInstruction(form.get(1));
			List matches = new ArrayList();
			SExpression last = clauses(p, form, 2, "case", 3, 2, "(case pattern handler) or a last (otherwise handler) expected in match", c -> {
				SExpression pattern = c.get(1);
				Instruction handler = p.parseInstruction(c.get(2));
				// A list pattern whose head is neither false nor java-null is a deconstruction:
				// its head names the constructor and the other items are field names, so (Cons h
				// t) gives the fields h and t; null fills the first argument.
				if (isConstructorPattern(pattern))
				{
					Object[] fields = new Object[pattern.size() - 1];
					for (int k = 0; k < fields.length; k++)
						fields[k] = p.parseName(pattern.get(k + 1));
					matches.add(new MatchInstruction.DeconstructionMatch(null, p.parseName(pattern.get(0)), fields, handler));
				}
				else
				{
					// Any other pattern must parse to a LiteralInstruction, so anything that
					// parses to some other instruction is rejected.
					Instruction literal = p.parseInstruction(pattern);
					if (!(literal instanceof LiteralInstruction))
						throw p.error(pattern, "a literal or (Constructor field ...) expected as a match pattern, found " + Parser.brief(pattern));
					matches.add(new MatchInstruction.LiteralMatch((LiteralInstruction) literal, handler));
				}
			});
			Instruction otherwise = last == null ? null : p.parseInstruction(last.get(1));
			// Unlike match2, match needs at least one case clause.
			if (matches.isEmpty())
				throw p.error(form, "match needs at least one (case pattern handler)");
			return new MatchInstruction(value, matches, otherwise);
		});
		// (match2 value (case pattern-expression handler) ... (otherwise handler))
		parser.registerForm("match2", (p, form) -> {
			// Patterns here are parsed as any instruction, without a literal check, and no case is
			// required, so (match2 v (otherwise h)) yields an empty match list.
			p.checkOperands(form, 2, -1);
			Instruction value = p.parseInstruction(form.get(1));
			List matches = new ArrayList();
			SExpression last = clauses(p, form, 2, "case", 3, 2, "(case pattern handler) or a last (otherwise handler) expected in match2",
					c -> matches.add(new Match2Instruction.Match(p.parseInstruction(c.get(1)), p.parseInstruction(c.get(2)))));
			Instruction otherwise = last == null ? null : p.parseInstruction(last.get(1));
			return new Match2Instruction(value, matches, otherwise);
		});
		// (loop name ((parameter initial-value) ...) body); (apply name args ...) in the body loops.
		parser.registerForm("loop", (p, form) -> {
			// The form carries no types, so each parameter gets a new TypeVariable; initial values
			// are parsed in order, before the body.
			p.checkOperands(form, 3, 3);
			String name = p.parseName(form.get(1));
			SExpression parameters = form.get(2);
			// An empty list () still passes this test, giving a loop with no parameters.
			if (!parameters.isList())
				throw p.error(parameters, "(loop name ((parameter initial-value) ...) body) expected");
			Binding[] bindings = new Binding[parameters.size()];
			Instruction[] initialValues = new Instruction[parameters.size()];
			for (int i = 0; i < bindings.length; i++)
			{
				SExpression b = pair(p, parameters.get(i), "(parameter initial-value)");
				bindings[i] = new Binding(p.parseName(b.get(0)), new TypeVariable());
				initialValues[i] = p.parseInstruction(b.get(1));
			}
			return new LoopInstruction(name, p.parseInstruction(form.get(3)), bindings, initialValues, true);
		});
		// (try body handler)
		binary(parser, "try", (body, handler) -> new TryCatchInstruction(body, handler));
		// (tuple-match tuple name ... body)
		parser.registerForm("tuple-match", (p, form) -> {
			// Index 1 is the tuple and the last item the body, so every item between them is a
			// name: (tuple-match t a b body) has size 5 and gives 5 - 3 = 2 names, a and b.
			p.checkOperands(form, 2, -1);
			Object[] names = new Object[form.size() - 3];
			for (int i = 0; i < names.length; i++)
				names[i] = p.parseName(form.get(i + 2));
			return new TupleMatchInstruction(p.parseInstruction(form.get(1)), names, p.parseInstruction(form.get(form.size() - 1)));
		});
	}

	/**
	 * (Constructor field ...) as opposed to a literal written as a list, (false) or (java-null T).
	 */
	static boolean isConstructorPattern(SExpression pattern)
	{
		// A pattern without a head is never a constructor pattern; the two heads excluded are the
		// literal forms registered at the end of this class.
		String head = pattern.getHead();
		return head != null && !head.equals("false") && !head.equals("java-null");
	}

	static SExpression pair(Parser p, SExpression e, String expected) throws ParserException
	{
		// The size counts both items, so (x) and (x 1 2) both fail; the expression is returned
		// unchanged so callers can check and use it in one step.
		if (!e.isList() || e.size() != 2)
			throw p.error(e, expected + " expected, found " + Parser.brief(e));
		return e;
	}

	// ------------------------------------------------------------------
	// Streams

	static void registerStreamForms(Parser parser)
	{
		// (stream element-type element ...)
		parser.registerForm("stream", (p, form) -> {
			p.checkOperands(form, 1, -1);
			// The element type at index 1 is required and elements start at index 2, so (stream
			// char) is an empty stream of char.
			Type elementType = p.parseType(form.get(1));
			if (elementType instanceof StreamType)
				throw p.error(form.get(1), "the element type of a stream cannot be a stream: " + elementType.prettyPrint());
			return new StreamInstruction(elementType, p.parseInstructions(form, 2));
		});
		// (foreach[@collection-type] name source body), (foreach-c[@collection-type] name source index body)
		parser.registerForm("foreach", (p, form) -> {
			p.checkOperands(form, 3, 3);
			// The collection type comes from the annotation after '@' in the head and is read
			// before the operands; with none, the constructor without a type argument is used.
			ICollectionType type = collectionType(p, form);
			Object name = p.parseName(form.get(1));
			Instruction source = p.parseInstruction(form.get(2));
			Instruction body = p.parseInstruction(form.get(3));
			return type == null ? new ForEachInstruction(source, name, body) : new ForEachInstruction(source, name, body, type);
		});
		parser.registerForm("foreach-c", (p, form) -> {
			p.checkOperands(form, 4, 4);
			ICollectionType type = collectionType(p, form);
			Object name = p.parseName(form.get(1));
			Instruction source = p.parseInstruction(form.get(2));
			// foreach-c adds an index name at index 3, which moves the body to index 4.
			Object index = p.parseName(form.get(3));
			Instruction body = p.parseInstruction(form.get(4));
			return type == null ? new ForEachInstruction(source, name, index, body) : new ForEachInstruction(source, name, index, body, type);
		});
		// (test-stream[@collection-type] source hint element-name hint-name body)
		parser.registerForm("test-stream", (p, form) -> {
			p.checkOperands(form, 5, 5);
			ICollectionType type = collectionType(p, form);
			Instruction source = p.parseInstruction(form.get(1));
			Instruction hint = p.parseInstruction(form.get(2));
			Object element = p.parseName(form.get(3));
			Object hintName = p.parseName(form.get(4));
			Instruction body = p.parseInstruction(form.get(5));
			// Without a written type the element type is left to type checking (the reduced form).
			if (type == null)
				type = new TypeVariable().getStreamType();
			// When no type was annotated, a stream type over a new TypeVariable is used, so
			// TestStreamInstruction always receives a type.
			return new TestStreamInstruction(source, hint, element, hintName, body, type);
		});
		// (process-stream[-i][@state-type] source hint element-name hint-name body)
		IFormHandler processStream = (p, form) -> {
			p.checkOperands(form, 5, 5);
			// One handler serves both heads; startsWith tests the prefix, so an annotation after
			// the head does not change wrap, which is true only for process-stream-i.
			boolean wrap = form.getHead().startsWith("process-stream-i");
			// Here the annotation is a state type, not a collection type, and it is passed as null
			// when absent.
			Type stateType = p.parseFormAnnotation(form);
			// The operands go in form order: source, hint, element name, hint name and body, with
			// both names read by parseName.
			ProcessStreamInstruction result = new ProcessStreamInstruction(wrap, p.parseInstruction(form.get(1)), p.parseInstruction(form.get(2)),
					p.parseName(form.get(3)), p.parseName(form.get(4)), p.parseInstruction(form.get(5)), stateType);
			// The element type is left to type checking.
			result.getElementBinding().setType(new TypeVariable());
			return result;
		};
		parser.registerForm("process-stream", processStream);
		parser.registerForm("process-stream-i", processStream);
		// (substream source start [length]) counts from 0, (substream-1 ...) from 1.
		IFormHandler substream = (p, form) -> {
			p.checkOperands(form, 2, 3);
			// The length operand is optional and passed as null when absent; the flag is true only
			// for the head substream.
			return new SubstreamInstruction(p.parseInstruction(form.get(1)), p.parseInstruction(form.get(2)),
					form.size() > 3 ? p.parseInstruction(form.get(3)) : null, form.getHead().equals("substream"));
		};
		parser.registerForm("substream", substream);
		parser.registerForm("substream-1", substream);
		// (automaton[-i][@collection-type] source initial-state state-type (state n pattern handler next-state) ...
		//  (otherwise state-name element-name handler))
		parser.registerForm("automaton", CoreForms::automaton);
		// Both heads share one method, which tells them apart by the head's prefix.
		parser.registerForm("automaton-i", CoreForms::automaton);
		// Each of these binary forms passes its two parsed operands to the constructor in form
		// order.
		binary(parser, "stream-element", (s, i) -> new StreamElementInstruction(s, i));
		binary(parser, "lazy-stream-element", (s, i) -> new LazyStreamElementInstruction(s, i));
		binary(parser, "stream-repeat", (a, b) -> new StreamRepeatInstruction(a, b));
		binary(parser, "stream-repeat-stream", (a, b) -> new StreamRepeatStreamInstruction(a, b));
		binary(parser, "substream-after", (a, b) -> new SubstreamAfterInstruction(a, b));
		binary(parser, "substream-before", (a, b) -> new SubstreamBeforeInstruction(a, b));
		binary(parser, "range", (a, b) -> new RangeInstruction(a, b));
		// (tag name stream) and the like name the tag first.
		named(parser, "tag", (n, s) -> new TagInstruction(n, s));
		named(parser, "tag-stream", (n, s) -> new TagStreamInstruction(n, s));
		named(parser, "untag", (n, s) -> new UntagInstruction(n, s));
		named(parser, "untag-stream", (n, s) -> new UntagStreamInstruction(n, s));
	}

	static Instruction automaton(Parser p, SExpression form) throws ParserException
	{
		// The source is at index 1, the initial state at 2, the state type at 3, and clauses start
		// at 4; a state clause has 5 items with its head, and the otherwise clause has 4.
		p.checkOperands(form, 3, -1);
		boolean wrap = form.getHead().startsWith("automaton-i");
		ICollectionType type = collectionType(p, form);
		Instruction source = p.parseInstruction(form.get(1));
		Instruction initialState = p.parseInstruction(form.get(2));
		Type stateType = p.parseType(form.get(3));
		List matches = new ArrayList();
		SExpression last = clauses(p, form, 4, "state", 5, 4,
				"(state number pattern handler next-state) or a last (otherwise state element handler) expected in automaton", c -> {
			// The state number, handler and next state are read before the pattern is examined, so
			// errors in them are reported before an error in the pattern.
			int state = p.parseInt(c.get(1));
			SExpression pattern = c.get(2);
			Instruction handler = p.parseInstruction(c.get(3));
			Instruction next = p.parseInstruction(c.get(4));
			// The items after a constructor pattern's head become slots, so (Pair x "ab") gives a
			// binding slot x and a literal stream slot of two chars.
			if (isConstructorPattern(pattern))
			{
				AutomatonInstruction.BindingOrLiteral[] slots = new AutomatonInstruction.BindingOrLiteral[pattern.size() - 1];
				for (int k = 0; k < slots.length; k++)
					slots[k] = slot(p, pattern.get(k + 1));
				matches.add(new AutomatonInstruction.DeconstructionMatch(state, p.parseName(pattern.get(0)), slots, handler, next));
				return;
			}
			Instruction literal = p.parseInstruction(pattern);
			// A pattern that parses to an identifier becomes a wildcard match carrying its
			// variable, a literal becomes a literal match, and anything else is rejected.
			if (literal instanceof IdentifierInstruction)
				matches.add(new AutomatonInstruction.LiteralWildcardMatch(state, ((IdentifierInstruction) literal).getVariable(), handler, next));
			else if (literal instanceof LiteralInstruction)
				matches.add(new AutomatonInstruction.LiteralMatch(state, (LiteralInstruction) literal, handler, next));
			else
				throw p.error(pattern, "a literal, a name or (Constructor slot ...) expected as a state pattern, found " + Parser.brief(pattern));
		});
		// Without an otherwise clause, the state name, the element name and the otherwise handler
		// are all null.
		Object stateName = last == null ? null : p.parseName(last.get(1));
		Object elementName = last == null ? null : p.parseName(last.get(2));
		Instruction otherwise = last == null ? null : p.parseInstruction(last.get(3));
		// The loop index variable is printed as the comment ";;indexVar=name" before the form.
		String comment = form.getComment();
		// The index name is taken only from a comment starting with the marker, with whitespace
		// trimmed, so ";;indexVar= i " gives "i"; any other comment, or none, leaves it null.
		Object indexName = comment != null && comment.startsWith(";;indexVar=") ? comment.substring(";;indexVar=".length()).trim() : null;
		AutomatonInstruction.Match[] array = (AutomatonInstruction.Match[]) matches.toArray(new AutomatonInstruction.Match[matches.size()]);
		// With no collection annotation, the constructor that takes no collection type is used.
		if (type == null)
			return new AutomatonInstruction(source, initialState, array, otherwise, stateType, stateName, elementName, indexName, wrap);
		return new AutomatonInstruction(source, initialState, array, otherwise, stateType, stateName, elementName, indexName, wrap, type);
	}

	/**
	 * One slot of an automaton deconstruction: a name, a literal, or a literal stream ("text" or
	 * (stream type literal ...)).
	 */
	static AutomatonInstruction.BindingOrLiteral slot(Parser p, SExpression e) throws ParserException
	{
		if (e.getKind() == SExpression.STRING)
		{
			// A string slot becomes one char literal per character, so "ab" gives two literals and
			// "" gives none.
			String text = e.getText();
			LiteralInstruction[] chars = new LiteralInstruction[text.length()];
			for (int i = 0; i < chars.length; i++)
				chars[i] = LiteralInstruction.charLiteral(text.charAt(i));
			return new AutomatonInstruction.BindingOrLiteral(chars);
		}
		if (e.isList() && "stream".equals(e.getHead()))
		{
			// Literals start at index 2, past the element type at index 1, which is not read here;
			// Math.max keeps a short form such as (stream) at zero literals instead of -1.
			LiteralInstruction[] literals = new LiteralInstruction[Math.max(0, e.size() - 2)];
			for (int i = 0; i < literals.length; i++)
			{
				Instruction literal = p.parseInstruction(e.get(i + 2));
				if (!(literal instanceof LiteralInstruction))
					throw p.error(e.get(i + 2), "a literal is expected in a literal stream");
				literals[i] = (LiteralInstruction) literal;
			}
			return new AutomatonInstruction.BindingOrLiteral(literals);
		}
		// Otherwise the slot is parsed as an instruction: an identifier gives a binding of its
		// variable, and a literal is kept as it is.
		Instruction i = p.parseInstruction(e);
		if (i instanceof IdentifierInstruction)
			return new AutomatonInstruction.BindingOrLiteral(((IdentifierInstruction) i).getVariable());
		if (i instanceof LiteralInstruction)
			return new AutomatonInstruction.BindingOrLiteral((LiteralInstruction) i);
		throw p.error(e, "a name, a literal or a literal stream expected, found " + Parser.brief(e));
	}

	static ICollectionType collectionType(Parser p, SExpression form) throws ParserException
	{
		// A form with no annotation gives null; an annotation that is not a collection type is
		// rejected, so callers get either null or an ICollectionType.
		Type type = p.parseFormAnnotation(form);
		if (type != null && !(type instanceof ICollectionType))
			throw p.error(form, "a stream type is expected after '@', found " + type.prettyPrint());
		return (ICollectionType) type;
	}

	// ------------------------------------------------------------------
	// Operators: the spellings PrimitiveNumericalType.getOperator gives, and eq?

	static void registerOperators(Parser parser)
	{
		// Every int code from s_bsRightNE down to s_add gets a binary form, named by the spelling
		// getOperator returns for that code.
		for (int code = INumericalType.s_bsRightNE; code >= INumericalType.s_add; code--)
		{
			// The code is copied into a final local so that each lambda captures its own operator
			// and not the changing loop variable.
			final int operator = code;
			// Codes from s_gt through s_equals build comparisons, and every other code in the
			// range builds an arithmetic instruction.
			boolean comparison = code >= INumericalType.s_gt && code <= INumericalType.s_equals;
			binary(parser, PrimitiveNumericalType.getOperator(code), comparison
					? (a, b) -> new NumericalComparisonInstruction(a, b, operator)
					: (a, b) -> new PrimitiveArithmeticInstruction(a, b, operator));
		}
		binary(parser, "eq?", (a, b) -> new PrimitiveEqualityInstruction(a, b));
		binary(parser, "equals?", (a, b) -> new DeepEqualityInstruction(a, b));
		unary(parser, "not", o -> new NotInstruction(o));
		// and has no operand check and takes every item from index 1, so (and) gives an
		// AndInstruction with no operands.
		parser.registerForm("and", (p, form) -> new AndInstruction(p.parseInstructions(form, 1)));
	}

	// ------------------------------------------------------------------
	// The other primitive operations

	static void registerPrimops(Parser parser)
	{
		// tuple also has no operand check, so (tuple) gives a tuple instruction with no
		// components.
		parser.registerForm("tuple", (p, form) -> new TupleInstruction(p.parseInstructions(form, 1)));
		// (construct Constructor field-value ...)
		parser.registerForm("construct", (p, form) -> {
			p.checkOperands(form, 1, -1);
			// The constructor at index 1 is read as a name, not an expression; field values follow
			// from index 2 and may be none.
			return new ConstructorInstantiationInstruction(p.parseName(form.get(1)), p.parseInstructions(form, 2));
		});
		// (apply function argument ...)
		parser.registerForm("apply", (p, form) -> {
			p.checkOperands(form, 1, -1);
			// The function operand is parsed as an instruction, so it may be any expression, such
			// as the name of an enclosing loop; arguments follow from index 2.
			return new ApplyInstruction(p.parseInstruction(form.get(1)), p.parseInstructions(form, 2), true);
		});
		// (eval script) or (eval result-type script)
		parser.registerForm("eval", (p, form) -> {
			p.checkOperands(form, 1, 2);
			// With one operand, the result type passed is null; with two, the type comes first in
			// the form and the script second.
			if (form.size() == 2)
				return new EvalInstruction(null, p.parseInstruction(form.get(1)));
			return new EvalInstruction(p.parseType(form.get(1)), p.parseInstruction(form.get(2)));
		});
		// (debug category value result) prints value then gives result; debug-value prints the result too.
		IFormHandler debug = (p, form) -> {
			p.checkOperands(form, 3, 3);
			// The value at index 2 and the result at index 3 are parsed before the category at
			// index 1, which is read as a name; the flag is true only for debug-value.
			return DebugInstruction.makeDebugInstruction(p.parseInstruction(form.get(2)), p.parseInstruction(form.get(3)),
					p.parseName(form.get(1)), form.getHead().equals("debug-value"));
		};
		parser.registerForm("debug", debug);
		parser.registerForm("debug-value", debug);
		unary(parser, "force", o -> new ForceInstruction(o));
		unary(parser, "delay", o -> new DelayInstruction(o));
		unary(parser, "hex-escape", o -> new HexEscapeInstruction(o));
		unary(parser, "get-non-null-value", o -> new GetNonNullValueInstruction(o));
		unary(parser, "non-null-value", o -> new NonNullValueInstruction(o));
		unary(parser, "primitive-to-string", o -> new PrimitiveToStringInstruction(o));
		unary(parser, "char-stream-to-java-string", o -> new CharStreamToJavaStringInstruction(o));
		// (assert-type type value), (java-downcast type value)
		parser.registerForm("assert-type", (p, form) -> {
			p.checkOperands(form, 2, 2);
			// The type comes first in the form but is passed after the parsed value.
			return new AssertTypeInstruction(p.parseInstruction(form.get(2)), p.parseType(form.get(1)));
		});
		parser.registerForm("java-downcast", (p, form) -> {
			p.checkOperands(form, 2, 2);
			// The type is printed with toString, which gives a Java class by its bare name.
			SExpression t = form.get(1);
			// A symbol with a dot after its first character that is not a named type of this
			// parser becomes a JavaObjectType directly, e.g. java.lang.String; a name without such
			// a dot goes through parseType.
			Type type = t.isSymbol() && t.getText().indexOf('.') > 0 && !p.m_namedTypes.containsKey(t.getText())
					? new JavaObjectType(t.getText()) : p.parseType(t);
			return new JavaDowncastInstruction(p.parseInstruction(form.get(2)), type);
		});
		// (union-inject union-type index size value)
		parser.registerForm("union-inject", (p, form) -> {
			p.checkOperands(form, 4, 4);
			// The index and the size are plain ints read by parseInt, not instructions; only the
			// last operand is parsed as a value.
			return new UnionInjectInstruction(p.parseType(form.get(1)), p.parseInt(form.get(2)), p.parseInt(form.get(3)),
					p.parseInstruction(form.get(4)));
		});
		// (get-field! field value), (read-java-field! field value)
		parser.registerForm("get-field!", (p, form) -> {
			p.checkOperands(form, 2, 2);
			// The field name comes first in the form but is passed after the parsed value, and the
			// same holds for read-java-field!.
			return new ReadFieldInstruction(p.parseInstruction(form.get(2)), p.parseName(form.get(1)));
		});
		parser.registerForm("read-java-field!", (p, form) -> {
			p.checkOperands(form, 2, 2);
			return new ReadJavaFieldInstruction(p.parseInstruction(form.get(2)), p.parseName(form.get(1)));
		});
		// (new-java-object (java class) argument ...)
		parser.registerForm("new-java-object", (p, form) -> {
			p.checkOperands(form, 1, -1);
			// The arguments from index 2 are parsed before the class type at index 1.
			return new NewJavaObjectInstruction(p.parseInstructions(form, 2), p.parseType(form.get(1)));
		});
		// (lookup-java-array array index ...)
		parser.registerForm("lookup-java-array", (p, form) -> {
			p.checkOperands(form, 1, -1);
			// Any number of index operands may follow the array, including none.
			return new JavaArrayLookupInstruction(p.parseInstruction(form.get(1)), p.parseInstructions(form, 2));
		});
		// (localize-message message-file message-id parameter ...)
		parser.registerForm("localize-message", (p, form) -> {
			p.checkOperands(form, 2, -1);
			// The message file and the message id are parsed as instructions, and any further
			// operands from index 3 are parameters.
			return new LocalizeMessageInstruction(p.parseInstruction(form.get(1)), p.parseInstruction(form.get(2)),
					p.parseInstructions(form, 3));
		});
		// Literals without a value: (java-null type) and (false), as LiteralInstruction prints them.
		parser.registerForm("java-null", (p, form) -> {
			p.checkOperands(form, 1, 1);
			// The literal carries only the type from its single operand, with a null value.
			return new LiteralInstruction(p.parseType(form.get(1)), null);
		});
		parser.registerForm("false", (p, form) -> {
			p.checkOperands(form, 0, 0);
			// (false) takes no operands and gives a boolean literal whose value is null.
			return new LiteralInstruction(BooleanType.s_booleanType, null);
		});
	}
}
