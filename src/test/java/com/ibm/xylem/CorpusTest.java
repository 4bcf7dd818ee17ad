package com.ibm.xylem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.commandline.SearchPathSourceResolver;
import com.ibm.xylem.instructions.DebugInstruction;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;

/**
 * Runs every program of examples/corpus (which together use every instruction class with a
 * printed form) through the interpreter: as parsed, after reduction, and printed then read
 * back; each value must be the text of the program's first line ";; expect: ...". The first
 * run goes through a debugger interceptor, whose context calls must pair up.
 * The debug category "corpus" is on, so that its debug forms become DebugInstruction nodes.
 */
public class CorpusTest {

    static {
        DebugInstruction.enable("corpus");
    }

    @TempDir
    Path m_printed;

    /** Counts the interceptor calls; leave hands the value on unchanged. */
    static class CountingInterceptor implements IDebuggerInterceptor {
        int m_enters, m_leaves, m_openContexts;

        public void enter(Instruction instruction, Environment environment, Function function) {
            m_enters++;
        }

        public Object leave(Instruction instruction, Environment environment, Function function, Object result) {
            m_leaves++;
            return result;
        }

        public void terminate(Instruction instruction, Environment environment, Function function, String message) {
        }

        public void enterContext(Object context) {
            m_openContexts++;
        }

        public void leaveContext(Object context, Object result) {
            m_openContexts--;
        }

        public int getVerbosityLevel() {
            return 0;
        }
    }

    static Program parse(File file) throws Exception {
        LinkedList searchPath = new LinkedList();
        searchPath.add(file.getParentFile().toURI().toURL());
        return new Parser(new SearchPathSourceResolver(searchPath), new ParserSource(file.toURI().toURL())).parseProgram();
    }

    static Program check(Program program) throws Exception {
        program.exportAllFunctions();
        program.typeCheck();
        return program;
    }

    static String run(Program program, IDebuggerInterceptor debugger) {
        Function main = program.getFunction("main");
        return String.valueOf(main.getBody().evaluate(new Environment(), main, debugger, true));
    }

    @TestFactory
    List<DynamicTest> corpusProgramsGiveTheirExpectedValues() {
        File[] files = new File("examples/corpus").listFiles((dir, name) -> name.endsWith(".xylem"));
        assertTrue(files != null && files.length > 0, "no programs in examples/corpus");
        Arrays.sort(files);
        List<DynamicTest> tests = new ArrayList<DynamicTest>();
        for (File file : files) {
            tests.add(DynamicTest.dynamicTest(file.getName(), () -> {
                String first = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(0);
                assertTrue(first.startsWith(";; expect: "), file + " has no ;; expect: line");
                String expected = first.substring(";; expect: ".length());

                Program program = check(parse(file));
                CountingInterceptor counter = new CountingInterceptor();
                assertEquals(expected, run(program, counter), "as parsed");
                // A tail call unwinds the frames between it and its function without leave calls.
                assertTrue(counter.m_leaves > 0 && counter.m_leaves <= counter.m_enters, "debugger enter/leave calls");
                assertEquals(0, counter.m_openContexts, "debugger contexts left open");

                program.reduce();
                program.typeCheckReduced();
                assertEquals(expected, run(program, null), "after reduction");

                File dir = m_printed.toFile();
                Program.dumpXylemFile(parse(file), dir, "printed");
                assertEquals(expected, run(check(parse(new File(dir, "printed.xylem"))), null), "printed and read back");
            }));
        }
        return tests;
    }
}
