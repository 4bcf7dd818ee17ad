package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.PrettyPrinter;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.Tuple;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/// <summary>
/// Processes each element of a source stream together with a hint.  The body is evaluated for
/// every element and produces a pair of a stream of new elements and the hint that is passed to
/// the next iteration.  The new elements of all iterations are concatenated into the result
/// stream.  If this instruction is declared as using a "wrapped result", then it returns the pair
/// of the result stream and the final hint; otherwise it returns only the result stream.
/// </summary>
public class ProcessStreamInstruction extends TestStreamInstruction {

  /// <summary>
  /// [true] if this instruction wraps the result in a tuple
  /// </summary>
  protected boolean m_wrapResult;

  /// <summary>
  /// If the value for each iteration is a tuple, this field represents the ADT that represents that
  /// type.  This is used to store the desugared form of the type.  If this instruction is not
  /// desugared, this is the [null] type.
  /// </summary>
  protected Type m_stateADTType = null;

  public ProcessStreamInstruction(
      boolean wrapResult, Instruction source, Instruction hint, Object elementBinding,
      Object hintBinding, Instruction body, Type stateADTType) {
    super(source, hint, elementBinding, hintBinding, body);
    m_wrapResult = wrapResult;
    m_stateADTType = stateADTType;
  }

  public ProcessStreamInstruction(
      boolean wrapResult, Instruction source, Instruction hint, Object elementBinding,
      Object hintBinding, Instruction body) {
    this(wrapResult, source, hint, elementBinding, hintBinding, body, /* stateADTType= */ null);
  }

  public ProcessStreamInstruction() {}

