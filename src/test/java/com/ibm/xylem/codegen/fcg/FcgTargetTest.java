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

/**
 * Target 5: the program goes through the FCG layer to Java source, javac compiles it, and its main
 * gives what the interpreter gives.
 */
class FcgTargetTest
{
	static final String PROGRAM = "(module fcgdemo)\n"
		+ "(define-datatype IntList (Nil) (Cons (head int) (tail IntList)))\n"
		+ "(define (countdown (n int)) (choose (when (<= n 0) (construct Nil)) (otherwise (construct Cons n (countdown (- n 1))))))\n"
		+ "(define (total (l IntList)) (match l (case (Nil) 0) (case (Cons h t) (+ h (total t)))))\n"
		+ "(define (addup (n int) (acc int)) (choose (when (<= n 0) acc) (otherwise (addup (- n 1) (+ acc n)))))\n"
		+ "(define (fact (n int)) (loop f ((i n) (acc 1)) (choose (when (<= i 1) acc) (otherwise (apply f (- i 1) (* acc i))))))\n"
		+ "(define (word (n int)) (match n (case 1 \"one\") (case 2 \"two\") (otherwise \"many\")))\n"
		+ "(define (main) (let x (total (countdown 10))\n"
		+ "  (stream char (primitive-to-string x) \" \" (primitive-to-string (fact 5)) \" \" (primitive-to-string (addup 100 0)) \" \"\n"
		+ "    (word 2) \" \" (primitive-to-string (stream-element (foreach y (range 1 4) (stream int (* y y))) 2))\n"
		+ "    \" \" (substream \"hello\" 1 3) \" \" (substream-after \"a=b\" \"=\"))))\n";

	@TempDir
	File m_dir;

	@Test
	void generatedJavaGivesTheInterpretersResult() throws Exception
	{
		File file = new File(m_dir, "fcgdemo.xylem");
		try (FileWriter w = new FileWriter(file))
		{
			w.write(PROGRAM);
		}
		ByteArrayOutputStream interpreted = new ByteArrayOutputStream();
		assertEquals(0, Main.run(new String[] { file.getPath() }, new PrintStream(interpreted)));
		ByteArrayOutputStream generated = new ByteArrayOutputStream();
		File out = new File(m_dir, "out");
		assertEquals(0, Main.run(new String[] { "-target", "5", "-run", "-o", out.getPath(), file.getPath() }, new PrintStream(generated)));
		assertEquals("55 120 5050 two 9 ell b", interpreted.toString().trim());
		assertEquals(interpreted.toString(), generated.toString());
		assertTrue(new File(out, "fcgdemoMain.class").isFile());
	}
}
