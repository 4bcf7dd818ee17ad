/*
 * Wraps exactly one operand instruction and passes source generation, Fcg generation, evaluation
 * and type lookup straight through to it, so at run time the wrapper adds no code of its own. Its
 * own work lies in how the operand is processed. Type checking gets a fresh BindingEnvironment
 * built from the caller's, and reduction runs on a clone of the reduction helper before the
 * reduced operand replaces the stored one. The operand is also exposed as child 0 and written or
 * read after the superclass state when objects are serialized.
 */
package com.ibm.xtq.xslt.xylem.instructions;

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
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

/**
 * <code>VariableDefinitionInstruction</code> is used to indicate where we
 * would like to declare a variable.  Its operand is type checked in a
 * new binding scope.  Takes 1 argument:
 *
 * arg0 - operand
 */
public class VariableDefinitionInstruction extends Instruction
{
  
  public VariableDefinitionInstruction(Instruction operand)
  {
    m_operand = operand;
  }


  /**
   * @see com.ibm.xylem.Instruction#generateCodeBasedOnDataFlow
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dataFlow,
                                            CodeGenerationTracker tracker,
                                            String varName,
                                            boolean allowUnshared)
  {
    // The target name and sharing flag pass through unchanged, so the emitted code is exactly what
    // the operand produces.
    return ((Instruction)m_operand).
      generateCodeBasedOnDataFlow(dataFlow,tracker,varName,
                                  allowUnshared);
  }


  /**
   * @see com.ibm.xylem.Instruction#generateCode
   */
  public FcgType generateCode(
    FcgCodeGen codeGen, 
    CodeGenerationTracker tracker, 
    String varName, 
    boolean allowUnshared, 
    FcgInstructionList il)
  {
    return ((Instruction)m_operand).generateCode(
      codeGen, tracker, varName, allowUnshared, il);
  }


  public Type getType(TypeEnvironment env, BindingEnvironment benv)
  {
    return ((Instruction)m_operand).getType(env,benv);
  }

  public Instruction cloneWithoutTypeInformation()
  {
    return new VariableDefinitionInstruction(((Instruction)m_operand).cloneWithoutTypeInformation());
  }

  public Instruction cloneShallow()
  {
    // Unlike cloneWithoutTypeInformation, the copy shares the same operand instance rather than a
    // cloned subtree.
    return new VariableDefinitionInstruction((Instruction)m_operand);
  }

  /**
   * @see com.ibm.xylem.Instruction#generateReducedForm
   */
  public void generateReducedForm(
    ReductionHelper reductionHelper,
    Instruction[]   reducedInstruction,
    BindingEnvironment keepers)
  {
    // Reduction works on a clone of the helper rather than the caller's own instance, in step with
    // the separate binding scope used by typeCheck.
    ReductionHelper reductionHelperClone = (ReductionHelper)reductionHelper.clone();
    m_operand  = reductionHelperClone.reduce((Instruction)m_operand,keepers);
    // The wrapper stays in the tree as its own reduced form; only its operand is replaced by the
    // reduced result.
    reducedInstruction[0] = this;
  }

  public String innerToString()
  {
    return "variable-definition";
  }

  public Object evaluate( Environment env,
                          Function currentFunction,
                          IDebuggerInterceptor debugger,
                          boolean allowUnshared )
  {
    if(null!=debugger)
      debugger.enter(this,env,currentFunction);
    // The operand is always evaluated with allowUnshared false, whatever the caller passed.
    Object v = ((Instruction)m_operand).evaluate(env,currentFunction,debugger,false);
    return Debugger.leave(debugger,this,env,currentFunction,v);
  }

  public Type typeCheck(TypeEnvironment env, BindingEnvironment benv,
                        LinkedList errors)
    throws TypeCheckException
  {
    // Initially check children for things like
    // undefined variables.
    super.doDefaultTypeCheck(env, benv, errors);

    // Type check the operand in a new binding scope.
    return setCachedType(((Instruction)m_operand).
      typeCheck(env,new BindingEnvironment(benv), errors));
  }

  /**
   * Get the (only) operand instruction for this {@link
   * VariableDefinitionInstruction}.
   * 
   * @return the operand instruction.
   */
  public Instruction getOperand()
  {
    return (Instruction)m_operand;
  }

  public Instruction getChildInstruction(int i)
  {
    // Index 0 is the only valid child. Any other index returns null here and is silently ignored
    // by setChildInstruction.
    switch(i)
    {
    case 0 :
      return (Instruction)m_operand;
    }
    return null;
  }

  public int getChildInstructionCount()
  {
    return 1;
  }

  public void setChildInstruction(int i, Instruction instr)
  {
    switch(i)
    {
    case 0 :
      m_operand = instr;
      break;
    }
  }

  /**
   * This trivial equals() method considers two instructions equal
   * only if they are the same object.
   * @param obj
   * @return true if obj == this
   */
  public boolean equals(Object obj)
  {
    // Two separate wrappers around the same operand still compare unequal.
    return obj == this;
  }

  protected Instruction m_operand;

  /**
   * Leaves m_operand null; read is expected to fill it before the instruction is used.
   */
  VariableDefinitionInstruction()
  {
  }

  public void read(com.ibm.xylem.ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception
  {
    super.read(helper, bindingEnvironment);
    // Read order must mirror write: superclass state first, then the operand instruction.
    m_operand = helper.readInstruction(bindingEnvironment);
  }

  public void write(com.ibm.xylem.WriteObjectFileHelper helper) throws java.io.IOException
  {
    super.write(helper);
    helper.writeInstruction(m_operand);
  }
}
