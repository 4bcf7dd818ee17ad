/*
 * Builds the instruction node for an ID lookup: it takes a document cursor and an ID value and
 * yields a cursor from BasisLibrary.idF. The first operand is unified with the cursor type, while
 * the second operand may be of any type. Each execution path changes the value into the form idF
 * receives before calling it. The interpreter unwraps cursor streams and turns other streams into
 * strings. The three code generators turn a char-stream value into a String. The BasisLibrary
 * class is looked up by name once, cached, and used for the generated source and BCEL calls.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.Type;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;

import java.util.LinkedList;

public class IDInstruction extends BinaryPrimopInstruction {

    IDInstruction() {
    }

    public IDInstruction(Instruction oper) {
        // With one argument, the document operand is the variable named __current__ and the
        // argument becomes the ID value.
        super(new IdentifierInstruction( "__current__"), oper);
    }
    
    public IDInstruction(Instruction document, Instruction value) {
        super(document, value);
    }

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper generationHelper, CodeGenerationTracker tracker, String hint, 
			boolean forceMaterialization) {

		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
		
		String s1 = tracker.generateConventionally( m_operand1, generationHelper);
		String s2 = tracker.generateConventionally( m_operand2, generationHelper);
		// s2 names a char array here, so the emitted text wraps it in a String before handing it
		// to idF.
		if (isCharStream(tracker)) s2 = "new String(" + s2 + ")";
		String t = generationHelper.generateNewLocalVariableName( hint );		
		// The emitted text is a static call on the looked-up class, for example
		// BasisLibrary.idF(doc, value), assigned to the new local t.
		generationHelper.appendAssignment( t, getType(typeEnvironment,tracker.m_bindingEnvironment), basisLibraryClass().getName() + ".idF(" + s1 + ", " + s2 + ")", tracker);
		
		return t;
	}
	
	public FcgType generateCode(FcgCodeGen fcgCodeGenHelper, CodeGenerationTracker tracker, String hint, boolean startLabel, FcgInstructionList instrList) {
		tracker.generateConventionally(m_operand1, fcgCodeGenHelper,instrList);
		FcgType t2 = tracker.generateConventionally(m_operand2, fcgCodeGenHelper,instrList);
		// A char array is first turned into a String and then widened to OBJECT, which matches
		// idF's (cursor, Object) parameter order.
		if (t2 == FcgType.CHAR_ARRAY) t2 = instrList.convertExpr(t2, FcgType.STRING);
		instrList.convertExpr(t2,FcgType.OBJECT);
		instrList.invokeClassMethod(FcgType.BASIS_LIBRARY, "idF", FcgType.XDMCURSOR, 2);
		return FcgType.XDMCURSOR;
	}

	public void generateCode(BCELCodeGenerationHelper bcelGenerationHelper, CodeGenerationTracker tracker, String hint, InstructionHandle startLabel, InstructionListBuilder ilb) {
		tracker.generateConventionally(m_operand1, bcelGenerationHelper, null, ilb);
		tracker.generateConventionally(m_operand2, bcelGenerationHelper, null, ilb);
		// String.valueOf(char[]) consumes only the value on top of the stack, so the document
		// cursor pushed earlier stays beneath it for idF.
		if (isCharStream(tracker)) ilb.appendInvokeStatic("java.lang.String", "valueOf", Type.STRING, new Type[] { new org.apache.bcel.generic.ArrayType(BasicType.CHAR, 1) });
		ilb.appendInvokeStatic(basisLibraryClass().getName(), "idF", CursorType.s_bcelType, new Type[] { CursorType.s_bcelType, BasicType.OBJECT });
	}
	
	public Object evaluate(Environment env, Function function, IDebuggerInterceptor interceptor, boolean convertElement) {
		if ( null != interceptor ) interceptor.enter(this,env,function);
		
		CursorStream stream = (CursorStream) m_operand1.evaluate(env,function, interceptor,false);
		XDMCursor cursor = ((CursorStream) stream).getCursor();
		// Both operands are evaluated in order, document first, so any interceptor sees them in
		// that order.
		Object value = m_operand2.evaluate(env, function, interceptor, false);
		
		// A cursor stream is passed to idF as its bare cursor, any other stream as its string
		// form, and all other values unchanged.
		if ( value instanceof CursorStream )
			value = ((CursorStream)(value)).getCursor();
		else if ( value instanceof IStream )
			value = ((IStream)(value)).toString();
		
		return Debugger.leave(interceptor,this,env,function, new CursorStream(BasisLibrary.idF(cursor, value)));
	}
	
	/** @return true when the value is a char stream, which idF is given as a String (as by evaluate) */
	private boolean isCharStream(CodeGenerationTracker tracker) {
		return com.ibm.xylem.types.CharType.s_charType.getStreamType().equals(tracker.resolveType(m_operand2));
	}

	public Instruction cloneWithoutTypeInformation() {
		return new IDInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
	}

	/**
	 * @see com.ibm.xylem.Instruction#typeCheck(TypeEnvironment, BindingEnvironment, LinkedList)
	 */
	public com.ibm.xylem.Type typeCheck( TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList messages) throws TypeCheckException 
	{
		super.doDefaultTypeCheck(typeEnvironment,bindingEnvironment,messages);
	
		com.ibm.xylem.Type t1;
		
		// m_operand1 must be a cursor.
		t1 = m_operand1.typeCheck(typeEnvironment,bindingEnvironment,messages);
		typeEnvironment.unify(t1, CursorType.s_cursorType, this);
		
		// The value operand is type-checked only for its own sake; its type is not constrained,
		// because each path converts it afterwards.
		m_operand2.typeCheck(typeEnvironment,bindingEnvironment,messages);
	
		return setCachedType(CursorType.s_cursorType);
	}

	public com.ibm.xylem.Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		return CursorType.s_cursorType;
	}

	public String innerToString() {
		return "id"; 
	}
    public Instruction cloneWithoutTypeInformation(Instruction newKid) {
      // Rebuilds the one-operand form, so the clone again reads its document from __current__ and
      // newKid becomes the value.
      return new IDInstruction(newKid);
    }
    public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2) {
      return new IDInstruction(operand1,operand2);
    }

    static Class basisLibraryClass;	    
    /**
     * The first call resolves the class and stores it in the static field; later calls return the
     * cached reference.
     */
    static Class basisLibraryClass() {      
      Class c = basisLibraryClass;
      if ( null == c )
        c = basisLibraryClass = basisLibraryClass_0() ;
      return c ;
    }    
    static Class basisLibraryClass_0() {
      String name = "com.ibm.xtq.xslt.runtime.BasisLibrary";
      try {
        return Class.forName(name);
      } catch ( ClassNotFoundException cnf ) {
        // The checked ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, so
        // callers need no throws clause.
        throw new NoClassDefFoundError( cnf.getMessage()  );
      }
    }
}
