/*
 * Builds a cursor over the current node list from three operands: a source cursor, a
 * current-node-list filter and an anchor cursor. The constructor presets the cached type to the
 * cursor type. typeCheck unifies operands one and three with the cursor type and operand two with
 * the filter type. The interpreter evaluates the operands in that order, unwraps the two cursor
 * streams, constructs an XDMCurrentNodelistCursor and wraps it in a new CursorStream. The
 * data-flow, BCEL and Fcg code generators each emit the same three-argument constructor call, with
 * the operands in the same order. The cursor class is looked up by name once and then held in a
 * static field.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.Type;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter;
import com.ibm.xtq.xml.xdm.ref.XDMCurrentNodelistCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CurrentNodeListFilterType;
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
import com.ibm.xylem.instructions.TernaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

/**
 * CurrentNodeListCursorInstruction: cursor over the current node list
 *
 * Creates a cursor that filters a cursor by the current node list.
 * Use the CurrentNodeListFilter to specify which nodes exist.
 *
 * <p>
 * (current-node-list-cursor CursorForRoot,CurrentNodelistFilter,
 *                           AnchorCursor)
 * 
 * </p>
 * <p>
 * Output
 * </p>
 * <p>
 * Cursor
 * </p>
 *
 */
public class CurrentNodeListCursorInstruction extends TernaryPrimopInstruction
{
  public CurrentNodeListCursorInstruction() {}

  public CurrentNodeListCursorInstruction(Instruction o1,
  				          Instruction o2,
				          Instruction o3)
  {
    super(o1, o2, o3);
    // Setting the type at construction means every instance, including those made by the clone
    // methods and by the subclass factory, reports a cursor type before typeCheck runs.
    setCachedType(CursorType.s_cursorType);
  }

  public Instruction cloneWithoutTypeInformation(Instruction o1,
  				                 Instruction o2,
			     	                 Instruction o3)
  {
    return new CurrentNodeListCursorInstruction(o1, o2, o3);
  }

  public Instruction cloneWithoutTypeInformation()
  {
    // Each operand is cast to Instruction and deeply copied, so the copy carries no cached operand
    // types.
    return new CurrentNodeListCursorInstruction
      (((Instruction) getOperand1()).cloneWithoutTypeInformation(),
       ((Instruction) getOperand2()).cloneWithoutTypeInformation(),
       ((Instruction) getOperand3()).cloneWithoutTypeInformation());
  }

  public com.ibm.xylem.Type typeCheck(TypeEnvironment tyenv,
                        BindingEnvironment istbenv, LinkedList path)
    throws TypeCheckException
  {
    doDefaultTypeCheck(tyenv, istbenv, path);

    // Operands are checked in order: source cursor, then filter, then anchor cursor; a mismatch in
    // any of them makes type checking fail.
    tyenv.unify(m_operand1.typeCheck(tyenv, istbenv, path),
                CursorType.s_cursorType, this);
    tyenv.unify(m_operand2.typeCheck(tyenv, istbenv, path),
                CurrentNodeListFilterType.s_currentNodeListFilterType, this);
    tyenv.unify(m_operand3.typeCheck(tyenv, istbenv, path),
                CursorType.s_cursorType, this);
                  
    // The cached type was already set in the constructor, so it is returned directly.
    return CursorType.s_cursorType;
  }

  public com.ibm.xylem.Type getType(TypeEnvironment env, BindingEnvironment istbEnv)
  {
    // Constant, so it does not depend on either environment.
    return CursorType.s_cursorType;
  }

  public void toString(PrettyPrinter writer, int indent)
  {
    // Prints the form name followed by the three operands, each indented one level deeper.
    writer.printFormOpen("current-node-list-cursor", indent);
    m_operand1.toString(writer, indent+1);
    m_operand2.toString(writer, indent+1);
    m_operand3.toString(writer, indent+1);
    writer.printFormClose(indent);
  }

  /**
   * Returns a new cursor filtered by the filter.
   */

