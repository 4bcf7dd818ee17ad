/*
 * Checks that a program compiled to JVM bytecode returns the same value as the interpreter. parse
 * is the front end that both paths share. interpret evaluates main on the reduced tree.
 * compileAndRun desugars, generates a class named P into its own loader, instantiates it and calls
 * main. The tests compare the two results, or compare the compiled result with a value worked out
 * by hand, for tail calls, loops used as closures and nested loops.
 */
package com.ibm.xylem.codegen.bcel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import com.ibm.xylem.Function;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.Program;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;

/**
 * Target 2: a program compiled to classes, loaded by a loader of their own (so the JVM verifies
 * them) and run gives what the interpreter gives.
 */
class BytecodeTargetTest
{
    /**
     * Each segment of main's output is traced: sum of (upto 4) is 4+3+2+1 = 10, digits 1234 gives
     * "1,2,3,4", mk 5 gives "ab5", forcing p gives 20+1 = 21, and squares over range 1 3 give
     * "149". eval gives 6*7 = 42, upto 2 prints as nested Cons cells, equals? on two equal lists
     * gives true, and element 2 of the stream 5 6 7 is 7.
     */
    static final String PROGRAM =
        "(define-datatype L (Nil) (Cons (head int) (tail L)))\n"
        + "(define-datatype R (Res (text char[]) (n int)))\n"
        + "(define (upto (n int)) (choose (when (<= n 0) (construct Nil)) (otherwise (construct Cons n (upto (- n 1))))))\n"
        + "(define (sum (l L)) (match l (case (Nil) 0) (case (Cons h t) (+ h (sum t)))))\n"
        + "(define (digits (n int)) (choose (when (< n 10) (stream char (primitive-to-string n)))"
        + " (otherwise (stream char (digits (/ n 10)) \",\" (primitive-to-string (% n 10))))))\n"
        + "(define (mk (k int)) (construct Res (stream char \"ab\" (primitive-to-string k)) k))\n"
        + "(define (main) (let* ((x 20) (p (delay (+ x 1))) (r (mk 5)))"
        + " (stream char (primitive-to-string (sum (upto 4))) \" \" (digits 1234) \" \" (match r (case (Res t n) t))"
        + " \" \" (primitive-to-string (force p)) \" \" (foreach y (range 1 3) (stream char (primitive-to-string (* y y))))"
        + " \" \" (primitive-to-string (eval int \"(* 6 7)\")) \" \" (primitive-to-string (upto 2))"
        + " \" \" (primitive-to-string (equals? (upto 2) (upto 2)))"
        + " \" \" (primitive-to-string (lazy-stream-element (java-downcast (lazy-stream int) (stream int 5 6 7)) 2)))))\n";

    /**
     * Parses, exports every function, type-checks, reduces, then type-checks the reduced form, in
     * that order. The interpreter and the compiler therefore both start from the same checked,
     * reduced program.
     */
    static Program parse(String text) throws Exception
    {
        Program program = new Parser(new ClassLoaderSourceResolver(), new ParserSource(new StringReader(text))).parseProgram();
        program.exportAllFunctions();
        program.typeCheck();
        program.reduce();
        program.typeCheckReduced();
        return program;
    }

    static String interpret(String text) throws Exception
    {
        Function main = parse(text).getFunction("main");
        // Evaluates main's body in an empty environment, with main as the current function and no
        // debugger interceptor. String.valueOf turns the interpreter's char stream into its text.
        return String.valueOf(main.getBody().evaluate(new Environment(), main, null, true));
    }

    /** Compiles, loads and runs main; a char stream comes back as its text. */
    static String compileAndRun(String text, boolean staticMethods) throws Exception
    {
        Program program = parse(text);
        // Desugaring rewrites the program after the reduced type check, so it is checked again
        // before code is generated.
        new PolymorphicADTDesugarer(program).desugar();
        program.typeCheckReduced();
        CodeGenerationSettings settings = new CodeGenerationSettings();
        settings.setTargetLanguage(CodeGenerationSettings.TARGET_BYTECODE);
        settings.setMakeAllMethodsStatic(staticMethods);
        BytecodeBuilderTest.Loader loader = new BytecodeBuilderTest.Loader();
        // The generated class P extends java.lang.Object and is defined into the fresh loader, so
        // loadClass on the next line finds it by that name.
        program.generateCode(new BCELCodeGenerationHelper("P", "java.lang.Object", settings, loader));
        Class c = loader.loadClass("P");
        // The generated class must have a public no-argument constructor; that instance is the
        // translet main runs on.
        Object translet = c.getConstructor().newInstance();
        // With static methods, main is a static method whose single parameter has the class's own
        // type and receives the translet; otherwise main is an instance method with no parameters.
        Object value = staticMethods ? c.getMethod("main", c).invoke(null, translet) : c.getMethod("main").invoke(translet);
        // A char[] result becomes a String so it matches the interpreter's text; any other value
        // goes through String.valueOf, so an int 2000000 becomes "2000000".
        return value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
    }

    @Test
    void compiledMainGivesTheInterpretersValue() throws Exception
    {
        // Pinning the interpreter's output first means the compiled comparison checks against a
        // known value, not just whatever the interpreter happens to produce.
        assertEquals("10 1,2,3,4 ab5 21 149 42 (Cons 2 (Cons 1 (Nil ) ) ) true 7", interpret(PROGRAM));
        assertEquals(interpret(PROGRAM), compileAndRun(PROGRAM, false));
    }

    @Test
    void staticMethodsTakeTheTransletFirst() throws Exception
    {
        assertEquals(interpret(PROGRAM), compileAndRun(PROGRAM, true));
    }

    @Test
    void selfTailCallJumpsInsteadOfCalling() throws Exception
    {
        // a million nested calls would overflow the stack
        String program = "(define (count (n int) (acc int)) (choose (when (<= n 0) acc) (otherwise (count (- n 1) (+ acc 2)))))\n"
            + "(define (main) (count 1000000 0))\n";
        // count adds 2 on each of 1000000 steps from 0, giving 2000000.
        assertEquals("2000000", compileAndRun(program, false));
    }

    @Test
    void loopAppliedOutsideTailPositionIsAClosure() throws Exception
    {
        // f is applied in and out of tail position, and its body reads the parameter k
        String program = "(define (g (k int)) (loop f ((i 4)) (choose (when (<= i 0) k) (when (== i 2) (apply f (- i 1)))"
            + " (otherwise (+ k (apply f (- i 1)))))))\n(define (main) (g 3))\n";
        // Trace for g 3: f(0) = k = 3, f(1) = 3 + f(0) = 6, f(2) tail-applies f(1) = 6, f(3) = 3 +
        // 6 = 9 and f(4) = 3 + 9 = 12.
        assertEquals("12", compileAndRun(program, false));
    }

    @Test
    void innerLoopStartingFromAVariableLeavesItIntact() throws Exception
    {
        // s starts from i and counts its copy down; f then reads i again
        String program = "(define (tri (n int)) (loop f ((i n)) (choose (when (<= i 0) 0) (otherwise (+ (loop s ((k i) (a 0))"
            + " (choose (when (<= k 0) a) (otherwise (apply s (- k 1) (+ a 1))))) (apply f (- i 1)))))))\n(define (main) (tri 4))\n";
        // The inner loop s returns i, so tri 4 = 4+3+2+1 = 10. If s had counted i itself down to
        // 0, f would get a different sum.
        assertEquals("10", compileAndRun(program, false));
    }
}
