/*
 * Implements a translate operation over three streams that share one element type. Each source
 * element that equals an element of the from-stream is replaced by the to-stream element at the
 * first matching position. It is dropped when the to-stream has no element at that position, and
 * unmatched elements are kept as they are. typeCheck binds all three operands to one stream type,
 * and four back ends carry out the same nested scan: BCEL bytecode, FCG statements, generated Java
 * source and the interpreter's evaluate. The compiled forms fill a result array as long as the
 * source, then copy it into a shorter array when some elements were dropped.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BranchInstruction;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.TernaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class TranslateStreamInstruction extends TernaryPrimopInstruction {
    /**
     * Wraps the three given operands as they are in a new instruction; unlike the no-argument form
     * below, it does not clone them itself.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand1,
			Instruction operand2,
			Instruction operand3) {
	    return new TranslateStreamInstruction(operand1,operand2,operand3);
    }
    /**
     * Constructs TranslateStreamInstruction instruction
     */
    public TranslateStreamInstruction() {
        super();
    }

    /**
     * Constructs TranslateStreamInstruction instruction
     *
     */
    public TranslateStreamInstruction(Instruction operand1, Instruction operand2, Instruction operand3) {
        super(operand1, operand2, operand3);
    }

    public Instruction cloneWithoutTypeInformation() {
        // Each operand is cloned without its type information before being wrapped, so the copy
        // shares no operand object with this instruction.
        return new TranslateStreamInstruction(
                m_operand1.cloneWithoutTypeInformation(),
                m_operand2.cloneWithoutTypeInformation(),
                m_operand3.cloneWithoutTypeInformation());
    }

    public Type typeCheck(TypeEnvironment typeEnv,
            BindingEnvironment bindingEnv,
            LinkedList xsltPatterns)
            throws TypeCheckException {
        // A fresh type variable stands for the common element type; operand1's type becomes the
        // cached and returned type, and all three operands are unified with a stream of that
        // variable, so for example a char-stream source forces char streams for from and to as
        // well.
        super.doDefaultTypeCheck(typeEnv, bindingEnv, xsltPatterns);

        TypeVariable tv = new TypeVariable();
        Type returnType = m_operand1.typeCheck(typeEnv, bindingEnv, xsltPatterns);
        returnType = setCachedType(returnType);
        typeEnv.unify(returnType, tv.getStreamType(), this);
        Type t2 = m_operand2.typeCheck(typeEnv, bindingEnv, xsltPatterns);
        typeEnv.unify(t2, tv.getStreamType(), this);
        Type t3 = m_operand3.typeCheck(typeEnv, bindingEnv, xsltPatterns);
        typeEnv.unify(t3, tv.getStreamType(), this);
        return returnType;
    }

    public com.ibm.xylem.Type getType(TypeEnvironment typeEnv,
            BindingEnvironment bindingEnv) {
        // Reads the type straight from operand1, the same type that typeCheck returns.
        return m_operand1.getType(typeEnv, bindingEnv);
    }

    public void generateCode(BCELCodeGenerationHelper bcelCodeGenerationHelper,
			                CodeGenerationTracker codeGenerationTracker,
			                String callerName, InstructionHandle bubble,
			                InstructionListBuilder listBuilder) {
        
        // Each operand is generated once into a local register, so the loops below reread the
        // arrays from registers instead of regenerating the operands; the result array is left on
        // the operand stack at the end.
        int sourceArrayLocal = codeGenerationTracker.generateConventionallyIntoRegister(m_operand1, bcelCodeGenerationHelper, listBuilder);
        // The element type resolved for the source drives array creation and every element load
        // and store below.
        StreamType streamType = (StreamType) codeGenerationTracker.resolveType(m_operand1);
        int fromArrayLocal = codeGenerationTracker.generateConventionallyIntoRegister(m_operand2, bcelCodeGenerationHelper, listBuilder);
        int toArrayLocal = codeGenerationTracker.generateConventionallyIntoRegister(m_operand3, bcelCodeGenerationHelper, listBuilder);
        int resultLocal = codeGenerationTracker.allocateRegister();
        
        //Result = new char[SourceArray.length];
        listBuilder.appendALoad(sourceArrayLocal);
        listBuilder.appendArrayLength();
        // The result starts as long as the source, the most it can need, because each source
        // element yields at most one output element.
        listBuilder.appendNewArray(streamType.getElementType());
        listBuilder.appendAStore(resultLocal);
        int outputIndex = codeGenerationTracker.allocateRegister();
        listBuilder.appendConstant(0);
        listBuilder.appendIStore(outputIndex);
        int iter_i = codeGenerationTracker.allocateRegister();
        listBuilder.appendConstant(0);
        listBuilder.appendIStore(iter_i);
        
        //for (i = 0; i < SourceArray.length;i++) {
        InstructionHandle topOfOuterFor = listBuilder.appendILoad(iter_i);
        listBuilder.appendALoad(sourceArrayLocal);
        listBuilder.appendArrayLength();
        BranchInstruction branchOut = listBuilder.appendIficmpge();
        // The store of 0 into j is emitted inside the outer loop body, so j is reset on every
        // outer pass even though its register is allocated only once.
        int iter_j = codeGenerationTracker.allocateRegister();
        listBuilder.appendConstant(0);
        listBuilder.appendIStore(iter_j);
        
        //for (j = 0; j < FromArray.length; j++) {
	    InstructionHandle topOfInnerFor = listBuilder.appendILoad(iter_j);
	    listBuilder.appendALoad(fromArrayLocal);
	    listBuilder.appendArrayLength();
	    // When j reaches from.length without a match, control jumps forward to the block that
	    // copies source[i] unchanged.
	    BranchInstruction branchToCopySource = listBuilder.appendIficmpge();

	    //if (FromArray[j] == SourceArray[i]) {
	    if (!(streamType.getElementType() instanceof CharType)) {
	        throw new UnsupportedOperationException();
	    }
	    listBuilder.appendArrayLoad(fromArrayLocal, iter_j, streamType.getElementType());
	    listBuilder.appendArrayLoad(sourceArrayLocal, iter_i, streamType.getElementType());
	    // A mismatch jumps to j++ and tries the next from element.
	    BranchInstruction branchToInnerUpdate = listBuilder.appendIficmpne();
	    
	    //if (j<ToArray.size()) Result[OutputIndex++]=ToArray[j]
	    listBuilder.appendILoad(iter_j);
	    listBuilder.appendALoad(toArrayLocal);
	    listBuilder.appendArrayLength();
	    // A match at a position past the end of to skips the store and goes straight to i++, which
	    // drops the element; for example, with source "abc", from "ab" and to "A", 'b' matches at
	    // j=1, and 1 >= 1 leaves nothing written.
	    BranchInstruction branchToOuterUpdate2 = listBuilder.appendIficmpge();
	    listBuilder.appendALoad(resultLocal);
	    listBuilder.appendILoad(outputIndex);
	    listBuilder.appendArrayLoad(toArrayLocal, iter_j, streamType.getElementType());
	    listBuilder.appendArrayStore(streamType.getElementType());
	    // outputIndex advances only when an element is stored, so it always equals the number of
	    // elements written.
	    listBuilder.appendLocalIncrement(outputIndex);
	    //then go to outer update since we copied a value
	    BranchInstruction branchToOuterUpdate3 = listBuilder.appendGoto();

	    //j++
	    InstructionHandle innerUpdate = listBuilder.appendLocalIncrement(iter_j);
	    branchToInnerUpdate.setTarget(innerUpdate);
	    //goto topOfInnerFor
	    listBuilder.appendGoto(topOfInnerFor);

	    //no match found
	    //Result[OutputIndex++]=SourceArray[i]
	    InstructionHandle topOfCond = listBuilder.appendALoad(resultLocal);
	    branchToCopySource.setTarget(topOfCond);
	    listBuilder.appendILoad(outputIndex);
	    listBuilder.appendArrayLoad(sourceArrayLocal, iter_i, streamType.getElementType());
	    listBuilder.appendArrayStore(streamType.getElementType());
	    listBuilder.appendLocalIncrement(outputIndex);
	    // i++ is the shared target of both jumps to the outer update and of the fall-through from
	    // the unmatched copy.
	    InstructionHandle outerUpdate = listBuilder.appendLocalIncrement(iter_i);
	    branchToOuterUpdate2.setTarget(outerUpdate);
	    branchToOuterUpdate3.setTarget(outerUpdate);
	    //goto topOfLoop
	    listBuilder.appendGoto(topOfOuterFor);
	    
	    //if (OutputIndex < Result.length) {
	    InstructionHandle bodyDone = listBuilder.appendILoad(outputIndex);
	    branchOut.setTarget(bodyDone);
	    listBuilder.appendALoad(resultLocal);
	    listBuilder.appendArrayLength();
	    // When nothing was dropped, trimming is skipped and the full-length result is used as it
	    // is.
	    BranchInstruction branchToRevisedOutputStart = listBuilder.appendIficmpge();
	    //Result2=new char[OutputIndex]
	    listBuilder.appendILoad(outputIndex);
	    listBuilder.appendNewArray(streamType.getElementType());
	    int resultLocal2 = codeGenerationTracker.allocateRegister();
	    listBuilder.appendAStore(resultLocal2);
	    
	    //System.arraycopy(Result,0,Result2,0,OuputIndex)
	    listBuilder.appendALoad(resultLocal);
	    listBuilder.appendConstant(0);
	    listBuilder.appendALoad(resultLocal2);
	    listBuilder.appendConstant(0);
	    listBuilder.appendILoad(outputIndex);
	    // The arguments were pushed in arraycopy order: (result, 0, result2, 0, outputIndex).
	    listBuilder.appendSystemArrayCopy();
	    //Result=Result2
	    listBuilder.appendALoad(resultLocal2);
	    listBuilder.appendAStore(resultLocal);
	    //}
	    InstructionHandle revisedOutputStart = listBuilder.appendNOP();
	    branchToRevisedOutputStart.setTarget(revisedOutputStart);
	    // The possibly trimmed result is left on the stack as the instruction's value.
	    listBuilder.appendALoad(resultLocal);
    }
    
    public FcgType generateCode(FcgCodeGen fcgCodeGen,
            CodeGenerationTracker codeGenerationTracker,
            String targetPackage,
            boolean isStatic,
            FcgInstructionList target) {
        // Each operand is evaluated once and held in a final local, so the loops reuse the value
        // instead of repeating the operand's code.
        String sourceArrayName = fcgCodeGen.generateNewLocalVariableName();
        FcgType sourceType = codeGenerationTracker.generateConventionally(
                m_operand1, fcgCodeGen, target);
        FcgVariable sourceArrayVar = target.defineVar(FcgAttrs.FINAL,
                sourceType, sourceArrayName, true);

        String fromArrayName = fcgCodeGen.generateNewLocalVariableName();
        FcgType fromType = codeGenerationTracker.generateConventionally(
                m_operand2, fcgCodeGen, target);
        FcgVariable fromArrayVar = target.defineVar(FcgAttrs.FINAL, fromType,
                fromArrayName, true);

        String toArrayName = fcgCodeGen.generateNewLocalVariableName();
        FcgType toType = codeGenerationTracker.generateConventionally(
                m_operand3, fcgCodeGen, target);
        FcgVariable toArrayVar = target.defineVar(FcgAttrs.FINAL, toType,
                toArrayName, true);

        String tempLengthName = fcgCodeGen.generateNewLocalVariableName();

        target.loadVar(sourceArrayVar);
        // The source array was pushed just before, so lengthVar captures source.length once; the
        // result array has the same length.
        FcgVariable lengthVar = target.defineVar(null, target
                .unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH),
                tempLengthName, true);

        StreamType streamType = (StreamType) codeGenerationTracker
                .resolveType(m_operand1);
        FcgType elemType = streamType.getElementType().getFCGType(fcgCodeGen);
        String resultVarName = fcgCodeGen.generateNewLocalVariableName();
        FcgType resultVarType = fcgCodeGen.getArrayType(elemType, 1);
        // resultVar is declared without an initial value and is assigned by the statements that
        // follow.
        FcgVariable resultVar = target.defineVar(null, resultVarType,
                resultVarName, false);

        //result = new elem[source.length]
        target.loadVar(sourceArrayVar);
        target.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
        target.createArrayExpr(elemType, false);
        target.storeVarStmt(resultVar);

        String outerIndexName = fcgCodeGen.generateNewLocalVariableName();
        target.loadLiteral(0);
        FcgVariable outerIndex = target.defineVar(null, FcgType.INT, outerIndexName, true);
        String outputIndexName = fcgCodeGen.generateNewLocalVariableName();
        target.loadLiteral(0);
        FcgVariable outputIndex = target.defineVar(null, FcgType.INT, outputIndexName, true);

        //while(outerIndex < length)
        target.loadVar(outerIndex);
        target.loadVar(lengthVar);
        target.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
        // Both the comparison and the pre-increment of outerIndex are pushed before the loop
        // opens, and the loop takes its test and its per-pass step from them.
        target.preIncrementAndLoadLocalVariable(outerIndex);
        target.beginConditionalLoop( null, 2);
        //statement
        target.loadVar(resultVar);
        target.loadVar(outputIndex);
        target.loadVar(sourceArrayVar);
        target.loadVar(outerIndex);
        target.loadArrayElement(elemType);
        
        // source[outer] is stored first into result[outputIndex] on every pass; it stays only if
        // keep is still 1 at the end of the pass, and otherwise the next pass overwrites it or the
        // final trim cuts it off.
        target.storeArrayElemStmt(); 

        String keepName = fcgCodeGen.generateNewLocalVariableName();
        target.loadLiteral(1);
        // keep is defined inside the outer loop body, so it starts at 1 on every pass, meaning the
        // slot at outputIndex holds a value to keep.
        FcgVariable keepVar = target.defineVar(null, FcgType.INT, keepName, true);
        String innerIndexName = fcgCodeGen.generateNewLocalVariableName();
        target.loadLiteral(0);
        FcgVariable innerIndex = target.defineVar(null, FcgType.INT, innerIndexName, true);
        //while (innerIndex < from.length)
        target.loadVar(innerIndex);
        target.loadVar(fromArrayVar);
        target.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
        target.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
        target.preIncrementAndLoadLocalVariable(innerIndex);
        target.beginConditionalLoop( null, 2);
        //statement
        //if (source[index] == from[innerIndex])
        target.loadVar(sourceArrayVar);
        target.loadVar(outerIndex);
        target.loadArrayElement(elemType);
        
        target.loadVar(fromArrayVar);
        target.loadVar(innerIndex);
        target.loadArrayElement(elemType);
        
        target.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ); 
        
        target.beginIf();
        //statement
        target.loadLiteral(0);
        // keep is cleared as soon as a match is found, so a match past the end of to leaves
        // nothing kept.
        target.storeVarStmt(keepVar);
        //if (innerIndex < to.length)
        target.loadVar(innerIndex);
        target.loadVar(toArrayVar);
        target.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);
        target.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
        target.beginIf();
        target.loadVar(resultVar);
        target.loadVar(outputIndex);
        target.loadVar(toArrayVar);
        target.loadVar(innerIndex);
        target.loadArrayElement(elemType);
        
        // Overwrites the speculative source element with its replacement, and the next step sets
        // keep back to 1.
        target.storeArrayElemStmt(); 

        target.loadLiteral(1);
        target.storeVarStmt(keepVar);
        target.endIf();

        // Leaves the inner loop at the first match, whether or not a replacement was written, so
        // later from entries with the same value are never consulted.
        target.breakFromLoop();
        target.endIf();
        target.endConditionalLoop();
        //if (keep == 1) outputIndex++
        target.loadVar(keepVar);
        target.loadLiteral(1);
        target.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
        target.beginIf();
        // Pre-increments outputIndex and stores the value back, moving past the kept slot.
        target.preIncrementAndLoadLocalVariable(outputIndex);
        target.storeVarStmt(outputIndex);
        target.endIf();

        target.endConditionalLoop();
        //if (outputIndex < length) result = copy of result[0..outputIndex)
        target.loadVar(outputIndex);
        target.loadVar(lengthVar);
        target.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
        target.beginIf();
        String trimmedName = fcgCodeGen.generateNewLocalVariableName();
        target.loadVar(outputIndex);
        target.createArrayExpr(elemType, false);
        FcgVariable trimmedVar = target.defineVar(null, resultVarType, trimmedName, true);
        target.loadVar(resultVar);
        target.loadLiteral(0);
        target.loadVar(trimmedVar);
        target.loadLiteral(0);
        target.loadVar(outputIndex);
        // The copy arguments are pushed in arraycopy order: (result, 0, trimmed, 0, outputIndex).
        target.streamElemCopyStmt();
        target.loadVar(trimmedVar);
        target.storeVarStmt(resultVar);
        target.endIf();
        // The final, possibly trimmed array is left loaded as the expression's value, and its
        // array type is returned.
        target.loadVar(resultVar);

	    return resultVarType;
	}
	
	/**
	 * Generates Java source code for this instruction.
	 * @param codeGen
	 * @param currentTracker
	 * @param targetPackage
	 * @return the name of the local variable holding the result
	 */
	public String generateCodeBasedOnDataFlow(
	        DataFlowCodeGenerationHelper codeGen, 
	        CodeGenerationTracker currentTracker, 
	        String targetPackage, boolean canOptimizeToDataFlow) {
	    TypeEnvironment typeEnvironment = currentTracker.m_typeEnvironment;
	   
	    // Each operand is emitted once into a named local; the result array is declared with the
	    // implementation name of this instruction's type and the text form of the element type.
	    String sourceArrayName = currentTracker.generateConventionally(
	            m_operand1, codeGen);
	    StreamType streamType = (StreamType) currentTracker.resolveType(
	            m_operand1);
	    
	    String fromArrayName = currentTracker.generateConventionally(
	            m_operand2, codeGen);
	    
	    String toArrayName = currentTracker.generateConventionally(
	            m_operand3, codeGen);
	    
	    String resultName = codeGen.generateNewLocalVariableName(
	            targetPackage);
	    codeGen.append(
	            getType(typeEnvironment, currentTracker.m_bindingEnvironment)
	            .getImplementationName(
                    codeGen) 
                    + " " + resultName + " = new " 
                    + streamType.getElementType() + "[" + sourceArrayName 
                    + ".length];\n");
	    
	    String outputIndexName = codeGen.generateNewLocalVariableName();
	    codeGen.append("int " + outputIndexName + " = " + "0;\n");
	    
	    String outerLoopName = codeGen.generateNewLocalVariableName();
	    // The label lets the matching branch continue the outer loop directly, skipping both the
	    // rest of the inner loop and the unmatched copy.
	    codeGen.append(outerLoopName + ":\n");
	    
	    String outerIndexName = codeGen.generateNewLocalVariableName();
	    String innerIndexName = codeGen.generateNewLocalVariableName();
	    codeGen.append("for (int " + outerIndexName + " = 0; " 
                + outerIndexName + " < " + sourceArrayName 
                + ".length; " + outerIndexName + "++) {\n");
	    codeGen.append("for (int " + innerIndexName + " = 0; " 
                + innerIndexName + " < " + fromArrayName 
                + ".length; " + innerIndexName + "++) {\n");
	    // The emitted code compares elements with ==, so only primitive element types are
	    // accepted; any other type throws at generation time.
	    if (streamType.getElementType() instanceof IPrimitiveType) {
	        codeGen.append("if (" + fromArrayName + "[" + innerIndexName + "] == " + sourceArrayName + "[" + outerIndexName + "]) {\n");
	        // This if governs only the assignment that follows and not the continue, so a match
	        // always moves on to the next source element, and without a to element at that index
	        // the source element is dropped.
	        codeGen.append("if (" + innerIndexName + " < " + toArrayName + ".length) ");
	        codeGen.append(resultName + "[" + outputIndexName + "++] = " 
	                + toArrayName +"[" + innerIndexName + "];\n"
	                + "continue " + outerLoopName + ";\n");
	        codeGen.append("}\n");
	        codeGen.append("}\n");
	        // Reached only when the inner loop ends with no match.
	        codeGen.append(resultName + "[" + outputIndexName + "++] = " 
	                + sourceArrayName + "[" + outerIndexName + "];\n");
	        codeGen.append("}\n");
	    } else {
	        throw new UnsupportedOperationException();
	    }
	    // Trimming uses a second local named by appending an underscore to the result name.
	    codeGen.append("if (" + outputIndexName + " < " + resultName + ".length) {\n");
	    codeGen.append(
	            getType(typeEnvironment, currentTracker.m_bindingEnvironment)
	            .getImplementationName(
                    codeGen) + " " + resultName + "_ = new " 
                    + streamType.getElementType() + "["
                    + outputIndexName + "];\n");
	    codeGen.append("System.arraycopy(" 
                + resultName + ", 0, " + resultName 
                + "_, 0, " + outputIndexName + ");\n");
	    codeGen.append(resultName + " = " 
                + resultName + "_;\n");
	    codeGen.append("}\n");
	    return resultName;
	}
	

    public Object evaluate(Environment environment, Function dynamicContext, IDebuggerInterceptor debugger, boolean isMethodEnter) {
        // The interpreter form works with any element type, because it compares elements with
        // equals rather than ==.
        if (null != debugger) {
            debugger.enter(this, environment, dynamicContext);
        }
        IStream sourceStream = (IStream) m_operand1.evaluate(environment, dynamicContext, debugger, false);
        IStream fromStream = (IStream) m_operand2.evaluate(environment, dynamicContext, debugger, false);
        IStream toStream = (IStream) m_operand3.evaluate(environment, dynamicContext, debugger, false);
        Iterator sourceIter = sourceStream.iterator();
        ArrayList elements = new ArrayList();
        while (sourceIter.hasNext()) {
            Object srcItem = sourceIter.next();
            // New from and to iterators are made for each source element, and to is advanced in
            // step with from; for source "b", from "ab" and to "XY", 'a' fails and X is skipped,
            // then 'b' matches and Y is added.
            Iterator fromIter = fromStream.iterator();
            Iterator toIter = toStream.iterator();
            boolean foundFrom = false;
            while (fromIter.hasNext()) {
                Object fromItem = fromIter.next();
                if (srcItem.equals(fromItem)) {
                    foundFrom = true;
                    // If to is already exhausted, the matched element is dropped.
                    if (toIter.hasNext()) {
                        elements.add(toIter.next());
                    }
                    break;
                } else {
                    if (toIter.hasNext()) {
                        toIter.next();
                    }
                }
            }
            // Elements that matched nothing are copied unchanged.
            if (!foundFrom) {
                elements.add(srcItem);
            }
        }
        // The collected elements become a ListStream, passed through Debugger.leave, whose return
        // value is the instruction's value.
        return Debugger.leave(debugger, this, environment, dynamicContext, new ListStream(elements));
    }
    
    public String innerToString() {
	    // Form name used in this instruction's text form.
	    return "translate-stream";
	}
}
