/*
 * Gives XSLT count() its semantics: the single operand must be a cursor, and the result is an int
 * holding its length. typeCheck unifies the operand with the cursor type and caches int as the
 * result type, so getType can return int without looking at any environment. The data-flow, BCEL
 * and Fcg code generators all produce a call to getLength on the operand's cursor. The data-flow
 * path brackets that call with a start and end of one-time use. The interpreter instead takes the
 * size of the operand's stream.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.translator.StaticError;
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
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.IntType;

import java.util.LinkedList;

/**
 * Computes the count of an XSLT sequence
 */
public class CountInstruction extends UnaryPrimopInstruction {
  public CountInstruction() {}
  /**
   * Builds a fresh instance around the given operand; nothing is passed to setCachedType here, so
   * the copy has no cached type until it is type checked again.
   */
  public Instruction cloneWithoutTypeInformation(Instruction operand) {
    return new CountInstruction(operand);
  }

  public CountInstruction(Instruction operand) {
    super(operand);
  }

  /**
   * Deep copy: the operand is also copied without type information, so the whole new subtree must
   * be type checked again.
   */
  public Instruction cloneWithoutTypeInformation() {
    return new CountInstruction(m_operand.cloneWithoutTypeInformation());
  }

  public Type typeCheck(TypeEnvironment environment,
                        BindingEnvironment bindingEnvironment,
                        LinkedList path)
    throws TypeCheckException {

    doDefaultTypeCheck(environment, bindingEnvironment, path);

    Type operandType = 
      m_operand.typeCheck(environment, bindingEnvironment, path);

    // Only a cursor-typed operand can be counted; any other operand type has to unify with the
    // cursor type or type checking of this node fails.
    environment.unify(operandType, CursorType.s_cursorType, this);

    // The result is int whatever the operand's element type is, and it is cached so later passes
    // can read it.
    return setCachedType(IntType.s_intType);
  }

  public Type getType(TypeEnvironment environment,
                      BindingEnvironment bindingEnvironment) {
    // Independent of both environments, so it is valid even before typeCheck has run.
    return IntType.s_intType;
  }

  public String generateCodeBasedOnDataFlow
    (DataFlowCodeGenerationHelper helper,
     CodeGenerationTracker tracker,
     String expectedVariableName, boolean isReturn)
  {


    // Get the type environment
    TypeEnvironment tyenv = tracker.m_typeEnvironment;

    // The cursor is opened for one-time use and must be paired with generateEndOneTimeUse below
    // once the length has been read.
    String cursor = CursorType.generateStartOneTimeUse(m_operand, helper, tracker);
    String outVariableName =
      helper.generateNewLocalVariableName(expectedVariableName);

    // Emits an int assignment whose right side is the cursor variable followed by ".getLength()";
    // for a cursor variable c1 the text is "c1.getLength()".
    helper.appendAssignment(outVariableName,
                            getType(tyenv, tracker.m_bindingEnvironment),
                            cursor + ".getLength()",
                            tracker);
    
    // Ends the one-time use only after the assignment text has been appended, so the cursor is
    // still live in the emitted code when getLength runs.
    CursorType.generateEndOneTimeUse(cursor, m_operand, helper, tracker);
    return outVariableName;
  }

  public void generateCode(BCELCodeGenerationHelper gen,
                           CodeGenerationTracker tracker,
                           String expectedVarName,
                           InstructionHandle continuation,
                           InstructionListBuilder ilb) {
    // Pushes the operand cursor, cloned when the helper decides it is needed, as the receiver of
    // the interface call below.
    CursorType.generateWithCloneIfNeeded(m_operand, gen, tracker, ilb);
    
    // Stack layout
    //
    // ..., operandVal
    //
    ilb.appendInvokeInterface(CursorType.s_className, "getLength",
                              BasicType.INT);
    // Stack now:
    //
    // ..., length (int)
    //
  }

  public FcgType generateCode(FcgCodeGen fcg,
                              CodeGenerationTracker tracker,
                              String expectedVarName,
                              boolean mustExpectVarName,
                              FcgInstructionList ilb) {

    // This path reads the length through the cursor interface only; the operand's cursor, cloned
    // when required, is widened to it (a class-typed cursor such as a step cursor is an XDMCursor).
    FcgType objType = CursorType.generateWithCloneIfNeeded(m_operand, fcg, tracker, ilb);

    // getLength is invoked through the cursor interface, so any other operand type is reported as
    // a system error instead of producing invalid code.
    if(objType != FcgType.XDMCURSOR) {
      throw new StaticError("ERR_SYSTEM", "CountInstruction, objType is not XDMCURSOR: " + objType);
    }
    // Stack layout
    //
    // ..., operandVal
    //

    FcgBasicType outType = FcgType.INT;

    // Cursor object now on top of stack
    ilb.invokeInterfaceMethod(fcg.getInterfaceType(CursorType.s_className), "getLength", outType,
                              0);

    // Stack now:
    // ..., length

    return outType;
  }

  /**
   * Form name used when this node is printed.
   */
  public String innerToString() { return "count"; }

  public Object evaluate(Environment environment,
			 Function currentFunction,
			 IDebuggerInterceptor debugger,
			 boolean inTailPosition)
    {
      // The debugger hooks are optional; with a null interceptor the operand is evaluated with no
      // enter or leave calls.
      if (null != debugger)
	debugger.enter(this, environment, currentFunction);

      // returns the length of the stream
      Object result =
	new Integer(((IStream) m_operand.evaluate(environment,
						  currentFunction,
						  debugger,
						  false)).size());

      // The result is passed through Debugger.leave, and what that call returns is the value of
      // evaluate.
      return Debugger.leave(debugger, this,
			    environment, currentFunction, result);
    }
}
