/*
 * Produces a namespace prefix as a char stream whose text is "ns" followed by
 * System.identityHashCode of this instruction object. For example, an identity hash of 4711 gives
 * ns4711. The Java-source, BCEL and Fcg back ends and evaluate all build that same text from the
 * same instance. equals compares identity and cloneShallow returns this, so shallow copies keep
 * the same prefix. cloneWithoutTypeInformation makes a new instance, which has its own identity
 * hash and so usually a different prefix.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

/**
 * RandomPrefix instruction generates a namespace prefix built from
 * this instruction's identity hash code.
 */
public class RandomPrefixInstruction extends Instruction {
  /**
   * With no operands, the type is fixed at construction; typeCheck and getType report the same
   * char stream type.
   */
  public RandomPrefixInstruction() {
  	setCachedType(CharType.s_charType.getStreamType());
  }

  /**
   * @see com.ibm.xylem.Instruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String basename, boolean isOnControlFlowPath)
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                            CodeGenerationTracker tracker,
                                            String basename,
                                            boolean isOnControlFlowPath)
  {
    // The type is resolved through the tracker, and its implementation name is used as the
    // declared type of the constant.
    Type type = tracker.resolveType(this);
    // For an identity hash of 4711 this is the Java source "\"ns4711\".toCharArray()"; the escaped
    // quotes make ns4711 a string literal in the generated code.
    String locExpr = "\"ns"+System.identityHashCode(this)+"\".toCharArray()";
    return helper.generateConstant(type.getImplementationName(helper), locExpr);
  }

  /**
   * @see com.ibm.xylem.Instruction#generateCode(BCELCodeGenerationHelper, CodeGenerationTracker, String, InstructionHandle, InstructionListBuilder)
   */
  public void generateCode(BCELCodeGenerationHelper  helper,
                           CodeGenerationTracker     tracker,
                           String                    varName,
                           InstructionHandle         target,
                           InstructionListBuilder    builder)
  {
		// Pushes the same ns-plus-hash text as a char stream constant, without quotes, since BCEL
		// takes the value itself rather than source text.
		StreamInstruction.insertCharStreamConstant("ns"+System.identityHashCode(this), helper, builder);
  }

  /**
   * @see com.ibm.xylem.Instruction#generateCode(FcgCodeGen, CodeGenerationTracker, String, boolean, FcgInstructionList).
   */
  public FcgType generateCode(FcgCodeGen              helper, 
                              CodeGenerationTracker   tracker,
                              String                  varName,
                              boolean                 varIsLiveAfterOnThisTrace,
                              FcgInstructionList      builder)
  {
    // Here the text is passed without quotes, as in the BCEL form above. Only the data-flow
    // form needs quotes, since it produces Java source.
    return StreamInstruction.insertCharStreamConstant("ns"+System.identityHashCode(this), helper, builder);
  }

  /**
   * @see com.ibm.xylem.Instruction#getType(TypeEnvironment, BindingEnvironment)
   */
  public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnv)
  {
    // The result type is constant and ignores both environments.
    return CharType.s_charType.getStreamType();
  }

  /**
   * @see com.ibm.xylem.Instruction#cloneWithoutTypeInformation()
   */
  public Instruction cloneWithoutTypeInformation()
  {
    // The new instance has a different identity, so its prefix text comes from a different hash
    // code than this one's.
    return new RandomPrefixInstruction();
  }

  /**
   * @see com.ibm.xylem.Instruction#cloneShallow()
   */
  public Instruction cloneShallow()
  {
    // Returning this keeps the identity, so a shallow copy yields the same prefix and compares
    // equal.
    return this;
  }
  
  /**
   * @see com.ibm.xylem.Instruction#generateReducedForm(ReductionHelper, Instruction[], BindingEnvironment)
   */
  public void generateReducedForm(ReductionHelper helper,
                                  Instruction[] result,
                                  BindingEnvironment bindingEnv)
  {
    // Clears the inherited binding environment and gives this same instance as the reduced form,
    // so reduction keeps the identity and its prefix.
    m_bindingEnvironment = null;
    result[0] = this;
  }

  public String innerToString()
  {
    return "random-prefix";
  }
  
  /**
   * Each instance stands for its own prefix, so only identity counts as equal.
   */
  public boolean equals(Object other)
  {
    return this == other;
                    
  }
  
  /**
   * @see com.ibm.xylem.Instruction#evaluate(Environment, Function, IDebuggerInterceptor, boolean)
   */
  public Object evaluate(Environment env, 
                         Function fun,
                         IDebuggerInterceptor debugger,
                         boolean followMultivals)
  {
    if ( null != debugger )
      debugger.enter( this, env, fun );
    // The interpreter wraps the text in a StringStream, its form of a char stream.
    return Debugger.leave(debugger,this, 
                          env, 
                          fun,
                          new StringStream("ns"+System.identityHashCode(this)));
  }

  /* (non-Javadoc)
   * @see com.ibm.xylem.Instruction#typeCheck(com.ibm.xylem.TypeEnvironment, com.ibm.xylem.BindingEnvironment, java.util.LinkedList)
   */
  public Type typeCheck(
    TypeEnvironment typeEnvironment,
    BindingEnvironment localBindings,
    LinkedList typeChecksPending)
    throws TypeCheckException {
    // With no operands, only the default check is needed.
    doDefaultTypeCheck(typeEnvironment, localBindings, typeChecksPending);
    return CharType.s_charType.getStreamType();
  }

}
