/*
 * Casts its operand to the asserted type m_type. Type checking computes the operand's type but
 * never unifies it with m_type, and simply returns m_type. Data-flow generation emits a Java cast.
 * The exception is a Java target where a StreamType operand meets a LazyStreamType target: there
 * the operand is wrapped in the target's nested array class instead. The BCEL and FCG back ends
 * first run the superclass's generation, then append a cast or conversion from the operand's
 * resolved type. The interpreter turns any non-null value that is not already an IStream into a
 * stream of the evaluated type.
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
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;

import java.util.LinkedList;

/** Instruction to perform a Java downcast of its operand to the
 * asserted type.
 */
public class JavaDowncastInstruction extends AssertTypeInstruction {

    public JavaDowncastInstruction(Instruction operand, Type typeToAssert) {
        super(operand,typeToAssert);
    }
    
    /**
     * Leaves the operand and the asserted type unset.
     */
    public JavaDowncastInstruction() {
    }
    
    public Instruction cloneWithoutTypeInformation() {
        // The operand is deep-cloned, while the same m_type object is shared with the copy.
        return new JavaDowncastInstruction(m_operand.cloneWithoutTypeInformation(), m_type);
    }

    // Overrides the type check of AssertTypeInstruction
    public Type typeCheck(TypeEnvironment typeEnvironment,
            BindingEnvironment env, LinkedList parentSet)
            throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, env, parentSet);
        // The operand's resulting type is discarded, so any operand type passes here.
        m_operand.typeCheck(typeEnvironment, env, parentSet);
        return m_type;
    }

    public String innerToString() {
        return "java-downcast " + m_type.prettyPrint();
    }

    /**
     * Builds a downcast of the given operand to the same asserted type.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new JavaDowncastInstruction(operand, m_type);
    }
    
    
    public String generateCodeBasedOnDataFlow(
            DataFlowCodeGenerationHelper codeGenerationHelper,
            CodeGenerationTracker codeGenerationTracker, String baggage,
            boolean duringAssignment) {
        TypeEnvironment env = codeGenerationTracker.m_typeEnvironment;
        // The operand is generated first, so its statements come before the assignment to output.
        String src = m_operand.generateCodeBasedOnDataFlow(codeGenerationHelper,
                codeGenerationTracker, baggage, false);
        String output = codeGenerationHelper.generateNewLocalVariableName(baggage);
        // The resolved type supplies the Java implementation name, while the unresolved m_type is
        // what is passed for the local's type.
        Type resolvedType = m_type.resolveType(env);
        // A stream (an array) is held as a lazy stream (an object) by the lazy-stream class's
        // nested array class, as in bytecode.
        if (codeGenerationHelper.isTargetJava() && resolvedType instanceof com.ibm.xylem.types.LazyStreamType
                && codeGenerationTracker.resolveType(m_operand) instanceof com.ibm.xylem.types.StreamType) {
            codeGenerationHelper.appendAssignment(output, m_type,
                    "new " + resolvedType.getImplementationName(codeGenerationHelper) + ".array(" + src + ")",
                    codeGenerationTracker);
            return output;
        }
        // Otherwise a plain cast is written, such as (T) src with T the resolved type's
        // implementation name.
        codeGenerationHelper.appendAssignment(output, m_type,
                "(" + resolvedType.getImplementationName(codeGenerationHelper) + ") " + src, 
                codeGenerationTracker);
        return output;
    }

    public void generateCode(BCELCodeGenerationHelper codeGenerationHelper, 
            CodeGenerationTracker codeGenerationTracker, String baggage,
            InstructionHandle failureTarget, InstructionListBuilder ilBuilder) {
        super.generateCode(codeGenerationHelper, codeGenerationTracker, baggage,
                failureTarget, ilBuilder);
        Type actualType = codeGenerationTracker.resolveType(m_operand);
        // The cast runs from the operand's resolved type to m_type.
        ilBuilder.appendCast(actualType, m_type);
    }

    public FcgType generateCode(FcgCodeGen codeGenerationHelper, 
            CodeGenerationTracker codeGenerationTracker, String baggage, boolean exitNonlocally,
            FcgInstructionList ilBuilder) {
    	super.generateCode(codeGenerationHelper, codeGenerationTracker, baggage, exitNonlocally, ilBuilder);
    	FcgType actualType = codeGenerationTracker.resolveType(m_operand).getFCGType(codeGenerationHelper);
    	// The conversion's result type is returned as this instruction's FCG type.
    	return ilBuilder.convertExpr(actualType, m_type.getFCGType(codeGenerationHelper));
	}

    public Object evaluate(Environment environment, Function function,
            IDebuggerInterceptor debugger, boolean useLazyEvaluation) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The target type is evaluated before the operand.
        Type type = evaluateType(function);
        Object val = m_operand.evaluate(environment, function, debugger, false);
        // A null value or one that is already an IStream passes through unchanged. Any other value
        // is wrapped by createStream on the evaluated type.
        if (val != null && !(val instanceof IStream))
        	val = type.createStream(val);
        return Debugger.leave(debugger, this, environment, function, val);
    }
}
