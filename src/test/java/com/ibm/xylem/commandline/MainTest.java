/*
 * Drives the command-line entry Main.run with argument arrays, capturing what it prints in memory.
 * logged collects the log messages Main emits while a block runs, which lets a test check error
 * reports. assertPrints writes one program and runs it through the interpreter and the listed
 * compile targets. Every target must print the same trimmed text.
 */
package com.ibm.xylem.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest
{
	@TempDir
	File m_dir;

	/**
	 * Attaches a handler to Main's logger for the duration of r and records only the raw message
	 * of each record. Removing the handler in finally keeps it from collecting for later tests
	 * even when r throws.
	 */
	static List logged(Runnable r)
	{
		final List messages = new ArrayList();
		Handler h = new Handler() {
			public void publish(LogRecord record)
			{
				messages.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger logger = Logger.getLogger(Main.class.getName());
		logger.addHandler(h);
		try
		{
			r.run();
		}
		finally
		{
			logger.removeHandler(h);
		}
		return messages;
	}

	@Test
	void runsTheReadmeExample()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Main.run(new String[] { "examples/demo.xylem" }, new PrintStream(out)));
		assertEquals("sum of 1..10 = 55, 5! = 120, third square = 9, 2 is two, eval gives 42", out.toString().trim());
	}

	@Test
	void typeErrorIsLoggedWithItsLine() throws Exception
	{
		File file = new File(m_dir, "bad.xylem");
		try (FileWriter w = new FileWriter(file))
		{
			w.write("(define (main)\n  (+ 1 \"one\"))\n");
		}
		// A one-element array lets the lambda store the exit status, because a lambda cannot
		// assign a local variable.
		final int[] status = new int[1];
		List messages = logged(() -> status[0] = Main.run(new String[] { file.getPath() }, new PrintStream(new ByteArrayOutputStream())));
		assertEquals(1, status[0]);
		assertTrue(messages.get(0).toString().startsWith("failed to typeCheck " + file.getPath() + " at "), messages.toString());
		assertTrue(messages.get(0).toString().contains("bad.xylem:2"), messages.toString());
	}

	@Test
	void importReadsTheFileBesideTheImporter() throws Exception
	{
		// lib.xylem is written into the same directory as main.xylem, and (import lib) names it
		// without extension or path.
		try (FileWriter w = new FileWriter(new File(m_dir, "lib.xylem")))
		{
			w.write("(define (twice (n int)) (* 2 n))\n");
		}
		File file = new File(m_dir, "main.xylem");
		try (FileWriter w = new FileWriter(file))
		{
			w.write("(import lib)\n(define (main) (twice 21))\n");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Main.run(new String[] { file.getPath() }, new PrintStream(out)));
		assertEquals("42", out.toString().trim());
	}

	/** Writes the program, runs it with each target ("0": the interpreter, else -target N -run); each prints the value. */
	void assertPrints(String program, String expected, String... targets) throws Exception
	{
		File file = new File(m_dir, "p.xylem");
		try (FileWriter w = new FileWriter(file))
		{
			w.write(program);
		}
		for (String target : targets)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Target "0" runs the source directly. Every other target writes to a directory named
			// after the target inside the temporary directory, so the runs do not overwrite one
			// another.
			String[] args = target.equals("0") ? new String[] { file.getPath() }
					: new String[] { "-target", target, "-run", "-o", new File(m_dir, target).getPath(), file.getPath() };
			assertEquals(0, Main.run(args, new PrintStream(out)), target);
			assertEquals(expected, out.toString().trim(), "target " + target);
		}
	}

	@Test
	void theTargetsRunATailCallInAMatchADataTypeOfOneIntAndATupleOfComputedValues() throws Exception
	{
		// down 4 0 accumulates 4+3+2+1 = 10; the tuple also holds 1+2 = 3 and a Pt of 3. Only
		// targets 1, 2 and 5 run here.
		assertPrints("(define-datatype P (Pt (x int)))\n(define (down (k int) (acc int))"
				+ " (match k (case 0 acc) (otherwise (down (- k 1) (+ acc k)))))\n"
				+ "(define (main) (tuple (down 4 0) (+ 1 2) (construct Pt 3)))\n", "(Tuple$0 10 3 (Pt 3 ) )", "1", "2", "5");
	}

	@Test
	void tagStreamsRangesTailCallsStreamFieldsArrayElementsAndTranslateGiveOneValueEverywhere() throws Exception
	{
		// Traced: tags 1, 4 and 5 sum to 10. count-of sees "ab" and two "cd", giving 3. The
		// foreach gives "1" and "2", so "12". The nested ranges have lengths 1+2+3 = 6. g 7 ends
		// at 0 and txt gives "x". Mapping A to a and e to E gives "ann LEE". In "abcabd", a
		// becomes x while b and d, which have no counterpart, are dropped, giving "xcx".
		assertPrints("(import \"com/ibm/xtq/xslt/runtime/v1/xsltcxml11\")\n(define-datatype W (W (t char[])))\n"
				+ "(define (txt (w W)) (match w (case (W t) t)))\n"
				+ "(define (g (x int)) (choose (when (== x 0) 0) (when (== x 5) (g (- x 1))) (otherwise (g (- x 1)))))\n"
				+ "(define (count-of (s (tag s char[])[])) (test-stream s 0 e n (+ n 1)))\n"
				+ "(define (main) (stream char (primitive-to-string (test-stream (stream (tag m int) (tag m 1)"
				+ " (foreach x (range 4 5) (stream (tag m int) (tag m x)))) 0 e acc (+ acc (untag m e)))) \" \"\n"
				+ " (primitive-to-string (count-of (stream (tag s char[]) (tag s \"ab\") (foreach x (range 1 2) (stream (tag s char[]) (tag s \"cd\")))))) \" \"\n"
				+ " (foreach w (stream int 1 2) (untag s (stream-element (stream (tag s char[]) (tag s (primitive-to-string w))) 0))) \" \"\n"
				+ " (primitive-to-string (test-stream (foreach x (range 1 3) (range 1 x)) 0 e n (+ n 1))) \" \"\n"
				+ " (primitive-to-string (g 7)) \" \" (txt (construct W \"x\")) \" \" (translate-stream \"Ann Lee\" \"Ae\" \"aE\")\n"
				+ " \" \" (translate-stream \"abcabd\" \"abd\" \"x\")))\n",
				"10 3 12 6 0 x ann LEE xcx", "0", "1", "2", "5");
	}

	@Test
	void aNamespacePrefixMapsToOneExpandedTypeIdEverywhere() throws Exception
	{
		// The same prefix "x" must give equal ids, and a different prefix "y" an unequal one,
		// under every target.
		assertPrints("(import \"com/ibm/xtq/xslt/runtime/v1/xsltcxml11\")\n(define (ns-id (p char[])) (untag extype (namespace-prefix-to-id p)))\n"
				+ "(define (main) (stream char (primitive-to-string (== (ns-id \"x\") (ns-id \"x\"))) \" \" (primitive-to-string (== (ns-id \"x\") (ns-id \"y\")))))\n",
				"true false", "0", "1", "2", "5");
	}

	@Test
	void anEmptyStreamPrintsNothingEverywhere() throws Exception
	{
		// With an empty stream the trimmed output is the empty string.
		assertPrints("(define (main) (stream int))\n", "", "0", "1", "2", "5");
	}
}
