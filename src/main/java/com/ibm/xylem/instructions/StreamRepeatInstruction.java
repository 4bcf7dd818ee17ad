/*
 * Builds a stream holding count copies of a single value: operand1 gives the value, operand2 the
 * int count, and the result type is a stream of operand1's type. The interpreter appends the value
 * count times to a ListStream. The Java-source, BCEL and FCG generators allocate an array of
 * length count and fill it with the value. The class reports support for the stream optimization
 * style. Its stream-optimized paths either hand the fill to StreamType.fillStream or build the
 * array with generateCode and pass it to StreamType.generateAddMultipleElementsToStream. The
 * source and FCG generators throw an Error when operand1's type is itself a stream.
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
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.utils.XylemError;

import java.util.LinkedList;

public class StreamRepeatInstruction extends BinaryPrimopInstruction implements IStreamOptimizationInstruction  {
  public StreamRepeatInstruction() {
  }

  public StreamRepeatInstruction(Instruction operand1, Instruction operand2) {
    super(operand1, operand2);
  }

  /**
   * Accessors name the operand roles: operand1 is the value to repeat and operand2 the number of
   * copies.
   */
  public Instruction getRepeatedEntry() {
    return getOperand1();
  }

  public Instruction getRepeatCount() {
    return getOperand2();
  }

  public Type typeCheck(TypeEnvironment te, BindingEnvironment be,
      LinkedList pendingChecks) throws TypeCheckException {
    // operand2 is checked and unified with int before operand1 is checked. The result is the
    // stream type built from operand1's checked type.
    super.doDefaultTypeCheck(te, be, pendingChecks);
    te.unify(this.getOperand2().typeCheck(te, be, pendingChecks),
        com.ibm.xylem.types.IntType.s_intType,
        this);
    return setCachedType(this.getOperand1().typeCheck(te, be, pendingChecks).getStreamType());
  }

  public Type getType(TypeEnvironment te, BindingEnvironment be) {
      // Recomputed from operand1's current type on each call rather than read from the cached
      // type.
      return m_operand1.getType(te, be).getStreamType();
  }
  public Instruction cloneWithoutTypeInformation (
      Instruction operand1,Instruction operand2) {
    return new  StreamRepeatInstruction (operand1, operand2);
  }
//////////////////////////////////////////////////////////////////////
// Interpretted
//////////////////////////////////////////////////////////////////////
//
/**
 * Cycles thru integers 0 to operand2's value (exclusive) and returns a sequence of
 * operand1's value
 */
  public Object evaluate(Environment environment, Function thisFunction,
      IDebuggerInterceptor debugTarget, boolean flag) {
    if(null != debugTarget) debugTarget.enter(this, environment, thisFunction);
    // The count is evaluated before the value, and the value only once, so the same object is
    // appended each time. A count of zero or less never enters the loop and yields an empty
    // stream.
    int count = ((Integer)getOperand2().evaluate(environment, thisFunction, debugTarget, false)).intValue();
    Object value = getOperand1().evaluate(environment, thisFunction, debugTarget, false);
    ListStream t = new ListStream();
    for(int i = 0; i < count; i++) {
      t.append(value);
    }
    return Debugger.leave(debugTarget, this, environment, thisFunction, t);
  }

