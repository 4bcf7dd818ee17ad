/*
 * Defines a unary primitive instruction that takes a cursor and yields the base URI of the
 * cursor's document as a character stream. The type check requires a cursor operand and caches the
 * char-stream type, and getType returns the same type. The interpreter and the data-flow generator
 * turn a null base URI into an empty stream. The Fcg and BCEL generators call getDocumentBaseURI
 * and convert the resulting string to a char array directly. As with the other cursor instructions
 * in this package, the operand defaults to the identifier "__context__".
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
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

public class GetDocumentURIInstruction extends UnaryPrimopInstruction {
    public GetDocumentURIInstruction(Instruction operand) {
        super(operand);
    }

    public GetDocumentURIInstruction() {
        this(new IdentifierInstruction("__context__"));
    }

    public Instruction cloneWithoutTypeInformation() {
        return new GetDocumentURIInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList typeCheckStack) throws TypeCheckException {
        // The default checks run first, then the operand must unify with the cursor type; the
        // char-stream result type is cached and returned only after both succeed.
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);

        typeEnvironment.unify(m_operand.typeCheck(typeEnvironment, bindingEnvironment, typeCheckStack), 
                              CursorType.s_cursorType,
                              this);

        return setCachedType(CharType.s_charType.getStreamType());
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        // Returns the same char-stream type that typeCheck caches, whatever the environments hold.
        return CharType.s_charType.getStreamType();
    }   
    
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, 
                                              CodeGenerationTracker tracker, 
                                              String suggestedNamePrefix, 
                                              boolean forceCopy) {

        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;

        String ret = helper.generateNewLocalVariableName(suggestedNamePrefix);

        String v = tracker.generateConventionally(m_operand, helper);
        
        // The operand variable appears twice, so getDocumentBaseURI is called once for the null
        // test and again for the conversion; with v equal to "c" the right-hand side reads
        // (c.getDocumentBaseURI() == null)? new char[0]:c.getDocumentBaseURI().toCharArray().
        helper.appendAssignment(ret,
                                getType(typeEnvironment, tracker.m_bindingEnvironment),
                                "(" + v + ".getDocumentBaseURI() == null)? " + 
                                      "new char[0]:" + 
                                      v + ".getDocumentBaseURI().toCharArray()", 
                                tracker);

        return ret;
    }
    
    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String suggestedNamePrefix, boolean forceCopy, FcgInstructionList instructionList) {
        
        // In this generator the operand is generated with an extra false argument, and its cursor
        // then becomes the receiver of getDocumentBaseURI, a zero-argument interface call that
        // returns a string.
        tracker.generateConventionally(m_operand, codeGen, false, instructionList);
        
        instructionList.invokeInterfaceMethod(codeGen.getInterfaceType(CursorType.s_className),
                                              "getDocumentBaseURI",
                                              FcgType.STRING,
                                              0);
        
        // The string on the stack is converted to a char array, which is how this generator
        // represents the instruction's char-stream result.
        instructionList.convertExpr(FcgType.STRING, 
                                    FcgType.CHAR_ARRAY);
        
        return FcgType.CHAR_ARRAY;
    }        

    public void generateCode(BCELCodeGenerationHelper codeGenHelper, 
                             CodeGenerationTracker tracker, 
                             String suggestedNamePrefix, 
                             InstructionHandle insertionPoint, 
                             InstructionListBuilder instructionListBuilder) {

        tracker.generateConventionally(m_operand, codeGenHelper, null, instructionListBuilder);
        // The cursor pushed by the operand is consumed as the receiver; the returned String then
        // becomes the receiver of toCharArray, which leaves one char array on the stack.
        instructionListBuilder.appendInvokeInterface(CursorType.s_className, "getDocumentBaseURI", BasicType.STRING);
        instructionListBuilder.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType);

    }

    public String innerToString() {
        return "get-document-uri";
    }

    public Instruction cloneWithoutTypeInformation(Instruction cloneOperand) {
        // Uses the supplied operand as is and does not clone it again.
        return new GetDocumentURIInstruction(cloneOperand);
    }

    public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor interceptor, boolean isTailCall) {
        if (null != interceptor) {
            interceptor.enter(this, environment, currentFunction);
        }
        
        // The operand runs with isTailCall false because its cursor is still used after it
        // returns.
        XDMCursor c = ((CursorStream) m_operand.evaluate(environment, currentFunction, interceptor, false)).getCursor();

        // A null base URI is accepted here, and below it becomes an empty StringStream rather than
        // being wrapped.
        String s = c.getDocumentBaseURI();
        
        return Debugger.leave(interceptor, 
                              this, 
                              environment, 
                              currentFunction, 
                              (s == null)? new StringStream(""):new StringStream(s));
    }
}
