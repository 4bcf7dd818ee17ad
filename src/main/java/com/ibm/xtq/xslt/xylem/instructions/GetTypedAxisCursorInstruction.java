/*
 * Builds the instruction node that moves from a cursor along one axis, optionally keeping only
 * nodes of one node type, and yields the resulting cursor. The axis and node-type pair is set by
 * the constructor or read from an object file, and the node type picks one of two cursor methods.
 * A node type of -1 maps to getAxisCursor(axis); any other value maps to getTypedAxisCursor(axis,
 * nodeType). The interpreter, the source-text data-flow generator, the BCEL bytecode generator and
 * the Fcg generator each apply that same choice. The operand must be a cursor, and the result type
 * is always the cursor type.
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
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.io.IOException;
import java.util.LinkedList;

public class GetTypedAxisCursorInstruction extends UnaryPrimopInstruction {
	/**
	 * Axis number, passed unchanged as the first int argument to the cursor method in every
	 * evaluation and code generation path.
	 */
	protected int m_axis;
	/**
	 * The value -1 means no node-type filter; any other value is passed as the second argument of
	 * getTypedAxisCursor.
	 */
	protected int m_nodeType;
	
	/**
	 * The fields must be read in the same order that write stores them: superclass state first,
	 * then the axis, then the node type.
	 */
	public void read(ReadObjectFileHelper readObjectFileHelper, BindingEnvironment bindingEnvironment) throws Exception {
		super.read(readObjectFileHelper, bindingEnvironment);
		m_axis = readObjectFileHelper.readInt();
		m_nodeType = readObjectFileHelper.readInt();
	}

	public void write(WriteObjectFileHelper writeObjectFileHelper) throws IOException {
		super.write(writeObjectFileHelper);
		writeObjectFileHelper.writeInt(m_axis);
		writeObjectFileHelper.writeInt(m_nodeType);
	}

	public GetTypedAxisCursorInstruction () {
	}

    /**
     * Bit n of the mask is set once axis n has been reported.
     */
    private int ds_axesSeen = 0 ; // Bitmask for axes we've seen.
    /**
     * Prints a line to standard error only the first time a given axis is passed in; later calls
     * with the same axis leave the mask as it is and print nothing.
     */
    private void reportAxesSeen(int axis) {
      if ( 0 == (ds_axesSeen & (1 << axis)) ) {
        ds_axesSeen |= (1 << axis);
        System.err.println("DEBUG: GTACI new axis " + axis);
      }
    }

	/* (non-Javadoc)
	 * @see com.ibm.xylem.instructions.UnaryPrimopInstruction#UnaryPrimopInstruction(Instruction)
	 */
	public GetTypedAxisCursorInstruction(int axis, int nodeType, Instruction operand) {
		super(operand);
		m_axis = axis;
		m_nodeType = nodeType;
		// The result type is fixed and does not depend on the operand, so it can be cached before
		// any type check runs.
		setCachedType(CursorType.s_cursorType);
	}
    
    public Instruction cloneWithoutTypeInformation() {
    	// The axis and node type are copied as values, and only the operand subtree is cloned
    	// recursively.
    	return new GetTypedAxisCursorInstruction(m_axis, m_nodeType, m_operand.cloneWithoutTypeInformation());
    }
    
    public Type getType( TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment ) {
    	return CursorType.s_cursorType;
    }
    
