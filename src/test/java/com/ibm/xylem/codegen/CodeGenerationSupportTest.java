/*
 * Exercises helpers of source-text code generation, each test on its own
 * DataFlowCodeGenerationHelper for class "C". getSafeName turns language names into legal Java
 * identifiers. The function-generation request queue takes each style once, even after it has been
 * drained. String constants become escaped Java literals and are pooled as static fields.
 * CodeGenerationOptUtils.getStreamLength gives a literal stream's length through a let binding and
 * -1 when the length is unknown.
 */
package com.ibm.xylem.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.CharType;

class CodeGenerationSupportTest
{
    @Test
    void safeNamesAreLegalIdentifiers()
    {
        DataFlowCodeGenerationHelper h = new DataFlowCodeGenerationHelper("C", new CodeGenerationSettings());
        // A hyphen becomes an underscore, while '$' is kept as it is.
        assertEquals("node_count", h.getSafeName("node-count"));
        assertEquals("xslt1$main", h.getSafeName("xslt1$main"));
        // A character that is not allowed is written as "_x", its hex code and "_".
        assertEquals("a_x2a_b", h.getSafeName("a*b"));
        // A leading digit gets an underscore prefix, and a Java keyword gets a trailing
        // underscore.
        assertEquals("_1st", h.getSafeName("1st"));
        assertEquals("class_", h.getSafeName("class"));
        assertEquals("chars", h.getSafeName("chars".toCharArray()));
    }

    @Test
    void eachFunctionStyleIsQueuedOnce()
    {
        DataFlowCodeGenerationHelper h = new DataFlowCodeGenerationHelper("C", new CodeGenerationSettings());
        h.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(null));
        // The second identical conventional request is dropped, so the iterator below sees only
        // two entries.
        h.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(null));
        h.requestFunctionGeneration(new StreamOptimizedFunctionGenerationStyle(null));
        Iterator it = h.functionGenerationRequestsIterator();
        assertTrue(it.next() instanceof ConventionalFunctionGenerationStyle);
        it.remove();
        assertTrue(it.next() instanceof StreamOptimizedFunctionGenerationStyle);
        it.remove();
        assertTrue(h.functionGenerationRequestsIsEmpty());
        // A conventional style was queued earlier and then removed, so requesting it again does
        // not re-queue it, and the queue stays empty.
        h.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(null));
        assertTrue(h.functionGenerationRequestsIsEmpty());
    }

    @Test
    void stringConstantIsAnEscapedJavaLiteral()
    {
        DataFlowCodeGenerationHelper h = new DataFlowCodeGenerationHelper("C", new CodeGenerationSettings());
        assertEquals("\"a\\\"b\\\\\\n\\u00e9\".toCharArray()", h.generateStringConstant("a\"b\\\n\u00e9"));
        // generateConstant returns a static field reference qualified by the class name, "C.s_…",
        // and stores its declaration.
        String ref = h.generateConstant("char[]", h.generateStringConstant("x"));
        assertTrue(ref.startsWith("C.s_"));
        // substring(2) strips "C." to leave the field name, which must be declared as equal to the
        // literal expression.
        assertTrue(h.getConstantDeclarations().contains(ref.substring(2) + " = \"x\".toCharArray();"));
    }

    @Test
    void streamLengthIsKnownForLiteralStreamsThroughLets()
    {
        LetInstruction let = new LetInstruction("s", StreamInstruction.charStreamLiteral("abc"), new IdentifierInstruction("s"));
        BindingEnvironment be = new BindingEnvironment();
        be.setVariableBinding(let);
        // The let binding lets the identifier s resolve to the literal "abc", so its length is
        // known to be 3.
        assertEquals(3, CodeGenerationOptUtils.getStreamLength(new IdentifierInstruction("s"), be));
        assertEquals(-1, CodeGenerationOptUtils.getStreamLength(new IdentifierInstruction("unbound"), be));
        Instruction computed = new StreamInstruction(CharType.s_charType, new Instruction[] { new IdentifierInstruction("c") });
        // The stream's element is an identifier whose value is unknown, so its length cannot be
        // worked out and -1 is returned, just as for the unbound name.
        assertEquals(-1, CodeGenerationOptUtils.getStreamLength(computed, be));
    }
}
