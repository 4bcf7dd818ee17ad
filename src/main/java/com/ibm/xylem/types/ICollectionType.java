package com.ibm.xylem.types;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;

/**
 * Defines required behaviour for collection types.
 */
public interface ICollectionType
{

    /**
     * The type of each element produced by the loops below.
     */
    public Type getElementType();
 
    // Methods for BCEL code generation

    public class BCELLoopState
    {
        /**
         * These fields carry what generateLoopStart sets up to the matching generateLoopEnd call.
         */
        public int m_collectionVar;
        public int m_indexVar;
        public int m_elementVar;
    }

    /**
     * Generates code for start of loop through elements in the collection.
     */
    public BCELLoopState generateLoopStart(BCELCodeGenerationHelper codeGenerationHelper, Instruction elementVarInstruction, CodeGenerationTracker tracker,
            InstructionListBuilder code);

    /**
     * Generates code for end of loop through elements in the collection.
     */
    public void generateLoopEnd(BCELCodeGenerationHelper codeGenerationHelper, BCELLoopState helper, CodeGenerationTracker tracker, InstructionListBuilder code);

    // Methods for data flow code generation

    /**
     * Generates code for start of loop through elements in the collection.
     */
    public String generateDataFlowLoopStart(DataFlowCodeGenerationHelper codeGenerationHelper, Instruction elementVarInstruction, String instructionObj,
            CodeGenerationTracker tracker);

    /**
     * Generates code for end of loop through elements in the collection.
     */
    public void generateDataFlowLoopEnd(DataFlowCodeGenerationHelper codeGenerationHelper, String variableStepObj, String instructionObj, CodeGenerationTracker tracker);
    
    /**
     * The returned variable has to be passed to generateLoopEnd to close this loop.
     */
    public FcgVariable generateLoopStart(FcgCodeGen fc, FcgInstructionList ilBuilder, 
    		Instruction elementVarInstruction, FcgType type, CodeGenerationTracker tracker);
    
    /**
     * Must be paired with the generateLoopStart that produced variableStepObj, on the same
     * instruction list.
     */
    public void generateLoopEnd(FcgInstructionList ilBuilder, FcgVariable variableStepObj);
}
