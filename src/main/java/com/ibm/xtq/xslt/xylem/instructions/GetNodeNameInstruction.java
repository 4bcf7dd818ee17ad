/*
 * Defines a unary primitive instruction that takes a cursor and yields the name of its node as a
 * character stream, or an empty character stream when the cursor is empty. The type check requires
 * a cursor operand and caches the char-stream type, which getType also returns. Each of the four
 * paths tests isEmpty before calling getNodeNameX, so no name is read from an empty cursor.
 * evaluate wraps either an empty string or the name in a StringStream. The data-flow, Fcg and BCEL
 * generators emit the same branch, and each uses its own form of the empty stream.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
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

public class GetNodeNameInstruction extends UnaryPrimopInstruction {
    public GetNodeNameInstruction(Instruction operand) {
        super(operand);
    }

    public GetNodeNameInstruction() {
        this(new IdentifierInstruction("__context__"));
    }

    public Instruction cloneWithoutTypeInformation() {
        return new GetNodeNameInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList typeCheckStack) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);

        // The operand must unify with the cursor type; only after that is the char-stream result
        // type cached.
        typeEnvironment.unify(m_operand.typeCheck(typeEnvironment, bindingEnvironment, typeCheckStack), 
                              CursorType.s_cursorType,
                              this);

        return setCachedType(CharType.s_charType.getStreamType());
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return CharType.s_charType.getStreamType();
    }   
    
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, 
                                              CodeGenerationTracker tracker, 
                                              String suggestedNamePrefix, 
                                              boolean forceCopy) {

        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        
        String ret = helper.generateNewLocalVariableName(suggestedNamePrefix);
        
        String v = tracker.generateConventionally(m_operand, helper);
        
        // The operand variable is named twice, once for the isEmpty test and once as the receiver
        // of getNodeNameX; with v equal to "c" the right-hand side reads c.isEmpty() ?
        // com.ibm.xtq.xslt.runtime.RuntimeLibrary.s_emptyCharStream :
        // c.getNodeNameX().toCharArray().
        helper.appendAssignment(ret,
                                getType(typeEnvironment, tracker.m_bindingEnvironment),
                                v + ".isEmpty() ? " + 
                                RuntimeLibrary.class.getName() + ".s_emptyCharStream : " + 
                                v + ".getNodeNameX().toCharArray()",
                                tracker);
        
        return ret;
    }        
    
    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String suggestedNamePrefix, boolean forceCopy, FcgInstructionList instructionList) {

        // The result variable is declared before any operand code so that both branches of the if
        // below can store into it.
        String retVarName = codeGen.generateNewLocalVariableName(suggestedNamePrefix);
        FcgVariable retVar = instructionList.defineVar(null, FcgType.CHAR_ARRAY, retVarName, false);
        
        // A second fresh name holds the operand's cursor, which is needed twice: for the isEmpty
        // test and for the getNodeNameX call.
        String refVarName = codeGen.generateNewLocalVariableName(); 
        
        tracker.generateConventionally(m_operand, codeGen, instructionList);
        
        // This variable is defined right after the operand's code and is then loaded both for the
        // test and for the name call, so the operand itself is generated only once.
        FcgVariable refVar = instructionList.defineVar(null,
                                                       FcgType.XDMCURSOR,
                                                       refVarName,
                                                       true);
        
        instructionList.loadVar(refVar);
        
        instructionList.invokeInterfaceMethod(FcgType.XDMCURSOR,
                                              "isEmpty",
                                              FcgType.BOOLEAN,
                                              0);
        
        // The boolean left by isEmpty drives the branch, and the true side stores the runtime
        // library's shared empty char stream.
        instructionList.beginIf();
        
        instructionList.loadClassField(FcgType.RUNTIME_LIBRARY,
                                       "s_emptyCharStream",
                                       FcgType.CHAR_ARRAY);
        
        instructionList.storeVarStmt(retVar);
        
        instructionList.beginElse();
        
        // The else side reloads the cursor, asks for its name as a String and converts that string
        // to a char array before storing it.
        instructionList.loadVar(refVar);
        
        instructionList.invokeInterfaceMethod(FcgType.XDMCURSOR,
                                              "getNodeNameX",
                                              FcgType.STRING,
                                              0);
        
        instructionList.convertExpr(FcgType.STRING, 
                                    FcgType.CHAR_ARRAY);
        
        instructionList.storeVarStmt(retVar);
        
        instructionList.endIf();
        
        // After the branches join, retVar holds one of the two arrays and is loaded as this
        // instruction's value.
        instructionList.loadVar(retVar);
        
        return FcgType.CHAR_ARRAY;
    }            
         
    public void generateCode(BCELCodeGenerationHelper codeGenHelper, 
                             CodeGenerationTracker tracker, 
                             String suggestedNamePrefix, 
                             InstructionHandle insertionPoint, 
                             InstructionListBuilder instructionListBuilder) {

        // The operand leaves its cursor on the stack, and isEmpty consumes the copy made next,
        // leaving the original beneath the boolean.
        tracker.generateConventionally(m_operand, codeGenHelper, null, instructionListBuilder);
        
        // duplicate the operand on the stack so we can inspect this while evaluating the 
        // if expression and use the result if needed in the "false" clause of the if expression.
        instructionListBuilder.appendDUP();
        instructionListBuilder.appendInvokeInterface(CursorType.s_className, "isEmpty", BasicType.BOOLEAN);
        
        // The SwitchBuilder lays out the branch on the boolean from isEmpty, with the remaining
        // cursor still on the stack beneath it.
        SwitchBuilder sb = new SwitchBuilder(instructionListBuilder, 1);
        
        // start of true clause
        sb.startTestTrue();
        // The leftover cursor is popped in the true branch so that both branches end with exactly
        // one char array on the stack.
        instructionListBuilder.appendPop();
        
        // In this generator the empty stream is a constant built from the empty string rather than
        // the runtime library field the other generators use.
        StreamInstruction.insertCharStreamConstant("", codeGenHelper, instructionListBuilder);
                
        sb.endTest();
        sb.startElse();
                
        // In the else branch the leftover cursor is the receiver of getNodeNameX, and toCharArray
        // turns the returned String into the result array.
        instructionListBuilder.appendInvokeInterface(CursorType.s_className, "getNodeNameX", BasicType.STRING);
        instructionListBuilder.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType);                
        
        sb.endElse();
    }    

    public String innerToString() {
        return "get-node-name";
    }

    public Instruction cloneWithoutTypeInformation(Instruction cloneOperand) {
        return new GetNodeNameInstruction(cloneOperand);
    }
    
    public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor interceptor, boolean isTailCall) {
        if (null != interceptor) {
            interceptor.enter(this, environment, currentFunction);
        }
        
        // The operand runs with isTailCall false because its cursor is still inspected afterwards.
        XDMCursor c = ((CursorStream) m_operand.evaluate(environment, currentFunction, interceptor, false)).getCursor();
        
        // An empty cursor yields an empty StringStream, so getNodeNameX is called only on a cursor
        // that is not empty.
        if (c.isEmpty()) {
            return Debugger.leave(interceptor, 
                                  this, 
                                  environment, 
                                  currentFunction, 
                                  new StringStream(""));
        } else {
            return Debugger.leave(interceptor, 
                                  this, 
                                  environment, 
                                  currentFunction, 
                                  new StringStream(c.getNodeNameX()));
        }
    }   
}
