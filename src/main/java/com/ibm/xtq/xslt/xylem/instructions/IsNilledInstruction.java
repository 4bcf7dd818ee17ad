/*
 * Builds the instruction node that tests the nilled property of the node at a cursor and yields a
 * boolean. The operand is unified with the cursor type, and the result type is always boolean. In
 * the interpreter, the data-flow generator and the Fcg generator, an empty cursor yields false
 * without calling isNilled. A non-empty cursor yields whatever isNilled returns. The BCEL
 * generator calls isNilled directly on the operand cursor.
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;

import java.util.LinkedList;

public class IsNilledInstruction extends UnaryPrimopInstruction {

    public IsNilledInstruction(Instruction oper) {
    	super(oper);
    }
    public IsNilledInstruction() {
    }

    public Instruction cloneWithoutTypeInformation() {
    	return new IsNilledInstruction(m_operand.cloneWithoutTypeInformation());
    }
    
	public com.ibm.xylem.Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList messages) throws TypeCheckException {
		doDefaultTypeCheck(typeEnvironment, bindingEnvironment, messages);
		
		Type newType = BooleanType.s_booleanType;
		Type operandType = m_operand.typeCheck(typeEnvironment, bindingEnvironment, messages);
		
		typeEnvironment.unify(operandType, CursorType.s_cursorType, this);		
	
		return setCachedType(newType);
	}
	
	public com.ibm.xylem.Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		return BooleanType.s_booleanType;
	}

    public String generateCodeBasedOnDataFlow( DataFlowCodeGenerationHelper generationHelper, CodeGenerationTracker tracker, String hint, boolean forceMaterialization ) {
      TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
      String t = generationHelper.generateNewLocalVariableName( hint );
      String ops = tracker.generateConventionally( m_operand, generationHelper );
      generationHelper.appendAssignment( t, getType(typeEnvironment,tracker.m_bindingEnvironment),
        "(" + ops + ".isEmpty()) ? false : " + ops + ".isNilled()", tracker );
      return t;
    }

	public FcgType generateCode(FcgCodeGen fcgCodeGenHelper, CodeGenerationTracker tracker, String hint, boolean startLabel, FcgInstructionList instrList ) {
		String temp = fcgCodeGenHelper.generateNewLocalVariableName();
		// The cursor is kept in v1 because it is loaded twice, once for isEmpty and again for
		// isNilled.
		FcgVariable v1 = instrList.defineVar(null,tracker.generateConventionally(m_operand, fcgCodeGenHelper, instrList),temp,true);
		temp = fcgCodeGenHelper.generateNewLocalVariableName();
		// v2 holds the result; each branch of the if stores into it before it is loaded as the
		// value of the expression.
		FcgVariable v2 = instrList.defineVar(null,FcgType.BOOLEAN,temp,false);
        instrList.loadVar(v1);
        instrList.invokeInterfaceMethod(FcgType.XDMCURSOR,"isEmpty",FcgType.BOOLEAN,0);
		// The if branch runs when isEmpty returned true and stores false; the else branch stores
		// the result of isNilled.
		instrList.beginIf();
        instrList.loadLiteral(Boolean.FALSE);
        instrList.storeVarStmt(v2);	
		instrList.beginElse();
        instrList.loadVar(v1);
        instrList.invokeInterfaceMethod(FcgType.XDMCURSOR,"isNilled",FcgType.BOOLEAN,0);
        instrList.storeVarStmt(v2);	
		instrList.endIf();	
		instrList.loadVar(v2);
		return FcgType.BOOLEAN;
	}
	
    public void generateCode(BCELCodeGenerationHelper bcelGenerationHelper, CodeGenerationTracker tracker, String hint, InstructionHandle startLabel, InstructionListBuilder ilb) 
    {
			tracker.generateConventionally(m_operand, bcelGenerationHelper, null, ilb);
			// Only the isNilled interface call is emitted here, with the operand cursor as its
			// receiver, and no emptiness test comes before it.
			ilb.appendInvokeInterface(CursorType.s_className,"isNilled", BasicType.BOOLEAN);
    }

    public String innerToString() {
    	return "nilled";
    }
    
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor interceptor, boolean convertElement) {
        if ( null != interceptor ) interceptor.enter(this,env,function);
        
        CursorStream stream = (CursorStream) m_operand.evaluate(env, function, interceptor, false); 
		XDMCursor cursor = stream.getCursor();
        Boolean result;
        
        // An empty cursor is reported as not nilled, and isNilled is never called on it.
        if ( cursor.isEmpty() )
            result = Boolean.FALSE;
        else
            result = cursor.isNilled() ? Boolean.TRUE : Boolean.FALSE;
        
        return  Debugger.leave(interceptor,this,env,function,result);
    }
	public Instruction cloneWithoutTypeInformation(Instruction newKid) {
      return new IsNilledInstruction(newKid);
	}

}
