/*
 * Builds a QName from three char-stream operands, taken in the order namespace URI, local name,
 * prefix. The three-operand constructor fixes the cached type at once, and the string constructor
 * wraps plain strings as char-stream literals before delegating to it. The no-argument constructor
 * sets no type, which typeCheck supplies later. Each back end (Java source, BCEL, Fcg) and the
 * interpreter's evaluate convert every operand to a String and call the QName(String, String,
 * String) constructor, so operands 1, 2 and 3 must stay in that order to match its parameters.
 */
package com.ibm.xtq.xslt.xylem.instructions;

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
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.TernaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

import javax.xml.namespace.QName;

public class QNameTriplesInstruction extends TernaryPrimopInstruction{
  public QNameTriplesInstruction() {
  }

  public QNameTriplesInstruction(Instruction oper1, Instruction oper2, Instruction oper3) {
    super(oper1, oper2, oper3);
    // The type is known from construction, so it is cached before any typeCheck runs.
    setCachedType(QNameType.s_qnameType);
  }
  
  public QNameTriplesInstruction(String namespace, String localname, String prefix) {
    // For example, ("urn:a", "item", "p") becomes three char-stream literals and evaluates to the
    // QName with URI urn:a, local name item and prefix p.
    this(StreamInstruction.charStreamLiteral(namespace),
         StreamInstruction.charStreamLiteral(localname),
         StreamInstruction.charStreamLiteral(prefix));
  }


