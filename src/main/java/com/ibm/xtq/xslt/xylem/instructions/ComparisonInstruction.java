/*
 * Represents an ordering comparison between two operands in the Xylem instruction tree, always
 * producing a boolean. It offers four ways to carry it out: BCEL bytecode, Fcg instruction lists,
 * Java source text built through data flow, and direct interpretation in evaluate. Each path first
 * maps the stored operation code to its operator codes. It then picks a strategy from the operand
 * types it resolves. When one side is a cursor it calls BasisLibrary.compare, and otherwise it
 * coerces both sides to a common type and emits a primitive comparison. The operation code is the
 * only state added to the two inherited operands, and read/write, equals and both clone methods
 * carry it. Every generator and the interpreter throw a RuntimeException if either operand's type
 * resolves to null.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.runtime.Operators;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgOperation;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IntType;

import java.io.IOException;
import java.util.LinkedList;

/**
 * The left and right operands live in BinaryPrimopInstruction as m_operand1 and m_operand2; this
 * subclass adds which ordering relation is tested between them.
 */
public class ComparisonInstruction extends BinaryPrimopInstruction {
    /**
     * Operation code. Only 15, 16, 17 and 18 are accepted by the generators and by evaluate, which
     * throw on any other value. The BCEL generator pairs them with the operator text "<", "<=",
     * ">" and ">=".
     */
    protected int  m_operation;
    
    /**
     * Leaves m_operation at 0, which every generator rejects, so an instance built this way needs
     * read to fill in the operands and the operation before use.
     */
    public ComparisonInstruction() {}

    public int getOperation() {
        return m_operation;
    }
    
	/**
	 * Reader helper.
	 */
	public void read(ReadObjectFileHelper oFile,
					 BindingEnvironment bindingEnvironment)
		throws Exception
	{
		// The superclass data comes first and the operation code after it, the same order that
		// write uses; changing either side alone would misalign the stream.
		super.read(oFile, bindingEnvironment);
	    m_operation = oFile.readInt();
	}

	/**
	 * Writer helper.
	 */
	public void write(WriteObjectFileHelper oFile)
		throws IOException
	{
		// Written after the superclass data so that read finds the operation code in the same
		// place.
		super.write(oFile);
	    oFile.writeInt(m_operation);
	}

	/**
     * Do a type check.
     * @param typeEnv The type environment.
     * @param bindingEnv The binding environment.
     * @param currentFunctions The functions currently being checked.
     * @return The type.
     */
	public Type typeCheck(TypeEnvironment typeEnv,
	                      BindingEnvironment bindingEnv,
						  LinkedList currentFunctions) throws TypeCheckException {
	    // After the default checks, both operands are type-checked, but their returned types are
	    // dropped. The result is always boolean, and the choice of comparison strategy is left to
	    // code generation, which resolves the operand types again.
	    doDefaultTypeCheck(typeEnv, bindingEnv, currentFunctions);		  
			  
   	    m_operand1.typeCheck(typeEnv, bindingEnv, currentFunctions);
   	    m_operand2.typeCheck(typeEnv, bindingEnv, currentFunctions);
		return setCachedType(BooleanType.s_booleanType);
	}
	
    /**
     * Fixed result type, matching what typeCheck caches, so it holds even when typeCheck has not
     * run.
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment){
    	return BooleanType.s_booleanType;
    }
		
	/**
	 * Fetch a clone without typing information.
	 */
	public Instruction cloneWithoutTypeInformation() {
		// Each operand is cloned in turn through its own cloneWithoutTypeInformation, and the
		// operation code is carried over unchanged.
		return new ComparisonInstruction(m_operation, 
		                                 m_operand1.cloneWithoutTypeInformation(),
		                                 m_operand2.cloneWithoutTypeInformation());
    } 	
	
	/**
 	 * Constructor.
 	 * @param operation The operation.
 	 * @param operand1 The first operand.
 	 * @param operand2 The second operand.
     */
	public ComparisonInstruction(int operation, Instruction operand1, Instruction operand2) {
		// Operands are handed to BinaryPrimopInstruction. The operation code is not validated
		// here; a bad value only surfaces when code is generated or evaluated.
		super(operand1, operand2);
		m_operation = operation;
	}

