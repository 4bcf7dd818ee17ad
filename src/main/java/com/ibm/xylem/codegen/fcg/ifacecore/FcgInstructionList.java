package com.ibm.xylem.codegen.fcg.ifacecore;

import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Create a list of instructions that express the code and instruction
 * constraint interfaces below. Used to generate method bodies and can
 * be used to generate the initialization of fields, etc.
 *
 */
public interface FcgInstructionList {
    /**
     * left on stack: <code>left+right</code>.
     */
    public static final FcgOperation OP_ADD = new FinalCodeGenerator.BinaryOp("binary plus", 100);

    /**
     * left on stack: <code>left-right</code>.
     */
    public static final FcgOperation OP_SUBTRACT = new FinalCodeGenerator.BinaryOp("binary minus", 101);

    /**
     * left on stack: <code>left*right</code>.
     */
    public static final FcgOperation OP_MULTIPLY = new FinalCodeGenerator.BinaryOp("binary multiplication", 102);

    /**
     * left on stack: <code>left/right</code>.
     */
    public static final FcgOperation OP_DIVIDE = new FinalCodeGenerator.BinaryOp("binary division", 103);

    /**
     * left on stack: <code>left%right</code>.
     */
    public static final FcgOperation OP_MODULO = new FinalCodeGenerator.BinaryOp("binary modulo", 104);

    /**
     * left on stack: <code>-arg</code>.
     */
    public static final FcgOperation OP_UNARY_NEGATE = new FinalCodeGenerator.UnaryOp("unary minus", 106);


    // bitwise ops...

    /**
     * left on stack: <code>left << right</code>. Left arg moved <code>right</code> bits to the left.
     */
    public static final FcgOperation OP_SHIFT_LEFT  = new FinalCodeGenerator.BinaryOp("bitwise shift left", 110);

    /**
     * left on stack: <code>left >> right</code>. Left arg shifted <code>right</code> bits to the right.
     */
    public static final FcgOperation OP_SHIFT_RIGHT = new FinalCodeGenerator.BinaryOp("bitwise shift right, sign extending", 111);

    /**
     * left on stack: <code>left >>> right</code>. Left arg shifted <code>right</code> bits to the right.
     */
    public static final FcgOperation OP_SHIFT_RIGHT_UNSIGNED  = new FinalCodeGenerator.BinaryOp("bitwise shift right, sign extending", 112);

    /**
     * Bitwise not.
     */
    public static final FcgOperation OP_NOT = new FinalCodeGenerator.UnaryOp("bitwise not", 1130);

    /**
     * left on stack: <code>left & right</code>.
     */
    public static final FcgOperation OP_AND = new FinalCodeGenerator.BinaryOp("bitwise and", 114);

    /**
     * left on stack: <code>left | right</code>.
     */
    public static final FcgOperation OP_OR = new FinalCodeGenerator.BinaryOp("bitwise or", 115);

    /**
     * left on stack: <code>left ^ right</code>.
     */
    public static final FcgOperation OP_XOR = new FinalCodeGenerator.BinaryOp("bitwise exclusive or", 116);


    // comparison ops...

    public static final FcgOperation OP_COMPARE_EQ = new FinalCodeGenerator.BinaryOp("equality", 151);

    /**
     * Binary: the left operand is pushed first, e.g. push 2 then 5 and OP_COMPARE_LT tests 2 < 5.
     */
    public static final FcgOperation OP_COMPARE_NE = new FinalCodeGenerator.BinaryOp("inequality", 152);

    /**
     * Same operand order as the other comparisons: left first, right on top.
     */
    public static final FcgOperation OP_COMPARE_LT = new FinalCodeGenerator.BinaryOp("less than", 153);

    /**
     * Pushing 4 then 4 makes this comparison true, while OP_COMPARE_LT would be false.
     */
    public static final FcgOperation OP_COMPARE_LTE = new FinalCodeGenerator.BinaryOp("<=", 154);

