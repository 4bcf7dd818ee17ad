/*
 * Compares two cursor-typed operands by document order and yields an int. The interpreter calls
 * XDMCursor.relativeDocOrder, while generated code calls relativeDocOrder on the XDMNode
 * interface. In every path operand 1 is the receiver and operand 2 the argument. The XDMNode class
 * is looked up by name on first use and kept in the static xdmNodeClass field, and s_nodeType
 * holds its BCEL ObjectType for the parameter.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;

import java.util.LinkedList;

public class RelativeDocOrderInstruction extends BinaryPrimopInstruction {

  public RelativeDocOrderInstruction() {
    super();
  }

  public RelativeDocOrderInstruction(Instruction oper1, Instruction oper2) {
    super(oper1, oper2);
  }


  /**
   * @see com.ibm.xylem.Instruction#cloneWithoutTypeInformation()
   */
  public Instruction cloneWithoutTypeInformation() {
    // Both operands are cloned too, so the copy shares no operand node with this instruction.
    return new RelativeDocOrderInstruction(m_operand1.cloneWithoutTypeInformation(),
                                           m_operand2.cloneWithoutTypeInformation());
  }


  /**
   * @see com.ibm.xylem.Instruction#typeCheck(TypeEnvironment, BindingEnvironment, LinkedList)
   */
  public Type typeCheck(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnv,
                        LinkedList typeChecksPending)
    throws TypeCheckException
  {
    // The default check runs first; each operand is then unified with the cursor type, with this
    // instruction as the context for any mismatch.
    doDefaultTypeCheck(typeEnvironment, bindingEnv, typeChecksPending);
    Type operand1 = m_operand1.typeCheck(typeEnvironment,
                                         bindingEnv,
                                         typeChecksPending);
    typeEnvironment.unify(operand1,
                          CursorType.s_cursorType,
                          this);


    Type operand2 = m_operand2.typeCheck(typeEnvironment,
                                         bindingEnv,
                                         typeChecksPending);
    typeEnvironment.unify(operand2,
                          CursorType.s_cursorType,
                          this);


    // setCachedType stores the int type and returns it, matching getType.
    return setCachedType(IntType.s_intType);

  }


  /**
   * @see com.ibm.xylem.Instruction#getType(TypeEnvironment, BindingEnvironment)
   */
  public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnv)
  {
    // The result type is constant and ignores both environments.
    return IntType.s_intType;
  }

  /**
   * @see com.ibm.xylem.Instruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String basename, boolean isOnControlFlowPath)
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                            CodeGenerationTracker tracker,
                                            String basename,
                                            boolean isOnControlFlowPath)
  {
	  // This local only feeds the getType call below.
	  TypeEnvironment m_typeEnvironment = tracker.m_typeEnvironment;
	  
    String lvar = helper.generateNewLocalVariableName(basename);
    // Operand 1 is generated before operand 2, so their code is emitted in that order.
    String c1Var = tracker.generateConventionally(m_operand1, helper);
    String c2Var = tracker.generateConventionally(m_operand2, helper);
    Type     type  = getType(m_typeEnvironment, tracker.m_bindingEnvironment);

    // With c1Var a and c2Var b the assigned expression is "a.relativeDocOrder(b)", so operand 1 is
    // the receiver.
    helper.appendAssignment(lvar, type, c1Var+".relativeDocOrder("+c2Var+")", tracker);
	  return lvar;
  }

  /**
   * Null until the first lookup; each conditional use below fills it if it is still empty and
   * reuses it afterwards.
   */
  private static Class xdmNodeClass;
  /**
   * ClassNotFoundException is checked, so it is rethrown as NoClassDefFoundError. That is an
   * unchecked Error, which lets this be called from a static initializer and plain expressions.
   */
  static Class classForName(String className) {
	    try {
	      return Class.forName(className);
	    }
	    catch ( ClassNotFoundException classnf ) {
	      throw new NoClassDefFoundError(classnf.getMessage());
	    }
	}
  /**
   * Runs during class initialisation and fills xdmNodeClass if it is empty. If XDMNode cannot be
   * loaded, the NoClassDefFoundError makes initialisation of this class fail.
   */
  static final ObjectType s_nodeType   = 
    new ObjectType((xdmNodeClass==null ? 
        xdmNodeClass = classForName("com.ibm.xtq.xml.xdm.XDMNode") : 
          xdmNodeClass).getName());
  /**
   * @see com.ibm.xylem.Instruction#generateCode(BCELCodeGenerationHelper, CodeGenerationTracker, String, InstructionHandle, InstructionListBuilder)
   */
  public void generateCode(BCELCodeGenerationHelper  helper,
                           CodeGenerationTracker     tracker,
                           String                    varName,
                           InstructionHandle         target,
                           InstructionListBuilder    builder)
  {
    // Operand 1 is pushed first as the receiver, then operand 2 as the single argument.
    tracker.generateConventionally(m_operand1,
                                   helper,
                                   null,
                                   builder);
    tracker.generateConventionally(m_operand2,
                                   helper,
                                   null,
                                   builder);
    // Calls the interface method on XDMNode with one XDMNode parameter and an int return, which
    // leaves the comparison result on the stack.
    builder.appendInvokeInterface(
      (xdmNodeClass==null ? 
        xdmNodeClass = classForName("com.ibm.xtq.xml.xdm.XDMNode") : 
          xdmNodeClass).getName(),
      "relativeDocOrder",
      BasicType.INT,
      new org.apache.bcel.generic.Type[] {s_nodeType});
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
    // returnType is set between the two operand generations, but this does not affect the order of
    // the generated code.
    FcgBasicType returnType;
    tracker.generateConventionally(m_operand1, helper, builder);
    returnType = FcgType.INT;
    tracker.generateConventionally(m_operand2, helper, builder);
    // The count 1 is the single argument (operand 2); operand 1, generated first, is the receiver.
    builder.invokeInterfaceMethod(helper.getInterfaceType(
       (xdmNodeClass==null ? 
        xdmNodeClass = classForName("com.ibm.xtq.xml.xdm.XDMNode") : 
          xdmNodeClass).getName()), "relativeDocOrder", returnType, 1);
    return returnType;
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
    // Each operand must evaluate to a CursorStream, whose cursor is taken; c1 is the receiver of
    // the comparison.
    CursorStream stream1 = (CursorStream) m_operand1.evaluate(env, fun, debugger, false);
    XDMCursor c1 = stream1.getCursor();
    CursorStream stream2 = (CursorStream) m_operand2.evaluate(env, fun, debugger, false);
    XDMCursor c2 = stream2.getCursor();
    // The int result is boxed as an Integer, since evaluate returns an Object.
    return Debugger.leave(debugger,this, 
                          env, 
                          fun,
                          new Integer(c1.relativeDocOrder(c2)));
  }

  public String innerToString()
  {
    return "relative-doc-order";
  }

/**
 * Wraps the given operands as they are, without cloning them.
 */
public Instruction cloneWithoutTypeInformation(Instruction op1,
                                                    Instruction op2) {
    return new RelativeDocOrderInstruction(op1, op2);
  }
}