	/**
     * Generate code
     * @param codeGen The BCEL code generation helper.
     * @param codeGenerationTracker Tracker to help us generate code.
     * @param functionName The name of the function.
     * @param instructionHandle The instruction handle.
     * @param il Where to generate the code.
     */
    public void generateCode(BCELCodeGenerationHelper codeGen,
                             CodeGenerationTracker codeGenerationTracker,
                             String functionName,
                             InstructionHandle instructionHandle,
                             InstructionListBuilder il) {
        // Operand types come from the tracker rather than from the cached boolean result, because
        // each strategy below depends on the type of each side.
        Type t1 = codeGenerationTracker.resolveType(m_operand1);
        Type t2 = codeGenerationTracker.resolveType(m_operand2);
        
        // With either type unknown no strategy can be chosen, so generation stops with an
        // unchecked exception.
        if (null == t1 || null == t2) {
            throw new RuntimeException();
        }
                    
        // Operator codes for BasisLibrary.compare (flipped when the operands are swapped)
        // and for the numerical type's own comparison operation.
        int flippedOp;
        int defaultOp;
        int simpleOp;
        String operationText;
        
        // defaultOp goes to BasisLibrary.compare when a cursor is the left operand or both are
        // cursors. flippedOp is used when the cursor is on the right, and it always equals the
        // defaultOp of the mirrored relation: for 15 ("<"), flippedOp is 2, which is the defaultOp
        // of 17 (">"). simpleOp picks the numeric type's own comparison operation.
        switch (m_operation){
        case 15:
            operationText = "<";
            flippedOp = 2;
            defaultOp = 3;
            simpleOp = 7;
            break;
        case 16:
            operationText = "<=";
            flippedOp = 4;
            defaultOp = 5;
            simpleOp = 8;
            break;
        case 17:
            operationText = ">";
            flippedOp = 3;
            defaultOp = 2;
            simpleOp = 5;
            break;
        case 18:
            operationText = ">=";
            flippedOp = 5;
            defaultOp = 4;
            simpleOp = 6;
            break;
        default:
            throw new StaticError("ERR_SYSTEM", "ComparisonInstruction has bad operation: (" + m_operation + ")");
        }
        

        //LHS is cursor or RHS can be cursor
        if (t1.equals(CursorType.s_cursorType) && t2.equals(CharType.s_charType.getStreamType())) {
            // Cursor on the left against a character stream: the cursor is pushed first, then the
            // stream converted to a Java String, then the operator code. The stack order must
            // match the compare(cursor, String, int) signature given to the static call, which
            // returns a JVM boolean.
            CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, codeGenerationTracker, il);
            CharStreamToJavaStringInstruction.generateJavaString(codeGen, codeGenerationTracker, m_operand2, il);
            il.appendConstant(defaultOp);
            il.appendInvokeStatic(com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName(),
            						  "compare", org.apache.bcel.generic.Type.BOOLEAN, new org.apache.bcel.generic.Type[] { com.ibm.xtq.xslt.xylem.types.CursorType.s_bcelType, org.apache.bcel.generic.Type.STRING, org.apache.bcel.generic.Type.INT });

            
        } else if (t2.equals(CursorType.s_cursorType) && t1.equals(CharType.s_charType.getStreamType())) {
            // The cursor is still pushed first because compare takes it as its first argument.
            // flippedOp makes up for the swapped order, so string < cursor is evaluated as cursor
            // > string.
            CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, codeGenerationTracker, il);
            CharStreamToJavaStringInstruction.generateJavaString(codeGen, codeGenerationTracker, m_operand1, il);
            il.appendConstant(flippedOp);
            il.appendInvokeStatic(com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName(), "compare", 
            						  org.apache.bcel.generic.Type.BOOLEAN, new org.apache.bcel.generic.Type[] { com.ibm.xtq.xslt.xylem.types.CursorType.s_bcelType, org.apache.bcel.generic.Type.STRING, org.apache.bcel.generic.Type.INT });

        } else if (t1.equals(CursorType.s_cursorType) && t2 instanceof INumericalType) {
            // A numeric operand of any INumericalType is widened to double, so a single
            // compare(cursor, double, int) call covers int and double operands alike.
            CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, codeGenerationTracker, il);
            CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker, il);
            il.appendConstant(defaultOp);
            il.appendInvokeStatic(com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName(), "compare", org.apache.bcel.generic.Type.BOOLEAN,
            						  new org.apache.bcel.generic.Type[] { com.ibm.xtq.xslt.xylem.types.CursorType.s_bcelType,
										org.apache.bcel.generic.Type.DOUBLE, org.apache.bcel.generic.Type.INT });
                                          
        } else if (t2.equals(CursorType.s_cursorType) && t1 instanceof INumericalType) {
            // Mirror of the previous case: the cursor goes first, the numeric left operand follows
            // as a double, and flippedOp reverses the relation.
            CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, codeGenerationTracker, il);
            CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker, il);
            il.appendConstant(flippedOp);
            il.appendInvokeStatic(com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName(), "compare",
            						  org.apache.bcel.generic.Type.BOOLEAN,
            						  new org.apache.bcel.generic.Type[] {  com.ibm.xtq.xslt.xylem.types.CursorType.s_bcelType,
             										org.apache.bcel.generic.Type.DOUBLE, org.apache.bcel.generic.Type.INT });
            						  
        }  else if (t2.equals(CursorType.s_cursorType) && t1.equals(CursorType.s_cursorType)) {
            // Two cursors keep their source order, so the unflipped code is used.
            CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, codeGenerationTracker, il);
            CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, codeGenerationTracker, il);
            il.appendConstant(defaultOp);
            il.appendInvokeStatic(com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName(), "compare", org.apache.bcel.generic.Type.BOOLEAN, 
            						  new org.apache.bcel.generic.Type[] { com.ibm.xtq.xslt.xylem.types.CursorType.s_bcelType,
            										com.ibm.xtq.xslt.xylem.types.CursorType.s_bcelType, org.apache.bcel.generic.Type.INT });
            						  

        } else if (!((t1 instanceof INumericalType) || (t2 instanceof INumericalType))) {
            // This branch is reached only when neither operand is numeric and no cursor case
            // matched. Two character streams are coerced to double and compared with the double
            // type's operation, so they are ordered as numbers, not as text.
            if (t1.equals(CharType.s_charType.getStreamType()) && t2.equals(CharType.s_charType.getStreamType())) {
                CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker, il);
                CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker, il);
                DoubleType.s_doubleType.generateCodeForOperation(il, simpleOp);
            } else if (t1.equals(BooleanType.s_booleanType) || t2.equals(BooleanType.s_booleanType)) {
                // One side is boolean here, so equal types means both are boolean; these are
                // coerced to int and compared with the int operation. A boolean against another
                // non-numeric type coerces both to boolean, and the int operation still applies
                // because JVM booleans are ints on the stack.
                if (t1.equals(t2)) {
                    // Default is integer.
                    CoerceInstruction.generateCoersion(codeGen, m_operand1, IntType.s_intType, codeGenerationTracker, il);
                    CoerceInstruction.generateCoersion(codeGen, m_operand2, IntType.s_intType, codeGenerationTracker, il);
                    IntType.s_intType.generateCodeForOperation(il, simpleOp);
                } else {
                    // Coerce both to boolean.
                    CoerceInstruction.generateCoersion(codeGen, m_operand1, BooleanType.s_booleanType, codeGenerationTracker, il);
                    CoerceInstruction.generateCoersion(codeGen, m_operand2, BooleanType.s_booleanType, codeGenerationTracker, il);
                    // Default is integer.
                    IntType.s_intType.generateCodeForOperation(il, simpleOp);
                }
            } else {
                // Default is double.
                CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker, il);
                CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker, il);
                DoubleType.s_doubleType.generateCodeForOperation(il, simpleOp);
            }
            
        } else {
            // At least one operand is numeric, so equal types means both are the same numeric
            // type. That makes the cast safe, and they are compared in their native form without
            // conversion. Mixed types, such as int against double or against a character stream,
            // are both coerced to double first.
            if (t1.equals(t2)) {
                INumericalType numericType = (INumericalType) t1;
                codeGenerationTracker.generateConventionally(m_operand1, codeGen, null, il);
                codeGenerationTracker.generateConventionally(m_operand2, codeGen, null, il);
                numericType.generateCodeForOperation(il, simpleOp);
            } else {
                // Coerce both to double.
                CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker, il);
                CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker, il);
                // Default is double.
                DoubleType.s_doubleType.generateCodeForOperation(il, simpleOp);
            }
        }
    }
    
    /**
     * Generate code into an FcgInstructionList.
     * @param codeGen The interface to byte code generation.
     * @param codeGenerationTracker The code generation tracker used to help us.
     * @param functionName The function to which this instruction is being added.
     * @param generateConventional Whether we want to generate code in a conventional way or
     * not.
     * @param il Where to generate the code.
     * @return The result type.
     */
    public FcgType generateCode(FcgCodeGen codeGen,
								CodeGenerationTracker codeGenerationTracker,
								String functionName,
								boolean generateConventional,
								FcgInstructionList il) {

        // Operand types are resolved the same way as in the BCEL generator, and a null type again
        // aborts with an unchecked exception.
        Type t1 = codeGenerationTracker.resolveType(m_operand1);
        Type t2 = codeGenerationTracker.resolveType(m_operand2);
        
        if (null == t1 || null == t2) {
            throw new RuntimeException();
        }
                    
        // Operator codes for BasisLibrary.compare (flipped when the operands are swapped).
        int flippedOp;
        int defaultOp;
        FcgOperation simpleOp;
        
        // flippedOp and defaultOp use the same codes as the BCEL generator. simpleOp here is the
        // Fcg comparison operation for the relation, applied to whichever type both operands end
        // up as.
        switch (m_operation) {
        case 15:
            flippedOp = 2;
            defaultOp = 3;
            simpleOp = FcgInstructionList.OP_COMPARE_LT;
            break;
        case 16:
            flippedOp = 4;
            defaultOp = 5;
            simpleOp = FcgInstructionList.OP_COMPARE_LTE;
            break;
        case 17:
            flippedOp = 3;
            defaultOp = 2;
            simpleOp = FcgInstructionList.OP_COMPARE_GT;
            break;
        case 18:
            flippedOp = 5;
            defaultOp = 4;
            simpleOp = FcgInstructionList.OP_COMPARE_GTE;
            break;
        default:
            throw new StaticError("ERR_SYSTEM", "ComparisonInstruction has bad operation: (" + m_operation + ")");
        }

        //LHS is cursor or RHS can be cursor
        if (t1.equals(CursorType.s_cursorType) && t2.equals(CharType.s_charType.getStreamType())) {
            // Same cursor-against-string strategy as the BCEL path. The operator code is loaded as
            // a literal, and the class method call is told it takes 3 arguments already on the
            // list: cursor, string and code.
            CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, codeGenerationTracker, il);

            CharStreamToJavaStringInstruction.generateJavaString(codeGen, codeGenerationTracker, m_operand2, null, il);
            il.loadLiteral(defaultOp);
            il.invokeClassMethod(FcgType.BASIS_LIBRARY, "compare", FcgType.BOOLEAN, 3);

            
        } else if (t2.equals(CursorType.s_cursorType) && t1.equals(CharType.s_charType.getStreamType())) {
            // The cursor is still emitted first, and flippedOp compensates for the string having
            // been the left operand.
            CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, codeGenerationTracker, il);

            CharStreamToJavaStringInstruction.generateJavaString(codeGen, codeGenerationTracker, m_operand1, null, il);
            il.loadLiteral(flippedOp);
            il.invokeClassMethod(FcgType.BASIS_LIBRARY, "compare", FcgType.BOOLEAN, 3);

        } else if (t1.equals(CursorType.s_cursorType) && t2 instanceof INumericalType) {
            CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, codeGenerationTracker, il);

            // The numeric right operand is coerced to double before the code literal, giving the
            // (cursor, double, int) argument order.
            CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker, il);
            il.loadLiteral(defaultOp);
            il.invokeClassMethod(FcgType.BASIS_LIBRARY, "compare", FcgType.BOOLEAN, 3);
                                 
        } else if (t2.equals(CursorType.s_cursorType) && t1 instanceof INumericalType) {
            CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, codeGenerationTracker, il);

            // Numeric left operand behind a right-hand cursor: the cursor leads, the double
            // follows, and the flipped code reverses the relation.
            CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker, il);
            il.loadLiteral(flippedOp);
            il.invokeClassMethod(FcgType.BASIS_LIBRARY, "compare", FcgType.BOOLEAN, 3);
            						  
        } else if (t2.equals(CursorType.s_cursorType) && t1.equals(CursorType.s_cursorType)) {
            // Both cursors in source order with the unflipped code.
            CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, codeGenerationTracker, il);
            CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, codeGenerationTracker, il);

            il.loadLiteral(defaultOp);
            il.invokeClassMethod(FcgType.BASIS_LIBRARY, "compare", FcgType.BOOLEAN, 3);

        } else if (!((t1 instanceof INumericalType) || (t2 instanceof INumericalType))) {
            if (t1.equals(CharType.s_charType.getStreamType()) && t2.equals(CharType.s_charType.getStreamType())) {
                CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker, il);
                CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker, il);
                // Unlike the BCEL path, no type-specific operation is chosen here;
                // binaryOperationExpr applies the one Fcg relation to the doubles now on the list.
                il.binaryOperationExpr(simpleOp);
            } else if (t1.equals(BooleanType.s_booleanType) || t2.equals(BooleanType.s_booleanType)) {
                if (t1.equals(t2)) {
                    // Default is integer.
                    CoerceInstruction.generateCoersion(codeGen, m_operand1, IntType.s_intType, codeGenerationTracker, il);
                    CoerceInstruction.generateCoersion(codeGen, m_operand2, IntType.s_intType, codeGenerationTracker, il);
                    // Both operands are boolean, coerced to int and compared as integers, as in
                    // the BCEL path.
                    il.binaryOperationExpr(simpleOp);
                } else {
                    // Coerce both to boolean.
                    CoerceInstruction.generateCoersion(codeGen, m_operand1, BooleanType.s_booleanType, codeGenerationTracker, il);
                    CoerceInstruction.generateCoersion(codeGen, m_operand2, BooleanType.s_booleanType, codeGenerationTracker, il);
                    // Mixed boolean case: both sides are coerced to boolean before the shared
                    // relation is applied.
                    il.binaryOperationExpr(simpleOp);
                }
            } else {
                // Default is double.
                CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker, il);
                CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker, il);
                il.binaryOperationExpr(simpleOp);
            }            
        } else {
            if (t1.equals(t2)) {
                // Both operands have the same numeric type and are emitted in their native form
                // without coercion.
                codeGenerationTracker.generateConventionally(m_operand1, codeGen, il);
                codeGenerationTracker.generateConventionally(m_operand2, codeGen, il);
                il.binaryOperationExpr(simpleOp);
            } else {
                // Coerce both to double.
                CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker, il);
                // Mixed types are coerced to double on both sides so the single relation sees
                // matching operands.
                CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker, il);
                // Default is double.
                il.binaryOperationExpr(simpleOp);
            }
        }

        // Reports to the caller that the value left by this code is a boolean.
        return FcgType.BOOLEAN;
    }
        
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGen,
                                              CodeGenerationTracker codeGenerationTracker,
                                              String functionName,
                                              boolean generateConventional) {
        // The type environment is only needed to look up this instruction's fixed boolean result
        // type for each assignment.
        TypeEnvironment te = codeGenerationTracker.m_typeEnvironment;
        // One result variable is allocated up front. Each branch below assigns it exactly once,
        // and its name is what this method returns.
        String resultName = codeGen.generateNewLocalVariableName(functionName);
        
        Type t1 = codeGenerationTracker.resolveType(m_operand1);
        Type t2 = codeGenerationTracker.resolveType(m_operand2);
        
        if (null == t1 || null == t2) {
            throw new RuntimeException();
        }
                    
        // Operator codes for BasisLibrary.compare (flipped when the operands are swapped).
        int flippedOp;
        int defaultOp;
        String simpleOp;
        
        // simpleOp here is Java operator text placed between the two operand expressions in the
        // generated source.
        switch (m_operation) {
        case 15:
            simpleOp = "<";
            flippedOp = 2;
            defaultOp = 3;
            break;
        case 16:
            simpleOp = "<=";
            flippedOp = 4;
            defaultOp = 5;
            break;
        case 17:
            simpleOp = ">";
            flippedOp = 3;
            defaultOp = 2;
            break;
        case 18:
            simpleOp = ">=";
            flippedOp = 5;
            defaultOp = 4;
            break;
        default:
            throw new StaticError("ERR_SYSTEM", "ComparisonInstruction has bad operation: (" + m_operation + ")");
        }
        

        //LHS is cursor or RHS can be cursor
        if (t1.equals(CursorType.s_cursorType) && t2.equals(CharType.s_charType.getStreamType())) {
            // The cursor is taken through a start/end one-time-use pair around the assignment. The
            // end call comes after the compare expression is emitted because that expression
            // refers to the cursor variable. For 15 the text reads BasisLibrary's compare(cursor,
            // string, 3).
            String t1Name = CursorType.generateStartOneTimeUse(m_operand1, codeGen, codeGenerationTracker);
            String t2Name = CharStreamToJavaStringInstruction.generateJavaString(codeGen, codeGenerationTracker, m_operand2, null);
            codeGen.appendAssignment(resultName, getType(te, codeGenerationTracker.m_bindingEnvironment), com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName()+
            					                          ".compare(" + t1Name + ", " + t2Name + ", " + defaultOp + ")", codeGenerationTracker);
            CursorType.generateEndOneTimeUse(t1Name, m_operand1, codeGen, codeGenerationTracker);
            
        } else if (t2.equals(CursorType.s_cursorType) && t1.equals(CharType.s_charType.getStreamType())) {
        	// The string operand is generated before the cursor is started, keeping the two
        	// operands in source order. The call text still puts the cursor first and uses
        	// flippedOp.
        	String t1Name = CharStreamToJavaStringInstruction.generateJavaString(codeGen, codeGenerationTracker, m_operand1, null);
        	String t2Name = CursorType.generateStartOneTimeUse(m_operand2, codeGen, codeGenerationTracker);
            codeGen.appendAssignment(resultName, getType(te, codeGenerationTracker.m_bindingEnvironment), com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName()+
                        ".compare(" + t2Name + ", " + t1Name + ", " + flippedOp + ")", codeGenerationTracker);
            CursorType.generateEndOneTimeUse(t2Name, m_operand2, codeGen, codeGenerationTracker);
            
        } else if (t1.equals(CursorType.s_cursorType) && t2 instanceof INumericalType) {
        	String t1Name = CursorType.generateStartOneTimeUse(m_operand1, codeGen, codeGenerationTracker);
        	// The numeric operand is generated natively, and a (double) cast is written into the
        	// call text, so compare receives a double even for int operands.
        	String t2Name = codeGenerationTracker.generateConventionally(m_operand2, codeGen);
            codeGen.appendAssignment(resultName, getType(te, codeGenerationTracker.m_bindingEnvironment), com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName()+
                        ".compare(" + t1Name + ", (double) " + t2Name + ", " + defaultOp + ")", codeGenerationTracker);
            CursorType.generateEndOneTimeUse(t1Name, m_operand1, codeGen, codeGenerationTracker);
            
        } else if (t2.equals(CursorType.s_cursorType) && t1 instanceof INumericalType) {
        	// The numeric left operand is generated first; the call text swaps the order, casts it
        	// to double and uses flippedOp.
        	String t1Name = codeGenerationTracker.generateConventionally(m_operand1, codeGen);
        	String t2Name = CursorType.generateStartOneTimeUse(m_operand2, codeGen, codeGenerationTracker);
            codeGen.appendAssignment(resultName, getType(te, codeGenerationTracker.m_bindingEnvironment), com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName()+
                                 ".compare(" + t2Name + ", (double) " + t1Name + ", " + flippedOp + ")", codeGenerationTracker);
            CursorType.generateEndOneTimeUse(t2Name, m_operand2, codeGen, codeGenerationTracker);
            						  
        }  else if (t2.equals(CursorType.s_cursorType) && t1.equals(CursorType.s_cursorType)) {
            // With two cursors, both go through clone-if-needed instead of a one-time-use pair,
            // and no end call follows.
            String t1Name = CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, codeGenerationTracker);
            String t2Name = CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, codeGenerationTracker);
            codeGen.appendAssignment(resultName, getType(te, codeGenerationTracker.m_bindingEnvironment), com.ibm.xtq.xslt.runtime.BasisLibrary.class.getName()+
                        ".compare(" + t1Name + ", " + t2Name + ", " + defaultOp + ")", codeGenerationTracker);

        } else {
        	String t1Name;
        	String t2Name;
        	
        	// The last branch covers a cursor against an operand that is neither a character
        	// stream nor numeric, and the case of no cursor at all. A cursor is reduced to a
        	// double: 1 if it is non-empty, 0 if empty. An empty cursor compared with "<"
        	// therefore becomes 0 < the other operand coerced to double.
        	if (t1.equals(CursorType.s_cursorType)) {
        		// In this case, t2 cannot be a cursor (otherwise we wouldn't be here).
        		String cursorCode = codeGenerationTracker.generateConventionally(m_operand1, codeGen);
        		String boolName = codeGen.generateNewLocalVariableName();
        		codeGen.appendAssignment(boolName, BooleanType.s_booleanType, "!(" + cursorCode + ").isEmpty()", codeGenerationTracker);
        		String doubleName = codeGen.generateNewLocalVariableName();
        		codeGen.appendAssignment(doubleName, DoubleType.s_doubleType, boolName + " ? 1 : 0", codeGenerationTracker);
        		t1Name = doubleName;
        		
        		t2Name = CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker);
        	} else if (t2.equals(CursorType.s_cursorType)) {
        		// Same reduction for a cursor on the right: non-empty gives 1, empty gives 0, and
        		// the left operand is coerced to double.
        		String cursorCode = codeGenerationTracker.generateConventionally(m_operand2, codeGen);
        		String boolName = codeGen.generateNewLocalVariableName();
        		codeGen.appendAssignment(boolName, BooleanType.s_booleanType, "!(" + cursorCode + ").isEmpty()", codeGenerationTracker);
        		String doubleName = codeGen.generateNewLocalVariableName();
        		codeGen.appendAssignment(doubleName, DoubleType.s_doubleType, boolName + " ? 1 : 0", codeGenerationTracker);
        		t2Name = doubleName;

        		t1Name = CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker);
        	} else {
				// With no cursor, each non-numeric operand is coerced to double and each numeric
				// one is emitted natively. Java's binary numeric promotion then handles a mix such
				// as int against double in the emitted expression.
				if (!(t1 instanceof INumericalType)) {
					 t1Name = CoerceInstruction.generateCoersion(codeGen, m_operand1, DoubleType.s_doubleType, codeGenerationTracker);
				} else {
					t1Name = codeGenerationTracker.generateConventionally(m_operand1, codeGen);
				}
				
				if (!(t2 instanceof INumericalType)) {
					 t2Name = CoerceInstruction.generateCoersion(codeGen, m_operand2, DoubleType.s_doubleType, codeGenerationTracker);
				} else {
					t2Name = codeGenerationTracker.generateConventionally(m_operand2, codeGen);
				}
    		}        	
        	
			// Produces a plain Java comparison, such as result = a <= b, using the operator text
			// chosen in the switch.
			codeGen.appendAssignment(resultName, getType(te, codeGenerationTracker.m_bindingEnvironment), t1Name + " " + simpleOp
									 + " " + t2Name, codeGenerationTracker);
        }

        return resultName;
    }

    /**
     * Shows the raw operation code, for example "comparison 15" for "<".
     */
    public String innerToString() {
        return "comparison " + m_operation;
	}

	/**
	 * Interprets the comparison directly. A non-null debugger interceptor is notified on entry
	 * here and on exit through Debugger.leave at the end.
	 */
	public Object evaluate(Environment env, Function function, IDebuggerInterceptor debuggerInterceptor, boolean staticReference) {
		if (null != debuggerInterceptor)
			debuggerInterceptor.enter((Instruction) this, env, function);

		// Operator code for BasisLibrary.compare.
		int defaultOp;
		// Only the unflipped code is mapped here. When the cursor is on the right, the operator is
		// reversed at run time through Operators.getReverseOp instead of using a second table.
		switch (m_operation) {
		case 15:
			defaultOp = 3;
			break;
		case 16:
			defaultOp = 5;
			break;
		case 17:
			defaultOp = 2;
			break;
		case 18:
			defaultOp = 4;
			break;
		default:
			throw new java.lang.RuntimeException();
		}

		// Types come from the function's own evaluateType, not from a code generation tracker, and
		// a null type aborts evaluation.
		Type t1 = m_operand1.evaluateType(function);
		Type t2 = m_operand2.evaluateType(function);

		if (null == t1 || null == t2) {
			throw new java.lang.RuntimeException();
		}
		
		Object o1, o2;

		if (t1.equals(CursorType.s_cursorType) && t2.equals(CharType.s_charType.getStreamType())) {
			// The cursor is unwrapped from its CursorStream and the character stream is turned
			// into a String, so compare receives a cursor and a String.
			o1 = ((CursorStream) m_operand1.evaluate(env, function, debuggerInterceptor, false)).getCursor();
			o2 = ((IStream)m_operand2.evaluate(env, function, debuggerInterceptor, false)).toString();
		} else if (t2.equals(CursorType.s_cursorType) && t1.equals(CharType.s_charType.getStreamType())) {
			// The operands stay in source order here, unlike the generated code, so the operator
			// itself is reversed instead of the arguments.
			o1 = ((IStream)m_operand1.evaluate(env, function, debuggerInterceptor, false)).toString();
			o2 = ((CursorStream) m_operand2.evaluate(env, function, debuggerInterceptor, false)).getCursor();
			defaultOp = Operators.getReverseOp(defaultOp);	// The cursor is on the right, so reverse the operator.
		} else if (t1.equals(CursorType.s_cursorType) && t2 instanceof INumericalType) {
			o1 = ((CursorStream) m_operand1.evaluate(env, function, debuggerInterceptor, false)).getCursor();
			// The numeric operand is coerced to double, using the binding environment evaluated
			// for this function.
			o2 = CoerceInstruction.evaluateCoersion(env, m_operand2, DoubleType.s_doubleType, function, evaluateBindingEnvironment(function), debuggerInterceptor);
		} else if (t2.equals(CursorType.s_cursorType) && t1 instanceof INumericalType) {
			o1 = CoerceInstruction.evaluateCoersion(env, m_operand1, DoubleType.s_doubleType, function, evaluateBindingEnvironment(function), debuggerInterceptor);
			o2 = ((CursorStream) m_operand2.evaluate(env, function, debuggerInterceptor, false)).getCursor();
			defaultOp = Operators.getReverseOp(defaultOp);	// The cursor is on the right, so reverse the operator.
		} else if (t1.equals(CursorType.s_cursorType) && t2.equals(BooleanType.s_booleanType)) {
			// Cursor against boolean: the cursor is coerced to boolean and compared with the
			// boolean operand as evaluated. The order is unchanged, so no reversal is needed.
			o1 = CoerceInstruction.evaluateCoersion(env, m_operand1, BooleanType.s_booleanType, function, evaluateBindingEnvironment(function), debuggerInterceptor);
			o2 = m_operand2.evaluate(env, function, debuggerInterceptor, false);
		} else if (t2.equals(CursorType.s_cursorType) && t1.equals(BooleanType.s_booleanType)) {
			o1 = m_operand1.evaluate(env, function, debuggerInterceptor, false);
			o2 = CoerceInstruction.evaluateCoersion(env, m_operand2, BooleanType.s_booleanType, function, evaluateBindingEnvironment(function), debuggerInterceptor);
		} else if (t2.equals(CursorType.s_cursorType) && t1.equals(CursorType.s_cursorType)) {
			// Two cursors are both unwrapped to raw cursors in source order.
			o1 = ((CursorStream) m_operand1.evaluate(env, function, debuggerInterceptor, false)).getCursor();
			o2 = ((CursorStream) m_operand2.evaluate(env, function, debuggerInterceptor, false)).getCursor();
		} else {
			// Fallback: each non-numeric operand is coerced to double and each numeric one is
			// evaluated as is, and BasisLibrary.compare receives whatever objects result.
			if (!(t1 instanceof INumericalType)) {
				 o1 = CoerceInstruction.evaluateCoersion(env, m_operand1, DoubleType.s_doubleType, function, evaluateBindingEnvironment(function), debuggerInterceptor);
			} else {
				o1 = m_operand1.evaluate(env, function, debuggerInterceptor, false);
			}
			
			if (!(t2 instanceof INumericalType)) {
				 o2 = CoerceInstruction.evaluateCoersion(env, m_operand2, DoubleType.s_doubleType, function, evaluateBindingEnvironment(function), debuggerInterceptor);
			} else {
				o2 = m_operand2.evaluate(env, function, debuggerInterceptor, false);
			}
		} 
		
		// compare's boolean is boxed as Boolean.TRUE or Boolean.FALSE and passed through
		// Debugger.leave. evaluate returns whatever Debugger.leave returns.
		return Debugger.leave(debuggerInterceptor, this,  env, function, BasisLibrary.compare(o1, o2, defaultOp) ? Boolean.TRUE : Boolean.FALSE);
	}

/**
     * Compares the operation in addition to what the superclass compares.
     * @param obj What we check against.
     * @return True if we are the same; false otherwise.
     */
    public boolean equals(Object obj) {
	// The superclass comparison runs first, and obj is cast only if it passes.
	if (!super.equals(obj)) {
	    return false;
	}
	ComparisonInstruction castedObj = (ComparisonInstruction) obj;
	// Instructions with identical operands but different relations, such as 15 and 17, compare
	// unequal here.
	if (!(m_operation == castedObj.m_operation)) {
	    return false;
	}
	return true;
    }

	/**
	 * Clone with the passed instructions as operands.
	 * @return A clone of ourselves after having used the passed instructions.
	 */	
	public Instruction cloneWithoutTypeInformation(Instruction o1, Instruction o2){
		// Unlike the no-argument clone, the given operands are used as passed with no further
		// cloning; only the operation code is copied.
		return new ComparisonInstruction(m_operation, o1, o2);
	}
}
