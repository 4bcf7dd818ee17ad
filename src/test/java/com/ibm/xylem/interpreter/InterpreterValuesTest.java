/*
 * Checks how interpreter stream values convert to the Java value of a static type. A string stream
 * becomes a char[] for a char stream type and a String for the Java string type. A list of
 * Integers becomes an int[] for an int stream.
 */
package com.ibm.xylem.interpreter;

import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.StreamType;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class InterpreterValuesTest {

    @Test
    void streamsConvertToTheJavaValueOfTheStaticType() {
        assertArrayEquals(new char[] {'h', 'i'}, (char[]) new StringStream("hi").convert(CharType.s_charType.getStreamType()));
        assertEquals("hi", new StringStream("hi").convert(JavaObjectType.s_javaStringType));
        // The list holds boxed Integers, so the conversion to int[] has to unbox each element.
        ListStream ints = new ListStream(new java.util.ArrayList(Arrays.asList(new Integer[] {Integer.valueOf(4), Integer.valueOf(5)})));
        assertArrayEquals(new int[] {4, 5}, (int[]) ints.convert(new StreamType(IntType.s_intType)));
    }
}
