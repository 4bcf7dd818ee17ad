/*
 * Checks how JavaObjectType reads a Java class by reflection. Public fields of a nested class get
 * Xylem types, and a package-private field is not listed. An unknown class name gives information
 * with no fields instead of an error.
 */
package com.ibm.xylem.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class JavaObjectTypeTest
{
    public static class Holder
    {
        /**
         * count, name and grid are public, and the test expects types for all three; hidden has
         * package access and is expected to be missing.
         */
        public int count;
        public String name;
        public long[][] grid;
        int hidden;
    }

    @Test
    void publicFieldsOfNestedClassGetXylemTypes()
    {
        // The nested class is named in source form, with a dot before Holder.
        JavaObjectType type = new JavaObjectType("com.ibm.xylem.types.JavaObjectTypeTest.Holder");
        JavaClassInformation info = type.getInformation(null);

        assertSame(IntType.s_intType, info.getField("count").getType());
        assertSame(JavaObjectType.s_javaStringType, info.getField("name").getType());
        // long[][] maps to a Java array type of long with 2 dimensions.
        assertEquals(new JavaArrayType(LongType.s_longType, 2), info.getField("grid").getType());
        assertNull(info.getField("hidden"));
        // Reached from the dotted source-form name, the Java class is still Holder itself.
        assertSame(Holder.class, type.getJavaType());
    }

    @Test
    void unknownClassHasNoFields()
    {
        // A class that cannot be found yields information whose field lookup returns null.
        assertNull(new JavaObjectType("no.such.Clazz").getInformation(null).getField("x"));
    }
}
