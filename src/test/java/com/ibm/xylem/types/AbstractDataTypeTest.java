/*
 * Checks that a constructor data type reports that it refers to a type reached only through one of
 * its fields, here a stream of Item inside Bag. It also checks that a type it does not contain is
 * not reported.
 */
package com.ibm.xylem.types;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.xylem.Binding;
import com.ibm.xylem.ITypeStore;

class AbstractDataTypeTest
{
    @Test
    void dataTypeRefersToTypesInsideItsFields()
    {
        final Map types = new HashMap();
        // The store looks names up in the map when it is asked, so filling the map after building
        // the types still works.
        ITypeStore store = name -> (CompoundType) types.get(name);
        ConstructorDataType item = new ConstructorDataType("Item", new AbstractDataType.Constructor[] {
            new AbstractDataType.Constructor("Item", new Binding[] { new Binding("c", CharType.s_charType) }) });
        ConstructorDataType bag = new ConstructorDataType("Bag", new AbstractDataType.Constructor[] {
            new AbstractDataType.Constructor("Bag", new Binding[] {
                new Binding("items", new NamedType("Item").getStreamType()) }) });
        types.put("Item", item);
        types.put("Bag", bag);

        // Bag's only field is a stream of the named type Item, so Item is found inside the stream
        // type; each call gets its own empty set.
        assertTrue(bag.refersToType(new NamedType("Item"), store, new HashSet()));
        assertFalse(bag.refersToType(IntType.s_intType, store, new HashSet()));
    }
}
