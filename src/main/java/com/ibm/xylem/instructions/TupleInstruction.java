/*
 * Represents a tuple built from the component instructions in m_parameters, typed as a TupleType
 * of the component types. The interpreter builds a Tuple from the evaluated components. Code
 * generation is not supported: cloneAndRemoveTupleType must first replace the tuple with an
 * instantiation of a data type obtained from the desugarer. As a match pattern, a tuple requires
 * every component to be a pattern too. desugarDestruction nests one component match inside the
 * next within a TupleMatchInstruction.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.Tuple;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.TupleType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TupleInstruction extends NaryPrimopInstruction    
                              implements IMatchDestructable
{
	
	public TupleInstruction()
	{
	}

	public TupleInstruction(Instruction[] parameters)
    {
        super(parameters);    
    }

    public TupleInstruction(List parameters) 
    {
        super(parameters);
    }
    
    public Type typeCheck(TypeEnvironment typeEnvironment, 
                          BindingEnvironment bindingEnvironment, 
                          LinkedList errors)
            throws TypeCheckException
    {
	    super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errors);

	    Type[] subtypes = new Type[m_parameters.length];
                
        // Components are checked left to right, and each one's errors go to the shared list.
        for (int i = 0; i < m_parameters.length; i++)
        {
            subtypes[i] = m_parameters[i].typeCheck(typeEnvironment, bindingEnvironment, errors);
        }
        
        return setCachedType(new TupleType(subtypes));
        
    }
    
	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) 
	{
        // Same as typeCheck, but without validation, error collection or caching.
        Type[] subtypes = new Type[m_parameters.length];
                
        for (int i = 0; i < m_parameters.length; i++)
        {
            subtypes[i] = m_parameters[i].getType(typeEnvironment, bindingEnvironment);
        }
        
        return new TupleType(subtypes);
	}
    
	public Instruction cloneWithoutTypeInformation()
	{
        Instruction[] newParameters = new Instruction[m_parameters.length];
        
        for (int i = 0; i < newParameters.length; i++)
        {
            newParameters[i] = m_parameters[i].cloneWithoutTypeInformation();
        }
        
        return new TupleInstruction(newParameters);
	}
    
	public Instruction cloneShallow()
	{
        // The array is copied, so replacing a parameter in the clone does not affect this
        // instance; the component instructions themselves are shared.
        return new TupleInstruction((Instruction[]) m_parameters.clone());
	}
    
    /**
     * Desugaring: the construction of the data type that stands for the tuple type.
     */
    public Instruction cloneAndRemoveTupleType(PolymorphicADTDesugarer desugarer)
    {
        // The data type is looked up first. m_parameters is read only after the superclass call,
        // so the instantiation uses whatever parameters that call leaves. The tuple becomes
        // constructor 0 of that type.
        ConstructorDataType adt = desugarer.getTupleDataType(this);
        super.cloneAndRemoveTupleType(desugarer);
        return new ConstructorInstantiationInstruction(adt.m_constructors[0], m_parameters);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper gen,
            CodeGenerationTracker tracker, String target, boolean tailRecursive)
    {
        // Tuples must be removed by cloneAndRemoveTupleType before any code generator runs.
        throw new java.lang.UnsupportedOperationException("tuple is syntactic sugar and must be removed prior to codegen");
    }
    
    public void generateCode( BCELCodeGenerationHelper gen, CodeGenerationTracker tracker, String target, InstructionHandle tail,
            InstructionListBuilder ilb)
    {
        throw new java.lang.UnsupportedOperationException("tuple is syntactic sugar and must be removed prior to codegen");
    }
    
    public FcgType generateCode( FcgCodeGen gen, CodeGenerationTracker tracker, String target, boolean tailRecursive,
            FcgInstructionList ilb)
    {
        throw new java.lang.UnsupportedOperationException("tuple is syntactic sugar and must be removed prior to codegen");
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        // Static only if every component is static; an empty tuple is therefore static.
        for (int i = 0; i < m_parameters.length; i++)
        {
            if (!m_parameters[i].isStatic(bindings))
            {
                return false;
            }
        }
        
        return true;
    }
    
    
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor dbgif, boolean tailPosition) {
    	if ( null != dbgif) {
    		dbgif.enter(this, env, function);
    	}
        Object[] results = new Object[m_parameters.length];
        for (int i = 0; i < m_parameters.length; i++) {
            // Each component is evaluated with tail position false, because its value is stored in
            // the tuple rather than returned.
            results[i] = m_parameters[i].evaluate(env, function, dbgif, false);
        }
        return Debugger.leave(dbgif, this, env, function, new Tuple(results));    	
    }
    
    public String innerToString()
    {
        return "tuple";
    }
    
	public Type typeCheckDestruction(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) throws TypeCheckException
	{
        Type[] subtypes = new Type[m_parameters.length];
                
        for (int i = 0; i < m_parameters.length; i++)
        {
        	Instruction parameter = m_parameters[i];
        	// A tuple pattern is only valid if all its components are patterns; for example,
        	// (tuple x y) requires both x and y to be destructable.
        	if ( !(parameter instanceof IMatchDestructable) )
        	{
        		throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", parameter + " not supported in match2 pattern"), this);
        	}
            subtypes[i] = ((IMatchDestructable)parameter).typeCheckDestruction(typeEnvironment, bindingEnvironment);
        }
        return setCachedType(new TupleType(subtypes));
	}

	public Instruction desugarDestruction(final Instruction destructee, final ReductionHelper rh, Generator trueCode, final Generator falseCode, final BindingEnvironment benv)
	{
		Object[] names = new Object[m_parameters.length];
		for ( int index = 0; index < names.length; index++ ) {
			// One fresh identifier per component, used to name the bindings of the tuple match.
			names[index] = rh.generateReducedIdentifier("");
		}
		// The match body is left null here and filled in after the generators are chained.
		final TupleMatchInstruction result = new TupleMatchInstruction(destructee, names, null);
		final Binding[] bindings = result.getBindings();
		// Wrap the generators from the last component to the first, so each component's match nests the next
		for ( int index = bindings.length-1; index >= 0; index-- ) {
			final IMatchDestructable md = (IMatchDestructable)m_parameters[index]; 
			// These are copied into finals so that the anonymous generator captures this
			// iteration's index and previous generator.
			final int index2 = index;
			final Generator oldTrueCode = trueCode;
			// Each binding is registered in benv before the nested code is generated, so that
			// IdentifierInstructions naming it can resolve.
			benv.setVariableBinding(bindings[index]);
			trueCode = new Generator() {
				public Instruction generate()
				{
					// The destructee of the component match is an identifier for its binding.
					// Fresh names are assigned twice, each time with an empty map.
					return md.desugarDestruction(new IdentifierInstruction(bindings[index2].getName()), rh, oldTrueCode, falseCode, benv).assignNewNames(new HashMap()).assignNewNames(new HashMap());
				}
			};
		}
		// Generating the outermost generator triggers all the nested generators, from component 0
		// down to the original success code.
		result.m_body = trueCode.generate();
		return result; 
	}

}
