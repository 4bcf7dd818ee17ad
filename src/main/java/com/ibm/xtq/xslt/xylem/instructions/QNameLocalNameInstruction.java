/*
 * Extracts the local part of a QName as a char stream. The operand must type-check as a QName, and
 * typeCheck caches the char stream type as the result. Generated code calls QName.getLocalPart and
 * converts the String to a char array. The interpreter instead wraps the same String in a
 * StringStream, so compiled and interpreted forms hold different run-time objects for the one
 * char-stream type.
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

public class QNameLocalNameInstruction extends UnaryPrimopInstruction {

    public QNameLocalNameInstruction() {
    }

    public QNameLocalNameInstruction(Instruction op) {
        super(op);
    }

    public Instruction cloneWithoutTypeInformation() {
        Instruction i = m_operand.cloneWithoutTypeInformation();
        return new QNameLocalNameInstruction(i);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList errorList)
            throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errorList);

        Type operandType = m_operand.typeCheck(typeEnvironment, bindingEnvironment, errorList);
        typeEnvironment.unify(operandType, QNameType.s_qnameType, this);
        // Unlike the constructors, typeCheck caches the char stream type on the node and returns
        // what setCachedType gives back.
        return setCachedType(CharType.s_charType.getStreamType());
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return CharType.s_charType.getStreamType();
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper pg, CodeGenerationTracker cgt, String varNm,
            boolean shortcut) {

        TypeEnvironment typeEnvironment = cgt.m_typeEnvironment;

        // The result name is reserved before the operand code. For a QName operand q, the emitted
        // assignment reads result = q.getLocalPart().toCharArray().
        String resultName = pg.generateNewLocalVariableName(varNm);
        String operand = cgt.generateConventionally(m_operand, pg);
        pg.appendAssignment(resultName, getType(typeEnvironment, cgt.m_bindingEnvironment), operand + ".getLocalPart().toCharArray()",
                cgt);

        return resultName;
    }

    /**
     * The stack goes QName, then String, then char array. Both calls are no-argument instance
     * calls, and each consumes the value the previous step left.
     */
    public void generateCode(BCELCodeGenerationHelper pg, CodeGenerationTracker cgt, String NO_VARIABLE,
            InstructionHandle incomingStack, InstructionListBuilder pgil) {

        // stack [QName]
        cgt.generateConventionally(m_operand, pg, null, pgil);

        // stack [String]
        pgil.appendInvokeMethod(javax.xml.namespace.QName.class.getName(), "getLocalPart", JavaObjectType.s_javaStringType);

        // stack [CharArray]
        pgil.appendInvokeMethod(java.lang.String.class.getName(), "toCharArray", CharType.s_charType.getStreamType());
    }

    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker cgt, String NO_VAR, boolean shortcut,
            FcgInstructionList il) {

        // [stack] => QName
        FcgClassReferenceType FcgQNameType = gen.getClassReferenceType(javax.xml.namespace.QName.class.getName());

        cgt.generateConventionally(m_operand, gen, il);

        // [stack] => String
        il.invokeInstanceMethod(FcgQNameType, "getLocalPart", FcgType.STRING, 0);

        // [stack] => CharArray
        il.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);

        // CHAR_ARRAY is the declared result, matching what convertExpr left on the stack after
        // getLocalPart.
        return FcgType.CHAR_ARRAY;
    }

    public String innerToString() {
        return "qname-local-name";
    }

    public Object evaluate(Environment env, Function f, IDebuggerInterceptor dbger, boolean shortcut) {
        if (null != dbger)
            dbger.enter(this, env, f);
        // The operand must evaluate to a QName object. Its local part becomes a StringStream; for
        // example, a QName with local part "item" yields a stream of the characters i, t, e, m.
        QName qname = (QName) m_operand.evaluate(env, f, dbger, false);
        return Debugger.leave(dbger, this, env, f, new StringStream(qname.getLocalPart()));
    }

    /**
     * Wraps the given operand directly, without cloning it as the no-argument variant does.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new QNameLocalNameInstruction(operand);
    }

}
