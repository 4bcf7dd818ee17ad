/*
 * Implements the substream-after primitive, which returns the elements of the first stream that
 * come after the first occurrence of the second stream. typeCheck ties both operands to streams of
 * one shared element type, and the result has the first operand's type. Three code generators emit
 * the same scan: Java source through the data-flow helper, an FCG instruction list, and BCEL
 * bytecode. Each scan counts matched elements and records where the current attempt began, then
 * copies the tail after a full match into a new array, or yields an empty array. The compiled
 * paths accept only primitive element types, while evaluate interprets the operation over IStream
 * iterators and compares elements with equals.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptUtils;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/***************************************************************
 * substream-after: yields the part of the first stream that
 * follows the first occurrence of the second stream, or an
 * empty stream if there is no such occurrence.
 ***************************************************************/

public class SubstreamAfterInstruction
    extends BinaryPrimopInstruction {

    public SubstreamAfterInstruction(Instruction operand1, Instruction operand2) {
        super(operand1, operand2);
    }

    public SubstreamAfterInstruction() {
        super();
    }

    /**
     * Deep-copies both operand trees, so the clone carries no type information cached on this node
     * or its operands.
     */
    public Instruction cloneWithoutTypeInformation() {
        return new SubstreamAfterInstruction(
                                   m_operand1.cloneWithoutTypeInformation(),
                                   m_operand2.cloneWithoutTypeInformation());
    }

    /**
     * The result is a stream of the same type as the first operand, so its type is returned
     * unchanged.
     */
    public Type getType(TypeEnvironment environment,
                        BindingEnvironment vars) {
        return m_operand1.getType(environment, vars);

    }

    public Type typeCheck(TypeEnvironment environment,
                          BindingEnvironment vars,
                          LinkedList pendingInstructionChecks)
        throws TypeCheckException {

        super.doDefaultTypeCheck(environment, vars, pendingInstructionChecks);

        // Both arguments have to be streams and have the
        // same type.
        // We create one type variable.

        TypeVariable elementType = new TypeVariable();
        Type arg1Type;
        Type arg2Type;

        // The first operand's type is cached on this node, and the code generators later resolve
        // the stream element type through m_operand1.
        arg1Type = setCachedType(m_operand1.typeCheck(environment,vars,pendingInstructionChecks));

        environment.unify(arg1Type,
                          elementType.getStreamType(),
                          this);

        // The second operand is unified with the same TypeVariable's stream type, so a mismatch in
        // element types between the two operands fails here with a TypeCheckException.
        arg2Type = m_operand2.typeCheck(environment,vars,pendingInstructionChecks);

        environment.unify(arg2Type,
                          elementType.getStreamType(),
                          this);

        return arg1Type;
    }

    /**
     * Emits Java source for a naive search that rewinds on mismatch, and returns the name of the
     * local that holds the resulting array.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                              CodeGenerationTracker tracker,
                                              String suggestedName,
                                              boolean caller) {

        String arg1 = tracker.generateConventionally(m_operand1, helper);
        StreamType arg1Type = (StreamType) tracker.resolveType(m_operand1);
        String arg2 = tracker.generateConventionally(m_operand2, helper);

        // The other locals are: nmatched counts how many elements of arg2 are matched so far,
        // start is the arg1 index where the current attempt began, and idx is the scan position.
        String result = helper.generateNewLocalVariableName(suggestedName);
        String nmatched = helper.generateNewLocalVariableName();
        String start = helper.generateNewLocalVariableName();
        String idx = helper.generateNewLocalVariableName();

        helper.append("int " + nmatched + " = 0;\nint " + start + " = 0;\n");
        // When arg2 is empty the loop is skipped, nmatched == arg2.length holds at 0 == 0, and the
        // copy below returns all of arg1 starting at index 0.
        helper.append("if (" + arg2 + ".length > 0)\n");
        helper.append("for (int " + idx + " = 0; " + idx + " < " + arg1 + ".length; " + idx + "++) {\n");

        // The start index is recorded only at the first element of an attempt, so it stays fixed
        // while a partial match grows.
        helper.append("if (" + nmatched + " == 0) {\n" +
                      start + " = " + idx + ";\n" +
                      "}\n");
        // Element comparison uses ==, which is only value equality for primitive arrays, so other
        // element types are rejected below.
        if (arg1Type.getElementType() instanceof IPrimitiveType) {
            helper.append("if (" + arg2 + "[" + nmatched +"] == " + arg1 + "[" + idx + "]) {\n");
            helper.append("++" + nmatched + ";\n");
            helper.append("if (" + nmatched + " == " + arg2 + ".length) {\nbreak;\n}");
            helper.append("\n} else {\n");
            // On a mismatch, idx is moved back by nmatched to the attempt's start, and the loop's
            // idx++ then retries from start+1. For arg1=[1,1,2,9] and arg2=[1,2], the mismatch at
            // idx 1 rewinds to 0, the next attempt starts at 1, and it completes at idx 2.
            helper.append("while(" + nmatched + " != 0) {\n" + nmatched + "--;\n" + idx + "--;\n}\n");
            helper.append("}\n");
            helper.append("}\n");
            helper.append(arg1Type + " " + result + ";\n");
            helper.append("if (" + nmatched + " == " + arg2 + ".length) {\n");
            String newlen = helper.generateNewLocalVariableName();
            // The tail begins just past the match. For arg1=[5,1,2,3] and arg2=[1,2], start=1 and
            // nmatched=2, so newlen=4-1-2=1 and the result is [3].
            helper.append("final int " + newlen + " = " + arg1 + ".length - " + start + " - " + nmatched + ";\n");
            helper.append(result + " = " + StreamType.newArray(arg1Type.getElementType().getImplementationName(helper), newlen) + ";\n");
            helper.append("System.arraycopy(");
            helper.append(arg1);
            helper.append(", ");
            helper.append(start);
            helper.append(" + ");
            helper.append(nmatched);
            helper.append(", ");
            helper.append(result);
            helper.append(", 0, ");
            helper.append(newlen);
            helper.append(");\n");
            // With no full match, including a partial match cut off at the end of arg1, the result
            // is a zero-length array.
            helper.append("} else {\n" + result + " = new " + arg1Type.getElementType() + "[0];\n}\n");

        } else {
            throw new UnsupportedOperationException();
        }
        return result;
    }

    /**
     * Builds the same search as an FCG instruction list, ends with the result array loaded, and
     * returns its FCG array type.
     */
    public FcgType generateCode(FcgCodeGen fcg,
                                CodeGenerationTracker tracker,
                                String suggestedName,
                                boolean caller,
                                FcgInstructionList insList) {

        StreamType arg1Type = (StreamType) tracker.resolveType(m_operand1);
        FcgType arrayELementType = arg1Type.getElementType().getFCGType(fcg);

        // varName holds the first operand (the stream that is searched), and the local named arg1
        // holds the second operand, the substream being looked for.
        String varName = fcg.generateNewLocalVariableName();
        FcgType resultFcgType = tracker.generateConventionally(m_operand1, fcg, insList );
        insList.defineVar(FcgAttrs.FINAL, resultFcgType, varName, true);

        String arg1 = fcg.generateNewLocalVariableName();
        FcgType arg1FcgType = tracker.generateConventionally(m_operand2, fcg, insList );
        FcgVariable substreamVarDefinition = insList.defineVar(FcgAttrs.FINAL, arg1FcgType, arg1, true);

        // match counts matched substream elements, and start is the index where the current
        // attempt began; both start at 0.
        String match = fcg.generateNewLocalVariableName();
        insList.loadLiteral(0);
        FcgVariable matchVarDef = insList.defineVar(null, FcgType.INT, match, true);

        String start = fcg.generateNewLocalVariableName();
        insList.loadLiteral(0);
        FcgVariable startVarDef = insList.defineVar(null, FcgType.INT, start, true);

        // if the substream to be looked for is not empty
        insList.loadVar(substreamVarDefinition);
        // The length test guards the whole loop, so an empty substream leaves match at 0 and later
        // copies all of the searched stream.
        insList.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
        insList.loadLiteral(0);
        insList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_GT);
        insList.beginIf();
        {
            // for(int i=0; i<length; i++)

            String idx = fcg.generateNewLocalVariableName();

            insList.loadLiteral(0);
            // The loop index begins at 0. The two expressions that follow push the condition idx <
            // length and then the pre-increment update.
            FcgVariable lengthVar = insList.defineVar(null, FcgType.INT, idx, true);

            insList.loadVar(lengthVar);
            insList.loadVar(varName, resultFcgType);
            insList.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
            insList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);

            insList.preIncrementAndLoadLocalVariable(lengthVar);

            insList.beginConditionalLoop(null, 2);
            {
                // if (nmatched == 0)
                insList.loadVar(matchVarDef);
                insList.loadLiteral(0);
                insList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
                insList.beginIf();
                {
                    // start = i;
                    insList.loadVar(lengthVar);
                    insList.storeVarStmt(startVarDef);
                }
                insList.endIf();
                // Array elements are compared with OP_COMPARE_EQ, and only primitive element types
                // are accepted here.
                if (arg1Type.getElementType() instanceof IPrimitiveType) {
                    // if(arg2[matched]==arg1[i])
                    insList.loadVar(substreamVarDefinition);
                    insList.loadVar(matchVarDef);
                    insList.loadArrayElement(arrayELementType);
                    insList.loadVar(varName, resultFcgType);
                    insList.loadVar(lengthVar);
                    insList.loadArrayElement(arrayELementType);
                    insList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
                    insList.beginIf();
                    {
                        // nmatched++;
                        insList.incrementVarStmt(matchVarDef);

                        // if(match==substreamVarDefinition.length)
                        insList.loadVar(matchVarDef);
                        insList.loadVar(substreamVarDefinition);
                        insList.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
                        insList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
                        insList.beginIf();
                        {
                            // break
                            insList.breakFromLoop();
                        }
                        insList.endIf();

                    }
                    insList.beginElse();
                    {
                        // if (match > 0) { i -= match; match = 0; }
                        insList.loadVar(matchVarDef);
                        insList.loadLiteral(0);
                        insList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_GT);
                        insList.beginIf();
                            // Subtracting match moves the index back to the attempt's start, and
                            // the loop's pre-increment then resumes at start+1.
                            insList.loadVar(lengthVar);
                            insList.loadVar(matchVarDef);
                            insList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
                            insList.storeVarStmt(lengthVar);
                            insList.loadLiteral(0);
                            insList.storeVarStmt(matchVarDef);

                    }
                    insList.endIf();
                    insList.endIf();

                } else {
                    // Non-primitive element types raise an ERR_SYSTEM XylemError.
                    throw new XylemError("ERR_SYSTEM","SubstreamAfterInstruction bad type");
                }
            }
            insList.endConditionalLoop();
        }
        insList.endIf();

        String result = fcg.generateNewLocalVariableName();

        // The result local is declared after the loop so that both branches below can assign it.
        FcgType arrayFcgType = null;
        arrayFcgType = fcg.getArrayType(arrayELementType,1);
        FcgVariable resultVarDef = insList.defineVar(null,arrayFcgType,result,false);

        // if (matched == arg2.length)
        insList.loadVar(matchVarDef);
        insList.loadVar(substreamVarDefinition);
        insList.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
        insList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
        insList.beginIf();
        {
            String newlen = fcg.generateNewLocalVariableName();

            // int newlen = arg1.length - start - matched
            insList.loadVar(varName, resultFcgType);
            insList.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
            insList.loadVar(startVarDef);
            insList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
            insList.loadVar(matchVarDef);
            insList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
            // newlen is the number of elements after the match, computed as length - start -
            // match.
            insList.defineVar(null, FcgType.INT, newlen, true);

            // result = new ..[newlen]
            insList.loadVar(newlen, FcgType.INT);
            insList.createArrayExpr(arrayELementType, false);
            insList.storeVarStmt(resultVarDef);

            // System.arraycopy(arg1, start + match, result, 0, newlen)
            insList.loadVar(varName, resultFcgType);
            insList.loadVar(startVarDef);
            insList.loadVar(matchVarDef);
            insList.binaryOperationExpr(FcgInstructionList.OP_ADD);
            insList.loadVar(resultVarDef);
            insList.loadLiteral(0);
            insList.loadVar(newlen, FcgType.INT);
            // streamElemCopyStmt consumes the five values pushed above in System.arraycopy order:
            // source, source offset, destination, destination offset, count.
            insList.streamElemCopyStmt();
        }
        insList.beginElse();
        {
            // result = new ..[0]
            insList.loadLiteral(0);
            insList.createArrayExpr(arrayELementType, false);
            insList.storeVarStmt(resultVarDef);
        }
        insList.endIf();

        // The result array is left loaded for the caller, which matches the returned arrayFcgType.
        insList.loadVar(resultVarDef);

        return arrayFcgType;

    }

    /**
     * Emits bytecode for the same search and leaves the result array on the operand stack. Note
     * that the register named matches holds the matched count, matched holds the arg1 index, and
     * deleteStart holds the attempt's start.
     */
    public void generateCode(BCELCodeGenerationHelper helper,
                             CodeGenerationTracker cgt,
                             String suggestedName,
                             InstructionHandle handle,
                             InstructionListBuilder ilb) {
        final StreamType arg1Type = (StreamType) cgt.resolveType(m_operand1);
        final int arg1 = cgt.generateConventionallyIntoRegister(m_operand1,helper,ilb);
        // arg1Length is filled through appendArrayLengthOpt, so a stream length known at compile
        // time is stored as a constant.
        final int arg1Length = cgt.allocateRegister();
        final int arg2 = cgt.generateConventionallyIntoRegister(m_operand2,helper,ilb);
        final int matches = cgt.allocateRegister();
        final int arg2Length = cgt.allocateRegister();
        final int deleteStart = cgt.allocateRegister();
        final int matched = cgt.allocateRegister();
        // matches and deleteStart must be initialised before the loop, because the exit code reads
        // both even when the loop never runs.
        ilb.appendConstant(0);
        ilb.appendIStore(matches);
        ilb.appendConstant(0);
        ilb.appendIStore(deleteStart);
        appendArrayLengthOpt(m_operand1,cgt,ilb,arg1);
        ilb.appendIStore(arg1Length);
        appendArrayLengthOpt(m_operand2,cgt,ilb,arg2);
        // The length is duplicated so that one copy is stored and the other is consumed by the
        // ifle test, which skips the loop when arg2 is empty.
        ilb.appendDUP();
        ilb.appendIStore(arg2Length);
        BranchInstruction ifArg2emptyJump = ilb.appendIfle();
        ilb.appendConstant(0);
        ilb.appendIStore(matched);
        //for
        final InstructionHandle loopHeadHandle = ilb.appendILoad(matched);
        ilb.appendILoad(arg1Length);
        BranchInstruction loopEndJump = ilb.appendIficmpge();
        //if-nmatched==0
        ilb.appendILoad(matches);
        // If a partial match is in progress, this jumps past the store so that deleteStart keeps
        // the attempt's start.
        BranchInstruction ifMatchesNotEmptyJump = ilb.appendIfne();
        //deleteStart = matched
        ilb.appendILoad(matched);
        ilb.appendIStore(deleteStart);
        if (arg1Type.getElementType() instanceof IPrimitiveType) {
            // if(arg2[matched]==arg1[i])
            ifMatchesNotEmptyJump.setTarget(ilb.appendALoad(arg1));
            ilb.appendILoad(matched);
            ilb.appendArrayLoad(arg1Type.getElementType());
            ilb.appendALoad(arg2);
            ilb.appendILoad(matches);
            ilb.appendArrayLoad(arg1Type.getElementType());
            // The SwitchBuilder compares the two loaded elements and runs the first block when
            // they are equal.
            SwitchBuilder innerIfSB = new SwitchBuilder(ilb,1);
            innerIfSB.startTestIEquals();
            //{ nmatched++;
            ilb.appendLocalIncrement(matches);
            //  if(nmatched==arg2.length) break
            ilb.appendILoad(matches);
            ilb.appendILoad(arg2Length);
            // A complete match jumps straight to the exit, so the index increment below is
            // skipped.
            BranchInstruction loopExitJump = ilb.appendIficmpeq();
            //}
            innerIfSB.endTest();
            innerIfSB.startElse();
            // matched -= matches; matches = 0
            ilb.appendILoad(matched);
            // Moves the index back by the matched count; together with the increment below, the
            // next attempt starts one past the previous start.
            ilb.appendILoad(matches);
            ilb.appendISub();
            ilb.appendIStore(matched);
            ilb.appendConstant(0);
            ilb.appendIStore(matches);
            innerIfSB.endElse();
            // Both branches end here, and the index advances by one before the jump back to the
            // loop head.
            ilb.appendLocalIncrement(matched);
            ilb.appendGoto(loopHeadHandle);
            //nmatches == arg2.length
            InstructionHandle exitLoopHandle = ilb.appendILoad(arg2Length);
            ifArg2emptyJump.setTarget(exitLoopHandle);
            loopEndJump.setTarget(exitLoopHandle);
            loopExitJump.setTarget(exitLoopHandle);
            ilb.appendILoad(matches);
            SwitchBuilder outerIfSB = new SwitchBuilder(ilb,1);
            outerIfSB.startTestIEquals();
            // newLength is arg1 length - deleteStart - matches; it is kept in a register because
            // it is used both to size the array and as the copy count.
            int newLengthReg = cgt.allocateRegister();
            appendArrayLengthOpt(m_operand1,cgt,ilb,arg1);
            ilb.appendILoad(deleteStart);
            ilb.appendISub();//arraylength - deletestart
            ilb.appendILoad(matches);
            ilb.appendISub();//-numDeleted
            ilb.appendDUP();
            ilb.appendIStore(newLengthReg);
            Type eltType = arg1Type.getElementType();
            ilb.appendNewArray(eltType);
            int dest = cgt.allocateRegister();
            ilb.appendAStore(dest);
            ilb.appendALoad(arg1); // load source
            ilb.appendILoad(deleteStart); // load source start
            ilb.appendILoad(matches);
            ilb.appendIAdd();
            ilb.appendALoad(dest); // load destination
            ilb.appendConstant(0);
            ilb.appendILoad(newLengthReg);
            // Copies from arg1 at index deleteStart+matches into index 0 of the new array, then
            // pushes that array as the result.
            ilb.appendSystemArrayCopy();
            ilb.appendALoad(dest);
            outerIfSB.endTest();
            outerIfSB.startElse();
            // Without a full match, the result is a new zero-length array of the element type.
            ilb.appendConstant(0);
            ilb.appendNewArray(arg1Type.getElementType());
            outerIfSB.endElse();

        } else {
            // Non-primitive element types are not compiled to bytecode.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds a node over the operands given by the caller, instead of cloning this node's own
     * operands.
     */
    public Instruction cloneWithoutTypeInformation(Instruction arg1, Instruction arg2) {
        return new SubstreamAfterInstruction(arg1,arg2);
    }

    /**
     * Name of the operation used in printed forms.
     */
    public String innerToString() {
        return "substream-after";
    }

    /**
     * Interprets the operation by walking both streams with iterators, restarting the attempt on
     * each mismatch, and reports the result through Debugger.leave.
     */
    public Object evaluate(Environment env,
                           Function fundef,
                           IDebuggerInterceptor debugger,
                           boolean targetIsCallerOfEnclosing) {
        if (null != debugger) {
            debugger.enter(this,env,fundef);
        }

        IStream arg1val = (IStream)m_operand1.evaluate(env,fundef,debugger,false);
        IStream arg2val = (IStream)m_operand2.evaluate(env,fundef,debugger,false);

        // arg1Pos counts arg1 elements consumed so far, and arg2Pos counts elements matched in the
        // current attempt.
        Iterator arg1Iter = arg1val.iterator();
        Iterator arg2Iter = arg2val.iterator();

        ArrayList result=new ArrayList();

        int arg1Pos = 0;
        int arg2Pos = 0;

        while(arg1Iter.hasNext())  {
            // When arg2 runs out, either it was empty or it was fully matched, so every remaining
            // arg1 element is the result.
            if (!arg2Iter.hasNext()) {
                while(arg1Iter.hasNext()) {
                    result.add(arg1Iter.next());
                }
                return Debugger.leave(debugger,this,env,fundef,new ListStream(result));
            }
            Object o1=arg1Iter.next();
            Object o2=arg2Iter.next();
            arg1Pos++;
            arg2Pos++;
            // Elements are compared with equals, so elements of any type are compared by value.
            if (! (o1.equals(o2))) {
                // skip the correct number of elements in arg1, then re-start comparison
                Iterator newarg1iterator = arg1val.iterator();
                // arg1Pos-arg2Pos is the attempt's start, so this skips start+1 elements. For
                // arg1=[a,b,a,c] and arg2=[a,c], the mismatch at b has both positions at 2, so one
                // element is skipped and scanning resumes at b.
                for (int i=0; i<arg1Pos-arg2Pos+1; i++) {
                    newarg1iterator.next();
                }
                arg1Iter = newarg1iterator;
                // reset arg2 iterator
                arg2Iter = arg2val.iterator();
                // The counters are reset to match the new iterators: arg1Pos equals the number of
                // elements skipped, and arg2Pos returns to 0.
                arg1Pos = arg1Pos-arg2Pos+1;
                arg2Pos = 0;
            }
        }
         // This is reached when arg1 ends first: either no match was found, or a match ended
         // exactly at the last element and nothing follows it. Both cases give an empty stream.
         return Debugger.leave(debugger,this,env,fundef,new ListStream());
    }

    /**
     * Pushes the stream's length as an int. It uses a constant when CodeGenerationOptUtils reports
     * a length other than -1, and otherwise loads the array from the register and reads
     * arraylength.
     */
    private static void appendArrayLengthOpt(Instruction inst, CodeGenerationTracker cgt, InstructionListBuilder ilb, int arraySrcReg) {
        final int streamLength = CodeGenerationOptUtils.getStreamLength(inst,cgt.m_bindingEnvironment);
        if (streamLength != -1)
            {
                ilb.appendConstant(streamLength);
            }
        else // dynamic
            {
                ilb.appendALoad(arraySrcReg);
                ilb.appendArrayLength();
            }
    }
}
