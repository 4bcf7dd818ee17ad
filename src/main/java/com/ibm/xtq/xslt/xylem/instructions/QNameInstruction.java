/*
 * Builds a javax.xml.namespace.QName from three char-stream operands, taken in the order
 * namespace, prefix, local name. The QName constructor takes namespace, local part, prefix, so
 * every back end reorders them to operands 1, 3, 2 and turns each char stream into a String before
 * the call. The data-flow generator uses new String(...), the BCEL generator
 * String.valueOf(char[]), the FCG generator a conversion to STRING, and the interpreter
 * IStream.toCharArray. All three operands must type-check as char streams, and the result is
 * always the QName type.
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

public class QNameInstruction extends TernaryPrimopInstruction {

    /**
     * FCG reference to the QName class; being static, it is set by the first FCG generateCode call
     * on any instance and reused by every later call.
     */
    private static FcgClassReferenceType s_FcgQNameType;

    public QNameInstruction() {
    }

    public QNameInstruction(Instruction op1, Instruction op2, Instruction op3) {
        super(op1, op2, op3);
        setCachedType(QNameType.s_qnameType);
    }

    /**
     * Each string becomes a char-stream literal, kept in the same namespace, prefix, local name
     * order as the operands.
     */
    public QNameInstruction(String ns, String prefix, String localname) {
        this(StreamInstruction.charStreamLiteral(ns), StreamInstruction.charStreamLiteral(prefix),
                StreamInstruction.charStreamLiteral(localname));
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return QNameType.s_qnameType;
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper pg, CodeGenerationTracker cgt, String varNm,
            boolean shortcut) {

        TypeEnvironment typeEnvironment = cgt.m_typeEnvironment;

        // All operand code is emitted before the result name is reserved. For namespace n, prefix
        // p and local name l, the assignment then reads result = new QName(new String(n), new
        // String(l), new String(p)).
        String operand1 = cgt.generateConventionally(m_operand1, pg);
        String operand2 = cgt.generateConventionally(m_operand2, pg);
        String operand3 = cgt.generateConventionally(m_operand3, pg);
        String resultName = pg.generateNewLocalVariableName(varNm);

        // Copy the char streams into strings: QName(namespace, localname, prefix).
        pg.appendAssignment(resultName, getType(typeEnvironment, cgt.m_bindingEnvironment), "new "
                + javax.xml.namespace.QName.class.getName() + "(" + "new String(" + operand1 + "), " + "new String(" + operand3 + "), "
                + "new String(" + operand2 + "))", cgt);
        return resultName;
    }

    /**
     * Bytecode: new QName(namespace, localname, prefix), each char stream copied into a String.
     */
    public void generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper, CodeGenerationTracker cgt,
            String varNm, org.apache.bcel.generic.InstructionHandle next, com.ibm.xylem.codegen.bcel.InstructionListBuilder ilb) {
        org.apache.bcel.generic.Type string = org.apache.bcel.generic.Type.STRING;
        ilb.appendNew(QName.class.getName());
        ilb.appendDUP();
        // The array fixes the push order to the constructor parameters: operand 1 (namespace),
        // operand 3 (local name), operand 2 (prefix).
        Instruction[] operands = { m_operand1, m_operand3, m_operand2 };
        for (int i = 0; i < operands.length; i++) {
            cgt.generateConventionally(operands[i], helper, null, ilb);
            ilb.appendInvokeStatic("java.lang.String", "valueOf", string, new org.apache.bcel.generic.ArrayType(org.apache.bcel.generic.Type.CHAR, 1));
        }
        // After the loop the stack holds two QName references and three Strings; the constructor
        // consumes one reference and the Strings, leaving the new QName.
        ilb.appendInvokeConstructor(QName.class.getName(), string, string, string);
    }

    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker cgt, String NO_VAR, boolean shortcut,
            FcgInstructionList il) {

        // Resolve the QName class reference once.
        if (s_FcgQNameType == null) {
            s_FcgQNameType = gen.getClassReferenceType(javax.xml.namespace.QName.class.getName());
        }

        // Stack [namespace, localname, prefix], the order of the QName constructor
        il.convertExpr(cgt.generateConventionally(m_operand1, gen, false, il), FcgType.STRING);
        il.convertExpr(cgt.generateConventionally(m_operand3, gen, false, il), FcgType.STRING);
        il.convertExpr(cgt.generateConventionally(m_operand2, gen, false, il), FcgType.STRING);
        // The count of 3 consumes the three converted Strings in the order pushed, leaving the
        // QName, whose class reference is returned as the expression type.
        il.createObjectExpr(s_FcgQNameType, 3);
        return s_FcgQNameType;

    }

    public Instruction cloneWithoutTypeInformation() {
        Instruction op1 = m_operand1.cloneWithoutTypeInformation();
        Instruction op2 = m_operand2.cloneWithoutTypeInformation();
        Instruction op3 = m_operand3.cloneWithoutTypeInformation();
        return new QNameInstruction(op1, op2, op3);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList errorList)
            throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errorList);

        Type oper1Type = m_operand1.typeCheck(typeEnvironment, bindingEnvironment, errorList);
        // Each operand is unified with the char stream type in operand order; the returned type
        // does not depend on the outcome.
        typeEnvironment.unify(oper1Type, CharType.s_charType.getStreamType(), this);

        Type oper2Type = m_operand2.typeCheck(typeEnvironment, bindingEnvironment, errorList);
        typeEnvironment.unify(oper2Type, CharType.s_charType.getStreamType(), this);

        Type oper3Type = m_operand3.typeCheck(typeEnvironment, bindingEnvironment, errorList);
        typeEnvironment.unify(oper3Type, CharType.s_charType.getStreamType(), this);

        return QNameType.s_qnameType;
    }

    public String innerToString() {
        return "qname";
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2, Instruction operand3) {
        return new QNameInstruction(operand1, operand2, operand3);
    }

    public Object evaluate(Environment env, Function f, IDebuggerInterceptor dbger, boolean shortcut) {
        if (null != dbger)
            dbger.enter(this, env, f);
        // Operands are evaluated in the order 1, 2, 3 (namespace, prefix, local name), so their
        // side effects follow that order even though the constructor receives them as 1, 3, 2.
        IStream namespaceStream = (IStream) m_operand1.evaluate(env, f, dbger, false);
        IStream prefixStream = (IStream) m_operand2.evaluate(env, f, dbger, false);
        IStream localnameStream = (IStream) m_operand3.evaluate(env, f, dbger, false);
        // Each stream is copied out with toCharArray into a new String. For example, streams
        // "urn:x", "p" and "item" produce a QName with namespace "urn:x", local part "item" and
        // prefix "p".
        QName result = new QName(new String(namespaceStream.toCharArray()), new String(localnameStream.toCharArray()), new String(
                prefixStream.toCharArray()));
        return Debugger.leave(dbger, this, env, f, result);
    }

}
