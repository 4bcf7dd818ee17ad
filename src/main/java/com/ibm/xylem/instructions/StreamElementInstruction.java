/*
 * Reads one element of a stream by position: operand1 yields the stream and operand2 an int index.
 * typeCheck unifies operand1 with a stream of a fresh type variable and operand2 with int. The
 * reduced-form passes record the element type in m_elementType through setupType, and getType
 * returns that field. The interpreter calls IStream.get and the source generator emits
 * stream[index]. The bytecode and FCG generators push both operands and load an array element, so
 * compiled streams are handled as arrays.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

/**
 * An instruction which takes an IStream and an integer, and returns teh
 * element at that integer.
 *
 * 
 */
public class StreamElementInstruction extends com.ibm.xylem.instructions.BinaryPrimopInstruction {
  /**
   * Element type returned by getType. It starts null and only setupType fills it, so getType on a
   * fresh instance returns null until generateReducedForm or typeCheckReduced has run.
   */
  protected com.ibm.xylem.Type m_elementType;

  public StreamElementInstruction() {
  }

  public StreamElementInstruction(com.ibm.xylem.Instruction stream, com.ibm.xylem.Instruction index) {
    super(stream, index);
  }

  public com.ibm.xylem.Type getType(com.ibm.xylem.TypeEnvironment te, com.ibm.xylem.BindingEnvironment be) {
    return m_elementType;
  }

  public void generateReducedForm (com.ibm.xylem.ReductionHelper helper,
      com.ibm.xylem.Instruction[] environment,
      com.ibm.xylem.BindingEnvironment be) {
    super.generateReducedForm(helper, environment, be);
    // Runs after the superclass reduction, so the element type is read from operand1 as it stands
    // after that step.
    setupType(helper.m_typeEnvironment, be);
  }

  public void typeCheckReduced (com.ibm.xylem.TypeEnvironment te, com.ibm.xylem.BindingEnvironment be,
      java.util.LinkedList currentForm) {
    super.typeCheckReduced(te, be, currentForm);
    setupType(te, be);
  }

  /**
   * When operand1's type is already a StreamType, its element type is taken directly. Otherwise,
   * while m_elementType is still null, a fresh TypeVariable is made and a stream of it is unified
   * with operand1's type so the variable gets bound. A unification failure is printed and the
   * unbound variable stays in place. Later calls with a non-stream operand type leave
   * m_elementType unchanged.
   */
  protected void setupType(com.ibm.xylem.TypeEnvironment te, com.ibm.xylem.BindingEnvironment be) {
    com.ibm.xylem.Type stream = m_operand1.getType(te, be);
    if (stream instanceof StreamType) {
      m_elementType = ((StreamType)stream).getElementType();
    }
    else {
      if (m_elementType == null) {
        m_elementType = new TypeVariable();
        try {
          te.unify(m_elementType.getStreamType(), m_operand1.getType(te, be), this);
        }
        catch (com.ibm.xylem.TypeCheckException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public com.ibm.xylem.Instruction cloneWithoutTypeInformation () {
    return new StreamElementInstruction(m_operand1.cloneWithoutTypeInformation(),
        m_operand2.cloneWithoutTypeInformation());
  }

  public com.ibm.xylem.Type typeCheck (com.ibm.xylem.TypeEnvironment te, com.ibm.xylem.BindingEnvironment be, java.util.LinkedList pendingTypeChecks)
      throws com.ibm.xylem.TypeCheckException {
    super.doDefaultTypeCheck(te, be, pendingTypeChecks);
    // A fresh variable on each call lets the element type be inferred from operand1: unifying
    // operand1 with a stream of elementType binds it, and that variable becomes the cached result
    // type.
    com.ibm.xylem.types.TypeVariable elementType = new com.ibm.xylem.types.TypeVariable();
    te.unify(m_operand1.typeCheck(te, be, pendingTypeChecks),
        elementType.getStreamType(),
        this);
    te.unify(m_operand2.typeCheck(te, be, pendingTypeChecks),
        com.ibm.xylem.types.IntType.s_intType,
        this);
    return  setCachedType(elementType);
  }

  public String generateCodeBasedOnDataFlow (com.ibm.xylem.codegen.DataFlowCodeGenerationHelper helper,
      com.ibm.xylem.codegen.CodeGenerationTracker cgt,
      String debugPrefix,
      boolean isCheckedStream) {
    com.ibm.xylem.TypeEnvironment te = cgt.m_typeEnvironment;
    String stream = cgt.generateConventionally(m_operand1, helper);
    String index = cgt.generateConventionally(m_operand2, helper);
    // For operands rendered as s and i, the new local is assigned the expression s[i], typed with
    // this instruction's element type.
    String toReturn = helper.generateNewLocalVariableName(debugPrefix);
    helper.appendAssignment(toReturn,
        getType(te, cgt.m_bindingEnvironment),
        new StringBuffer().append(stream).append("[").append(index).append("]").toString(),
        cgt);
    return  toReturn;
  }

  public void generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper t,
      com.ibm.xylem.codegen.CodeGenerationTracker cgt,
      String debugPrefix,
      org.apache.bcel.generic.InstructionHandle thisInstructionHandle,
      com.ibm.xylem.codegen.bcel.InstructionListBuilder b) {
    cgt.generateConventionally(m_operand1, t, null, b);
    cgt.generateConventionally(m_operand2, t, null, b);
    // Operands are pushed as array then index, the order an array-load instruction takes them. The
    // load kind comes from the resolved element type.
    b.appendArrayLoad(cgt.resolveType(this));
  }


  public com.ibm.xylem.codegen.fcg.ifacecore.FcgType generateCode(com.ibm.xylem.codegen.fcg.iface.FcgCodeGen gen,
      com.ibm.xylem.codegen.CodeGenerationTracker cgt,
      String debugPrefix,
      boolean isCheckedStream,
      com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList lst) {
    // NOTE: this node does not support isCheckedStream.
    cgt.generateConventionally(m_operand1, gen, lst);
    cgt.generateConventionally(m_operand2, gen, lst);

    return lst.loadArrayElement(cgt.resolveType(this).getFCGType(gen));
  }

  public Object evaluate(Environment environment, Function thisFunction,
      IDebuggerInterceptor debugTarget, boolean flag) {
    if (null != debugTarget) debugTarget.enter(this, environment, thisFunction);
    IStream stream = (IStream)m_operand1.evaluate(environment, thisFunction, debugTarget, false);
    // operand1 is evaluated before operand2, and operand2's result must be an Integer for the cast
    // to succeed.
    int i = ((Integer)m_operand2.evaluate(environment, thisFunction, debugTarget, false)).intValue();
    return Debugger.leave(debugTarget, this, environment, thisFunction, stream.get(i));
  }
  public String innerToString(){
    return "stream-element";
  }

  public Instruction cloneWithoutTypeInformation (
      Instruction operand1,Instruction operand2) {
    return new  StreamElementInstruction(operand1, operand2);
  }
}