/* XDMCursor.getAxisCursor(I)  XDMCursor */
/* XDMCursor.getTypedAxisCursor(I I)  XDMCursor */

    public String generateCodeBasedOnDataFlow( DataFlowCodeGenerationHelper generationHelper, CodeGenerationTracker tracker, String hint, boolean forceMaterialization ) {
      TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
      String t = generationHelper.generateNewLocalVariableName( hint );
      String ops = tracker.generateConventionally( m_operand, generationHelper );
      // For example, axis 3 with node type -1 emits ops.getAxisCursor(3), while axis 3 with node
      // type 1 falls through to ops.getTypedAxisCursor(3, 1).
      if ( m_nodeType == -1 ) {
        generationHelper.appendAssignment( t, getType(typeEnvironment,tracker.m_bindingEnvironment), ops + ".getAxisCursor(" + m_axis + ")", tracker );
      } else if ( m_axis == 9 ) {
        generationHelper.appendAssignment( t, getType(typeEnvironment,tracker.m_bindingEnvironment), ops + ".getTypedAxisCursor(" + m_axis + ", " + m_nodeType + ")", tracker );
      } else {
        generationHelper.appendAssignment( t, getType(typeEnvironment,tracker.m_bindingEnvironment), ops + ".getTypedAxisCursor(" + m_axis + ", " + m_nodeType + ")", tracker );
      }
      return t;
   }       
    
    public void generateCode( BCELCodeGenerationHelper bcelGenerationHelper, CodeGenerationTracker tracker, String hint, InstructionHandle startLabel, InstructionListBuilder ilb ) {
            // The operand cursor is pushed first so that it sits beneath the int constants and
            // becomes the receiver of the interface call.
            tracker.generateConventionally(m_operand, bcelGenerationHelper, null, ilb);
          if ( m_nodeType == -1 ) {
            ilb.appendConstant( m_axis ) ;
            ilb.appendInvokeInterface(CursorType.s_className,"getAxisCursor", CursorType.s_bcelType, new BasicType[] { BasicType.INT });
          } else {
            ilb.appendConstant( m_axis ) ;
            ilb.appendConstant( m_nodeType ) ;
            ilb.appendInvokeInterface(CursorType.s_className,"getTypedAxisCursor", CursorType.s_bcelType, new BasicType[] { BasicType.INT,BasicType.INT });
          }
    }

    public FcgType generateCode(FcgCodeGen fcgCodeGenHelper, CodeGenerationTracker tracker, String hint, boolean startLabel, FcgInstructionList instrList )
    {
       tracker.generateConventionally(m_operand, fcgCodeGenHelper, instrList);
       FcgType cursorType = FcgType.XDMCURSOR;
       if ( m_nodeType == -1 ) {
            instrList.loadLiteral( m_axis ) ;
            // The trailing 1 or 2 is the number of int literals loaded for the call, and it must
            // match the literals pushed just before.
            instrList.invokeInterfaceMethod( fcgCodeGenHelper.getInterfaceType(CursorType.s_className) ,"getAxisCursor", cursorType, 1);
       } else {
            instrList.loadLiteral( m_axis ) ;
            instrList.loadLiteral( m_nodeType ) ;
            instrList.invokeInterfaceMethod( fcgCodeGenHelper.getInterfaceType(CursorType.s_className) ,"getTypedAxisCursor", cursorType, 2 );
       }
         return cursorType;
    }

    
    public boolean equals(Object other) {
    	// The cast is reached only after super.equals succeeds; two nodes are then equal only if
    	// their axis and node type also match.
    	if ( ! super.equals(other) ) return false;
    	GetTypedAxisCursorInstruction g = (GetTypedAxisCursorInstruction)other;
    	return m_axis == g.m_axis && m_nodeType == g.m_nodeType;
    }

	/**
	 * Returns the m_nodeType.
	 * @return int
	 */
	public int getNodeType() {
		return m_nodeType;
	}

	/**
	 * Sets the m_nodeType.
	 * @param m_nodeType The m_nodeType to set
	 */
	public void setNodeType(int m_nodeType) {
		this.m_nodeType = m_nodeType;
	}

	/**
	 * Sets the m_axis.
	 * @param m_axis The m_axis to set
	 */
	public void setAxis(int m_axis) {
		this.m_axis = m_axis;
	}

	/**
	 * Returns the m_axis.
	 * @return int
	 */
	public int getAxis() {
		return m_axis;
	}

    public String innerToString() {
    	return "get-typed-axis-cursor " + m_axis + " " + m_nodeType;
    }
    
	public Object evaluate(Environment env, Function function, IDebuggerInterceptor interceptor, boolean convertElement) {
		if ( null != interceptor ) interceptor.enter(this,env,function);
		
		// The operand must evaluate to a CursorStream, or the cast throws ClassCastException.
		CursorStream stream = (CursorStream) m_operand.evaluate(env, function, interceptor, false);
		XDMCursor cursor = stream.getCursor();
		
		if ( m_nodeType == -1 )
			cursor = cursor.getAxisCursor(m_axis);
		else
			cursor = cursor.getTypedAxisCursor(m_axis, m_nodeType);

		// The new cursor is wrapped in a fresh CursorStream so that callers get the same stream
		// kind as the operand.
		return  Debugger.leave(interceptor,this,env,function,new CursorStream(cursor));
	}
    	
	public Instruction cloneWithoutTypeInformation(Instruction newKid) {
		return new GetTypedAxisCursorInstruction(m_axis, m_nodeType, newKid);
	}

	public com.ibm.xylem.Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList messages) throws TypeCheckException {
		doDefaultTypeCheck(typeEnvironment, bindingEnvironment, messages);
		
		Type newType = CursorType.s_cursorType;
		Type operandType = m_operand.typeCheck(typeEnvironment, bindingEnvironment, messages);
		
		// Unification forces the operand to be a cursor; the returned type is the cursor type
		// whatever the operand resolved to.
		typeEnvironment.unify(operandType, CursorType.s_cursorType, this);		
	
		return newType;
	}
}
