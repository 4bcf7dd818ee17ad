/*
 * Builds a result-tree fragment from a stream of SAX events in a xylem program and runs it through
 * Main. It checks that the element and the attribute keep their namespace URIs when the fragment
 * is played back.
 */
package com.ibm.xtq.xslt.xylem.interpreter;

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

class XSLTInterpreterTest
{
	@TempDir
	File m_dir;

	@Test
	void playbackDeclaresTheNamespacesOfNamesAndPrefixesAttributes() throws IOException
	{
		File file = new File(m_dir, "rtf.xylem");
		try (Writer w = new FileWriter(file))
		{
			w.write("(import \"com/ibm/xtq/xslt/runtime/v1/xsltcxml11\")\n"
					+ "(define (main) (let root (get-typed-axis-cursor 3 1 (nodeset (stream SAXEvent\n"
					+ "    (construct startElement \"urn:a\" \"a:root\") (construct addAttribute \"urn:b\" \"att\" \"v\")\n"
					+ "    (construct addText \"t\") (construct endElement))))\n"
					+ "  (tuple (namespace-uri root) (coerce char[] (get-node-name (get-axis-cursor 2 root)))\n"
					+ "    (namespace-uri (get-axis-cursor 2 root)) (coerce char[] root))))\n");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Main.run(new String[] { file.getPath() }, new PrintStream(out)));
		// The attribute was given only a URI and a local name, so its qualified name gains the
		// generated prefix ns0. The root's string value is its text, t.
		assertEquals("(tuple urn:a ns0:att urn:b t)", out.toString().trim());
	}
}
