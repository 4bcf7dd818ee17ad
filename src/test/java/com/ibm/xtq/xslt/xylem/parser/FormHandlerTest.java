/*
 * Runs examples/xslt/library.xylem through Main in the interpreter, compiled for targets 1, 2 and
 * 5, and after printing and reading back, expecting EXPECTED each time. A last test shows that
 * without the XSLT runtime import, the name count is an ordinary user-defined function.
 */
package com.ibm.xtq.xslt.xylem.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.commandline.Main;

class FormHandlerTest
{
	/**
	 * Holds, on one space-separated line, every value the example prints; the first three tests
	 * compare against it.
	 */
	static final String EXPECTED = "2 35.5 true true 25.5 true 12.0 2.5 true true x:note note x:note y:local Beta urn:example:x urn:example:x 1 hello 2 1 3 Betasigned true []";

	@TempDir
	File m_dir;

	static String run(String... args)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Main.run(args, new PrintStream(out)), "exit status");
		return out.toString().trim();
	}

	@Test
	void runsTheExampleThroughTheCommandLine()
	{
		assertEquals(EXPECTED, run("examples/xslt/library.xylem"));
	}

	/** The result-tree fragment is played back by the xslt1 module's xslt1$playback-sax-events. */
	@Test
	void theExampleRunsTheSameInEveryTarget()
	{
		for (String target : new String[] { "1", "2", "5" })
			assertEquals(EXPECTED, run("-target", target, "-o", new File(m_dir, target).getPath(), "-run", "examples/xslt/library.xylem"), "target " + target);
	}

	@Test
	void printedFormsReadBackToTheSameProgram()
	{
		// -print writes the printed program into m_dir under the source file name, library.xylem.
		run("-print", m_dir.getPath(), "examples/xslt/library.xylem");
		assertEquals(EXPECTED, run(new File(m_dir, "library.xylem").getPath()));
	}

	@Test
	void withoutTheXsltRuntimeAFormNameStaysAFunctionCall() throws IOException
	{
		File file = new File(m_dir, "plain.xylem");
		try (Writer w = new FileWriter(file))
		{
			w.write("(define (count (n int) (acc int)) (choose (when (< n 1) acc) (otherwise (count (- n 1) (+ acc n)))))\n"
					+ "(define (main) (count 4 0))\n");
		}
		// Trace: count 4 0 becomes count 3 4, then count 2 7, count 1 9 and count 0 10, which
		// returns 10.
		assertEquals("10", run(file.getPath()));
	}
}
