/*
 * Evaluates an instruction that takes a cursor operand and a character-stream operand, passes the
 * cursor and the string's characters to BasisLibrary.unparsed_entity_uriF, and yields the returned
 * characters as a character stream. The same call comes out four ways: as generated source text,
 * as BCEL bytecode, through the Fcg generator, or by direct interpretation. Each path produces the
 * cursor operand first and the string operand second, matching the static method's (cursor,
 * char[]) parameter order. Type checking forces exactly those two operand types, and the evaluate
 * casts depend on them.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.Type;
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
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

public class UnparsedEntityUriInstruction extends BinaryPrimopInstruction
{
  public UnparsedEntityUriInstruction()
  {
    super();
  }

  /**
   * The one-argument form puts an identifier named "__current__" in the cursor slot, so the given
   * instruction becomes the second, string operand.
   */
  public UnparsedEntityUriInstruction(Instruction op1)
  {
    super(new IdentifierInstruction("__current__"), op1);
  }

  public UnparsedEntityUriInstruction(Instruction op1, Instruction op2)
  {
    super(op1, op2);
  }

  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dataFlow,
                                            CodeGenerationTracker tracker,
                                            String targetVariableName,
                                            boolean allowUnshared)
  {
    TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;

    // Generate the arguments.
    String arg1VarName = tracker.generateConventionally(m_operand1,dataFlow);
    // Both operands are generated before the call expression is built, so their setup code comes
    // before the assignment that refers to their variable names.
    String arg2VarName = tracker.generateConventionally(m_operand2,dataFlow);

    // Generate the target variable's name.
    String resultVarName = dataFlow.generateNewLocalVariableName(targetVariableName);

    // Generate a declaration and assignment of the call result to
    // a new temporary variable.
    dataFlow.appendAssignment(resultVarName,getType(typeEnvironment,
                                                    tracker.m_bindingEnvironment),
                              BasisLibrary.class.getName()+".unparsed_entity_uriF("+arg1VarName+", "+arg2VarName+")",
                              tracker);

    // That is the name returned.
    return resultVarName;
  }

  public void generateCode(BCELCodeGenerationHelper codeGen,
                           CodeGenerationTracker tracker,
                           String targetVariableName,
                           InstructionHandle src,
                           InstructionListBuilder listBuilder)
  {
    // Build method signature
    ArrayType argType = BCELCodeGenerationHelper.s_charArrayType;
    // The second parameter and the result share the char[] type, so the invoked signature is
    // (cursor, char[]) returning char[].
    Type returnType = argType;

    // Emit code to put arguments on the stack in specified order
    tracker.generateConventionally(m_operand1,codeGen,null,listBuilder);
    // Operand one is pushed first because it fills the cursor parameter; reversing these two calls
    // would leave the stack out of step with the declared parameter types.
    tracker.generateConventionally(m_operand2,codeGen,null,listBuilder);

    // Emit call to unparsed_entity_uriF function.
    listBuilder.appendInvokeStatic(BasisLibrary.class.getName(),
                                   "unparsed_entity_uriF",returnType,
                                   new Type[] {CursorType.s_bcelType,
                                               argType});
  }

  public FcgType generateCode(FcgCodeGen codeGen,
                              CodeGenerationTracker tracker,
                              String varName,
                              boolean unshared,
                              FcgInstructionList il)
  {
    // Two is the argument count given to invokeClassMethod, one for each operand generated just
    // below.
    int typeCount = 2;
    FcgType returnType = FcgType.CHAR_ARRAY;

    tracker.generateConventionally(m_operand1,codeGen,il);
    tracker.generateConventionally(m_operand2,codeGen,il);
    il.invokeClassMethod(FcgType.BASIS_LIBRARY,"unparsed_entity_uriF",
        returnType,typeCount);
    return returnType;
  }

  public Object evaluate(Environment env, Function currentFunction,
                         IDebuggerInterceptor debugger, boolean allowUnshared)
  {
    // The enter call here and the Debugger.leave call at the end bracket the whole evaluation,
    // operand evaluation included.
    if(null!=debugger)
      debugger.enter(this,env,currentFunction);
    // Interpret arg0.
    CursorStream cursorStream =
      (CursorStream)m_operand1.evaluate(env,currentFunction,debugger,false);

    // Interpret arg1.
    IStream uriStream =
      (IStream)m_operand2.evaluate(env,currentFunction,debugger,false);

    // The cursor is taken out of the cursor stream and the string stream is flattened to a char[]
    // to fit the library signature.
    char[] result = BasisLibrary.unparsed_entity_uriF(cursorStream.getCursor(),
                                                      uriStream.toCharArray());

    // The char[] result is wrapped in a StringStream, so the interpreter returns the
    // character-stream type that typeCheck and getType report.
    return Debugger.leave(debugger,this,env,currentFunction,
                          new StringStream(new String(result)));
  }

  public Instruction cloneWithoutTypeInformation()
  {
    return new UnparsedEntityUriInstruction(m_operand1.cloneWithoutTypeInformation(),
                                            m_operand2.cloneWithoutTypeInformation());
  }

  /**
   * This goes through the one-argument constructor, so the copy has "__current__" as its first
   * operand and instr as its second.
   */
  public Instruction cloneWithoutTypeInformation(Instruction instr)
  {
    return new UnparsedEntityUriInstruction(instr);
  }

  public Instruction cloneWithoutTypeInformation(Instruction instr1,
                                                 Instruction instr2)
  {
    return new UnparsedEntityUriInstruction(instr1, instr2);
  }

  public com.ibm.xylem.Type typeCheck(TypeEnvironment env, BindingEnvironment benv,
                        LinkedList errors)
    throws TypeCheckException
  {
    // Initially check children for things like
    // undefined variables.
    super.doDefaultTypeCheck(env, benv, errors);

    // These two unifications tie operand one to the cursor type and operand two to a char stream,
    // the shapes evaluate later casts to.
    env.unify(m_operand1.typeCheck(env, benv, errors),
              CursorType.s_cursorType,this);
    env.unify(m_operand2.typeCheck(env, benv, errors),
              CharType.s_charType.getStreamType(),this);

    return setCachedType(CharType.s_charType.getStreamType());
  }


  /**
   * Returns the fixed result type without looking at the operands, so it agrees with typeCheck
   * even before type checking has run.
   */
  public com.ibm.xylem.Type getType(TypeEnvironment env, BindingEnvironment benv)
  {
    return CharType.s_charType.getStreamType();
  }

  public String innerToString()
  {
    return "unparsed-entity-uri";
  }
}
