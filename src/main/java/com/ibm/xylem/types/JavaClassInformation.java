package com.ibm.xylem.types;

import com.ibm.xylem.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * What the type checker knows about a Java class: its public fields, found by reflection, with
 * their types expressed as xylem types.
 */
public class JavaClassInformation
{
    protected String m_className;

    protected Class m_class;

    private final Map m_fields = new HashMap();

    /**
     * @param className the class name as written
     * @param javaClass the loaded class, or null when it cannot be loaded (then it has no fields)
     */
    public JavaClassInformation(String className, Class javaClass)
    {
        m_className = className;
        m_class = javaClass;
    }

    /**
     * Gives the public field of that name (declared or inherited), or null if there is none.
     */
    public Field getField(String name)
    {
        Field field = (Field) m_fields.get(name);
        if (field == null && m_class != null)
        {
            try
            {
                java.lang.reflect.Field f = m_class.getField(name);
                field = new Field(name, typeOf(f.getType()));
                m_fields.put(name, field);
            }
            catch (NoSuchFieldException e)
            {
                return null;
            }
        }
        return field;
    }

    /**
     * Maps a Java class to the xylem type of its values: primitives to the primitive types,
     * arrays to Java array types, and any other class to a Java object type.
     */
    public static Type typeOf(Class c)
    {
        if (c == int.class) return IntType.s_intType;
        if (c == long.class) return LongType.s_longType;
        if (c == double.class) return DoubleType.s_doubleType;
        if (c == float.class) return FloatType.s_floatType;
        if (c == boolean.class) return BooleanType.s_booleanType;
        if (c == byte.class) return ByteType.s_byteType;
        if (c == short.class) return ShortType.s_shortType;
        if (c == char.class) return CharType.s_charType;
        if (c.isArray())
        {
            int dimensions = 0;
            Class element = c;
            while (element.isArray())
            {
                element = element.getComponentType();
                dimensions++;
            }
            return new JavaArrayType(typeOf(element), dimensions);
        }
        if (c == String.class) return JavaObjectType.s_javaStringType;
        return new JavaObjectType(c.getName().replace('$', '.'));
    }

    /**
     * A field of a Java class.
     */
    public static class Field
    {
        protected String m_name;

        protected Type m_type;

        public Field(String name, Type type)
        {
            m_name = name;
            m_type = type;
        }

        public Type getType()
        {
            return m_type;
        }
    }
}
