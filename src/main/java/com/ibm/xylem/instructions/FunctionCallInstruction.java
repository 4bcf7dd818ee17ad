package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionInstantiation;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Program;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalFunctionGenerationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.ExtantGenerationState;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamInADTOptimizedFunctionGenerationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizedFunctionGenerationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.utils.XylemError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** The function call instruction calls the named function with a given set of parameters.
 * This instruction contains the name of the function to invoke, not a pointer to it.
 */

public class FunctionCallInstruction extends NaryPrimopInstruction implements IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction {

	public Type m_type;
	protected String m_function;
	private FunctionInstantiation m_instantiation;
	/**
	 * Leaves the function name null until setFunction or read assigns it.
	 */
	public FunctionCallInstruction() {
		super();
	}
	public FunctionCallInstruction(String name, Instruction[] parameters) {
		super(parameters);
		m_function = name;
	}
	public FunctionCallInstruction(String name, List parameters) {
		super(parameters);
		m_function = name;
	}
		
	/**
	 * Prefers the return type of a full instantiation; m_type is the fallback filled by the
	 * reduced paths. Both are null before any type checking.
	 */
	public Type getType(TypeEnvironment env, BindingEnvironment bindingEnv) {
		if (m_instantiation != null) {
			return m_instantiation.m_returnType;
		} else {
			return m_type;
		}
	}
	public String getFunction() {
		return m_function;
	}
	public void setFunction(String s) {
		m_function = s;
	}
	public Instruction[] getParameters() {
		// This is the live argument array, not a copy.
		return m_parameters;
	}
	public int getParameterCount() {
		return m_parameters.length;
	}
	/** Typecheck this expression. The parameters are typechecked, then the called
	 * function is instantiated for them and its return type becomes the type of the call.
	 */
	public Type typeCheck(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList functionTree) throws TypeCheckException {
		super.doDefaultTypeCheck(env, bindingEnv, functionTree);
		/* lookup a function by the given name. */
		Function function = env.getModule().getFunction(m_function);
		if (function == null) {
			// Before failing, the module is written under the name FunctionCall.TypeCheck in the
			// current working directory.
			Program.dumpXylemFile(env.getModule(), new File("."), "FunctionCall.TypeCheck");
			throw new TypeCheckException(
				XylemMsg.createXylemMessage(
					"ERR_SYSTEM", 
					"Function " + m_function + " is not defined"), this);
		}
		super.typeCheckChildren(env, bindingEnv, functionTree);
		// m_function is replaced by the instantiated function's name, so every later lookup by
		// name reaches the specialized function. equals and hashCode also use this name, so an
		// instance placed in a hash set before type checking hashes differently afterwards.
		setInstantiation(function.instantiate(env, bindingEnv, m_parameters, this, functionTree, false));
		m_function = getInstantiation().m_function.getNameFrom(env.getModule());
		
		return setCachedType(getInstantiation().m_returnType);
	}
	public void instantiateReducedPolymorphicFunctions(Set reduced, TypeEnvironment env, BindingEnvironment bindingEnv, Set alreadyInstantiated, Set newReducedPolymorphicFcns) {
		if (env == null) {
			throw new RuntimeException();
		}
		Function function = env.getModule().getFunction(m_function);
		m_type = function.instantiateReduced(env, bindingEnv, m_parameters, this, reduced, alreadyInstantiated, newReducedPolymorphicFcns).resolveType(env);
	}
	
