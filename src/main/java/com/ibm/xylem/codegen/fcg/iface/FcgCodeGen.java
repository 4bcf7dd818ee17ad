package com.ibm.xylem.codegen.fcg.iface;

import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;

import java.util.Iterator;

/**
 * Implementations also take the CodeGeneration and FcgClassCollector contracts, including
 * acceptGeneratedClass.
 */
public interface FcgCodeGen
    extends
        CodeGeneration,
        FcgClassCollector
{
    boolean functionGenerationRequestsIsEmpty();
    /**
     * Raw Iterator, so the element type is unchecked at compile time; check
     * functionGenerationRequestsIsEmpty first to skip building it.
     */
    Iterator functionGenerationRequestsIterator();

    void startFunction(FunctionGenerationStyle style);
    void endFunction();
    
    void generateLambdaTypes();

    void generateRecycleMethod();
    String getClassName();
    
    /**
     * The instruction list passed in is where the reference to the current object is generated.
     */
    FcgClassReferenceType generateThisVar(FcgInstructionList il);
    
    String generateFunctionName(String function);
    FcgClassGeneration startFunctionGeneration();
    
    /**
     * Declared to return FcgType, so callers that need getDimensions or getCoreType must cast to
     * FcgArrayType.
     */
    FcgType      getArrayType(FcgType elemType, int dimensions);
    FcgClassReferenceType getClassReferenceType(String name);
    FcgClassGeneration    makeClassGenerationHelper(FcgReferenceType type, FcgReferenceType superClass);
    void                  completeClassGeneration(FcgClassGeneration helper);
    void                  finish();
    
    FcgInterfaceType getInterfaceType(String interfaceName);
    FcgClassGeneration   getCurrentFcgClassGen();
    
    String generateNewLocalVariableName();
    /**
     * The prefixed form lets callers pick a readable stem; the no-argument form chooses one
     * itself.
     */
    String generateNewLocalVariableName(String prefix);
    String getCurrentFunction();
    FunctionGenerationStyle getCurrentFunctionGenerationStyle();
    String generateNewMemberVariableName();
    /**
     * Same pairing as the local variable name generators, but for member variables.
     */
    String generateNewMemberVariableName(String prefix);

    /**
     * The name given here is the key generateThreadLocalVarReference expects later, so both calls
     * must use the same string.
     */
    void allocateThreadLocalVariable(String name, FcgType type);
    String generateThreadLocalVarReference(String name);

    /**
     * Append an assignment statement to the specified variable using the code from the specified tracker and its requested type.
     * @param varName         the variable to which the assignment statement is appended
     * @param assignmentType  the type of the assignment
     * @param tracker         the source of assignment code and type
     * @param ilBase          the location of the assignment statement
     */
    FcgVariable appendAssignment( String varName,
                                  FcgType assignmentType,
                                  CodeGenerationTracker tracker,
                                  FcgInstructionList ilBase );
    /**
     * Insert the specified constant into the specified FcgInstructionList
     * @param name            the name of the variable to which the assignment statement is appended
     * @param type            the type of the variable
     * @param ilBase          FcgInstructionList to append to
     * @return                boolean value: true if this insertion was successful
     */
    boolean insertConstant( String name,
                            FcgType type,
                            FcgInstructionList ilBase );
     /**
      * Start the generation for a constant argument.
      */
    public FcgInstructionList startConstantGeneration();
     /**
      * Finalize the generation for a constant argument.
      * @param ilBase  FcgInstructionList that the finalization is being appended to
      * @return new type of the assignment
      */
    public FcgType finishConstantGeneration( String name,
            								 FcgType argType,
            								 FcgInstructionList ilBase );
}
