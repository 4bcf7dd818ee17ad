/*
 * Models a function type as a parameter array, a return type and a purity flag. Each Type
 * transformation builds a new LambdaType by applying the same operation to every parameter and
 * then to the return type, keeping the purity flag. Children are indexed with the parameters first
 * and the return type at index length. For code generation, a class name is derived from the hash
 * of the printed type, and each back end is asked to declare the closure base class under that
 * name. The data-flow helper gets Java or C++ source text, while BCEL and FCG use
 * declareLambdaClass and refer to that class by reference.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.res.XylemMsg;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * The type of a function value (closure), printed (lambda (T1 T2 ...) R). Two function types
 * match when they take the same number of parameters, agree on purity, and have matching
 * parameter and return types. The child types are the parameter types followed by the return
 * type.
 */
public class LambdaType extends Type implements Serializable
{
    private static final long serialVersionUID = 1931462709386453227L;

    /**
     * Stored as passed, with no copy: getElementTypes returns this same array, so changes by a
     * caller show up here, and setChildType writes into it.
     */
    protected Type[] m_elementTypes;

    protected Type m_returnType;

    /**
     * Whether calling the function has no side effects.
     */
    protected boolean m_isPure;

    public LambdaType(Type[] parameterTypes, Type returnType, boolean isPure)
    {
        m_elementTypes = parameterTypes;
        m_returnType = returnType;
        m_isPure = isPure;
    }

    /**
     * @return the parameter types
     */
    public Type[] getElementTypes()
    {
        return m_elementTypes;
    }

    public Type getReturnType()
    {
        return m_returnType;
    }

