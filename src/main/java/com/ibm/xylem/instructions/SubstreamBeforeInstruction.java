/*
 * Returns the prefix of the first stream that comes before the first occurrence of the second
 * stream as a contiguous run. The result is an empty stream when the second stream is empty or
 * never occurs. The same naive search, which restarts one position past each failed attempt's
 * start, is built four ways: as Java source text, as FCG instructions, as BCEL bytecode, and as an
 * interpreter over iterators. The three code generators accept only primitive element types. Type
 * checking requires both operands to be streams of one element type, and the result takes the
 * first operand's type.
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

public class SubstreamBeforeInstruction extends BinaryPrimopInstruction {

    public SubstreamBeforeInstruction(Instruction operand1, Instruction operand2) {
        super(operand1, operand2);
    }

    public SubstreamBeforeInstruction() { }

    /**
     * Deep copy: each operand is cloned recursively, so the new node carries no type information
     * from this one.
     */
    public Instruction cloneWithoutTypeInformation() {
        return new SubstreamBeforeInstruction(
                m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    /**
     * The result has exactly the first operand's type, because the output is a prefix of that
     * stream.
     */
    public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
        return m_operand1.getType(typeEnv, bindingEnv);
    }

    public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList path) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnv, bindingEnv, path);

        // One fresh type variable is unified with both operands' stream element types, so operands
        // with different element types fail type checking here.
        TypeVariable typeVar = new TypeVariable();

        // The first operand's type is cached as this node's type and returned; unification then
        // constrains it to be a stream.
        Type result = setCachedType(m_operand1.typeCheck(typeEnv, bindingEnv, path));
        typeEnv.unify(result, typeVar.
            getStreamType(),
            this);

        typeEnv.unify(m_operand2.typeCheck(typeEnv, bindingEnv, path),
            typeVar.getStreamType(),
            this);
        return result;
    }

    public String generateCodeBasedOnDataFlow(
        DataFlowCodeGenerationHelper helper,
        CodeGenerationTracker tracker,
        String localVarHint,
        boolean primitivize)
    {
        // Both operands are emitted as Java arrays, since the generated text reads their .length
        // and indexes them directly.
        String operand1name = tracker.generateConventionally(m_operand1, helper);
        StreamType streamType = (StreamType) tracker.resolveType(m_operand1);
        String operand2name = tracker.generateConventionally(m_operand2, helper);
        String resultVarName = helper.generateNewLocalVariableName(localVarHint);

        // matchCount is how many pattern elements the current attempt has matched, beforeIndex is
        // where that attempt began, and i scans the first array.
        String matchCount = helper.generateNewLocalVariableName();
        String beforeIndexName = helper.generateNewLocalVariableName();
        String i = helper.generateNewLocalVariableName();
        
        helper.append("int " + matchCount + " = 0;\nint " + beforeIndexName
            + " = 0;\n");
        // This if guards only the following for statement. With an empty pattern the loop is
        // skipped, matchCount equals the length 0, and the result is a zero-length copy.
        helper.append("if (" + operand2name + ".length > 0)\n");
        
        helper.append("for (int " + i + " = 0; " + i + " < " + operand1name + ".length; " + i + "++) {\n");
        
        // beforeIndex is updated only when no attempt is in progress, so during a partial match it
        // keeps the attempt's start.
        helper.append("if (" + matchCount + " == 0) {\n"
            + beforeIndexName + " = " + i + ";\n}\n");
            
        if (streamType.getElementType() instanceof IPrimitiveType) {
            // On a mismatch the emitted while loop steps i back once per matched element, so the
            // for loop's i++ resumes one past the failed attempt's start. For example, an attempt
            // starting at 2 that fails at i=5 after 3 matches rewinds i to 2, and the scan
            // continues at 3.
            helper.append("if (" + operand2name + "[" + matchCount + "] == " + operand1name + "[" + i + "]) {\n");
            helper.append("++" + matchCount + ";\n");
            // Reaching the full pattern length breaks out with beforeIndex holding the
            // occurrence's start.
            helper.append("if (" + matchCount + " == " + operand2name + ".length) {\nbreak;\n" + "}\n"
                + "} else {\n" + "while(" + matchCount + " != 0){\n" + matchCount + "--;\n" + i + "--;\n" +"}\n" + "}\n");
            helper.append("}\n");
            helper.append(streamType + " " + resultVarName + ";\n");
            // A full match copies the beforeIndex elements that precede the occurrence. Otherwise,
            // including a scan that ended mid-match, the result is a new empty array.
            helper.append("if (" + matchCount + " == " + operand2name + ".length) {\n");
            helper.append(resultVarName + " = new " + streamType.getElementType() + "[" + beforeIndexName + "];\n");
            helper.append("System.arraycopy(");
            helper.append(operand1name);
            helper.append(", 0, ");
            helper.append(resultVarName);
            helper.append(", 0, ");
            helper.append(beforeIndexName);
            helper.append(");\n");
            helper.append("} else {\n"
            + resultVarName
            + " = new "
            + streamType.getElementType().getImplementationName(helper)
            + "[0];\n" + "}\n");
            
            return resultVarName;
        }
        // Any element type that is not primitive ends source generation with an exception.
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Builds the same search as FCG instructions, leaves the result array loaded for the caller,
     * and returns its one-dimensional array type.
     */
    public FcgType generateCode(FcgCodeGen codegen, CodeGenerationTracker tracker, String localVarHint, boolean primitivize, FcgInstructionList code) {
        StreamType streamType = (StreamType) tracker.resolveType(m_operand1);
        FcgType elementType = streamType.getElementType().getFCGType(codegen);
        
        //Create first stream variable
        String op1VarName = codegen.generateNewLocalVariableName();
        FcgType op1Type = tracker.generateConventionally(m_operand1, codegen, code);

        // Each operand is generated and then bound to a final variable, so operand 1 is evaluated
        // before operand 2.
        code.defineVar(FcgAttrs.FINAL, op1Type, op1VarName, true);
        
        //Create second stream variable
        String op2VarName = codegen.generateNewLocalVariableName();
        FcgType op2Type = tracker.generateConventionally(m_operand2, codegen, code);
        FcgVariable op2Var = code.defineVar(FcgAttrs.FINAL, op2Type, op2VarName, true);
        
        //Create the var matched (init to 0)
        String matchedVarName = codegen.generateNewLocalVariableName();
        // matched and beforeIndex both start at 0. This is also their final state when the pattern
        // is empty, which gives a zero-length result.
        code.loadLiteral(0);
        FcgVariable matchedVar = code.defineVar(null, FcgType.INT, matchedVarName, true);
        
        //create the var 'start' or before index(init to 0)
        String beforeIndexName = codegen.generateNewLocalVariableName();
        code.loadLiteral(0);
        FcgVariable beforeIndexVar = code.defineVar(null, FcgType.INT, beforeIndexName, true);
        
        //if (operand2.length > 0)
        code.loadVar(op2Var);
        code.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
        code.loadLiteral(0);
        code.binaryOperationExpr(FcgInstructionList.OP_COMPARE_GT);
        code.beginIf();
        
        //Create the loopvar
        String indexName = codegen.generateNewLocalVariableName();
        code.loadLiteral(0);
        FcgVariable indexVar = code.defineVar(null, FcgType.INT, indexName, true);
        
        //loopexpr
        code.loadVar(indexVar);
        code.loadVar(op1VarName, op1Type);
        code.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
        code.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
        
        // The pre-increment of the index is supplied as the loop's step, so it runs after each
        // body pass, after any rewind below.
        code.preIncrementAndLoadLocalVariable(indexVar);
        code.beginConditionalLoop(null, 2);
        
        //matched == 0
        code.loadVar(matchedVar);
        code.loadLiteral(0);
        code.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
        code.beginIf();
        //set before index var to current op1 index
        code.loadVar(indexVar);
        code.storeVarStmt(beforeIndexVar);
        code.endIf();
        
        
        if (streamType.getElementType() instanceof IPrimitiveType) {
            //op2 item matched
            code.loadVar(op2Var);
            code.loadVar(matchedVar);
            // The pattern element at matched is compared by value with the op1 element at index.
            code.loadArrayElement(elementType);
            code.loadVar(op1VarName, op1Type);
            code.loadVar(indexVar);
            code.loadArrayElement(elementType);
            code.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
            //if op2 item matched matchCount++
            code.beginIf();
            code.incrementVarStmt(matchedVar);
                //if matchCount == op2 array length break
                code.loadVar(matchedVar);
                code.loadVar(op2Var);
                code.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
                code.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
                code.beginIf();
                // Breaking leaves matched equal to the pattern length, which the final test uses
                // to detect success.
                code.breakFromLoop();
                //end if
                code.endIf();
            //else
            code.beginElse();
                //if matched > 0 reset
                code.loadVar(matchedVar);
                code.loadLiteral(0);
                code.binaryOperationExpr(FcgInstructionList.OP_COMPARE_GT);
                code.beginIf();
                //index = index - match
                code.loadVar(indexVar);
                code.loadVar(matchedVar);
                code.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
                code.storeVarStmt(indexVar);
                //matched = 0
                code.loadLiteral(0);
                code.storeVarStmt(matchedVar);
                code.endIf();
            //end if
            code.endIf();
            //end loop
            code.endConditionalLoop();
            //end if operator2 arr length > 0
            code.endIf();
        } else {
            // Element types that are not primitive are rejected with a system error.
            throw new XylemError("ERR_" + "SYSTEM", "SubstreamBeforeInstruction bad type");
        }

        String resultVarName = codegen.generateNewLocalVariableName();
        FcgType resultType = codegen.getArrayType(elementType, 1);
        
        // The result variable is declared without a value; both branches below assign it.
        FcgVariable resultVar = code.defineVar(null, resultType, resultVarName, false);
        
        //if matchCount == op2.length
        code.loadVar(matchedVar);
        code.loadVar(op2Var);
        code.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
        code.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
        code.beginIf();
        
        //result is new array size start
        code.loadVar(beforeIndexVar);
        // On success the result is sized by beforeIndex, the start of the match, and filled from
        // the front of op1.
        code.createArrayExpr(elementType, false);
        code.storeVarStmt(resultVar);
        
        //arraycopy(op1, 0, result, 0, start)
        code.loadVar(op1VarName, op1Type);
        code.loadLiteral(0);
        code.loadVar(resultVar);
        code.loadLiteral(0);
        code.loadVar(beforeIndexVar);
        code.streamElemCopyStmt();
        
        //else
        code.beginElse();
        //result is empty
        code.loadLiteral(0);
        code.createArrayExpr(elementType, false);
        code.storeVarStmt(resultVar);
        //end if
        code.endIf();
        
        
        // The result is left loaded as this expression's value.
        code.loadVar(resultVar);
        return resultType;
    }

    /**
     * Emits the search as bytecode over tracker registers and leaves the result array on the
     * operand stack.
     */
    public void generateCode(
        BCELCodeGenerationHelper helper,
        CodeGenerationTracker tracker,
        String localVarHint,
        InstructionHandle instructionHandle,
        InstructionListBuilder ilist)
    {
        StreamType streamType = (StreamType) tracker.resolveType(m_operand1);
        
        //Create arr1 var
        int arr1 = tracker.generateConventionallyIntoRegister(m_operand1, helper, ilist);
        
        //Create arr1 length var
        int arr1Length = tracker.allocateRegister();
        
        //Create arr2 var
        int arr2 = tracker.generateConventionallyIntoRegister(m_operand2, helper, ilist);
        
        // match counts matched pattern elements, op2Length caches the pattern length, beforeIndex
        // records the attempt's start, and r is the scan index.
        int match = tracker.allocateRegister();
        int op2Length = tracker.allocateRegister();
        int beforeIndex = tracker.allocateRegister();
        int r = tracker.allocateRegister();
        
        ilist.appendConstant(0);
        ilist.appendIStore(match);
        ilist.appendConstant(0);
        ilist.appendIStore(beforeIndex);
        
        appendArrayLengthOpt(m_operand1, tracker, ilist, arr1);
        ilist.appendIStore(arr1Length);
        
        appendArrayLengthOpt(m_operand2, tracker, ilist, arr2);
        // The pattern length is duplicated: one copy is saved, and the other feeds ifle, which
        // skips the whole loop when the pattern is empty.
        ilist.appendDUP();
        ilist.appendIStore(op2Length);
        BranchInstruction bcond = ilist.appendIfle();
        
        ilist.appendConstant(0);
        ilist.appendIStore(r);
        
        // charStore is the loop head. r is compared with arr1Length, and bInstrCond leaves the
        // loop when r reaches it.
        InstructionHandle charStore = ilist.appendILoad(r);
        ilist.appendILoad(arr1Length);
        BranchInstruction bInstrCond = ilist.appendIficmpge();

        ilist.appendILoad(match);
        // When a match is in progress, ifne skips the beforeIndex update. b2Cond is retargeted to
        // the comparison's first instruction once that instruction exists.
        BranchInstruction b2Cond = ilist.appendIfne();
        
        ilist.appendILoad(r);
        ilist.appendIStore(beforeIndex);
        
        if (streamType.getElementType() instanceof IPrimitiveType) {
            InstructionHandle if_ne = ilist.appendALoad(arr1);
            b2Cond.setTarget(if_ne);
            ilist.appendILoad(r);
            ilist.appendArrayLoad(streamType.getElementType());
            ilist.appendALoad(arr2);
            ilist.appendILoad(match);
            ilist.appendArrayLoad(streamType.getElementType());
            // Equal elements increment match, and reaching op2Length jumps out of the loop through
            // sneakyBCond. Unequal elements subtract match from r and clear match, so the r
            // increment below resumes one past the attempt's start.
            SwitchBuilder b = new SwitchBuilder(ilist, 1);
            b.startTestIEquals();
                ilist.appendLocalIncrement(match);
                ilist.appendILoad(match);
                ilist.appendILoad(op2Length);
                BranchInstruction sneakyBCond = ilist.appendIficmpeq();
            b.endTest();
            b.startElse();
                ilist.appendILoad(r);
                ilist.appendILoad(match);
                ilist.appendISub();
                ilist.appendIStore(r);
                ilist.appendConstant(0);
                ilist.appendIStore(match);
            b.endElse();
            ilist.appendLocalIncrement(r);
            ilist.appendGoto(charStore);
            // All three exits from the loop (empty pattern, scan exhausted, full match) land on
            // this load of op2Length. The following match load and equality test compare it with
            // match.
            InstructionHandle endTestLoad = ilist.appendILoad(op2Length);
            bcond.setTarget(endTestLoad);
            bInstrCond.setTarget(endTestLoad);
            sneakyBCond.setTarget(endTestLoad);
        } else {
            throw new java.lang.UnsupportedOperationException();
        }

        ilist.appendILoad(match);
        SwitchBuilder b = new SwitchBuilder(ilist, 1);
        b.startTestIEquals();
            ilist.appendILoad(beforeIndex);
            // On success, a new array of beforeIndex elements is filled by System.arraycopy from
            // the start of arr1 and left on the stack. Otherwise a zero-length array is left.
            ilist.appendNewArray(streamType.getElementType());
            int newArr = tracker.allocateRegister();
            ilist.appendAStore(newArr);
            
            ilist.appendALoad(arr1);
            ilist.appendConstant(0);
            ilist.appendALoad(newArr);
            ilist.appendConstant(0);
            ilist.appendILoad(beforeIndex);
            ilist.appendSystemArrayCopy();
            ilist.appendALoad(newArr);
            
        b.endTest();
        b.startElse();
            ilist.appendConstant(0);
            ilist.appendNewArray(streamType.getElementType());
        b.endElse();
    }

    /**
     * Interprets the search over stream iterators using equals(), and reports entry and exit to
     * the debugger when one is given.
     */
    public Object evaluate(Environment env, Function fun, IDebuggerInterceptor dbg,
        boolean keepResultAutomatically)
    {
        if (null != dbg) {
            dbg.enter(this, env, fun);
        }

        IStream argument0 = (IStream) m_operand1.evaluate(env, fun, dbg, false);
        IStream argument1 = (IStream) m_operand2.evaluate(env, fun, dbg, false);

        //Create iterator objects for both streams
        Iterator i = argument0.iterator();
        Iterator j = argument1.iterator();
        
        // finalMatchCount is the start of the current attempt, itemsChecked counts first-stream
        // elements consumed so far, and matchCount counts pattern elements consumed in this
        // attempt.
        int finalMatchCount = 0;
        int itemsChecked = 0;
        int matchCount = 0;
        
        while (i.hasNext()) {
            // An exhausted pattern iterator means the whole pattern matched. The first stream is
            // re-read from its start to collect the finalMatchCount elements that precede the
            // match.
            if (!j.hasNext()) {
                //argument 2 fully matched
                //create result
                ArrayList result = new ArrayList();
                i = argument0.iterator();
                
                for (int k = 0; k < finalMatchCount; k++) {
                    result.add(i.next());
                }
                
                return Debugger.leave(dbg, this, env, fun, new ListStream(result));
            }
            
            Object value = i.next();
            Object value2 = j.next();
            
            itemsChecked++;
            matchCount++;
            
            // On a mismatch the attempt's start is itemsChecked - matchCount, so the first stream
            // is reopened and advanced to one past that start, and the pattern restarts. For
            // [a,b,a,c] and [a,c]: b fails with both counts at 2, so the next start is 1. That
            // attempt fails at once, so the next start is 2, where a,c match and the result is
            // [a,b].
            if (!value.equals(value2)) {
                i = argument0.iterator();
                
                for (int k = 0; k < (itemsChecked - matchCount) + 1; k++) {
                    i.next();
                }
                
                finalMatchCount = itemsChecked - matchCount + 1;
                itemsChecked = ((itemsChecked - matchCount) + 1);
                matchCount = 0;
                
                j = argument1.iterator();
            }
        }
        // The loop never re-checks the pattern after the first stream runs out, so a match ending
        // exactly at the last element is detected here. Both streams empty also lands here, with
        // finalMatchCount 0.
        if (!j.hasNext()) { 
            ArrayList result = new ArrayList();
            i = argument0.iterator();
            
            for (int k = 0; k < finalMatchCount; k++) {
                result.add(i.next());
            }
            
            return Debugger.leave(dbg, this, env, fun, new ListStream(result));
            
        }
        // second stream not found -> empty result
        return Debugger.leave(dbg, this, env, fun, new ListStream());
    }

    /**
     * Wraps the given operands in a new node without cloning them.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2) {
        return new SubstreamBeforeInstruction(operand1, operand2);
    }

    public String innerToString() {
        return "substream-before";
    }
    
    
    /**
     * Pushes a stream's length. When getStreamLength returns a value other than -1, that value is
     * pushed as a constant; otherwise the length is read from the array in register arr.
     */
    private static void appendArrayLengthOpt(Instruction operand, CodeGenerationTracker tracker, InstructionListBuilder ilist, int arr) {
    	int length = CodeGenerationOptUtils.getStreamLength(operand, tracker.m_bindingEnvironment);
    	if (length != -1) {
    	    ilist.appendConstant(length);
    	} else {
    	    ilist.appendALoad(arr);
    	    ilist.appendArrayLength();
    	}
    }
}
