/*
 * Defines a unary primitive instruction that takes a cursor and yields the cursor for the root of
 * that cursor's document, so its input and output have the same cursor type. When no operand is
 * given, the operand is the identifier "__context__". The interpreter path in evaluate and the
 * three code generators (data-flow source text, Fcg and BCEL) each first produce the operand's
 * cursor and then call getDocumentRoot on it. The result type never varies, so it is cached at
 * construction and getType ignores both environments.
 */
package com.ibm.xtq.xslt.xylem.instructions;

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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

public class GetDocumentRootInstruction extends UnaryPrimopInstruction {
    public GetDocumentRootInstruction(Instruction operand) {
        super(operand);

        //cache the resulting type of this instruction
        setCachedType(CursorType.s_cursorType);
    }

    public GetDocumentRootInstruction() {
        // The no-argument form reads its input from the identifier "__context__" rather than from
        // an explicit operand expression.
        this(new IdentifierInstruction("__context__"));
    }

    /**
     * The result type does not depend on the operand or on either environment, so both arguments
     * go unused.
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return CursorType.s_cursorType;
    }

    /**
     * The operand is cloned recursively as well, so the copy carries no type information; the
     * overload near the end instead adopts an operand that has already been cloned.
     */
    public Instruction cloneWithoutTypeInformation() {
        return new GetDocumentRootInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, 
                                              CodeGenerationTracker tracker, 
                                              String suggestedNamePrefix, 
                                              boolean forceCopy) {
        
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        
        String ret = helper.generateNewLocalVariableName(suggestedNamePrefix);
        
        // v names the operand's value, and the assignment is appended after the operand's own
        // statements so it can refer to v; with v equal to "cur" the emitted right-hand side is
        // cur.getDocumentRoot().
        String v = tracker.generateConventionally(m_operand, helper);
        
        helper.appendAssignment(ret,
                                getType(typeEnvironment, tracker.m_bindingEnvironment),
                                v + ".getDocumentRoot()",
                                tracker);
        
        return ret;
    }

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String suggestedNamePrefix, boolean forceCopy, FcgInstructionList instructionList) {
        
        // The operand's code leaves its cursor as the receiver of the interface call below, which
        // takes zero further arguments and returns an XDM cursor.
        tracker.generateConventionally(m_operand, codeGen, instructionList);
        
        FcgInterfaceType retType = FcgType.XDMCURSOR;
        
        instructionList.invokeInterfaceMethod(codeGen.getInterfaceType(CursorType.s_className),
                                              "getDocumentRoot",
                                              retType,
                                              0);
        
        return retType;
    }    
    
    public void generateCode(BCELCodeGenerationHelper codeGenHelper, 
                             CodeGenerationTracker tracker, 
                             String suggestedNamePrefix, 
                             InstructionHandle insertionPoint, 
                             InstructionListBuilder instructionListBuilder) {

        // The operand's cursor is pushed onto the stack and consumed by invokeinterface as its
        // receiver, which leaves only the root cursor behind.
        tracker.generateConventionally(m_operand, codeGenHelper, null, instructionListBuilder);
        instructionListBuilder.appendInvokeInterface(CursorType.s_className, "getDocumentRoot", CursorType.s_bcelType);
    }

    public String innerToString() {
        return "get-document-root";
    }

    public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor interceptor, boolean isTailCall) {
        if (null != interceptor) {
            interceptor.enter(this, environment, currentFunction);
        }
        
        // The operand is evaluated with isTailCall false because its result is still needed here;
        // the cast expects the CursorStream that matches the cursor type the type check unifies
        // the operand with.
        XDMCursor c = ((CursorStream) m_operand.evaluate(environment, currentFunction, interceptor, false)).getCursor();
        
        // The root cursor is wrapped in a fresh CursorStream and passed through Debugger.leave,
        // which receives the interceptor even when it is null.
        return Debugger.leave(interceptor, 
                              this, 
                              environment, 
                              currentFunction, 
                              new CursorStream(c.getDocumentRoot()));
    }

    public Instruction cloneWithoutTypeInformation(Instruction cloneOperand) {
        return new GetDocumentRootInstruction(cloneOperand);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList typeCheckStack) throws TypeCheckException {
        // The default checks run before the operand's type is unified with the cursor type, so an
        // operand of any other type cannot pass this check.
        doDefaultTypeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);
        
        typeEnvironment.unify(m_operand.typeCheck(typeEnvironment, bindingEnvironment, typeCheckStack), 
                              CursorType.s_cursorType,
                              this);        
        
        // Unlike the sibling instructions, this method does not call setCachedType, because the
        // constructor has already cached the type.
        return CursorType.s_cursorType; 
    }
}
