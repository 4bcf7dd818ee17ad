package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.util.HashSet;

/**
 * A declared class: a name and typed fields, read with ReadFieldInstruction. Like an abstract data
 * type it is generated as a class nested in the generated class and referred to through NamedType.
 */
public class ClassType extends CompoundType
{
    private static final long serialVersionUID = -1197470716826392545L;

    protected String m_name;

    protected Field[] m_fields;

    public ClassType(String name, Field[] fields)
    {
        m_name = name;
        m_fields = fields;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Gives the field of that name, or null when the class has none.
     */
    public Field resolveField(String name, TypeEnvironment environment)
    {
        for (int i = 0; i < m_fields.length; i++)
        {
            if (m_fields[i].m_name.equals(name))
            {
                return m_fields[i];
            }
        }
        return null;
    }

    public boolean refersToType(Type type, ITypeStore typeStore, HashSet typesPosted)
    {
        for (int i = 0; i < m_fields.length; i++)
        {
            if (componentRefersToType(m_fields[i].m_type, type, typeStore, typesPosted))
            {
                return true;
            }
        }
        return false;
    }

    public String getImplementationName(DataFlowCodeGenerationHelper gen)
    {
        if (gen.isTargetCPP())
        {
            return gen.getSafeName(m_name);
        }
        return gen.getClassName() + "." + gen.getSafeName(m_name);
    }

    /**
     * Java / C++ source: the class (struct) nested in the generated class, with a public member
     * per field, named as ReadFieldInstruction reads it.
     */
    public void generateCode(DataFlowCodeGenerationHelper gen)
    {
        String name = gen.getSafeName(m_name);
        StringBuffer text = new StringBuffer(gen.isTargetCPP() ? "struct " + name + "_ {\n" : "static class " + name + " {\n");
        for (int i = 0; i < m_fields.length; i++)
        {
            text.append(gen.isTargetCPP() ? "" : "public ").append(m_fields[i].m_type.getImplementationName(gen))
                .append(' ').append(m_fields[i].m_name).append(";\n");
        }
        text.append(gen.isTargetCPP() ? "};\ntypedef " + name + "_* " + name + ";\n" : "}\n");
        gen.addTypeClass(name, text.toString());
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper gen)
    {
        return new ObjectType(gen.getClassName() + "$" + gen.getSafeName(m_name));
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        return gen.getClassReferenceType(gen.getClassName() + "$" + m_name);
    }

    /**
     * A field of a declared class.
     */
    public static class Field implements java.io.Serializable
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
