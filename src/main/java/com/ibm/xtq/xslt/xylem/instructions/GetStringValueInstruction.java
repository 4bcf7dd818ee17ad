package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;

import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

/**
 * The string value of a cursor, as XPath's string() gives it: that of the first node, "" for an
 * empty cursor.
 */
public class GetStringValueInstruction {

    /**
     * Turns the cursor on top of the stack into the char[] of its string value.
     */
    public static void generateCursorToCharArray(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker,
            InstructionListBuilder ilb) {
        ilb.appendInvokeStatic(BasisLibrary.class.getName(), "stringF", Type.STRING, Type.OBJECT);
        ilb.appendInvokeMethod("java.lang.String", "toCharArray", new ArrayType(BasicType.CHAR, 1));
    }
}