    /**
     * Operand order matters: push 5 then 2 to test 5 > 2.
     */
    public static final FcgOperation OP_COMPARE_GT = new FinalCodeGenerator.BinaryOp("greater than", 155);

    /**
     * True when both operands are equal, as well as when left is greater.
     */
    public static final FcgOperation OP_COMPARE_GTE = new FinalCodeGenerator.BinaryOp("greater than or equal to", 156);


    // boolean ops...

    public static final FcgOperation OP_LOGICAL_NOT = new FinalCodeGenerator.UnaryOp("logical not", 201);

    public static final FcgOperation OP_LOGICAL_AND_EVALBOTH = new FinalCodeGenerator.BinaryOp("logical and", 202);

    /**
     * Short-circuit per its description: the right operand decides only when the left is true.
     */
    public static final FcgOperation OP_LOGICAL_AND = new FinalCodeGenerator.BinaryOp("short-circuit and", 205);

    public static final FcgOperation OP_LOGICAL_OR_EVALBOTH = new FinalCodeGenerator.BinaryOp("logical or", 203);

    /**
     * Short-circuit per its description: the right operand decides only when the left is false.
     */
    public static final FcgOperation OP_LOGICAL_OR = new FinalCodeGenerator.BinaryOp("short-circuit or", 206);

    /**
     * Binary on two booleans: true with true gives false, true with false gives true.
     */
    public static final FcgOperation OP_LOGICAL_XOR = new FinalCodeGenerator.BinaryOp("logical xor", 204);


    // helper class ops

    public static final FcgOperation OP_UNARY_ABS = new FinalCodeGenerator.UnaryOp("java.lang.Math.abs", 300);

    public static final FcgOperation OP_UNARY_ROUND = new FinalCodeGenerator.UnaryOp("java.lang.Math.round", 301);

    public static final FcgOperation OP_UNARY_CEILING = new FinalCodeGenerator.UnaryOp("java.lang.Math.ceiling", 302);

    public static final FcgOperation OP_UNARY_FLOOR = new FinalCodeGenerator.UnaryOp("java.lang.Math.floor", 303);

    /**
     * Unary: consumes the single value on top of the stack.
     */
    public static final FcgOperation OP_UNARY_IS_NAN = new FinalCodeGenerator.UnaryOp("java.lang.Double.isNaN", 305);

    public static final FcgOperation OP_UNARY_TO_CHAR_ARRAY = new FinalCodeGenerator.UnaryOp("op to char[]", 307);

    public static final FcgOperation OP_UNARY_HEX_ESCAPE = new FinalCodeGenerator.UnaryOp("int to char[] of hex digits", 308);

    /**
     * Unary: consumes one string operand, replacing it with its length.
     */
    public static final FcgOperation OP_UNARY_LENGTH = new FinalCodeGenerator.UnaryOp("unary string length", 306);


    /**
     * Returns the class generation helper this instruction list belongs to.
     */
    public abstract FcgClassGeneration getClassGenerationHelper();

    /**
     * Start encoding a method in the instruction list. After this is called instructions
     * will be written to the method until endMethod() is called.
     * @param methodGen method gen interface for the method
     */
    public abstract void beginMethod(FcgMethodGen methodGen);

    /**
     * Finish a method. Method gens that are started with beginMethod() must
     * be ended with this call.
     */
    public abstract void endMethod();

    /**
     * The current method returns a value of type rhsType. The value must be on
     * top of the stack to be the exact return value.
     *
     * @param rhsType java object for the type
     *
     */
    public abstract void returnInstruction(FcgType rhsType);

    /**
     * Emits a return statement for the current method.
     */
    public abstract void returnInstruction();

    /**
     * Comment to instruction list.
     *
     *@param text  Comment text
     */
    public abstract void comment(String text);


    /**
     * The specified arg means: "define a variable and bring it into scope".
     *
     * @param attrs attributes of the variable.
     * @param type type of the variable.
     * @param name name of the variable.
     */
    public abstract FcgVariable defineVar(FcgAttrs attrs, FcgType type, String name, boolean autoReuse);

