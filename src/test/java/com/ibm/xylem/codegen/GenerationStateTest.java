/*
 * Compiles f(x) = let y (+ x 1) in a body through three back ends and counts fragments in the
 * output to see how the let-bound y is handled. The three outputs are data-flow Java source text,
 * BCEL bytecode that is loaded and invoked, and FCG Java source written to a temporary file. When
 * the body uses y twice, x + 1 must appear once; in bytecode a single use must be computed in
 * place with no local store. Each test creates a fresh CodeGenerationTracker over f and registers
 * parameter x with it before generating the body.
 */
package com.ibm.xylem.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.xylem.Function;
import com.ibm.xylem.Program;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassCollector;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.Resource;
import com.ibm.xylem.codegen.fcg.iface.FcgClassCollector;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.javasrc.FcgCodeGenJavaSrc;
import com.ibm.xylem.commandline.SearchPathSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;

/**
 * A let-bound value goes through the tracker's generation states in each back end.
 */
class GenerationStateTest
{
    /** f(x) = (let y (+ x 1) use), type checked and reduced. */
    private static Function function(String use) throws Exception
    {
        // Parsed with an empty search path, then exported, type-checked and reduced in that order,
        // so f is ready for code generation.
        String src = "(module m)\n(define (f (x int)) (let y (+ x 1) " + use + "))\n";
        Program p = new Parser(new SearchPathSourceResolver(new ArrayList()), new ParserSource(new StringReader(src))).parseProgram();
        p.exportAllFunctions();
        p.typeCheck();
        p.reduce();
        return p.getFunction("f");
    }

