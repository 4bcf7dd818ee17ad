package com.ibm.xtq.xslt.xylem.types;

import org.apache.bcel.generic.ObjectType;

import com.ibm.xtq.xslt.xylem.instructions.CloneGuardInstruction;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

/**
 * The type of an XDM node sequence, printed "cursor". Its values are com.ibm.xtq.xml.xdm.XDMCursor
 * objects in generated code and CursorStream objects in the interpreter.
 *
 * A cursor has a current position, so code that reads an operand's cursor works on a clone of
 * it (generateWithCloneIfNeeded), unless the operand is a CloneGuardInstruction, which clones
 * already.
 */
public final class CursorType extends SingletonJavaClassType {
    private static final long serialVersionUID = 5308315460367260417L;

    /** the Java interface of the values; calls on it are invokeinterface */
    public static final String s_className = "com.ibm.xtq.xml.xdm.XDMCursor";

    public static final ObjectType s_bcelType = new ObjectType(s_className);

    public static final CursorType s_cursorType = new CursorType();

    private CursorType() {
        super("cursor", s_className);
    }

    public static FcgInterfaceType s_getFcgType(FcgCodeGen codeGen) {
        return FcgType.XDMCURSOR;
    }

    /**
     * Leaves the operand's cursor, cloned unless the operand clones itself, on the stack.
     */
    public static void generateWithCloneIfNeeded(Instruction operand, BCELCodeGenerationHelper helper,
            CodeGenerationTracker tracker, InstructionListBuilder ilb) {
        if (operand instanceof CloneGuardInstruction) {
            operand.generateCode(helper, tracker, null, null, ilb);
            return;
        }
        tracker.generateConventionally(operand, helper, null, ilb);
        ilb.appendInvokeInterface(s_className, "cloneXDMCursor", s_bcelType);
    }

    /**
     * @return an expression of the operand's cursor, cloned unless the operand clones itself
     */
    public static String generateWithCloneIfNeeded(Instruction operand, DataFlowCodeGenerationHelper helper,
            CodeGenerationTracker tracker) {
        if (operand instanceof CloneGuardInstruction) {
            return operand.generateCodeBasedOnDataFlow(helper, tracker, null, false);
        }
        String cursor = tracker.generateConventionally(operand, helper);
        String clone = helper.generateNewLocalVariableName();
        helper.append("final " + s_className + " " + clone + " = (" + cursor + ").cloneXDMCursor();\n");
        return clone;
    }

    /**
     * Leaves the operand's cursor, cloned unless the operand clones itself, on the stack.
     */
    public static FcgType generateWithCloneIfNeeded(Instruction operand, FcgCodeGen codeGen,
            CodeGenerationTracker tracker, FcgInstructionList il) {
        if (operand instanceof CloneGuardInstruction) {
            return operand.generateCode(codeGen, tracker, null, false, il);
        }
        tracker.generateConventionally(operand, codeGen, il);
        return il.invokeInterfaceMethod(codeGen.getInterfaceType(s_className), "cloneXDMCursor", FcgType.XDMCURSOR, 0);
    }

    /**
     * Opens a use of the operand's cursor that lasts until the matching generateEndOneTimeUse.
     *
     * @return the expression of the cursor to use
     */
    public static String generateStartOneTimeUse(Instruction operand, DataFlowCodeGenerationHelper helper,
            CodeGenerationTracker tracker) {
        return generateWithCloneIfNeeded(operand, helper, tracker);
    }

    /**
     * Closes a use opened by generateStartOneTimeUse; the clone is simply dropped.
     */
    public static void generateEndOneTimeUse(String cursor, Instruction operand, DataFlowCodeGenerationHelper helper,
            CodeGenerationTracker tracker) {
    }

    public FcgType getFCGType(FcgCodeGen codeGen) {
        return FcgType.XDMCURSOR;
    }
}