    /**
     * the specified arg means: "define a method's parameter and bring it into scope".
     *
     * @param attrs attributes of the parameter.
     * @param type type of the parameter.
     * @param name name of the parameter.
     */
    public abstract FcgVariable defineMethodParam(FcgAttrs attrs, FcgType type, String name);

    /**
     * the specified parameter means: "undefine a variable and take it out of scope".
     *
     * @param var variable
     */
    public abstract void undefinelVar(FcgVariable var);

    /**
     * Pop a value from stack and store it in the local variable. The type of the value
     * will be converted if necessary. Note that this operation consumes
     * an arg on the stack.
     *
     * @param varSrc source variable used to map to name
     */
    public abstract void storeVarStmt(FcgVariable varSrc);

    /**
     * Same as above, ie, storeVarStmt, but does not consume the
     * the value. The type of the operand is returned.
     *
     * @param var the target variable
     * @return returns the type of the operand.
     */
    public abstract FcgType storeVarExpr(FcgVariable var);

    /**
     * Create expression that results in loading a value of the loadType type
     * onto stack. Stack depth increases by one arg.
     *
     * @param name name of the variable
     * @param loadType type as known at compile time
     * @return returns the type of the operand.
     */
    public abstract FcgType loadVar(String name, FcgType loadType);

    /**
     * Create expression that results in loading variable's
     * value.
     */
    public abstract FcgType loadVar(FcgVariable var);

    /**
     * Create expression that results in loading the named variable's value.
     */
    public abstract FcgType loadVar(String name);

    /**
     * Pre-increment a local-variable reference and load its value.
     *
     * @param var the local-variable reference to be pre-incremented and loaded
     * @return type of the value
     */
    public abstract FcgType preIncrementAndLoadLocalVariable(FcgVariable var);

    /**
    * Create expression that results in loading a value of the loadType type
    * onto stack. Stack depth increases by one arg.
    *
    * @param name name of the variable
    * @param loadType type as known at compile time
    * @return returns the type of the operand.
    */
    public abstract FcgType loadInstanceField(FcgClassReferenceType ownerType, String name, FcgType loadType);

    /**
    * Create expression that results in loading a value of the loadType type
    * onto stack. Stack depth increases by one arg.
    *
    * @param name name of the variable
    * @param loadType type as known at compile time
    * @return returns the type of the operand.
    */
    public abstract FcgType loadClassField(FcgClassReferenceType ownerType, String name, FcgType loadType);

    /**
    * Store operand on top of stack into a class field with designated name, type and class.
    *
    * @param name name of the variable
    * @param storeType type as known at compile time
    */
    public abstract void storeClassFieldStmt(FcgClassReferenceType ownerType, String name, FcgType storeType);

    /**
     * Store operand on top of stack into an instance field with designated name, type and class.
     *
     * @param name name of the variable
     * @param storeType type as known at compile time
     */
    public abstract void storeInstanceField(FcgClassReferenceType ownerType, String name, FcgType storeType);

    /**
     * Store operand on top of stack into the element of the array class type targetArrayType,
     * existing immediately below the top-of-stack in the operand stack.
     */
    public abstract void storeAtStmt();

    /**
     * begin statement list conditionally based on expr having
     * been a true previously on top of stack.
     */
    public abstract void beginIf();

    /**
     * begin statement list for previous if
     */
    public abstract void beginElse();

    /**
     * Chains another condition after a beginIf branch; its condition must be on the stack first,
     * as for beginIf.
     */
    public abstract void beginElseIf();

    /**
     * Closes the statement list opened by beginIf, including any beginElse or beginElseIf
     * branches.
     */
    public abstract void endIf();

    /**
     * Every loop begun here must be closed with endConditionalLoop.
     */
    public abstract void beginConditionalLoop(String loopName, int loopType);

    public abstract void breakFromLoop();

    /**
     * The no-argument breakFromLoop is the common single-loop case.
     */
    public abstract void breakFromLoop(int nlevel);

    public abstract void nextIterationOfLoop();

