/*
 * Builds an object of the type held in m_type by calling its constructor with the values of the
 * parameter instructions, and supports interpretation plus three code generators: Java source
 * text, BCEL bytecode and the Fcg instruction list. evaluate has a second use: called with a null
 * environment it only resolves and returns the reflected Constructor, and the BCEL generator
 * relies on that to learn the declaring class and exact parameter types. Named types take a
 * separate route in source and bytecode generation, where a leading "this" argument is added when
 * the settings make all methods static. Type checking checks the children and returns the fixed
 * m_type, which is also written after the parameters when serialized.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IImperativeInstruction;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IConvertible;
import com.ibm.xylem.interpreter.InterpreterUtilities;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.utils.WrappedRuntimeException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class NewJavaObjectInstruction extends NaryPrimopInstruction
    implements IImperativeInstruction {
  public NewJavaObjectInstruction() { }

  /**
   * The type is both cached and kept in m_type, so getType and typeCheck can return it without any
   * inference.
   */
  public NewJavaObjectInstruction(Instruction[] parameters, Type type) {
    super(parameters);
    setCachedType(type);
    m_type = type;
  }

  public NewJavaObjectInstruction(List parameters, Type type) {
    super(parameters);
    setCachedType(type);
    m_type = type;
  }

  public Instruction[] getParameters() {
    return m_parameters;
  }

  public int getParameterCount() {
    return m_parameters.length;
  }

  /**
   * The result type was fixed at construction, so both environments are ignored.
   */
  public Type getType(TypeEnvironment typeEnvironment,
                      BindingEnvironment bindingEnvironment) {
    return m_type;
  }

  /**
   * Deep copy: each parameter is recursively stripped of type information, but m_type is kept
   * because it is the declared result type rather than an inferred one.
   */
  public Instruction cloneWithoutTypeInformation() {
    Instruction m_parametersp[] = new Instruction[m_parameters.length];

    for (int i = 0; i < m_parametersp.length; i++)
      m_parametersp[i] = m_parameters[i].cloneWithoutTypeInformation();

    return new NewJavaObjectInstruction(m_parametersp, m_type);
  }

  /**
   * Only the array is copied; the clone shares the same parameter Instruction objects, so changes
   * to a parameter show up in both instructions.
   */
  public Instruction cloneShallow() {
    Instruction i[] = (Instruction[]) (m_parameters.clone());

    return new NewJavaObjectInstruction(i, m_type);
  }

  public String innerToString() {
    return "new-java-object (java " + m_type + ")";
  }

  /**
   * Writes "new T(args)" into a fresh local variable and returns that variable's name as this
   * expression's value. For a named type with two parameters a and b and all methods static, the
   * text is "new T(" plus the this variable, ", a, b)"; otherwise it is "new T(a, b)".
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper
					    codeGenHelper,
					    CodeGenerationTracker tracker,
					    String prefix,
                                            boolean isReturnValueNeeded) {
    TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
    String newObjVarName = codeGenHelper.generateNewLocalVariableName(prefix);

    Type type = (Type) m_type.resolveType(typeEnvironment);
    StringBuffer constructorCallBuffer = new StringBuffer();

    constructorCallBuffer.append("new ");
    constructorCallBuffer.append(type.getImplementationName(codeGenHelper));
    constructorCallBuffer.append('(');

    // True once any argument has been written, so a ", " separator goes before every argument
    // except the first.
    boolean onParameter = false;

    if ((type instanceof NamedType) &&
        (codeGenHelper.getSettings().isMakeAllMethodsStatic())) {
      // Since all methods are static functions, we must pass in
      // a "this" pointer.

      constructorCallBuffer.append(codeGenHelper.generateThisVar());
      onParameter = true;
    }

    for (int i = 0; i < m_parameters.length; i++) {
      if (onParameter)
        constructorCallBuffer.append(", ");

      constructorCallBuffer.append
        (tracker.generateConventionally(m_parameters[i],
                                        codeGenHelper));
 
      onParameter = true;
    }

    constructorCallBuffer.append(')');

    codeGenHelper.appendAssignment(newObjVarName,
                                   m_type,
                                   constructorCallBuffer.toString(),
                                   tracker);

    return newObjVarName;
  }

  public void generateCode(BCELCodeGenerationHelper codeGenHelper,
                           CodeGenerationTracker tracker,
                           String prefix,
                           InstructionHandle handle,
                           InstructionListBuilder instrListBuilder) {
    // The constructor may be on a class in some referenced Java package;
    // named types are generated as inner classes of the current class.

    Constructor ctor = (m_type instanceof NamedType) ? null :
      (Constructor) evaluate(null,
                             tracker.getCurrentModule().
                               getFunction(codeGenHelper.getCurrentFunction()),
                             null, false);
    // For a Java class the name comes from the reflected constructor's declaring class; for a
    // named type it is the current class name, then '$', then the type's string, matching how such
    // types are generated as inner classes.
    String className = (ctor != null) ?
      ctor.getDeclaringClass().getName() :
      codeGenHelper.getClassName() + '$' + m_type.toString();

    instrListBuilder.appendNew(className);
    // NEW leaves one uninitialized reference; the duplicate is consumed by the constructor call,
    // so the other copy remains on the stack as the expression's value.
    instrListBuilder.appendDUP();

    // The extra "this" argument is only for named types; a constructor of a referenced Java class
    // never receives it.
    boolean isStatic = (ctor == null) &&
      codeGenHelper.getSettings().isMakeAllMethodsStatic();
    // Offset of the first real argument in the parameter type array, which is 1 when "this"
    // occupies slot 0.
    int paramCount = isStatic ? 1 : 0;
    org.apache.bcel.generic.Type bcelParamTypes[] =
      new org.apache.bcel.generic.Type[m_parameters.length + paramCount];

    if (isStatic) {
      bcelParamTypes[0] = new ObjectType(codeGenHelper.getClassName());

      instrListBuilder.appendThis();
    }

    for (int i = 0; i < m_parameters.length; i++) {
      tracker.generateConventionally(m_parameters[i], codeGenHelper, null,
				     instrListBuilder);

      // Named types take each argument's type from its resolved instruction type; Java classes
      // take it from the reflected constructor, so the descriptor matches the constructor that
      // evaluate's lookup found.
      bcelParamTypes[i + paramCount] = (ctor == null) ?
        ((tracker.resolveType(m_parameters[i])).
	 getImplementationType(codeGenHelper)) :
        org.apache.bcel.generic.Type.getType(ctor.getParameterTypes()[i]);
    }

    instrListBuilder.appendInvokeConstructor(className, bcelParamTypes);
  }

  /**
   * Pushes every argument in order and lets createObjectExpr consume that many values; unlike the
   * other two generators, no "this" argument is added here.
   */
  public FcgType generateCode(FcgCodeGen codeGen,
			      CodeGenerationTracker tracker,
			      String prefix,
			      boolean isReturnValueNeeded,
			      FcgInstructionList instrList) {
    TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
    Type resType = (Type) m_type.resolveType(typeEnvironment);
    FcgType classType = resType.getFCGType(codeGen);

    for (int i = 0; i < m_parameters.length; i++) {
      tracker.generateConventionally(m_parameters[i], codeGen, instrList);
    }

    return instrList.createObjectExpr(classType, m_parameters.length);
  }

  /**
   * Looks up the constructor from the static Java types of the parameters, then calls it through
   * reflection. The function argument is always dereferenced, so it must be non-null even when
   * only resolving the constructor.
   */
  public Object evaluate(Environment environment, Function function,
			 IDebuggerInterceptor debugger,
			 boolean isReturnValueNeeded) {
    if (null != debugger)
    {
      debugger.enter(this,environment,function);
    }
    TypeEnvironment typeEnvironment = function.getTypeEnvironment();
    Class javaClass =
      m_type.resolveType(typeEnvironment).getJavaType();

    Object[] arguments  = new Object[m_parameters.length];
    Class [] argTypes = new Class[m_parameters.length];

    for (int i = 0; i < m_parameters.length; i++) {
      Type annotType = m_parameters[i].evaluateType(function);

      // If we're just determining the constructor for this Java class,
      // don't evaluate the parameters.

      if (environment != null)
      {
        Object resultT =
	  m_parameters[i].evaluate(environment, function, debugger,false);
        if (resultT instanceof IConvertible)
          resultT = ((IConvertible) resultT).convert(annotType);
        arguments[i] = resultT;
      }
      // The lookup uses each parameter's static type, not the runtime class of its value, so a
      // null argument value still has a type to match.
      argTypes[i] = annotType.getJavaType();
    }

    try
    {
      Constructor constructor =
        InterpreterUtilities.getConstructor(javaClass, argTypes);

      // With a null environment no argument was evaluated and every entry of arguments is still
      // null, so only the Constructor can be returned.
      if (environment == null)
        return constructor;               // only resolving the constructor

      Object resultJ = constructor.newInstance(arguments);

      return Debugger.leave(debugger,this,environment,function,resultJ);
    }  catch(InvocationTargetException e) {
      // The reflection wrapper is discarded so that the exception the constructor itself threw is
      // the one wrapped.
      Throwable cause = e.getTargetException();

      throw new WrappedRuntimeException(cause);
    }  catch(Exception e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public Type typeCheck(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment,
			java.util.LinkedList imperativeInstructionWorklist)
	  throws TypeCheckException {
    // The parameter types are not unified with any constructor signature here; a mismatch only
    // shows up when evaluate's constructor lookup runs.
    super.doDefaultTypeCheck(typeEnvironment,bindingEnvironment,imperativeInstructionWorklist);
    super.typeCheckChildren(typeEnvironment,bindingEnvironment,imperativeInstructionWorklist);
    return m_type;
  }

  /**
   * Equality is identity, so two instructions with the same type and parameters still compare
   * unequal.
   */
  public boolean equals(Object other) {
    return (other == this);
  }

  /**
   * The read order must mirror write: superclass data first, then the type.
   */
  public void read(ReadObjectFileHelper in,
		   BindingEnvironment bindingEnvironment) throws Exception {
    super.read(in, bindingEnvironment);
    m_type = in.readType();
  }

  public void write(WriteObjectFileHelper out) throws IOException {
    super.write(out);
    out.writeType(m_type);
  }

  /**
   * Declared type of the created object; set by the constructors or by read.
   */
  protected Type m_type;
}
