/*
 * Gives an abstract base for one-operand instructions whose value and type are exactly those of
 * the operand, so each operation forwards to m_operand. Type queries, type checking,
 * interpretation and every code generator (data-flow source text, BCEL bytecode, Fcg) hand their
 * arguments to the operand and return its result. Evaluation adds only the debugger enter and
 * leave hooks, and type checking adds only the default check. Stream-optimized generation casts
 * the operand to IStreamOptimizationInstruction, and supportsCodeGenerationOptimizationInternal
 * reports support only when the operand itself supports the stream style.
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
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.StreamType;

import java.util.LinkedList;

/**
 * An abstract class for instructions that pass their operand through,
 * thus returning the same type and value as their child.
 */
public abstract class PassThruInstruction extends UnaryPrimopInstruction implements IStreamOptimizationInstruction {
    /**
     * Leaves m_operand unset, so it must be assigned before any other method is called, because
     * every method here dereferences it.
     */
    public PassThruInstruction() {
        super();
    }

    public PassThruInstruction(Instruction instruction) {
        super(instruction);
    }

    /**
     * Returns true for any index without checking its range; the single operand is the only child,
     * and it is treated as part of the body.
     */
    public boolean isChildInstructionBody(int index) {
        return true;
    }

    public Type getType(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnvironment) {
        // No cached type of its own is consulted, so the result always follows whatever type the
        // operand currently reports.
        return m_operand.getType(typeEnvironment, bindingEnvironment);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper generationHelper,
                                              CodeGenerationTracker tracker,
                                              String resultName,
                                              boolean isTail) {
        // Passes null instead of resultName so the operand picks its own local variable. The
        // variable name the operand returns becomes this instruction's result, and isTail is
        // forwarded unchanged.
        return m_operand.generateCodeBasedOnDataFlow(generationHelper, tracker,
                                                     null/* we don't want the passthru instr to generate the code for us */,
                                                     isTail);
    }

      /**
     * Generates bytecode for this instruction by generating the code of its operand.
     *
     * @param generationHelper used to store information and perform the code gen
     */
    public void generateCode(BCELCodeGenerationHelper generationHelper,
			     CodeGenerationTracker tracker,
			     String resultType,
			     InstructionHandle addTail,
			     InstructionListBuilder instList) {

      // The result type, tail handle and instruction list go to the operand untouched, so nothing
      // is appended before or after the operand's bytecode.
      m_operand.generateCode(generationHelper, tracker, resultType, addTail, instList);
    }

    public FcgType generateCode(FcgCodeGen generationHelper,
									       CodeGenerationTracker tracker,
									       String resultType,
									       boolean addTail,
									       FcgInstructionList instList) {
    	// Unlike the BCEL variant, the requested result type is dropped and null is passed; the
    	// operand's FcgType is returned as this instruction's own.
    	return m_operand.generateCode(generationHelper, tracker, null, addTail, instList);
    }

    /**
     * The cast throws ClassCastException if the operand does not implement
     * IStreamOptimizationInstruction; the accumulator array and tail handle pass through
     * unchanged.
     */
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper generationHelper, 
                                                   InstructionListBuilder instList,
                                                   int[] accumulator, 
                                                   CodeGenerationTracker tracker,
                                                   InstructionHandle addTail) {
        ((IStreamOptimizationInstruction)m_operand).generateCodeWithStreamOptimization(generationHelper,
                                                                                       instList, accumulator,
                                                                                       tracker, addTail);
    }

    
    /**
     * Performs typecheck on the instruction returns the instructions
     * type
     *
     * @param typeEnvironment - the type environmet used for
     * type-checking
     *
     * @return Type of the instruction
     * @exception TypeCheckException if an error occurs
     */
    public Type typeCheck(TypeEnvironment typeEnvironment,
                          BindingEnvironment bindingEnvironment,
                          LinkedList currentTypeCheckStack) throws TypeCheckException {
        // The default check runs first. The operand's checked type is then returned directly, so
        // the pass-through type is whatever the operand's check inferred, and no cached type is
        // set at this level.
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, currentTypeCheckStack);
        return m_operand.typeCheck(typeEnvironment, bindingEnvironment, currentTypeCheckStack);
    }

	public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor debugger, boolean optionalInLineDefns) {
		// The enter hook fires before the operand is evaluated, so a debugger sees this
		// instruction first and its operand nested inside it.
		if (null != debugger) {
			debugger.enter(this, environment, currentFunction);
		}
		// The operand's value goes to Debugger.leave, and the value leave returns becomes this
		// instruction's result.
		return Debugger.leave(
				debugger,
				this,
				environment,
				currentFunction,
				m_operand.evaluate(
						environment,
						currentFunction,
						debugger,
						optionalInLineDefns));

	}

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle optimizationStyle,
                                                                 TypeEnvironment typeEnvironment,
                                                                 BindingEnvironment bindingEnvironment) {
        // Only the stream style can ever yield true, and only when the operand supports it as
        // well; any other style gives false without asking the operand.
        return optimizationStyle instanceof StreamOptimizationStyle &&
            m_operand.supportsCodeGenerationOptimization(optimizationStyle, typeEnvironment, bindingEnvironment);
    }

    /**
     * The data-flow variant forwards the accumulator variable name and the tail flag unchanged.
     */
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper generationHelper,
                                                   String accumulator, 
                                                   CodeGenerationTracker tracker, 
                                                   boolean isTailPosition) {
        ((IStreamOptimizationInstruction)m_operand).generateCodeWithStreamOptimization(generationHelper,
                                                                                       accumulator, 
                                                                                       tracker, 
                                                                                       isTailPosition);
    }
    
    /**
     * The Fcg variant also forwards realType, the stream type the operand should generate for.
     */
    public void generateCodeWithStreamOptimization(FcgCodeGen generationHelper, FcgInstructionList fcgInstList,
										   String accumulator, StreamType realType,
										   CodeGenerationTracker tracker, boolean isTailPosition) {
    	((IStreamOptimizationInstruction)m_operand).generateCodeWithStreamOptimization(generationHelper,
    			                                                                       fcgInstList, accumulator, realType,
    			                                                                       tracker, isTailPosition);
    }

    
}