  @Override
  public String generateCodeBasedOnDataFlow(
      DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String hint,
      boolean isEndOfPipeline) {
    TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;

    // Data-flow generation reads the tuple fields through the desugared state ADT, so it cannot
    // run on an undesugared instruction.
    if (m_stateADTType == null)
      throw new UnsupportedOperationException("must apply tuple desugaring before performing code generation on process-stream");

    // 1. Generate all the free bindings for this expression.
    tracker.generateFreeBindings(this, helper);

    // 2. Generate a tempory variable to hold the A' values as they are generated.
    String resultName = helper.generateNewLocalVariableName();
    String resultType = streamResultType(tracker).getImplementationName(helper);
    // Null marks that no iteration has run yet. Both the size calculation and the copy test for
    // it, and step 10 replaces it with an empty array.
    helper.append(resultType + " " + resultName + " = null;\n");

    // 3. Generate a temporary variable to hold the combined hint values as they are generated.
    String hintName = helper.generateNewLocalVariableName();
    String hintType = tracker.resolveType(m_hint).getImplementationName(helper);
    helper.append(hintType + " " + hintName + ";\n");
    String initialHint = tracker.generateConventionally(m_hint, helper);
    helper.append(hintName + " = " + initialHint + ";\n");

    // 4. Create a loop that iterates over the stream that is produced by evaluating the instruction.
    String elementName = helper.generateNewLocalVariableName();
    // m_collectionType is set here and is also used by the loop end emitted below.
    m_collectionType = (ICollectionType) tracker.resolveType(m_source);
    String loopHint = m_collectionType.generateDataFlowLoopStart(helper, m_source, elementName, tracker);

    // 5. Register the bindings for the element and hint with the code generation tracker.
    CodeGenerationTracker branchTracker = tracker.cloneBranch();
    branchTracker.registerExtantBinding(m_hintBinding, hintName);
    branchTracker.registerExtantBinding(m_elementBinding, elementName);

    // 6. Generate the body of the loop.
    String loopResultName = m_body.generateCodeBasedOnDataFlow(helper, branchTracker, null, false);

    // 7. Extract the A' and C values from the tuple that was generated from this iteration.
    AbstractDataType adt = ((NamedType) m_stateADTType.resolveType(typeEnvironment)).resolveNameToADT(typeEnvironment);
    // Constructor 0 of the state ADT carries the tuple: field 0 holds the new elements and field 1
    // the next hint, in the order typeCheck enforces.
    AbstractDataType.Constructor tupleConstructor = adt.m_constructors[0];
    String newElementName = helper.generateNewLocalVariableName();
    String newHintName = helper.generateNewLocalVariableName();
    adt.generateConstructorDeconstructionCode(
        helper, loopResultName, tracker, new String[] {newElementName, newHintName},
        tupleConstructor);

    // 8. Generate an assignment to store the new hint variable.
    helper.append(hintName + " = " + newHintName + ";\n");

    // 9. Append the new elements to the result: allocate an array large enough for the old
    // result (if any) and the new elements, and copy both into it.
    String newResultName = helper.generateNewLocalVariableName();
    StreamType streamType = (StreamType) streamResultType(tracker);
    Type elementType = streamType.getElementType();
    // Each iteration reallocates the result and copies the old elements followed by the new ones.
    // For example, an old result of length 3 and 2 new elements give an array of length 5, with
    // the new elements copied from index 3. The copying cost therefore grows with the square of
    // the result size.
    helper.appendAssignment(newResultName, streamType,
        StreamType.newArray(elementType.getImplementationName(helper), "(" + resultName + " == null ? 0 : " +
            resultName + ".length) + " + newElementName + ".length"), tracker);
    helper.append("if (" + resultName + " != null) " +
        "System.arraycopy(" + resultName + ", 0, " + newResultName + ", 0, " + resultName +
        ".length);\n");
    helper.append("System.arraycopy(" + newElementName + ", 0, " + newResultName + ", (" + resultName +
        " == null ? 0 : " + resultName + ".length), " + newElementName + ".length);\n");
    helper.append(resultName + " = " + newResultName + ";\n");
    m_collectionType.generateDataFlowLoopEnd(helper, loopHint, elementName, tracker);

    // 10. If there were not any elements, then allocate an empty array for the result.
    String result = helper.generateNewLocalVariableName(hint);
    // An empty source yields a zero-length array rather than null.
    helper.append("if (" + resultName + " == null) ");
    helper.append(resultName + " = " + StreamType.newArray(elementType.getImplementationName(helper), "0") + ";\n");

    // 11. Finally, return the A' stream, or create a new tuple and store the A' stream and C values.
    if (!m_wrapResult)
      helper.appendAssignment(result, getType(typeEnvironment, tracker.m_bindingEnvironment),
          resultName, tracker);
    else {
      helper.appendAssignment(result, getType(typeEnvironment, tracker.m_bindingEnvironment),
          "new " + m_stateADTType.getImplementationName(helper) + "(0)", tracker);
      helper.append(result + "." + tupleConstructor.getConstructorQualifiedFieldName(0, helper) +
          " = " + resultName + ";\n");
      // If the source was empty, this stores the initial hint, since the loop never replaced it.
      helper.append(result + "." + tupleConstructor.getConstructorQualifiedFieldName(1, helper) +
          " = " + hintName + ";\n");
    }

    return result;
  }

  /**
   * The type of the stream of new elements: the type of this instruction, or, when the result is
   * wrapped, the type of the first field of the state data type.
   */
  private Type streamResultType(CodeGenerationTracker tracker) {
    if (!m_wrapResult)
      return tracker.resolveType(this);
    AbstractDataType adt = ((NamedType) m_stateADTType.resolveType(tracker.m_typeEnvironment)).resolveNameToADT(tracker.m_typeEnvironment);
    return adt.m_constructors[0].m_parameters[0].getBindingType().resolveType(tracker.m_typeEnvironment);
  }

