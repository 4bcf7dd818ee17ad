/*
 * Variant of the current-node-list cursor instruction whose data-flow and Fcg code generation
 * build a DummyCurrentNodelistCursor, nested in XDMDummyCursor, instead of the plain node-list
 * cursor. Type checking, the cursor result type and interpreted evaluation come from the parent.
 * The static factory turns an existing parent node into this variant by reusing its three
 * operands. Both generators emit the operands in the same order: the source cursor (cloned if
 * needed), the filter, then the anchor cursor (cloned if needed). The data-flow path also passes
 * the generated "this" variable as a fourth constructor argument. The loaded class and the Fcg
 * class reference are cached in static fields on first use.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

// Class:  CurrentNodeListCursorForStepInstruction
// 
// 
// Creates a dummy current node list cursor for a step from a cursor,
// a CurrentNodeListFilter and an anchor cursor.
// Use the CurrentNodeListFilter to specify how to filter the nodes. 
//

public class CurrentNodeListCursorForStepInstruction extends CurrentNodeListCursorInstruction
{
	public CurrentNodeListCursorForStepInstruction() {}

	public CurrentNodeListCursorForStepInstruction(Instruction operand1,
						       Instruction operand2,
						       Instruction operand3)
	{
	super(operand1,operand2,operand3);
	}
	
	/**
	 * The operands of m are shared, not copied, so m should not be used afterwards as a separate
	 * tree; the parent constructor sets the cursor type as the cached type again.
	 */
	public static CurrentNodeListCursorInstruction makeIntoCurrentNodeListCursorForStepInstruction(CurrentNodeListCursorInstruction m)
	{
		return new CurrentNodeListCursorForStepInstruction(m.getOperand1(),
								m.getOperand2(),
								m.getOperand3());
	}


	public Instruction cloneWithoutTypeInformation(Instruction operand1,
						       Instruction operand2,
						       Instruction operand3)
	{
	// Wraps the given operands as they are; used when operands have already been copied.
	return new CurrentNodeListCursorForStepInstruction(operand1,
							operand2,
							operand3);
	}

	public Instruction cloneWithoutTypeInformation()
	{
	// Each operand is copied without type information, so the copy needs a fresh type check.
	return new CurrentNodeListCursorForStepInstruction(((Instruction) getOperand1()).
						    cloneWithoutTypeInformation(),
						    ((Instruction) getOperand2()).
						    cloneWithoutTypeInformation(),
						    ((Instruction) getOperand3()).
						    cloneWithoutTypeInformation());
	}

	public void toString(PrettyPrinter writer, int indent)
	{
	// A distinct form name keeps this node apart from the plain current-node-list-cursor form in
	// printed trees.
	writer.printFormOpen("current-node-list-cursor-for-step", indent);
	m_operand1.toString(writer, indent+1);   
	m_operand2.toString(writer, indent+1);
	m_operand3.toString(writer, indent+1);
	writer.printFormClose(indent);
	}

	public String innerToString() { return "current-node-list-cursor-for-step"; }
  
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
					   CodeGenerationTracker tracker,
						  String expectedVariableName, boolean mustExpectVariableName)
	{
        
	// Get the type environment
	TypeEnvironment tyenv = tracker.m_typeEnvironment;
        
	String outVariableName  =  helper.generateNewLocalVariableName(expectedVariableName);

	// Generate the operands
	String op1VariableName =  CursorType.generateWithCloneIfNeeded(m_operand1,helper,tracker);
	// The filter is not a cursor, so it is generated conventionally rather than through the
	// clone-if-needed cursor helper.
	String op2VariableName =  tracker.generateConventionally(m_operand2,helper); 
	String op3VariableName =  CursorType.generateWithCloneIfNeeded(m_operand3,helper,tracker);

	// Emits source such as "new <dummy class name>.DummyCurrentNodelistCursor(c1, f, c2, <this
	// var>)", in operand order, with the generated this-variable last.
	helper.appendAssignment(outVariableName,
				getType(tyenv, tracker.m_bindingEnvironment),
				"new "+ xdmDummyCursorClass().getName() +".DummyCurrentNodelistCursor(" +op1VariableName  +", "+ op2VariableName  +", "+ op3VariableName  +", "+ helper.generateThisVar()+")",
				tracker);

	return outVariableName;
	}
        
	/**
	 * Shared by every instance and filled on the first Fcg generation; later calls reuse the
	 * reference obtained from the first FcgCodeGen seen.
	 */
	private static FcgClassReferenceType s_dummyCurrentNodeListCursor;

	public FcgType generateCode(FcgCodeGen fcg,
                              CodeGenerationTracker tracker,
                              String                expectVarName,
                              boolean               mustExpectVarName,
                              FcgInstructionList                ilb) {

      if(s_dummyCurrentNodeListCursor == null) {
        s_dummyCurrentNodeListCursor =
          fcg.getClassReferenceType(xdmDummyCursorClass().getName()+ 
                              ".DummyCurrentNodelistCursor");
      }

      // Push order must match the constructor's argument order: source cursor, filter, anchor
      // cursor.
      CursorType.generateWithCloneIfNeeded(m_operand1, fcg, tracker, ilb);
      
      tracker.generateConventionally(m_operand2, fcg, ilb);

      CursorType.generateWithCloneIfNeeded(m_operand3, fcg, tracker, ilb);

      // Stack is....
      // ... XDMCursor
      // ... Filter
      // ... XDMCursor

      // Put a new cursor object on the stack
      int numArgs = 3;
      // Consumes the three pushed values to build the cursor; the reference pushed first becomes
      // the first argument.
      ilb.createObjectExpr(s_dummyCurrentNodeListCursor, numArgs);

      // Reported as an XDM cursor whatever createObjectExpr returns, so consumers such as count()
      // accept it.
      return FcgType.XDMCURSOR;
    }
        
    private static Class s_xdmDummyCursorClass;

    // Loads XDMDummyCursor lazily on first use
    static Class xdmDummyCursorClass()
    {
        // Loaded by name on the first call and cached for every later one.
        if (s_xdmDummyCursorClass == null)
        {
            try { s_xdmDummyCursorClass = Class.forName("com.ibm.xtq.xml.xdm.ref.XDMDummyCursor"); }
            catch (ClassNotFoundException ex)
            {
                // Turns the checked lookup failure into an unchecked error, so callers need no
                // throws clause.
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
        return s_xdmDummyCursorClass;
    }
    
}