    /**
     * Counts occurrences that may overlap, because each search restarts one character past the
     * previous match; for example count("aaa", "aa") finds index 0, then 1, then none, which gives
     * 2.
     */
    private static int count(String text, String part)
    {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    @Test
    void sourceComputesAValueUsedTwiceOnce() throws Exception
    {
        Function f = function("(* y y)");
        DataFlowCodeGenerationHelper h = new DataFlowCodeGenerationHelper("C", new CodeGenerationSettings());
        CodeGenerationTracker t = new CodeGenerationTracker(new HashMap(), f);
        // x is registered as already bound to the Java name "x", so generated code refers to the
        // parameter by that name.
        t.registerExtantBinding(f.m_parameters[0], "x");
        String result = f.getBody().generateCodeBasedOnDataFlow(h, t, null, false);
        String code = h.getCode().toString();
        assertEquals(1, count(code, "(x + 1)"), code);
        // result is the name that holds the body's value, and it must be assigned exactly once.
        assertEquals(1, count(code, result + " = "), code);
    }

    private static Class loadBytecodeF(Function f, InstructionList[] body) throws Exception
    {
        final Map bytes = new HashMap();
        // identityHashCode gives each function a distinct class name; the collector keeps the
        // class bytes by name for the loader below.
        BCELCodeGenerationHelper h = new BCELCodeGenerationHelper("GenF" + System.identityHashCode(f), null, new CodeGenerationSettings(), new ClassCollector() {
            public void acceptGeneratedClass(JavaClass jc) { bytes.put(jc.getClassName(), jc.getBytes()); }
            public void acceptGeneratedResource(Resource r) { }
        });
        CodeGenerationTracker t = new CodeGenerationTracker(new HashMap(), f);
        // x is registered at local slot 0 as an int, which is where the static method f(int)
        // receives its argument.
        t.registerExtantBinding(f.m_parameters[0], 0, org.apache.bcel.generic.Type.INT);
        InstructionListBuilder il = new InstructionListBuilder(h, new InstructionList(), h.m_cgh);
        f.getBody().generateCode(h, t, null, null, il);
        // The body leaves the int result on the operand stack, so IRETURN ends the method.
        il.append(InstructionConst.IRETURN);
        // A copy of the instructions is kept for the test to inspect before the list is handed to
        // MethodGen.
        body[0] = il.getInstructionList().copy();
        h.addMethodToClass(new MethodGen(Const.ACC_PUBLIC | Const.ACC_STATIC, org.apache.bcel.generic.Type.INT,
            new org.apache.bcel.generic.Type[] { org.apache.bcel.generic.Type.INT }, new String[] { "x" }, "f", h.getClassName(),
            il.getInstructionList(), h.m_cgh.m_cpg), h.m_cgh);
        h.finish();
        // Defines the generated class from the collected bytes; every other class is resolved
        // through the test's own loader first.
        ClassLoader loader = new ClassLoader(GenerationStateTest.class.getClassLoader()) {
            protected Class findClass(String n) throws ClassNotFoundException {
                byte[] b = (byte[]) bytes.get(n);
                if (b == null) throw new ClassNotFoundException(n);
                return defineClass(n, b, 0, b.length);
            }
        };
        return loader.loadClass(h.getClassName());
    }

    @Test
    void bytecodeKeepsAValueUsedTwiceInARegister() throws Exception
    {
        InstructionList[] body = new InstructionList[1];
        Class c = loadBytecodeF(function("(* y y)"), body);
        // f(3): y = 3 + 1 = 4, and (* y y) = 16; exactly one iadd and one istore show that y is
        // computed once and kept in a local.
        assertEquals(16, c.getMethod("f", new Class[] { int.class }).invoke(null, new Object[] { Integer.valueOf(3) }));
        assertEquals(1, count(body[0].toString(), "iadd"));
        assertEquals(1, count(body[0].toString(), "istore"));
    }

    @Test
    void bytecodeGeneratesAOneTimeValueInPlace() throws Exception
    {
        InstructionList[] body = new InstructionList[1];
        Class c = loadBytecodeF(function("(* y 2)"), body);
        // f(3): y = 4, and (* y 2) = 8; y is used once, so it is generated at its point of use and
        // no istore appears.
        assertEquals(8, c.getMethod("f", new Class[] { int.class }).invoke(null, new Object[] { Integer.valueOf(3) }));
        assertFalse(body[0].toString().contains("istore"), body[0].toString());
    }

    @Test
    void fcgJavaSourceComputesAValueUsedTwiceOnce(@TempDir Path tmp) throws Exception
    {
        Function f = function("(* y y)");
        final File dir = tmp.toFile();
        // Each generated class is written as "<class name>.java" into the temporary directory,
        // where the test reads it back.
        FcgClassCollector collector = new FcgClassCollector() {
            public void acceptGeneratedClass(FcgClassGeneration gen) {
                try { gen.dump(new File(dir, gen.getClassName() + ".java")); } catch (java.io.IOException e) { throw new RuntimeException(e); }
            }
        };
        FcgCodeGen cg = new FcgCodeGenJavaSrc("Demo", null, new CodeGenerationSettings(), collector);
        FcgClassReferenceType self = cg.getClassReferenceType("GenF");
        FcgClassGeneration cgen = cg.makeClassGenerationHelper(self, FcgType.OBJECT);
        FcgInstructionList il = cgen.newInstructionList();
        // beginMethod must come before the body is generated and endMethod after it;
        // completeClassGeneration then hands the class to the collector.
        FcgMethodGen m = cgen.newMethodGen(FcgAttrs.PUBLIC_STATIC, FcgType.INT, "f", self, il);
        m.addParameter(null, FcgType.INT, "x");
        il.beginMethod(m);
        CodeGenerationTracker t = new CodeGenerationTracker(new HashMap(), f);
        t.registerExtantBinding(f.m_parameters[0], "x");
        il.returnInstruction(f.getBody().generateCode(cg, t, null, false, il));
        il.endMethod();
        cg.completeClassGeneration(cgen);
        String text = new String(Files.readAllBytes(new File(dir, "GenF.java").toPath()));
        // The FCG Java writer prints the sum without spaces, as "(x+1)".
        assertEquals(1, count(text, "(x+1)"), text);
    }
}
