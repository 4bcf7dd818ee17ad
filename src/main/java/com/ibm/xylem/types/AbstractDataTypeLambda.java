/*
 * Represents a generic algebraic data type whose constructors mention type variables, and turns it
 * into concrete data types when type arguments are supplied. applyADT derives a name from the
 * generic name and the printed arguments, and returns the instance cached in instantiatedADTs
 * under that name if there is one. Otherwise replaceADT maps each type parameter to its argument,
 * rewrites the binding types of every constructor, and registers the result with the store.
 * instantiateSubtypes walks a type tree and instantiates any named type that refers to a generic
 * ADT known to the store, which can call back into applyADT. write and read_static serialize the
 * name, type parameters and constructors in matching order; every code-generation method throws,
 * except generateCode(FcgCodeGen), which only prints a stack trace.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.AbstractTypeStore;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic abstract data type (an abstract data type with type
 * parameters).
 */
public class AbstractDataTypeLambda extends AbstractDataType
{
    private static final Logger s_logger =
        Logger.getInstance(AbstractDataTypeLambda.class);
        
     /**
      * Formal type parameters, in the order that actual arguments must follow in replaceParms;
      * also written as-is by write and used as the arguments of the generic NamedType.
      */
     TypeVariable[] m_typeParameters;

    /**
     * Cache of concrete instantiations, keyed by the name from generateInstantiationName;
     * replaceADT puts a placeholder here before building the constructors, so recursive references
     * to the same instantiation find it.
     */
    Map instantiatedADTs = new HashMap();

    public AbstractDataTypeLambda(String moduleName, String name,
                               TypeVariable[] typeParameters,
                               Constructor[] constructors)
    {
        super(name, constructors);
        setModuleName(moduleName);
        // The array is kept by reference, not copied, so changes to the caller's array are seen
        // here.
        m_typeParameters = typeParameters;
        s_logger.debug("[AbstractDataTypeLambda.ctor] new generic ADT: " + moduleName +
                       "." + name);
    }

    public TypeVariable[] getTypeParameters()
    {
        return m_typeParameters;
    }

    /**
     * Builds the named type lazily in the inherited m_cachedNamedType field, with the ADT's own
     * type variables as arguments, so repeated calls return the same object.
     */
    public NamedType getNamedType()
    {
        if (m_cachedNamedType == null)
            m_cachedNamedType =
                new NamedType(getName(), getModuleName(), m_typeParameters);
        return m_cachedNamedType;
    }

    /**
     * Unlike getNamedType, this creates fresh TypeVariables, one per parameter, on every call;
     * with two parameters it yields a NamedType holding two new, distinct variables.
     */
    public NamedType instantiateNamedType()
    {
        TypeVariable[] types = new TypeVariable[m_typeParameters.length];
        for (int i = 0; i < types.length; ++i)
        {
            types[i] = new TypeVariable();
        }

        return new NamedType(getName(), getModuleName(), types);
    }

    /** create parameter replacement map, enforcing polymorphic type rules */
    public Map replaceParms(Type[] actualTypeParameters)
    {

        // Arity must match exactly; on a mismatch the method prints a stack trace, both counts and
        // each argument to standard error, then ends the JVM with status -1 instead of throwing.
        if (actualTypeParameters.length != m_typeParameters.length)
        {
            new Exception().printStackTrace();
            System.err.println("[AbstractDataTypeLambda.replaceParms] expected " +
                               m_typeParameters.length + " type arguments, " +
                               "got " + actualTypeParameters.length + ":");
            for (int i = 0; i < actualTypeParameters.length; ++i)
            {
                System.err.println(actualTypeParameters[i]);
            }
            System.exit(-1);
        }

        Map replacements = new HashMap();
        for (int i = 0; i < actualTypeParameters.length; i++)
        {

            // A parameter that is already fully specified is still replaced; this case is only
            // logged at debug level.
            if (m_typeParameters[i].isFullySpecified())
            {
                s_logger.debug("[AbstractDataTypeLambda.replaceParms]" +
                               " WARNING: replacing fully specified " + getName() +
                               " parameter type " + m_typeParameters[i] + " with " +
                               actualTypeParameters[i]);
            }

            // Pairs formal parameter i with actual argument i; for parameters (a b) and arguments
            // (int string) the map holds a to int and b to string.
            replacements.put(m_typeParameters[i], actualTypeParameters[i]);
        }
        return replacements;
    }

