package com.ibm.xylem.optimizers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.Function;
import com.ibm.xylem.Program;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;

class RepeatedExpressionOptimizerTest
{
	@TempDir
	File m_dir;

	@Test
	void aValueComputedAgainInTheSameLetChainBecomesAReference() throws Exception
	{
		File file = new File(m_dir, "p.xylem");
		Files.writeString(file.toPath(), "(define (f (x int)) (let a (* x x) (let b (* x x) (+ a b))))\n(define (main) (f 3))\n");
		Program program = new Parser(new ClassLoaderSourceResolver(), new ParserSource(file.toURI().toURL())).parseProgram();
		program.exportAllFunctions();

		program.optimize(new RepeatedExpressionOptimizer());
		program.typeCheck();

		LetInstruction a = (LetInstruction) program.getFunction("f").getBody();
		LetInstruction b = (LetInstruction) a.getBody();
		assertTrue(b.getValue() instanceof IdentifierInstruction, b.toString());
		Function main = program.getFunction("main");
		assertEquals(Integer.valueOf(18), main.getBody().evaluate(new Environment(), main, null, true));
	}
}
