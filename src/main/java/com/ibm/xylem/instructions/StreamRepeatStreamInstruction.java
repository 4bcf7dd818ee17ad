/*
 * Builds a stream from count copies of another stream: operand1 gives the stream, operand2 the int
 * count, and the result has operand1's type. The interpreter appends operand1's value count times
 * to a ListStream. The compiled forms treat the stream as an array and allocate length times count
 * elements. The Java-source and FCG generators copy the source once and then repeatedly double the
 * filled prefix. The BCEL generator instead copies the source once per repetition.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.util.LinkedList;

public class StreamRepeatStreamInstruction extends BinaryPrimopInstruction  {
  public StreamRepeatStreamInstruction() {
  }

  public StreamRepeatStreamInstruction(Instruction operand1,
      Instruction operand2) {
    super(operand1, operand2);
  }

  /**
   * The result has exactly operand1's type, so getType passes it through unchanged.
   */
  public Type getType(TypeEnvironment te, BindingEnvironment be) {
    return m_operand1.getType(te, be);
  }

  public Type typeCheck(TypeEnvironment te, BindingEnvironment be, LinkedList pendingChecks) throws TypeCheckException {
    super.doDefaultTypeCheck(te, be, pendingChecks);
    Type streamType = this.getOperand1().typeCheck(te, be, pendingChecks);
    // Unifying with a stream of a fresh variable requires operand1 to be some stream while leaving
    // its element type open. operand2 must unify with int.
    te.unify(streamType, new TypeVariable().getStreamType(), this);
    te.unify(this.getOperand2().typeCheck(te, be, pendingChecks), IntType.s_intType, this);
    return setCachedType(streamType);
  }

  public Instruction cloneWithoutTypeInformation (
      Instruction operand1,Instruction operand2) {
    return new  StreamRepeatStreamInstruction (operand1, operand2);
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
    // As in stream-repeat, the count is evaluated first and operand1's value only once, and that
    // one object is appended count times. A count of zero or less gives an empty stream.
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
    StreamType type = (StreamType) cgt.resolveType(this);
    Type elementType = type.getElementType();
    Type operand1Type = this.getOperand1().getType(te, cgt.m_bindingEnvironment);
    String toReturn = helper.generateNewLocalVariableName(debugPrefix);
    String repeatingStream = cgt.generateConventionally(this.getOperand1(), helper);
    String repeatCount = cgt.generateConventionally(this.getOperand2(), helper);
    /*
     * Array size is repeatedStreamLength * repeatCount
     * 1. Copy repeatedstream into beginning of result.
     * 2. Copy result to itself using exponential growth technique.
     * */
    String repeatedStreamLength = helper.generateNewLocalVariableName();
    String resultSize = helper.generateNewLocalVariableName();
    boolean isStream = operand1Type instanceof StreamType;
    // For a source of length 3 and a count of 4, the emitted code sets the length to 3 and the
    // result size to 12, then allocates a 12-element array.
    helper.appendAssignment(repeatedStreamLength, IntType.s_intType,  "(" +repeatingStream +".length)",cgt);
    helper.appendAssignment(resultSize, IntType.s_intType, "(" + repeatCount + "*" + repeatedStreamLength + ")", cgt);
    helper.appendAssignment(toReturn, type,
        "(" + StreamType.newArray(elementType.getImplementationName(helper), resultSize) + ")", cgt);
    // Start filling the result array.
    // base case. Copy first thing.
    helper.append("System.arraycopy("+repeatingStream+",0,"+toReturn+",0,Math.min("+repeatedStreamLength+","+resultSize+"));\n");
    // recursive case. copy self-to-self, increasing index multiples of two.
    String startArrayIndex = helper.generateNewLocalVariableName();
    // Each pass copies the filled prefix [0, start) to [start, 2*start) and then doubles start.
    // Because start stays a multiple of the source length, the copies stay aligned. With length 3
    // and count 5 (size 15), start goes 3, 6, 12, and the loop stops because 24 is not below 15.
    helper.append("int " + startArrayIndex + "=Math.min(" + repeatedStreamLength + "," + resultSize + ");\n");
    helper.append("while ("+ startArrayIndex + "<<1 < " + resultSize + ") {\n");
    helper.append("  System.arraycopy("+toReturn+",0,"+toReturn+","+startArrayIndex+","+startArrayIndex+");\n");
    helper.append("  "+startArrayIndex + "<<=1;\n");
    helper.append("}\n");
    // Fill in the remaining part of the result.
    helper.append("System.arraycopy("+ toReturn+ ",0,"+ toReturn + "," + startArrayIndex+ "," +"("+resultSize+"-"+startArrayIndex + ")"+");\n");

    return toReturn;
  }

  /** A new array holding count copies of the stream, one after the other. */
  public void generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper, CodeGenerationTracker cgt, String prefix,
      org.apache.bcel.generic.InstructionHandle handle, com.ibm.xylem.codegen.bcel.InstructionListBuilder il) {
    StreamType type = (StreamType) cgt.resolveType(this);
    // Both operands are computed once into registers because the loop reads the source and the
    // count on every pass.
    int source = cgt.generateConventionallyIntoRegister(getOperand1(), helper, il);
    int count = cgt.generateConventionallyIntoRegister(getOperand2(), helper, il);
    int length = cgt.allocateRegister();
    int result = cgt.allocateRegister();
    int index = cgt.allocateRegister();
    il.appendALoad(source);
    il.appendArrayLength();
    il.appendIStore(length);
    il.appendILoad(length);
    il.appendILoad(count);
    il.append(org.apache.bcel.generic.InstructionConst.IMUL);
    il.appendNewArray(type.getElementType());
    il.appendAStore(result);
    il.appendConstant(0);
    il.appendIStore(index);
    // The loop head is this load of index, kept so the closing goto can jump back to it. The
    // if_icmpge leaves the loop once index reaches count.
    org.apache.bcel.generic.InstructionHandle loop = il.appendILoad(index);
    il.appendILoad(count);
    org.apache.bcel.generic.BranchInstruction exit = il.appendIficmpge();
    // Pushes System.arraycopy's arguments in order: source, 0, result, index*length, length. Each
    // pass therefore writes one whole copy; with length 3 and count 4 the offsets are 0, 3, 6 and
    // 9.
    il.appendALoad(source);
    il.appendConstant(0);
    il.appendALoad(result);
    il.appendILoad(index);
    il.appendILoad(length);
    il.append(org.apache.bcel.generic.InstructionConst.IMUL);
    il.appendILoad(length);
    il.appendSystemArrayCopy();
    il.appendLocalIncrement(index);
    il.appendGoto(loop);
    // The exit branch is created before its target exists. It is pointed at the final load of
    // result, which leaves the array on the stack.
    exit.setTarget(il.appendALoad(result));
  }

  public com.ibm.xylem.codegen.fcg.ifacecore.FcgType generateCode(FcgCodeGen fcgCodeGen,
      CodeGenerationTracker cgt,
      String debugString,
      boolean isCheckedStream,
      FcgInstructionList lst) {
    TypeEnvironment te = cgt.m_typeEnvironment;
    StreamType type = (StreamType) cgt.resolveType(this);
    Type elementType = type.getElementType();
    Type operand1Type = this.getOperand1().getType(te, cgt.m_bindingEnvironment);
    String repeatingStreamName = fcgCodeGen.generateNewLocalVariableName();
    // operand1 is generated once and kept in a variable, since both its length and its elements
    // are read later.
    FcgType repeatingStreamType = cgt.generateConventionally(this.getOperand1(), fcgCodeGen, lst);
    FcgVariable repeatingStreamVar = lst.defineVar(null, repeatingStreamType, repeatingStreamName, true);

    String repeatCountName = fcgCodeGen.generateNewLocalVariableName();
    FcgType repeatCountType = cgt.generateConventionally(this.getOperand2(), fcgCodeGen, lst);
    lst.defineVar(null, repeatCountType, repeatCountName, true);
    /*
     * Array size is repeatedStreamLength * repeatCount
     * 1. Copy repeatedstream into beginning of result.
     * 2. Copy result to itself using exponential growth technique.
     * */
    String repeatedStreamLength = fcgCodeGen.generateNewLocalVariableName();

    lst.loadVar(repeatingStreamVar);
    // The length comes from a unary length operation on the stored stream and is kept in its own
    // variable.
    FcgType lengthType = lst.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
    lst.defineVar(null, lengthType, repeatedStreamLength, true);

    // Calculate the result length.
    String resultSizeString = fcgCodeGen.generateNewLocalVariableName();
    lst.loadVar(repeatCountName, repeatCountType);
    lst.loadVar(repeatedStreamLength, lengthType);
    FcgType resultSizeType = lst.binaryOperationExpr(FcgInstructionList.OP_MULTIPLY);
    lst.defineVar(null, resultSizeType, resultSizeString, true);

    FcgType toReturnType = repeatingStreamType;
    String toReturn = fcgCodeGen.generateNewLocalVariableName(debugString);
    lst.loadVar(resultSizeString, resultSizeType);
    // The cast expects operand1 to compile to an FcgArrayType. Its core type becomes the element
    // type of the new array, whose size is the product just stored. The result variable takes
    // operand1's array type.
    lst.createArrayExpr(((FcgArrayType) toReturnType).getCoreType(), false);
    lst.defineVar(null, toReturnType, toReturn, true);

    // Start filling the result array.
    // base case. Copy first thing.
    lst.loadVar(repeatingStreamVar);
    lst.loadLiteral(0);
    lst.loadVar(toReturn, toReturnType);
    lst.loadLiteral(0);
    lst.loadVar(repeatedStreamLength, lengthType);
    lst.streamElemCopyStmt();

    // recursive case. copy self-to-self, increasing index multiples of two.
    String startArrayIndexName = fcgCodeGen.generateNewLocalVariableName();
    lst.loadVar(repeatedStreamLength, FcgType.INT);
    FcgVariable startArrayIndexVar = lst.defineVar(null, FcgType.INT, startArrayIndexName, true);

    // while (startArrayIndex << 1 < resultSize)
    lst.loadVar(startArrayIndexVar);
    lst.loadLiteral(1);
    lst.binaryOperationExpr(FcgInstructionList.OP_SHIFT_LEFT);
    lst.loadVar(resultSizeString, resultSizeType);
    lst.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
    // loop kind 1
    lst.beginConditionalLoop(null, 1);
    {
      // Loads source, source offset, destination, destination offset and count, so the filled
      // prefix of start elements is copied onto the result at offset start.
      lst.loadVar(toReturn, toReturnType);
      lst.loadLiteral(0);
      lst.loadVar(toReturn, toReturnType);
      lst.loadVar(startArrayIndexVar);
      lst.loadVar(startArrayIndexVar);
      lst.streamElemCopyStmt();

        // Doubling is written as multiplication by 2 and stored back into start, the same growth
        // the source generator gets from a shift.
        lst.loadVar(startArrayIndexVar);
        lst.loadLiteral(2);
        lst.binaryOperationExpr(FcgInstructionList.OP_MULTIPLY);
        lst.storeVarStmt(startArrayIndexVar);
    }
    lst.endConditionalLoop();

    // Fill in the remaining part of the result.
    lst.loadVar(toReturn, toReturnType);
    lst.loadLiteral(0);
    lst.loadVar(toReturn, toReturnType);
    lst.loadVar(startArrayIndexVar);
    lst.loadVar(resultSizeString, FcgType.INT);
    lst.loadVar(startArrayIndexVar);
    lst.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
    lst.streamElemCopyStmt();


    // Leaves the result loaded for the caller and returns operand1's array type as its type.
    lst.loadVar(toReturn, toReturnType);

    return toReturnType;
  }

  public String innerToString(){
    return "stream-repeat-stream";
  }

  public Instruction cloneWithoutTypeInformation () {
    return cloneWithoutTypeInformation(this.getOperand1().cloneWithoutTypeInformation(),
        this.getOperand2().cloneWithoutTypeInformation());
  }
}
