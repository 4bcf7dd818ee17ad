/*
 * Reads programs with the parser and checks four things: printing and re-parsing reach a fixed
 * point, syntax errors give their position, eval runs a script, and forms registered from outside
 * are read. A program's own function takes precedence over a registered form. runMain prepares a
 * parsed program and evaluates main. print renders it through PrettyPrinter. Type syntax also
 * round-trips through parseType and prettyPrint.
 */
package com.ibm.xylem.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xylem.Function;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Program;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.interpreter.Environment;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ParserTest
{
	/**
	 * main gives a stream of 10 (4+3+2+1), 24 (fact 4) and 9 (element 2 of the squares 1 4 9).
	 */
	static final String PROGRAM =
		";; a list type, recursion, a loop, choose, match and streams\n"
		+ "(define-datatype L (Nil) (Cons (head int) (tail L)))\n"
		+ "(define (upto (n int)) (choose (when (<= n 0) (construct Nil)) (otherwise (construct Cons n (upto (- n 1))))))\n"
		+ "(define (sum (l L)) (match l (case (Nil) 0) (case (Cons h t) (+ h (sum t)))))\n"
		+ "(define (fact (n int)) (loop f ((i n) (acc 1)) (choose (when (<= i 1) acc) (otherwise (apply f (- i 1) (* acc i))))))\n"
		+ "(define (main) (let x (sum (upto 4)) (stream int x (fact 4) (stream-element (foreach y (range 1 3) (stream int (* y y))) 2))))\n";

	static Parser parser(String text)
	{
		return new Parser(new ClassLoaderSourceResolver(), new ParserSource(new StringReader(text)));
	}

	static Object runMain(Program program) throws Exception
	{
		// Functions are exported, type-checked and reduced before main is evaluated.
		program.exportAllFunctions();
		program.typeCheck();
		program.reduce();
		Function main = program.getFunction("main");
		return main.getBody().evaluate(new Environment(), main, null, true);
	}

	static String print(Program program) throws Exception
	{
		StringWriter out = new StringWriter();
		PrettyPrinter printer = new PrettyPrinter(out);
		program.toString(printer);
		// Flushing before reading the writer ensures any output the printer still holds reaches
		// it.
		printer.flush();
		return out.toString();
	}

	@Test
	void printedProgramParsesToTheSamePrint() throws Exception
	{
		String first = print(parser(PROGRAM).parseProgram());
		String second = print(parser(first).parseProgram());
		// The second print is compared with the first, not with PROGRAM, since printing drops the
		// leading comment and changes layout.
		assertEquals(first, second);
		assertEquals("(stream 10 24 9)", String.valueOf(runMain(parser(first).parseProgram())));
	}

	@Test
	void syntaxErrorNamesLineAndColumn()
	{
		ParserException e = assertThrows(ParserException.class, () -> parser("(define (main) 1)\n(define (g)\n  (+ 1 2)").parseProgram());
		assertEquals("<string>:2:1: this '(' is not closed, a ')' is missing", e.getMessage());
	}

	@Test
	void malformedFormNamesItsLine()
	{
		ParserException e = assertThrows(ParserException.class, () -> parser("\n(define (main) (let x 1))").parseProgram());
		assertEquals(2, e.getLine());
		assertTrue(e.getMessage().contains("(let ...) takes 3 operands, found 2"), e.getMessage());
	}

	@Test
	void evalEvaluatesItsScript() throws Exception
	{
		// The script is parsed when eval runs; it binds x to 40 and returns 40+2.
		Program program = parser("(define (main) (eval int \"(let x 40 (+ x 2))\"))").parseProgram();
		assertEquals(42, runMain(program));
	}

	@Test
	void formRegisteredByAnotherPackageIsRead() throws Exception
	{
		Parser parser = parser("(define (main) (nand true true))");
		// The handler parses the form's operands from index 1, past the form's name, so nand true
		// true becomes not of (and true true), which is false.
		parser.registerForm("nand", (p, form) -> new NotInstruction(new com.ibm.xylem.instructions.AndInstruction(p.parseInstructions(form, 1))));
		assertEquals(Boolean.FALSE, runMain(parser.parseProgram()));
	}

	@Test
	void functionOfTheProgramWinsOverARegisteredForm() throws Exception
	{
		// The program's not takes an int and adds 1, so 42 shows it was called instead of the
		// built-in form.
		assertEquals(42, runMain(parser("(define (main) (not 41))\n(define (not (x int)) (+ x 1))").parseProgram()));
	}

	@Test
	void typesReadBackAsPrinted() throws Exception
	{
		String[] printed = { "int[]", "(lazy-stream char)[]", "(tuple int (java java.lang.String))", "(lambda (int long) boolean)",
			"(nullable double)", "(tuple 'a 'a)", "(tag a int)", "(union int char[])", "(java-array byte 2)", "(m.Pair int int)" };
		for (int i = 0; i < printed.length; i++)
			assertEquals(printed[i], parser(printed[i]).parseType(new SExpressionReader(new StringReader(printed[i]), "t").read()).prettyPrint());
	}
}
