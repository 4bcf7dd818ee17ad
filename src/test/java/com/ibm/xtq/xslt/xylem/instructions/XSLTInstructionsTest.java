/*
 * Runs small xylem programs through the command-line Main against examples/xslt/library.xml to
 * check XSLT instructions in the interpreter, after printing and reading back, and as object files
 * and compiled targets. run writes a program that binds books through two typed axis steps from
 * the document, binds prices through one step from books, and splices the expression in. main then
 * runs it, captures what is printed and requires exit status 0.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.commandline.Main;

class XSLTInstructionsTest
{
	@TempDir
	File m_dir;

	/** Runs main over the books of examples/xslt/library.xml, bound to "books". */
	String run(String expression, String... options) throws IOException
	{
		File file = new File(m_dir, "t.xylem");
		try (Writer w = new FileWriter(file))
		{
			w.write("(import \"com/ibm/xtq/xslt/runtime/v1/xsltcxml11\")\n"
					+ "(define (main) (let books (get-typed-axis-cursor 3 1 (get-typed-axis-cursor 3 1 (document \"examples/xslt/library.xml\")))\n"
					+ "  (let prices (step-cursor books (get-axis-cursor-for-step 2 books)) " + expression + ")))\n");
		}
		// The options go first and the program path goes last.
		String[] args = new String[options.length + 1];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = file.getPath();
		return main(args);
	}

	static String main(String[] args)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Main.run(args, new PrintStream(out)), "exit status");
		// The output is trimmed so that trailing whitespace after the printed value does not
		// affect the comparison.
		return out.toString().trim();
	}

	@Test
	void comparisonWithTheNodeSetOnTheRightReversesTheOperator() throws IOException
	{
		// 20 < 25.5 and 30 < no price
		assertEquals("(tuple true false)", run("(tuple (comparison 15 20.0 prices) (comparison 15 30.0 prices))"));
	}

	@Test
	void schemaTypesOfAnUnvalidatedNodeAreXsUntypedAlsoWhenPrintedAndReadBack() throws IOException
	{
		// The expected values are the expanded type name in braces, its local name, the result of
		// the match against the XML Schema namespace, and the XPath data type.
		String expected = "(tuple {http://www.w3.org/2001/XMLSchema}untyped untyped true {http://www.w3.org/2001/XMLSchema}untyped)";
		String program = "(tuple (get-schema-type-name books) (get-schema-type-local-name books)"
				+ " (get-schema-type-match books \"http://www.w3.org/2001/XMLSchema\" \"untyped\") (get-schema-xpath-data-type books))";
		assertEquals(expected, run(program));
		File printed = new File(m_dir, "printed");
		// -print writes the printed form into the directory printed under the source name t.xylem,
		// and that file is then run on its own.
		run(program, "-print", printed.getPath());
		assertEquals(expected, main(new String[] { new File(printed, "t.xylem").getPath() }));
	}

	@Test
	void anObjectFileKeepsTheOperandsAndSettingsOfTheInstructions() throws IOException
	{
		String program = "(tuple (count (cache-cursor (union-cursor books books))) (count (cloneGuard books))"
				+ " (variable-definition (count prices)) (coerce char[] (id books \"t2\")))";
		assertEquals("(tuple 2 2 2 Beta)", run(program));
		// -o writes t.xyo into m_dir, and that file is run without its source.
		run(program, "-target", "4", "-o", m_dir.getPath());
		assertEquals("(tuple 2 2 2 Beta)", main(new String[] { new File(m_dir, "t.xyo").getPath() }));
	}

	@Test
	void aTupleOfValuesFromALoadedDocumentIsBuiltAtRunTime() throws IOException
	{
		// the document needs the translet, so the tuple is no constant of the static initialiser
		for (String target : new String[] { "1", "2", "5" })
			assertEquals("(Tuple$0 2 35.5 )", run("(tuple (count books) (sum prices))", "-target", target, "-run", "-o", new File(m_dir, "target" + target).getPath()), "target " + target);
	}

	@Test
	void dtmPushPopGivesItsOperandsValueInTheInterpreter() throws IOException
	{
		assertEquals("2", run("(count (dtm-push-pop books))"));
	}
}
