package com.ibm.xylem.interpreter;

import java.lang.reflect.Constructor;

/**
 * Reflection helpers of the interpreter.
 */
public final class InterpreterUtilities {
    private InterpreterUtilities() {
    }

    /**
     * The public constructor of the class whose parameters accept the given argument types: the
     * exact match if there is one, else the first whose every parameter is assignable from the
     * argument type (a primitive parameter accepts its own primitive or wrapper). A null argument
     * type accepts any reference parameter.
     */
    public static Constructor getConstructor(Class javaClass, Class[] argTypes) throws NoSuchMethodException {
        try {
            return javaClass.getConstructor(argTypes);
        } catch (NoSuchMethodException e) {
            Constructor[] candidates = javaClass.getConstructors();
            for (int i = 0; i < candidates.length; i++) {
                Class[] params = candidates[i].getParameterTypes();
                if (params.length != argTypes.length) continue;
                boolean fits = true;
                for (int j = 0; j < params.length && fits; j++) {
                    fits = accepts(params[j], argTypes[j]);
                }
                if (fits) return candidates[i];
            }
            throw e;
        }
    }

    private static boolean accepts(Class param, Class arg) {
        if (arg == null) return !param.isPrimitive();
        if (param.isAssignableFrom(arg)) return true;
        return param.isPrimitive() ? wrapper(param) == arg : (arg.isPrimitive() && param.isAssignableFrom(wrapper(arg)));
    }

    private static Class wrapper(Class primitive) {
        if (primitive == Integer.TYPE) return Integer.class;
        if (primitive == Boolean.TYPE) return Boolean.class;
        if (primitive == Character.TYPE) return Character.class;
        if (primitive == Long.TYPE) return Long.class;
        if (primitive == Double.TYPE) return Double.class;
        if (primitive == Float.TYPE) return Float.class;
        if (primitive == Short.TYPE) return Short.class;
        if (primitive == Byte.TYPE) return Byte.class;
        return primitive;
    }
}
