/*
 * Checks arithmetic, comparisons and source generation on the numerical types. Short addition must
 * wrap at sixteen bits. Comparisons of differently boxed numbers go by value. A shift operator
 * passed to evaluateOperation must throw. Generated expressions use Java operator spelling.
 */
package com.ibm.xylem.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class NumericalTypeTest
{
    @Test
    void shortArithmeticWrapsToSixteenBits()
    {
        // 32767 + 1 wraps to -32768, the lowest short; the result comes back as a Long.
        assertEquals(Long.valueOf(-32768),
            ShortType.s_shortType.evaluateOperation(Long.valueOf(32767), Long.valueOf(1), INumericalType.s_add));
    }

    @Test
    void comparisonsOfMixedNumberClassesUseNumericValue()
    {
        // evaluateOperation also evaluates comparison operators; 3 >= 3 is true.
        assertEquals(Boolean.TRUE,
            IntType.s_intType.evaluateOperation(Integer.valueOf(3), Integer.valueOf(3), INumericalType.s_gte));
        // A Long and an Integer are compared by value, so 2 > 3 is false.
        assertEquals(Boolean.FALSE,
            LongType.s_longType.evaluateComparisonOperation(Long.valueOf(2), Integer.valueOf(3), INumericalType.s_gt));
        // BigInteger operands compare by value too: 1 < 10.
        assertEquals(Boolean.TRUE,
            BigIntegerType.s_bigIntegerType.evaluateOperation(BigInteger.ONE, BigInteger.TEN, INumericalType.s_lt));
    }

    @Test
    void nonComparisonOperatorIsNotEvaluatedAsComparison()
    {
        // The left shift on a byte type throws instead of returning a value.
        assertThrows(UnsupportedOperationException.class,
            () -> ByteType.s_byteType.evaluateOperation(Byte.valueOf((byte) 1), Byte.valueOf((byte) 1), INumericalType.s_bsLeft));
    }

    @Test
    void sourceOperationsUseOperatorSpelling()
    {
        assertEquals("(a >>> b)", IntType.s_intType.generateCodeForOperation("a", "b", INumericalType.s_bsRightNE));
        // Negation has no right operand, so null is passed for it.
        assertEquals("(-a)", LongType.s_longType.generateCodeForOperation("a", null, INumericalType.s_negate));
    }
}
