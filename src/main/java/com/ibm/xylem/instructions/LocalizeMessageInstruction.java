/*
 * Looks up a message in a Java resource bundle and returns its text as a char stream. The first
 * child gives the bundle base name, the second the message key, and any further children are
 * arguments filled into the message with MessageFormat. All children must type as char streams and
 * are turned into Java String values before the lookup. The lookup is done directly by evaluate in
 * the interpreter, or emitted by the three code generators as Java source text, as Fcg
 * instructions or as BCEL bytecode. read and write persist the two extra children after the
 * superclass's own data.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.ResourceBundle;

public class LocalizeMessageInstruction extends NaryPrimopInstruction {
    /**
     * Child evaluated to the bundle base name passed to ResourceBundle.getBundle; it is child
     * index 0.
     */
    Instruction m_messageFile;

    /**
     * Child evaluated to the key looked up with getString in that bundle; it is child index 1.
     */
    Instruction m_messageID;

    public LocalizeMessageInstruction() {
    }

    /**
     * The parameter array goes to the superclass as m_parameters, and its elements become children
     * 2 onward, so three params give a child count of 5.
     */
    public LocalizeMessageInstruction(Instruction messageFile,
                                      Instruction messageID,
                                      Instruction[] params) {
        super(params);
        m_messageFile = messageFile;
        m_messageID = messageID;
    }

    public Instruction[] getParameters() {
        return m_parameters;
    }

    public int getParameterCount() {
        return m_parameters.length;
    }

    /**
     * The result type is fixed as the char stream type, whatever the environments hold.
     */
    public Type getType(TypeEnvironment typeEnv, BindingEnvironment typeLocalEnv) {
        return CharType.s_charType.getStreamType();
    }

    /**
     * Lets the superclass handle its part first, then reduces the bundle and key children, and
     * puts this same instruction back in cell[0] so only its children change.
     */
    public void generateReducedForm(ReductionHelper helper, Instruction[] cell, BindingEnvironment benv) {
        super.generateReducedForm(helper, cell, benv);
        m_messageFile = helper.reduceToBasicInstruction(cell, m_messageFile, benv);
        m_messageID = helper.reduceToBasicInstruction(cell, m_messageID, benv);
        cell[0] = this;
    }

    /**
     * The file child, the key child and each parameter are unified with the char stream type, so a
     * mismatch is reported during type checking; the cached result is always the char stream type.
     */
    public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment typeLocalEnv, LinkedList prototyping_types) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnv, typeLocalEnv, prototyping_types);
        Type t = m_messageFile.typeCheck(typeEnv, typeLocalEnv, prototyping_types);
        typeEnv.unify(t, CharType.s_charType.getStreamType(), this);
        t = m_messageID.typeCheck(typeEnv, typeLocalEnv, prototyping_types);
        typeEnv.unify(t, CharType.s_charType.getStreamType(), this);
        for (int i = 0; i < m_parameters.length; i++) {
            t = m_parameters[i].typeCheck(typeEnv, typeLocalEnv, prototyping_types);
            typeEnv.unify(t, CharType.s_charType.getStreamType(), this);
        }
        return setCachedType(CharType.s_charType.getStreamType());
    }

    /**
     * Indices 0 and 1 are the bundle name and the key, and any higher n maps to parameter n - 2;
     * for example, n = 3 is m_parameters[1]. An n past the end throws
     * ArrayIndexOutOfBoundsException from the array access.
     */
    public Instruction getChildInstruction(int n) {
        switch (n) {
            case 0:
                return m_messageFile;
            case 1:
                return m_messageID;
            default:
                return m_parameters[n - 2];
        }
    }

    public int getChildInstructionCount() {
        return m_parameters.length + 2;
    }

    /**
     * Uses the same numbering as getChildInstruction, writing parameters back into m_parameters.
     */
    public void setChildInstruction(int n, Instruction child) {
        switch (n) {
            case 0:
                m_messageFile = child;
                break;
            case 1:
                m_messageID = child;
                break;
            default:
                m_parameters[n - 2] = child;
        }
    }

    /**
     * Deep copy: the bundle child, the key child and every parameter are cloned without type
     * information.
     */
    public Instruction cloneWithoutTypeInformation() {
        Instruction[] params = new Instruction[m_parameters.length];
        for (int i = 0; i < params.length; i++)
            params[i] = m_parameters[i].cloneWithoutTypeInformation();
        return new LocalizeMessageInstruction(m_messageFile.cloneWithoutTypeInformation(),
                                              m_messageID.cloneWithoutTypeInformation(),
                                              params);
    }

    /**
     * Shares the child instructions but copies the parameter array, so setChildInstruction on the
     * clone for n >= 2 does not change this instruction's array.
     */
    public Instruction cloneShallow() {
        Instruction[] params = (Instruction[]) m_parameters.clone();
        return new LocalizeMessageInstruction(m_messageFile, m_messageID, params);
    }

    public String innerToString() {
        return "localize-message";
    }

    /**
     * Builds a Java expression as text, assigns it to a fresh local variable and returns that
     * variable's name. Each child is generated first and wrapped in new String(...) to get a
     * String.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                              CodeGenerationTracker treeCodeGenerator,
                                              String containerVarName,
                                              boolean isTailRecursiveContext) {
        TypeEnvironment typeEnv = treeCodeGenerator.m_typeEnvironment;
        String varName = helper.generateNewLocalVariableName(containerVarName);
        String messageFileName = treeCodeGenerator.generateConventionally(m_messageFile, helper);
        String messageID = treeCodeGenerator.generateConventionally(m_messageID, helper);
        // For parameters p and q this builds "new Object[]{new String(p), new String(q)}"; with no
        // parameters it ends as "new Object[]{}" and is not used.
        StringBuffer params = new StringBuffer();
        params.append("new Object[]{");
        for (int i = 0; i < m_parameters.length; i++) {
            String parameter = treeCodeGenerator.generateConventionally(m_parameters[i], helper);
            params.append("new String(");
            params.append(parameter);
            params.append(")");
            if (i < m_parameters.length - 1)
                params.append(", ");
        }
        params.append("}");
        // With no parameters the bundle string is used as is and MessageFormat is skipped;
        // otherwise MessageFormat.format fills the pattern from the argument array. Both forms end
        // in toCharArray.
        if (m_parameters.length == 0) {
            helper.appendAssignment(varName,
                                    getType(typeEnv, treeCodeGenerator.m_bindingEnvironment),
                                    "java.util.ResourceBundle.getBundle(new String(" + messageFileName + "))" +
                                            ".getString(new String(" + messageID + ")) " +
                                            ".toCharArray()",
                                    treeCodeGenerator);
        } else {
            helper.appendAssignment(varName,
                                    getType(typeEnv, treeCodeGenerator.m_bindingEnvironment),
                        "java.text.MessageFormat.format(java.util.ResourceBundle.getBundle(new String(" +
                                        messageFileName + "))" +
                                        ".getString(new String(" + messageID + "))," +
                                        " " +
                                        params +
                                        ")" +
                                        ".toCharArray()",
                                    treeCodeGenerator);
        }
        return varName;
    }

    /**
     * Emits stack code in the order the calls need their operands: the bundle name string,
     * getBundle, the key string, then getString on the bundle. This leaves the pattern string on
     * the stack.
     */
    public FcgType generateCode(FcgCodeGen codeGen,
                                CodeGenerationTracker treeCodeGenerator,
                                String containerVarName,
                                boolean isTailRecursiveContext,
                                FcgInstructionList instructionList) {
        FcgClassReferenceType rbType = codeGen.getClassReferenceType("java.util.ResourceBundle");
        FcgClassReferenceType mfType = codeGen.getClassReferenceType("java.text.MessageFormat");
        CharStreamToJavaStringInstruction.generateJavaString(codeGen, treeCodeGenerator, m_messageFile, null, instructionList);
        instructionList.invokeClassMethod(rbType, "getBundle", rbType, 1);
        CharStreamToJavaStringInstruction.generateJavaString(codeGen, treeCodeGenerator, m_messageID, null, instructionList);
        instructionList.invokeInstanceMethod(rbType, "getString", FcgType.STRING, 1);
        // Each parameter is pushed after the pattern. The count is then loaded, an Object array
        // expression is built, and format is called with two arguments, the pattern and the array.
        // With no parameters the pattern string is kept as is.
        if (m_parameters.length != 0) {
            for (int i = 0; i < m_parameters.length; i++)
                // a char stream argument is formatted as its text
                if (treeCodeGenerator.generateConventionally(m_parameters[i],
                                                         codeGen,
                                                         instructionList) == FcgType.CHAR_ARRAY)
                    instructionList.convertExpr(FcgType.CHAR_ARRAY, FcgType.STRING);
            instructionList.loadLiteral(m_parameters.length);
            instructionList.createArrayExpr(FcgType.OBJECT, true);
            instructionList.invokeClassMethod(mfType, "format", FcgType.STRING, 2);
        }
        // The String from getString or from format becomes the char array this method reports as
        // its type.
        instructionList.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);
        return FcgType.CHAR_ARRAY;
    }

    /**
     * Follows the same sequence as the Fcg path but in raw bytecode, and the operand stack ends
     * with a char array.
     */
    public void generateCode(BCELCodeGenerationHelper cgHelper,
                             CodeGenerationTracker treeCodeGenerator,
                             String containerVarName,
                             InstructionHandle tail,
                             InstructionListBuilder builder) {
        CharStreamToJavaStringInstruction.generateJavaString(cgHelper, treeCodeGenerator, m_messageFile, builder);
        builder.appendInvokeStatic("java.util.ResourceBundle",
                                   "getBundle",
                                   new ObjectType("java.util.ResourceBundle"),
                                   BasicType.STRING);
        CharStreamToJavaStringInstruction.generateJavaString(cgHelper, treeCodeGenerator, m_messageID, builder);
        builder.appendInvokeMethod("java.util.ResourceBundle",
                                   "getString",
                                   BasicType.STRING,
                                   BasicType.STRING);
        // Creates an Object[n] and fills it in a loop. DUP keeps the array reference on the stack
        // after each store, the index constant and the parameter string follow, and the array
        // store consumes those three. With two parameters this stores at indices 0 and 1 and
        // leaves the pattern and the array for format(String, Object[]).
        if (m_parameters.length != 0) {
            ObjectType arrayType = new ObjectType("java.lang.Object");
            builder.appendNewArray(arrayType, m_parameters.length);
            for (int i = 0; i < m_parameters.length; i++) {
                Instruction param = m_parameters[i];
                builder.appendDUP();
                builder.appendConstant(i);
                CharStreamToJavaStringInstruction.generateJavaString(cgHelper, treeCodeGenerator, param, builder);
                builder.append(InstructionFactory.createArrayStore(arrayType));
            }
            org.apache.bcel.generic.Type[] paramTypes = new org.apache.bcel.generic.Type[]{BasicType.STRING,
                                                                                             new ArrayType("java.lang.Object", 1)};
            builder.appendInvokeStatic("java.text.MessageFormat",
                                       "format",
                                       BasicType.STRING,
                                       paramTypes);
        }
        // Called on whichever String is on top of the stack, whether it came from getString or
        // from format.
        builder.appendInvokeMethod("java.lang.String",
                                   "toCharArray",
                                   BCELCodeGenerationHelper.s_charArrayType);
    }

    /**
     * Evaluates the bundle name, the key and then each parameter in order, none in tail position,
     * and converts each stream to a String. ResourceBundle.getBundle and getString throw
     * MissingResourceException when the bundle or the key is not found.
     */
    public Object evaluate(Environment env, Function f,
                           IDebuggerInterceptor interceptor, boolean inTailPosition) {
        // The interceptor is optional; when present, it is told of entry here and of the result
        // through Debugger.leave.
        if (null != interceptor)
            interceptor.enter(this, env, f);
        IStream messageFileStream = (IStream)
                m_messageFile.evaluate(env, f, interceptor, false);
        IStream messageIDStream = (IStream)
                m_messageID.evaluate(env, f, interceptor, false);
        String messageFileString = new String(messageFileStream.toCharArray());
        String messageIDString = new String(messageIDStream.toCharArray());
        String[] params = new String[m_parameters.length];
        for (int i = 0; i < params.length; i++) {
            IStream p_i = (IStream) m_parameters[i].evaluate(env, f, interceptor, false);
            params[i] = new String(p_i.toCharArray());
        }
        ResourceBundle rb = ResourceBundle.getBundle(messageFileString);
        // The formatted String is wrapped in a StringStream to match the declared char stream
        // type.
        return Debugger.leave(interceptor, this, env, f,
                              new StringStream(MessageFormat.format(rb.getString(messageIDString), (Object[]) params)));
    }

    /**
     * Must read in the same order write uses: the superclass data first, then the bundle name
     * child, then the key child.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment benv) throws Exception {
        super.read(helper, benv);
        m_messageFile = helper.readInstruction(benv);
        m_messageID = helper.readInstruction(benv);
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeInstruction(m_messageFile);
        helper.writeInstruction(m_messageID);
    }

}
