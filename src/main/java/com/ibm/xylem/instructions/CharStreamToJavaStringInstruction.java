/*
 * Converts a stream of chars to a Java String on every back end. Type checking requires the
 * operand to be a char stream and types the result as a Java string. The interpreter copies the
 * stream's chars into a new String. Each code generator delegates to the matching static
 * generateJavaString, which other instructions can also call on a char-stream operand of their
 * own.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.JavaObjectType;

import java.util.LinkedList;

/**
 * Turns a char stream into a java.lang.String. The static generateJavaString methods let other
 * instructions do the same with an operand of theirs.
 */
public class CharStreamToJavaStringInstruction extends UnaryPrimopInstruction {

    public CharStreamToJavaStringInstruction() {
    }

    public CharStreamToJavaStringInstruction(Instruction operand) {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                          LinkedList worklist) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        // The operand's type is unified with the stream type of char, so an operand of any other
        // type fails the check.
        typeEnvironment.unify(m_operand.typeCheck(typeEnvironment, bindingEnvironment, worklist),
                              CharType.s_charType.getStreamType(), this);
        return setCachedType(JavaObjectType.s_javaStringType);
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return JavaObjectType.s_javaStringType;
    }

    public Instruction cloneWithoutTypeInformation() {
        // Deep copy, unlike the one-argument form below, which reuses the operand it is given.
        return new CharStreamToJavaStringInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new CharStreamToJavaStringInstruction(operand);
    }

    public String innerToString() {
        return "char-stream-to-java-string";
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The operand's value must be an IStream at run time. toCharArray gives its chars, and new
        // String copies them, so later changes to that array do not affect the result.
        IStream stream = (IStream) m_operand.evaluate(environment, function, debugger, false);
        return Debugger.leave(debugger, this, environment, function, new String(stream.toCharArray()));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                              String prefix, boolean isReturnValueNeeded) {
        // The prefix names the fresh local that the shared helper assigns the String to.
        return generateJavaString(helper, tracker, m_operand, prefix);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
                             InstructionHandle handle, InstructionListBuilder builder) {
        generateJavaString(helper, tracker, m_operand, builder);
    }

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String prefix,
                                boolean isReturnValueNeeded, FcgInstructionList list) {
        return generateJavaString(codeGen, tracker, m_operand, prefix, list);
    }

    /**
     * Emits source that makes a String of the char stream (a char[] in generated code) the
     * basic instruction yields, and returns the variable holding it.
     */
    public static String generateJavaString(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                            Instruction charStream, String prefix) {
        // The operand is generated first, so its char[] is ready in a variable before the String
        // is built from it. For a char[] named c, this emits an assignment of new String(c) to a
        // fresh local.
        String chars = tracker.generateConventionally(charStream, helper);
        String result = helper.generateNewLocalVariableName(prefix);
        helper.appendAssignment(result, JavaObjectType.s_javaStringType, "new String(" + chars + ")", tracker);
        return result;
    }

    /** Pushes the char[] of the basic instruction and turns it into a String on the stack. */
    public static void generateJavaString(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                          Instruction charStream, InstructionListBuilder builder) {
        tracker.generateConventionally(charStream, helper, null, builder);
        // String.valueOf(char[]) pops the char array and pushes a String holding a copy of its
        // chars, so only the String remains on the stack afterwards.
        builder.appendInvokeStatic("java.lang.String", "valueOf", org.apache.bcel.generic.Type.STRING,
                                   new org.apache.bcel.generic.Type[] { new ArrayType(BasicType.CHAR, 1) });
    }

    /** Loads the char stream of the basic instruction, converted to a String. */
    public static FcgType generateJavaString(FcgCodeGen codeGen, CodeGenerationTracker tracker,
                                             Instruction charStream, String prefix, FcgInstructionList list) {
        // The operand's expression is loaded and converted to the string type, and the type that
        // conversion yields is returned.
        return list.convertExpr(tracker.generateConventionally(charStream, codeGen, list), FcgType.STRING);
    }
}