  @Override
  public FcgType generateCode(
      FcgCodeGen codeGen, CodeGenerationTracker codeGenerationTracker, String nameHint,
      boolean isEndOfPipeline, FcgInstructionList instructionList) {
    TypeEnvironment typeEnv = codeGenerationTracker.m_typeEnvironment;
    // The binding environment resolves the source, which is cast to IdentifierInstruction. This
    // path therefore requires the source to be an identifier, and any other instruction throws
    // ClassCastException.
    BindingEnvironment bindingEnv = codeGenerationTracker.m_bindingEnvironment;

    // 1. Generate all the free bindings for this expression.
    codeGenerationTracker.generateFreeBindings(this, codeGen, instructionList,
        ((IdentifierInstruction) m_source).getBinding(bindingEnv),
        isEndOfPipeline);

    // 2. Compute the stream and store it into a temporary variable.  We do this because we have
    // to use the variable twice.
    String streamName = codeGen.generateNewLocalVariableName();
    FcgType streamType = codeGenerationTracker.generateConventionally(m_source, codeGen, instructionList);
    // The stream is read both for its length and for each element, so it is kept in one final
    // variable rather than evaluated twice.
    FcgVariable streamVar = instructionList.defineVar(FcgAttrs.FINAL, streamType, streamName,
        /* inited= */ true);
    FcgType elementType = ((StreamType) codeGenerationTracker.resolveType(m_source)).getElementType().getFCGType(codeGen);

    // 2B. Compute the initial hint and store it into a temporary variable.
    String hintName = codeGen.generateNewLocalVariableName();
    FcgType hintType = codeGenerationTracker.generateConventionally(m_hint, codeGen, instructionList);
    FcgVariable hintVar = instructionList.defineVar(/* attrs= */ null, hintType, hintName,
        /* inited= */ true);

    // 2C. Allocate the result stream and store it into a temporary variable.
    // process-stream-i gives the (desugared) tuple of the stream and the last hint
    Type thisType = codeGenerationTracker.resolveType(this);
    StreamType resultStreamType = (StreamType) (m_wrapResult
        ? ((NamedType) thisType).resolveNameToADT(typeEnv).m_constructors[0].m_parameters[0].getBindingType().resolveType(typeEnv)
        : thisType);
    FcgType resultType = resultStreamType.getFCGType(codeGen);
    FcgType resultElementType = resultStreamType.getElementType().getFCGType(codeGen);
    String registerName = codeGen.generateNewLocalVariableName();
    instructionList.loadLiteral(0);
    instructionList.createArrayExpr(resultElementType, false);
    FcgVariable resultVar = instructionList.defineVar(/* attrs= */ null, resultType, registerName,
        /* inited= */ true);

    // 3. Generate the loop that is created by the process-stream instruction.
    String counterName = codeGen.generateNewLocalVariableName();
    // The counter starts at 0, and the loop runs while it is below the stream length. The
    // condition is built before the pre-increment, and both are in place before the loop is
    // opened.
    instructionList.loadLiteral(0);
    FcgVariable counterVar = instructionList.defineVar(/* attrs= */ null, FcgType.INT, counterName,
        /* inited= */ true);

    instructionList.loadVar(counterVar);
    instructionList.loadVar(streamVar);
    instructionList.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
    instructionList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);

    instructionList.preIncrementAndLoadLocalVariable(counterVar);
    instructionList.beginConditionalLoop(null, 2);

    // 4. Copy the element into a new temporary variable
    String elementName = codeGen.generateNewLocalVariableName();
    instructionList.loadVar(streamVar);
    instructionList.loadVar(counterVar);
    instructionList.loadArrayElement(elementType);
    instructionList.defineVar(/* attrs= */ null, elementType, elementName, /* inited= */ true);

    // 5. Register the [hint] and [elementName] values with the code generation tracker.
    CodeGenerationTracker branchTracker = codeGenerationTracker.cloneBranch();
    branchTracker.registerExtantBinding(m_hintBinding, hintName);
    branchTracker.registerExtantBinding(m_elementBinding, elementName);

    // 6. This produces a tuple value.  We create a temporary variable to hold this tuple and take
    // it apart.
    String tempName = codeGen.generateNewLocalVariableName();
    instructionList.defineVar(/* attrs= */ null,
        m_body.generateCode(codeGen, branchTracker, null, isEndOfPipeline, instructionList),
        tempName, /* inited= */ true);

