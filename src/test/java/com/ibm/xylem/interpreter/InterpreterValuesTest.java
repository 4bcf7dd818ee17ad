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
    void listStreamSplicesAppendedStreams() {
        ListStream s = new ListStream();
        s.append(Integer.valueOf(1));
        ListStream inner = new ListStream();
        inner.append(Integer.valueOf(2));
        inner.append(Integer.valueOf(3));
        s.append(inner);
        assertEquals(3, s.size());
        assertEquals(Integer.valueOf(3), s.get(2));
    }

    @Test
    void charArrayWriterStreamCollectsCharsOfItemsAndStreams() {
        CharArrayWriterStream s = new CharArrayWriterStream();
        s.append(Character.valueOf('a'));
        s.append(new StringStream("bc"));
        assertEquals("abc", s.toString());
        assertEquals(Character.valueOf('c'), s.get(2));
    }

    @Test
    void tagStreamKeepsTaggedStreamsWholeButSplicesTagStreams() {
        TagStream inner = new TagStream();
        inner.append(new StringStream("x"));
        TagStream s = new TagStream();
        s.append(new StringStream("ab"));
        s.append(inner);
        assertEquals(2, s.size());
        assertEquals("ab", s.get(0).toString());
    }

    @Test
    void streamsConvertToTheJavaValueOfTheStaticType() {
        assertArrayEquals(new char[] {'h', 'i'}, (char[]) new StringStream("hi").convert(CharType.s_charType.getStreamType()));
        assertEquals("hi", new StringStream("hi").convert(JavaObjectType.s_javaStringType));
        ListStream ints = new ListStream(new java.util.ArrayList(Arrays.asList(new Integer[] {Integer.valueOf(4), Integer.valueOf(5)})));
        assertArrayEquals(new int[] {4, 5}, (int[]) ints.convert(new StreamType(IntType.s_intType)));
    }
}
