package com.ibm.xylem.codegen.bcel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

import com.ibm.xylem.codegen.CodeGenerationHelper;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.types.LazyStreamType;

/**
 * The bytecode generator's context: the main class being generated (m_cgh), its instance and
 * static initialisation code, pooled constants (static fields), per-translet ("thread local")
 * instance fields, helper classes, and where finished classes go (a ClassCollector).
 */
public class BCELCodeGenerationHelper extends CodeGenerationHelper {

    public static final ArrayType s_charArrayType = new ArrayType(Type.CHAR, 1);

    /** The largest method body the JVM accepts, in bytes. */
    public static final int MAX_METHOD_CODE_SIZE = 65535;

    /**
     * Thrown when a generated method exceeds the JVM's size limit.
     */
    public static class BCELFunctionSizeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public BCELFunctionSizeException(String message) {
            super(message);
        }
    }

    public final ClassGenerationHelper m_cgh;
    protected final String m_baseClassName;
    protected final ClassCollector m_classCollector;
    protected final InstructionListBuilder m_constructorILB;
    protected final InstructionListBuilder m_staticILB;
    /** Constant key -> static field name. */
    protected final HashMap m_constants = new HashMap();
    /** Per-translet field name -> its type. */
    protected final Map m_threadLocals = new LinkedHashMap();
    /** Lazy stream classes requested, name -> type. */
    protected final Map m_lazyStreamTypeRequests = new LinkedHashMap();
    protected int m_memberIdentifiers = 0;
    protected int m_constantDepth = 0;
    protected FunctionGenerationStyle m_currentFGS;
    protected boolean m_autoSplitterInvoked = false;

    public BCELCodeGenerationHelper(String className, String baseClassName, CodeGenerationSettings settings, ClassCollector classCollector) {
        setSettings(settings);
        setClassName(className);
        m_baseClassName = baseClassName == null ? "java.lang.Object" : baseClassName;
        m_classCollector = classCollector;
        m_cgh = new ClassGenerationHelper(new ClassGen(className, m_baseClassName, "<generated>",
            Const.ACC_PUBLIC | Const.ACC_SUPER, new String[0]));
        m_constructorILB = new InstructionListBuilder(this, new InstructionList(), m_cgh);
        m_staticILB = new InstructionListBuilder(this, new InstructionList(), m_cgh);
    }

    public ClassCollector getClassCollector() {
        return m_classCollector;
    }

    // --- functions

    public void startFunction(FunctionGenerationStyle style) {
        m_currentFGS = style;
    }

    public String getCurrentFunction() {
        return m_currentFGS == null ? null : m_currentFGS.getFunction().getName();
    }

    public FunctionGenerationStyle getCurrentFunctionGenerationStyle() {
        return m_currentFGS;
    }

    public boolean getAutoSplitterInvoked() {
        return m_autoSplitterInvoked;
    }

    public void setAutoSplitterInvoked(boolean b) {
        m_autoSplitterInvoked = b;
    }

    public void requestLazyStreamTypeGeneration(String name, LazyStreamType type) {
        if (!m_lazyStreamTypeRequests.containsKey(name)) {
            m_lazyStreamTypeRequests.put(name, type);
        }
    }

    public Map getLazyStreamTypeRequests() {
        return m_lazyStreamTypeRequests;
    }

    public String generateNewMemberVariableName() {
        return "m" + (m_memberIdentifiers++);
    }

    public String generateNewMemberVariableName(String suffix) {
        return generateNewMemberVariableName() + getSafeName(suffix);
    }

    // --- classes

    public ClassGenerationHelper makeClassGenerationHelper(String className, String superClassName) {
        return new ClassGenerationHelper(new ClassGen(className, superClassName == null ? "java.lang.Object" : superClassName,
            "<generated>", Const.ACC_PUBLIC | Const.ACC_SUPER, new String[0]));
    }

    /**
     * Completes the method (stack and locals sizes) and adds it to the class.
     *
     * @throws BCELFunctionSizeException if the code is larger than the JVM allows
     */
    public void addMethodToClass(MethodGen mg, ClassGenerationHelper cgh) {
        mg.setMaxStack();
        mg.setMaxLocals();
        InstructionList il = mg.getInstructionList();
        if (il != null && il.getByteCode().length > MAX_METHOD_CODE_SIZE) {
            throw new BCELFunctionSizeException("method " + mg.getClassName() + "." + mg.getName() + " is larger than "
                + MAX_METHOD_CODE_SIZE + " bytes");
        }
        cgh.m_cg.addMethod(mg.getMethod());
        if (il != null) il.dispose();
    }

    public void completeClassGeneration(ClassGenerationHelper cgh) {
        m_classCollector.acceptGeneratedClass(cgh.m_cg.getJavaClass());
    }

    /** The code run by the main class's constructor (after the superclass constructor). */
    public InstructionListBuilder getConstructorILB() {
        return m_constructorILB;
    }

    /**
     * Ends the main class: its constructor (super(), then the constructor code) and static
     * initialiser (the constants) are added and the class goes to the collector.
     */
    public void finish() {
        InstructionList init = new InstructionList();
        init.append(new org.apache.bcel.generic.ALOAD(0));
        init.append(m_cgh.m_if.createInvoke(m_baseClassName, "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
        init.append(m_constructorILB.getInstructionList());
        init.append(org.apache.bcel.generic.InstructionConst.RETURN);
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, new String[0], "<init>", getClassName(), init, m_cgh.m_cpg);
        m_constructorILB.applyExceptionHandlers(mg);
        addMethodToClass(mg, m_cgh);

        if (!m_staticILB.getInstructionList().isEmpty()) {
            InstructionList clinit = new InstructionList();
            clinit.append(m_staticILB.getInstructionList());
            clinit.append(org.apache.bcel.generic.InstructionConst.RETURN);
            MethodGen smg = new MethodGen(Const.ACC_STATIC, Type.VOID, Type.NO_ARGS, new String[0], "<clinit>", getClassName(), clinit, m_cgh.m_cpg);
            m_staticILB.applyExceptionHandlers(smg);
            addMethodToClass(smg, m_cgh);
        }
        completeClassGeneration(m_cgh);

        // the lazy-stream classes: abstract, "T get(int index)" (as the Java source target)
        for (java.util.Iterator it = m_lazyStreamTypeRequests.entrySet().iterator(); it.hasNext();) {
            Map.Entry request = (Map.Entry) it.next();
            LazyStreamType type = (LazyStreamType) request.getValue();
            ClassGenerationHelper cgh = new ClassGenerationHelper(new ClassGen(getClassName() + "$" + request.getKey(), "java.lang.Object",
                "<generated>", Const.ACC_PUBLIC | Const.ACC_SUPER | Const.ACC_ABSTRACT, new String[0]));
            InstructionList il = new InstructionList();
            il.append(new org.apache.bcel.generic.ALOAD(0));
            il.append(cgh.m_if.createInvoke("java.lang.Object", "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
            il.append(org.apache.bcel.generic.InstructionConst.RETURN);
            addMethodToClass(new MethodGen(Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, new String[0], "<init>", cgh.getClassName(), il, cgh.m_cpg), cgh);
            cgh.m_cg.addMethod(new MethodGen(Const.ACC_PUBLIC | Const.ACC_ABSTRACT, type.getElementType().getImplementationType(this),
                new Type[] { Type.INT }, null, "get", cgh.getClassName(), null, cgh.m_cpg).getMethod());
            completeClassGeneration(cgh);
        }
    }

    // --- constants: static fields of the main class, set in its static initialiser

    /**
     * If a constant was made for the key, appends the read of it and returns true; else false, and
     * the caller builds it with startConstantGeneration / finishConstantGeneration.
     */
    public boolean insertConstant(String key, Type type, InstructionListBuilder il) {
        String field = (String) m_constants.get(key);
        if (field == null) {
            return false;
        }
        il.appendGetStatic(getClassName(), field, type);
        return true;
    }

    /** The list where the code computing the constant's value goes. */
    public InstructionListBuilder startConstantGeneration() {
        m_constantDepth++;
        return m_staticILB;
    }

    /**
     * Stores the value just computed into a new static field, remembers it under the key (unless
     * null) and appends the read of it to il.
     */
    public void finishConstantGeneration(String key, Type type, InstructionListBuilder il) {
        String field = "s_" + generateNewMemberVariableName();
        m_cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC, type, field, m_cgh.m_cpg).getField());
        m_staticILB.appendPutStatic(getClassName(), field, type);
        if (key != null) {
            m_constants.put(key, field);
        }
        il.appendGetStatic(getClassName(), field, type);
        m_constantDepth--;
    }

    // --- per-translet variables: instance fields of the main class

    /**
     * @param isInt true for an int counter (initially 0); else the field starts null
     */
    public void allocateThreadLocalVariable(String name, Type type, boolean isInt) {
        if (m_threadLocals.containsKey(name)) {
            return;
        }
        m_threadLocals.put(name, type);
        m_cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, type, name, m_cgh.m_cpg).getField());
    }

    /** The members keeping a memoized function's result and whether it was computed. */
    public void allocateMemoVariables(com.ibm.xylem.Function function, Type resultType) {
        allocateThreadLocalVariable(function.getMemoVarName(this), resultType, false);
        allocateThreadLocalVariable(function.getMemoCheckVarName(this), Type.BOOLEAN, false);
    }

    /** Pushes the variable's value (read from the translet in register 0). */
    public InstructionHandle generateThreadLocalVarGet(InstructionListBuilder il, String name) {
        InstructionHandle ih = il.appendThis();
        il.appendGetField(getClassName(), name, threadLocalType(name));
        return ih;
    }

    /** Starts a store: pushes the translet; the caller then pushes the value. */
    public InstructionHandle generateThreadLocalVarStartPut(InstructionListBuilder il) {
        return il.appendThis();
    }

    /** Ends a store begun by generateThreadLocalVarStartPut. */
    public InstructionHandle generateThreadLocalVarFinishPut(InstructionListBuilder il, String name) {
        return il.appendPutField(threadLocalType(name), name, getClassName());
    }

    protected Type threadLocalType(String name) {
        Type t = (Type) m_threadLocals.get(name);
        if (t == null) {
            throw new com.ibm.xylem.utils.XylemError("ERR_SYSTEM", "per-translet variable " + name + " was not allocated");
        }
        return t;
    }
}
