/*
 * Registers the built-in type names and type forms into a parser's lookup tables, so that
 * parseType can resolve them. Plain names map to shared type instances. Each form gets a handler
 * lambda that checks its operand count, parses its operands back through the parser (recursively
 * for nested types) and builds the matching type object.
 */
package com.ibm.xylem.parser;

import com.ibm.xylem.Type;
import com.ibm.xylem.types.BigIntegerType;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaArrayType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.LazyStreamType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.MemoryType;
import com.ibm.xylem.types.NullableType;
import com.ibm.xylem.types.PromiseType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.UnionType;
import com.ibm.xylem.types.UnitType;

/**
 * The framework's own type names and type forms, as Type.prettyPrint writes them.
 */
final class CoreTypes
{
	private CoreTypes()
	{
	}

	/**
	 * Must run before any parsing, since parseType consults only the tables filled here;
	 * registering a name again replaces the earlier entry.
	 */
	static void register(Parser parser)
	{
		parser.registerType("int", IntType.s_intType);
		parser.registerType("long", LongType.s_longType);
		parser.registerType("short", ShortType.s_shortType);
		parser.registerType("byte", ByteType.s_byteType);
		parser.registerType("double", DoubleType.s_doubleType);
		parser.registerType("float", FloatType.s_floatType);
		parser.registerType("boolean", BooleanType.s_booleanType);
		parser.registerType("char", CharType.s_charType);
		parser.registerType("unit", UnitType.s_unitType);
		parser.registerType("memory", MemoryType.s_memoryType);
		parser.registerType("java.math.BigInteger", BigIntegerType.s_bigIntegerType);
		parser.registerType("java.math.BigDecimal", DecimalType.s_decimalType);

		parser.registerTypeForm("lazy-stream", (p, form) -> {
			p.checkOperands(form, 1, 1);
			return new LazyStreamType(p.parseType(form.get(1)));
		});
		// Tuple and union accept any number of member types, including none, read from index 1 on.
		parser.registerTypeForm("tuple", (p, form) -> new TupleType(types(p, form, 1)));
		parser.registerTypeForm("union", (p, form) -> new UnionType(types(p, form, 1)));
		// For example, (lambda (int char) boolean) gives parameter types int and char and result
		// type boolean.
		parser.registerTypeForm("lambda", (p, form) -> {
			// (lambda (T ...) R)
			p.checkOperands(form, 2, 2);
			// The parameter list is a bare list with no head name, so the types helper reads it
			// from index 0.
			if (!form.get(1).isList())
				throw p.error(form.get(1), "(lambda (parameter types ...) result-type) expected");
			return new LambdaType(types(p, form.get(1), 0), p.parseType(form.get(2)), true);
		});
		parser.registerTypeForm("nullable", (p, form) -> {
			p.checkOperands(form, 1, 1);
			return new NullableType(p.parseType(form.get(1)));
		});
		parser.registerTypeForm("promise", (p, form) -> {
			p.checkOperands(form, 1, 1);
			return new PromiseType(p.parseType(form.get(1)));
		});
		parser.registerTypeForm("tag", (p, form) -> {
			p.checkOperands(form, 2, 2);
			// The tag name must pass parseName, so a quoted type variable or a number is rejected
			// there.
			return new TagType(p.parseName(form.get(1)), p.parseType(form.get(2)));
		});
		parser.registerTypeForm("java", (p, form) -> {
			p.checkOperands(form, 1, 1);
			return new JavaObjectType(p.parseName(form.get(1)));
		});
		parser.registerTypeForm("java-array", (p, form) -> {
			p.checkOperands(form, 2, 2);
			// The second operand must be a plain integer symbol, or parseInt reports an error.
			return new JavaArrayType(p.parseType(form.get(1)), p.parseInt(form.get(2)));
		});
	}

	/**
	 * Math.max keeps the length at zero when from is past the end; a list of size 3 read from 1
	 * yields 2 types.
	 */
	static Type[] types(Parser p, SExpression list, int from) throws ParserException
	{
		Type[] result = new Type[Math.max(0, list.size() - from)];
		for (int i = 0; i < result.length; i++)
			result[i] = p.parseType(list.get(from + i));
		return result;
	}
}
