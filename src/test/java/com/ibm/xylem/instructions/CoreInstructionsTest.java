/*
 * Builds small instruction trees by hand, with no parser. Each tree is type-checked against a type
 * environment with no module and an empty top-level binding environment, then evaluated.
 * EnterCounter is passed as the debugger interceptor so a test can count how many times the
 * interpreter entered one given instruction. This shows short-circuiting in and and caching in
 * delay. The closure test evaluates directly and checks that a rebound parameter gets its old
 * value back.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.Tuple;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.IntType;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class CoreInstructionsTest {

    private static TypeEnvironment typeEnvironment() {
        return new TypeEnvironment((Module) null);
    }

    private static BindingEnvironment top() {
        return new BindingEnvironment((BindingEnvironment) null);
    }

    /** Counts how often the interpreter enters one given instruction. */
    private static final class EnterCounter implements IDebuggerInterceptor {
        /**
         * Compared by reference, so only this exact instance counts, not an equal-looking literal
         * elsewhere in the tree.
         */
        final Instruction m_watched;
        int m_count;

        EnterCounter(Instruction watched) {
            m_watched = watched;
        }

        public void enter(Instruction instruction, Environment environment, Function function) {
            if (instruction == m_watched) m_count++;
        }

        public Object leave(Instruction instruction, Environment environment, Function function, Object result) {
            // Returns the result unchanged, so counting never alters what is evaluated.
            return result;
        }

        public void terminate(Instruction instruction, Environment environment, Function function, String message) {
        }

        public void enterContext(Object context) {
        }

        public void leaveContext(Object context, Object result) {
        }

        public int getVerbosityLevel() {
            return 0;
        }
    }

    @Test
    void letBoundIdentifierIsTypeCheckedAndEvaluated() throws Exception {
        Instruction let = new LetInstruction("x", LiteralInstruction.booleanTrueLiteral(),
                                             new NotInstruction(new IdentifierInstruction("x")));
        // x is bound to true, so not x has type boolean and evaluates to false.
        assertEquals(BooleanType.s_booleanType, let.typeCheck(typeEnvironment(), top(), new LinkedList()));
        assertEquals(Boolean.FALSE, let.evaluate(new Environment(), null, null, false));
    }

    @Test
    void andStopsAtTheFirstFalseCondition() throws Exception {
        Instruction second = LiteralInstruction.booleanTrueLiteral();
        AndInstruction and = new AndInstruction(Arrays.asList(new Instruction[] {LiteralInstruction.booleanFalseLiteral(), second}));
        // Type-checked before evaluation, as every tree in these tests is.
        and.typeCheck(typeEnvironment(), top(), new LinkedList());
        EnterCounter counter = new EnterCounter(second);
        assertEquals(Boolean.FALSE, and.evaluate(new Environment(), null, counter, false));
        // A count of 0 shows the second operand was never entered once the first gave false.
        assertEquals(0, counter.m_count);
    }

    @Test
    void delayedValueIsComputedOnceWhenForcedTwice() throws Exception {
        Instruction body = LiteralInstruction.integerLiteral(7);
        // Both elements of the tuple force the same delayed value p.
        Instruction let = new LetInstruction("p", new DelayInstruction(body),
            new TupleInstruction(new Instruction[] {
                new ForceInstruction(new IdentifierInstruction("p")),
                new ForceInstruction(new IdentifierInstruction("p"))}));
        let.typeCheck(typeEnvironment(), top(), new LinkedList());
        EnterCounter counter = new EnterCounter(body);
        Tuple result = (Tuple) let.evaluate(new Environment(), null, counter, false);
        assertArrayEquals(new Object[] {Integer.valueOf(7), Integer.valueOf(7)}, result.getValues());
        // The body is entered once although p is forced twice, so the second force reuses the
        // stored 7.
        assertEquals(1, counter.m_count);
    }

    @Test
    void tupleMatchBindsTheComponents() throws Exception {
        TupleMatchInstruction match = new TupleMatchInstruction(
            new TupleInstruction(new Instruction[] {LiteralInstruction.integerLiteral(1), LiteralInstruction.integerLiteral(2)}),
            new Object[] {"a", "b"}, null);
        // The body is set after construction through the field; the constructor received null for
        // it.
        match.m_body = new IdentifierInstruction("b");
        TypeEnvironment te = typeEnvironment();
        // b is bound to the second component, so the match has type int once resolved in the same
        // environment that type-checking filled.
        assertEquals(IntType.s_intType, match.typeCheck(te, top(), new LinkedList()).resolveType(te));
        assertEquals(Integer.valueOf(2), match.evaluate(new Environment(), null, null, false));
    }

    @Test
    void closureRestoresTheValuesItRebinds() throws Exception {
        Binding parameter = new Binding("p", IntType.s_intType);
        BindingEnvironment be = top();
        // The parameter must be in the binding environment so that the identifier p resolves to it
        // during type checking.
        be.setVariableBinding(parameter);
        Instruction body = new IdentifierInstruction("p");
        body.typeCheck(typeEnvironment(), be, new LinkedList());
        Environment env = new Environment();
        // p holds "outer" before the closure runs; the closure binds it to 42 for its body.
        env.bind(parameter, "outer");
        Closure closure = new Closure(new com.ibm.xylem.IBinding[0], new Object[0], null, body,
                                      new Binding[] {parameter}, "test", Integer.valueOf(1));
        assertEquals(Integer.valueOf(42), closure.evaluate(env, new Object[] {Integer.valueOf(42)}, null));
        // assertSame requires the very object that was there before, not just an equal one.
        assertSame("outer", env.lookupBinding(parameter));
    }
}
