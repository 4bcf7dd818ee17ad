package com.ibm.xylem.types;

import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The type of a delayed computation that gives a value of the body type when forced, printed
 * (promise T).
 */
public class PromiseType extends Type implements Serializable
{
    private static final long serialVersionUID = -7410929011460262284L;

    protected Type m_bodyType;

    public PromiseType(Type bodyType)
    {
        m_bodyType = bodyType;
    }

    public Type getBodyType()
    {
        return m_bodyType;
    }

    public boolean equals(Object o)
    {
        return (o instanceof PromiseType) && ((PromiseType) o).m_bodyType.equals(m_bodyType);
    }

    public int hashCode()
    {
        return 41 + 13 * m_bodyType.hashCode();
    }

    public Type resolveType(TypeEnvironment environment)
    {
        Type body = m_bodyType.resolveType(environment);
        return body == null ? null : new PromiseType(body);
    }

    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        return new PromiseType(m_bodyType.resolveTypeAsMuchAsPossible(environment, visited));
    }

    public Type duplicateType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        return mapped != null ? mapped : new PromiseType(m_bodyType.duplicateType(typeMap));
    }

    public Type replaceType(Map typeMap)
    {
        Type mapped = (Type) typeMap.get(this);
        return mapped != null ? mapped : new PromiseType(m_bodyType.replaceType(typeMap));
    }

    public Type expandTypeAliases(Module module)
    {
        return new PromiseType(m_bodyType.expandTypeAliases(module));
    }

    public boolean isFullySpecified()
    {
        return m_bodyType.isFullySpecified();
    }

    public int getChildTypeCount()
    {
        return 1;
    }

    public Type getChildType(int index)
    {
        return index == 0 ? m_bodyType : null;
    }

    public void setChildType(int index, Type child)
    {
        if (index == 0)
        {
            m_bodyType = child;
        }
    }

    public String toString()
    {
        return "(promise " + m_bodyType + ")";
    }

    public String prettyPrint()
    {
        return "(promise " + m_bodyType.prettyPrint() + ")";
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        // in bytecode a promise is a java.util.function.Supplier whose get() computes the value once
        return new org.apache.bcel.generic.ObjectType("java.util.function.Supplier");
    }

    /**
     * A promise is an object of a class made per body type, nested in the generated class: force()
     * computes the value once, by the compute() that each delay supplies, and keeps it.
     */
    public String getImplementationName(DataFlowCodeGenerationHelper helper)
    {
        String name = ("promise" + prettyPrint().hashCode()).replace('-', '_');
        String body = m_bodyType.getImplementationName(helper);
        if (helper.isTargetCPP())
        {
            helper.addTypeClass(name, "struct " + name + "_ {\nbool m_forced;\n" + body + " m_value;\n"
                + "virtual " + body + " compute() = 0;\n"
                + body + " force() { if (!m_forced) { m_value = compute(); m_forced = true; } return m_value; }\n};\n"
                + "typedef " + name + "_* " + name + ";\n");
            return name;
        }
        helper.addTypeClass(name, "static abstract class " + name + " {\nprivate boolean m_forced;\nprivate " + body + " m_value;\n"
            + "protected abstract " + body + " compute();\n"
            + "public final " + body + " force() {\nif (!m_forced) {\nm_value = compute();\nm_forced = true;\n}\nreturn m_value;\n}\n}\n");
        return helper.getClassName() + "." + name;
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        // an object of the abstract class Main$promiseN of the body type (declared once), whose
        // force() computes the value by compute() on the first force and keeps it
        String name = gen.getClassName() + "$" + ("promise" + prettyPrint().hashCode()).replace('-', '_');
        gen.declarePromiseClass(name, m_bodyType.getFCGType(gen));
        return gen.getClassReferenceType(name);
    }

    public String getDefaultValue()
    {
        return "null";
    }
}
