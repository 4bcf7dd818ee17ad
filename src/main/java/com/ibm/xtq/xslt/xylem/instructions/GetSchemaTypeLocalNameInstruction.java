/*
 * Compiles and interprets a primitive that turns a cursor into the local name of its node's schema
 * type, delivered as a char stream. typeCheck requires the operand to have the cursor type and
 * fixes the result as a char stream. The Java-source generator, the Fcg instruction list, the BCEL
 * bytecode and the interpreter's evaluate all follow one rule: an empty cursor gives an empty char
 * stream, and any other cursor's getSchemaTypeLocalName() string is converted to chars. Each path
 * evaluates the operand before testing for emptiness.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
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
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

public class GetSchemaTypeLocalNameInstruction extends UnaryPrimopInstruction {

    public GetSchemaTypeLocalNameInstruction(Instruction inst) {
        super(inst);
    }

    /**
     * With no argument, the operand is the identifier __context__, so the instruction reads
     * whatever cursor the enclosing scope binds to that name.
     */
    public GetSchemaTypeLocalNameInstruction() {
        this(new IdentifierInstruction("__context__"));
    }

    /**
     * The operand subtree is cloned as well, so the copy carries no type information from the
     * original tree.
     */
    public Instruction cloneWithoutTypeInformation() {
        return new GetSchemaTypeLocalNameInstruction(m_operand.cloneWithoutTypeInformation());
    }

    //we require that the context should be of Cursor type.
    public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList resultList) throws TypeCheckException {
        // The default check runs first. Only then is the operand checked and its type unified with
        // the cursor type, which is where a non-cursor operand is reported.
        super.doDefaultTypeCheck(typeEnv, bindingEnv, resultList);
        Type argType = m_operand.typeCheck(typeEnv, bindingEnv, resultList);
        typeEnv.unify(argType, CursorType.s_cursorType, this);
        return setCachedType(CharType.s_charType.getStreamType());

    }

    /**
     * Returns the fixed result type without looking at the operand, so it agrees with typeCheck
     * even if called before it.
     */
    public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
        return CharType.s_charType.getStreamType();
    }

    public String generateCodeBasedOnDataFlow(
            DataFlowCodeGenerationHelper genHelper,
            CodeGenerationTracker tracker,
            String requiredLocalName,
            boolean canClobberNameByReturningIt) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;

        String result = genHelper.generateNewLocalVariableName(requiredLocalName);

        // The operand's code is generated first and its value named, and that name is spliced
        // twice into the expression below.
        String argName = tracker.generateConventionally(m_operand, genHelper);

        // For an operand named c1, the emitted assignment reads c1.isEmpty() ?
        // <RuntimeLibrary>.s_emptyCharStream : c1.getSchemaTypeLocalName().toCharArray(), so the
        // name is looked up only on a non-empty cursor.
        genHelper.appendAssignment(
                result,
                getType(typeEnv, tracker.m_bindingEnvironment),
                argName
                        + ".isEmpty() ? "
                        + RuntimeLibrary.class.getName() + ".s_emptyCharStream : "
                        + argName + ".getSchemaTypeLocalName().toCharArray()",
                tracker);

        return result;
    }

    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker tracker, String requiredLocalName, boolean canClobberNameByReturningIt, FcgInstructionList list) {
        String result = gen.generateNewLocalVariableName(requiredLocalName);
        // The char-array result variable is declared before the branch so that both arms can store
        // into it.
        FcgVariable resultVar = list.defineVar(null, FcgType.CHAR_ARRAY, result, false);
        String cursorVarName = gen.generateNewLocalVariableName();
        tracker.generateConventionally(m_operand, gen, list);
        // The cursor the operand just produced is kept in its own variable because it is loaded
        // twice: for isEmpty and again in the else arm.
        FcgVariable cursorVar = list.defineVar(null, FcgType.XDMCURSOR, cursorVarName, true);
        list.loadVar(cursorVar);
        list.invokeInterfaceMethod(FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
        list.beginIf();
        list.loadClassField(FcgType.RUNTIME_LIBRARY, "s_emptyCharStream", FcgType.CHAR_ARRAY);
        list.storeVarStmt(resultVar);
        list.beginElse();
        list.loadVar(cursorVar);
        list.invokeInterfaceMethod(FcgType.XDMCURSOR, "getSchemaTypeLocalName", FcgType.STRING, 0);
        list.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);
        list.storeVarStmt(resultVar);
        list.endIf();
        // After endIf the stored result is reloaded, leaving one char array as the value of the
        // whole instruction.
        list.loadVar(resultVar);
        return FcgType.CHAR_ARRAY;
    }


    public void generateCode(
            BCELCodeGenerationHelper genHelper,
            CodeGenerationTracker tracker,
            String requiredLocalName,
            InstructionHandle falseTarget,
            InstructionListBuilder iList) {

        tracker.generateConventionally(
                m_operand,
                genHelper,
                null,
                iList);

        // The cursor is duplicated because isEmpty consumes one copy and each branch still needs
        // the other.
        iList.appendDUP();
        //append the code for isEmpty
        iList.appendInvokeInterface(
                CursorType.s_className,
                "isEmpty",
                BasicType.BOOLEAN);
        SwitchBuilder switchBuilder = new SwitchBuilder(iList, 1);

        //cursor is empty
        switchBuilder.startTestTrue();
        // The empty branch discards the leftover cursor copy before pushing the constant empty
        // char stream, so both branches leave exactly one char array on the stack.
        iList.appendPop();
        StreamInstruction.insertCharStreamConstant(
                "", genHelper, iList);
        switchBuilder.endTest();
        switchBuilder.startElse();
        //cursor not empty
        //invoke getSchemaTypeLocalName()
        iList.appendInvokeInterface(CursorType.s_className, "getSchemaTypeLocalName", BasicType.STRING);
        //convert the string to char[]
        iList.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType);
        switchBuilder.endElse();

    }


    public String innerToString() {
        return "get-schema-type-local-name";
    }


    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new GetSchemaTypeLocalNameInstruction(operand);
    }


    public Object evaluate(Environment env,
                           Function currentFunc,
                           IDebuggerInterceptor debuggerInterceptor,
                           boolean evaluateSubInstructions) {
        if (null != debuggerInterceptor) {
            debuggerInterceptor.enter(this, env, currentFunc);
        }

        // The operand is evaluated with evaluateSubInstructions false and must yield a
        // CursorStream; any other result fails at this cast.
        XDMCursor arg = ((CursorStream) m_operand.evaluate(env, currentFunc, debuggerInterceptor, false)).getCursor();

        if (arg.isEmpty())
        {
            // Every exit goes through Debugger.leave with the returned value, matching the enter
            // call made above when an interceptor is present.
            return Debugger.leave(debuggerInterceptor, this, env, currentFunc, new StringStream(""));
        }

        return Debugger.leave(debuggerInterceptor, this, env, currentFunc, new StringStream(arg.getSchemaTypeLocalName()));
    }

    public void toString(PrettyPrinter p, int depth) {
        p.printFormOpen(innerToString(), depth);
        Instruction operand = getChildInstruction(0);
        if (operand != null) {
            operand.toString(p, depth + 1);
        } else {
            p.printToken("null", depth + 1);
        }
        // After the operand, or the token null when there is none, the form ends with the
        // __deprecated__dom__ token.
        p.printToken("__deprecated__dom__", depth + 1);
        p.printFormClose(depth);

    }
}
