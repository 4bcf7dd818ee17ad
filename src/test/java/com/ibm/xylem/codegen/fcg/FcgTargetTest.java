/*
 * Runs each corpus program twice through the command line: once interpreted and once as target 5
 * with -run. It requires the two printed outputs to be identical. A second test writes a program
 * whose module name is dotted and checks both its result and where its class files go in the
 * output directory.
 */
package com.ibm.xylem.codegen.fcg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.commandline.Main;
import com.ibm.xylem.instructions.DebugInstruction;

/**
 * Target 5: the program goes through the FCG layer to Java source, javac compiles it, and its main
 * gives what the interpreter gives.
 */
class FcgTargetTest
{
	@TempDir
	File m_dir;

	/** The corpus programs together use every instruction class. */
	@Test
	void generatedJavaGivesTheInterpretersResult()
	{
		// debug instructions are built only for an enabled category
		DebugInstruction.enable("corpus");
		// The path is relative to the working directory; listFiles returns null when that
		// directory does not exist, and the next assertion reports that case as a message.
		File[] files = new File("examples/corpus").listFiles((dir, name) -> name.endsWith(".xylem"));
		assertTrue(files != null && files.length > 0, "no programs in examples/corpus");
		for (File file : files)
		{
			ByteArrayOutputStream interpreted = new ByteArrayOutputStream();
			// The file name is the assertion message, so a failure names the program that broke.
			assertEquals(0, Main.run(new String[] { file.getPath() }, new PrintStream(interpreted)), file.getName());
			ByteArrayOutputStream generated = new ByteArrayOutputStream();
			// Each program gets its own output path inside the temporary directory, named after
			// its source file.
			File out = new File(m_dir, file.getName());
			assertEquals(0, Main.run(new String[] { "-target", "5", "-run", "-o", out.getPath(), file.getPath() }, new PrintStream(generated)), file.getName());
			assertEquals(interpreted.toString(), generated.toString(), file.getName());
		}
	}

	@Test
	void moduleOfAPackageGivesClassesOfThatPackage() throws Exception
	{
		File file = new File(m_dir, "dotted.xylem");
		try (FileWriter w = new FileWriter(file))
		{
			w.write("(module p.dotted)\n(define (main) (+ 40 2))\n");
		}
		ByteArrayOutputStream generated = new ByteArrayOutputStream();
		File out = new File(m_dir, "out");
		assertEquals(0, Main.run(new String[] { "-target", "5", "-run", "-o", out.getPath(), file.getPath() }, new PrintStream(generated)));
		assertEquals("42", generated.toString().trim());
		// The module p.dotted puts its classes under the p directory, named from the last part of
		// the module name.
		assertTrue(new File(out, "p/dotted_Partition0.class").isFile());
		assertTrue(new File(out, "p/dottedMain.class").isFile());
	}
}
