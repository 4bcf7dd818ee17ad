/*
 * Checks the compiled object-file format end to end. A parsed, flattened and reduced program is
 * written with Module.saveCompiled, read back with Module.loadCompiled, and must print the same
 * and give the same main result. WriteObjectFileHelper and ReadObjectFileHelper must round-trip
 * types, keeping a shared type variable as one object and keeping the lambda's boolean flag.
 * loadCompiled must refuse a file that is not an object file and one that is cut short, each with
 * its own IOException message. Each test works in its own JUnit temporary directory, m_dir.
 */
package com.ibm.xylem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.instructions.DebugInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.types.UnitType;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;

class ObjectFileTest
{
	/** Uses many instruction kinds and, in typed, the data types. */
	static final String SOURCE = "(module rt)\n"
		+ "(define-datatype L (Nil) (Cons (head int) (tail L)))\n"
		+ "(define-datatype Combo (Combo (out char[]) (state int)))\n"
		+ "(define-datatype W (Word (text char[]) (n int)))\n"
		+ "(define (upto (n int)) (choose (when (<= n 0) (construct Nil)) (otherwise (construct Cons n (upto (- n 1))))))\n"
		+ "(define (sum (l L)) (match l (case (Nil) 0) (case (Cons h t) (+ h (sum t)))))\n"
		+ "(define (fact (n long)) (loop f ((i n) (acc 1l)) (choose (when (<= i 1l) acc) (otherwise (apply f (- i 1l) (* acc i))))))\n"
		+ "(define (word (n int)) (match n (case 1 \"one\") (otherwise \"many\")))\n"
		+ "(define (total (s int[])) (test-stream s 0 e h (+ e h)))\n"
		+ "(define (pairs (s int[])) (process-stream s 0 e h (tuple (stream int e e) (+ h 1))))\n"
		+ "(define (words (s W[])) (automaton-i s 0 Combo (state 0 (Word \"ab\" k) (stream char 'x') 1)"
		+ " (state 1 (Word t 7) t 0) (state 0 c (stream char '-') 0)))\n"
		+ "(define (indexed (s int[]))\n;;indexVar=k\n(automaton s 0 Combo (state 0 x (stream char (primitive-to-string (+ k x))) 0)))\n"
		+ "(define (second (s (lazy-stream int))) (lazy-stream-element s 1))\n"
		+ "(define (same x) x)\n"
		+ "(define (typed (a short) (b byte) (m memory) (bi java.math.BigInteger) (u unit) (n (nullable int))"
		+ " (p (promise int)) (un (union int char)) (l (lambda (int) int)) (ja (java-array int 2))"
		+ " (tg (tag t int)) (tp (tuple int char)) (d java.math.BigDecimal) (f float) (db double) (o (java java.lang.Object))) 0)\n"
		+ "(define (via-module) 0)\n"
		+ "(define (main) (let* ((t (tag m 2)) (p (delay (+ 40 2))) (pt (new-java-object (java java.awt.Point) 3 4))"
		+ " (w (words (stream W (construct Word \"ab\" 1) (construct Word \"zz\" 7) (construct Word \"q\" 0)))))"
		+ " (match w (case (Combo out st) (stream char"
		+ " (primitive-to-string (sum (upto 4))) \" \" (primitive-to-string (fact 5l)) \" \" (word 1) \" \" (word (same 2))"
		+ " \" \" (primitive-to-string (total (foreach-c x (range 1 3) i (stream int (* x i))))) \" \" (primitive-to-string (stream-element (pairs (stream int 5)) 1))"
		+ " \" \" out (primitive-to-string st) \" \" (primitive-to-string (and true (not false) (eq? 1.5 1.5) (equals? \"a\" \"a\")))"
		+ " \" \" (primitive-to-string (untag m t)) (primitive-to-string (force p)) \" \" (primitive-to-string (read-java-field! x pt)) (indexed (stream int 5 6))"
		+ " \" \" (substream-after \"key=value\" \"=\") (substream-1 \"abc\" 2 1) (stream-repeat 'z' 2) (hex-escape 255)"
		+ " \" \" (primitive-to-string (try (debug cat \"label\" (via-module)) 0)) \" \" (primitive-to-string (eval int \"(* 6 7)\"))"
		+ " \" \" (primitive-to-string (get-non-null-value (non-null-value (assert-type double 2.5)))))))))\n";

	/**
	 * JUnit fills this with a fresh temporary directory for each test, so saved object files from
	 * one test never reach another.
	 */
	@TempDir
	File m_dir;

	/**
	 * Parses the text as a whole program, resolving any referenced sources through the class
	 * loader.
	 */
	static Program parse(String text) throws Exception
	{
		return new Parser(new ClassLoaderSourceResolver(), new ParserSource(new StringReader(text))).parseProgram();
	}

