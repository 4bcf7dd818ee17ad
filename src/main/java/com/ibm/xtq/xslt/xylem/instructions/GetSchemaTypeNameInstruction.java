/*
 * Compiles and interprets a primitive that maps a cursor to the name of its node's schema type as
 * a char stream. typeCheck requires a cursor operand and fixes a char-stream result. Generated
 * Java source, the Fcg instruction list, BCEL bytecode and evaluate each compute the operand first
 * and then branch on isEmpty: the empty branch produces an empty char stream, and the other
 * converts getSchemaTypeName() to chars. evaluate turns the name into text through toString() on
 * an Object, whereas the generators call toCharArray() on it directly.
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

/**
 * Yields the schema type name of the node at the cursor as a char stream,
 * or an empty stream if the cursor is empty.
 */
public class GetSchemaTypeNameInstruction extends UnaryPrimopInstruction {

    public GetSchemaTypeNameInstruction(Instruction inst) {
        super(inst);
    }

    public GetSchemaTypeNameInstruction() {
        // Without an argument, the operand defaults to the identifier __context__, so the name is
        // read from the cursor bound to that name.
        this(new IdentifierInstruction("__context__"));
    }

    public Instruction cloneWithoutTypeInformation() {
        // Clones the operand subtree too, so no cached types from the original survive in the
        // copy.
        return new GetSchemaTypeNameInstruction(m_operand.cloneWithoutTypeInformation());
    }

    //we require that the context should be of Cursor type.
    public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList resultList) throws TypeCheckException {
        // The default check runs before the operand is checked. The operand's type is then unified
        // with the cursor type, so a non-cursor operand is reported here.
        super.doDefaultTypeCheck(typeEnv, bindingEnv, resultList);
        Type argType = m_operand.typeCheck(typeEnv, bindingEnv, resultList);
        typeEnv.unify(argType, CursorType.s_cursorType, this);
        return setCachedType(CharType.s_charType.getStreamType());
    }

    /**
     * The same char-stream type that typeCheck caches is returned here without any operand
     * inspection.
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

        // The operand is generated before the assignment, and its variable name appears twice in
        // the expression below.
        String argName = tracker.generateConventionally(m_operand, genHelper);

        // For an operand named c2, the emitted assignment reads c2.isEmpty() ?
        // <RuntimeLibrary>.s_emptyCharStream : c2.getSchemaTypeName().toCharArray(), so
        // getSchemaTypeName runs only on a non-empty cursor.
        genHelper.appendAssignment(
                result,
                getType(typeEnv, tracker.m_bindingEnvironment),
                argName
                    + ".isEmpty() ? "
                    + RuntimeLibrary.class.getName() + ".s_emptyCharStream : "
                    + argName + ".getSchemaTypeName().toCharArray()",
                tracker);

        return result;
    }

    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker tracker, String requiredLocalName, boolean canClobberNameByReturningIt, FcgInstructionList list) {
        String result = gen.generateNewLocalVariableName(requiredLocalName);
        // The result is declared as a char array up front so that both arms of the if below can
        // store into it.
        FcgVariable resultVar = list.defineVar(null, FcgType.CHAR_ARRAY, result, false);
        String cursorVarName = gen.generateNewLocalVariableName();
        tracker.generateConventionally(m_operand, gen, list);
        // The operand's cursor is captured in a fresh variable because it is loaded once for
        // isEmpty and again for getSchemaTypeName.
        FcgVariable cursorVar = list.defineVar(null, FcgType.XDMCURSOR, cursorVarName, true);
        list.loadVar(cursorVar);
        list.invokeInterfaceMethod(FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
        list.beginIf();
        list.loadClassField(FcgType.RUNTIME_LIBRARY, "s_emptyCharStream", FcgType.CHAR_ARRAY);
        list.storeVarStmt(resultVar);
        list.beginElse();
        list.loadVar(cursorVar);
        list.invokeInterfaceMethod(FcgType.XDMCURSOR, "getSchemaTypeName", FcgType.STRING, 0);
        list.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);
        list.storeVarStmt(resultVar);
        list.endIf();
        // Reloading the result after endIf leaves one char array as the instruction's value.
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

        // The cursor is duplicated so that one copy feeds isEmpty and the other stays on the stack
        // for whichever branch runs.
        iList.appendDUP();
        //append the code for isEmpty
        iList.appendInvokeInterface(
                CursorType.s_className,
                "isEmpty",
                BasicType.BOOLEAN);
        SwitchBuilder switchBuilder = new SwitchBuilder(iList, 1);

        //cursor is empty
        switchBuilder.startTestTrue();
        // The empty branch pops the unused cursor before pushing the empty char stream constant,
        // so both branches end with one char array on the stack.
        iList.appendPop();
        StreamInstruction.insertCharStreamConstant(
                "", genHelper, iList);
        switchBuilder.endTest();
        switchBuilder.startElse();
        //cursor not empty
        //invoke getSchemaTypeName()
        iList.appendInvokeInterface(CursorType.s_className, "getSchemaTypeName", BasicType.STRING);
        //convert the string to char[]
        iList.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType);
        switchBuilder.endElse();

    }


    public String innerToString() {
        return "get-schema-type-name";
    }


    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new GetSchemaTypeNameInstruction(operand);
    }


    public Object evaluate(Environment env,
                           Function currentFunc,
                           IDebuggerInterceptor debuggerInterceptor,
                           boolean evaluateSubInstructions) {
        if (null != debuggerInterceptor) {
            debuggerInterceptor.enter(this, env, currentFunc);
        }

        // The operand must evaluate to a CursorStream; any other value fails at this cast.
        XDMCursor arg = ((CursorStream) m_operand.evaluate(env, currentFunc, debuggerInterceptor, false)).getCursor();

        if (arg.isEmpty())
        {
            // An empty cursor gives an empty string stream, returned through Debugger.leave like
            // the non-empty case.
            return Debugger.leave(debuggerInterceptor, this, env, currentFunc, new StringStream(""));
        }

        // The name is held as an Object and turned into text with toString(), so evaluate only
        // needs it to have a string form.
        Object schemaTypeName = arg.getSchemaTypeName();
        return Debugger.leave(debuggerInterceptor, this, env, currentFunc, new StringStream(schemaTypeName.toString()));
    }

    public void toString(PrettyPrinter p, int depth) {
        p.printFormOpen(innerToString(), depth);
        Instruction operand = getChildInstruction(0);
        if (operand != null) {
            operand.toString(p, depth + 1);
        } else {
            p.printToken("null", depth + 1);
        }
        // The form ends with the __deprecated__dom__ token after the operand, or after the token
        // null when there is no operand.
        p.printToken("__deprecated__dom__", depth + 1);
        p.printFormClose(depth);

    }
}