    /**
     * Changes this instance in place, which also changes equals and hashCode, so an instance
     * already held as a map key is no longer found under its old hash.
     */
    public void setReturnType(Type returnType)
    {
        m_returnType = returnType;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof LambdaType))
        {
            return false;
        }
        LambdaType other = (LambdaType) o;
        // Purity takes part in equality, but hashCode leaves it out, so a pure and an impure type
        // with the same signature are unequal yet hash alike, which the equals/hashCode contract
        // allows.
        return m_isPure == other.m_isPure && m_returnType.equals(other.m_returnType)
            && Arrays.equals(m_elementTypes, other.m_elementTypes);
    }

    public int hashCode()
    {
        return 37 * Arrays.hashCode(m_elementTypes) + m_returnType.hashCode();
    }

    public void unify(TypeEnvironment environment, Type type, Instruction location) throws TypeCheckException
    {
        if (type instanceof LambdaType)
        {
            LambdaType other = (LambdaType) type;
            // Only two function types are compared here: (lambda (int) int) against (lambda (int
            // int) int), or a pure against an impure one, throws at once; any other type is left
            // to super.unify.
            if (other.m_elementTypes.length != m_elementTypes.length || other.m_isPure != m_isPure)
            {
                throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                    "Type " + type.prettyPrint() + " not compatible with " + prettyPrint()), location);
            }
        }
        super.unify(environment, type, location);
    }

    public Type resolveType(TypeEnvironment environment)
    {
        Type[] parameters = new Type[m_elementTypes.length];
        for (int i = 0; i < parameters.length; i++)
        {
            // Parameters are resolved left to right and the first null stops everything, so the
            // return type is resolved only when every parameter succeeded.
            parameters[i] = m_elementTypes[i].resolveType(environment);
            if (parameters[i] == null)
            {
                return null;
            }
        }
        Type result = m_returnType.resolveType(environment);
        if (result == null)
        {
            return null;
        }
        return new LambdaType(parameters, result, m_isPure);
    }

    /**
     * No child can stop this walk; every parameter and then the return type are resolved with the
     * same visited set.
     */
    public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set visited)
    {
        Type[] parameters = new Type[m_elementTypes.length];
        for (int i = 0; i < parameters.length; i++)
        {
            parameters[i] = m_elementTypes[i].resolveTypeAsMuchAsPossible(environment, visited);
        }
        return new LambdaType(parameters, m_returnType.resolveTypeAsMuchAsPossible(environment, visited), m_isPure);
    }

    public Type duplicateType(Map typeMap)
    {
        // If this exact type is a key in the map, its mapped value is returned and no child is
        // visited.
        Type mapped = (Type) typeMap.get(this);
        if (mapped != null)
        {
            return mapped;
        }
        Type[] parameters = new Type[m_elementTypes.length];
        for (int i = 0; i < parameters.length; i++)
        {
            parameters[i] = m_elementTypes[i].duplicateType(typeMap);
        }
        return new LambdaType(parameters, m_returnType.duplicateType(typeMap), m_isPure);
    }

    public Type replaceType(Map typeMap)
    {
        // Same shortcut as duplicateType; only the per-child operation differs.
        Type mapped = (Type) typeMap.get(this);
        if (mapped != null)
        {
            return mapped;
        }
        Type[] parameters = new Type[m_elementTypes.length];
        for (int i = 0; i < parameters.length; i++)
        {
            parameters[i] = m_elementTypes[i].replaceType(typeMap);
        }
        return new LambdaType(parameters, m_returnType.replaceType(typeMap), m_isPure);
    }

    public Type expandTypeAliases(Module module)
    {
        Type[] parameters = new Type[m_elementTypes.length];
        for (int i = 0; i < parameters.length; i++)
        {
            parameters[i] = m_elementTypes[i].expandTypeAliases(module);
        }
        return new LambdaType(parameters, m_returnType.expandTypeAliases(module), m_isPure);
    }

    public boolean isFullySpecified()
    {
        // Every parameter and the return type must be fully specified; with no parameters, only
        // the return type decides.
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            if (!m_elementTypes[i].isFullySpecified())
            {
                return false;
            }
        }
        return m_returnType.isFullySpecified();
    }

    public int getChildTypeCount()
    {
        return m_elementTypes.length + 1;
    }

    public Type getChildType(int index)
    {
        // With two parameters, indices 0 and 1 are the parameters and index 2 is the return type;
        // an index above the parameter count throws ArrayIndexOutOfBoundsException.
        return index == m_elementTypes.length ? m_returnType : m_elementTypes[index];
    }

    public void setChildType(int index, Type child)
    {
        if (index == m_elementTypes.length)
        {
            m_returnType = child;
        }
        else
        {
            m_elementTypes[index] = child;
        }
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer("(lambda (");
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            if (i > 0)
            {
                b.append(' ');
            }
            b.append(m_elementTypes[i]);
        }
        return b.append(") ").append(m_returnType).append(')').toString();
    }

    public String prettyPrint()
    {
        StringBuffer b = new StringBuffer("(lambda (");
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            if (i > 0)
            {
                b.append(' ');
            }
            b.append(m_elementTypes[i].prettyPrint());
        }
        return b.append(") ").append(m_returnType.prettyPrint()).append(')').toString();
    }

    /**
     * The generated closure class is named "lambda" plus the hash of the printed type, with '-'
     * replaced by '_', so equal function types share one class name.
     */
    protected String generateLambdaTypeName(CodeGeneration gen)
    {
        // The hash can be negative: a hash of -42 gives "lambda-42", which becomes "lambda_42", so
        // the name stays usable as an identifier.
        return ("lambda" + prettyPrint().hashCode()).replace('-', '_');
    }

    // The closure base class itself (an abstract "invoke" method with these parameter and return
    // types) is declared by the back ends: getImplementationName declares it through
    // BCELCodeGenerationHelper.declareLambdaClass for bytecode, FcgCodeGen.declareLambdaClass for FCG.

    public String getImplementationName(DataFlowCodeGenerationHelper gen)
    {
        String name = generateLambdaTypeName(gen);
        StringBuffer parameters = new StringBuffer();
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            if (i > 0)
                parameters.append(", ");
            // Parameters are written as "T0 p0, T1 p1", each using its type's implementation name,
            // for the invoke signature.
            parameters.append(m_elementTypes[i].getImplementationName(gen)).append(" p").append(i);
        }
        String result = m_returnType.getImplementationName(gen);
        // For C++ the abstract struct takes the name plus a trailing underscore, and the name
        // itself becomes a typedef for a pointer to it, so callers use the bare name.
        if (gen.isTargetCPP())
        {
            gen.addTypeClass(name, "struct " + name + "_ {\nvirtual " + result + " invoke(" + parameters + ") = 0;\n};\n"
                + "typedef " + name + "_* " + name + ";\n");
            return name;
        }
        // For Java the class is nested as a static abstract class, so the returned name is
        // qualified with the generated class name, e.g. Outer.lambda_42.
        gen.addTypeClass(name, "static abstract class " + name + " {\npublic abstract " + result + " invoke(" + parameters + ");\n}\n");
        return gen.getClassName() + "." + name;
    }

    public String getImplementationName(BCELCodeGenerationHelper gen)
    {
        // The name joins the generated class and the derived name with '$', the binary form of a
        // nested class, and the class is declared on each call.
        String name = gen.getClassName() + "$" + generateLambdaTypeName(gen);
        gen.declareLambdaClass(name, this);
        return name;
    }

    public String getImplementationName(FcgCodeGen gen)
    {
        String name = gen.getClassName() + "$" + generateLambdaTypeName(gen);
        // The parameter and return types are converted to FCG types before the closure class is
        // declared under the nested name.
        FcgType[] parameters = new FcgType[m_elementTypes.length];
        for (int i = 0; i < m_elementTypes.length; i++)
        {
            parameters[i] = m_elementTypes[i].getFCGType(gen);
        }
        gen.declareLambdaClass(name, m_returnType.getFCGType(gen), parameters);
        return name;
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper gen)
    {
        // Goes through getImplementationName, so asking for the BCEL type also declares the
        // closure class.
        return new ObjectType(getImplementationName(gen));
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        // Same for FCG: getting the type declares the class and gives a reference to it.
        return gen.getClassReferenceType(getImplementationName(gen));
    }

    public String getDefaultValue()
    {
        return "null";
    }
}