/////////////////////////////////////////////////////////////////////////////
// Custom generation.
//////////////////////
//
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
      CodeGenerationTracker cgt,
      String debugPrefix,
      boolean isCheckedStream) {
    TypeEnvironment te = cgt.m_typeEnvironment;
    // The cast expects this instruction's resolved type to be a StreamType, as typeCheck makes it.
    StreamType type = (StreamType) cgt.resolveType(this);
    com.ibm.xylem.Type elementType = type.getElementType();
    com.ibm.xylem.Type agr1Type = this.getOperand1().getType(te, cgt.m_bindingEnvironment);
    if (agr1Type instanceof StreamType) {
       throw new Error("argument 1 to stream-repeat must be atomic.");
    }
    String toReturn = helper.generateNewLocalVariableName(debugPrefix);

    String valueToRepeat = cgt.generateConventionally(this.getOperand1(), helper);

    String lengthValueString = cgt.generateConventionally(this.getOperand2(), helper);

    // The first generated name is reserved but not used.
    helper.generateNewLocalVariableName();
    String resultLength = helper.generateNewLocalVariableName();
    boolean isStream = agr1Type instanceof StreamType;
    // For a count expression n, the emitted code assigns len = (n), then assigns the result an
    // array of that length made by StreamType.newArray, then calls java.util.Arrays.fill with the
    // value expression written once.
    helper.appendAssignment(resultLength, IntType.s_intType,  "(" + lengthValueString+")", cgt);
    // Arrays.fill(destination,  value)
    helper.appendAssignment(toReturn, type,
        "(" + StreamType.newArray(elementType.getImplementationName(helper), resultLength) + ")", cgt);
    helper.append("java.util.Arrays.fill("+ toReturn + ","+ valueToRepeat + ");\n");
    return toReturn;
  }
  public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper,
      String debugPrefix,
      CodeGenerationTracker cgt,
      boolean isCheckedStream){
    // Follows generateCodeBasedOnDataFlow up to the length assignment but declares no result
    // array. The fill is left to StreamType.fillStream, which receives the stream type, the value
    // expression and the length variable name.
    TypeEnvironment te = cgt.m_typeEnvironment;
    StreamType type = (StreamType) cgt.resolveType(this);
    com.ibm.xylem.Type elementType = type.getElementType();
    com.ibm.xylem.Type agr1Type = this.getOperand1().getType(te, cgt.m_bindingEnvironment);
    if (agr1Type instanceof StreamType) {
       throw new Error("argument 1 to stream-repeat must be atomic.");
    }
    String valueToRepeat = cgt.generateConventionally(this.getOperand1(), helper);

    String lengthValueString = cgt.generateConventionally(this.getOperand2(), helper);

    // The first generated name is reserved but not used.
    helper.generateNewLocalVariableName();
    String resultLength = helper.generateNewLocalVariableName();
    boolean isStream = agr1Type instanceof StreamType;
    helper.appendAssignment(resultLength, IntType.s_intType,  "(" + lengthValueString+")", cgt);

    StreamType.fillStream(helper, debugPrefix, type, valueToRepeat, resultLength);

  }

  public com.ibm.xylem.codegen.fcg.ifacecore.FcgType generateCode(FcgCodeGen fcgCodeGen,
      CodeGenerationTracker cgt,
      String debugString,
      boolean isCheckedStream,
      FcgInstructionList lst) {
    TypeEnvironment te = cgt.m_typeEnvironment;
    StreamType type = (StreamType) cgt.resolveType(this);

    com.ibm.xylem.Type agr1Type = this.getOperand1().getType(te, cgt.m_bindingEnvironment);
    if (agr1Type instanceof StreamType) {
     throw new Error("argument 1 to stream-repeat must be atomic.");
    }

    String valueToRepeatName = fcgCodeGen.generateNewLocalVariableName();
    // operand1 is generated once and stored in a new variable, so the value is evaluated a single
    // time and can be reloaded for the fill. Its type is then re-read from that variable.
    FcgType valueToRepeatType = cgt.generateConventionally(this.getOperand1(), fcgCodeGen, lst);
    FcgVariable valueToRepeatVar = lst.defineVar(null, valueToRepeatType, valueToRepeatName, true);
    valueToRepeatType = valueToRepeatVar.getType();

    // check the result of the stream associated to this operator
    FcgType toReturnFcgType = type.getElementType().getFCGType(fcgCodeGen);

    // The FcgTypes are compared by reference. The value's type must be the very object the
    // result's element type maps to, or code generation stops with an Error.
    if(toReturnFcgType != valueToRepeatType) {
      throw new Error("StreamRepeatInstruction, array types aren't the same.");
    }

    String lengthName = fcgCodeGen.generateNewLocalVariableName();
    // operand2's generated value goes into a length variable because it is needed twice: as the
    // array size and for the fill bound.
    FcgVariable lengthVar = lst.defineVar(null, cgt.generateConventionally(this.getOperand2(), fcgCodeGen, lst), lengthName, true);

    String resultName =  fcgCodeGen.generateNewLocalVariableName();
    FcgVariable resultVar;
    // Code to create an array.
    lst.loadVar(lengthVar);
    FcgType resultType = lst.createArrayExpr(valueToRepeatType, false);
    resultVar = lst.defineVar(null, resultType, resultName, true);

    // Fill result[0 .. length - 1] with the repeated value.
    lst.loadVar(resultName, resultType);
    // Operands are loaded in the order array, start, end, value. The end is loaded as length minus
    // one, so for a count of 4 the fill covers indices 0 through 3.
    lst.loadLiteral(0);
    lst.loadVar(lengthVar);
    lst.loadLiteral(1);
    lst.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
    lst.loadVar(valueToRepeatName, valueToRepeatType);
    lst.fillStmt();

    // the value that we want to return
    lst.loadVar(resultName, resultType);
    return resultType;
  }

  protected boolean supportsCodeGenerationOptimizationInternal (CodeGenerationOptimizationStyle codeGenTarget,
      TypeEnvironment te,
      BindingEnvironment be) {
    // Only the stream optimization style is claimed here; any other style is decided by the
    // superclass.
    if (codeGenTarget == StreamOptimizationStyle.s_streamOptimizationStyle ) {
      return true;
    } else{
      return super.supportsCodeGenerationOptimizationInternal(codeGenTarget, te, be);
    }

  }

  public void generateCodeWithStreamOptimization(FcgCodeGen fcgCodeGen,
      FcgInstructionList lst,
      String debugString,
      StreamType type,
      CodeGenerationTracker cgt,
      boolean isCheckedStream) {
    // as for bytecode: the repeated stream is built, then its elements go to the stream
    generateCode(fcgCodeGen, cgt, null, false, lst);
    StreamType.generateAddMultipleElementsToStream(fcgCodeGen, lst, debugString, type);
  }

  public String innerToString(){
    return "stream-repeat";
  }

  public Instruction cloneWithoutTypeInformation () {
    return cloneWithoutTypeInformation(this.getOperand1().cloneWithoutTypeInformation(),
        this.getOperand2().cloneWithoutTypeInformation());
  }

  public void generateCodeWithStreamOptimization(
      BCELCodeGenerationHelper helper, InstructionListBuilder builder,
      int[] codeGenerationInfo, CodeGenerationTracker cgt,
      InstructionHandle thisInstructionHandle) {
    // generateCode leaves the filled array on the stack. The resolved stream type and the
    // codeGenerationInfo slots then go to StreamType.generateAddMultipleElementsToStream.
    generateCode(helper, cgt, null, null, builder);
    StreamType.generateAddMultipleElementsToStream(helper, codeGenerationInfo, builder, (StreamType) cgt.resolveType(this), cgt, -1);
  }

  /** new T[count] filled with the value (java.util.Arrays.fill). */
  public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker cgt, String prefix,
      InstructionHandle handle, InstructionListBuilder il) {
    com.ibm.xylem.Type element = ((StreamType) cgt.resolveType(this)).getElementType();
    org.apache.bcel.generic.Type type = element.getImplementationType(helper);
    // Reference element types are widened to Object so the call resolves to Arrays.fill(Object[],
    // Object). Primitive element types keep their own type, e.g. int gives fill(int[], int).
    if (!(type instanceof org.apache.bcel.generic.BasicType)) type = org.apache.bcel.generic.Type.OBJECT;
    // A register keeps the new array because Arrays.fill returns void. The array is stored, loaded
    // once as fill's first argument, and loaded again at the end as this instruction's result.
    int array = cgt.allocateRegister();
    // The count is pushed first so that the new-array instruction consumes it as the array size.
    cgt.generateConventionally(getOperand2(), helper, null, il);
    il.appendNewArray(element);
    il.appendAStore(array);
    il.appendALoad(array);
    // With the array already on the stack, pushing the value completes fill's (array, value)
    // arguments.
    cgt.generateConventionally(getOperand1(), helper, null, il);
    il.appendInvokeStatic("java.util.Arrays", "fill", org.apache.bcel.generic.Type.VOID,
        new org.apache.bcel.generic.ArrayType(type, 1), type);
    il.appendALoad(array);
  }
}
