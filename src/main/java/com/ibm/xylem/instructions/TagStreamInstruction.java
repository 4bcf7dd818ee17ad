package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.LinkedList;

/**
 * TagStreamInstruction: gives the elements of the operand stream a tagged type.
 */
public class TagStreamInstruction extends UnaryPrimopInstruction {
    /**
     * Label applied to the element type of the operand stream, not to the stream type itself.
     */
    protected String m_tag;

    /**
     * Instantiates a new tag stream instruction.
     *
     * @param tag the tag
     * @param source the source
     */
    public TagStreamInstruction(String tag, Instruction source) {
        super(source);
        m_tag = tag;
    }

    /**
     * No-args constructor used for reading object files.
     */
    public TagStreamInstruction() {
    }

	/* @inheritDoc@ */
	public String generateCodeBasedOnDataFlow(
		DataFlowCodeGenerationHelper helper,
		CodeGenerationTracker gen,
		String debugInfo,
		boolean hasLocalVariableContainingResult
	) {
		// Only the static element type changes, so the operand's generated code is used as it is.
		return m_operand.generateCodeBasedOnDataFlow(helper,
													 gen,
													 debugInfo,
													 hasLocalVariableContainingResult);
	}

    /* @inheritDoc@ */
    public void generateCode(BCELCodeGenerationHelper gc,
                             CodeGenerationTracker codeFactoryRegister,
                             String debugInfo,
                             InstructionHandle parentInstructionHandle,
                             InstructionListBuilder instructionList)
    {
        m_operand.generateCode(gc, codeFactoryRegister, debugInfo, parentInstructionHandle, instructionList);
    }
    
    /* @inheritDoc@ */
    public FcgType generateCode(FcgCodeGen fcgGen,
                                 CodeGenerationTracker gen,
                                 String debugInfo,
                                 boolean hasLocalVariableContainingResult,
                                 FcgInstructionList instrList) {
        return m_operand.generateCode(
            fcgGen,
            gen,
            debugInfo,
            hasLocalVariableContainingResult,
            instrList
        );
    }

    /**
     * Type check.
     *
     * @param te the te
     * @param be the be
     * @param prematurelyTypeCheckedInstructions the prematurely type checked instructions
     *
     * @return the type
     *
     * @throws TypeCheckException the type check exception
     */
    public Type typeCheck(TypeEnvironment te, BindingEnvironment be, LinkedList prematurelyTypeCheckedInstructions) throws TypeCheckException {
        super.doDefaultTypeCheck(te, be, prematurelyTypeCheckedInstructions);
        Type type = m_operand.typeCheck(te, be, prematurelyTypeCheckedInstructions);
        TypeVariable tv = new TypeVariable();
        StreamType streamType = tv.getStreamType();
        // Unifying with a stream of a fresh type variable rejects non-stream operands and exposes
        // the element type.
        te.unify(type, streamType, this);
        // The result is a stream whose elements have type TagType(m_tag, element type). For
        // example, a stream of int becomes a stream of int tagged with m_tag.
        return setCachedType(new TagType(m_tag,
                                         streamType.getElementType()).
                             getStreamType());
    }
    
    /**
     * Checks if is static.
     *
     * @param be the be
     *
     * @return true, if is static
     */
    public boolean isStatic(BindingEnvironment be) {
        // Static exactly when the operand is.
        return m_operand.isStatic(be);
    }
    
    /* @inheritDoc@ */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment env) {
        // Same shape as typeCheck, but the cast assumes the operand's type is already a
        // StreamType.
        return new TagType(m_tag,
                           ((StreamType)m_operand.getType(typeEnvironment, env)).
                           getElementType()).
            getStreamType();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.xylem.Instruction#cloneWithoutTypeInformation()
     */
    public Instruction cloneWithoutTypeInformation() {
        return new TagStreamInstruction(m_tag, m_operand.cloneWithoutTypeInformation());
    }
    
    /* @inheritDoc@ */
    public Instruction cloneWithoutTypeInformation(Instruction newSource) {
        return new TagStreamInstruction(m_tag, newSource);
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public String getTag() {
        return m_tag;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.xylem.Instruction#innerToString()
     */
    public String innerToString() {
        return "tag-stream "+m_tag;
    }

    /**
     * Equals.
     *
     * @param o the o
     *
     * @return true, if successful
     */
    public boolean equals(Object o) {
        // Equal only if the superclass check passes and the tags match.
        return super.equals(o) && ((TagStreamInstruction)o).m_tag.equals(m_tag);
    }

    /* @inheritDoc@ */
    public Object evaluate(Environment env, Function currentFunction, IDebuggerInterceptor interceptor, boolean generateInput) {
        if (null != interceptor) {
            interceptor.enter(this, env, currentFunction);
        }
        // The stream and its elements are passed through unchanged. The tag lives only in the
        // type.
        return Debugger.leave(interceptor, this, env, currentFunction, m_operand.evaluate(env, currentFunction, interceptor, false));
    }
    
    /**
     * Read.
     *
     * @param rs the rs
     *
     * @throws Exception the exception
     */
    public void read(ReadObjectFileHelper rs, BindingEnvironment be) throws Exception {
        // Superclass fields are read first, then the tag. write uses the same order.
        super.read(rs, be);
        m_tag = rs.readString();
    }
    
    /**
     * Write.
     *
     * @param rs the rs
     *
     * @throws IOException the exception
     */
    public void write(WriteObjectFileHelper rs) throws IOException {
        super.write(rs);
        rs.writeString(m_tag);
    }


}