    /**
     * The no-argument nextIterationOfLoop is the common single-loop case.
     */
    public abstract void nextIterationOfLoop(int nlevel);

    public abstract void endConditionalLoop();

    /**
     * Open with beginSwitchStmt, then a begin and end pair per case or default block, then
     * endSwitchStatement.
     */
    public abstract void beginSwitchStmt();

    public abstract void beginSwitchCaseBlock(int caseValue);

    /**
     * A separate char overload, so a char literal such as 'a' resolves here instead of widening to
     * the int overload.
     */
    public abstract void beginSwitchCaseBlock(char caseChar);

    public abstract void beginSwitchDefaultBlock();

    public abstract void endSwitchDefaultBlock();

    /**
     * forceGroup is an extra switch on the no-argument form.
     */
    public abstract void endSwitchDefaultBlock(boolean forceGroup);

    public abstract void endSwitchCaseBlock();

    /**
     * forceGroup is an extra switch on the no-argument form.
     */
    public abstract void endSwitchCaseBlock(boolean forceGroup);

    public abstract void endSwitchStatement();
    
    public abstract void beginTryBlock();
    
    /**
     * exceptionVar is the name the caught exception is bound to inside this catch block.
     */
    public abstract void beginCatchBlock(FcgType exceptionClass, String exceptionVar);
    
    /**
     * Closes the structure opened by beginTryBlock and its catch blocks.
     */
    public abstract void endTryBlock();
    
    // Exception handling
    public abstract void throwObject();

    /**
     * create and new object of type created and initialized by constructor with arguments.
     *
     * @param created type to create
     * @param numberOfArgs number of arguments on stack used as arguments to the constructor.
     * They must already be on stack.
     * @return created type
     */
    public abstract FcgType createObjectExpr(FcgType created, int numberOfArgs);

    /**
     * Pop an int size off the stack and allocate an array of nodes with that length.
     *
     * @param nodeArrayType type of the array to create.
     * @param initializeElements if true, the array's elements will be initialized to NULL or the
     * appropriate zero-like value.
     * @return type of the created array.
     */
    public abstract FcgType createArrayExpr(FcgType nodeArrayType, boolean initializeElements);

    /**
     * load a value for the length of a array class type onto stack. Stack depth increases by one arg.
     *
     * @return returns the type of the operand.
     */
    public abstract FcgType arrayLengthExpr();

    /**
     * Pop an array of type targetArrayType off the stack.
     * Pop an index off the stack.
     * Pop a value of type targetArrayType's component type off the stack, converting it if necessary.
     * Store that value into the specified element of the array.
     */
     public abstract void storeArrayElemStmt();
    /**
     *   <code>aload_0</code> for byte code, it loads the current object.
     */
    public abstract FcgClassReferenceType loadThis();

    /**
     * Load a null value.
     */
    public abstract FcgType loadNull();
    
    /**
     * Pop an int "index" and an array referenced by "array" from the stack. Extract the array's
     * "index"th element and push it onto the stack.
     */
    public abstract FcgType loadArrayElement(FcgType arrayType);


    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsBool boolean value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(boolean rhsBool);

    /**
     * create and operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsLong long value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(long rhsLong);

    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsInteger integer value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(int rhsInteger);

    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsChar char value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(char rhsChar);

    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsBigDecimal big decimal value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(BigDecimal rhsBigDecimal);

    /**
     * A BigInteger argument picks this overload over loadLiteral(Number). Boxed Integer or Double
     * go to the Number overload, Character and Boolean to their own, and a bare null is ambiguous
     * among the reference overloads and does not compile.
     */
    public abstract FcgType loadLiteral(BigInteger rhsBigInteger);

    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsString string value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(String rhsString);

    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsFloat float value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(float rhsFloat);

    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsDouble double value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(double rhsDouble);

    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsNumber Number (Integer, Double, etc.) value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(Number rhsNumber);

    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsCharacter Character value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(Character rhsCharacter);
    