    /**
     * Returns the concrete ADT for the given arguments, reusing an earlier instantiation with the
     * same generated name so that equal arguments yield the same object; this cache belongs to
     * this generic ADT.
     */
    public AbstractDataType applyADT(AbstractTypeStore store,
                                     Type[] actualTypeParameters)
    {
        String newTypeName =
            generateInstantiationName(getName(), actualTypeParameters);
        AbstractDataType newType =
            (AbstractDataType)instantiatedADTs.get(newTypeName);
        if (newType != null)
            return newType;
        else
            return replaceADT(store, newTypeName, m_constructors,
                              actualTypeParameters);
    }

    /**
     * Appends "$" plus each argument's pretty print, hashes that text with String.hashCode and
     * appends the decimal hash to the generic name, turning a minus sign into '_' so the name
     * holds no '-'. Argument lists whose texts share a hash get the same name.
     */
    public static String generateInstantiationName(String genericName,
                                                   Type[] actualTypeParameters)
    {
        s_logger.debug("[AbstractDataTypeLambda.generateInstantiationName]" +
                       " generating name for " + genericName);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < actualTypeParameters.length; ++i)
        {
            b.append("$");
            b.append(actualTypeParameters[i].prettyPrint());
        }
        return genericName + Integer.toString(b.toString().hashCode()).replace('-',
                                                                               '_');
    }

    /**
     * Builds the concrete ADT in two phases: a ConstructorDataType with no constructors is cached
     * under the name first, then the constructor bindings are rewritten, and only then are the
     * real constructors installed and the ADT added to the store.
     */
    AbstractDataType replaceADT(AbstractTypeStore store,
                                String name,
                                Constructor[] constructors,
                                Type[] actualTypeParameters)
                         
    {
        Map replacements = replaceParms(actualTypeParameters);

        // create constructors
        AbstractDataType.Constructor[] newConstructors =
            new AbstractDataType.Constructor[constructors.length];

        // private ADT for recursive instantiation
        AbstractDataType specificADT =
            new ConstructorDataType(name, new AbstractDataType.Constructor[0]);
        // Caching before instantiating constructors means a constructor that mentions this same
        // instantiation, such as a list whose tail is the same list type, reaches applyADT through
        // instantiateSubtypes and gets this placeholder instead of recursing without end.
        instantiatedADTs.put(name, specificADT);

        for (int i = 0; i < newConstructors.length; ++i)
        {
            // Each constructor name gets the hash suffix of the same argument list, so
            // constructors of different instantiations have distinct names.
            newConstructors[i] =
                instantiateConstructor(generateInstantiationName(constructors[i].getName(),
                                                                 actualTypeParameters),
                                       constructors[i].m_parameters,
                                       replacements,
                                       store);
        }

        // henceforth, the specific ADT can be examined
        specificADT.m_constructors = null;
        specificADT.setConstructors(newConstructors);
        // Registered in the store only once complete, while the cache entry made earlier already
        // points at this same object.
        store.addAbstractDataType(specificADT);
        return specificADT;
    }

    /**
     * Substitutes the formal parameters in every binding type using the replacement map, then
     * instantiates any generic named types nested in the result; binding names stay unchanged.
     */
    AbstractDataType.Constructor instantiateConstructor(String name,
                                                        Binding[] oldBindings,
                                                        Map replacements,
                                                        AbstractTypeStore store)
    {
        Binding[] newBindings = new Binding[oldBindings.length];
        for (int i = 0; i < newBindings.length; ++i)
        {
            Binding b = oldBindings[i];
            Type bt = b.getBindingType();
            bt = bt.replaceType(replacements);
            // Substitution runs first, so nested generic references are instantiated with the
            // actual arguments and not with the formal variables.
            bt = instantiateSubtypes(bt, store);
            newBindings[i] = new Binding(b.getName(), bt);
        }
        return new AbstractDataType.Constructor(name, newBindings);
    }

    /**
     * Post-order walk: children are handled before the node, so the arguments of a generic named
     * type are already instantiated when it is looked up. Returns null for null, and returns the
     * same object when nothing changed.
     */
    public static Type instantiateSubtypes(Type typ, AbstractTypeStore store)
    {
        if (typ == null)
            return null;
        int p = typ.getChildTypeCount();

        Type orig_typ = typ;
        for (int i = 0; i < p; ++i)
        {
            Type st = typ.getChildType(i);
            Type new_st = instantiateSubtypes(st, store);
            // Copy-on-write: the input type is duplicated once, at the first changed child, and
            // later changes go into that copy, so the caller's type object is not modified here.
            if (new_st != st)
            {
                if (typ == orig_typ)
                {
                    typ = (Type)orig_typ.duplicateType(new HashMap());
                }
                typ.setChildType(i, new_st);
            }
        }
        if (typ instanceof NamedType)
        {
            NamedType nt = (NamedType)typ;
            Type[] args = nt.getTypeParameters();
            // Only a named type with a non-null parameter array, and whose name the store maps to
            // a generic ADT, is replaced by the named type of the concrete instantiation; other
            // types pass through.
            if (args != null)
            {
                // nt is a generic polymorphic type
                AbstractDataTypeLambda contADT = store.getGenericADT(nt.getName());
                if (contADT != null)
                {
                    // nt is referencing a known generic ADT
                    typ = contADT.applyADT(store,args).getNamedType();
                }
            }
        }
        return typ;
    }

    /**
     * Writes the name, the type parameters, the constructor count, then each constructor's name
     * and bindings; read_static reads the same fields in the same order, and the module name is
     * not written but supplied by the reader's caller.
     */
    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // writing the contents of a generic ADT
        helper.writeString(getName());
        helper.writeTypes(m_typeParameters);
        int numConstructors = m_constructors.length;
        helper.writeInt(numConstructors);
        for (int i = 0; i < numConstructors; ++i)
        {
            AbstractDataType.Constructor c = m_constructors[i];
            helper.writeString(c.getName());
            helper.writeTypeSpecificBindingSet(c.m_parameters);
        }
    }

    public static AbstractDataTypeLambda read_static(String moduleName,
                                                  ReadObjectFileHelper helper)
                                           throws Exception
    {
        String name = helper.readString();
        s_logger.debug("[AbstractDataTypeLambda.read_static]" +
                       " reading " + name);
        Type[] typeParamList = helper.readTypes();
        TypeVariable[] typeParameters =
            new TypeVariable[typeParamList.length];
        // readTypes returns Type[], so the elements are copied into a TypeVariable[]; arraycopy
        // throws ArrayStoreException if any element read is not a TypeVariable.
        System.arraycopy(typeParamList,0,typeParameters,0,typeParamList.length);

        int numConstructors = helper.readInt();
        AbstractDataType.Constructor[] constructors =
            new AbstractDataType.Constructor[numConstructors];
        for (int i = 0; i < numConstructors; ++i)
        {
            String cname = helper.readString();
            Binding[] bindings = helper.readTypeSpecificBindingSet();
            constructors[i] =
                new AbstractDataType.Constructor(cname, bindings);
        }

        return new AbstractDataTypeLambda(moduleName, name, typeParameters,
                                        constructors);
    }

    /**
     * Prints a header holding the type parameters separated by single spaces, then one
     * (constructor ...) group per constructor, all inside one outer pair of parentheses.
     */
    public String prettyPrint()
    {
        StringBuffer b = new StringBuffer();
        b.append("(\u039b (");
        for (int i = 0; i < m_typeParameters.length; ++i)
        {
            if (i != 0)
                b.append(' ');
            b.append(m_typeParameters[i].prettyPrint());
        }
        b.append(")");
        for (int i = 0; i < m_constructors.length; ++i)
        {
            b.append(" (constructor ");
            b.append(m_constructors[i].prettyPrint());
            b.append(")");
        }
        b.append(")");
        return b.toString();
    }

    /**
     * The generic form has no generated representation: this and the other DataFlow and Fcg
     * generation methods throw XylemError, and the BCEL overloads throw
     * UnsupportedOperationException.
     */
    public String generateConstructorTypeDeconstructionCode(DataFlowCodeGenerationHelper helper, String from) {
	throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }

    public void generateConstructorDeconstructionCode(DataFlowCodeGenerationHelper helper,
                                                      String from, 
                                                      CodeGenerationTracker evaluatedTo, 
                                                      String[] stackVariables,
                                                      Constructor constructor) {
        throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }
  
 
    public  CodeGenerationTracker generateConstructorDeconstructionCode(DataFlowCodeGenerationHelper helper,
                                                      String from, 
                                                      CodeGenerationTracker fromTracker, 
                                                      Binding[] bindings,
                                                      Constructor constructor,
                                                      Instruction fromInstruction, 
                                                      Binding fromBinding) {
        // The message includes the pretty-printed ADT, which identifies the generic type that
        // reached code generation.
        throw new XylemError ( "ERR_SYSTEM",
                               "not supported yet.  ADTlambda was " + 
                               prettyPrint() );
    }

    public CodeGenerationTracker generateConstructorDeconstructionCodeForSome(DataFlowCodeGenerationHelper helper,
                                  String from, 
                                  CodeGenerationTracker fromTracker,
                                  Binding[] bindings, 
                                  Constructor constructor,
                                  Instruction fromInstruction, 
                                  Binding fromBinding,
				  boolean[] args) {
	throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }


  

  public String generateConstructorConstructionCode(DataFlowCodeGenerationHelper helper,
  						    CodeGenerationTracker finalCGT, 
  						    Constructor constructor, 
  						    Instruction[] args,
				 		    NamedType type) {
	throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }
 
    public FcgType generateConstructorConstructionCode(FcgCodeGen gen, CodeGenerationTracker finalCGT, Constructor constructor, Instruction[] args,
                                                       NamedType type, FcgInstructionList contextList) {
        throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }
    
  

  public void generateCode(DataFlowCodeGenerationHelper helper) {
	throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
  }

  public void generateDeclarationCode(DataFlowCodeGenerationHelper helper) throws IOException
  {
	throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
  }

  public void toString(PrettyPrinter p, int depth)
  {
        throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
  }

  public void read(ReadObjectFileHelper helper) throws Exception
  {
      // shouldn't call this instance method in this case
      // call the static one instead
      throw new XylemError ( "ERR_SYSTEM", "not supported" );
  }

    public void generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper) {
        throw new UnsupportedOperationException();
    }

    public void generateConstructorConstructionCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper, CodeGenerationTracker finalCGT, Constructor constructor, Instruction[] args,
                                                    NamedType type, InstructionListBuilder contextBuilder) {
        throw new UnsupportedOperationException();
    }

    public com.ibm.xylem.codegen.CodeGenerationTracker generateConstructorDeconstructionCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper, int from, com.ibm.xylem.codegen.CodeGenerationTracker fromTracker, com.ibm.xylem.Binding[] bindings, com.ibm.xylem.types.AbstractDataType.Constructor constructor, com.ibm.xylem.Instruction fromInstruction, com.ibm.xylem.Binding fromBinding, com.ibm.xylem.codegen.bcel.InstructionListBuilder contextBuilder) {
        throw new UnsupportedOperationException();
    }

    public com.ibm.xylem.codegen.CodeGenerationTracker generateConstructorDeconstructionCodeForSome(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper, int from, com.ibm.xylem.codegen.CodeGenerationTracker fromTracker, com.ibm.xylem.Binding[] bindings, com.ibm.xylem.types.AbstractDataType.Constructor constructor, com.ibm.xylem.Instruction fromInstruction, com.ibm.xylem.Binding fromBinding, InstructionListBuilder contextBuilder, boolean[] args) {
        throw new UnsupportedOperationException();
    }

    public void generateConstructorTypeDeconstructionCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper, com.ibm.xylem.codegen.bcel.InstructionListBuilder contextBuilder) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike the other generation methods this one does not throw: it prints a stack trace to
     * standard error and returns, so generation continues.
     */
    public void generateCode(FcgCodeGen gen) {
        new RuntimeException ( "not implemented" ).printStackTrace ( System.err );
    }

    public FcgVariable generateConstructorTypeDeconstructionCode(FcgCodeGen gen, FcgVariable from, FcgInstructionList contextList) {
        throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }

    public CodeGenerationTracker generateConstructorDeconstructionCode(FcgCodeGen gen, FcgVariable from, CodeGenerationTracker fromTracker, Binding[] bindings,
                                                                       Constructor constructor, Instruction fromInstruction, Binding fromBinding, FcgInstructionList contextList) {
        throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }

    public void generateConstructorDeconstructionCode(FcgCodeGen gen, FcgVariable from, CodeGenerationTracker fromTracker, FcgVariable[] bindings, Constructor constructor, FcgInstructionList contextList) {
        throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }


    public CodeGenerationTracker generateConstructorDeconstructionCodeForSome(FcgCodeGen gen, FcgInstructionList contextList, FcgVariable from, CodeGenerationTracker fromTracker, Binding[] bindings,
                                       Constructor constructor, Instruction fromInstruction, Binding fromBinding, boolean[] useBindings) {
        throw new XylemError ( "ERR_SYSTEM", "not supported yet" );
    }

}
