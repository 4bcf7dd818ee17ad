/*
 * Computes the schema type namespace of the node at a cursor as a character stream, giving an
 * empty stream when the cursor is empty. typeCheck ties the operand to the cursor type and fixes
 * the result to a char stream, and getType reports that same type without any checks. The same
 * empty-or-namespace choice is produced four ways: evaluate runs it in the interpreter,
 * generateCodeBasedOnDataFlow emits it as Java source text, and the two generateCode methods emit
 * it as FCG and BCEL bytecode. The RuntimeLibrary class is resolved by name only when source
 * generation first needs it, and is then cached in a static field.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

/**
 * Instruction representing the function that returns the schema type namespace
 * of a node.
 * <br><br>
 * Invalid inputs : Returns an empty string
 */
public class GetSchemaTypeNamespaceInstruction extends UnaryPrimopInstruction {

    public GetSchemaTypeNamespaceInstruction(Instruction operand) {
        super(operand);
    }

    public GetSchemaTypeNamespaceInstruction() {
        // With no operand given, the instruction reads the identifier "__context__", so it applies
        // to the current context cursor.
        this(new IdentifierInstruction("__context__"));
    }

    /**
     * Clone this instruction without any type information.
     * @return  a copy of this instruction where it or any of its sub-instructions
     *          hasn't been type checked before
     */
    public Instruction cloneWithoutTypeInformation() {
        // The operand is cloned too, so the copy carries no type information from this instance or
        // its operand.
        return new GetSchemaTypeNamespaceInstruction( m_operand.cloneWithoutTypeInformation() );
    }
    
    
    /**
     * @see com.ibm.xylem.Instruction#typeCheck(com.ibm.xylem.TypeEnvironment, BindingEnvironment, LinkedList)
     */
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList visitedFlowNode) throws TypeCheckException
    {
        // The default checks run before the operand's own check.
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, visitedFlowNode);

        Type type = m_operand.typeCheck(typeEnvironment, bindingEnvironment, visitedFlowNode);
        // Forcing the operand to the cursor type is what lets evaluate cast the operand's value to
        // CursorStream.
        typeEnvironment.unify(type, CursorType.s_cursorType, this);

        // The result type is cached here and never depends on the operand: it is always a char
        // stream.
        return setCachedType(CharType.s_charType.getStreamType());
    }

    
    /**
     * @see com.ibm.xylem.Instruction#getType(com.ibm.xylem.TypeEnvironment, BindingEnvironment)
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment me) {
        // Returns the same fixed type that typeCheck caches, without consulting either
        // environment.
        return CharType.s_charType.getStreamType();
    }


    /**
     * @see com.ibm.xylem.Instruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper, CodeGenerationTracker, String, boolean)
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dfcgHelper,
                                              CodeGenerationTracker tracker,
                                              String generatedVariableSuggestedName,
                                              boolean isExposed) {
        TypeEnvironment env = tracker.m_typeEnvironment;
        
        // A fresh local receives the result, and its name is what this method returns to the
        // caller.
        String destInstruction =
            dfcgHelper.generateNewLocalVariableName(generatedVariableSuggestedName);

        //CHECK : Do we need a seperate name for this
        String operandInstruction = tracker.generateConventionally(m_operand,dfcgHelper);

        // The operand text appears twice in the emitted ternary; with operand c and result r the
        // line reads r = c.isEmpty() ? com.ibm.xtq.xslt.runtime.RuntimeLibrary.s_emptyCharStream :
        // c.getSchemaTypeNamespace().toCharArray(), and the class is looked up only on the first
        // call.
        dfcgHelper.appendAssignment(destInstruction,
                                    getType(env, tracker.m_bindingEnvironment),
                                    operandInstruction + ".isEmpty() ? " +
                                    (runtimeLibraryClass == null
                                        ? (runtimeLibraryClass = classForName("com.ibm.xtq.xslt.runtime.RuntimeLibrary"))
                                        : runtimeLibraryClass).getName() + ".s_emptyCharStream : " +
                                    operandInstruction + ".getSchemaTypeNamespace().toCharArray()",
                                    tracker);
        return destInstruction;
        
    }


     /**
      * Builds an if/else that stores into one char-array local in both branches, then loads that
      * local, so exactly one char array is left for the consumer.
      */
     public FcgType generateCode(FcgCodeGen fcgCodeGen,
                                 CodeGenerationTracker tracker,
                                 String generatedVariableSuggestedName,
                                 boolean isExposed,
                                 FcgInstructionList fcgInstructionList) {
        String destInstructionName = fcgCodeGen.generateNewLocalVariableName(generatedVariableSuggestedName);
        
        // The result local is declared before any branch code so both branches can store into it.
        FcgVariable destinationLocalVar = fcgInstructionList.defineVar(null, FcgType.CHAR_ARRAY, destInstructionName, false);
        
        // This unnamed temporary holds the cursor so it can be loaded once for the test and again
        // in the else branch.
        String operand = fcgCodeGen.generateNewLocalVariableName();


        tracker.generateConventionally(m_operand,fcgCodeGen, fcgInstructionList);

        //create a var here so that we can get the cursor and perform
        //the operations
        //Previous  operands pushes itself on the stack and hence we need a
        //pop to store them in a variable.
        FcgVariable operandLocalVar = fcgInstructionList.defineVar(null, FcgType.XDMCURSOR, operand, true);
        
        //load the var on to stack
        fcgInstructionList.loadVar(operandLocalVar);
		//now invoke the method to check the condition
        fcgInstructionList.invokeInterfaceMethod(FcgType.XDMCURSOR, "isEmpty",
                                                 FcgType.BOOLEAN,
                                                 0);
        //begin the if block

		fcgInstructionList.beginIf();

		// Empty branch: uses the shared empty char array from RuntimeLibrary, the same value the
		// source-generation path uses.
		fcgInstructionList.loadClassField(FcgType.RUNTIME_LIBRARY,"s_emptyCharStream",
                                          FcgType.CHAR_ARRAY);


		// Storing in both branches leaves nothing extra on the stack when the branches join at
		// endIf.
		fcgInstructionList.storeVarStmt(destinationLocalVar);

		fcgInstructionList.beginElse();

		// The cursor is loaded again because the isEmpty call consumed the earlier copy.
		fcgInstructionList.loadVar(operandLocalVar);


		fcgInstructionList.invokeInterfaceMethod(FcgType.XDMCURSOR, "getSchemaTypeNamespace",
                                                 FcgType.STRING,
                                                 0);
		
		// Turns the String into a char array, matching toCharArray in the other paths.
		fcgInstructionList.convertExpr(FcgType.STRING,
                                       FcgType.CHAR_ARRAY);
		
		fcgInstructionList.storeVarStmt(destinationLocalVar);

		fcgInstructionList.endIf();
		// Pushing the result local is what hands the value to the enclosing code; the returned
		// type tells the caller what was pushed.
		fcgInstructionList.loadVar(destinationLocalVar);

		return FcgType.CHAR_ARRAY;
    }
    

    /**
     * @see com.ibm.xylem.Instruction#generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper, com.ibm.xylem.codegen.CodeGenerationTracker, java.lang.String, org.apache.bcel.generic.InstructionHandle, com.ibm.xylem.codegen.bcel.InstructionListBuilder)
     */
    public void generateCode(BCELCodeGenerationHelper envCgHelper,
                             CodeGenerationTracker              tracker,
                             String                    generatedVariableSuggestedName,
                             InstructionHandle         instructionHandle,
                             InstructionListBuilder             instructionListBuilder) {

        // The operand's code leaves the cursor on the operand stack.
        tracker.generateConventionally(m_operand,envCgHelper,null, instructionListBuilder);

        // The duplicate keeps a cursor under the isEmpty result, because the else branch needs it
        // for getSchemaTypeNamespace.
        instructionListBuilder.appendDUP();

        instructionListBuilder.appendInvokeInterface(CursorType.s_className ,
                                                     "isEmpty",
                                                     BasicType.BOOLEAN);
        // The builder branches on the boolean that isEmpty pushed.
        SwitchBuilder sb = new SwitchBuilder(instructionListBuilder,1);
		sb.startTestTrue();

        // In the true branch the spare cursor is not needed, so it is popped before the empty char
        // stream constant is pushed, leaving one char array in either branch.
        instructionListBuilder.appendPop();
        StreamInstruction.insertCharStreamConstant("",envCgHelper,instructionListBuilder);

        sb.endTest();

        sb.startElse();

		// In the false branch the namespace is read from the duplicated cursor, then converted to
		// a char array.
		instructionListBuilder.appendInvokeInterface(CursorType.s_className ,
                                                     "getSchemaTypeNamespace",
                                                     BasicType.STRING);
		instructionListBuilder.appendInvokeMethod("java.lang.String",  "toCharArray",
                                                  BCELCodeGenerationHelper.s_charArrayType );

		sb.endElse();

    }
    

    /** A helper method to print a string representation for this
     * node without enclosing parenthesis.
     * @return a String representation of the instruction<p>
     */
    public String innerToString() {
        // This name is also the form name that toString prints.
        return "get-schema-type-namespace";
    }
    
    /**
     * Wraps an operand the caller supplies, for example one it has already cloned.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new GetSchemaTypeNamespaceInstruction (operand);
    }

    /**
     * The operand must evaluate to a CursorStream, or the cast throws ClassCastException;
     * debugger.enter and Debugger.leave bracket the work, and leave returns the value passed to
     * it.
     */
    public Object evaluate(Environment env, Function function,
                           IDebuggerInterceptor debugger, boolean stackifyState) {

        if (null != debugger) {
			debugger.enter(this, env, function);
		}

        Object o = m_operand.evaluate(env, function,debugger, false);
        XDMCursor cursor = ((CursorStream)o).getCursor();

        if (cursor.isEmpty()) {
            // An empty cursor gives an empty StringStream, not null, so callers always get a
            // stream.
            return  (Debugger.leave(debugger, this, env, function, new StringStream("")));
        }


        return (Debugger.leave(debugger, this, env, function, new StringStream(cursor.getSchemaTypeNamespace())));
    }

	/**
	 * Prints the form name, then the operand or the token "null" if there is none, then the fixed
	 * token "__deprecated__dom__", all one level deeper than the form.
	 */
	public void toString(PrettyPrinter pp, int indent){
		pp.printFormOpen(innerToString(), indent);

		Instruction o = getChildInstruction(0);

		if(o != null){
			o.toString(pp, indent+1);
		}
		else{
			pp.printToken("null",indent+1);
		}

		pp.printToken("__deprecated__dom__", indent+1);

		pp.printFormClose(indent);
	}
    
    // Loaded on first use
    static Class runtimeLibraryClass;
      
    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, so callers need no try
     * block and a missing class fails as an Error.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
