/*
 * Builds small classes with BCELCodeGenerationHelper and InstructionListBuilder, then loads them
 * through Loader, which defines each class from the bytes handed over when finish runs. The
 * methods are then called by reflection. The tests check three things: a pooled char-array
 * constant is built once in the static initialiser, an appended system error is thrown as
 * XylemError at run time, and addMethodToClass rejects a method whose code is too large.
 */
package com.ibm.xylem.codegen.bcel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;
import org.junit.jupiter.api.Test;

import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.utils.XylemError;

class BytecodeBuilderTest
{
    /** Collects generated classes and defines them in a fresh loader. */
    static class Loader extends ClassLoader implements ClassCollector
    {
        /**
         * Maps each class name to its class-file bytes; acceptGeneratedClass fills it and
         * findClass reads from it.
         */
        final Map m_bytes = new HashMap();

        Loader() { super(BytecodeBuilderTest.class.getClassLoader()); }

        public void acceptGeneratedClass(JavaClass javaClass) { m_bytes.put(javaClass.getClassName(), javaClass.getBytes()); }

        public void acceptGeneratedResource(Resource resource) { }

        /**
         * Called only after the parent loader fails to find the name; a name that was never
         * collected raises ClassNotFoundException.
         */
        protected Class findClass(String name) throws ClassNotFoundException
        {
            byte[] b = (byte[]) m_bytes.get(name);
            if (b == null) throw new ClassNotFoundException(name);
            return defineClass(name, b, 0, b.length);
        }
    }

    /**
     * Builds a public static method in the helper's class on its constant pool, with parameters
     * named a0, a1 and so on.
     */
    private static MethodGen staticMethod(BCELCodeGenerationHelper h, String name, Type ret, Type[] args, InstructionListBuilder il)
    {
        String[] names = new String[args.length];
        for (int i = 0; i < args.length; i++) names[i] = "a" + i;
        return new MethodGen(Const.ACC_PUBLIC | Const.ACC_STATIC, ret, args, names, name, h.getClassName(), il.getInstructionList(), h.m_cgh.m_cpg);
    }

    private static InstructionListBuilder newList(BCELCodeGenerationHelper h)
    {
        return new InstructionListBuilder(h, new InstructionList(), h.m_cgh);
    }

    @Test
    void pooledConstantIsBuiltOnceInTheStaticInitialiser() throws Exception
    {
        Loader loader = new Loader();
        BCELCodeGenerationHelper h = new BCELCodeGenerationHelper("GenConst", null, new CodeGenerationSettings(), loader);
        InstructionListBuilder first = newList(h);
        // false means the constant does not exist yet; the caller then emits its construction
        // between startConstantGeneration and finishConstantGeneration, and
        // finishConstantGeneration also loads the constant into first.
        assertFalse(h.insertConstant("chars/abc", BCELCodeGenerationHelper.s_charArrayType, first));
        InstructionListBuilder init = h.startConstantGeneration();
        init.appendConstant("abc");
        init.appendStringToCharArray();
        h.finishConstantGeneration("chars/abc", BCELCodeGenerationHelper.s_charArrayType, first);
        first.appendAReturn();
        InstructionListBuilder second = newList(h);
        // true means the constant already exists, so a load of it is appended to second with no
        // construction code.
        assertTrue(h.insertConstant("chars/abc", BCELCodeGenerationHelper.s_charArrayType, second));
        second.appendAReturn();
        h.addMethodToClass(staticMethod(h, "first", BCELCodeGenerationHelper.s_charArrayType, new Type[0], first), h.m_cgh);
        h.addMethodToClass(staticMethod(h, "second", BCELCodeGenerationHelper.s_charArrayType, new Type[0], second), h.m_cgh);
        h.finish();

        Class c = loader.loadClass("GenConst");
        Object a = c.getMethod("first", new Class[0]).invoke(null, new Object[0]);
        Object b = c.getMethod("second", new Class[0]).invoke(null, new Object[0]);
        assertArrayEquals("abc".toCharArray(), (char[]) a);
        // Both methods return the same array object, so the constant was built once and shared.
        assertTrue(a == b);
    }

    @Test
    void generatedSystemErrorIsThrownAtRunTime() throws Exception
    {
        Loader loader = new Loader();
        BCELCodeGenerationHelper h = new BCELCodeGenerationHelper("GenThrow", null, new CodeGenerationSettings(), loader);
        InstructionListBuilder il = newList(h);
        // The generated code throws XylemError with this message; reflection wraps it in an
        // InvocationTargetException.
        il.appendThrowRuntimeSystemError("no match");
        h.addMethodToClass(staticMethod(h, "fail", Type.VOID, new Type[0], il), h.m_cgh);
        h.finish();

        Method m = loader.loadClass("GenThrow").getMethod("fail", new Class[0]);
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> m.invoke(null, new Object[0]));
        assertTrue(e.getCause() instanceof XylemError);
        assertEquals("no match", e.getCause().getMessage());
    }

    @Test
    void oversizedMethodIsRejected()
    {
        BCELCodeGenerationHelper h = new BCELCodeGenerationHelper("GenHuge", null, new CodeGenerationSettings(), new Loader());
        InstructionListBuilder il = newList(h);
        // 22000 × (3-byte sipush + 1-byte pop) = 88000 bytes, more than the 65535 bytes the JVM
        // allows for a method's code.
        for (int i = 0; i < 22000; i++) {
            il.appendConstant(1000);   // sipush: 3 bytes each
            il.appendPop();
        }
        il.appendReturn();
        // The size is checked when the method is added, before finish is ever reached.
        assertThrows(BCELCodeGenerationHelper.BCELFunctionSizeException.class,
            () -> h.addMethodToClass(staticMethod(h, "huge", Type.VOID, new Type[0], il), h.m_cgh));
    }
}
