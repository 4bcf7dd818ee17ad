package com.ibm.xylem.optimizers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.optimizers.partialeval.LetChainManager;
import com.ibm.xylem.utils.XylemError;

class FreeVariablesAndLetChainsTest
{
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
        assertEquals(1, FindFreeVariables.findFreeVariables(expr).size());
    }

    @Test
    void chainedValuesAreBoundOutermostFirstAroundTheBody()
    {
        LetChainManager lcm = new LetChainManager();
        Instruction one = LiteralInstruction.booleanTrueLiteral();
        Instruction two = LiteralInstruction.booleanTrueLiteral();
        IdentifierInstruction id1 = lcm.insertBody(one, null);
        IdentifierInstruction id2 = lcm.insertBody(two, null);
        Instruction body = new IdentifierInstruction("result");
        LetInstruction outer = (LetInstruction) lcm.wrap(body);

        assertEquals(id1.getVariable(), outer.getName());
        assertSame(one, outer.getValue());
        LetInstruction inner = (LetInstruction) outer.getBody();
        assertEquals(id2.getVariable(), inner.getName());
        assertSame(two, inner.getValue());
        assertSame(body, inner.getBody());
        assertNotEquals(id1.getVariable(), id2.getVariable());
    }

    @Test
    void aLetCannotBeBoundInsideItsOwnChain()
    {
        LetInstruction self = new LetInstruction("s", LiteralInstruction.booleanTrueLiteral(), null);
        assertThrows(XylemError.class, () -> new LetChainManager().insertBody(self, self));
    }

    @Test
    void reconstructLetsNestsInListOrder()
    {
        List lets = new ArrayList();
        lets.add(new LetInstruction("a", LiteralInstruction.booleanTrueLiteral(), null));
        lets.add(new LetInstruction("b", new IdentifierInstruction("a"), null));
        Instruction body = new IdentifierInstruction("b");
        Instruction result = OptimizerUtilities.reconstructLets(body, lets, false);

        assertSame(lets.get(0), result);
        assertSame(lets.get(1), ((LetInstruction) result).getBody());
        assertSame(body, ((LetInstruction) lets.get(1)).getBody());
        assertEquals(new HashSet(), names(FindFreeVariables.findFreeVariables(result)));
    }
}
