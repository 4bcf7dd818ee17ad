/*
 * Compiles and interprets a boolean primitive that asks a cursor, through isNodeSchemaType,
 * whether its node matches two strings taken from char-stream operands. typeCheck requires a
 * cursor for the first operand and char streams for the second and third, and fixes the result as
 * boolean. Both the generated Java expression and evaluate answer false for an empty cursor.
 * Otherwise they pass the second and third operands, converted to strings and kept in that order,
 * to isNodeSchemaType.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.common.utils.Assert;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.TernaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

public class GetSchemaTypeMatchesInstruction extends TernaryPrimopInstruction {

    public GetSchemaTypeMatchesInstruction() {
    }

    public GetSchemaTypeMatchesInstruction(Instruction left, Instruction middle, Instruction right) {
        super(left, middle, right);
    }

    /**
     * Uses the context identifier as the left operand.
     */
    public GetSchemaTypeMatchesInstruction(Instruction middle, Instruction right) {
        // The cursor bound to __context__ fills the first slot, and middle and right become the
        // first and second arguments of isNodeSchemaType.
        this(new IdentifierInstruction("__context__"), middle, right);
    }

    public Instruction cloneWithoutTypeInformation() {
        // All three operands are cloned for the new instance.
        return new GetSchemaTypeMatchesInstruction(
                m_operand1.cloneWithoutTypeInformation(),
                m_operand2.cloneWithoutTypeInformation(),
                m_operand3.cloneWithoutTypeInformation());
    }

    //we require that the context should be of Cursor type.
    public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList resultList) throws TypeCheckException {
        // After the default check, the operands are checked in order, each unified right after its
        // own check: the first with the cursor type, the second and third with the char-stream
        // type.
        super.doDefaultTypeCheck(typeEnv, bindingEnv, resultList);
        Type arg1Type = m_operand1.typeCheck(typeEnv, bindingEnv, resultList);
        typeEnv.unify(arg1Type, CursorType.s_cursorType, this);
        Type arg2Type = m_operand2.typeCheck(typeEnv, bindingEnv, resultList);
        typeEnv.unify(arg2Type, CharType.s_charType.getStreamType(), this);
        Type arg3Type = m_operand3.typeCheck(typeEnv, bindingEnv, resultList);
        typeEnv.unify(arg3Type, CharType.s_charType.getStreamType(), this);
        // The boolean result is cached, and getType returns the same type unconditionally.
        return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
        return BooleanType.s_booleanType;
    }


    public String generateCodeBasedOnDataFlow(
            DataFlowCodeGenerationHelper genHelper,
            CodeGenerationTracker tracker,
            String requiredLocalName,
            boolean canClobberNameByReturningIt) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;

        String result = genHelper.generateNewLocalVariableName(requiredLocalName);

        // All three operands are generated, in order, before the assignment, so their code runs
        // even when the cursor turns out to be empty.
        String arg1Name = tracker.generateConventionally(m_operand1, genHelper);
        String arg2Name = tracker.generateConventionally(m_operand2, genHelper);
        String arg3Name = tracker.generateConventionally(m_operand3, genHelper);

        // With operands named c, a and b this emits c.isEmpty() ? false : (c.isNodeSchemaType(new
        // String(a), new String(b)) ? true : false), so the Strings are built only for a non-empty
        // cursor.
        genHelper.appendAssignment(
                result,
                getType(typeEnv, tracker.m_bindingEnvironment),
                arg1Name
                    + ".isEmpty() ? "
                    + "false : ("
                    + arg1Name
                    + ".isNodeSchemaType(new String("
                    + arg2Name
                    + "), new String("
                    + arg3Name
                    + ")) ? "
                    + "true : false)",
                tracker);

        return result;
    }

    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker tracker, String requiredLocalName, boolean canClobberNameByReturningIt, FcgInstructionList list) {
        Assert.assertNotImplemented();
        String result = gen.generateNewLocalVariableName(requiredLocalName);
        FcgVariable resultVar = list.defineVar(null, FcgType.CHAR_ARRAY, result, false);
        list.convertExpr(tracker.generateConventionally(m_operand2, gen, false, list), FcgType.STRING);
        list.convertExpr(tracker.generateConventionally(m_operand3, gen, false, list), FcgType.STRING);
        String cursorVarName = gen.generateNewLocalVariableName();
        tracker.generateConventionally(m_operand1, gen, list);
        FcgVariable cursorVar = list.defineVar(null, FcgType.XDMCURSOR, cursorVarName, true);
        list.loadVar(cursorVar);
        list.invokeInterfaceMethod(FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
        list.beginIf();
        list.loadClassField(FcgType.RUNTIME_LIBRARY, "s_emptyCharStream", FcgType.CHAR_ARRAY);
        list.storeVarStmt(resultVar);
        list.beginElse();
        list.loadVar(cursorVar);
        list.invokeInterfaceMethod(FcgType.XDMCURSOR, "isNodeSchemaType", FcgType.BOOLEAN, 2);
        list.storeVarStmt(resultVar);
        list.endIf();
        list.loadVar(resultVar);
        return FcgType.BOOLEAN;
    }

    public void generateCode(
            BCELCodeGenerationHelper genHelper,
            CodeGenerationTracker tracker,
            String requiredLocalName,
            InstructionHandle falseTarget,
            InstructionListBuilder iList) {


        Assert.assertNotImplemented();

    }

    public String innerToString() {
        return "get-schema-type-match";
    }

    /**
     * Only the first operand is replaced. The new instance shares the existing second and third
     * operand objects rather than cloning them.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand1) {
        return new GetSchemaTypeMatchesInstruction(operand1, m_operand2, m_operand3);
    }

    /**
     * The three given operands are used as they are, without being cloned.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2, Instruction operand3) {
        return new GetSchemaTypeMatchesInstruction(operand1, operand2, operand3);
    }


    public Object evaluate(Environment env,
                           Function currentFunc,
                           IDebuggerInterceptor debuggerInterceptor,
                           boolean evaluateSubInstructions) {
        if (null != debuggerInterceptor) {
            debuggerInterceptor.enter(this, env, currentFunc);
        }

        // Every operand is evaluated before the emptiness test. The first is cast to CursorStream
        // and the others to IStream, and a value of another type fails at its cast.
        XDMCursor arg1 = ((CursorStream) m_operand1.evaluate(env, currentFunc, debuggerInterceptor, false)).getCursor();
        IStream arg2 = (IStream) m_operand2.evaluate(env, currentFunc, debuggerInterceptor, false);
        IStream arg3 = (IStream) m_operand3.evaluate(env, currentFunc, debuggerInterceptor, false);

        if (arg1.isEmpty())
        {
            // An empty cursor answers FALSE without reading the contents of the two streams.
            return Debugger.leave(debuggerInterceptor, this, env, currentFunc, Boolean.FALSE);
        }

        // Each stream is flattened to its full char array and wrapped as a String, matching the
        // two String parameters of isNodeSchemaType.
        String str1 = new String(arg2.toCharArray());
        String str2 = new String(arg3.toCharArray());

        // The primitive result is mapped to the shared Boolean.TRUE or Boolean.FALSE instance and
        // passed through Debugger.leave, which pairs with the enter call above.
        boolean res = arg1.isNodeSchemaType(str1, str2);
        if (res == true) {
            return Debugger.leave(debuggerInterceptor, this, env, currentFunc, Boolean.TRUE);
        } else
        {
            return Debugger.leave(debuggerInterceptor, this, env, currentFunc, Boolean.FALSE);
        }
    }


    public void toString(PrettyPrinter p, int depth) {
        p.printFormOpen(innerToString(), depth);
        // The cursor and the two string operands are printed, followed by the deprecated token.
        Instruction operand = getChildInstruction(0);
        if (operand != null) {
            operand.toString(p, depth + 1);
        } else {
            p.printToken("null", depth + 1);
        }
        // Unlike the first child, these two are read straight from the fields and printed in
        // operand order.
        m_operand2.toString(p, depth + 1);
        m_operand3.toString(p, depth + 1);
        p.printToken("__deprecated__dom__", depth + 1);
        p.printFormClose(depth);
    }

}
