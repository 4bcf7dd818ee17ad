/*
 * Builds the instruction node that tests whether a cursor is empty and yields a boolean. The
 * operand is type-checked as a cursor, and the result type is always boolean. Every path calls
 * isEmpty on the operand's cursor: the interpreter calls it on the cursor held by the
 * CursorStream, and the three code generators emit an interface call to it.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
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

public class IsEmptyInstruction extends UnaryPrimopInstruction {
	public IsEmptyInstruction() {
		super();
	}

    public IsEmptyInstruction(Instruction oper) {
        super(oper);
    }

    public Instruction cloneWithoutTypeInformation() {
    	return new IsEmptyInstruction(m_operand.cloneWithoutTypeInformation());
    }
    
	public com.ibm.xylem.Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList messages) throws TypeCheckException {
		doDefaultTypeCheck(typeEnvironment, bindingEnvironment, messages);
		
		Type newType = BooleanType.s_booleanType;
		Type operandType = m_operand.typeCheck(typeEnvironment, bindingEnvironment, messages);
		
		// The operand is unified with the cursor type, so a non-cursor operand fails here rather
		// than at run time.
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
      // The emitted expression is simply the operand's value followed by .isEmpty(), assigned to a
      // new boolean local.
      generationHelper.appendAssignment( t, getType(typeEnvironment,tracker.m_bindingEnvironment),
        ops + ".isEmpty()", tracker );
      return t;
    }

	public FcgType generateCode(FcgCodeGen fcgCodeGenHelper, 
								CodeGenerationTracker tracker, 
								String hint, 
								boolean startLabel, 
								FcgInstructionList instrList ) {
		String temp = fcgCodeGenHelper.generateNewLocalVariableName();
		// The operand's result is stored in a fresh local and then reloaded as the receiver of the
		// isEmpty call.
		FcgVariable v1 = instrList.defineVar(null,tracker.generateConventionally(m_operand, fcgCodeGenHelper, instrList),temp,true);
		instrList.loadVar(v1);
		instrList.invokeInterfaceMethod(FcgType.XDMCURSOR,"isEmpty",FcgType.BOOLEAN,0);
		return FcgType.BOOLEAN;
	}

    public void generateCode(BCELCodeGenerationHelper bcelGenerationHelper, CodeGenerationTracker tracker, String hint, InstructionHandle startLabel, InstructionListBuilder ilb) 
    {
			tracker.generateConventionally(m_operand, bcelGenerationHelper, null, ilb);
			// The operand cursor left on the stack is the receiver; isEmpty takes no arguments and
			// leaves a boolean.
			ilb.appendInvokeInterface(CursorType.s_className,"isEmpty", BasicType.BOOLEAN);
    }

    public String innerToString() {
    	return "is-empty";
    }
    public Instruction cloneWithoutTypeInformation(Instruction newKid) {
      return new IsEmptyInstruction(newKid);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor interceptor, boolean convertElement) {
        if ( null != interceptor ) interceptor.enter(this,env,function);
        
        CursorStream stream = (CursorStream) m_operand.evaluate(env, function, interceptor, false); 
        Boolean result;
        
        // The cursor's boolean is turned into the shared Boolean constants, because the
        // interpreter passes values around as objects.
        if ( stream.getCursor().isEmpty() )
            result = Boolean.TRUE;
        else
            result = Boolean.FALSE;
        
        return  Debugger.leave(interceptor,this,env,function,result);
    }
}
