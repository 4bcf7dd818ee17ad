/*
 * Wraps a single operand and pins its type to a declared Type. Type checking unifies the operand's
 * inferred type with the declared one, and getType returns the declared one directly.
 * Interpretation, each code generator and stream-optimized generation forward to the operand
 * unchanged, dropping the name hint. The declared type is exposed as type parameter 0, kept in
 * step with the cached type, and serialized after the superclass data.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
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

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

public class AssertTypeInstruction extends UnaryPrimopInstruction implements
        IStreamOptimizationInstruction
{
    /**
     * The declared type; every method reports this rather than the operand's own type.
     */
    protected Type m_type;

    public AssertTypeInstruction()
    {
    }

    /**
     * Sets the declared type but does not update the cached type, unlike the constructor, read and
     * replaceTypeVariables.
     */
    public void setType(Type type)
    {
        m_type = type;
    }

    public AssertTypeInstruction(Instruction instruction, Type type)
    {
        super(instruction);
        setCachedType(type);
        m_type = type;
    }

    /**
     * Ignores both environments and returns the declared type as it stands.
     */
    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_type;
    }

    public Type getType()
    {
        return m_type;
    }


    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGen,
            CodeGenerationTracker tracker, String hint, boolean tailrecurse)
    {
        // the operand is generated without the hint
        return m_operand.generateCodeBasedOnDataFlow(codeGen, tracker, null, tailrecurse);
    }

    @Override
    public FcgType generateCode(FcgCodeGen codeGenHelper, CodeGenerationTracker tracker, String hint, boolean isTail,
            FcgInstructionList list)
    {
        // Like the data-flow generator, this passes null instead of the hint to the operand.
        return m_operand.generateCode(codeGenHelper, tracker, null, isTail, list);
    }

    public void generateCode(BCELCodeGenerationHelper codeGen, CodeGenerationTracker tracker,
            String resultString, InstructionHandle falseTarget,
            InstructionListBuilder instructionList)
    {
        m_operand.generateCode(codeGen, tracker, resultString, falseTarget, instructionList);
    }

    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper codeGen,
            InstructionListBuilder instructionList, int[] instructionState,
            CodeGenerationTracker tracker, InstructionHandle tryEnd)
    {
        // The cast relies on stream optimization having been accepted for this instruction, which
        // requires the operand to support it too.
        IStreamOptimizationInstruction optimization = (IStreamOptimizationInstruction)m_operand;
        optimization.generateCodeWithStreamOptimization(codeGen, instructionList, instructionState,
                tracker, tryEnd);
    }

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle optimizationStyle,
            TypeEnvironment env, BindingEnvironment bindings)
    {
        // Supported only for stream optimization and only when the operand supports the same
        // style; any other style is refused regardless of the operand.
        return (optimizationStyle instanceof StreamOptimizationStyle)
                && m_operand.supportsCodeGenerationOptimization(optimizationStyle, env, bindings);
    }

    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper codeGen,
            String resultString, CodeGenerationTracker tracker, boolean tailrecurse)
    {
        IStreamOptimizationInstruction optimization = (IStreamOptimizationInstruction)m_operand;
        optimization.generateCodeWithStreamOptimization(codeGen, resultString, tracker, tailrecurse);
    }

    @Override
    public void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList list, String resultString,
            StreamType strm, CodeGenerationTracker tracker, boolean isTail)
    {
        IStreamOptimizationInstruction optimization = (IStreamOptimizationInstruction)m_operand;
        optimization.generateCodeWithStreamOptimization(codeGen, list, resultString, strm, tracker, isTail);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new AssertTypeInstruction(m_operand.cloneWithoutTypeInformation(), m_type);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList errors)
            throws TypeCheckException
    {
        super.doDefaultTypeCheck(env, bindings, errors);
        // A mismatch between the operand's type and the declared type surfaces as a
        // TypeCheckException from unify; on success the declared type is returned.
        Type candidate = m_operand.typeCheck(env, bindings, errors);
        env.unify(candidate, m_type, this);
        return m_type;
    }

    public int getTypeParameterCount()
    {
        return 1;
    }

    public Type getTypeParameter(int index)
    {
        // Only index 0 exists; any other index yields null here and is ignored by
        // setTypeParameter.
        return index == 0 ? m_type : null;
    }

    public void setTypeParameter(int index, Type type)
    {
        if (index == 0) m_type = type;
    }

    public String innerToString()
    {
        return "assert-type " + m_type.prettyPrint();
    }

    /**
     * Keeps the declared type but uses the given operand, which is not copied.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand)
    {
        return new AssertTypeInstruction(operand, m_type);
    }

    public Object evaluate(Environment env, Function currentFunction,
            IDebuggerInterceptor interceptor, boolean tailrecurse)
    {
        if (null != interceptor) interceptor.enter(this, env, currentFunction);
        // The operand runs with tailrecurse false and its value is returned through the debugger's
        // leave hook unchanged.
        return Debugger.leave(interceptor, this, env, currentFunction, m_operand.evaluate(env,
                currentFunction, interceptor, false));
    }

    public void replaceTypeVariables(Map map)
    {
        super.replaceTypeVariables(map);
        // Substituting variables in the declared type also resets the cached type, so both stay
        // identical.
        m_type = m_type.replaceType(map);
        setCachedType(m_type);
    }

    public void generateReducedForm(ReductionHelper helper, Instruction[] ancestors,
            BindingEnvironment bindings)
    {
        super.generateReducedForm(helper, ancestors, bindings);
    }

    public void read(ReadObjectFileHelper in, BindingEnvironment env) throws Exception
    {
        // Reads the type after the superclass data, matching write, then restores the cached type
        // that is not stored separately.
        super.read(in, env);
        m_type = in.readType();
        setCachedType(m_type);
    }

    public void write(WriteObjectFileHelper out) throws IOException
    {
        super.write(out);
        out.writeType(m_type);
    }

    public boolean equals(Object obj)
    {
        // Equal only when the superclass comparison succeeds and both declared types are equal.
        return super.equals(obj) && ((AssertTypeInstruction)obj).m_type.equals(m_type);
    }
}