    /**
     * create an operation expression with the constant
     * on the right side of the stack.
     *
     * @param rhsBoolean Boolean value.
     * @return right hand side type
     */
    public abstract FcgType loadLiteral(Boolean rhsBoolean);
    
    /**
     * Pass a unary OP_ constant; it applies to the single value on top of the stack, e.g.
     * OP_UNARY_NEGATE turns 5 into -5.
     */
    public abstract FcgType unaryOperationExpr(FcgOperation op);

    /**
     * Pass a binary OP_ constant. The left operand is pushed before the right, so pushing 7 then 3
     * with OP_SUBTRACT gives 7 - 3 = 4, and 1 then 3 with OP_SHIFT_LEFT gives 8.
     */
    public abstract FcgType binaryOperationExpr(FcgOperation op);

    /**
     * create and operation expression with the value on top of the stack of source type
     * converted to targetType.
     */
    public abstract FcgType convertExpr(FcgType operandType, FcgType targetType);

    /**
     * Pop the specified number of arguments off the stack. Pop a targetClass reference off the stack.
     * Perform an invokevirtual using the specified parameters.
     */
    public abstract FcgType invokeInstanceMethod(FcgClassReferenceType targetClass, String methodName, FcgType returnType, int numArgs);
    
    /**
     * Same operand order as invokeInstanceMethod: the receiver is pushed first, then numArgs
     * arguments, e.g. receiver, a, b with numArgs 2.
     */
    public abstract FcgType invokeInstanceMethodStmt(FcgClassReferenceType targetClass, String methodName, FcgType returnType, int numArgs);

    /**
     * Pop the specified number of arguments off the stack. Pop a targetClass reference off the stack.
     * Perform an invokeinterface using the specified parameters.
     */
    public abstract FcgType invokeInterfaceMethod(FcgInterfaceType targetInterface, String methodName, FcgType returnType, int numArgs);
    
    /**
     * Same order as invokeInterfaceMethod: the receiver goes below the numArgs arguments, and
     * targetInterface must be an FcgInterfaceType.
     */
    public abstract FcgType invokeInterfaceMethodStmt(FcgInterfaceType targetInterface, String methodName, FcgType returnType, int numArgs);

    /**
     * Pop the specified number of arguments off the stack. Perform an invokestatic using the specified parameters.
     */
    public abstract FcgType invokeClassMethod(FcgClassReferenceType targetClass, String methodName, FcgType returnType, int numArgs);
     
    /**
     * Static call: numArgs counts only the pushed arguments, since no receiver is pushed.
     */
    public abstract FcgType invokeClassMethodStmt(FcgClassReferenceType targetClass, String methodName, FcgType returnType, int numArgs);

    /**
     * Pops an object off the stack.
     */
    public abstract void printOut();
    /**
     * Error stream counterpart of printOut.
     */
    public abstract void printErr();
    public abstract void fillStmt();
    public abstract void streamElemCopyStmt();
    
    /**
     * invoke super constructor.
     *
     * @param numberOfArguments number of arguments on the stack for the call
     */
    public abstract void invokeSuperConstructor(int numberOfArguments);

    /**
     * Reports whether any instructions have been added to this list.
     */
    public boolean isEmpty();

    public void setStaticContext();

    /**
     * Follows the stack rules above. For example, loading two literals takes the depth from 0 to
     * 2, and binaryOperationExpr brings it back to 1.
     */
    public int codeGenStackDepth();

    /**
     * Returns nothing; use preIncrementAndLoadLocalVariable when the new value is also needed,
     * e.g. 4 becomes 5 and 5 is loaded.
     */
    public void incrementVarStmt(FcgVariable var);

    /**
     * Append the content of another FcgInstructionList to the end of this one.
     *
     *  @param fil the source FcgInstructionList
     */
    public abstract void append( FcgInstructionList fil);

    /**
     * Copies the environment from the supplied seed.
     *
     *  @param seed the source FcgInstructionList
     */
    public abstract void copyEnvironment( FcgInstructionList seed );
    
}
