/*
 * Negates a boolean operand. Type checking unifies the operand's type with boolean, and the result
 * type is always boolean. Evaluation flips a Boolean, source generation assigns "!" plus the
 * operand to a fresh local, and Fcg generation emits a logical-not operation. Bytecode generation
 * pushes the operand and then calls the static generateNot, which negates whatever int is on top
 * of the stack and so can be reused by other generators.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;

public class NotInstruction extends UnaryPrimopInstruction {
  public NotInstruction(Instruction operand) {
    super(operand);
  }

  public NotInstruction() { }

  public Type getType(TypeEnvironment typeEnvironment,
                      BindingEnvironment bindingEnvironment) {
    return BooleanType.s_booleanType;
  }

  public Instruction cloneWithoutTypeInformation() {
    return new NotInstruction(m_operand.cloneWithoutTypeInformation());
  }

  public Type typeCheck(TypeEnvironment typeEnvironment,
                               BindingEnvironment bindingEnvironment,
                               java.util.LinkedList
				 imperativeInstructionWorklist)
    throws TypeCheckException {
    super.doDefaultTypeCheck(typeEnvironment,bindingEnvironment,imperativeInstructionWorklist);

    // Constrains the operand to boolean; the result type never depends on the operand, so it is
    // not taken from the unification.
    typeEnvironment.unify(m_operand.typeCheck(typeEnvironment,
                                              bindingEnvironment,
                                              imperativeInstructionWorklist),
                          BooleanType.s_booleanType, this);
    return setCachedType(BooleanType.s_booleanType);
  }

  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper
                                            codeGenHelper,
					    CodeGenerationTracker tracker,
                                            String prefix,
                                            boolean isReturnValueNeeded) {
    TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
    // The operand is generated first so its code comes before the assignment that reads its value.
    String o = tracker.generateConventionally(m_operand,
					      codeGenHelper);

    // Note that the result return value is always needed
    // so we generate a new local variable name instead
    // of getting one passed in.

    String v = codeGenHelper.generateNewLocalVariableName(prefix);
    // Always boolean, so the assignment declares a boolean variable.
    Type type = getType(typeEnvironment,
                        tracker.m_bindingEnvironment);

    codeGenHelper.appendAssignment (v,
                                    type,
                                    "!" +o,
				    tracker);

    return v;
  }

  public FcgType generateCode(FcgCodeGen codeGen,
			      CodeGenerationTracker tracker,
			      String prefix,
			      boolean isReturnValueNeeded,
			      FcgInstructionList instrList) {
    // The operand gets a null prefix rather than this instruction's prefix.
    m_operand.generateCode(codeGen,
			   tracker,
			   null,
			   isReturnValueNeeded,
			   instrList);
    // Applies to the value the operand has just left, replacing it with its negation.
    instrList.unaryOperationExpr(FcgInstructionList.OP_LOGICAL_NOT); 

    return FcgType.BOOLEAN;
  }
  
  public String innerToString() {
    return "not";
  }

  public Object evaluate(Environment environment, Function function,
			 IDebuggerInterceptor debugger,
			 boolean isReturnValueNeeded) {
    if (null != debugger)
    {
      debugger.enter(this,environment,function);
    }
    // The cast assumes the operand evaluates to a Boolean; a null or another type would fail here
    // before the debugger's leave is reached.
    Boolean result = (Boolean)m_operand.evaluate(environment, function, debugger,false);
    // Returns the shared Boolean constants rather than new objects.
    return Debugger.leave(debugger,this,environment,function, result.booleanValue() ? Boolean.FALSE: Boolean.TRUE);
  }
  
  public Instruction cloneWithoutTypeInformation(Instruction m_operandp) {
      return new NotInstruction(m_operandp);
  }

  public void generateCode(BCELCodeGenerationHelper codeGenHelper,
                           CodeGenerationTracker tracker,
                           String prefix,
                           InstructionHandle handle,
                           InstructionListBuilder instrListBuilder) {
    // The operand receives a null handle instead of this instruction's handle, and its value is
    // left on the stack for generateNot.
    m_operand.generateCode(codeGenHelper, tracker, prefix,
		    null, instrListBuilder);

    generateNot(codeGenHelper, tracker, instrListBuilder);
  }

  /**
   * Example: with 0 on the stack the test branch runs and 1 is pushed; with 1 or any other value
   * the else branch pushes 0. The operand's value must already be on the stack when this is
   * called.
   */
  public final static void generateNot(BCELCodeGenerationHelper codeGenHelper,
				       CodeGenerationTracker tracker,
				       InstructionListBuilder instrListBuilder) {
    // Push 1 when the value on the stack is 0, otherwise push 0.

    SwitchBuilder switchBuilder = new SwitchBuilder(instrListBuilder, 1);

    switchBuilder.startTest(0);
    instrListBuilder.appendConstant(1);
    switchBuilder.endTest();
    switchBuilder.startElse();
    instrListBuilder.appendConstant(0);
    switchBuilder.endElse();

  }
}
