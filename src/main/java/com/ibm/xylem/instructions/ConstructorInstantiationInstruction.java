package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Represents the instantiation of an ADT constructor.
 */
public class ConstructorInstantiationInstruction extends NaryPrimopInstruction
	implements IStreamInADTOptimizationInstruction, IMatchDestructable
{
	/**
	 * The name of the constructor.
	 */
	protected String m_constructorName;

	/**
	 * The constructor corresponding to m_constructorName.
	 */
	protected AbstractDataType.Constructor m_constructor;

	/**
	 * The type of the type signature being constructed.
	 */
	protected NamedType m_namedType;

	/**
	 * Returns the number of bytes taken up by this instruction in
	 * the binary representation of the Xylem source file.
	 * @return The number of bytes taken up by this instruction in
	 * the binary representation of the Xylem source file.
	 */
	public int byteCodeSize()
	{
		// The size grows by 2 per parameter: three parameters give 2 + 6 = 8.
		return 2 + 2*m_parameters.length;
	}

	/**
	 * Dummy constructor used by Instruction factories. The constructor
	 * name must be stored in this instruction and the constructor object
	 * will be determined at typeCheck time.
	 */
	public ConstructorInstantiationInstruction()
	{
	}

	/**
	 * Creates a ConstructorInstantiationInstruction.
	 * @param name The name of the constructor.
	 * @param parameters The parameters to this constructor.
	 */
	public ConstructorInstantiationInstruction(String name, Instruction[] parameters)
	{
		super(parameters);
		m_constructorName = name;
	}

	/**
	 * Creates a ConstructorInstantiationInstruction.
	 * @param constructor The constructor to instantiate.
	 * @param parameters The parameters to this constructor.
	 */
	public ConstructorInstantiationInstruction(AbstractDataType.Constructor constructor, Instruction[] parameters)
	{
		super(parameters);
		// Only the name is stored. m_constructor stays null until typeCheck or setConstructor
		// resolves it.
		m_constructorName = constructor.getName();
	}

	/**
	 * Returns the cached type of this expression.
	 * @param environment The environment in which the type will be checked.
	 * @param bindingEnvironment Determines if the binding for a
	 * variable is statically computable or not.
	 * @return The cached type of this expression.
	 */
	public Type getType(TypeEnvironment environment, BindingEnvironment bindingEnvironment)
	{
		// This returns whatever typeCheck, typeCheckReduced, read, a clone or desugarADTLambdas
		// last stored, and null before any of them. The arguments are not consulted.
		return m_namedType;
	}

	/**
	 * Returns the constructor being instantiated.
	 * @return The constructor being instantiated.
	 */
	public AbstractDataType.Constructor getConstructor()
	{
		return m_constructor;
	}

	/**
	 * Returns the name of the constructor being called.
	 * @return The name of the constructor being called.
	 */
	public String getConstructorName()
	{
		return m_constructorName;
	}

	/**
	 * Sets the constructor being called.
	 * @param constructor The constructor being called.
	 */
	public void setConstructor(AbstractDataType.Constructor constructor)
	{
		this.m_constructor = constructor;
		this.m_constructorName = constructor.getName();
		// The cached type is the ADT's shared named type; m_namedType is left unchanged here.
		setCachedType(m_constructor.getAbstractDataType().getNamedType());
	}

	/**
	 * Type checks this Instruction and returns its type. This method goes
	 * through each parameter sub-instruction and type checks it individually.
	 * @param environment The type environment in which this Instruction's
	 * type will be determined.
	 * @param bindingEnvironment The binding environment in which this
	 * Instruction's type will be determined.
	 * @param problems LinkedList passed through all the type checks in
	 * case an error occurs. Problems are added to this list and then
	 * searched for later in the processing.
	 * @return The type of this Instruction.
	 */
	public Type typeCheck(TypeEnvironment environment, BindingEnvironment bindingEnvironment, LinkedList problems) throws TypeCheckException
	{
		super.doDefaultTypeCheck(environment, bindingEnvironment, problems);

		// The constructor is always looked up again by name, replacing any object set earlier by
		// setConstructor.
		m_constructor = environment.getModule().getConstructor(m_constructorName);
		if (m_constructor == null)
		{
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Unknown constructor: " + m_constructorName), this);
		}
		// Both parameter arrays are indexed in parallel below, so a count mismatch must stop here
		// before any index goes out of range.
		if (m_parameters.length != m_constructor.m_parameters.length)
		{
			throw new TypeCheckException(
				XylemMsg.createXylemMessage("ERR_SYSTEM", "Invalid number of parameters to constructor " + m_constructorName + "\n  expected " + m_constructor.m_parameters.length + ", found " + m_parameters.length), this);
		}

		AbstractDataType adt = m_constructor.getAbstractDataType();
		if (adt instanceof AbstractDataTypeLambda)
		{
			AbstractDataTypeLambda adtLambda = (AbstractDataTypeLambda) adt;

			// create "fresh" copy of the ADT we're instantiating
			HashMap map = new HashMap();
			// The same map is reused for the parameter binding types below, so their type
			// variables are renamed to the same fresh variables as in this copy. Each
			// instantiation therefore gets its own variables, and two uses of a polymorphic
			// constructor with different argument types do not unify with each other.
			NamedType namedType = (NamedType) adt.getNamedType().duplicateType(map);

			TypeVariable[] typeParametersADT = adtLambda.getTypeParameters(); // a b
			Type[] typeParametersConstructor = m_constructor.getParameterTypes(); // (a (a b))

			for(int i=0;i<typeParametersConstructor.length;i++)
			{
				Type tpc = typeParametersConstructor[i];
				if (tpc instanceof TypeVariable)
				{
					// for type var X among constructor type parameters, unify with any matching type var X among ADT parameters
					for(int j=0;j<typeParametersADT.length;j++)
					{
						// This is an identity comparison against the ADT's declared type
						// variables, not the fresh copies. Position j in the ADT's parameter list
						// selects child j of the fresh named type. For an ADT over a b and a
						// constructor parameter of type b, j is 1.
						if (typeParametersADT[j] == tpc)
						{
							environment.unify(namedType.getChildType(j),
									m_parameters[i].typeCheck(environment, bindingEnvironment, problems),
									this);
						}
					}
				}
				else
				{
					environment.unify(m_parameters[i].typeCheck(environment, bindingEnvironment, problems),
							m_constructor.m_parameters[i].getBindingType().duplicateType(map),
							this);
				}
			}

			m_namedType = namedType;
		}
		else
		{
			for(int i=0;i<m_parameters.length;i++)
			{
				environment.unify(
					m_parameters[i].typeCheck(environment, bindingEnvironment, problems),
					m_constructor.m_parameters[i].getBindingType(),
					this);
			}
			m_namedType = adt.getNamedType();
		}

		return setCachedType(m_namedType);
	}

	/**
	 * typeCheckReduced may be called when we are reducing an Xylem program.
	 * If we typecheck as usual, we will fail because all the variables will
	 * have been reduced out and we will be spitting out an error message,
	 * not to mention the typeCheck code calls unify, which may add new
	 * type constraints.
	 *
	 * @param environment The type environment in which the type check occurs
	 * @param bindingEnvironment The binding environment which the type check occurs
	 * @param problems If an error occurs, it is added to this list.
	 */
	public void typeCheckReduced(TypeEnvironment environment, BindingEnvironment bindingEnvironment, LinkedList problems)
	{
		super.typeCheckReduced(environment, bindingEnvironment, problems);
		// The constructor name must already resolve in the module. Unlike typeCheck, this method
		// raises no unknown-constructor error.
		m_constructor = environment.getModule().getConstructor(m_constructorName);
		AbstractDataType adt = m_constructor.getAbstractDataType();
		if (adt instanceof AbstractDataTypeLambda)
		{
			AbstractDataTypeLambda adtLambda = (AbstractDataTypeLambda) adt;

			// An m_namedType that is already present, for example from read or a clone, is kept
			// and unified further. A new instance is created only when none exists.
			if (this.m_namedType == null) this.m_namedType = adt.instantiateNamedType();

			TypeVariable[] typeParametersADT = adtLambda.getTypeParameters(); // a b
			Type[] typeParametersConstructor = m_constructor.getParameterTypes(); // (a (a b))

			for(int i=0;i<typeParametersConstructor.length;i++)
			{
				Type tpc = typeParametersConstructor[i];
				if (tpc instanceof TypeVariable)
				{
					// for type var X among constructor type parameters, unify with any matching type var X among ADT parameters
					for(int j=0;j<typeParametersADT.length;j++)
					{
						if (typeParametersADT[j] == tpc)
						{
							try
							{
								// Parameters are not type-checked again here; their existing types
								// from getType are unified instead.
								environment.unify(
									this.m_namedType.getChildType(j),
									m_parameters[i].getType(environment, bindingEnvironment),
									this);
							}
							catch(TypeCheckException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		else
		{
			// For an ADT that is not a lambda, the shared named type is used and no parameter
			// types are unified.
			m_namedType = adt.getNamedType();
		}
	}

	/**
	 * Clone this instruction, not copying the type information.
	 * @return The cloned instruction.
	 */
	public Instruction cloneWithoutTypeInformation()
	{
		Instruction[] newInsts = new Instruction[m_parameters.length];
		for(int i=0;i<m_parameters.length;i++)
		{
			newInsts[i] = m_parameters[i].cloneWithoutTypeInformation();
		}
		ConstructorInstantiationInstruction result = new ConstructorInstantiationInstruction(m_constructorName, newInsts);
		// The clone shares the same NamedType object. Its m_constructor stays null until the clone
		// is type-checked or given a constructor.
		result.m_namedType = m_namedType;
		return result;
	}

	/**
	 * Performs a quick, shallow clone. Does NOT clone subexpressions.
	 * @return A copy of the instruction.
	 */
	public Instruction cloneShallow()
	{
		// Only the array is copied; the clone shares the parameter instructions with this one.
		Instruction[] newInsts = (Instruction[])m_parameters.clone();
		ConstructorInstantiationInstruction result = new ConstructorInstantiationInstruction(m_constructorName, newInsts);
		result.m_namedType = m_namedType;
		return result;
	}

	/**
	 * Generates Java code which uses the data-flow architecture to
	 * build up values.
	 *
	 * @param dataFlow A class which encapsulates many data-flow operations.
	 * @param tracker Code generation tracker.
	 * @param resultStream Name of the value stream which holds the final result.
	 * @param outputStream assume there is an early output
	 * @return The name of the value stream which holds the final result
 	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dataFlow, CodeGenerationTracker tracker, String resultStream, boolean outputStream)
	{
		// The ADT's declared named type is passed, not the instantiated m_namedType. m_constructor
		// must already be resolved.
		String ret =  m_constructor.getAbstractDataType().generateConstructorConstructionCode(
			dataFlow,
			tracker,
			m_constructor,
			m_parameters,
			m_constructor.getAbstractDataType().getNamedType());
		return ret;
	}

	/**
	 * Generates FCG code which builds up the constructed value.
	 *
	 * @param gen A class which encapsulates many code-generation operations.
	 * @param tracker Code generation tracker.
	 * @param resultVal Name of the result value.
	 * @param outputStream assume there is an early output
	 * @param il The instruction list to append to.
	 * @return The type of the constructed value
	 */
	public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker tracker, String resultVal, boolean outputStream, FcgInstructionList il)
	{
		FcgType ret =  m_constructor.getAbstractDataType().generateConstructorConstructionCode(
			gen,
			tracker,
			m_constructor,
			m_parameters,
			m_constructor.getAbstractDataType().getNamedType(),
			il);
		return ret;
	}


	/**
	 * Generates Java bytecodes which loads the next value, "resultValue" onto the
	 * stack.
	 *
	 * @param cgh A class which encapsulates many code-generation routines.
	 * @param tracker Used to keep track of the existence of Java objects which hold values.
	 * @param resultValue Name of the local variable which holds this value on the Java stack.
	 * @param returnToken The return label.
	 * @param il The instruction list builder to append to.
	 */
	public void generateCode(BCELCodeGenerationHelper cgh, CodeGenerationTracker tracker, String resultValue, InstructionHandle returnToken, InstructionListBuilder il)
	{
		m_constructor.getAbstractDataType().generateConstructorConstructionCode(cgh, tracker, m_constructor, m_parameters, m_constructor.getAbstractDataType().getNamedType(), il);
	}

	/**
	 * Generates optimized Java code which uses the data-flow architecture to
	 * build up values.
	 *
	 * @param dataFlow A class which encapsulates many data-flow operations.
	 * @param resultStream Name of the value stream which holds the final result.
	 * @param binding Which parameter to this expression the stream will be added to.
	 * @param tracker Keeps track of which closures have been created and which have not.
	 * @param outputStream Whether the parameters are generated without building the object.
	 * @param continuation Unused.
	 * @return The name of the local variable holding the constructed object.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dataFlow, String resultStream, Binding binding, CodeGenerationTracker tracker, boolean outputStream, boolean continuation)
	{
		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;

		// Stream-in-ADT optimization only occurs for parameters of a ConstructorDataType
		// but in fact we never make this optimization in other cases so this assertion will never fail
		if (!(m_constructor.getAbstractDataType() instanceof ConstructorDataType))
		{
			throw new UnsupportedOperationException("stream in adt optimization only supported for CDTs");
		}

		// generate code for all parameters (except for the stream-typed parameter whose binding
		// is given)
		String objectName = dataFlow.generateNewLocalVariableName();
		// With outputStream set, no object is created. Each non-stream field instead becomes a
		// separate local named objectName + "_" + the qualified field name.
		if (outputStream)
		{
			for(int i = 0; i < m_constructor.m_parameters.length; ++i)
			{
				// The binding is matched by identity. With a null resultStream, even the bound
				// parameter is generated conventionally.
				if (m_constructor.m_parameters[i] == binding && resultStream != null)
				{
					tracker.generateAddToStream(m_parameters[i], resultStream, (StreamType)m_constructor.m_parameters[i].getBindingType(), dataFlow, false);
				}
				else
				{
					String value = tracker.generateConventionally(m_parameters[i], dataFlow);
					dataFlow.appendAssignment(objectName + "_" + m_constructor.getConstructorQualifiedFieldName(i, dataFlow), m_constructor.m_parameters[i].getBindingType(), value, tracker);
				}
			}
		}
		else
		{
			// Java targets pass the constructor index to the implementation class constructor.
			// Other targets create the class named after the ADT with a trailing underscore and
			// set m_type to the index afterwards.
			if (dataFlow.isTargetJava())
				dataFlow.appendAssignment(objectName, this.getType(typeEnvironment, tracker.m_bindingEnvironment), "new " + m_constructor.getAbstractDataType().getImplementationName(dataFlow) + "(" + m_constructor.getIndex() + ")", tracker);
			else
			{
				dataFlow.appendAssignment(objectName, this.getType(typeEnvironment, tracker.m_bindingEnvironment), "new " + m_constructor.getAbstractDataType().getName() + "_", tracker);
				dataFlow.append(objectName + dataFlow.m_dot + "m_type = " + m_constructor.getIndex() + ";\n");
			}
			for(int i = 0; i < m_constructor.m_parameters.length; ++i)
			{
				if (m_constructor.m_parameters[i] == binding && resultStream != null)
				{
					tracker.generateAddToStream(m_parameters[i], resultStream, (StreamType)m_constructor.m_parameters[i].getBindingType(), dataFlow, false);
					// The stream is assigned by name as resultStream + "_stream". For a result
					// stream "r", the field receives r_stream.
					dataFlow.append(objectName + dataFlow.m_dot + m_constructor.getConstructorQualifiedFieldName(i, dataFlow) + " = " + resultStream + "_stream;\n");
				}
				else
				{
					String value = tracker.generateConventionally(m_parameters[i], dataFlow);
					dataFlow.append(objectName + dataFlow.m_dot + m_constructor.getConstructorQualifiedFieldName(i, dataFlow) + " = " + value + ";\n");
				}
			}
		}
		return objectName;
	}

	/**
	 * Generates optimized Java bytecode which uses the data-flow architecture to
	 * build up values.
	 *
	 * @param cgh Helper class.
	 * @param resultStreamSlots The local slot(s) which holds the final result.
	 * @param binding When generating code for an MPO, we can store a value to
	 * a particular parameter.
	 * @param tracker Code generation tracker.
	 * @param outputStream Whether the parameters are generated without building the object.
	 * @param returnLabel The return label.
	 * @param il The instruction list builder to append to.
	 */
	public void generateCode(BCELCodeGenerationHelper cgh, int[] resultStreamSlots, Binding binding, CodeGenerationTracker tracker, boolean outputStream, InstructionHandle returnLabel, InstructionListBuilder il)
	{
		// Stream-in-ADT optimization only occurs for parameters of a ConstructorDataType
		// but in fact we never make this optimization in other cases so this assertion will never fail
		if (!(m_constructor.getAbstractDataType() instanceof ConstructorDataType))
		{
			throw new UnsupportedOperationException("stream in adt optimization only supported for CDTs");
		}

		// generate code for all parameters (except for the stream-typed parameter whose binding
		// is given)
		if (outputStream)
		{
			for(int i = 0; i < m_constructor.m_parameters.length; ++i)
			{
				if (m_constructor.m_parameters[i] == binding && resultStreamSlots != null)
				{
					tracker.generateAddToStream(m_parameters[i], resultStreamSlots, il, (StreamType)m_constructor.m_parameters[i].getBindingType(), cgh, null);
				}
				else
				{
					tracker.generateConventionally(m_parameters[i], cgh, null, il);
				}
			}
		}
		else
		{
			String implementationName = m_constructor.getAbstractDataType().getImplementationName(cgh);
			// The stack after each step: NEW leaves ref; DUP leaves ref ref; the constant adds the
			// index; the int constructor consumes ref and index, leaving one initialised ref.
			il.appendNew(implementationName);
			il.appendDUP();
			il.appendConstant(m_constructor.getIndex());
			il.appendInvokeConstructor(implementationName, BasicType.INT);
			for(int i = 0; i < m_constructor.m_parameters.length; ++i)
			{
				if (m_constructor.m_parameters[i] == binding && resultStreamSlots != null)
				{
					tracker.generateAddToStream(m_parameters[i], resultStreamSlots, il, (StreamType)m_constructor.m_parameters[i].getBindingType(), cgh, null);
					// appendPutField expects the object on the stack
					il.appendDUP();
					// The stack here is ref ref stream, and PUTFIELD pops the copy and the stream,
					// leaving ref. The stream is read from the first result slot only.
					il.appendALoad(resultStreamSlots[0]);
					il.appendPutField(m_constructor, i, cgh);
				}
				else
				{
					// DUP comes first so the reference sits below the field value. PUTFIELD
					// consumes the copy and the value, and the original reference stays on the
					// stack for the next field and as the result.
					il.appendDUP();
					tracker.generateConventionally(m_parameters[i], cgh, null,il);
					il.appendPutField(m_constructor, i, cgh);
				}
			}
		}
	}

	/**
	 * Generates optimized FCG which uses the data-flow architecture to
	 * build up values.
	 *
	 * @param cgh Helper class.
	 * @param il The instruction list to append to.
	 * @param resultVal Name of the value stream which holds the final result.
	 * @param binding When generating code for an MPO, we can store a value to
	 * a particular parameter.
	 * @param tracker Code generation tracker.
	 * @param returnOuputStream Whether the parameters are generated without building the object.
	 * @param isTailPos Unused.
	 * @return The type of the constructed object.
	 */
	public FcgType generateCode(FcgCodeGen cgh, FcgInstructionList il, String resultVal, Binding binding, CodeGenerationTracker tracker, boolean returnOuputStream, boolean isTailPos)
	{
		// Stream-in-ADT optimization only occurs for parameters of a ConstructorDataType
		// but in fact we never make this optimization in other cases so this assertion will never fail
		if (!(m_constructor.getAbstractDataType() instanceof ConstructorDataType))
		{
			throw new UnsupportedOperationException("stream-in-adt optimization only supported for ConstructorDataTypes");
		}

		// generate code for all parameters (except for the stream-typed parameter whose binding
		// is given)
		if (returnOuputStream)
		{
			// objectless: the stream goes to the stream, the other fields stay on the stack in
			// order (an automaton's state combo leaves its next state); the last one's type is
			// returned
			FcgType last = FcgType.VOID;
			for(int i = 0; i < m_constructor.m_parameters.length; ++i)
			{
				if (m_constructor.m_parameters[i] == binding && resultVal!=null)
				{
					tracker.generateAddToStream(m_parameters[i], resultVal, (StreamType)m_constructor.m_parameters[i].getBindingType(), cgh, il, false);
				}
				else
				{
					last = tracker.generateConventionally(m_parameters[i], cgh, il);
				}
			}
			return last;
		}
		else
		{
			FcgClassReferenceType implType = cgh.getClassReferenceType(m_constructor.getAbstractDataType().getImplementationName(cgh));
			String localVar = cgh.generateNewLocalVariableName();

			//create and store instance to ref
			il.loadLiteral(m_constructor.getIndex());
			il.createObjectExpr(implType,  1);

			FcgVariable ref = il.defineVar(null, implType, localVar, true);

			for(int i = 0; i < m_constructor.m_parameters.length; ++i)
			{
				if (m_constructor.m_parameters[i] == binding && resultVal != null)
				{
					//b instance
					il.loadVar(ref);
					tracker.generateAddToStream(m_parameters[i], resultVal, (StreamType)m_constructor.m_parameters[i].getBindingType(), cgh, il, false);
					// The stream filled by generateAddToStream is read back from the variable
					// named resultVal + "_stream". For resultVal "r", that is "r_stream".
					FcgType val = il.loadVar(resultVal+"_stream");
					il.storeInstanceField(implType, m_constructor.getConstructorQualifiedFieldName(i,cgh), val);
				}
				else
				{
					//b instance
					il.loadVar(ref);
					FcgType val = tracker.generateConventionally(m_parameters[i], cgh, il);
					il.storeInstanceField(implType, m_constructor.getConstructorQualifiedFieldName(i,cgh), val);
				}
			}
			return il.loadVar(ref);
		}
	}

	/**
	 * Returns true if all parameters of this instruction are static.
	 * @param environment The binding environment.
	 * @return True if every parameter is static.
	 */
	public boolean isStatic(BindingEnvironment environment)
	{
		// A constructor with no parameters counts as static.
		for(int i=0;i<m_parameters.length;i++)
		{
			if (!m_parameters[i].isStatic(environment))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The stream-in-ADT optimization is only supported for ConstructorDataTypes.
	 * @param style The optimization style.
	 * @param environment The type environment.
	 * @param bindingEnvironment The binding environment.
	 * @return True if the optimization is supported.
	 */
	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment environment, BindingEnvironment bindingEnvironment)
	{
		if (style instanceof StreamInADTOptimizationStyle)
		{
			// This agrees with the guards in the stream-in-ADT generators, which throw for any
			// other ADT kind.
			return m_constructor.getAbstractDataType() instanceof ConstructorDataType;
		}
		return super.supportsCodeGenerationOptimizationInternal(style, environment, bindingEnvironment);
	}

	/**
	 * Returns true if this instruction has the capability of computing
	 * all values held within it statically. Ie: if it can
	 * generate code for all those values upfront as opposed to having
	 * to wait until runtime. See MatchCompiledInstruction for more details.
	 * @param environment The type environment in which the type will be checked.
	 * @return True if this instruction has the capability of computing
	 * all values held within it statically.
	 */
	public boolean canGenerateObjectless(TypeEnvironment environment)
	{
		return true;
	}

	/**
	 * Returns the value of this Instruction in the current environment.
	 * @param environment The current environment.
	 * @param caller Used to determine which module the variable is being
	 * accessed in. Used for debugging.
	 * @param debugger The debugger interceptor, or null.
	 * @param tailPosition Whether this instruction is in tail position.
	 * @return The value of this Instruction in the current environment.
	 */
	public Object evaluate(Environment environment, Function caller, IDebuggerInterceptor debugger, boolean tailPosition)
	{
		if (null != debugger)
		{
			debugger.enter(this, environment, caller);
		}

		Object[] objs = new Object[m_parameters.length];
		for(int i=0;i<objs.length;i++)
		{
			// Parameters are evaluated left to right and never in tail position, since the object
			// is built only after all of them return.
			objs[i] = m_parameters[i].evaluate(environment, caller, debugger, false);
		}
		// Debugger.leave passes the new object through as the result, pairing with the enter call
		// above.
		return Debugger.leave(debugger, this, environment, caller, new AbstractDataObject(m_constructor, objs));
	}

	/**
	 * Prints a textual representation of this expression using the given
	 * PrettyPrinter.
	 * @param printer The PrettyPrinter to use to print the expression.
	 * @param level The indent level of elements printed to the printer.
	 */
	public void toString(PrettyPrinter printer, int level)
	{
		printer.newline();
		printer.printFormOpen("construct", level);
		printer.printToken(m_constructorName, level+1);
		for(int i=0;i<m_parameters.length;i++)
		{
			m_parameters[i].toString(printer, level+1);
		}
		printer.print(")");
	}

	/**
	 * Compares this ConstructorInstantiationInstruction with another
	 * ConstructorInstantiationInstruction to see if the two point
	 * to the same constructor with the same parameters.
	 * @param o The Object to compare this node to.
	 * @return True if this node is equivalent to o.
	 */
	public boolean equals(Object o)
	{
		if (!super.equals(o)) return false;
		ConstructorInstantiationInstruction other = (ConstructorInstantiationInstruction) o;
		// Resolved constructors compare by identity. If either side is unresolved, the names are
		// compared instead.
		if ( (m_constructor != null) && (other.m_constructor != null) )
		{
			return other.m_constructor == m_constructor;
		}
		else
		{
			return m_constructorName.equals(other.m_constructorName);
		}
	}

	/**
	 * Reads this instruction in from a binary file and adds it to the
	 * given BindingEnvironment, if necessary (ie: if it is a variable
	 * binding).
	 * @param in The stream to read from.
	 * @param env The Environment to add bindings to.
	 * @exception Exception If there is a problem reading the file.
	 */
	public void read(ReadObjectFileHelper in, BindingEnvironment env) throws Exception
	{
		super.read(in, env);
		// The read order must mirror write: name, then type. m_constructor is not stored, so it
		// must be resolved again after reading.
		m_constructorName = in.readString();
		m_namedType = (NamedType) in.readType();
	}

	/**
	 * Write this instruction out to a data file.
	 * @param output The stream to write this object to.
	 * @exception IOException Thrown if there is a problem writing out
	 * to the stream.
	 */
	public void write(WriteObjectFileHelper output) throws IOException
	{
		super.write(output);
		output.writeString(m_constructorName);
		output.writeType(m_namedType);
	}

	/**
	 * Desugars all Polymorphic ADT information (specifically, converts
	 * Lambda'd constructors into regular ADT constructors). Updates
	 * cached types and the <code>m_constructor</code> field.
	 * @param env The TypeEnvironment in which the type check occurs
	 * @param bindingEnv The BindingEnvironment which the type check occurs
	 * @param desugarer The polymorphic ADT desugarer that handles all of
	 * our complex changes for us.
	 */
	public void desugarADTLambdas(TypeEnvironment env, BindingEnvironment bindingEnv, PolymorphicADTDesugarer desugarer)
	{
		if (m_constructor.getAbstractDataType() instanceof AbstractDataTypeLambda)
		{
			// getType returns m_namedType, so this must follow a type check.
			Type type = desugarer.convertType(this.getType(env, bindingEnv));
			AbstractDataType newADT = ((NamedType) type).resolveNameToADT(env);
			// This relies on the desugared ADT keeping its constructors at the same indexes as the
			// lambda ADT.
			m_constructor = newADT.m_constructors[m_constructor.getIndex()];
			m_constructorName = m_constructor.getName();
			m_namedType = newADT.getNamedType();
		}
	}



	/**
	 * Simplifies the program as much as possible, returning the reduced
	 * expression in <code>expressionList[0]</code>. Edits the Instructions
	 * in place.
	 * @param helper Holds all the relevant data and methods to simplify.
	 * @param expressionList A one element array containing the Instruction
	 * array to simplify.
	 * @param bindingEnvironment The current binding environment.
	 */
	public void generateReducedForm(ReductionHelper helper, Instruction[] expressionList, BindingEnvironment bindingEnvironment)
	{
		// The cached type is resolved as far as possible and replaces m_namedType before the
		// parameters are reduced.
		m_namedType = (NamedType)getCachedType().resolveTypeAsMuchAsPossible(helper.m_typeEnvironment, new HashSet());
		super.generateReducedForm(helper, expressionList, bindingEnvironment);
	}

	/**
	 * Returns the number of type parameters this instruction has.
	 * @return The number of type parameters this instruction has.
	 */
	public int getTypeParameterCount()
	{
		return 1;
	}

	/**
	 * Returns i'th type parameter this instruction has. Parameter 0 is
	 * the type that this constructor returns.
	 * @return The i'th type parameter.
	 */
	public Type getTypeParameter(int i)
	{
		if (i == 0) return m_namedType;
		else return null;
	}

	/**
	 * Sets the i'th type parameter of this instruction.
	 * @param i The index of the type parameter to set.
	 * @param type The type.
	 */
	public void setTypeParameter(int i, Type type)
	{
		// Only index 0 is stored; any other index is ignored. A type that is not a NamedType
		// throws ClassCastException.
		if (i == 0) m_namedType = (NamedType) type;
	}

	/**
	 * Type checks this instruction used as a match pattern and returns the type it matches.
	 * In the case of this instruction, the match has to match the correct constructor name and the
	 * subparameters of the match need to unify correctly
	 */
	public Type typeCheckDestruction(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) throws TypeCheckException
	{
		m_constructor = typeEnvironment.getModule().getConstructor(m_constructorName);
		if (m_constructor == null)
		{
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Unknown constructor: " + m_constructorName), this);
		}
		if (m_parameters.length != m_constructor.m_parameters.length)
		{
			throw new TypeCheckException(
				XylemMsg.createXylemMessage("ERR_SYSTEM", "Invalid number of parameters to constructor " + m_constructorName + "\n  expected " + m_constructor.m_parameters.length + ", found " + m_parameters.length), this);
		}
		for(int i=0;i<m_parameters.length;i++)
		{
			Instruction inst = m_parameters[i];
			// Every sub-pattern must itself be destructable, because desugarDestruction casts each
			// one without checking.
			if (!(inst instanceof IMatchDestructable))
			{
				throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", inst + " not supported in match2 pattern"), this);
			}
			// Unlike typeCheck, the constructor's binding types are used directly, without a fresh
			// copy.
			typeEnvironment.unify(((IMatchDestructable) inst).typeCheckDestruction(typeEnvironment, bindingEnvironment), m_constructor.m_parameters[i].getBindingType(), this);
		}
		// This returns the ADT's shared named type, not an instantiated copy.
		return m_constructor.getAbstractDataType().getNamedType();
	}

	/**
	 * generate code which evaluates "code", destructs it, and depending on whether or not code matches the pattern in question, runs
	 * either trueCode or falseCode
	 */
	public Instruction desugarDestruction(Instruction code, final ReductionHelper helper, Generator trueCode, Generator falseCode, final BindingEnvironment bindingEnv)
	{
		// There is one fresh identifier per constructor field. The loop below indexes m_parameters
		// at the same positions, so the pattern must have exactly as many sub-patterns as the
		// constructor has fields.
		Object[] newNames = new Object[m_constructor.m_parameters.length];
		for(int i=0;i<newNames.length;i++)
		{
			newNames[i] = helper.generateReducedIdentifier("");
		}
		MatchInstruction.DeconstructionMatch m2m = new MatchInstruction.DeconstructionMatch(m_constructor, newNames, null);
		final Binding[] realBindings = m2m.getBindings();

		// The fields are walked from last to first so each new generator wraps the previous one,
		// and the outermost test checks field 0. With two fields, the handler matches field 0; on
		// success it matches field 1; on success it runs the original trueCode. Any failed nested
		// match runs falseCode.
		for(int i=realBindings.length-1;i>=0;i--)
		{
			final IMatchDestructable nested = (IMatchDestructable) m_parameters[i];
			// These final copies let the anonymous Generator below capture this iteration's
			// values. oldTrueCode keeps the previous generator, because reading trueCode inside
			// generate() would see the last assignment and make the generator call itself.
			final int index = i;
			final Generator oldTrueCode = trueCode;

			// Each fresh binding is registered before any generator runs, since all generation is
			// deferred until the handler is built.
			bindingEnv.setVariableBinding(realBindings[i]);
			trueCode = new Generator()
			{
				public Instruction generate()
				{
					return nested.desugarDestruction(
						new IdentifierInstruction(realBindings[index].getName()),
						helper,
						oldTrueCode,
						falseCode,
						bindingEnv).assignNewNames(new HashMap());
				}
			};
		}

		// The handler is generated only after the whole chain is built, so it begins with the test
		// on field 0.
		m2m.m_handler = trueCode.generate();
		MatchInstruction.Match[] matches = {m2m};

		return new MatchInstruction(code, matches, falseCode.generate());
	}

}