	public void typeCheckReduced(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList functionTree) {
		super.typeCheckReduced(env, bindingEnv, functionTree);
		/* lookup a function by the given name. */
		Function function = env.getModule().getFunction(m_function);
		try {
			if (function == null) {
				throw new XylemError(
					"ERR_SYSTEM", 
					"Undefined function " + m_function);
			}
			// The reduced path records its type in m_type. A null type or a type-check failure
			// aborts with an unchecked exception, since this method declares no checked
			// exceptions.
			m_type = function.instantiateReduced(env, bindingEnv, this, functionTree);
			if (m_type == null) {
				throw new RuntimeException();
			}
		} catch (TypeCheckException tce) {
			tce.printStackTrace();
			throw new RuntimeException();
		}
	}
	/**
	 * Arguments are deep-copied without their types. The instantiation and m_type are not carried
	 * over, so the copy must be typechecked again.
	 */
	public Instruction cloneWithoutTypeInformation() {
		Instruction[] newParameters = new Instruction[m_parameters.length];
		for (int p = 0; p < newParameters.length; p++) {
			newParameters[p] = m_parameters[p].cloneWithoutTypeInformation();
		}
		return new FunctionCallInstruction(m_function, newParameters);
	}
	public Instruction cloneShallow() {
		// The argument array is copied, but the argument instructions are shared with this call.
		Instruction[] newParameters = (Instruction[])m_parameters.clone();
		return new FunctionCallInstruction(m_function, newParameters);
	}
	public String innerToString() {
		return "Function call: "+m_function;
	}
	public void accumulateFunctionsCalled(Set functions) {
		// Records the called name, then the names called inside the arguments.
		functions.add(this.m_function);
		super.accumulateFunctionsCalled(functions);
	}
	// For a recursive tail call, all parameters are computed first and only then
	// assigned, so that one parameter does not overwrite another still needed.
	public void generateCode(
		BCELCodeGenerationHelper compiler, 
		CodeGenerationTracker tracker, 
		String baseName, 
		InstructionHandle tailcallForSelfRecurse, // if non-null, this is a tail call to self
		InstructionListBuilder il) {

		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		Function function = typeEnv.getModule().getFunction(m_function);
		
		if (m_function.equals(compiler.getCurrentFunction())) {
			if (tailcallForSelfRecurse != null && 
					compiler.getCurrentFunctionGenerationStyle() instanceof ConventionalFunctionGenerationStyle) {
					
				// Arguments are pushed from last to first, so the first argument ends on top of
				// the operand stack, and the store loop below pops them in forward order into each
				// parameter's register. Every new value is on the stack before any register is
				// overwritten, so an argument that reads another parameter still sees its old
				// value. For f(a, b) called as f(b, a), both values are pushed before a and b are
				// stored, which swaps them.
				for (int i = m_parameters.length - 1; i >= 0; i--) {
					// only parameters that are not simply the function's own parameter passed on are computed
					if (!(m_parameters[i] instanceof IdentifierInstruction) ||
						!((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						tracker.generateConventionally(m_parameters[i], compiler, null, il);
					}
				}
				// This loop must skip exactly the same pass-through arguments as the push loop.
				// Otherwise the stores would pop values meant for other parameters.
				for (int i = 0; i < m_parameters.length; i++) {
					// store the computed values into the function's parameter registers
					if (! (m_parameters[i] instanceof IdentifierInstruction) ||
						! ((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						ExtantGenerationState state = (ExtantGenerationState)tracker.getGenerationState(function.m_parameters[i]);
						il.appendStore(function.m_parameters[i].getBindingType(), state.getRegister());
					}
				}
				// Jumps to the handle given for self tail calls instead of invoking the method. No
				// new frame is pushed and no result is left on the stack.
				il.appendGoto(tailcallForSelfRecurse);
				return;
			}
		}
		/*
		 * Check for memoized functions, if function is memoized, we only need to compute
		 * the result once, so protect it in a if-else-statement, else compute result.
		 */
	  BranchInstruction memoizeBranch = null;
	  boolean memoize = function.getMemoizeResult();	
	 
	  // Only identifier arguments are generated into registers ahead of the cache check. All
	  // arguments are still generated again in the call loop below.
	  if (memoize) {
	     for (int p = 0; p < m_parameters.length; p++) {
	        if (m_parameters[p] instanceof IdentifierInstruction) {
	        	tracker.generateConventionallyIntoRegister(m_parameters[p], compiler, il);
	        }
	     }
	     String memoCheckVarName = function.getMemoCheckVarName(compiler);
	     // The check variable is tested first, and a nonzero value skips the call and goes
	     // straight to reading the cached value. On the other path the flag is set to true before
	     // the call is made. A put of the memo variable is then started, so the call's result on
	     // the stack becomes the value completed by the finish put below.
	     compiler.generateThreadLocalVarGet(il, memoCheckVarName);
	     // if already computed, jump to reading the cached value
	     memoizeBranch = il.appendIfne();
	  	 // else (fall thru)
	  	 compiler.generateThreadLocalVarStartPut(il);
	  	 il.appendConstant(true);
	  	 compiler.generateThreadLocalVarFinishPut(il, memoCheckVarName);
	  	 compiler.generateThreadLocalVarStartPut(il);
	  }
		
		// This always loads this. With static methods it is passed as the explicit first argument
		// typed as the current class; otherwise it is the receiver of the virtual call.
		generateStaticThisIfNeeded(compiler, il);
	  boolean staticThisParameter = compiler.getSettings().isMakeAllMethodsStatic();
	  // generate conventionally each of the given instructions.
		org.apache.bcel.generic.Type[] parameterTypes = 
			new org.apache.bcel.generic.Type[m_parameters.length + (staticThisParameter?1:0)];
		if (staticThisParameter) {
			parameterTypes[0] = 
				new ObjectType(compiler.getClassName());
		}
		for (int i = 0; i < m_parameters.length; i++) {
			tracker.generateConventionally(m_parameters[i], compiler, null, il);
			parameterTypes[i + (staticThisParameter?1:0)] = 
				function.m_parameters[i].getBindingType().getImplementationType(compiler);
		}
		compiler.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(function));
		
		// invoke method (invokestatic : invokevirtual)
		il.append(	
			il.getClassGenerationHelper().m_if.createInvoke(
				compiler.getClassName(), 
				Function.generateFunctionName(compiler, m_function), 
				getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(compiler), 
				parameterTypes,
				(compiler.getSettings().isMakeAllMethodsStatic())?(short) 184:(short) 182));
		/* If we're memoizing, store the result in the cache and make the
		 * branch for an already computed result read it from there.
		 */
		if (memoize) {
			getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(compiler);
		
			String memoVarName = function.getMemoVarName(compiler);
			 compiler.generateThreadLocalVarFinishPut(il, memoVarName);
			 InstructionHandle memoVarGet = compiler.generateThreadLocalVarGet(il, memoVarName);
	 		 // Both paths meet at the read of the memo variable. After a fresh call the value is
	 		 // stored and read back; on a hit it is only read. Either way exactly one result is
	 		 // left on the stack.
	 		 memoizeBranch.setTarget(memoVarGet);
		}

	}
	public String generateCodeBasedOnDataFlow(
		DataFlowCodeGenerationHelper fcg, 
		CodeGenerationTracker tracker,
		String baseName, 
		boolean tailcallForSelfRecurse) {

		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		Function function = typeEnv.getModule().getFunction(m_function);
		
		// A self call becomes a jump only under the conventional style. Under any other style it
		// is emitted as an ordinary call.
		if (m_function.equals(fcg.getCurrentFunction()) && tailcallForSelfRecurse) {
			if (fcg.getCurrentFunctionGenerationStyle() instanceof ConventionalFunctionGenerationStyle) {
				// generate parameters into name/values
				fcg.append("// calling self via tail recursion\n");
				String[] names = new String[m_parameters.length];
				for (int i = 0; i < m_parameters.length; i++) {
					names[i] = tracker.generateConventionally(m_parameters[i], fcg);
					// eliminate parameter aliasing
					String other = tracker.generateConventionally(function.m_parameters[i], fcg, false);
					// Names are compared by identity here and at the inner match, so an argument
					// counts as aliased only when the tracker returns the very same String
					// instance as another parameter's name. An aliased argument is copied into a
					// fresh local before any parameter is reassigned. For f(a, b) called as f(b,
					// a), this emits t1 = b and t2 = a, then a = t1 and b = t2, so neither
					// assignment reads a parameter that was already updated.
					if (other != names[i]) {
						// parameter pairs are aliased, so we need to hide one!!
						iLoop: for (int j = 0; j < m_parameters.length; j++) {
							// find the parameter that this parameter is aliased to
							other = tracker.generateConventionally(function.m_parameters[j], fcg, false); 
							if (names[i] == other) {
								String old = names[i];
								names[i] = fcg.generateNewLocalVariableName();
								// create an unaliased copy of the parameter aliased to our parameter i
								fcg.appendAssignment(names[i], tracker.resolveType(m_parameters[j]), old, tracker);
								break iLoop;
							}
						}
						
					}
					
				}
				
				for (int i = 0; i < m_parameters.length; i++) {
					String name = names[i];
					String parmName = tracker.generateConventionally(function.m_parameters[i], fcg, false);
					// This is a content comparison, so a parameter passed on as itself gets no
					// self-assignment.
					if (!parmName.equals(name))
						fcg.append(parmName + " = " + name + ";\n");
					
				}
				
				// For Java the jump is wrapped in if (true), so the statements generated after it
				// are not rejected by the compiler as unreachable. Other targets use a labelled
				// goto. Profile exit code comes first because control does not come back to this
				// point.
				if (fcg.isTargetJava()) {
					fcg.append("if (true) {\n");
					fcg.getCurrentFunctionGenerationStyle().generateProfileExitCode(fcg, tracker, null, false, null, null);
					fcg.append("continue __tailrecurse__;\n");
					fcg.append("}\n");
				} else {
					fcg.getCurrentFunctionGenerationStyle().generateProfileExitCode(fcg, tracker, null, false, null, null);
					fcg.append("goto __tailrecurse__;\n");
				}
				
				// The returned name is never read at run time, because control has already left
				// through the jump.
				return "__tailrecurse_result__";
			}
		} 
		String resultName = fcg.generateNewLocalVariableName(baseName);
		
		StringBuffer parameters = new StringBuffer();
		
		generateStaticThisIfNeeded(fcg, parameters, false);
		// generate conventionally each of the given instructions.
	  for (int i = 0; i < m_parameters.length; i++) {
			String parameterExpression = tracker.generateConventionally(m_parameters[i], fcg);
			tracker.resolveType(m_parameters[i]).generateParam(parameters, fcg, parameterExpression, tracker.getCurrentModule());
			if (i < m_parameters.length-1)
				parameters.append(", ");
		} 
		fcg.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(function));
		/*
		 * Check for memoized functions, if function is memoized, we only need to compute
		 * the result once, so protect it in a if-else-statement, else compute result.
		 */
		if (function.getMemoizeResult()) {
			String thisVar = fcg.generateThisVar();
			// For a Java target the memo and check fields are reached through the generated this
			// variable. Other targets use the names bare.
			String prefixThis = fcg.isTargetJava()?thisVar + ".":"";
			String memoVar = (prefixThis + function.getMemoVarName(fcg));
			String checkVarName = function.getMemoCheckVarName(fcg);
			fcg.append("if (!" + prefixThis + checkVarName +  ") {\n");
			
			String tempVar = fcg.generateNewLocalVariableName();
		
			fcg.appendAssignment(
				tempVar, getType(typeEnv, tracker.m_bindingEnvironment), 
				(generateFunctionName(fcg) + "(" + parameters.toString() + ")"), tracker);
		
			// The check flag is set only after the call has returned and its value is stored.
			fcg.append(
				memoVar + " = " + tempVar + ";\n" +
				prefixThis + checkVarName + " = " + "true;\n" +
				"}\n");
			
			// The result is always read from the memo field, on a hit and after a fresh call
			// alike.
			fcg.appendAssignment(resultName,
				getType(typeEnv, tracker.m_bindingEnvironment), 
				memoVar, tracker);
		} else { 			
			Type type = getType(typeEnv, tracker.m_bindingEnvironment);
			// A missing type is fatal here, because the result local needs a declared type.
			if (type == null)
				throw new XylemError("ERR_SYSTEM", "type not found for '" + this + "'");
			fcg.appendAssignment(resultName, 
				type,
				(generateFunctionName(fcg) + "("+ parameters.toString() + ")"), tracker);
		}
		return resultName;
	
	}
	/** Generate the name of the function in the code. **/
	protected String generateFunctionName(DataFlowCodeGenerationHelper fcg) {
		String result = Function.generateFunctionName(fcg, m_function);
		// With static methods the name is qualified by the class name, as in C.name for class C.
		if (fcg.getSettings().isMakeAllMethodsStatic()) {
			result = fcg.getClassName() + "." + result;
		}
		return result;
	}
	public String generateCodeBasedOnDataFlow(
		DataFlowCodeGenerationHelper fcg, 
		String functionName, 
		Binding binding, 
		CodeGenerationTracker tracker,
		boolean optimizeAway,
		boolean staticSelfRecurse) {

		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		Function function = typeEnv.getModule().getFunction(m_function);
		NamedType returnType = (NamedType)tracker.resolveType(this);
		if (returnType == null)
			throw new XylemError("ERR_SYSTEM", "no type resolved for " + this);
		// The casts fail unless the call's type is a named type resolving to a constructor data
		// type. Only its first constructor is used below.
		ConstructorDataType adt = (ConstructorDataType)returnType.resolveName(typeEnv);
		String bindingName = Binding.generateVariableName(binding, fcg);
		if (m_function.equals(fcg.getCurrentFunction()) && staticSelfRecurse)  {

			if (fcg.getCurrentFunctionGenerationStyle() instanceof StreamInADTOptimizedFunctionGenerationStyle) {
				// generate parameters into name/values
				fcg.append("// calling self via tail recursion\n");
				String[] names = new String[m_parameters.length];
				for (int i = 0; i < m_parameters.length; i++) {
					names[i] = tracker.generateConventionally(m_parameters[i], fcg);
					// eliminate parameter aliasing
					String other = tracker.generateConventionally(function.m_parameters[i], fcg, false);
					if (other != names[i]) {
						// parameter pairs are aliased, so we need to hide one!!
						iLoop: for (int j = 0; j < m_parameters.length; j++) {
							// find the parameter that this parameter is aliased to
							other = tracker.generateConventionally(function.m_parameters[j], fcg, false); 
							if (names[i] == other) {
								String old = names[i];
								names[i] = fcg.generateNewLocalVariableName();
								// create an unaliased copy of the parameter aliased to our parameter i
								fcg.appendAssignment(names[i], tracker.resolveType(m_parameters[j]), old, tracker);
								break iLoop;
							}
						}
						
					}
					
				}
				for (int i = 0; i < m_parameters.length; i++) {
					String name = names[i];
					String parmName = tracker.generateConventionally(function.m_parameters[i], fcg, false);
					if (!parmName.equals(name))
						fcg.append(parmName + " = " + name + ";\n");
					
				}
				if (fcg.isTargetJava()) {
					fcg.append("if (true) continue __tailrecurse__;\n");
				} else {
					fcg.append("goto __tailrecurse__;\n");
				}
				// Nothing is computed after the jump, so the literal null stands as the value.
				return "null";
			}
		} 

		/*
		 * Check for memoized functions, if function is memoized, we only need to compute
		 * the result once, so protect it in a if-else-statement, else compute result.
		 */
		if (function.getMemoizeResult()) {
			// A memoized function gets no stream-in-ADT variant. The conventional memoizing call
			// is generated, and its result ADT is taken apart here.
			String generatedValue = 
				generateCodeBasedOnDataFlow(fcg, tracker, null, false);

			AbstractDataType.Constructor returnADTConstructor = adt.m_constructors[0];
			if (optimizeAway) {
				/* need to copy all elements except binding to old temporary variables from the returned structure */
				for (int i = 0; i < returnADTConstructor.m_parameters.length; i++) {
					// Fields other than the stream are copied into locals named result_field, the
					// same naming used after the objectless call below.
					if (returnADTConstructor.m_parameters[i] != binding) {
						fcg.appendAssignment(
							generatedValue + "_" + returnADTConstructor.getConstructorQualifiedFieldName(i, fcg),
							returnADTConstructor.m_parameters[i].getBindingType(), 
							generatedValue + "." + returnADTConstructor.getConstructorQualifiedFieldName(i, fcg), tracker);
					}
				}
			}
			// append the elements to the proper outgoing stream field.
			StreamType.generateAddMultipleElementsToStream(
				fcg,
				functionName,
				(StreamType)binding.getBindingType(),
				generatedValue + ".m_" + fcg.getSafeName(returnADTConstructor.getName()) + "_" + binding.getName(),
				-1);
			return generatedValue;

		}
		

		// make the call to the generated function and assign its result into a temporary variable
		String generatedResult = fcg.generateNewLocalVariableName();
			StringBuffer parameters = new StringBuffer();
			generateStaticThisIfNeeded(fcg, parameters, true);
			// generate conventionally each of the given instructions.
			int i = 0;
			for (i = 0; i < m_parameters.length; i++) {
				String parameterExpression = tracker.generateConventionally(m_parameters[i], fcg);
				tracker.resolveType(m_parameters[i]).generateParam(parameters, fcg, parameterExpression, tracker.getCurrentModule());
				// A comma follows every argument, because the stream call list is always appended
				// after them.
				parameters.append(", ");
			}
			parameters.append(StreamType.generateStreamCallList(functionName, (StreamType)binding.getBindingType()));
			fcg.requestFunctionGeneration(new StreamInADTOptimizedFunctionGenerationStyle(function, binding, optimizeAway));
			if (optimizeAway)  {
				// The objectless variant returns the stream directly. The other fields are read
				// from thread-local variables instead of from a returned object.
				fcg.append(functionName + "_stream = " + generateFunctionName(fcg) + "_" + bindingName + "$objectless(" + parameters.toString() + ");\n");

      			// now, look for everything in the return that isn't the 
			  // value of the stream, stream it to the correct temporary temps.
				for (int p = 0; p < adt.m_constructors[0].m_parameters.length; p++) {
					if (binding != adt.m_constructors[0].m_parameters[p]) {
						fcg.appendAssignment(
							generatedResult + "_" + adt.m_constructors[0].getConstructorQualifiedFieldName(p, fcg),
							adt.m_constructors[0].m_parameters[p].getBindingType(), 
							fcg.generateThreadLocalVarReference(adt.m_constructors[0].getConstructorQualifiedFieldName(p, fcg)), tracker);
					}
				}
			} else {  // do the assignment to the stream variable
				fcg.appendAssignment(generatedResult, getType(typeEnv, tracker.m_bindingEnvironment), (generateFunctionName(fcg) + "_" + bindingName + "(" + parameters.toString() + ")"), tracker);
				// Otherwise the call returns the whole ADT, and the stream is read from its field
				// m_constructor_binding.
				fcg.append(functionName + "_stream = " + generatedResult + ".m_" + fcg.getSafeName(adt.m_constructors[0].getName()) + "_" + bindingName + ";\n");
			}
	
		// at this point, the streamed result is in functionName + "_stream", and other ADT
		// components are copied to local variables.
		StreamType.generateStreamFunctionCallSuffix(fcg, functionName, (StreamType)binding.getBindingType());
		return generatedResult;
	}
	public void generateCode(
		BCELCodeGenerationHelper compiler, 
		int[] arrayFieldsAndValueRegister, 
		Binding binding, 
		CodeGenerationTracker tracker,
		boolean optimizeAway,
		InstructionHandle tailcallForSelfRecurse,
		InstructionListBuilder il) {
				
		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		Function function = typeEnv.getModule().getFunction(m_function);
		
		NamedType returnType = (NamedType)tracker.resolveType(this);
		if (returnType == null)
			throw new XylemError("ERR_SYSTEM", "no type resolved for " + this);
		String bindingName = Binding.generateVariableName(binding, compiler);
		if (m_function.equals(compiler.getCurrentFunction()) && tailcallForSelfRecurse != null)  {

			if (compiler.getCurrentFunctionGenerationStyle() instanceof StreamInADTOptimizedFunctionGenerationStyle) {
				// This uses the same push-in-reverse, store-forward scheme as the conventional
				// self tail call. It applies only under the stream-in-ADT optimized style.
				for (int i = m_parameters.length - 1; i >= 0; i--) {
					// only parameters that are not simply the function's own parameter passed on are computed
					if (! (m_parameters[i] instanceof IdentifierInstruction) ||
						! ((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						tracker.generateConventionally(m_parameters[i], compiler, tailcallForSelfRecurse, il);
					}
				}
				for (int i = 0; i < m_parameters.length; i++) {
					// store the computed values into the function's parameter registers
					if (! (m_parameters[i] instanceof IdentifierInstruction) ||
						! ((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						ExtantGenerationState state = (ExtantGenerationState)tracker.getGenerationState(function.m_parameters[i]);
						il.appendStore(function.m_parameters[i].getBindingType(), state.getRegister());
					}
				}
				il.appendGoto(tailcallForSelfRecurse);
				return;
			}
		} 			
		generateStaticThisIfNeeded(compiler, il);
		boolean staticThisParameter = compiler.getSettings().isMakeAllMethodsStatic();

		// generate conventionally each of the given instructions.
		org.apache.bcel.generic.Type[] parameterTypes = 
			new org.apache.bcel.generic.Type[m_parameters.length + (staticThisParameter?1:0) + 2];
		if (staticThisParameter) {
			parameterTypes[0] = 
				new ObjectType(compiler.getClassName());
		}
			int i = 0;
			for (i = 0; i < m_parameters.length; i++) {
				tracker.generateConventionally(m_parameters[i], compiler, null, il);
				parameterTypes[i + (staticThisParameter?1:0)] = 
					function.m_parameters[i].getBindingType().getImplementationType(compiler);
			}
			StreamType streamType = (StreamType)binding.getBindingType();
			parameterTypes[m_parameters.length + (staticThisParameter?1:0)] = streamType.getImplementationType(compiler);
			parameterTypes[m_parameters.length + (staticThisParameter?1:0) + 1] = BasicType.INT;
			il.appendALoad(arrayFieldsAndValueRegister[0]);
			il.appendILoad(arrayFieldsAndValueRegister[1]);
			compiler.requestFunctionGeneration(new StreamInADTOptimizedFunctionGenerationStyle(function, binding, optimizeAway));

			if (optimizeAway)  {

				il.append(il.getClassGenerationHelper().m_if.createInvoke(compiler.getClassName(), Function.generateFunctionName(compiler, m_function) + "_" + bindingName + "$objectless", streamType.getImplementationType(compiler), parameterTypes, (compiler.getSettings().isMakeAllMethodsStatic())?(short) 184:(short) 182));
				// The objectless variant returns the stream itself, which replaces the one held in
				// arrayFieldsAndValueRegister[0].
				il.appendAStore(arrayFieldsAndValueRegister[0]);
				ConstructorDataType adt = (ConstructorDataType)returnType.resolveNameToADT(typeEnv);
	      // now, look for everything in the return that isn't the 
				// value of the stream, stream it to the correct temporary temps.
				for (int p = 0; p < adt.m_constructors[0].m_parameters.length; p++) {
					if (binding != adt.m_constructors[0].m_parameters[p]) {
					
						org.apache.bcel.generic.Type type = adt.m_constructors[0].m_parameters[p].getBindingType().getImplementationType(compiler);
						// Each non-stream field comes from a thread-local variable named after the
						// ADT, its first constructor and the field. For ADT R, constructor C and
						// field x the name is R_C_x.
						String threadLocalVarName = adt.getName() + "_" + adt.m_constructors[0].getName()  + "_" + adt.m_constructors[0].m_parameters[p].getName();
						compiler.allocateThreadLocalVariable(threadLocalVarName, type, true);
						compiler.generateThreadLocalVarGet(il, threadLocalVarName);
					}
				}
			} else {  // do the assignment to the stream variable
				il.append(il.getClassGenerationHelper().m_if.createInvoke(compiler.getClassName(), Function.generateFunctionName(compiler, m_function) + "_" + bindingName, getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(compiler), parameterTypes, (compiler.getSettings().isMakeAllMethodsStatic())?(short) 184:(short) 182));
				// the stack holds the returned ADT; read the stream field from it.
				AbstractDataType.Constructor adt = returnType.resolveNameToADT(typeEnv.getModule()).m_constructors[0];
				// The returned ADT is duplicated, so it stays on the stack after its stream field
				// is read and stored into arrayFieldsAndValueRegister[0].
				il.appendDUP();
				il.appendGetField(adt, adt.findBinding(binding), compiler);
				il.appendAStore(arrayFieldsAndValueRegister[0]);

			}

			
			StreamType.generateStreamFunctionCallSuffix(
				compiler, 
				arrayFieldsAndValueRegister, 
				(StreamType)binding.getBindingType(),
				il);
			
	}

	public FcgType generateCode(FcgCodeGen fcg, 
		FcgInstructionList il,
		String functionName, 
		Binding binding, 
		CodeGenerationTracker tracker,
		boolean optimizeAway,
		boolean staticSelfRecurse) {
				
		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		Function function = typeEnv.getModule().getFunction(m_function);
				
		NamedType returnType = (NamedType)tracker.resolveType(this);
		if (returnType == null)
			throw new XylemError("ERR_SYSTEM", "no type resolved for " + this);
		ConstructorDataType adt = (ConstructorDataType)returnType.resolveName(typeEnv);

		String bindingName = Binding.generateVariableName(binding, fcg);
		if (m_function.equals(fcg.getCurrentFunction()) && staticSelfRecurse)  {

			if (fcg.getCurrentFunctionGenerationStyle() instanceof StreamInADTOptimizedFunctionGenerationStyle) {
				il.comment("calling self via tail recursion");

				int i = 0;
				int len = m_parameters.length;
				String[] tmpNames = new String[len];
				FcgType[] types = new FcgType[len];
				FcgVariable[] tmpVars = new FcgVariable[len];
				// We will generate the following steps:
				// 1. eliminate parameter aliasing by copying to tmps IF AND ONLY IF param is not of the form param_X = param_X)
				// 2. copy the tmps to parameters of the next iteration of the fcn. IF AND ONLY IF param is not of the form param_X = param_X)

				// step 1
				for (i = 0; i < len; i++) {
					// Pass-through arguments get no temporary, so tmpVars stays null at those
					// indexes. Step 2 skips the same indexes and never loads a null variable.
					if (! (m_parameters[i] instanceof IdentifierInstruction) ||
						! ((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						tmpNames[i] = fcg.generateNewLocalVariableName();
						types[i] = tracker.generateConventionally(m_parameters[i], fcg, il);
						tmpVars[i] = il.defineVar(null, types[i], tmpNames[i], true);
					}
				}  // end of step 1

				// step 2
				// now copy the tmp to parameters of the next iteration of the fcn
				for (i = 0; i < len; i++) {
					if (! (m_parameters[i] instanceof IdentifierInstruction) ||
						! ((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						// Emits the parameter as the assignment target, then the temporary as the
						// value.
						tracker.generateConventionally(function.m_parameters[i], fcg, staticSelfRecurse, il);
						il.loadVar(tmpVars[i]);
						il.storeAtStmt();
					}
				}  // end of step 2

				il.nextIterationOfLoop();
				
				// Control has left through the loop jump. The literal only gives the caller an
				// expression and must never be assigned.
				return il.loadLiteral("___unreachableTailRecursionReturnValue_doNotAssign___");
				
			}
		} 

		/*
		 * Check for memoized functions, if function is memoized, we only need to compute
		 * the result once, so call the conventionally generated (memoizing) function.
		 */
		if (function.getMemoizeResult()) {
			String generatedResult = fcg.generateNewLocalVariableName();
			// The conventional memoizing call is used. Its result is kept in a new variable whose
			// fields are copied and whose stream elements are appended.
			FcgType memoType = generateCode(fcg, tracker, null, false, il);
			FcgVariable retVar = fcg.appendAssignment(generatedResult, memoType, tracker, il);

			AbstractDataType.Constructor returnADTConstructor = adt.m_constructors[0];
			if (optimizeAway) {
				/* need to copy all elements except binding to old temporary variables from the returned structure */
				for (int i = 0; i < returnADTConstructor.m_parameters.length; i++) {
					if (returnADTConstructor.m_parameters[i] != binding) {
						il.loadInstanceField((FcgClassReferenceType)il.loadVar(retVar), returnADTConstructor.getConstructorQualifiedFieldName(i, fcg), returnADTConstructor.m_parameters[i].getBindingType().getFCGType(fcg));
						fcg.appendAssignment(
							generatedResult + "_" + returnADTConstructor.getConstructorQualifiedFieldName(i, fcg),
							returnADTConstructor.m_parameters[i].getBindingType().getFCGType(fcg), 
							tracker, il);
					}
				}
			}
			// append the elements to the proper outgoing stream field.
			StreamType.generateAddMultipleElementsToStream(
				fcg,
				il,
				generatedResult,
				(StreamType)binding.getBindingType());
			return memoType;
		}

		// make the call to the generated function
		FcgType retType = null;
		generateStaticThisIfNeeded(fcg, il);

			int i = 0;
			for (i = 0; i < m_parameters.length; i++) {
				tracker.generateConventionally(m_parameters[i], fcg, il);
			}
			fcg.requestFunctionGeneration(new StreamInADTOptimizedFunctionGenerationStyle(function, binding, optimizeAway));

			ArrayList streamNames = new ArrayList();
			ArrayList streamTypes = new ArrayList();
			StreamType.generateStreamParameterList(
				functionName, 
				(StreamType)binding.getBindingType(),
				fcg,
				streamNames,
				streamTypes,
				tracker);
            
			Iterator itName = streamNames.iterator();
			while (itName.hasNext()) {
				String name = (String)itName.next();
				il.loadVar(name);
				// i carries on past the argument count, so after this loop it counts arguments
				// plus the stream values passed to the call.
				i++;
			}
			FcgType callType = getType(typeEnv, tracker.m_bindingEnvironment).getFCGType(fcg);

			FcgClassReferenceType clazzRef = fcg.getClassReferenceType(fcg.getClassName());
			String funcName = Function.generateFunctionName(fcg, m_function) + "_" + bindingName;
			if (optimizeAway)  {
				funcName += "$objectless";
				if (fcg.getSettings().isMakeAllMethodsStatic()) {
					il.invokeClassMethod(clazzRef, funcName, callType, i+1);
				} else {
					il.invokeInstanceMethod(clazzRef, funcName, callType, i);
				}
				il.defineVar(FcgAttrs.FINAL, callType, functionName + "_stream" , true);
      // now, look for everything in the return that isn't the 
				// value of the stream, stream it to the correct temporary temps.
				for (int p = 0; p < adt.m_constructors[0].m_parameters.length; p++) {
					if (binding != adt.m_constructors[0].m_parameters[p]) {
						FcgType type = adt.m_constructors[0].m_parameters[p].getBindingType().getFCGType(fcg);
						il.loadInstanceField(fcg.generateThisVar(il), fcg.generateThreadLocalVarReference(adt.m_constructors[0].getConstructorQualifiedFieldName(p, fcg)), type);
						FcgVariable retVar = il.defineVar(FcgAttrs.FINAL, type, adt.getName() + "_" + adt.m_constructors[0].getConstructorQualifiedFieldName(p, fcg), true);
						// The returned type is taken only from a field whose name ends in _state.
						// In every other case, including the non-objectless call, null is
						// returned.
						if (adt.m_constructors[0].getConstructorQualifiedFieldName(p, fcg).endsWith("_state")) {
							retType = il.loadVar(retVar);
						}
			
					}
				}
			} else {  // do the assignment to the stream variable

				if (fcg.getSettings().isMakeAllMethodsStatic()) {
					il.invokeClassMethod(clazzRef, funcName, callType, i+1);
				} else {
					il.invokeInstanceMethod(clazzRef, funcName, callType, i);
				}

				il.loadInstanceField(fcg.getClassReferenceType(fcg.getClassName()), "m_" + fcg.getSafeName(adt.m_constructors[0].getName()) + "_" + bindingName, getType(typeEnv, tracker.m_bindingEnvironment).getFCGType(fcg));
				il.defineVar(FcgAttrs.FINAL, callType, functionName + "_stream" , true);

			}

		StreamType.generateStreamFunctionCallSuffix(
			fcg, 
			il, 
			functionName, 
			(StreamType)binding.getBindingType());
		return retType;
	}
	/**
	 * Generate a call to the stream-optimized version of the function.
	 */
	public void generateCodeWithStreamOptimization(
		BCELCodeGenerationHelper compiler, 
		InstructionListBuilder il,
		int[] arrayFieldsAndValueRegister, 
		CodeGenerationTracker tracker,
		InstructionHandle tailcallForSelfRecurse) {
			
		
		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		Function function = typeEnv.getModule().getFunction(m_function);
			
		if (m_function.equals(compiler.getCurrentFunction())) {
			
			if (tailcallForSelfRecurse != null && compiler.getCurrentFunctionGenerationStyle() instanceof StreamOptimizedFunctionGenerationStyle) {
				// This uses the same push-in-reverse, store-forward scheme, under the stream
				// optimized style.
				for (int i = m_parameters.length - 1; i >= 0; i--) {
					// only parameters that are not simply the function's own parameter passed on are computed
					if (!(m_parameters[i] instanceof IdentifierInstruction) ||
						!((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						tracker.generateConventionally(m_parameters[i], compiler, tailcallForSelfRecurse, il);
					}
				}
				for (int i = 0; i < m_parameters.length; i++) {
					// store the computed values into the function's parameter registers
					if (! (m_parameters[i] instanceof IdentifierInstruction) ||
						! ((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						ExtantGenerationState state = (ExtantGenerationState)tracker.getGenerationState(function.m_parameters[i]);
						il.appendStore(function.m_parameters[i].getBindingType(), state.getRegister());
					}
				}
				il.appendGoto(tailcallForSelfRecurse);
				return;
			}					
		}
		generateStaticThisIfNeeded(compiler, il);
		boolean staticThisParameter = compiler.getSettings().isMakeAllMethodsStatic();

		// generate conventionally each of the given instructions.
		org.apache.bcel.generic.Type[] parameterTypes = 
			new org.apache.bcel.generic.Type[m_parameters.length + (staticThisParameter?1:0) + 2];
		if (staticThisParameter) {
			parameterTypes[0] = 
				new ObjectType(compiler.getClassName());
		}
		int i = 0;
		for (i = 0; i < m_parameters.length; i++) {
			tracker.generateConventionally(m_parameters[i], compiler, null, il);
			parameterTypes[i + (staticThisParameter?1:0)] = 
				function.m_parameters[i].getBindingType().getImplementationType(compiler);
		}
		// The trailing slots take the call's own type and an int, matching the two values loaded
		// from arrayFieldsAndValueRegister.
		parameterTypes[m_parameters.length + (staticThisParameter?1:0)] = getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(compiler);
		parameterTypes[m_parameters.length + (staticThisParameter?1:0) + 1] = BasicType.INT;
		il.appendALoad(arrayFieldsAndValueRegister[0]);
		il.appendILoad(arrayFieldsAndValueRegister[1]);
		compiler.requestFunctionGeneration(new StreamOptimizedFunctionGenerationStyle(function));

		// invoke method (invokestatic : invokevirtual)
		il.append(	
			il.getClassGenerationHelper().m_if.createInvoke(
				compiler.getClassName(), 
				Function.generateFunctionName(compiler, m_function) + "$stream", 
				getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(compiler), 
				parameterTypes,
				(compiler.getSettings().isMakeAllMethodsStatic())?(short) 184:(short) 182));
		// The returned stream replaces the one held in arrayFieldsAndValueRegister[0] before the
		// suffix runs.
		il.appendAStore(arrayFieldsAndValueRegister[0]);
		StreamType.generateStreamFunctionCallSuffix(
			compiler, 
			arrayFieldsAndValueRegister, 
			(StreamType)tracker.resolveType(this),
			il);
				
	}

	/**
	 * Generate a call to the stream-optimized version of the function.
	 */
	public void generateCodeWithStreamOptimization(
		DataFlowCodeGenerationHelper fcg, 
		String functionName, 
		CodeGenerationTracker tracker,
		boolean staticSelfRecurse) {

		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		Function function = typeEnv.getModule().getFunction(m_function);
	
		if (m_function.equals(fcg.getCurrentFunction()) && staticSelfRecurse) {
			
			if (fcg.getCurrentFunctionGenerationStyle() instanceof StreamOptimizedFunctionGenerationStyle) {
				fcg.append("// calling self via tail recursion\n");
				// generate parameters into name/values
				String[] names = new String[m_parameters.length];
				for (int i = 0; i < m_parameters.length; i++) {
					names[i] = tracker.generateConventionally(m_parameters[i], fcg);
					// eliminate parameter aliasing
					String other = tracker.generateConventionally(function.m_parameters[i], fcg, false);
					if (other != names[i]) {
						// parameter pairs are aliased, so we need to hide one!!
						iLoop: for (int j = 0; j < m_parameters.length; j++) {
							// find the parameter that this parameter is aliased to
							other = tracker.generateConventionally(function.m_parameters[j], fcg, false); 
							if (names[i] == other) {
								String old = names[i];
								names[i] = fcg.generateNewLocalVariableName();
								// create an unaliased copy of the parameter aliased to our parameter i
								fcg.appendAssignment(names[i], tracker.resolveType(m_parameters[j]), old, tracker);
								break iLoop;
							}
						}
						
					}
					
				}
				for (int i = 0; i < m_parameters.length; i++) {
					String name = names[i];
					String parmName = tracker.generateConventionally(function.m_parameters[i], fcg, false);
					if (!parmName.equals(name))
						fcg.append(parmName + " = " + name + ";\n");
					
				}
				
				if (fcg.isTargetJava()) {
					fcg.append("if (true) continue __tailrecurse__;\n");
				} else {
					fcg.append("goto __tailrecurse__;\n");
				}
				return;
			}
		}
		/*
		 * Check for memoized functions, if function is memoized, we only need to compute
		 * the result once, so protect it in a if-else-statement, else compute result.
		 */
		if (function.getMemoizeResult()) {
			// A memoized function has no stream-optimized variant. The conventional memoizing call
			// is generated, and all of its result elements are appended to the stream.
			String generatedValue = 
				generateCodeBasedOnDataFlow(fcg, tracker, null, false);
		
			StreamType.generateAddMultipleElementsToStream(
				fcg,
				functionName,
				(StreamType)getType(typeEnv, tracker.m_bindingEnvironment),
				generatedValue,
				-1);
			return;
		}
			
		StringBuffer parameters = new StringBuffer();
		generateStaticThisIfNeeded(fcg, parameters, true);
		// make the call to the generated function and assign its result into a temporary variable
			// generate conventionally each of the given instructions.
		for (int i = 0; i < m_parameters.length; i++) {
			String parameterExpression = tracker.generateConventionally(m_parameters[i], fcg);
			tracker.resolveType(m_parameters[i]).generateParam(parameters, fcg, parameterExpression, tracker.getCurrentModule());
			parameters.append(", ");
		}
		// The stream call list follows the arguments, hence the comma after each argument.
		parameters.append(StreamType.generateStreamCallList(functionName, null));
		fcg.requestFunctionGeneration(new StreamOptimizedFunctionGenerationStyle(function));
		String generatedValue = fcg.generateNewLocalVariableName();
		fcg.appendAssignment(generatedValue, getType(typeEnv, tracker.m_bindingEnvironment),(generateFunctionName(fcg) + "$stream(" + parameters.toString() + ")"), tracker);
		// now assign the returned stream to the stream variable
		fcg.append(functionName + "_stream = " + generatedValue + ";\n");
		StreamType.generateStreamFunctionCallSuffix(fcg, functionName, (StreamType)tracker.resolveType(this));
	}
	/**
	 * Generate the call and copy its resulting elements into the stream.
	 */
	public void generateCodeWithStreamOptimization(
			FcgCodeGen fcg, 
			FcgInstructionList il,
			String functionName, 
			StreamType streamType, 
			CodeGenerationTracker tracker,
			boolean staticSelfRecurse) {
		
		generateCode(fcg, tracker, functionName, staticSelfRecurse, il);	
		
		// The call's result is kept in a temporary so its length is read once. The copy takes the
		// result from offset 0 and the stream at the current size, and then the size grows by the
		// result length. With size 3 and a result of length 4, the size becomes 7.
		FcgVariable funcTemp = il.defineVar(FcgAttrs.NONE, streamType.getFCGType(fcg), functionName + "_funcTemp", true);
		il.loadVar(funcTemp);
		il.arrayLengthExpr();
		FcgVariable funcLength = il.defineVar(FcgAttrs.NONE, FcgType.INT, functionName + "_funcLength", true);
		StreamType.generateGrowStream(fcg, il, functionName, streamType, funcLength);
		il.loadVar(funcTemp);
		il.loadLiteral(0);
		il.loadVar(functionName + "_stream");
		il.loadVar(functionName + "_size");
		il.loadVar(funcLength);
		il.streamElemCopyStmt();

		il.loadVar(functionName + "_size");
		il.loadVar(functionName + "_size");
		il.loadVar(funcLength);
		il.binaryOperationExpr(FcgInstructionList.OP_ADD);
		il.storeAtStmt();
	}	
	public boolean equals(Object o) {
		if (this == o)
			return true;
 		/* must not equal if different classes */
		if (!super.equals(o))
			return false;
		/* check function names */
		FunctionCallInstruction fcit = (FunctionCallInstruction)o;
		// Equal calls also need the same function name. hashCode mixes in the same name, so equal
		// calls hash alike.
		return fcit.m_function.equals(m_function);
	}
	/**
	 * With static methods the receiver is passed explicitly as __this__. A comma follows only if
	 * an argument or a stream list comes next: f() gives __this__, and f(x) gives __this__, x.
	 */
	protected void generateStaticThisIfNeeded(DataFlowCodeGenerationHelper fcg, StringBuffer code, boolean anotherParamComing) {
		if (!fcg.getSettings().isMakeAllMethodsStatic()) {
			return;
		}
		code.append("__this__");
		if (anotherParamComing || m_parameters.length > 0) {
			code.append(", ");
		}
	}
	protected void generateStaticThisIfNeeded(BCELCodeGenerationHelper fcg, InstructionListBuilder il) {
		il.appendThis();
	}
	/**
	 * Loads the receiver for an instance call, or the explicit __this__ variable that static
	 * methods receive.
	 */
	protected void generateStaticThisIfNeeded(FcgCodeGen fcg, FcgInstructionList il) {
		if (!fcg.getSettings().isMakeAllMethodsStatic()) {
			il.loadThis();
		} else {
			il.loadVar("__this__");
		}	
	}
	protected boolean supportsCodeGenerationOptimizationInternal(
		CodeGenerationOptimizationStyle optimizationStyle,
		TypeEnvironment env, BindingEnvironment bindingEnv) {

		Function function = env.getModule().getFunction(m_function);
		if (optimizationStyle instanceof StreamOptimizationStyle)  {

			if (function.m_checkedStreamOptimization)
				return function.m_supportsStreamOptimization;

			// This guards against re-entry for recursive functions. While the body is being
			// checked, a call back to the same function answers true, so recursion alone does not
			// block the optimization.
			if (function.m_inSupportsStreamCall)
				return true;
			function.m_inSupportsStreamCall = true;
			function.m_supportsStreamOptimization = function.getBody().supportsCodeGenerationOptimization(optimizationStyle, function.getTypeEnvironment(), function.getBindingEnvironment());
			function.m_inSupportsStreamCall = false;
			return function.m_supportsStreamOptimization;

		} else if (optimizationStyle instanceof StreamInADTOptimizationStyle)  {

			if (function.m_checkedStreamInADTOptimization)
				return function.m_supportsStreamInADTOptimization;
			if (function.m_inSupportsStreamInADTCall)
				return true;
				
			function.m_inSupportsStreamInADTCall = true;
			// The assignment inside the condition stores the result on the function. The
			// objectless flag is computed only when the optimization is supported, by casting the
			// body to IStreamInADTOptimizationInstruction; otherwise the flag keeps its earlier
			// value.
			if (function.m_supportsStreamInADTOptimization = function.getBody().supportsCodeGenerationOptimization(optimizationStyle, function.getTypeEnvironment(), function.getBindingEnvironment())) {
		  	
				function.m_supportsStreamInObjectlessADT = ((IStreamInADTOptimizationInstruction)function.getBody()).canGenerateObjectless(env);
		  }
			function.m_inSupportsStreamInADTCall = false;
			return function.m_supportsStreamInADTOptimization;
				
		} else return super.supportsCodeGenerationOptimizationInternal(optimizationStyle, env, bindingEnv);
	}
	/**
		Returns whether the called function supports objectless stream-in-ADT generation.
		This is only set once the stream-in-ADT optimization check has succeeded.
	*/
	public boolean canGenerateObjectless(TypeEnvironment env) {
		Function function = env.getModule().getFunction(m_function);
		return function.m_supportsStreamInObjectlessADT;
	}
	public void toString(PrettyPrinter p, int indent) {
		p.printFormOpen(m_function, indent);
		for (int i = 0; i < m_parameters.length; i++) {
			m_parameters[i].toString(p, indent + 1);
		}
		p.printFormClose(indent);
	}
	public Object evaluate(Environment environment, Function functionRep, IDebuggerInterceptor debugger, boolean tailcall) {
		if (null != debugger) {
			debugger.enter(this, environment, functionRep);
		}
		Function functionCall = functionRep.getTypeEnvironment().getModule().getFunction(m_function);
		if (functionCall.getMemoizeResult()) {
			Object result = environment.lookupMemoizedFunction(functionCall);
			// Null means no cached entry, so a null result is never served from the cache and is
			// computed again.
			if (result != null) { // memoized function result can be found
				return Debugger.leave(debugger, this, environment, functionRep, result);
			}
		}
		// all parameters are evaluated first and only then bound, since the
		// function could call itself; the old values are saved for restoring.
		Binding[] parameters = functionCall.m_parameters;
		Object[] oldParameterValues = new Object[parameters.length];
		Object[] parameterInstruction = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			// Arguments are evaluated with tailcall false, so an argument that is itself a call is
			// never treated as a tail call.
			parameterInstruction[i] = m_parameters[i].evaluate(environment, functionRep, debugger, false);
		}
		// save values in old parameters
		for (int i = 0; i < parameters.length; i++) {
			oldParameterValues[i] = environment.bind(parameters[i], parameterInstruction[i]);
		}
		// handle tail calls to the current function by unwinding to its caller
		if (tailcall && functionCall.equals(functionRep)) {
			throw new TailCallEvent(this, functionRep);
		}
		Object value = null;
		Debugger.enterContext(debugger, functionCall);
		boolean again;
		do {
			again = false;
			try {
				value = functionCall.getBody().evaluate(environment, functionCall, debugger, true);
			} catch (TailCallEvent tex) {
				// A tail call aimed at another function is not handled here. This frame restores
				// the parameter values it replaced and passes the event outward.
				if (functionCall.equals(tex.f)) {
					again = true; // tail call it self...
				} else {
					// reset parameters for an tail call interrupted context
					for (int i = 0; i < parameters.length; i++) {
					  environment.bind(parameters[i], oldParameterValues[i]);
					}
					throw tex;
				}
			}
		} while (again);
			
		Debugger.leaveContext(debugger, functionCall, value);
		// The result is cached only after a normal return. A frame that passes a tail-call event
		// outward caches nothing.
		if (functionCall.getMemoizeResult()) {
			environment.memoizeFunction(functionCall, value); // cache result
		}
		// Restores the values the caller saw before this call, so the bindings of a recursive call
		// do not leak into the caller.
		for (int i = 0; i < parameters.length; i++) {
			environment.bind(parameters[i], oldParameterValues[i]);
		}
		return Debugger.leave(debugger, this, environment, functionRep, value);
	}	
	public void evaluate(IAppendableStream stream, Environment environment, Function functionRep, IDebuggerInterceptor debugger) {
		Function functionCall = functionRep.getTypeEnvironment().getModule().getFunction(m_function);
		// Memoized functions go through the inherited stream evaluation instead of streaming the
		// body directly. The path below has no tail-call handling; the body is streamed once.
		if (functionCall.getMemoizeResult()) {
			super.evaluate(stream, environment, functionRep, debugger);
			return;
		}
		if (null != debugger) {
			debugger.enter(this, environment, functionRep);
		}
		// all parameters are evaluated first and only then bound, since the
		// function could call itself; the old values are saved for restoring.
		Binding[] parameters = functionCall.m_parameters;
		Object[] oldParameterValues = new Object[parameters.length];
		Object[] parameterInstruction = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			parameterInstruction[i] = m_parameters[i].evaluate(environment, functionRep, debugger, false);
		}
		// save values in old parameters
		for (int i = 0; i < parameters.length; i++) {
			oldParameterValues[i] = environment.bind(parameters[i], parameterInstruction[i]);
		}
			
		Debugger.enterContext(debugger, functionCall);
		functionCall.getBody().evaluate(stream, environment, functionCall, debugger);
		Debugger.leaveContext(debugger, functionCall, null);

		// restore the old parameter values
		for (int i = 0; i < parameters.length; i++) {
			environment.bind(parameters[i], oldParameterValues[i]);
		}
		Debugger.leave(debugger, this, environment, functionRep, null);
	}
	public void clearTypeInformation() {
		super.clearTypeInformation();
		// Dropping the instantiation makes getType fall back to m_type.
		setInstantiation(null);
	}
	public boolean fixupPartiallySpecializedFunctions(Function f) throws TypeCheckException {
		
		TypeEnvironment typeEnv = f.getTypeEnvironment();
		// check whether we have partially specized a polymorphic function within this one
		if (getInstantiation().m_function.isPolymorphic()) {
			// check whether the parameters are resolved yet. If they
			// are not, then we need to delay checking until later.
			for (int i = 0; i < m_parameters.length; i++) {
				// Returning false means the fixup cannot be done yet, because an argument type is
				// unresolved.
				if (m_parameters[i].getCachedType().resolveType(typeEnv) == null) {
					return false;
				}
			}
				
			/* if so, then re-instantiate it relative to the new typeEnvironment. */
			LinkedList fcs = new LinkedList();
			fcs.add(f);
			// The call's own binding environment is used when it has one, otherwise that of the
			// enclosing function.
			setInstantiation(getInstantiation().m_function.instantiate(f.getTypeEnvironment(), m_bindingEnvironment==null?f.getBindingEnvironment():m_bindingEnvironment, m_parameters, this, fcs, false));
			m_function = getInstantiation().m_function.getNameFrom(typeEnv.getModule());
			// Re-instantiation with resolved arguments must yield a monomorphic function.
			if (getInstantiation().m_function.isPolymorphic()) {
				throw new RuntimeException();
			}
		}
		/* then, unify the type of the function with the return type 
		 * within the old environment, so an unused parameter in the 
		 * partially specialized function will be specialized. */
		Type retType = getInstantiation().m_function.getReturnType();

		if (getInstantiation().m_function.getTypeEnvironment() == null)
			throw new RuntimeException();
						
		Type funRetType = retType.resolveType(getInstantiation().m_function.getTypeEnvironment());

		// An unresolved return type also means the fixup cannot be done yet.
		if (null == funRetType) // incomplete type
			return false;
		f.getTypeEnvironment().unify(funRetType, getCachedType(), this);
		return true;
	}
	public int hashCode() {
		return super.hashCode() + m_function.hashCode();
	}
	/**
	 * Desugaring also converts the result type of the instantiation, which getType returns.
	 */
	public Instruction cloneAndRemoveTupleType(PolymorphicADTDesugarer desugarer) {
		if (m_instantiation != null)
			m_instantiation = new FunctionInstantiation(m_instantiation.m_function, desugarer.convertType(m_instantiation.m_returnType));
		return super.cloneAndRemoveTupleType(desugarer);
	}
	public void setInstantiation(FunctionInstantiation instantiation) {
		m_instantiation = instantiation;
	}
	public FunctionInstantiation getInstantiation() {
		return m_instantiation;
	}
	/**
	 * This unchecked exception unwinds evaluation to the frame running function f, which then
	 * re-runs f's body with the parameters already rebound.
	 */
	public static class TailCallEvent extends RuntimeException {
		static final long serialVersionUID = 0L;
		private final FunctionCallInstruction instruction;
		public Function f;
		public TailCallEvent(FunctionCallInstruction instruction, Function f) {
			this.instruction = instruction;
			this.f = f;
		}
	}
	private static int indent;
	private boolean tailCallNeeded(boolean tailcall, Function functionRep, Function functionCall) {
		return tailcall && functionRep.equals(functionCall);
	}

	public void read(ReadObjectFileHelper a_reader, BindingEnvironment a_bindingEnvironment) throws Exception {
		// Reads in the same order write emits: inherited state first, then the function name.
		super.read(a_reader, a_bindingEnvironment);
		m_function = a_reader.readString();
	}

	public void write(WriteObjectFileHelper a_writer) throws IOException {
		super.write(a_writer);
		a_writer.writeString(m_function);
	}

	public FcgType generateCode(FcgCodeGen fcg,
			CodeGenerationTracker tracker, String baseName,
			boolean staticSelfRecurse, FcgInstructionList il) {

		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		Function function = typeEnv.getModule().getFunction(m_function);
		
		if (m_function.equals(fcg.getCurrentFunction())) {
			if (staticSelfRecurse && 
					fcg.getCurrentFunctionGenerationStyle() instanceof ConventionalFunctionGenerationStyle) {
				il.comment(" calling self via tail recursion ");
				int i = 0;
				int numParams = m_parameters.length;
				String[] tmpNames = new String[numParams];
				FcgType[] types = new FcgType[numParams];
				FcgVariable[] tmpVars = new FcgVariable[numParams];
				// We will generate the following steps:
				// 1. eliminate parameter aliasing by copying to tmps IF AND ONLY IF param is not of the form param_X = param_X)
				// 2. copy the tmps to parameters of the next iteration of the fcn. IF AND ONLY IF param is not of the form param_X = param_X)

				// step 1
				for (i = 0; i < numParams; i++) {
					if (! (m_parameters[i] instanceof IdentifierInstruction) ||
						! ((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {

						tmpNames[i] = fcg.generateNewLocalVariableName();
						types[i] = tracker.generateConventionally(m_parameters[i], fcg, il);
						tmpVars[i] = il.defineVar(null, types[i], tmpNames[i], true);
						
					}
				}  // end of step 1

				// step 2
				// now copy the tmp to parameters of the next iteration of the fcn
				for (i = 0; i < numParams; i++) {
					if (! (m_parameters[i] instanceof IdentifierInstruction) ||
						! ((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
						tracker.generateConventionally(function.m_parameters[i], fcg, staticSelfRecurse, il);
						il.loadVar(tmpVars[i]);
						il.storeAtStmt();
					}
				}  // end of step 2
				
				il.nextIterationOfLoop();
				// Control has left through the loop jump. The literal only gives the caller an
				// expression and must never be assigned.
				return il.loadLiteral("___unreachableTailRecursionReturnValue_doNotAssign___");

			}
		}
		
		String generatedResult = fcg.generateNewLocalVariableName(baseName);
		
		/*
		 * Check for memoized functions, if function is memoized, we only need to compute
		 * the result once, so protect it in a if-else-statement, else compute result.
		 */
		String memoVarName;
		String checkVarName;
		// memoVarName and checkVarName stay null for a function that is not memoized, and are used
		// only under the same condition.
		if (function.getMemoizeResult()) {
			 memoVarName = function.getMemoVarName(fcg);
		     checkVarName = function.getMemoCheckVarName(fcg);
		     // The generated shape is: if (!this.check) { call; store into the memo field; set
		     // check to true } else { read the memo field }. The result lands in the same local
		     // either way. Here the flag is set only after the call returns.
		     il.loadInstanceField(il.loadThis(), checkVarName, FcgType.BOOLEAN);
		     il.unaryOperationExpr(FcgInstructionList.OP_LOGICAL_NOT);
		     il.beginIf();
		     il.comment(" result not previously cached");
		} else {
			memoVarName = null;
			checkVarName = null;
		}
		
		// i counts the values passed to the call. __this__ counts when methods are static, but the
		// receiver of an instance call does not. With 2 arguments, i is 3 when static and 2
		// otherwise.
		int i = 0;
		if (fcg.getSettings().isMakeAllMethodsStatic()) {
			i++;
			fcg.getClassName();
		}

		il.comment(" load parms, and call the function ");
		generateStaticThisIfNeeded(fcg, il);
	    // generate conventionally each of the given instructions.
		for (int j = 0; j < m_parameters.length; j++) {
			tracker.generateConventionally(m_parameters[j], fcg, il);
			i++;
		}
		
		fcg.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(function));
		FcgType returnType = getType(typeEnv, tracker.m_bindingEnvironment).getFCGType(fcg);
		FcgClassReferenceType clazzRef = fcg.getClassReferenceType(fcg.getClassName());
		String funName = Function.generateFunctionName(fcg, m_function);
		
		if (fcg.getSettings().isMakeAllMethodsStatic()) {
			il.invokeClassMethod(clazzRef, funName, returnType, i);
		} else {
			il.invokeInstanceMethod(clazzRef, funName, returnType, i);
		}
		
		FcgVariable retVal = il.defineVar(null, returnType, generatedResult, true);
		if (function.getMemoizeResult()) {
			// memoize result of function computation
			
			il.comment(" cache the memoized result is now in " + generatedResult);
			il.loadThis();
			il.loadVar(retVal);
			il.storeInstanceField(null, memoVarName, returnType);
			
			il.comment(" mark that we have cached the value");
			il.loadThis();
			il.loadLiteral(true);
			il.storeInstanceField(null, checkVarName, FcgType.BOOLEAN);
			
			il.beginElse();

            il.comment(" the memoized function was already evaluated,\njust get the value from the cache");
            il.loadInstanceField(il.loadThis(), memoVarName, returnType);
            il.storeVarStmt(retVal);
            
			il.endIf();
		}
		/*
		 * loading the variable that stores the value of the
		 * just done function call.
		 */
		il.loadVar(retVal);
		return returnType;
	}

}