  public Object evaluate(Environment env, Function func,
			 IDebuggerInterceptor debugger,
			 boolean inTailPosition)
    {
      // Debugger hooks run only when an interceptor is supplied.
      if (null != debugger)
	debugger.enter(this, env, func);

      // Operand one must evaluate to a CursorStream; the XDM cursor it wraps is what the new
      // cursor reads.
      XDMCursor  xdmcursor1 = (XDMCursor)
                              ((CursorStream) m_operand1.evaluate(env, func, debugger, false)).getCursor();
      // The filter value is used as it is, with no stream wrapper to remove.
      XDMCurrentNodeListFilter xdmcurrentnodelistfilter = (XDMCurrentNodeListFilter)
                                                           ((XDMCurrentNodeListFilter) m_operand2.evaluate(env, func, debugger, false));
      XDMCursor  xdmcursor2 = (XDMCursor)
                              ((CursorStream) m_operand3.evaluate(env, func, debugger, false)).getCursor();

      // The result is wrapped in a CursorStream so that consumers can unwrap it the same way the
      // cursor operands are unwrapped above.
      Object result = new CursorStream (new XDMCurrentNodelistCursor (xdmcursor1, xdmcurrentnodelistfilter, xdmcursor2));
      return Debugger.leave(debugger, this, env, func, result);
    }

  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                            CodeGenerationTracker tracker,
                                            String expectedVariableName, boolean mustExpectVariableName)
  {
        
    // Get the type environment
    TypeEnvironment tyenv = tracker.m_typeEnvironment;
        
    String outVariableName  =  helper.generateNewLocalVariableName(expectedVariableName);

    // Generate the operands
    String op1VariableName =  CursorType.generateWithCloneIfNeeded(m_operand1,helper,tracker);
    // The filter is not a cursor, so it goes through conventional generation and is never cloned.
    String op2VariableName =  tracker.generateConventionally(m_operand2,helper); 
    String op3VariableName =  CursorType.generateWithCloneIfNeeded(m_operand3,helper,tracker);

    // Emits source such as "new com.ibm.xtq.xml.xdm.ref.XDMCurrentNodelistCursor(c1, f, c2)", with
    // the operand variables in constructor order.
    helper.appendAssignment(outVariableName,
                            getType(tyenv, tracker.m_bindingEnvironment),
                            "new " + xdmCurrentNodelistCursorClass().getName() + "(" +
                            op1VariableName  +", " +
                            op2VariableName  +", " +
                            op3VariableName  +")",
                            tracker);

    return outVariableName;
  }

  public void generateCode(BCELCodeGenerationHelper gen,
                           CodeGenerationTracker tracker,
                           String expectedVarName,
                           InstructionHandle continuation,
                           InstructionListBuilder ilb) {

    // Stack layout
    //
    // ... (empty)
    //
    
    // Create an object
    ilb.appendNew("com.ibm.xtq.xml.xdm.ref.XDMCurrentNodelistCursor");
    // The constructor call consumes one reference, so the duplicate is what stays on the stack as
    // this node's value.
    ilb.appendDUP();

    CursorType.generateWithCloneIfNeeded(m_operand1, gen, tracker, ilb);

    // No expected variable name is passed for the filter.
    tracker.generateConventionally(m_operand2, gen, null, ilb);

    CursorType.generateWithCloneIfNeeded(m_operand3, gen, tracker, ilb);

    // Stack is....
    // ... XDMCursor XDMCurrentNodeListFilter XDMCursor

    ilb.appendInvokeConstructor("com.ibm.xtq.xml.xdm.ref.XDMCurrentNodelistCursor", new Type [] {
        CursorType.s_bcelType, CurrentNodeListFilterType.s_bcelType, CursorType.s_bcelType });

    // Stack layout
    //
    // ..., XDMCurrentNodelistCursor
  }

  public FcgType generateCode(FcgCodeGen fcg,
                              CodeGenerationTracker tracker,
                              String                expectVarName,
                              boolean               mustExpectVarName,
                              FcgInstructionList                ilb) {
      // Unlike the BCEL path, the arguments are pushed first and createObjectExpr builds the
      // object from them.
      CursorType.generateWithCloneIfNeeded(m_operand1, fcg, tracker, ilb);
      
      tracker.generateConventionally(m_operand2, fcg, ilb);

      CursorType.generateWithCloneIfNeeded(m_operand3, fcg, tracker, ilb);

      // Stack is....
      // ... XDMCursor
      // ... Filter
      // ... XDMCursor

      // Put a new cursor object on the stack
      FcgClassReferenceType objRef =
        fcg.getClassReferenceType(xdmCurrentNodelistCursorClass().getName()); 
      int numArgs = 3;
      // The type returned by createObjectExpr is passed back as this node's generated type.
      return ilb.createObjectExpr(objRef, numArgs);
    }
        static Class classForName(String className)
        {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
            // the static accessors need no throws clause.
            try { return Class.forName(className); }
            catch (ClassNotFoundException ex)
            {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
        // Loads XDMCurrentNodelistCursor lazily on first use
        static Class xdmCurrentNodelistCursorClass()
        {
            // The class is loaded on the first call, stored in the field by the assignment inside
            // the conditional, and reused on later calls.
            return xdmCurrentNodelistCursorClass == null ?
                xdmCurrentNodelistCursorClass = classForName("com.ibm.xtq.xml.xdm.ref.XDMCurrentNodelistCursor")
                : xdmCurrentNodelistCursorClass;
        }
        /**
         * Shared by all instances; it stays null until the accessor above is first called.
         */
        static Class xdmCurrentNodelistCursorClass;
}
