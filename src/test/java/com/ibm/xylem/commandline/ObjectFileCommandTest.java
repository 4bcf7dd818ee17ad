/*
 * Checks that target 4 writes an object file and that running that file prints exactly what
 * running the source prints.
 */
package com.ibm.xylem.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectFileCommandTest
{
	@TempDir
	File m_dir;

	@Test
	void targetFourWritesAnObjectFileThatRunsLikeTheSource()
	{
		ByteArrayOutputStream source = new ByteArrayOutputStream();
		assertEquals(0, Main.run(new String[] { "examples/demo.xylem" }, new PrintStream(source)));
		// With -o naming a directory, target 4 writes demo.xyo there; its own output is discarded.
		assertEquals(0, Main.run(new String[] { "-target", "4", "-o", m_dir.getPath(), "examples/demo.xylem" }, new PrintStream(new ByteArrayOutputStream())));

		ByteArrayOutputStream loaded = new ByteArrayOutputStream();
		// The .xyo path is passed to Main.run just as a source file would be.
		assertEquals(0, Main.run(new String[] { new File(m_dir, "demo.xyo").getPath() }, new PrintStream(loaded)));
		assertEquals(source.toString(), loaded.toString());
	}
}
