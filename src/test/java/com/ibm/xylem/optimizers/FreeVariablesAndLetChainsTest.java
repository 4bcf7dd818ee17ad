/*
 * Checks FindFreeVariables on nested let instructions. A let's name is bound only in its body, not
 * in its own value. Names held as char[] and as String count as one variable.
 */
package com.ibm.xylem.optimizers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;

class FreeVariablesAndLetChainsTest
{
    /**
     * Converts any char[] names in the result into Strings so the set can be compared with a set
     * of Strings.
     */
    private static Set names(Set found)
    {
        Set s = new HashSet();
        for (Object o : found) s.add(o instanceof char[] ? new String((char[]) o) : o);
        return s;
    }

    @Test
    void letBindsItsNameInTheBodyOnly()
    {
        // (let x = (x) in (let y = (z) in (x y w)))  -- the value's x is the outer one
        Instruction inner = new LetInstruction("y", new IdentifierInstruction("z"),
            new IdentifierInstruction("w"));
        // The outer value x is free because a let does not bind its own value. The inner x refers
        // to the outer binding. z and w are free, and y and q are bound, which gives {x, z, w}.
        Instruction expr = new LetInstruction("x", new IdentifierInstruction("x"),
            new LetInstruction("q", new IdentifierInstruction("x"), inner));
        assertEquals(new HashSet(Arrays.asList(new String[] { "x", "z", "w" })),
            names(FindFreeVariables.findFreeVariables(expr)));
    }

    @Test
    void charArrayAndStringNamesAreOneVariable()
    {
        Instruction expr = new LetInstruction("a", new IdentifierInstruction("v".toCharArray()),
            new IdentifierInstruction("v"));
        // The char[] v in the value and the String "v" in the body are both free, yet the result
        // holds one entry.
        assertEquals(1, FindFreeVariables.findFreeVariables(expr).size());
    }
}
