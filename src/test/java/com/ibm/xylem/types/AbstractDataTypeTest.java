package com.ibm.xylem.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.xylem.Binding;
import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Type;

class AbstractDataTypeTest
{
    @Test
    void constructorsKnowTheirDataTypeIndexAndFields()
    {
        Binding head = new Binding("head", IntType.s_intType);
        Binding tail = new Binding("tail", new NamedType("List"));
        AbstractDataType.Constructor nil = new AbstractDataType.Constructor("Nil", new Binding[0]);
        AbstractDataType.Constructor cons = new AbstractDataType.Constructor("Cons", new Binding[] { head, tail });
        ConstructorDataType list = new ConstructorDataType("List", new AbstractDataType.Constructor[] { nil, cons });

        assertSame(list, cons.getAbstractDataType());
        assertEquals(1, cons.getIndex());
        assertEquals(1, cons.findBinding(tail));
        assertEquals(0, cons.findBinding(new Binding("head", IntType.s_intType)));
        assertArrayEquals(new Type[] { IntType.s_intType, new NamedType("List") }, cons.getParameterTypes());
        assertEquals("List", list.getNamedType().getName());
        assertSame(list.getNamedType(), list.instantiateNamedType());
        assertEquals("Cons (head int) (tail List)", cons.prettyPrint());
    }

    @Test
    void dataTypeRefersToTypesInsideItsFields()
    {
        final Map types = new HashMap();
        ITypeStore store = name -> (CompoundType) types.get(name);
        ConstructorDataType item = new ConstructorDataType("Item", new AbstractDataType.Constructor[] {
            new AbstractDataType.Constructor("Item", new Binding[] { new Binding("c", CharType.s_charType) }) });
        ConstructorDataType bag = new ConstructorDataType("Bag", new AbstractDataType.Constructor[] {
            new AbstractDataType.Constructor("Bag", new Binding[] {
                new Binding("items", new NamedType("Item").getStreamType()) }) });
        types.put("Item", item);
        types.put("Bag", bag);

        assertTrue(bag.refersToType(new NamedType("Item"), store, new HashSet()));
        assertFalse(bag.refersToType(IntType.s_intType, store, new HashSet()));
    }
}
