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
		final int[] status = new int[1];
		List messages = logged(() -> status[0] = Main.run(new String[] { file.getPath() }, new PrintStream(new ByteArrayOutputStream())));
		assertEquals(1, status[0]);
		assertTrue(messages.get(0).toString().startsWith("failed to typeCheck " + file.getPath() + " at "), messages.toString());
		assertTrue(messages.get(0).toString().contains("bad.xylem:2"), messages.toString());
	}

	@Test
	void importReadsTheFileBesideTheImporter() throws Exception
	{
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

	@Test
	void theTargetsRunATailCallInAMatchADataTypeOfOneIntAndATupleOfComputedValues() throws Exception
	{
		File file = new File(m_dir, "d.xylem");
		try (FileWriter w = new FileWriter(file))
		{
			w.write("(define-datatype P (Pt (x int)))\n(define (down (k int) (acc int))"
					+ " (match k (case 0 acc) (otherwise (down (- k 1) (+ acc k)))))\n"
					+ "(define (main) (tuple (down 4 0) (+ 1 2) (construct Pt 3)))\n");
		}
		for (String target : new String[] { "1", "2", "5" })
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(0, Main.run(new String[] { "-target", target, "-run", "-o", new File(m_dir, target).getPath(), file.getPath() }, new PrintStream(out)), target);
			assertEquals("(Tuple$0 10 3 (Pt 3 ) )", out.toString().trim(), "target " + target);
		}
	}
}
