/*
 * Builds the inclusive run of integers from the first operand to the second, which is empty when
 * the first is larger. The type checker forces both operands to int and gives the result the type
 * stream of int. The interpreter yields that stream as a ListStream. The three code generators
 * (Java source, BCEL bytecode and the Fcg instruction list) instead yield an int array of length
 * to - from + 1, filled by a loop that stores each value at its offset from the start. For
 * example, operands 3 and 5 give 3, 4, 5, and operands 5 and 3 give nothing.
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

import java.util.LinkedList;

public class RangeInstruction extends BinaryPrimopInstruction {

    public RangeInstruction(Instruction operand1, Instruction operand2) {
        super(operand1, operand2);
    }

    public RangeInstruction() {
        super();
    }

    @Override
    public Instruction cloneWithoutTypeInformation(Instruction operand1,
                                                   Instruction operand2) {
        // Uses the given operands as they are, unlike the no-argument overload, which first clones
        // its own operands without type information.
        return new RangeInstruction(operand1, operand2);
    }

    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                              CodeGenerationTracker tracker, String bestName, boolean bestNameIsExact) {
        
    	TypeEnvironment env = tracker.m_typeEnvironment;

        // Both operands are generated before any output text, so the appended code refers to int
        // variables that already hold the inclusive start and the inclusive end.
        String operand1Name = tracker.generateConventionally(m_operand1, helper);
        String operand2Name = tracker.generateConventionally(m_operand2, helper);
        
        String outputListName = helper.generateNewLocalVariableName(bestName);
        
        // The empty case is tested first, so the length to - from + 1 is only computed when it is
        // at least 1. For example, from 7 to 4 takes the first branch and never builds a negative
        // size, which would throw NegativeArraySizeException.
        helper.append("int[] " + outputListName + ";\n");
        helper.append("if (" + operand1Name + " > " + operand2Name + ") {\n");
        helper.append(outputListName + " = new int[0];\n");
        helper.append("} else {\n");
        helper.append(outputListName + " = new int[" + operand2Name + " - " + operand1Name + " + 1];\n");
        // The loop variable's name comes from the output array's name plus "_index". Each value
        // lands at slot index - from, so the range 3 to 5 fills slots 0, 1 and 2 with 3, 4 and 5.
        helper.append("for (int " + outputListName + "_index = " + operand1Name + "; " + outputListName + "_index <= " + operand2Name + "; " + outputListName + "_index++) {\n");
        helper.append(outputListName + "[" + outputListName + "_index - " + operand1Name + "] = " + outputListName + "_index;\n");    
        helper.append("}\n");
        helper.append("}\n");
        return outputListName;
    }
    
    /** The int array from, from + 1, ..., to (empty when from > to). */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
                             org.apache.bcel.generic.InstructionHandle handle, InstructionListBuilder il) {
        // Both operands go into int registers because each is read several times: for the length,
        // the loop start, the bound and the slot offset.
        int from = tracker.generateConventionallyIntoRegister(m_operand1, helper, il);
        int to = tracker.generateConventionallyIntoRegister(m_operand2, helper, il);
        int array = tracker.allocateRegister();
        int index = tracker.allocateRegister();
        // Computes the length on the operand stack. If to >= from, the branch jumps to code that
        // pushes to - from + 1; otherwise the constant 0 is pushed and the goto skips ahead. Both
        // paths meet at newarray.
        il.appendILoad(to);
        il.appendILoad(from);
        org.apache.bcel.generic.BranchInstruction nonEmpty = il.appendIficmpge();
        il.appendConstant(0);
        org.apache.bcel.generic.BranchInstruction allocate = il.appendGoto();
        nonEmpty.setTarget(il.appendILoad(to));
        il.appendILoad(from);
        il.appendISub();
        il.appendPlusPlus();
        allocate.setTarget(il.appendNewArray(IntType.s_intType));
        // The array is kept in a register so that the loop body can reload it for each store and
        // the exit can push it as the result.
        il.appendAStore(array);
        il.appendILoad(from);
        il.appendIStore(index);
        // Loop head, exiting once index > to; when from > to this happens on the first test. The
        // exit branch is built without a target, and its target is set to the final array load
        // once that load is appended.
        org.apache.bcel.generic.InstructionHandle loop = il.appendILoad(index);
        il.appendILoad(to);
        org.apache.bcel.generic.BranchInstruction exit = new org.apache.bcel.generic.IF_ICMPGT(null);
        il.append(exit);
        // Stores index into slot index - from, then increments the index register and jumps back
        // to the head.
        il.appendALoad(array);
        il.appendILoad(index);
        il.appendILoad(from);
        il.appendISub();
        il.appendILoad(index);
        il.appendArrayStore(IntType.s_intType);
        il.appendLocalIncrement(index);
        il.appendGoto(loop);
        exit.setTarget(il.appendALoad(array));
    }

    /**
     * Each operand is generated and at once bound to a fresh int variable, so the comparison,
     * length and loop code can reload it by name. The array is then left loaded on the list as the
     * result.
     */
    public FcgType generateCode(FcgCodeGen codegen, CodeGenerationTracker tracker, 
			String bestName, boolean bestNameIsExact, FcgInstructionList codeList) {
    	
    	TypeEnvironment env = tracker.m_typeEnvironment;
    	
    	String outputListName = codegen.generateNewLocalVariableName(bestName);
    	String operand1Name = codegen.generateNewLocalVariableName(null);
    	String operand2Name = codegen.generateNewLocalVariableName(null);
    	
    	codeList.comment(" code generated from RangeInstruction, stored into " + outputListName);
    	
    	codeList.comment(" range start value, stored into " + operand1Name);
    	tracker.generateConventionally(m_operand1, codegen, codeList);
        // With the last argument true, the definition takes the value generated just before it, as
        // the loop index does below. The output array is defined with false and assigned in each
        // branch.
        codeList.defineVar(null, FcgType.INT, operand1Name, true);
        
        codeList.comment(" range start value, stored into " + operand2Name);
    	tracker.generateConventionally(m_operand2, codegen, codeList);
        codeList.defineVar(null, FcgType.INT, operand2Name, true);
    	
        FcgVariable outputListVariabe = codeList.defineVar(null, FcgType.INT_ARRAY, 
        		outputListName, false);
        
        // if range start val > range end val 
        codeList.loadVar(operand1Name, FcgType.INT);
        codeList.loadVar(operand2Name, FcgType.INT);
        codeList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_GT);
        
        {
		    codeList.beginIf();
		    {
		        // out array = new int[0]
		    	codeList.loadLiteral(0);
		        codeList.createArrayExpr(FcgType.INT, false);
		        codeList.storeVarStmt(outputListVariabe);
		    }
		    // else branch
		    codeList.beginElse();
		    {
		        // out array = new int[outputArrayLength]
		    	codeList.loadVar(operand2Name, FcgType.INT);
		    	codeList.loadVar(operand1Name, FcgType.INT);
		        codeList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
		        codeList.loadLiteral(1);
		    	// The length is (to - from) + 1, built in that order; from 3 to 5 gives 3.
		    	codeList.binaryOperationExpr(FcgInstructionList.OP_ADD);
		        codeList.createArrayExpr(FcgType.INT, false);
		        codeList.storeVarStmt(outputListVariabe);
		
		        // for (int rangeStart = operand1Val ; rangeStart <= operand2Val ; rangeStart++)
		        String loopIndexVarName = outputListName + "_index"; 
		        codeList.loadVar(operand1Name, FcgType.INT);
		        
		    	FcgVariable indexVariable = codeList.defineVar(null, FcgType.INT, loopIndexVarName, true);
		        
		        // The test index <= to is pushed first and the pre-increment of index second,
		        // matching the for loop that the source generator writes.
		        codeList.loadVar(indexVariable);
		        codeList.loadVar(operand2Name, FcgType.INT);
		        codeList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LTE);
		        codeList.preIncrementAndLoadLocalVariable(indexVariable);
		        
		        // loop kind 2: condition and increment already on the list
		        codeList.beginConditionalLoop(null, 2);
		        {
		            //  outArray[rangeStart - operand1Val] = rangeStart;
		            codeList.loadVar(outputListName, FcgType.INT_ARRAY);
		            codeList.loadVar(indexVariable);
		            codeList.loadVar(operand1Name, FcgType.INT);
		            codeList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
		            codeList.loadVar(indexVariable);
		            codeList.storeArrayElemStmt();
		        }
		        codeList.endConditionalLoop();
		    }
		    codeList.endIf();
}

          // Loading the array after endIf leaves it as this instruction's value, matching the
          // returned INT_ARRAY type.
          codeList.loadVar(outputListName, FcgType.INT_ARRAY);
          return FcgType.INT_ARRAY;
    }


    @Override
    public Instruction cloneWithoutTypeInformation() {
        return new RangeInstruction(m_operand1.cloneWithoutTypeInformation(),
                                  m_operand2.cloneWithoutTypeInformation());
    }
    
    @Override
    public Type getType(TypeEnvironment env, BindingEnvironment bindingEnv) {
        // Needs no operand information, because the result type is fixed as stream of int.
        return IntType.s_intType.getStreamType();
    }

    @Override
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList cyclicVariableUpperBounds) throws TypeCheckException {
        // Typecheck operands
        super.doDefaultTypeCheck(env, bindingEnv, cyclicVariableUpperBounds);
        Type t1 = m_operand1.typeCheck(env, bindingEnv, cyclicVariableUpperBounds);
        Type t2 = m_operand2.typeCheck(env, bindingEnv, cyclicVariableUpperBounds);
        
        // Unifying the operands with each other and then with int makes env.unify report a
        // mismatch or a non-int operand against this instruction.
        env.unify(t1, t2, this);
        env.unify(t1, IntType.s_intType, this);
        
        return setCachedType(IntType.s_intType.getStreamType());
    }
    
    public Object evaluate(Environment env, Function source,
            IDebuggerInterceptor interceptor, boolean updateLineNumber) {
        if (null != interceptor) {
            interceptor.enter(this, env, source);
        }

        Integer operand1 = (Integer)m_operand1.evaluate(env, source, interceptor, false);
        Integer operand2 = (Integer)m_operand2.evaluate(env, source, interceptor, false);

        // Now extract the range
        ListStream outList = new ListStream();
        // Inclusive bounds: 3 to 5 appends 3, 4 and 5, while 5 to 3 appends nothing and returns an
        // empty stream.
        for (int idx = operand1; idx <= operand2; idx++) {
        	outList.append(new Integer(idx));
        }
        
        return Debugger.leave(interceptor, this, env, source, outList);
    }

    public String innerToString() {
        return "range";
    }

}
