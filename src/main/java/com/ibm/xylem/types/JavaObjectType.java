package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.res.XylemMsg;

import java.io.Serializable;

/**
 * The type of a Java object of a named class, printed as the class name inside "(java ...)".
 * Two such types match only when they name the same class. The class name is kept in source
 * form, so a nested class is written with dots, e.g. a.b.Outer.Inner.
 */
public class JavaObjectType extends Type implements Serializable
{
    private static final long serialVersionUID = -3327962651062346690L;

    public static final JavaObjectType s_javaStringType = new JavaObjectType("java.lang.String");

    protected String m_className;

    private transient Class m_class;

    private transient JavaClassInformation m_information;

    public JavaObjectType(String className)
    {
        m_className = className;
    }

    public String getClassName()
    {
        return m_className;
    }

    /**
     * Gives the fields of the class, read by reflection. A class that cannot be loaded has no
     * fields.
     */
    public JavaClassInformation getInformation(Module module)
    {
        if (m_information == null)
        {
            Class c = null;
            try
            {
                c = getJavaType();
            }
            catch (RuntimeException | LinkageError e)
            {
                // unknown class: no fields
            }
            m_information = new JavaClassInformation(m_className, c);
        }
        return m_information;
    }

    public boolean equals(Object o)
    {
        return (o instanceof JavaObjectType) && ((JavaObjectType) o).m_className.equals(m_className);
    }

    public int hashCode()
    {
        return m_className.hashCode();
    }

    public void unify(TypeEnvironment environment, Type type, Instruction location) throws TypeCheckException
    {
        if (!equals(type))
        {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                "Type " + type.prettyPrint() + " not compatible with " + prettyPrint()), location);
        }
    }



    public String toString()
    {
        return m_className;
    }

    public String prettyPrint()
    {
        return "(java " + m_className + ")";
    }

    /**
     * Loads the class: a primitive name gives the primitive class, and a nested class written
     * with dots is found by turning the last dots into '$'. An unknown class throws
     * IllegalArgumentException.
     */
    public Class getJavaType()
    {
        if (m_class == null)
        {
            m_class = loadClass(m_className);
        }
        return m_class;
    }

    static Class loadClass(String name)
    {
        Class primitive = primitiveClass(name);
        if (primitive != null)
        {
            return primitive;
        }
        String candidate = name;
        while (true)
        {
            try
            {
                return Class.forName(candidate, false, classLoader());
            }
            catch (ClassNotFoundException e)
            {
                int dot = candidate.lastIndexOf('.');
                if (dot < 0)
                {
                    throw new IllegalArgumentException("Unknown Java class " + name);
                }
                candidate = candidate.substring(0, dot) + '$' + candidate.substring(dot + 1);
            }
        }
    }

    private static ClassLoader classLoader()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : JavaObjectType.class.getClassLoader();
    }

    private static Class primitiveClass(String name)
    {
        if ("boolean".equals(name)) return boolean.class;
        if ("byte".equals(name)) return byte.class;
        if ("char".equals(name)) return char.class;
        if ("short".equals(name)) return short.class;
        if ("int".equals(name)) return int.class;
        if ("long".equals(name)) return long.class;
        if ("float".equals(name)) return float.class;
        if ("double".equals(name)) return double.class;
        if ("void".equals(name)) return void.class;
        return null;
    }

    /**
     * The binary class name, e.g. a.b.Outer$Inner, when the class can be loaded; otherwise the
     * name as given.
     */
    private String getBinaryName()
    {
        try
        {
            return getJavaType().getName();
        }
        catch (RuntimeException | LinkageError e)
        {
            return m_className;
        }
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        Class primitive = primitiveClass(m_className);
        if (primitive != null)
        {
            return org.apache.bcel.generic.Type.getType(primitive);
        }
        return new ObjectType(getBinaryName());
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        return gen.getClassReferenceType(getBinaryName());
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper)
    {
        return m_className;
    }

    public Object createStream(Object value)
    {
        return value;
    }

    public String getDefaultValue()
    {
        if ("boolean".equals(m_className)) return "false";
        return primitiveClass(m_className) == null ? "null" : "0";
    }
}
