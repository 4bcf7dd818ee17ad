/*
 * Takes one operand that yields a javax.xml.namespace.QName and produces its namespace URI as a
 * character stream. typeCheck requires the operand to have the QName type and gives the result the
 * char stream type, which getType also returns. The same conversion is emitted as Java source text
 * (data-flow form), as BCEL bytecode and through the Fcg builder, and evaluate performs it
 * directly in the interpreter. Each path handles the operand first, so its QName value exists
 * before getNamespaceURI is called on it.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.xylem.types.QNameType;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.JavaObjectType;

import java.util.LinkedList;

import javax.xml.namespace.QName;

public class QNameNamespaceURIInstruction extends UnaryPrimopInstruction{
  public QNameNamespaceURIInstruction() {
  }

  public QNameNamespaceURIInstruction(Instruction oper) {
    super(oper);
  }

  /**
   * @see com.ibm.xylem.Instruction#cloneWithoutTypeInformation()
   */
  public Instruction cloneWithoutTypeInformation() {
    // The operand is cloned as well, so the copy shares no operand node with this instruction.
    return new QNameNamespaceURIInstruction(m_operand.cloneWithoutTypeInformation());
  }


  /**
   * @see com.ibm.xylem.Instruction#typeCheck(TypeEnvironment, BindingEnvironment, LinkedList)
   */
  public Type typeCheck(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnv,
                        LinkedList typeChecksPending)
    throws TypeCheckException
  {
    // The default check runs before the operand is checked.
    doDefaultTypeCheck(typeEnvironment, bindingEnv, typeChecksPending);
    Type operand = m_operand.typeCheck(typeEnvironment,
                                   bindingEnv,
                                   typeChecksPending);
    // Unification ties the operand's type to the QName type; this instruction is passed as the
    // context for any mismatch.
    typeEnvironment.unify(operand,
                          QNameType.s_qnameType,
                          this);

    // setCachedType stores the char stream type and also returns it, so the cached type and the
    // result match getType.
    return setCachedType(CharType.s_charType.getStreamType());
  }


  /**
   * @see com.ibm.xylem.Instruction#getType(TypeEnvironment, BindingEnvironment)
   */
  public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnv)
  {
    // The result type does not depend on either environment.
    return CharType.s_charType.getStreamType();
  }

  /**
   * @see com.ibm.xylem.Instruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String basename, boolean isOnControlFlowPath)
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                            CodeGenerationTracker tracker,
                                            String basename,
                                            boolean isOnControlFlowPath)
  {
	  // This local only feeds the getType call below.
	  TypeEnvironment m_typeEnvironment = tracker.m_typeEnvironment;
	  Type             type         = getType(m_typeEnvironment, tracker.m_bindingEnvironment);
    String lvar = helper.generateNewLocalVariableName(basename);
    // The operand's code is generated first and its result variable name is returned, so the
    // expression below can refer to the QName it holds.
    String qnameStrand = tracker.generateConventionally(m_operand, helper);
    // For an operand variable named q3 this gives "q3.getNamespaceURI().toCharArray()", so the
    // char stream is held as a char array.
    String locExpr = qnameStrand + ".getNamespaceURI().toCharArray()";
    helper.appendAssignment(lvar, type, locExpr, tracker);
  	return lvar;
  }

  /**
   * @see com.ibm.xylem.Instruction#generateCode(BCELCodeGenerationHelper, CodeGenerationTracker, String, InstructionHandle, InstructionListBuilder)
   */
  public void generateCode(BCELCodeGenerationHelper  helper,
                           CodeGenerationTracker     tracker,
                           String                    varName,
                           InstructionHandle         target,
                           InstructionListBuilder    builder)
  {
    // The operand leaves a QName on the stack; getNamespaceURI replaces it with a String, and
    // toCharArray turns that into the char array used for a char stream. varName and target are
    // not used.
    tracker.generateConventionally(m_operand, helper, null, builder);
    builder.appendInvokeMethod("javax.xml.namespace.QName", "getNamespaceURI", JavaObjectType.s_javaStringType);
    builder.appendInvokeMethod("java.lang.String", "toCharArray", CharType.s_charType.getStreamType());
  }

  /*
   * @see com.ibm.xylem.Instruction#generateCode(FcgCodeGen, CodeGenerationTracker, String, boolean, FcgInstructionList).
   */
  public FcgType generateCode(FcgCodeGen              helper, 
                              CodeGenerationTracker   tracker,
                              String                  varName,
                              boolean                 varIsLiveAfterOnThisTrace,
                              FcgInstructionList      builder)
  {
    // The QName class reference names the receiver type for the instance call below.
    FcgClassReferenceType qnameClsType = helper.getClassReferenceType(QName.class.getName());
    tracker.generateConventionally(m_operand, helper, builder);
    builder.invokeInstanceMethod(qnameClsType, "getNamespaceURI", FcgType.STRING, 0);
    // The String result is converted to a char array, matching the char stream type this method
    // returns.
    builder.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);
    return FcgType.CHAR_ARRAY;
  }

  public String innerToString()
  {
  	return "qname-namespace-uri";
  }

  /**
   * @see com.ibm.xylem.Instruction#evaluate(Environment, Function, IDebuggerInterceptor, boolean)
   */
  public Object evaluate(Environment env, Function fun, IDebuggerInterceptor debugger, boolean followMultivals)
  {
    if ( null != debugger )
      debugger.enter( this, env, fun );

    // The operand is evaluated with followMultivals false and cast to QName; any other value type
    // fails with a ClassCastException.
    QName qname = (QName) m_operand.evaluate(env, fun, debugger, false);
    // The interpreter represents char streams as StringStream values, so the URI string is wrapped
    // here.
    StringStream stream = new StringStream( qname.getNamespaceURI() );
    // Debugger.leave is called even when debugger is null, and its return value is what evaluate
    // returns.
    return Debugger.leave(debugger,this, env, fun, stream);
  }

  /**
   * Wraps the given operand as it is, without cloning it.
   */
  public Instruction cloneWithoutTypeInformation(Instruction op) {
    return new QNameNamespaceURIInstruction(op);
  }
}