	/**
	 * Evaluates the body of the program's "main" function directly in a fresh interpreter
	 * Environment and returns the raw value, which the caller turns into a string for comparison.
	 */
	static Object runMain(Program program) throws Exception
	{
		Function main = program.getFunction("main");
		return main.getBody().evaluate(new Environment(), main, null, true);
	}

	/**
	 * Renders the module as text; the printer is flushed so that any text it still holds reaches
	 * the StringWriter before it is read.
	 */
	static String print(Module module)
	{
		StringWriter out = new StringWriter();
		PrettyPrinter printer = new PrettyPrinter(out);
		module.toString(printer);
		printer.flush();
		return out.toString();
	}

	@Test
	void savedProgramRunsLikeItsSource() throws Exception
	{
		// Enables the "cat" category named by the debug instruction inside main, so that debug
		// path is part of the saved code.
		DebugInstruction.enable("cat");
		Program program = parse(SOURCE);
		// Module m is added and via-module's body is replaced by an instruction built directly, a
		// call of m's twice on 21, so the saved file also holds a module function call.
		program.addModule(parse("(module m)\n(define (twice (x int)) (* x 2))\n"));
		program.getFunction("via-module").setBody(new ModuleFunctionCallInstruction("m", "twice",
				new Instruction[] { LiteralInstruction.numberLiteral("21") }));
		// The order matters: modules are merged into the program before export, type checking and
		// reduction, and saving happens only on the reduced program.
		ModuleLinker.flattenModules(program);
		program.exportAllFunctions();
		program.typeCheck();
		program.reduce();
		Module.saveCompiled(program, m_dir, "rt");
		// The file name is the module name plus the writer's extension, the same name saveCompiled
		// gave it.
		Program loaded = Module.loadCompiled(new File(m_dir, "rt" + WriteObjectFileHelper.FILE_EXTENSION));
		// Equal pretty-printed text shows the loaded program has the same structure as the one
		// saved.
		assertEquals(print(program), print(loaded));

		// typeCheckReduced runs on the original only after printing; the loaded copy has to go
		// through export, typeCheck and typeCheckReduced itself before main can run on it.
		program.typeCheckReduced();
		String expected = String.valueOf(runMain(program));
		loaded.exportAllFunctions();
		loaded.typeCheck();
		loaded.typeCheckReduced();
		assertEquals(expected, String.valueOf(runMain(loaded)));
	}

	@Test
	void typesKeepSharedVariablesAndPurity() throws Exception
	{
		// The same TypeVariable object appears twice in the first lambda, as its parameter and as
		// the tuple's first element; after reading, both places must hold one object.
		TypeVariable v = new TypeVariable();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		WriteObjectFileHelper out = new WriteObjectFileHelper(bytes);
		// The two lambdas differ in their third argument, false here and true in the next one; the
		// check after reading flips it to show that the flag survives and takes part in equality.
		out.writeType(new LambdaType(new Type[] { v }, new TupleType(new Type[] { v, IntType.s_intType }), false));
		out.writeType(new LambdaType(new Type[0], UnitType.s_unitType, true));
		out.flush();

		ReadObjectFileHelper in = new ReadObjectFileHelper(new ByteArrayInputStream(bytes.toByteArray()));
		LambdaType impure = (LambdaType) in.readType();
		Type[] result = ((TupleType) impure.getReturnType()).getElementTypes();
		assertTrue(impure.getElementTypes()[0] instanceof TypeVariable && impure.getElementTypes()[0] == result[0]);
		// The int type comes back as the shared singleton, not as a new instance.
		assertSame(IntType.s_intType, result[1]);
		assertNotEquals(new LambdaType(impure.getElementTypes(), impure.getReturnType(), true), impure);
		// Types are read back in the order they were written, so the second readType gives the
		// true-flagged unit lambda.
		assertEquals(new LambdaType(new Type[0], UnitType.s_unitType, true), in.readType());
	}

	@Test
	void foreignFileIsRefused() throws Exception
	{
		File file = new File(m_dir, "t.xyo");
		// The file has the object-file name but holds source text, so loadCompiled has to reject
		// it by its content.
		Files.writeString(file.toPath(), SOURCE);
		IOException e = assertThrows(IOException.class, () -> Module.loadCompiled(file));
		assertEquals("not a xylem object file", e.getMessage());
	}

	@Test
	void truncatedFileIsRefused() throws Exception
	{
		Program program = parse("(define (main) (stream int 1 2 3))");
		program.exportAllFunctions();
		program.typeCheck();
		program.reduce();
		Module.saveCompiled(program, m_dir, "t");
		File file = new File(m_dir, "t.xyo");
		try (RandomAccessFile f = new RandomAccessFile(file, "rw"))
		{
			// Dropping the last 10 bytes of a valid object file makes the reader run out of input
			// part way through.
			f.setLength(f.length() - 10);
		}
		IOException e = assertThrows(IOException.class, () -> Module.loadCompiled(file));
		assertTrue(e.getMessage().contains("ends too early"), e.getMessage());
	}
}
