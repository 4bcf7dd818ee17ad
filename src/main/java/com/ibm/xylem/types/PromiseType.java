package com.ibm.xylem.types;

import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.Serializable;

/**
 * The type of a delayed computation that gives a value of the body type when forced, printed
 * (promise T).
 */
public class PromiseType extends ElementWrapperType implements Serializable
{
    private static final long serialVersionUID = -7410929011460262284L;

    public PromiseType(Type bodyType)
    {
        super(bodyType);
    }

    protected Type withElementType(Type elementType)
    {
        return new PromiseType(elementType);
    }

    public Type getBodyType()
    {
        return m_elementType;
    }

    public boolean equals(Object o)
    {
        return (o instanceof PromiseType) && ((PromiseType) o).m_elementType.equals(m_elementType);
    }

    public int hashCode()
    {
        return 41 + 13 * m_elementType.hashCode();
    }

    public String toString()
    {
        return "(promise " + m_elementType + ")";
    }

    public String prettyPrint()
    {
        return "(promise " + m_elementType.prettyPrint() + ")";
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
        String body = m_elementType.getImplementationName(helper);
        if (helper.isTargetCPP())
        {
            helper.addTypeClass(name, "struct " + name + "_ {\nbool m_forced;\n" + body + " m_value;\n"
                + name + "_() : m_forced(false) {}\n"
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
        gen.declarePromiseClass(name, m_elementType.getFCGType(gen));
        return gen.getClassReferenceType(name);
    }

    public String getDefaultValue()
    {
        return "null";
    }
}
