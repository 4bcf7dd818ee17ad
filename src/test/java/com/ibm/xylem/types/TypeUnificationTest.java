/*
 * Checks type unification, resolution, duplication and printing against a type environment with no
 * module. Unifying binds type variables, including those nested inside streams and lambdas, and
 * resolving afterwards shows the binding. Mismatches raise TypeCheckException: a variable bound
 * inside itself, lambdas with different parameter counts, different tags, arrays of different
 * dimensions, and different Java classes. duplicateType and TypeLambda.apply substitute variables,
 * and prettyPrint gives the textual syntax.
 */
package com.ibm.xylem.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;

class TypeUnificationTest
{
    /**
     * JUnit makes a new test instance for each test method by default, so bindings do not carry
     * from one test to the next.
     */
    private final TypeEnvironment m_env = new TypeEnvironment((Module) null);

    @Test
    void unifyingBindsVariableInsideStream() throws Exception
    {
        TypeVariable t = new TypeVariable();
        Type stream = t.getStreamType();
        // Before unification t is unbound, so resolving the stream gives null.
        assertNull(stream.resolveType(m_env));

        m_env.unify(stream, CharType.s_charType.getStreamType(), null);

        assertEquals(CharType.s_charType.getStreamType(), stream.resolveType(m_env));
        // A char stream prints as char[].
        assertEquals("char[]", stream.resolveType(m_env).prettyPrint());
    }

    @Test
    void unboundVariableStaysWhenResolvingAsMuchAsPossible()
    {
        TypeVariable t = new TypeVariable();
        PromiseType promise = new PromiseType(t);

        assertNull(promise.resolveType(m_env));
        // Resolving as much as possible keeps the unbound variable itself in place instead of
        // failing.
        PromiseType partly = (PromiseType) promise.resolveTypeAsMuchAsPossible(m_env, new HashSet());
        assertSame(t, partly.getBodyType());
    }

    @Test
    void variableCannotBeBoundToTypeContainingIt()
    {
        TypeVariable t = new TypeVariable();
        Type tuple = new TupleType(new Type[] { IntType.s_intType, t });

        // t would have to equal a tuple containing t, which can never hold, so unification fails.
        assertThrows(TypeCheckException.class, () -> m_env.unify(t, tuple, null));
    }

    @Test
    void lambdaUnificationBindsParametersAndResult() throws Exception
    {
        TypeVariable parameter = new TypeVariable();
        TypeVariable result = new TypeVariable();

        m_env.unify(new LambdaType(new Type[] { parameter }, result, true),
            new LambdaType(new Type[] { IntType.s_intType }, CharType.s_charType, true), null);

        assertSame(IntType.s_intType, parameter.resolveType(m_env));
        assertSame(CharType.s_charType, result.resolveType(m_env));
    }

    @Test
    void lambdaWithOtherParameterCountIsTypeError()
    {
        Type one = new LambdaType(new Type[] { new TypeVariable() }, IntType.s_intType, true);
        Type two = new LambdaType(new Type[] { IntType.s_intType, IntType.s_intType }, IntType.s_intType, true);

        // One parameter against two fails even though the single parameter is an unbound variable.
        assertThrows(TypeCheckException.class, () -> m_env.unify(one, two, null));
    }

    @Test
    void differentTagsAreTypeError()
    {
        Type a = new TagType("a", new TypeVariable());
        Type b = new TagType("b", IntType.s_intType);

        // Tag names a and b differ, so unification fails even though a's content is a variable.
        assertThrows(TypeCheckException.class, () -> m_env.unify(a, b, null));
    }

    @Test
    void javaArraysMustHaveSameDimensions()
    {
        Type flat = new JavaArrayType(new TypeVariable(), 1);
        Type square = new JavaArrayType(IntType.s_intType, 2);

        // A variable element type does not help: 1 dimension against 2 fails.
        assertThrows(TypeCheckException.class, () -> m_env.unify(flat, square, null));
    }

    @Test
    void javaObjectTypesMustNameSameClass() throws Exception
    {
        // Two separately made types that name java.lang.String unify.
        m_env.unify(new JavaObjectType("java.lang.String"), JavaObjectType.s_javaStringType, null);

        assertThrows(TypeCheckException.class,
            () -> m_env.unify(new JavaObjectType("java.lang.Object"), JavaObjectType.s_javaStringType, null));
    }

    @Test
    void duplicateGivesOneFreshVariablePerVariable()
    {
        TypeVariable t = new TypeVariable();
        TupleType pair = new TupleType(new Type[] { t, t });

        // The map is shared within one duplication, so both occurrences of t map to a single fresh
        // variable.
        TupleType copy = (TupleType) pair.duplicateType(new HashMap());

        assertNotSame(t, copy.getElementTypes()[0]);
        assertSame(copy.getElementTypes()[0], copy.getElementTypes()[1]);
        // The original tuple still holds t, so duplication leaves it unchanged.
        assertSame(t, pair.getElementTypes()[0]);
    }

    @Test
    void typeAliasReplacesItsParameters()
    {
        TypeVariable a = new TypeVariable();
        TypeLambda pairOf = new TypeLambda(new TypeVariable[] { a }, new TupleType(new Type[] { a, a }));

        // apply replaces a with int in (tuple a a); giving no argument for the one parameter
        // throws.
        assertEquals("(tuple int int)", pairOf.apply(new Type[] { IntType.s_intType }).prettyPrint());
        assertThrows(RuntimeException.class, () -> pairOf.apply(new Type[0]));
    }

    @Test
    void typesPrintInTheTextualSyntax()
    {
        Type string = JavaObjectType.s_javaStringType;
        assertEquals("(lambda (int char[]) (nullable (java java.lang.String)))",
            new LambdaType(new Type[] { IntType.s_intType, CharType.s_charType.getStreamType() },
                new NullableType(string), true).prettyPrint());
        // Tags, Java arrays and promises each print in their own form inside the union.
        assertEquals("(union (tag x short) (java-array unit 2) (promise int))",
            new UnionType(new Type[] { new TagType("x", ShortType.s_shortType),
                new JavaArrayType(UnitType.s_unitType, 2), new PromiseType(IntType.s_intType) }).prettyPrint());
        // toString of a Java object type gives just the class name, without the (java ...) wrapper
        // that prettyPrint shows.
        assertEquals("java.lang.String", string.toString());
    }
}
