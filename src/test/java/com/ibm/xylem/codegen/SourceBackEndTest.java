/*
 * Runs the source back end on one program that exercises many instructions. Java output is
 * compiled and run and must print what the plain command-line run prints. Every examples/corpus
 * program compiled to Java must print the value on its first line. A hand-declared class type's
 * field must be readable from generated Java. C++ output must contain the expected struct and
 * function signatures. Main.run drives the first two checks; the last two build the Program in the
 * test and call generateCodeBasedOnDataFlow directly.
 */
package com.ibm.xylem.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.AbstractTypeStore;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.Program;
import com.ibm.xylem.commandline.Main;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.PrimitiveToStringInstruction;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;
import com.ibm.xylem.types.ClassType;
import com.ibm.xylem.types.IntType;

/**
 * The Java / C++ source back end (targets 1 and 3) on a program that uses every instruction class
 * the text form can write.
 */
class SourceBackEndTest
{
	/**
	 * main joins every function's result into one space-separated char stream, so the two runs can
	 * be compared as one string.
	 */
	static final String PROGRAM =
		"(module all)\n"
		+ "(define-datatype L (Nil) (Cons (head int) (tail L)))\n"
		+ "(define-datatype R (Res (text char[]) (count int)))\n"
		+ "(define-datatype Combo (Combo (out char[]) (state int)))\n"
		+ "(define-datatype W (Word (text char[]) (n int)))\n"
		+ "(define (upto (n int)) (choose (when (<= n 0) (construct Nil)) (otherwise (construct Cons n (upto (- n 1))))))\n"
		+ "(define (sum (l L)) (match l (case (Nil) 0) (case (Cons h t) (+ h (sum t)))))\n"
		+ "(define (fact (n int)) (loop f ((i n) (acc 1)) (choose (when (<= i 1) acc) (otherwise (apply f (- i 1) (* acc i))))))\n"
		+ "(define (word (n int)) (match2 n (case 1 \"one\") (otherwise \"many\")))\n"
		+ "(define (digits (n int)) (choose (when (<= n 0) (stream char)) (otherwise (stream char (digits (- n 1)) (primitive-to-string n)))))\n"
		+ "(define (build (n int)) (construct Res (stream char \"ab\") n))\n"
		+ "(define (swap (p (tuple int char[]))) (tuple-match p a b (tuple b a)))\n"
		+ "(define (words (s W[])) (automaton-i s 0 Combo (state 0 (Word \"ab\" k) (stream char 'x') 1)\n"
		+ "  (state 1 (Word t 7) t 0) (otherwise st e (construct Combo (stream char '?') st))))\n"
		+ "(define (second (s (lazy-stream int))) (lazy-stream-element s 1))\n"
		+ "(define (one (u (union int char[]))) 1)\n"
		+ "(define (keep (m memory)) m)\n"
		+ "(define (main)\n"
		+ "  (let* ((s (stream char \"hello world\"))\n"
		+ "         (sq (foreach x (range 1 5) (stream int (* x x))))\n"
		+ "         (ix (foreach-c c (stream char \"abc\") i (stream int i)))\n"
		+ "         (ps (process-stream (range 1 3) 0 e h (tuple (stream int e h) (+ h 1))))\n"
		+ "         (w (words (stream W (construct Word \"ab\" 1) (construct Word \"zz\" 7))))\n"
		+ "         (pt (new-java-object (java java.awt.Point) 3 4))\n"
		+ "         (poly (new-java-object (java java.awt.Polygon)))\n"
		+ "         (str (char-stream-to-java-string s))\n"
		+ "         (p (delay (+ 40 2)))\n"
		+ "         (t (tag m 2)))\n"
		+ "    (stream char\n"
		+ "      (primitive-to-string (sum (upto 4))) \" \" (primitive-to-string (fact 5)) \" \" (word 1) (word 2) \" \" (digits 3)\n"
		+ "      \" \" (substream s 0 5) (substream-after s \" \") (substream-before s \" \") (stream-repeat 'z' 2) (stream-repeat-stream \"ab\" 2)\n"
		+ "      \" \" (primitive-to-string (stream-element sq 3)) (primitive-to-string (stream-element ix 2))\n"
		+ "      \" \" (primitive-to-string (test-stream (range 1 6) 0 e acc (+ acc e))) (primitive-to-string (stream-element ps 3))\n"
		+ "      \" \" (match (build 2) (case (Res tx c) tx)) (tuple-match (swap (tuple 5 \"five\")) b a b)\n"
		+ "      \" \" (match w (case (Combo out st) out))\n"
		+ "      \" \" (primitive-to-string (and (< 1 2) (not (eq? 1 2)) (equals? (upto 2) (upto 2)) (>= 2.5 1.5)))\n"
		+ "      \" \" (primitive-to-string (- (/ 17 5) (* 2 3))) (hex-escape 255)\n"
		+ "      \" \" (primitive-to-string (untag m t)) (primitive-to-string (force p)) (untag-stream q (tag-stream q \"tq\"))\n"
		+ "      \" \" (primitive-to-string (read-java-field! x pt)) (primitive-to-string (lookup-java-array (read-java-field! xpoints poly) 0))\n"
		+ "      \" \" (primitive-to-string (eq? (java-downcast (java java.lang.Object) str) str))\n"
		+ "      (primitive-to-string (get-non-null-value (non-null-value str)))\n"
		+ "      \" \" (localize-message \"com.ibm.xylem.codegen.SourceBackEndTest\" \"HELLO\" \"you\")\n"
		+ "      \" \" (primitive-to-string (try (debug cat \"label\" (assert-type int 7)) 0))\n"
		+ "      \" \" (primitive-to-string (one (union-inject (union int char[]) 0 2 5)))\n"
		+ "      \" \" (primitive-to-string (eval int \"(* 6 7)\")))))\n";

