package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.AbstractTypeStore;
import com.ibm.xylem.Binding;
import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;

/**
 * A data type defined by named constructors, each with typed fields (bindings). A value is built
 * by one constructor and is taken apart again by matching on it. The type is referred to by name
 * through getNamedType(); generated code declares one class per data type, nested in the
 * generated class, whose fields are named by getConstructorQualifiedFieldName.
 */
public abstract class AbstractDataType extends CompoundType
{
    private static final long serialVersionUID = -8052413640914209575L;

    /**
     * The constructors, in declaration order; the position is the constructor's index.
     */
    public Constructor[] m_constructors;

    /**
     * The named type referring to this data type, built on first use.
     */
    public NamedType m_cachedNamedType;

    protected String m_name;

    protected String m_moduleName;

    protected AbstractDataType()
    {
    }

    protected AbstractDataType(String name, Constructor[] constructors)
    {
        m_name = name;
        setConstructors(constructors);
    }

    /**
     * Installs the constructors and links each back to this data type.
     */
    public void setConstructors(Constructor[] constructors)
    {
        m_constructors = constructors;
        if (constructors != null)
        {
            for (int i = 0; i < constructors.length; i++)
            {
                constructors[i].m_adt = this;
            }
        }
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
        m_cachedNamedType = null;
    }

    /**
     * @return the name of the module declaring this type, or null if not set
     */
    public String getModuleName()
    {
        return m_moduleName;
    }

    public void setModuleName(String moduleName)
    {
        m_moduleName = moduleName;
        m_cachedNamedType = null;
    }

    /**
     * The named type referring to this data type; one instance is shared by all callers.
     */
    public NamedType getNamedType()
    {
        if (m_cachedNamedType == null)
        {
            m_cachedNamedType = new NamedType(getName(), getModuleName(), null);
        }
        return m_cachedNamedType;
    }

    /**
     * A type without parameters has nothing to instantiate, so this is the shared named type.
     */
    public NamedType instantiateNamedType()
    {
        return getNamedType();
    }

    /**
     * A type without parameters applied to actual types is itself.
     */
    public AbstractDataType applyADT(AbstractTypeStore store, Type[] actualTypeParameters)
    {
        return this;
    }

