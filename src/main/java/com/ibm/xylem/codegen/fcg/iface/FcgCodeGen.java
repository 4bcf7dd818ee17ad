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

    /**
     * Declares, once per name, the closure base class of a function type: abstract, with an
     * abstract "R invoke(P0 p0, ...)".
     */
    void declareLambdaClass(String name, FcgType returnType, FcgType[] parameterTypes);

    /**
     * Declares, once per name, the abstract promise class of a value type: force() gives the value
     * of the abstract compute(), computed on the first force only.
     */
    void declarePromiseClass(String name, FcgType valueType);

    /**
     * Generates the class type extending superClass that keeps the translet (f0, of the type
     * generateThisVar gives) and values of valueTypes (f1 ...) given to its constructor; its method
     * methodName (returnType, parameterTypes) returns the translet's method bodyMethod applied to
     * the translet (the receiver or, with static methods, the first argument), the kept values,
     * the object itself if passSelf, and the parameters.
     */
    void generateClosureClass(FcgClassReferenceType type, FcgClassReferenceType superClass, String methodName, FcgType returnType,
                              FcgType[] parameterTypes, FcgClassReferenceType transletType, FcgType[] valueTypes, String bodyMethod,
                              boolean passSelf);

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