	@TempDir
	File m_dir;

	/**
	 * Writes the text as UTF-8 to all.xylem in the temporary directory, replacing any earlier
	 * contents, and returns that file.
	 */
	File write(String text) throws Exception
	{
		File file = new File(m_dir, "all.xylem");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	void javaSourceComputesWhatTheInterpreterComputes() throws Exception
	{
		File source = write(PROGRAM);
		ByteArrayOutputStream interpreted = new ByteArrayOutputStream();
		// With no options the program is run directly, and its output goes into the stream given;
		// 0 is the success code.
		assertEquals(0, Main.run(new String[] { source.getPath() }, new PrintStream(interpreted)));
		File out = new File(m_dir, "java");
		// Target 1 writes Java output into the directory named by -o, from which the class "all"
		// is loaded below.
		assertEquals(0, Main.run(new String[] { "-target", "1", "-o", out.getPath(), source.getPath() }, System.out));

		ByteArrayOutputStream generated = new ByteArrayOutputStream();
		// The generated main prints to System.out, so that stream is captured and then restored in
		// finally, even if invoke throws.
		PrintStream stdout = System.out;
		try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, getClass().getClassLoader()))
		{
			System.setOut(new PrintStream(generated));
			loader.loadClass("all").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		}
		finally
		{
			System.setOut(stdout);
		}
		// Trimming ignores differences in leading or trailing whitespace, such as a final newline.
		assertEquals(interpreted.toString().trim(), generated.toString().trim());
	}

	/** Every program of examples/corpus compiled to Java and run gives its ";; expect: " value. */
	@TestFactory
	List<DynamicTest> corpusProgramsGiveTheirExpectedValuesInJava()
	{
		// The path is relative to the working directory; the files are sorted so the dynamic tests
		// come out in a fixed order.
		File[] files = new File("examples/corpus").listFiles((dir, name) -> name.endsWith(".xylem"));
		assertTrue(files != null && files.length > 0, "no programs in examples/corpus");
		Arrays.sort(files);
		List<DynamicTest> tests = new ArrayList<DynamicTest>();
		for (File file : files)
		{
			tests.add(DynamicTest.dynamicTest(file.getName(), () -> {
				// The expected value is the first line with its first ";; expect: ".length()
				// characters cut off, so the first line must be that prefix followed by the value.
				String expected = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(0).substring(";; expect: ".length());
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				File out = new File(m_dir, file.getName());
				// -run compiles to Java in a directory named after the file and runs it, and the
				// printed value goes into the stream given.
				assertEquals(0, Main.run(new String[] { "-target", "1", "-o", out.getPath(), "-run", file.getPath() }, new PrintStream(value)));
				assertEquals(expected, value.toString().trim());
			}));
		}
		return tests;
	}

	@Test
	void fieldOfADeclaredClassIsReadInJava() throws Exception
	{
		// the text form declares no classes: Obj is put into the program's types directly
		Program program = new Parser(new ClassLoaderSourceResolver(), new ParserSource(new StringReader("(define (get (o Obj)) (+ 1 (get-field! f o)))"))).parseProgram();
		Field types = AbstractTypeStore.class.getDeclaredField("m_compoundTypes");
		types.setAccessible(true);
		((Map) types.get(program)).put("Obj", new ClassType("Obj", new ClassType.Field[] { new ClassType.Field("f", IntType.s_intType) }));
		program.exportAllFunctions();
		program.typeCheck();
		program.reduce();
		program.typeCheckReduced();
		StringWriter methods = new StringWriter();
		MemoryEfficientBuffer classes = MemoryEfficientBuffer.obtainBuffer();
		// Methods go to the writer and class definitions go to the buffer; the next line wraps the
		// methods in class rf, which extends rf_Partition0, and appends the classes after it.
		program.generateCodeBasedOnDataFlow(new DataFlowCodeGenerationHelper("rf", new CodeGenerationSettings()), new PrintWriter(methods), classes);
		Files.write(new File(m_dir, "rf.java").toPath(), ("public class rf extends rf_Partition0 {\n" + methods + "}\n" + classes).getBytes(StandardCharsets.UTF_8));
		// A result of 0 from JavaC.compile means rf.java and the classes appended to it compiled.
		assertEquals(0, JavaC.compile(m_dir, new String[] { "rf.java" }, m_dir, null, null));
		try (URLClassLoader loader = new URLClassLoader(new URL[] { m_dir.toURI().toURL() }, getClass().getClassLoader()))
		{
			// Obj is generated as a nested class of rf_Partition0; its constructor and field are
			// made accessible before use.
			Class obj = loader.loadClass("rf_Partition0$Obj");
			Constructor make = obj.getDeclaredConstructor();
			make.setAccessible(true);
			Object o = make.newInstance();
			Field f = obj.getField("f");
			f.setAccessible(true);
			f.setInt(o, 41);
			Class rf = loader.loadClass("rf");
			// get is called on a new rf instance: 1 + 41 = 42.
			assertEquals(42, rf.getMethod("get", obj).invoke(rf.getDeclaredConstructor().newInstance(), o));
		}
	}

	@Test
	void cppSourceHasTheFunctionsAndDataTypes() throws Exception
	{
		Parser parser = new Parser(new ClassLoaderSourceResolver(), new ParserSource(write(PROGRAM).toURI().toURL()));
		Program program = parser.parseProgram();
		// a call of a function of a linked module (the text form writes none)
		program.getFunction("word").setBody(new PrimitiveToStringInstruction(new ModuleFunctionCallInstruction("lib", "twice",
			new Instruction[] { new LiteralInstruction(IntType.s_intType, Integer.valueOf(21)) })));
		Parser lib = new Parser(new ClassLoaderSourceResolver(), new ParserSource(new StringReader("(define (lib$twice (x int)) (* x 2))")));
		// The module function is added under its flattened name lib$twice, which the C++ output
		// must call.
		program.addFunction(lib.parseProgram().getFunction("lib$twice"));
		program.exportAllFunctions();
		program.typeCheck();
		program.reduce();
		// Polymorphic data types are desugared after reduction and before the reduced type check.
		new PolymorphicADTDesugarer(program).desugar();
		program.typeCheckReduced();
		CodeGenerationSettings settings = new CodeGenerationSettings();
		settings.setTargetLanguage(CodeGenerationSettings.TARGET_CPP);
		StringWriter text = new StringWriter();
		program.generateCodeBasedOnDataFlow(new DataFlowCodeGenerationHelper("all", settings), new PrintWriter(text),
			MemoryEfficientBuffer.obtainBuffer());
		String cpp = text.toString();
		// Type L becomes a struct whose int m_type field comes first, followed by fields named
		// after the constructor and field, such as m_Cons_head.
		assertTrue(cpp.contains("struct L_ {\nint m_type;\nint m_Cons_head;\nL m_Cons_tail;\n};"), cpp);
		assertTrue(cpp.contains("int all::sum(L l) {"), cpp);
		assertTrue(cpp.contains("char* all::word(int n) {"), cpp);
		// A memory value appears as long in C++, and char[] appears as char*.
		assertTrue(cpp.contains("long all::keep(long m) {"), cpp);
		assertTrue(cpp.contains("lib$twice(21)"), cpp);
		// A label for tail recursion must appear in the generated C++.
		assertTrue(cpp.contains("__tailrecurse__:\n"), cpp);
	}
}
