/*
 * Yields the XDMManagerFactory of the running translet by calling getXDMManagerFactory on the
 * current "this" object, treated as an AbstractTranslet. The interpreter finds that object under
 * "__this__" in the environment's statics. Generated source refers to a variable with that name,
 * and the BCEL and Fcg paths push the method's own "this". The instruction has no operands, and
 * its type is always the fixed JavaObjectType held in m_type. Hashing is by object identity.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.JavaObjectType;

import java.util.LinkedList;

public class XDMManagerFactoryInstruction extends Instruction
{
  /**
   * getType and typeCheck both return this same object, so each instance reports a single type
   * object.
   */
  private JavaObjectType m_type = new JavaObjectType("com.ibm.xtq.xml.xdm.XDMManagerFactory");
  
  public Instruction cloneShallow()
  {
    // There are no operands or settings to carry over, so a fresh instance is a complete copy.
    return new XDMManagerFactoryInstruction();
  }

  public Instruction cloneWithoutTypeInformation()
  {
    return cloneShallow();
  }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGen,
                                              CodeGenerationTracker tracker,
                                              String varName,
                                              boolean allowUnshared)
    {
    StringBuffer sb = new StringBuffer();
    varName = codeGen.generateNewLocalVariableName(varName);
    // For a fresh name v this emits a line such as "com.ibm.xtq.xml.xdm.XDMManagerFactory v =
    // __this__.getXDMManagerFactory();", so the surrounding generated code must define __this__.
    sb.append(XDMManagerFactory.class.getName()).append(' ').append(varName).append(" = ").append("__this__.getXDMManagerFactory();");
    codeGen.append(sb.toString());

    return varName;
  }

    public void generateReducedForm(ReductionHelper reductionHelper,
                                  Instruction[] reducedInstruction,
                                  BindingEnvironment keepers) {
    reducedInstruction[0] = this;
    // The node is its own reduced form; the inherited binding environment is cleared before it is
    // kept.
    m_bindingEnvironment = null;
  }

  public Type getType(TypeEnvironment env, BindingEnvironment benv)
  {
    return m_type;
  }
  
  public Type typeCheck(
    TypeEnvironment env,
    BindingEnvironment benv,
    LinkedList errors)
    throws TypeCheckException
  {
    // Initially check children for things like
    // undefined variables.
    super.doDefaultTypeCheck(env, benv, errors);
    return setCachedType(m_type);
  }

  public FcgType generateCode(
    FcgCodeGen codeGen,
    CodeGenerationTracker tracker,
    String varName,
    boolean allowUnshared, 
    FcgInstructionList il)
  {
    FcgClassReferenceType XDMManagerFactoryType =
      codeGen.getClassReferenceType(XDMManagerFactory.class.getName());
    // The translet reference is pushed first because the zero-argument instance call below takes
    // its receiver from it.
    codeGen.generateThisVar(il);
    il.invokeInstanceMethod(codeGen.getClassReferenceType(AbstractTranslet.class.getName()),
      "getXDMManagerFactory",XDMManagerFactoryType,0);
    return XDMManagerFactoryType;
  }
  
  public void generateCode(
    BCELCodeGenerationHelper codeGen,
    CodeGenerationTracker tracker,
    String targetVariableIdentifier,
    InstructionHandle src,
    InstructionListBuilder il)
  {
    il.appendThis();
    // With "this" already pushed, the call leaves the factory on the stack as this instruction's
    // value.
    il.appendInvokeMethod(
      AbstractTranslet.class.getName(),
      "getXDMManagerFactory",
      new JavaObjectType("com.ibm.xtq.xml.xdm.XDMManagerFactory"));
  }

  public int hashCode()
  {
    return System.identityHashCode(this);
  }

  public int getChildInstructionCount()
  {
    // A leaf node: there are no children to visit or replace.
    return 0;
  }
  
    public Object evaluate(Environment env, Function currentFunction,
                         IDebuggerInterceptor debugger, boolean allowUnshared)
  {
    if(null!=debugger)
      debugger.enter(this,env,currentFunction);
    // The cast below assumes whatever is bound to "__this__" is an AbstractTranslet; any other
    // object causes a ClassCastException.
    Object _this = env.m_statics.get("__this__");

    // Retrieve value from object.
    Object v = ((AbstractTranslet)_this).getXDMManagerFactory();

    return Debugger.leave(debugger,this,env,currentFunction,v);
  }

  public String innerToString()
  {
    return "get-xdm-manager-factory";
  }
}
