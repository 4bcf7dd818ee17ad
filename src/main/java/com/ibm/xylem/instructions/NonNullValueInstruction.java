/*
 * Marks a value as possibly null at the type level only. Type checking and getType wrap the
 * operand's type in a NullableType, while evaluation and all three code generators delegate
 * straight to the operand, so the value itself passes through unchanged at runtime.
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
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.NullableType;
import com.ibm.xylem.types.TagType;

public class NonNullValueInstruction extends UnaryPrimopInstruction {
  public NonNullValueInstruction() { }

  public NonNullValueInstruction(Instruction operand) {
    super(operand);
  }

  /**
   * Reads the element type from the type cached by typeCheck, so typeCheck must have run first;
   * the typeEnvironment argument is not used, and the cast requires the cached type to be a
   * TagType.
   */
  public Type getElementType(TypeEnvironment typeEnvironment) {
    return ((TagType) getCachedType()).getElementType();
  }

  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper
                                            codeGenHelper,
					    CodeGenerationTracker tracker,
                                            String prefix,
                                            boolean isReturnValueNeeded) {
    // No code is added; the operand's generated variable or expression name is returned as this
    // instruction's result.
    return m_operand.generateCodeBasedOnDataFlow(codeGenHelper,
						 tracker,
						 prefix,
						 isReturnValueNeeded);
  }

  public void generateCode(BCELCodeGenerationHelper codeGenHelper,
                           CodeGenerationTracker tracker,
                           String prefix,
                           InstructionHandle handle,
                           InstructionListBuilder instrListBuilder) {
    m_operand.generateCode(codeGenHelper, tracker, prefix, handle,
		      instrListBuilder);
  }

  public FcgType generateCode(FcgCodeGen codeGen,
			      CodeGenerationTracker tracker,
			      String prefix,
			      boolean isReturnValueNeeded,
			      FcgInstructionList instrList) {
    return m_operand.generateCode(codeGen,
				  tracker,
				  prefix,
				  isReturnValueNeeded,
				  instrList);
  }

  public Type typeCheck(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment,
			java.util.LinkedList imperativeInstructionWorklist)
    throws TypeCheckException {
    super.doDefaultTypeCheck(typeEnvironment,bindingEnvironment,imperativeInstructionWorklist);
    // An operand that checks to type T makes this instruction's type NullableType(T), which is
    // cached for later lookups such as getElementType.
    return setCachedType(new NullableType(m_operand.typeCheck
					  (typeEnvironment,
					   bindingEnvironment,
					   imperativeInstructionWorklist)));
  }

  public Type getType(TypeEnvironment typeEnvironment,
                      BindingEnvironment bindingEnvironment) {
    // Computes the same wrapped type without checking or caching it, building a new NullableType
    // on each call.
    return new NullableType(m_operand.getType(typeEnvironment,
                                              bindingEnvironment));
  }

  public Instruction cloneWithoutTypeInformation() {
    Instruction i = m_operand.cloneWithoutTypeInformation();
    return new NonNullValueInstruction(i);
  }

  /**
   * Builds a copy around the supplied operand; this instruction's own operand is not used.
   */
  public Instruction cloneWithoutTypeInformation(Instruction m_operandp) {
    return new NonNullValueInstruction(m_operandp);
  }

  public String innerToString() {
    return ("non-null-value");
  }

  public Object evaluate(Environment environment, Function function,
			 IDebuggerInterceptor debugger,
			 boolean isReturnValueNeeded) {
    if (null != debugger)
    {
      debugger.enter(this,environment,function);
    }
    // The operand is told its value is not needed regardless of the caller's flag, and its result
    // is returned unchanged.
    Object result =  m_operand.evaluate(environment, function, debugger,false);
    return Debugger.leave(debugger,this,environment,function,result);
  }

  /**
   * Static exactly when the operand is, since this instruction adds no computation.
   */
  public boolean isStatic(BindingEnvironment bindingEnvironment) {
    return m_operand.isStatic(bindingEnvironment);
  }
}