    public boolean refersToType(Type type, ITypeStore typeStore, HashSet typesPosted)
    {
        for (int i = 0; i < m_constructors.length; i++)
        {
            Binding[] parameters = m_constructors[i].m_parameters;
            for (int j = 0; j < parameters.length; j++)
            {
                if (componentRefersToType(parameters[j].getBindingType(), type, typeStore, typesPosted))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // The generated class of the data type is nested in the generated class, as NamedType
    // expects.

    public String getImplementationName(DataFlowCodeGenerationHelper gen)
    {
        if (gen.isTargetCPP())
        {
            return gen.getSafeName(getName());
        }
        return gen.getClassName() + "." + gen.getSafeName(getName());
    }

    public String getImplementationName(BCELCodeGenerationHelper gen)
    {
        return gen.getClassName() + "$" + gen.getSafeName(getName());
    }

    public String getImplementationName(FcgCodeGen gen)
    {
        return gen.getClassName() + "$" + getName();
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper gen)
    {
        return new ObjectType(getImplementationName(gen));
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        return gen.getClassReferenceType(getImplementationName(gen));
    }

    // Declaration, (de)serialisation and printing of the data type.

    public abstract void generateDeclarationCode(DataFlowCodeGenerationHelper helper) throws IOException;

    public abstract void generateCode(DataFlowCodeGenerationHelper helper);

    public abstract void generateCode(BCELCodeGenerationHelper helper);

    public abstract void generateCode(FcgCodeGen gen);

    public abstract void write(WriteObjectFileHelper helper) throws IOException;

    public abstract void read(ReadObjectFileHelper helper) throws Exception;

    public abstract void toString(PrettyPrinter printer, int indent);

    // Construction of values.

    public abstract String generateConstructorConstructionCode(DataFlowCodeGenerationHelper helper,
        CodeGenerationTracker tracker, Constructor constructor, Instruction[] fieldComponents, NamedType type);

    public abstract void generateConstructorConstructionCode(BCELCodeGenerationHelper helper,
        CodeGenerationTracker tracker, Constructor constructor, Instruction[] fieldComponents, NamedType type,
        InstructionListBuilder ilb);

    public abstract FcgType generateConstructorConstructionCode(FcgCodeGen gen, CodeGenerationTracker tracker,
        Constructor constructor, Instruction[] fieldComponents, NamedType type, FcgInstructionList ilist);

    // Taking values apart: the constructor index, then the fields.

    public abstract String generateConstructorTypeDeconstructionCode(DataFlowCodeGenerationHelper helper, String value);

    public abstract void generateConstructorTypeDeconstructionCode(BCELCodeGenerationHelper helper,
        InstructionListBuilder ilb);

    public abstract FcgVariable generateConstructorTypeDeconstructionCode(FcgCodeGen gen, FcgVariable value,
        FcgInstructionList il);

    public abstract void generateConstructorDeconstructionCode(DataFlowCodeGenerationHelper helper, String value,
        CodeGenerationTracker tracker, String[] names, Constructor constructor);

    public abstract void generateConstructorDeconstructionCode(FcgCodeGen gen, FcgVariable value,
        CodeGenerationTracker tracker, FcgVariable[] names, Constructor constructor, FcgInstructionList ilist);

    public abstract CodeGenerationTracker generateConstructorDeconstructionCode(DataFlowCodeGenerationHelper helper,
        String value, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction valueInstruction,
        Binding deconstructedBinding);

    public abstract CodeGenerationTracker generateConstructorDeconstructionCode(BCELCodeGenerationHelper helper,
        int value, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction valueInstruction,
        Binding deconstructedBinding, InstructionListBuilder ilb);

    public abstract CodeGenerationTracker generateConstructorDeconstructionCode(FcgCodeGen gen, FcgVariable value,
        CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction valueInstruction,
        Binding deconstructedBinding, FcgInstructionList ilist);

    public abstract CodeGenerationTracker generateConstructorDeconstructionCodeForSome(DataFlowCodeGenerationHelper helper,
        String value, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction valueInstruction,
        Binding deconstructedBinding, boolean[] selector);

    public abstract CodeGenerationTracker generateConstructorDeconstructionCodeForSome(BCELCodeGenerationHelper helper,
        int value, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction valueInstruction,
        Binding deconstructedBinding, InstructionListBuilder ilb, boolean[] selector);

    public abstract CodeGenerationTracker generateConstructorDeconstructionCodeForSome(FcgCodeGen gen,
        FcgInstructionList ilist, FcgVariable value, CodeGenerationTracker tracker, Binding[] bindings,
        Constructor constructor, Instruction valueInstruction, Binding deconstructedBinding, boolean[] selector);

    /**
     * A constructor of a data type: a name and the typed fields (bindings) a value built by it
     * holds.
     */
    public static class Constructor implements Serializable
    {
        private static final long serialVersionUID = 2931776309480625877L;

        protected String m_name;

        /**
         * The fields, in order; each binding's type is the field type.
         */
        public Binding[] m_parameters;

        /**
         * The data type this constructor belongs to, set when the data type takes it.
         */
        public AbstractDataType m_adt;

        public Constructor(String name, Binding[] parameters)
        {
            m_name = name;
            m_parameters = parameters;
        }

        public String getName()
        {
            return m_name;
        }

        public AbstractDataType getAbstractDataType()
        {
            return m_adt;
        }

        /**
         * The position of this constructor in its data type, which is the type code stored in
         * generated values; -1 if it does not belong to one.
         */
        public int getIndex()
        {
            if (m_adt != null && m_adt.m_constructors != null)
            {
                for (int i = 0; i < m_adt.m_constructors.length; i++)
                {
                    if (m_adt.m_constructors[i] == this)
                    {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * @return the field types, in order
         */
        public Type[] getParameterTypes()
        {
            Type[] types = new Type[m_parameters.length];
            for (int i = 0; i < types.length; i++)
            {
                types[i] = m_parameters[i].getBindingType();
            }
            return types;
        }

        /**
         * Gives the position of a field binding: the same binding object, or failing that a field
         * of the same name; -1 if there is none.
         */
        public int findBinding(Binding binding)
        {
            for (int i = 0; i < m_parameters.length; i++)
            {
                if (m_parameters[i] == binding)
                {
                    return i;
                }
            }
            for (int i = 0; i < m_parameters.length; i++)
            {
                if (m_parameters[i].getName().equals(binding.getName()))
                {
                    return i;
                }
            }
            return -1;
        }

        // The field of parameter i in the generated class is m_<constructor>_<parameter>, e.g.
        // m_Cons_head.

        public String getConstructorQualifiedFieldName(int index, DataFlowCodeGenerationHelper gen)
        {
            return "m_" + gen.getSafeName(m_name) + "_" + Binding.generateVariableName(m_parameters[index], gen);
        }

        public String getConstructorQualifiedFieldName(int index, BCELCodeGenerationHelper gen)
        {
            return "m_" + gen.getSafeName(m_name) + "_" + Binding.generateVariableName(m_parameters[index], gen);
        }

        public String getConstructorQualifiedFieldName(int index, FcgCodeGen gen)
        {
            return "m_" + gen.getSafeName(m_name) + "_" + Binding.generateVariableName(m_parameters[index], gen);
        }

        /**
         * Prints the constructor as "Name (field type) ...", e.g. "Cons (head int) (tail List)".
         */
        public String prettyPrint()
        {
            StringBuffer b = new StringBuffer(m_name);
            for (int i = 0; i < m_parameters.length; i++)
            {
                Type type = m_parameters[i].getBindingType();
                b.append(" (").append(m_parameters[i].getName()).append(' ')
                    .append(type == null ? "?" : type.prettyPrint()).append(')');
            }
            return b.toString();
        }

        /**
         * Prints the constructor form inside define-datatype: (Name (field type) ...).
         */
        public void toString(PrettyPrinter pp, int indent)
        {
            pp.printFormOpen(m_name, indent);
            for (int i = 0; i < m_parameters.length; i++)
            {
                Type type = m_parameters[i].getBindingType();
                pp.printFormOpen(String.valueOf(m_parameters[i].getName()), indent + 1);
                pp.printToken(type == null ? "?" : type.prettyPrint(), indent + 2);
                pp.printFormClose(indent + 1);
            }
            pp.printFormClose(indent);
        }

        public String toString()
        {
            return m_name;
        }
    }
}
