/*
 * Implements generate-id as a unary instruction over a cursor operand, producing the id as a
 * stream of characters. Type checking requires the operand to unify with the cursor type and fixes
 * the result as a char stream. The Java-source, Fcg and BCEL code generators each emit the same
 * steps: the operand, then the current translet, then a static call to BasisLibrary.generate_idF,
 * and finally a conversion of the returned String into a char array. The interpreter makes the
 * same call directly and wraps the String in a StringStream. The runtime classes named in
 * generated code are resolved by name on first use and cached in static fields.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

public class GenerateIDInstruction extends UnaryPrimopInstruction
{
    public GenerateIDInstruction ()
    {
    }

    /**
     * Wraps the given instruction as the operand; both clone methods rebuild the instruction
     * through this constructor around a copied or replaced operand.
     */
    public GenerateIDInstruction (Instruction to_be_converted)
    {
        super (to_be_converted);
    }

    public String generateCodeBasedOnDataFlow (DataFlowCodeGenerationHelper gen_helper, CodeGenerationTracker tracker,
            String hint_name, boolean weakly_bound)
    {
        TypeEnvironment env = tracker.m_typeEnvironment;

        // The operand is generated first so that its variable name can be spliced into the call
        // text as the cursor argument.
        String operand_name = tracker.generateConventionally (m_operand, gen_helper);

        String result_name = gen_helper.generateNewLocalVariableName (hint_name);
        // Assigns the call result, turned into a char array with toCharArray, to a fresh local of
        // the char stream type; the returned name is the expression later instructions read.
        gen_helper.appendAssignment (result_name, getType (env, tracker.m_bindingEnvironment),
                class_BasisLibrary().getName()+".generate_idF("+operand_name+", "+gen_helper.generateThisVar()+").toCharArray()",
                tracker);
        return result_name;
    }

    public FcgType generateCode (FcgCodeGen gen_helper, CodeGenerationTracker tracker, String hint_name,
            boolean weakly_bound, FcgInstructionList results_list)
    {
        // The cursor has to be below the translet reference so that the two values line up with
        // generate_idF's parameters in order (cursor, translet).
        tracker.generateConventionally (m_operand, gen_helper, results_list);
        gen_helper.generateThisVar (results_list);
        results_list.invokeClassMethod (FcgType.BASIS_LIBRARY, "generate_idF", FcgType.STRING, 2);
        // generate_idF yields a String but this instruction's type is a char stream, so the value
        // is converted to a char array, which is also the type reported back.
        results_list.convertExpr (FcgType.STRING, FcgType.CHAR_ARRAY);
        return FcgType.CHAR_ARRAY;
    }

    public void generateCode (BCELCodeGenerationHelper gen_helper, CodeGenerationTracker tracker, String hint_name,
            InstructionHandle exeption_handle, InstructionListBuilder list)
    {
        // Uses the same order as the Fcg path: cursor first, then this; the static call's declared
        // parameter types are the cursor BCEL type and AbstractTranslet, and its String result
        // becomes a char array.
        tracker.generateConventionally (m_operand, gen_helper, null, list);
        list.appendThis ();
        list.appendInvokeStatic (class_BasisLibrary().getName(), "generate_idF", BasicType.STRING,
                new Type[] { CursorType.s_bcelType, new ObjectType( class_AbstractTranslet().getName())} );
        list.appendStringToCharArray ();
    }

    public Object evaluate (Environment env, Function func, IDebuggerInterceptor dbg, boolean context_is_ignored)
    {
        // The context_is_ignored parameter is not used.
        if (null != dbg)
        {
            dbg.enter (this, env, func);
        }

        // The running translet is looked up under "__this__" in the statics; if it is absent,
        // evaluation fails with a RuntimeException before the operand is evaluated.
        AbstractTranslet dom = (AbstractTranslet)env.m_statics.get("__this__");
        if (dom == null)
            throw new RuntimeException();
        // The operand must yield a CursorStream (otherwise the cast throws); its cursor and the
        // translet go to generate_idF, and Debugger.leave hands the wrapped String back, letting a
        // debugger observe the exit.
        return Debugger.leave (dbg, this, env, func,
            new StringStream (BasisLibrary.generate_idF (((CursorStream)m_operand.evaluate (env,func,dbg,false)).getCursor(), dom)));
    }

    public Instruction cloneWithoutTypeInformation ()
    {
        return new GenerateIDInstruction (m_operand.cloneWithoutTypeInformation());
    }

    public com.ibm.xylem.Type typeCheck (TypeEnvironment type_env, BindingEnvironment binding_env, LinkedList errors) throws TypeCheckException
    {
        doDefaultTypeCheck (type_env, binding_env, errors);
        // unify reports an operand type that cannot match the cursor type; the char stream result
        // does not depend on the operand and is stored as the cached type.
        type_env.unify (m_operand.typeCheck (type_env, binding_env, errors), CursorType.s_cursorType, this);
        return setCachedType (CharType.s_charType.getStreamType());
    }

    public com.ibm.xylem.Type getType (TypeEnvironment type_env, BindingEnvironment binding_env)
    {
        return CharType.s_charType.getStreamType();
    }

    public String innerToString ()
    {
        return "generate-id";
    }

    public Instruction cloneWithoutTypeInformation (Instruction new_operand)
    {
        return new GenerateIDInstruction (new_operand);
    }

    /**
     * Loaded by name on the first call to the accessor and reused afterwards; only the class name
     * is used, to emit calls in generated code.
     */
    static private java.lang.Class class_BasisLibrary;   // Contains the class actual type
    static private java.lang.Class class_BasisLibrary() {
        if (class_BasisLibrary == null) {
            String name = "com.ibm.xtq.xslt.runtime.BasisLibrary";
            class_BasisLibrary = classForName( name );
        }
        return class_BasisLibrary;
    }
    static private java.lang.Class class_AbstractTranslet;   // Contains the class actual type
    static private java.lang.Class class_AbstractTranslet() {
        if (class_AbstractTranslet == null) {
            String name = "com.ibm.xtq.xslt.runtime.AbstractTranslet";
            class_AbstractTranslet = classForName( name );
        }
        return class_AbstractTranslet;
    }
    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so the lazy accessors
     * need no throws clause.
     */
    static java.lang.Class classForName(String name) {
        java.lang.Class result;
        try {
            result = java.lang.Class.forName(name);
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }
}
