/*
 * Builds modules by hand from instruction objects instead of parsing them, then exercises type
 * checking, specialization of polymorphic functions, reduction, module flattening, interpretation
 * and printing. The helpers id, num and op make identifiers, integer literals and arithmetic, fact
 * builds a recursive factorial, and run evaluates main's body in a fresh Environment with no
 * debugger. Every module or program is type checked before it is run, and each reduce is followed
 * by typeCheckReduced before the next run.
 */
package com.ibm.xylem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.ibm.xylem.instructions.ChooseInstruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.Match2Instruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.NumericalComparisonInstruction;
import com.ibm.xylem.instructions.PrimitiveArithmeticInstruction;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.TypeVariable;

/**
 * The jobs of the core: type checking, polymorphic instantiation, reduction,
 * interpretation and printing of functions of a module.
 */
public class CoreJobsTest {

    private static Instruction id(String name) {
        return new IdentifierInstruction(name);
    }

    private static Instruction num(int n) {
        return LiteralInstruction.integerLiteral(n);
    }

    private static Instruction op(Instruction a, Instruction b, int operation) {
        return new PrimitiveArithmeticInstruction(a, b, operation);
    }

    /** (define (fact (n int)) (choose (when (<= n 1) 1) (otherwise (* n (fact (- n 1)))))) */
    private static Function fact() {
        // The choose takes a condition, a then-branch and an else-branch: n <= 1 gives 1,
        // otherwise the result is n * fact(n - 1).
        Instruction body = new ChooseInstruction(
                new NumericalComparisonInstruction(id("n"), num(1), INumericalType.s_lte),
                num(1),
                op(id("n"), new FunctionCallInstruction("fact",
                        new Instruction[] { op(id("n"), num(1), INumericalType.s_subtract) }), INumericalType.s_multiply));
        // Declaring n as int keeps fact monomorphic.
        return new Function("fact", new Binding[] { new Binding("n", IntType.s_intType) }, body);
    }

    private static Function main(Instruction body) {
        return new Function("main", new Binding[0], body);
    }

    private static Object run(Module module) {
        Function main = module.getFunction("main");
        return main.getBody().evaluate(new Environment(), main, null, true);
    }

    @Test
    public void typeChecksReducesAndRunsARecursiveFunction() throws Exception {
        Module module = new Module("m");
        module.addFunction(fact());
        module.addFunction(main(new FunctionCallInstruction("fact", new Instruction[] { num(5) })));
        module.typeCheck();
        // main's return type is resolved against main's own type environment to obtain int.
        assertEquals(IntType.s_intType, module.getFunction("main").getReturnType().resolveType(
                module.getFunction("main").getTypeEnvironment()));
        // 5! = 120.
        assertEquals(Integer.valueOf(120), run(module));

        // Reduction rewrites the bodies, so the reduced module is checked again before it is run.
        // The value must stay 120.
        module.reduce();
        module.typeCheckReduced();
        assertEquals(Integer.valueOf(120), run(module));
    }

    @Test
    public void typeMismatchNamesTheInstruction() {
        Module module = new Module("m");
        NotInstruction not = new NotInstruction(num(3));
        module.addFunction(main(not));
        // not needs a boolean but is given the int 3. The exception's location is that very
        // instruction object, and its message contains the printed form and the enclosing
        // function's name.
        TypeCheckException e = assertThrows(TypeCheckException.class, () -> module.typeCheck());
        assertSame(not, e.getLocation());
        assertTrue(e.getMessage().contains("(not 3)"), e.getMessage());
        assertTrue(e.getMessage().contains("main"), e.getMessage());
    }

    @Test
    public void polymorphicFunctionIsSpecializedPerCall() throws Exception {
        // (define (same x) x) called with an int and a boolean
        Module module = new Module("m");
        // A TypeVariable parameter makes same polymorphic.
        module.addFunction(new Function("same", new Binding[] { new Binding("x", new TypeVariable()) }, id("x")));
        FunctionCallInstruction intCall = new FunctionCallInstruction("same", new Instruction[] { num(7) });
        FunctionCallInstruction boolCall = new FunctionCallInstruction("same",
                new Instruction[] { LiteralInstruction.booleanTrueLiteral() });
        // boolCall serves as the condition; same(true) is true, so the choose yields intCall,
        // which gives 7.
        module.addFunction(main(new ChooseInstruction(boolCall, intCall, num(0))));
        module.typeCheck();

        assertTrue(module.getFunction("same").isPolymorphic());
        // After typeCheck, intCall names a specialized copy of same rather than the generic
        // function.
        Function intVersion = module.getFunction(intCall.getFunction());
        assertNotNull(intVersion);
        assertTrue(intVersion != module.getFunction("same"));
        assertEquals(IntType.s_intType, intCall.getCachedType());
        assertEquals(BooleanType.s_booleanType, boolCall.getCachedType());
        assertEquals(Integer.valueOf(7), run(module));

        // checking again after the types were cleared reuses the specializations
        int functions = module.getFunctions().size();
        // Clearing the types and checking again must reuse the existing specializations, so the
        // function count stays the same.
        module.clearTypeInformation();
        module.typeCheck();
        assertEquals(functions, module.getFunctions().size());
        assertEquals(IntType.s_intType, intCall.getCachedType());
    }

