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
import com.ibm.xylem.types.TagType;

import java.io.IOException;
import java.util.LinkedList;

/**
 * TagInstruction: gives the operand's value a tagged type.
 */
public class TagInstruction extends UnaryPrimopInstruction {
    /**
     * Label combined with the operand's type into a TagType. It has no effect on the runtime
     * value.
     */
    protected String m_tag;

    /**
     * Instantiates a new tag instruction.
     *
     * @param tag the tag
     * @param source the source
     */
    public TagInstruction(String tag, Instruction source) {
        super(source);
        m_tag = tag;
    }

    /**
     * No-args constructor used for reading object files.
     */
    public TagInstruction() {
    }

    /**
     * Gets the element type.
     *
     * @param env the env
     *
     * @return the element type
     */
    public Type getElementType(TypeEnvironment env) {
        // Reads the type cached by typeCheck, so it only works after type checking. The cast holds
        // because typeCheck always caches a TagType.
        return ((TagType)getCachedType()).getElementType();
    }

	/* @inheritDoc@ */
	public String generateCodeBasedOnDataFlow(
		DataFlowCodeGenerationHelper helper,
		CodeGenerationTracker gen,
		String debugInfo,
		boolean hasLocalVariableContainingResult
	) {
		// Tagging changes only the static type, so code generation is handed to the operand
		// unchanged.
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
        // The tagged type wraps whatever type the operand has. No constraint is placed on it.
        return setCachedType(new TagType(m_tag, m_operand.typeCheck(te, be, prematurelyTypeCheckedInstructions)));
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
        // Recomputed from the operand rather than read from the cached type.
        return new TagType(m_tag, m_operand.getType(typeEnvironment, env));
    }
    
    /* (non-Javadoc)
     * @see com.ibm.xylem.Instruction#cloneWithoutTypeInformation()
     */
    public Instruction cloneWithoutTypeInformation() {
        return new TagInstruction(m_tag, m_operand.cloneWithoutTypeInformation());
    }
    
    /* @inheritDoc@ */
    public Instruction cloneWithoutTypeInformation(Instruction newSource) {
        // Keeps the tag but takes the given operand as it is.
        return new TagInstruction(m_tag, newSource);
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
        return "tag "+m_tag;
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
        return super.equals(o) && ((TagInstruction)o).m_tag.equals(m_tag);
    }

    /* @inheritDoc@ */
    public Object evaluate(Environment env, Function currentFunction, IDebuggerInterceptor interceptor, boolean generateInput) {
        if (null != interceptor) {
            interceptor.enter(this, env, currentFunction);
        }
        // The operand's value is returned unchanged. The tag exists only in the type.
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
