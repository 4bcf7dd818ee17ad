package com.ibm.xylem.optimizers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.Function;
import com.ibm.xylem.Program;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;

class DeadParameterEliminatorOptimizerTest
{
	@TempDir
	File m_dir;

	@Test
	void unreadParametersGoWithTheirArgumentsExceptInExportedFunctions() throws Exception
	{
		File file = new File(m_dir, "p.xylem");
		Files.writeString(file.toPath(), "(define (f (x int) (y int) (z int)) (+ x z))\n"
				+ "(define (h (unused int)) 3)\n"
				+ "(define (main) (+ (f 5 7 2) (h 1)))\n");
		Program program = new Parser(new ClassLoaderSourceResolver(), new ParserSource(file.toURI().toURL())).parseProgram();
		program.exportFunction(program.getFunction("main"));
		program.exportFunction(program.getFunction("h"));
		program.typeCheck();
		program.reduce();
		program.typeCheckReduced();

		DeadParameterEliminatorOptimizer.eliminateDeadParameters(program);

		assertEquals(2, program.getFunction("f").m_parameters.length);
		assertEquals(1, program.getFunction("h").m_parameters.length);
		Function main = program.getFunction("main");
		assertEquals(Integer.valueOf(10), main.getBody().evaluate(new Environment(), main, null, true));
	}
}