  /**
   * @see com.ibm.xylem.Instruction#getType(TypeEnvironment, BindingEnvironment)
   */
  public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnv)
  {
    // The result is always the QName type, whatever the environments hold.
    return QNameType.s_qnameType;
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
	  
    // The char streams are turned into Strings for the QName constructor.
    String namespaceStrand = tracker.generateConventionally(m_operand1, helper);
    // Operands are generated in order 1, 2, 3, so any code they emit comes before the QName
    // construction.
    String localnameStrand = tracker.generateConventionally(m_operand2, helper);
    String prefixStrand    = tracker.generateConventionally(m_operand3, helper);
    String lvar            = helper.generateNewLocalVariableName(basename);
    Type             type  = getType(m_typeEnvironment, tracker.m_bindingEnvironment);
    // With operand variables n, l and p this gives "new javax.xml.namespace.QName(new String(n),
    // new String(l), new String(p))", where each new String copies a char array.
    String locExpr = "new javax.xml.namespace.QName(new String("+namespaceStrand+"), new String("+localnameStrand+"), new String("+prefixStrand+"))";
    
    helper.appendAssignment(lvar, type, locExpr, tracker);
	  return lvar;
  }

  /**
   * @see com.ibm.xylem.Instruction#generateCode(FcgCodeGen, CodeGenerationTracker, String, boolean, FcgInstructionList).
   */
  /**
   * Bytecode: new QName(namespace, localname, prefix), each char stream copied into a String.
   */
  public void generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper, CodeGenerationTracker cgt,
      String varNm, org.apache.bcel.generic.InstructionHandle next, com.ibm.xylem.codegen.bcel.InstructionListBuilder ilb) {
    org.apache.bcel.generic.Type string = org.apache.bcel.generic.Type.STRING;
    // NEW pushes an uninitialised reference and DUP copies it. The constructor call consumes one
    // copy and the other stays on the stack as the result.
    ilb.appendNew(QName.class.getName());
    ilb.appendDUP();
    Instruction[] operands = { m_operand1, m_operand2, m_operand3 };
    // Each operand pushes a char array, which String.valueOf(char[]) replaces with a String. After
    // the loop the stack holds the reference twice, followed by namespace, local name and prefix
    // in constructor order.
    for (int i = 0; i < operands.length; i++) {
      cgt.generateConventionally(operands[i], helper, null, ilb);
      ilb.appendInvokeStatic("java.lang.String", "valueOf", string, new org.apache.bcel.generic.ArrayType(org.apache.bcel.generic.Type.CHAR, 1));
    }
    // Runs the three-String constructor, leaving the initialised QName on the stack.
    ilb.appendInvokeConstructor(QName.class.getName(), string, string, string);
  }

  public FcgType generateCode(FcgCodeGen              helper, 
                             CodeGenerationTracker    tracker,
                             String                   varName,
                             boolean                  varIsLiveAfterOnThisTrace,
                             FcgInstructionList       builder)
  {
    // The QName class reference is the type created below and also the type this method returns.
    FcgClassReferenceType qnameStream = helper.getClassReferenceType(QName.class.getName());

    // Each operand is generated with false as the third argument, and its resulting type is
    // converted to STRING, so the three strings are ready in constructor order.
    builder.convertExpr(
      tracker.generateConventionally(m_operand1, helper, false, builder),
                                     FcgType.STRING);
    builder.convertExpr(
      tracker.generateConventionally(m_operand2, helper, false, builder),
                                     FcgType.STRING);
    builder.convertExpr(
      tracker.generateConventionally(m_operand3, helper, false, builder),
                                     FcgType.STRING);
    // The three converted strings are the constructor's arguments, as the count 3 states.
    builder.createObjectExpr(qnameStream, 3);
    return qnameStream;
  }

  /**
   * @see com.ibm.xylem.Instruction#cloneWithoutTypeInformation()
   */
  public Instruction cloneWithoutTypeInformation()
  {
    return new QNameTriplesInstruction(m_operand1.cloneWithoutTypeInformation(),
                                       m_operand2.cloneWithoutTypeInformation(),
                                       m_operand3.cloneWithoutTypeInformation());
  }


  /**
   * @see com.ibm.xylem.Instruction#typeCheck(TypeEnvironment, BindingEnvironment, LinkedList)
   */
  public Type typeCheck(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnv,
                        LinkedList typeChecksPending)
    throws TypeCheckException
  {
    // The default check runs first; each operand is then checked and unified with the char stream
    // type, with this instruction as the context for any mismatch.
    doDefaultTypeCheck(typeEnvironment, bindingEnv, typeChecksPending);
    Type operand1 = m_operand1.typeCheck(typeEnvironment, bindingEnv, typeChecksPending);
    typeEnvironment.unify(operand1, CharType.s_charType.getStreamType(), this);
    Type operand2 = m_operand2.typeCheck(typeEnvironment, bindingEnv, typeChecksPending);
    typeEnvironment.unify(operand2, CharType.s_charType.getStreamType(), this);
    Type operand3 = m_operand3.typeCheck(typeEnvironment, bindingEnv, typeChecksPending);
    typeEnvironment.unify(operand3, CharType.s_charType.getStreamType(), this);

    // The type is cached here as well, since the no-argument constructor does not set it.
    setCachedType(QNameType.s_qnameType);
    return QNameType.s_qnameType;
  }

  public String innerToString()
  {
    return "qname-triples";
  }

/**
 * Wraps the given operands as they are, without cloning them.
 */
public Instruction cloneWithoutTypeInformation(Instruction op1,
                                                    Instruction op2, Instruction op3) {
    return new QNameTriplesInstruction(op1, op2, op3);
  }

  /**
   * @see com.ibm.xylem.Instruction#evaluate(Environment, Function, IDebuggerInterceptor, boolean)
   */
  public Object evaluate(Environment env, 
                         Function fun,
                         IDebuggerInterceptor debugger,
                         boolean followMultivals)
  {
    if ( null != debugger )
      debugger.enter( this, env, fun );
    // Operands are evaluated in order 1, 2, 3 with followMultivals false, and each must be an
    // IStream.
    IStream namespaceStream = (IStream) m_operand1.evaluate(env, fun, debugger, false);
    IStream localnameStream = (IStream) m_operand2.evaluate(env, fun, debugger, false);
    IStream prefixStream = (IStream) m_operand3.evaluate(env, fun, debugger, false);

    // Each stream's characters are copied into a new String before the QName is built; the result
    // passes through Debugger.leave.
    return Debugger.leave(debugger,
                          this, 
                          env, 
                          fun,
                          new QName( new String( namespaceStream.toCharArray() ),
                                     new String( localnameStream.toCharArray() ),
                                     new String( prefixStream.toCharArray() ) ));
  }
}
