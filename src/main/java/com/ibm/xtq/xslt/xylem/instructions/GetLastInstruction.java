/*
 * Defines a unary primitive instruction that takes a cursor and yields the int that the cursor's
 * getLength method returns. typeCheck unifies the operand with the cursor type and caches the int
 * type, and getType returns that same type without consulting the environments. The data-flow
 * generator places the call between the cursor type's one-time-use start and end helpers. The BCEL
 * generator gets the cursor through the clone-if-needed helper, while the Fcg generator and the
 * interpreter use the operand's cursor directly.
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;

import java.util.LinkedList;

public class GetLastInstruction extends UnaryPrimopInstruction {
    public GetLastInstruction(Instruction operand) {
        super(operand);
    }

    public GetLastInstruction() {
        this(new IdentifierInstruction("__context__"));
    }

    public Instruction cloneWithoutTypeInformation() {
        return new GetLastInstruction(m_operand.cloneWithoutTypeInformation());
    }

    /**
     * The int result type is fixed, so neither environment is consulted.
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return IntType.s_intType;
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList typeCheckStack) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);

        // The operand must unify with the cursor type even though only its length is read.
        typeEnvironment.unify(m_operand.typeCheck(typeEnvironment, bindingEnvironment, typeCheckStack), 
                              CursorType.s_cursorType,
                              this);

        return setCachedType(IntType.s_intType);
    }
    
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, 
                                              CodeGenerationTracker tracker, 
                                              String suggestedNamePrefix, 
                                              boolean forceCopy) {

        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        
        String ret = helper.generateNewLocalVariableName(suggestedNamePrefix);
        
        // stmtStart is the expression that reaches the operand's cursor for this single use and
        // acts as the receiver of getLength, so with stmtStart equal to "c" the assigned
        // expression is c.getLength().
        String stmtStart = CursorType.generateStartOneTimeUse(m_operand, helper, tracker);
        
        helper.appendAssignment(ret,
                                this.getType(typeEnvironment, tracker.m_bindingEnvironment),
                                stmtStart + ".getLength()",
                                tracker);
        
        // The end helper must come after the assignment, so the length is read before anything the
        // helper emits to close the one-time use of the operand.
        CursorType.generateEndOneTimeUse(stmtStart, m_operand, helper, tracker);
                                          
        return ret;
    }
    
    public void generateCode(BCELCodeGenerationHelper codeGenHelper, 
                             CodeGenerationTracker tracker, 
                             String suggestedNamePrefix, 
                             InstructionHandle insertionPoint, 
                             InstructionListBuilder instructionListBuilder) {

        // The receiver cursor comes from this helper rather than from plain conventional
        // generation; getLength then consumes it from the stack and leaves a single int.
        CursorType.generateWithCloneIfNeeded(m_operand, codeGenHelper, tracker, instructionListBuilder);

        instructionListBuilder.appendInvokeInterface(CursorType.s_className, "getLength", BasicType.INT);
    }    

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String suggestedNamePrefix, boolean forceCopy, FcgInstructionList instructionList) {
        // Here the operand is generated conventionally, with no one-time-use or clone handling
        // around it.
        tracker.generateConventionally(m_operand, codeGen, instructionList);
        
        FcgBasicType retType = FcgType.INT;
        
        instructionList.invokeInterfaceMethod(codeGen.getInterfaceType(CursorType.s_className),
                                              "getLength",
                                              retType,
                                              0);
        
        return retType;
    }            
    
    public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor interceptor, boolean isTailCall) {
        if (null != interceptor) {
            interceptor.enter(this, environment, currentFunction);
        }
        
        // The operand runs with isTailCall false because its cursor is still queried afterwards.
        XDMCursor inputCursor = ((CursorStream) m_operand.evaluate(environment, currentFunction, interceptor, false)).getCursor();

        // The primitive length is boxed as an Integer, the interpreter's value for the int result
        // type.
        return Debugger.leave(interceptor, 
                              this, 
                              environment, 
                              currentFunction, 
                              new Integer(inputCursor.getLength()));
    }

    public String innerToString() {
        return "get-last";
    }

    /**
     * Adopts the given operand without cloning it a second time.
     */
    public Instruction cloneWithoutTypeInformation(Instruction cloneOperand) {
        return new GetLastInstruction(cloneOperand);
    }    
}
