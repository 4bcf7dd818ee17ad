/*
 * Combines two cursor-valued operands into one cursor by wrapping them in an XDMUnionCursor, with
 * the cursor type fixed as both the operand type and the result type. The BCEL, FCG and
 * Java-source generators each produce their operands through CursorType.generateWithCloneIfNeeded
 * before passing them to the union constructor. evaluate instead unwraps the CursorStream values
 * of the operands, builds the union directly and wraps it in a new CursorStream.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.Type;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMUnionCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

/**
 * an instruction that returns the union of two cursors
 */
public class UnionCursorInstruction extends BinaryPrimopInstruction {
	
	/**
	 * Unlike the two-operand constructor, this one does not record the cursor type itself.
	 */
	public UnionCursorInstruction() {
	}

	public UnionCursorInstruction(Instruction operand1, Instruction operand2) {
		super(operand1, operand2);
		// The result is a cursor whatever the operands are, so the type is cached at construction.
		setCachedType(CursorType.s_cursorType);
	}
    
    public Instruction cloneWithoutTypeInformation(Instruction operand1,
			Instruction operand2) {
		return new UnionCursorInstruction(operand1, operand2);
	}

	public Instruction cloneWithoutTypeInformation() {
		return new UnionCursorInstruction(
				m_operand1.cloneWithoutTypeInformation(),
				m_operand2.cloneWithoutTypeInformation());
	}

	public void generateCode(BCELCodeGenerationHelper bcelCodeGenerationHelper,
			                CodeGenerationTracker codeGenerationTracker,
			                String callerName, InstructionHandle bubble,
			                InstructionListBuilder listBuilder) {
        
        // new is followed by DUP because the constructor call consumes one reference along with
        // the two cursor arguments, which leaves the duplicate as the value.
        listBuilder.appendNew(XDMUnionCursor.class.getName());
        listBuilder.appendDUP();
        CursorType.generateWithCloneIfNeeded(m_operand1,bcelCodeGenerationHelper,codeGenerationTracker, listBuilder);
        CursorType.generateWithCloneIfNeeded(m_operand2,bcelCodeGenerationHelper,codeGenerationTracker, listBuilder);
        // The constructor signature takes two cursors, matching the two operands pushed in order.
        listBuilder.appendInvokeConstructor(XDMUnionCursor.class.getName(), new Type[] {CursorType.s_bcelType, CursorType.s_bcelType});
    }
    public FcgType generateCode(FcgCodeGen fcgCodeGen,
            CodeGenerationTracker codeGenerationTracker,
            String targetPackage,
            boolean isStatic,
            FcgInstructionList target) {
    	
    	FcgClassReferenceType clazz = 
			fcgCodeGen.getClassReferenceType(XDMUnionCursor.class.getName());
		CursorType.generateWithCloneIfNeeded(m_operand1, fcgCodeGen,
				codeGenerationTracker, target);
		CursorType.generateWithCloneIfNeeded(m_operand2, fcgCodeGen,
				codeGenerationTracker, target);
		// The two operands just pushed become the constructor's two arguments.
		target.createObjectExpr(clazz, 2);
		return clazz;
    }
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGen, CodeGenerationTracker currentTracker, String targetPackage, boolean canOptimizeToDataFlow) {
	    // Emits an assignment of a new XDMUnionCursor built from the two operand locals, and
	    // returns that local's name as the result.
	    TypeEnvironment typeEnvironment = currentTracker.m_typeEnvironment;
	    String iteratorLocal = codeGen.generateNewLocalVariableName(targetPackage);
	    String operand1Local = CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, currentTracker);
	    String operand2Local = CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, currentTracker);
	    codeGen.appendAssignment(iteratorLocal, 
	            getType(typeEnvironment, currentTracker.m_bindingEnvironment), 
	            "new " + XDMUnionCursor.class.getName() 
	            + "(" + operand1Local + ", " +  operand2Local + ")", 
	    		currentTracker);
	    return iteratorLocal;
	}

	/* (non-Javadoc)
	 * @see com.ibm.xylem.Instruction#typeCheck(com.ibm.xylem.TypeEnvironment, com.ibm.xylem.BindingEnvironment, java.util.LinkedList)
	 */
	public com.ibm.xylem.Type typeCheck(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment, LinkedList xsltPatterns)
			throws TypeCheckException {
		// Both operands are unified with the cursor type, and the result is always the cursor
		// type.
		doDefaultTypeCheck(typeEnvironment, bindingEnvironment, xsltPatterns);
		com.ibm.xylem.Type t1 = m_operand1.typeCheck(typeEnvironment, bindingEnvironment,xsltPatterns );
		typeEnvironment.unify(t1,CursorType.s_cursorType,this);
		com.ibm.xylem.Type t2 = m_operand2.typeCheck(typeEnvironment, bindingEnvironment,xsltPatterns );
		typeEnvironment.unify(t2,CursorType.s_cursorType,this);
		return CursorType.s_cursorType;
	}
	public com.ibm.xylem.Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnv) {
    	return CursorType.s_cursorType;
    }

	/* (non-Javadoc)
	 * @see com.ibm.xylem.PrettyPrintable#toString(com.ibm.xylem.PrettyPrinter, int)
	 */
	public void toString(PrettyPrinter pp, int level) {
		// Prints a form named union-cursor, with both operands one nesting level deeper.
		pp.printFormOpen("union-cursor", level);
		m_operand1.toString(pp, level+1);
		m_operand2.toString(pp, level+1);
		pp.printFormClose(level);
		
	}

    /* (non-Javadoc)
     * @see com.ibm.xylem.Instruction#evaluate(com.ibm.xylem.interpreter.Environment, com.ibm.xylem.Function, com.ibm.xylem.IDebuggerInterceptor, boolean)
     */
    public Object evaluate(Environment environment, Function dynamicContext, IDebuggerInterceptor debugger, boolean isMethodEnter)  {
        if (null != debugger) {
            debugger.enter(this, environment,  dynamicContext);
        }
        
        // Each operand must evaluate to a CursorStream, otherwise the cast throws
        // ClassCastException; the underlying cursors are taken out for the union.
        CursorStream uc1 = (CursorStream) m_operand1.evaluate(environment,dynamicContext, debugger, false);
        XDMCursor c1 = uc1.getCursor();
        CursorStream uc2 = (CursorStream) m_operand2.evaluate(environment,dynamicContext, debugger, false);
        XDMCursor c2 = uc2.getCursor();
	
        // The union of c1 and c2 is wrapped in a new CursorStream and passed through
        // Debugger.leave.
        return Debugger.leave(debugger, this, environment, dynamicContext, new CursorStream(new XDMUnionCursor(c1, c2)));
    }
    
}
