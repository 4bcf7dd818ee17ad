/*
 * Registers with the parser the handlers for the top-level forms that name a module, import
 * another source, define a datatype and define a function. Each handler receives the parser, the
 * form and the module being built. It checks the operand count, reads names, types and
 * instructions through the parser, and records the result on the module. Because results are added
 * as each form is read, a constructor or function name that the module already holds is rejected
 * as defined twice.
 */
package com.ibm.xylem.parser;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.TypeVariable;

/**
 * The module-level forms:
 * <pre>
 * (module name)
 * (import name-or-"path")
 * (define-datatype Name (Constructor (field type) ...) ...)
 * (define (function parameter-or-(parameter type) ...) body)
 * </pre>
 */
final class CoreDefinitions
{
	private CoreDefinitions()
	{
	}

	static void register(Parser parser)
	{
		parser.registerDefinition("module", (p, form, module) -> {
			p.checkOperands(form, 1, 1);
			module.setName(p.parseName(form.get(1)));
		});
		parser.registerDefinition("import", (p, form, module) -> {
			p.checkOperands(form, 1, 1);
			SExpression name = form.get(1);
			// A string and a symbol are both accepted, and in either case the raw text goes to
			// importSource along with the form and the module.
			if (name.getKind() != SExpression.STRING && !name.isSymbol())
				throw p.error(name, "(import name) or (import \"path\") expected");
			p.importSource(name.getText(), module, form);
		});
		parser.registerDefinition("define-datatype", (p, form, module) -> {
			p.checkOperands(form, 1, -1);
			String name = p.parseName(form.get(1));
			// Index 0 is the head and index 1 the datatype name, so constructors start at index 2;
			// (define-datatype T (A) (B (x int))) gives two constructors, A with no fields and B
			// with one.
			AbstractDataType.Constructor[] constructors = new AbstractDataType.Constructor[form.size() - 2];
			for (int i = 0; i < constructors.length; i++)
			{
				SExpression c = form.get(i + 2);
				if (!c.isList() || c.size() == 0)
					throw p.error(c, "(Constructor (field type) ...) expected in define-datatype, found " + Parser.brief(c));
				String constructorName = p.parseName(c.get(0));
				// The duplicate test looks only at constructors already on the module, which
				// includes those from any earlier define-datatype.
				if (module.getConstructor(constructorName) != null)
					throw p.error(c.get(0), "constructor " + constructorName + " is defined twice");
				// The constructor name takes index 0 of its list, so a list of size n gives n - 1
				// fields, each read as a (field type) pair.
				Binding[] fields = new Binding[c.size() - 1];
				for (int k = 0; k < fields.length; k++)
				{
					SExpression f = CoreForms.pair(p, c.get(k + 1), "(field type)");
					fields[k] = new Binding(p.parseName(f.get(0)), p.parseType(f.get(1)));
				}
				constructors[i] = new AbstractDataType.Constructor(constructorName, fields);
			}
			module.addAbstractDataType(new ConstructorDataType(name, constructors));
		});
		parser.registerDefinition("define", (p, form, module) -> {
			p.checkOperands(form, 2, 2);
			SExpression signature = form.get(1);
			if (!signature.isList() || signature.size() == 0)
				throw p.error(signature, "(define (name parameter ...) body) expected");
			String name = p.parseName(signature.get(0));
			if (module.getFunction(name) != null)
				throw p.error(signature.get(0), "function " + name + " is defined twice");
			// Parameters are the items after the function name, so (define (f a (b int)) body)
			// gives two parameters, a untyped and b typed.
			Binding[] parameters = new Binding[signature.size() - 1];
			for (int i = 0; i < parameters.length; i++)
			{
				SExpression s = signature.get(i + 1);
				if (s.isList())
				{
					CoreForms.pair(p, s, "parameter or (parameter type)");
					parameters[i] = new Binding(p.parseName(s.get(0)), p.parseType(s.get(1)));
				}
				else
				{
					// An untyped parameter gets its own new TypeVariable, so no two untyped
					// parameters share a type variable.
					parameters[i] = new Binding(p.parseName(s), (Type) new TypeVariable());
				}
			}
			Instruction body = p.parseInstruction(form.get(2));
			module.addFunction(new Function(name, parameters, body));
		});
	}
}