    // 7. Extract the values out of the current parameter value.
    AbstractDataType adt = ((NamedType) m_stateADTType.resolveType(typeEnv))
        .resolveNameToADT(typeEnv);
    AbstractDataType.Constructor tupleConstructor = adt.m_constructors[0];

    // 7B. Extract the hint element and store it into the hint variable.
    FcgClassReferenceType tupleType = (FcgClassReferenceType) instructionList.loadVar(tempName);
    instructionList.loadInstanceField(tupleType, tupleConstructor.getConstructorQualifiedFieldName(0, codeGen), resultType);
    FcgVariable newElementsVar = instructionList.defineVar(/* attrs= */ null, resultType,
        codeGen.generateNewLocalVariableName(), /* inited= */ true);
    instructionList.loadVar(tempName);
    instructionList.loadInstanceField(tupleType, tupleConstructor.getConstructorQualifiedFieldName(1, codeGen), hintType);
    String hintElementName = codeGen.generateNewLocalVariableName();
    FcgVariable hintElementVar = instructionList.defineVar(/* attrs= */ null, hintType,
        hintElementName, /* inited= */ true);
    instructionList.loadVar(hintElementVar);
    instructionList.storeVarStmt(hintVar);

    // 8. Copy all of the elements from the temporary result to output variable: a new array
    // holding the output so far followed by the new elements.
    instructionList.loadVar(resultVar);
    instructionList.arrayLengthExpr();
    instructionList.loadVar(newElementsVar);
    instructionList.arrayLengthExpr();
    instructionList.binaryOperationExpr(FcgInstructionList.OP_ADD);
    instructionList.createArrayExpr(resultElementType, false);
    FcgVariable joinedVar = instructionList.defineVar(/* attrs= */ null, resultType,
        codeGen.generateNewLocalVariableName(), /* inited= */ true);
    instructionList.loadVar(resultVar);
    instructionList.loadLiteral(0);
    instructionList.loadVar(joinedVar);
    instructionList.loadLiteral(0);
    instructionList.loadVar(resultVar);
    instructionList.arrayLengthExpr();
    instructionList.streamElemCopyStmt();
    instructionList.loadVar(newElementsVar);
    instructionList.loadLiteral(0);
    instructionList.loadVar(joinedVar);
    instructionList.loadVar(resultVar);
    instructionList.arrayLengthExpr();
    instructionList.loadVar(newElementsVar);
    instructionList.arrayLengthExpr();
    instructionList.streamElemCopyStmt();
    instructionList.loadVar(joinedVar);
    instructionList.storeVarStmt(resultVar);

    // 9. Close the loops for this instruction.
    instructionList.endConditionalLoop();