    @Test
    public void reductionBindsOperandsAndSharesEqualValues() throws Exception {
        // (let a 3 (+ (* a a) (* a a)))
        Module module = new Module("m");
        // square and its clone are equal expressions, which reduction may bind once and share.
        Instruction square = op(id("a"), id("a"), INumericalType.s_multiply);
        module.addFunction(main(new LetInstruction("a", num(3),
                op(square, square.cloneWithoutTypeInformation(), INumericalType.s_add))));
        module.typeCheck();
        module.reduce();
        module.typeCheckReduced();

        // a let for a, one let for the shared square, then the addition of two identifiers
        Instruction body = module.getFunction("main").getBody();
        // After reduction, the body is a let for a, then one let for the shared square, then an
        // addition of two equal identifiers: 9 + 9 = 18.
        LetInstruction first = (LetInstruction) body;
        LetInstruction second = (LetInstruction) first.getBody();
        PrimitiveArithmeticInstruction sum = (PrimitiveArithmeticInstruction) second.getBody();
        assertTrue(sum.getOperand1() instanceof IdentifierInstruction);
        assertEquals(sum.getOperand1(), sum.getOperand2());
        assertEquals(Integer.valueOf(18), run(module));
    }

    @Test
    public void reductionDoesNotShareAValueWhoseNameIsShadowed() throws Exception {
        // (define (f (a int)) (let x (+ a 1) (let a 5 (let y (+ a 1) (* x y))))) ; (f 1) = 2 * 6
        Module module = new Module("m");
        // Trace: with a = 1, x = 2; the inner a = 5 gives y = 6, and x * y = 12. Sharing the two
        // equal (+ a 1) forms across the shadowing let would give 2 * 2 = 4 instead.
        Instruction body = new LetInstruction("x", op(id("a"), num(1), INumericalType.s_add),
                new LetInstruction("a", num(5),
                        new LetInstruction("y", op(id("a"), num(1), INumericalType.s_add),
                                op(id("x"), id("y"), INumericalType.s_multiply))));
        module.addFunction(new Function("f", new Binding[] { new Binding("a", IntType.s_intType) }, body));
        module.addFunction(main(new FunctionCallInstruction("f", new Instruction[] { num(1) })));
        module.typeCheck();
        module.reduce();
        module.typeCheckReduced();
        assertEquals(Integer.valueOf(12), run(module));
    }

    @Test
    public void flatteningMovesModuleFunctionsIntoTheProgram() throws Exception {
        Module module = new Module("lib");
        module.addFunction(fact());
        module.addFunction(main(new FunctionCallInstruction("fact", new Instruction[] { num(4) })));
        Program program = new Program(new ModuleSignature("p"));
        program.addModule(module);
        program.typeCheck();

        // Flattening moves each module function into the program under the module name, a $ and
        // the function name, and leaves the module list empty.
        ModuleLinker.flattenModules(program);
        assertTrue(program.getModules().isEmpty());
        Function main = program.getFunction("lib$main");
        // The entry in getFunctions is the very object that getFunction returns.
        assertSame(main, program.getFunctions().stream().filter(f -> ((Function) f).getName().equals("lib$main"))
                .findFirst().get());
        // 4! = 24.
        assertEquals(Integer.valueOf(24), main.getBody().evaluate(new Environment(), main, null, true));
    }

    @Test
    public void callIntoALinkedModuleKeepsItsModule() throws Exception {
        // (via) of the program calls fact of module lib: the checked call is lib$fact, the name flattening gives fact
        Module module = new Module("lib");
        module.addFunction(fact());
        Program program = new Program(new ModuleSignature("p"));
        program.addModule(module);
        FunctionCallInstruction call = new ModuleFunctionCallInstruction("lib", "fact", new Instruction[] { num(4) });
        program.addFunction(new Function("via", new Binding[0], call));
        program.addFunction(main(op(num(1), new FunctionCallInstruction("via", new Instruction[0]), INumericalType.s_add)));
        program.typeCheck();
        assertEquals("lib$fact", call.getFunction());
        // 1 + 4! = 25, and flattening must not change that value.
        assertEquals(Integer.valueOf(25), run(program));

        ModuleLinker.flattenModules(program);
        assertEquals(Integer.valueOf(25), run(program));
    }

    @Test
    public void instructionWithoutInterpretationRunsInReducedForm() throws Exception {
        // (define (word (n int)) (match2 n (case 1 10) (case 2 20) (otherwise 0))), run before reduction
        Module module = new Module("m");
        // match2 compares n with each case in turn: 1 gives 10, 2 gives 20, and anything else
        // gives 0.
        module.addFunction(new Function("word", new Binding[] { new Binding("n", IntType.s_intType) },
                new Match2Instruction(id("n"), new Match2Instruction.Match[] {
                        new Match2Instruction.Match(num(1), num(10)), new Match2Instruction.Match(num(2), num(20)) },
                        num(0))));
        module.addFunction(main(op(new FunctionCallInstruction("word", new Instruction[] { num(2) }),
                new FunctionCallInstruction("word", new Instruction[] { num(5) }), INumericalType.s_add)));
        module.typeCheck();
        // word(2) + word(5) = 20 + 0 = 20.
        assertEquals(Integer.valueOf(20), run(module));
        // A second run checks that evaluating again, after whatever the first run left behind,
        // still gives 20.
        assertEquals(Integer.valueOf(20), run(module));
    }

    @Test
    public void dumpsFunctionsAsDefineForms() {
        Module module = new Module("m");
        module.addFunction(new Function("inc", new Binding[] { new Binding("n", IntType.s_intType) },
                op(id("n"), num(1), INumericalType.s_add)));
        StringWriter out = new StringWriter();
        PrettyPrinter printer = new PrettyPrinter(out);
        module.toString(printer);
        // The printer is flushed before the writer's text is read.
        printer.flush();
        // The module header comes first, then a blank line, then the define form with its body on
        // the next line, indented two spaces.
        assertEquals("(module m)\n\n(define (inc (n int))\n  (+ n 1))\n", out.toString());
    }
}
