/*
 * Tests whether the node at a cursor has no schema type object: false for an empty cursor, true
 * when the schema type object is null, and false otherwise. typeCheck ties the operand to the
 * cursor type and fixes the result to boolean. getType returns that same type directly. The test
 * is run by evaluate in the interpreter and written out as a Java source expression by
 * generateCodeBasedOnDataFlow, and both check emptiness before they read the schema type object.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.common.utils.Assert;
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
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;

import java.util.LinkedList;

/**
 * Instruction representing the function that accepts as input a Cursor and
 * Returns a false if the cursor is empty, otherwise true if the node has
 * no schema type object.
 */
public class GetSchemaUntypedTypeMatchesInstruction extends UnaryPrimopInstruction {

    /**
     * The operand must type-check as a cursor.
     */
    public GetSchemaUntypedTypeMatchesInstruction(Instruction operand) {
        super(operand);
    }

    public GetSchemaUntypedTypeMatchesInstruction() {
        // With no operand given, the instruction reads the identifier "__context__", so it tests
        // the current context cursor.
        this(new IdentifierInstruction("__context__"));
    }

    /**
     * Clone this instruction without any type information.
     * @return  a copy of this instruction where it or any of its sub-instructions
     *          hasn't been type checked before
     */
    public Instruction cloneWithoutTypeInformation() {
        // The operand is cloned as well, so no type information is carried into the copy.
        return new GetSchemaUntypedTypeMatchesInstruction
            ( m_operand.cloneWithoutTypeInformation());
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

        // The cached type is always boolean, whatever the operand is.
        return setCachedType(BooleanType.s_booleanType);
    }

    
    /**
     * @see com.ibm.xylem.Instruction#getType(com.ibm.xylem.TypeEnvironment, BindingEnvironment)
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment me) {
        		 
        // Returns the same type that typeCheck caches, without consulting either environment.
        return BooleanType.s_booleanType;
    }


    /**
     * @see com.ibm.xylem.Instruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper, CodeGenerationTracker, String, boolean)
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dfcgHelper,
                                              CodeGenerationTracker tracker,
                                              String generatedVariableSuggestedName,
                                              boolean isExposed) {
        TypeEnvironment env = tracker.m_typeEnvironment;
        
        // A fresh local receives the boolean; its name is returned so later code can refer to it.
        String destInstruction =
            dfcgHelper.generateNewLocalVariableName(generatedVariableSuggestedName);

        //CHECK : Do we need a seperate name for this
        String operandInstruction =
            tracker.generateConventionally(m_operand,dfcgHelper);
        
        // With operand c the emitted text is (c.isEmpty()) ? false : ((c.getSchemaTypeObject() ==
        // null)?true:false); the emptiness test comes first, so getSchemaTypeObject is only
        // reached on a non-empty cursor.
        dfcgHelper.appendAssignment(destInstruction,
                                    getType(env, tracker.m_bindingEnvironment),
                                    "(" + operandInstruction + ".isEmpty()" + ") ? false : " +
                                    "((" + operandInstruction+ ".getSchemaTypeObject() == null)?true:false)",
                                    tracker);
        
        return destInstruction;
    }
     
     
     public FcgType generateCode(FcgCodeGen fcgCodeGen,
                                 CodeGenerationTracker tracker,
                                 String generatedVariableSuggestedName,
                                 boolean isExposed,
                                 FcgInstructionList fcgInstructionList ) {
        
         Assert.assertNotImplemented();

         return  FcgType.BOOLEAN;
    }
    

    /**
     * @see com.ibm.xylem.Instruction#generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper, com.ibm.xylem.codegen.CodeGenerationTracker, java.lang.String, org.apache.bcel.generic.InstructionHandle, com.ibm.xylem.codegen.bcel.InstructionListBuilder)
     */
    public void generateCode(BCELCodeGenerationHelper envCgHelper,
                             CodeGenerationTracker              tracker,
                             String                    generatedVariableSuggestedName,
                             InstructionHandle         instructionHandle,
                             InstructionListBuilder             instructionListBuilder) {

        Assert.assertNotImplemented();
         
    }
    

    /** A helper method to print a string representation for this
     * node without enclosing parenthesis.
     * @return a String representation of the instruction<p>
     */
    public String innerToString() {
        // This name is also the form name that toString prints.
        return "get-schema-type-match-untyped";
    }
    
    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        // Wraps an operand the caller supplies, for example one it has already cloned.
        return new GetSchemaUntypedTypeMatchesInstruction (operand);
    }

    /**
     * Follows the same empty-then-null order as the generated source, so the interpreter and the
     * compiled code agree.
     */
    public Object evaluate(Environment env, Function function,
                           IDebuggerInterceptor debugger, boolean stackifyState) {
         
        if (null != debugger) {
			debugger.enter(this, env, function);
		}

        Object o = m_operand.evaluate(env, function,debugger, false);
        // The operand must evaluate to a CursorStream, or the cast throws ClassCastException.
        XDMCursor cursor = ((CursorStream)o).getCursor();

        Boolean ret=null;

        // An empty cursor is reported as false and is never asked for a schema type object.
        if (cursor.isEmpty()) {
            ret = java.lang.Boolean.FALSE;
        } else if (cursor.getSchemaTypeObject()==null){
            ret = java.lang.Boolean.TRUE;
        } else {
            ret = java.lang.Boolean.FALSE;
        }
        // Debugger.leave returns the value passed to it, so the boxed Boolean is the result.
        return (Debugger.leave(debugger, this, env, function, ret));
    }
    
	/**
	 * Prints the form name, then the operand or the token "null" if there is none, then the fixed
	 * token "__deprecated__dom__".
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
    
}