    // 10. Return the resulting stream.
    instructionList.loadVar(resultVar);
    if (m_wrapResult) {
      instructionList.loadVar(hintVar);
      return instructionList.createObjectExpr(thisType.getFCGType(codeGen), 2);
    }
    return resultType;
  }

  @Override
  public void generateCode(
      BCELCodeGenerationHelper codeGen, CodeGenerationTracker codeGenerationTracker, String nameHint,
      InstructionHandle targetAtEnd, InstructionListBuilder body) {
    BindingEnvironment bindingEnv = codeGenerationTracker.m_bindingEnvironment;
    // As in the other generator, the source is cast to IdentifierInstruction, so it must be an
    // identifier.
    TypeEnvironment typeEnv = codeGenerationTracker.m_typeEnvironment;

    // 1. Generate all the free bindings for this expression.
    codeGenerationTracker.generateFreeBindings(this, codeGen, body,
        ((IdentifierInstruction)m_source).getBinding(bindingEnv));

    // 2. Create the stream that collects the results of the loop.
    StreamType streamType = (StreamType)streamResultType(codeGenerationTracker);
    // The collecting stream starts with room for 32 elements. Step 8 compacts it to its final
    // size.
    int[] registers = StreamType.generateCreateStream(body,
        /* initialStreamLength= */ 32, streamType, codeGen, codeGenerationTracker);

    // 3. Generate the representation for the initial hint.  The hint is stored in a
    // temporary register.
    org.apache.bcel.generic.Type hintType = codeGenerationTracker.resolveType(m_hint).getImplementationType(codeGen);
    int hintName = codeGenerationTracker.allocateRegister(hintType);
    codeGenerationTracker.generateConventionally(m_hint, codeGen, null, body);
    body.appendStore(hintType, hintName);

    // 4. Start the loop over the source collection.
    ICollectionType.BCELLoopState loopState = m_collectionType.generateLoopStart(
        codeGen, m_source, codeGenerationTracker, body);
    int elementName = loopState.m_elementVar;

    // 5. Generate the body of the loop with the element and the hint bound.
    CodeGenerationTracker branchTracker = codeGenerationTracker.cloneBranch();
    branchTracker.registerExtantBinding(m_hintBinding, hintName, hintType);
    branchTracker.registerExtantBinding(m_elementBinding, elementName,
        m_collectionType.getElementType().getImplementationType(codeGen));
    m_body.generateCode(codeGen, branchTracker, null, null, body);

    // 6. Take apart the tuple produced by the body.
    AbstractDataType adt = ((NamedType)m_stateADTType.resolveType(typeEnv)).resolveNameToADT(typeEnv);
    AbstractDataType.Constructor tupleConstructor = adt.m_constructors[0];

    // The tuple is read twice, so it is duplicated first. Field 1 (the next hint) is taken and
    // stored before field 0, which leaves the new elements on the operand stack for the append
    // that follows.
    body.appendDUP();
    // 6A. Store the new hint into the hint register and push the new elements.
    body.appendGetField(tupleConstructor, 1, codeGen);
    body.appendStore(hintType, hintName);
    body.appendGetField(tupleConstructor, 0, codeGen);

    // 7. Append the new elements to the result stream.
    StreamType.generateAddMultipleElementsToStream(codeGen, registers, body, streamType,
        codeGenerationTracker, /* markerValue= */ -1);

    m_collectionType.generateLoopEnd(codeGen, loopState, codeGenerationTracker, body);

    // 8. Convert the allocated stream into a static array.
    StreamType.generateCompactStream(registers, body, streamType, codeGen, codeGenerationTracker);
    // A wrapped result is the state data type holding the stream and the last hint.
    if (m_wrapResult) {
      int stream = codeGenerationTracker.allocateRegister();
      body.appendAStore(stream);
      String adtName = adt.getImplementationName(codeGen);
      body.appendNew(adtName);
      body.appendDUP();
      body.appendConstant(0);
      body.appendInvokeConstructor(adtName, org.apache.bcel.generic.Type.INT);
      body.appendDUP();
      body.appendALoad(stream);
      body.appendPutField(tupleConstructor, 0, codeGen);
      body.appendDUP();
      body.appendLoad(hintType, hintName);
      body.appendPutField(tupleConstructor, 1, codeGen);
    }
  }

  @Override
  public Instruction cloneWithoutTypeInformation() {
    // Only the binding names are passed, so the new instruction's bindings are rebuilt without
    // types. The state ADT type is kept.
    return new ProcessStreamInstruction(m_wrapResult,
        m_source.cloneWithoutTypeInformation(),
        m_hint.cloneWithoutTypeInformation(),
        m_elementBinding.getName(), m_hintBinding.getName(),
        m_body.cloneWithoutTypeInformation(), m_stateADTType);
  }

  @Override
  public Instruction cloneShallow() {
    // The children are shared with this instruction, not copied.
    return new ProcessStreamInstruction(m_wrapResult, m_source, m_hint, m_elementBinding.getName(),
        m_hintBinding.getName(), m_body, m_stateADTType);
  }

  @Override
  public Instruction cloneAndRemoveTupleType(PolymorphicADTDesugarer desugarer) {
    // This changes and returns this instance rather than a copy. The state type becomes the
    // desugared form of the body's type, which is the pair of new elements and next hint.
    m_stateADTType = desugarer.convertType(desugarer.resolveType(m_body));
    return super.cloneAndRemoveTupleType(desugarer);
  }

  @Override
  public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList errors)
      throws TypeCheckException {
    super.doDefaultTypeCheck(typeEnv, bindingEnv, errors);

    // 1. Type check the body with the variables defined.
    BindingEnvironment subEnv = new BindingEnvironment(bindingEnv);
    subEnv.setVariableBinding(m_elementBinding);
    // The hint and the source are checked in the outer environment, so neither can refer to the
    // element or hint variable. The hint binding is rebuilt with the hint's type before it enters
    // the body's environment.
    Type hintType = m_hint.typeCheck(typeEnv, bindingEnv, errors);
    m_hintBinding = new Binding(m_hintBinding.getName(), hintType, typeEnv);
    subEnv.setVariableBinding(m_hintBinding);
    Type initialElementType = new StreamType(m_elementBinding.getBindingType());
    Type streamType = m_source.typeCheck(typeEnv, bindingEnv, errors);
    // The source is unified with a stream of the element binding's type before the body is
    // checked, so the body sees the element variable with its type already constrained.
    typeEnv.unify(initialElementType, streamType, this);
    Type bodyType = m_body.typeCheck(typeEnv, subEnv, errors);

    // 2. The body must produce a pair of a stream and the next hint.
    TypeVariable elementType = new TypeVariable();
    // A fresh type variable lets the produced elements have a different type from the source
    // elements.
    StreamType stateType = new StreamType(elementType);
    // Before desugaring the body must be a plain tuple. Afterwards it must be the state ADT, whose
    // first constructor has the new-element stream as parameter 0 and the hint as parameter 1.
    if (m_stateADTType == null) {
      typeEnv.unify(bodyType, new TupleType(new Type[] {
          stateType,
          hintType }), this);
    } else {
      AbstractDataType tupleADT = ((NamedType)m_stateADTType.resolveType(typeEnv)).resolveNameToADT(typeEnv);
      typeEnv.unify(
          tupleADT.m_constructors[0].m_parameters[0].getBindingType(), stateType, this);
      typeEnv.unify(
          tupleADT.m_constructors[0].m_parameters[1].getBindingType(), hintType, this);
      typeEnv.unify(bodyType, m_stateADTType, this);
    }

    // A wrapped result has the body's type because it pairs the result stream with the final hint,
    // which is the same shape the body returns on each iteration.
    return setCachedType(m_wrapResult ? bodyType : stateType);
  }

  @Override
  public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
    Type tupleType = m_stateADTType;
    AbstractDataType tupleADT = null;
    if (m_stateADTType != null)
      tupleADT = ((NamedType)tupleType.resolveType(typeEnv)).resolveNameToADT(typeEnv);
    // This mirrors typeCheck. A wrapped result has the state type. Otherwise the result stream
    // type is parameter 0 of the state ADT, or element 0 of the body's tuple type before
    // desugaring.
    return m_wrapResult ? tupleType :
        tupleType == null ?
            ((TupleType)m_body.getType(typeEnv, bindingEnv).resolveType(typeEnv))
                .getElementTypes()[0] :
            tupleADT.m_constructors[0].m_parameters[0].getBindingType();
  }

  @Override
  public Object evaluate(
      Environment environment, Function currentFunction, IDebuggerInterceptor debugger,
      boolean isEndOfPipeline) {
    if (null != debugger)
      debugger.enter(this, environment, currentFunction);

    // Interpretation works on the undesugared form, where the body yields a Tuple.
    if (m_stateADTType != null)
      throw new UnsupportedOperationException("Cannot evaluate process-stream after tuple desugaring");

    // 1. Evaluate the source and hint, and save the values currently bound to the element and
    // hint variables.  Also, allocate a stream to hold the result.
    IStream stream = (IStream)m_source.evaluate(
        environment, currentFunction, debugger, /* isEndOfPipeline= */ false);
    Object hint = m_hint.evaluate(
        environment, currentFunction, debugger, /* isEndOfPipeline= */ false);
    Iterator streamIter = stream.iterator();
    // The values currently bound to the element and hint names are saved and restored after the
    // loop, so an enclosing binding with the same name is visible again afterwards.
    Object oldElementValue = environment.lookupBinding(m_elementBinding);
    Object oldHintValue = environment.lookupBinding(m_hintBinding);
    ListStream result = new ListStream();

    // 2. Repeat this action for each value that is in the collection.
    while (streamIter.hasNext()) {
      environment.bind(m_elementBinding, streamIter.next());
      // The hint is rebound on every iteration to the value the previous body run returned. The
      // first iteration sees the initial hint.
      environment.bind(m_hintBinding, hint);
      Object[] newHintValue = ((Tuple)m_body.evaluate(
          environment, currentFunction, debugger, /* isEndOfPipeline= */ false)).getValues();
      // Index 1 of the tuple is the next hint and index 0 the new elements, as typeCheck requires.
      hint = newHintValue[1];
      Object newValue = newHintValue[0];
      result.append(newValue);
    }

    // 3. Rebind the old values to the variables and return the result.
    environment.bind(m_elementBinding, oldElementValue);
    environment.bind(m_hintBinding, oldHintValue);
    if (m_wrapResult)
      return Debugger.leave(debugger, this, environment, currentFunction, new Tuple(new Object[] {
          result,
          hint }));
    else
      return Debugger.leave(debugger, this, environment, currentFunction, result);
  }

  @Override
  public void toString(PrettyPrinter printer, int indent) {
    printer.newline();
    // The form name records whether the result is wrapped. The state type is printed only once
    // desugaring has set it.
    printer.printFormOpen(m_wrapResult ? "process-stream-i" : "process-stream", indent);
    if (m_stateADTType != null)
      printer.print("@" + m_stateADTType.prettyPrint());
    m_source.toString(printer, indent + 1);
    m_hint.toString(printer, indent + 1);
    printer.printIdentifier(m_elementBinding.getName(), indent + 1);
    printer.printIdentifier(m_hintBinding.getName(), indent + 1);
    m_body.toString(printer, indent + 1);
    printer.print(")");
  }

  @Override
  public Instruction assignNewNames(Map substitution, INewNameGenerator generator) {
    // The new names are entered into the substitution before the children are renamed, so
    // references to the element and hint in the source, hint and body all use them. The
    // substitution map is updated in place and keeps these entries afterwards.
    Object newElementName = generator.getNewName();
    substitution.put(m_elementBinding.getName(), new IdentifierInstruction(newElementName));
    Object newHintName = generator.getNewName();
    substitution.put(m_hintBinding.getName(), new IdentifierInstruction(newHintName));
    // When the element name is a TypeVariable, the state ADT type is not carried into the renamed
    // instruction.
    if (m_elementBinding.getName() instanceof TypeVariable)
      return new ProcessStreamInstruction(m_wrapResult,
          m_source.assignNewNames(substitution, generator),
          m_hint.assignNewNames(substitution, generator),
          newElementName, newHintName,
          m_body.assignNewNames(substitution, generator));
    else
      return new ProcessStreamInstruction(m_wrapResult,
          m_source.assignNewNames(substitution, generator),
          m_hint.assignNewNames(substitution, generator),
          newElementName, newHintName,
          m_body.assignNewNames(substitution, generator),
          m_stateADTType);
  }

  @Override
  public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnv) throws Exception {
    super.read(helper, bindingEnv);
    // Fields are read in the same order write emits them: the superclass fields, then the wrap
    // flag, then the state type.
    m_wrapResult = helper.readBoolean();
    m_stateADTType = helper.readType();
  }

  @Override
  public void write(WriteObjectFileHelper helper) throws IOException {
    super.write(helper);
    helper.writeBoolean(m_wrapResult);
    helper.writeType(m_stateADTType);
  }

  public void setStateADTType(Type stateADTType) {
    m_stateADTType = stateADTType;
  }
}
