/*
 * Generates Java source for a compiled program as a chain of partition classes plus a main class,
 * and forwards every finished class to the class collector. Function bodies go into the current
 * function partition, which is closed off and replaced whenever it reports it should split.
 * Constants become public static fields whose initialization code accumulates in one static
 * instruction list, flushed into numbered `__xylem_initStatic` methods and into new partitions as
 * the field count grows. Each partition extends the next index, the last one extends the base
 * class, and the main class extends partition 0 and calls every init method. `finish` must be the
 * last call, because it discards the static instruction list.
 */
package com.ibm.xylem.codegen.fcg.javasrc;

import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.CodeGenerationHelper;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.codegen.fcg.iface.FcgClassCollector;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;

import java.util.HashMap;

public class FcgCodeGenJavaSrc
        extends CodeGenerationHelper
        implements FcgCodeGen,
                   CodeGeneration {

    /**
     * 16 << 10 is 16384; `checkForStaticFlush` compares the static partition's class-field count
     * against it.
     */
    protected static final int s_maxNumberOfStaticFields = 16 << 10;
    // Once we hit this limit, the pending static initialization code is closed off in a static method
    // __xylem_initStaticN (), which the main class calls.
    // Every 20 such static methods, a new partition (class) is started.

    protected final String m_constantsClassPrefix;
    /**
     * Superclass of the final partition, and so the root of the whole partition chain; it defaults
     * to java.lang.Object.
     */
    protected final FcgReferenceType m_baseClassName;

    /**
     * Partition that receives generated functions; `startFunctionGeneration` replaces it when it
     * splits.
     */
    protected FcgClassGeneration m_cgh;
    protected final FcgClassCollector m_cc;
    /**
     * One index sequence is shared by function partitions and constant partitions, so the two
     * kinds interleave in the chain.
     */
    protected int m_constantClassIndex = 0;

    // the function generation style of the function currently being generated.
    protected FunctionGenerationStyle m_currentFGS;

    /**
     * Both name counters are pre-incremented, so the first generated name uses the number 1.
     */
    protected int m_memberIdentifiers = 0;
    protected int m_identifiers = 0;

    protected boolean m_defaultConstructorAdded = false;

    // this one is always local to the partition we're currently building
    // used for instance initialization.
    protected FcgInstructionList m_constructorILB;

    // static initialization code of the partition currently collecting constants.
    protected FcgInstructionList m_staticILB;

    /**
     * Count of `__xylem_initStatic` methods emitted so far, which is also the suffix of the next
     * one; `finish` calls indices 0 up to this value minus one.
     */
    protected int m_staticMethodIndex = 0;

    /**
     * Attributes of the most recently made partition; `makeClassGenerationHelper` hands the same
     * object to every helper class.
     */
    protected FcgAttrs m_currentClassAttrs;

    protected FcgReferenceType m_currentBaseClass;
    protected FcgReferenceType m_currentClass;

    /**
     * the number of functions that we've generated for the current partition.
     */
    protected int m_functionCount;

    public FcgCodeGenJavaSrc(final String className,
                             String baseClassName,
                             final CodeGenerationSettings settings,
                             final FcgClassCollector cc) {

        // Seeding the cache means these library types resolve to their predefined instances rather
        // than to new class references.
        m_name2Type = new HashMap();

        FcgType t;
        t = FcgType.BASIS_LIBRARY;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.BIG_DECIMAL;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.BIG_INTEGER;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.CHARACTER_OBJ;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.NUMBER;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.OBJECT;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.RUNTIME_EXCEPTION;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.RUNTIME_LIBRARY;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.STRING;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.STRINGBUFFER;
        m_name2Type.put(t.getTypeName(), t);
        t = FcgType.XDMCURSOR;
        m_name2Type.put(t.getTypeName(), t);

        // One-dimensional arrays of char, int and String start cached so `getArrayType` returns
        // the predefined array types for them.
        m_baseType2ArrayType = new HashMap();
        m_baseType2ArrayType.put(FcgType.CHAR, FcgType.CHAR_ARRAY);
        m_baseType2ArrayType.put(FcgType.INT, FcgType.INT_ARRAY);
        m_baseType2ArrayType.put(FcgType.STRING, FcgType.STRING_ARRAY);

        setSettings(settings);
        setClassName(className);
        if (baseClassName == null) {
            baseClassName = "java.lang.Object";
        }
        m_baseClassName = getClassReferenceType(baseClassName);
        // The prefix must be set before `makeNewPartition` runs, since it builds the partition
        // names; for class name "T" the next line creates "T_Partition0" extending "T_Partition1".
        m_constantsClassPrefix = getClassName() + "_";
        m_cgh = makeNewPartition();
        m_cc = cc;

        // A second partition (index 1 in the example above) collects the static constants and the
        // instance-constructor code; it is reached afterwards only through these two instruction
        // lists, and `m_constantClassIndex` ends at 2.
        final FcgClassGeneration FcgClassGeneration = makeNewPartition();
        FcgInstructionList ilb = FcgClassGeneration.newInstructionList();
        // The static-context instruction list becomes the body of a static init method later, so
        // it is marked static before any constant code is emitted.
        ilb.setStaticContext();
        m_staticILB = ilb;
        ilb = FcgClassGeneration.newInstructionList();
        m_constructorILB = ilb;
    }


    @Override
    public void startFunction(final FunctionGenerationStyle fgs) {
        m_currentFGS = fgs;
    }

    /**
     * Names the new partition after `m_constantClassIndex` and points its superclass at the
     * following index, which the next partition or `finish` will create, then advances the index.
     */
    private FcgClassGeneration makeNewPartition() {
        FcgClassGeneration cgh = null;
        m_currentClass = getClassReferenceType(m_constantsClassPrefix + "Partition" + m_constantClassIndex);
        m_currentBaseClass = getClassReferenceType(m_constantsClassPrefix + "Partition" + (m_constantClassIndex + 1));
        m_currentClassAttrs = new FcgAttrs(194);

        cgh = new FcgClassGenJavaSrc(this,
                                     m_currentClass,
                                     m_currentBaseClass,
                                     null,
                                     m_currentClassAttrs,
                                     null);
        m_constantClassIndex++;

        return cgh;
    }

    public @Override
    FcgClassGeneration startFunctionGeneration() {

        // On a split the old partition gets its constructor and is finished before the new one
        // replaces it; the function count restarts at 0 for the new partition.
        if (m_cgh.shouldSplit()) {
            m_functionCount = 0;
            //
            // rollover to a new constant partition.
            final FcgMethodGen cgm = m_cgh.newConstructorGen();
            m_cgh.addMethod(cgm);
            m_cgh.finish();

            m_cgh = makeNewPartition();

        } else {
            m_functionCount++;
        }

        return m_cgh;
    }

    public @Override
    void addField(int none, String none2, String none3) {
    }

    public @Override
    void endFunction() {
    }

    public @Override
    void generateLambdaTypes() {
    }

    public @Override
    void generateRecycleMethod() {
    }

    /** Names of the closure and promise base classes declared so far. */
    protected final java.util.Set m_declaredClasses = new java.util.HashSet();

    @Override
    public void declareLambdaClass(final String name, final FcgType returnType, final FcgType[] parameterTypes) {
        // `Set.add` returns false for a name already present, so each name is declared once and
        // later calls with other signatures are ignored.
        if (!m_declaredClasses.add(name)) {
            return;
        }
        final FcgAttrs publicAbstract = new FcgAttrs(FcgAttrs.ACC_PUBLIC | FcgAttrs.ACC_ABSTRACT);
        final FcgClassReferenceType type = getClassReferenceType(name);
        final FcgClassGeneration cgh = makeClassGenerationHelper(type, null);
        cgh.setAccessFlags(publicAbstract);
        // The abstract `invoke` gets parameters named p0, p1, and so on, in the order of
        // `parameterTypes`.
        final FcgMethodGen invoke = cgh.newMethodGen(publicAbstract, returnType, "invoke", type, cgh.newInstructionList());
        for (int i = 0; i < parameterTypes.length; i++) {
            invoke.addParameter(FcgAttrs.NONE, parameterTypes[i], "p" + i);
        }
        cgh.addMethod(invoke);
        completeClassGeneration(cgh);
    }

    @Override
    public void declarePromiseClass(final String name, final FcgType valueType) {
        if (!m_declaredClasses.add(name)) {
            return;
        }
        final FcgAttrs publicAbstract = new FcgAttrs(FcgAttrs.ACC_PUBLIC | FcgAttrs.ACC_ABSTRACT);
        final FcgClassReferenceType type = getClassReferenceType(name);
        final FcgClassGeneration cgh = makeClassGenerationHelper(type, null);
        cgh.setAccessFlags(publicAbstract);
        // The memo flag and value are private fields of the abstract class; subclasses supply only
        // `compute`.
        cgh.addInstanceField(new FcgAttrs(FcgAttrs.ACC_PRIVATE), FcgType.BOOLEAN, "m_forced");
        cgh.addInstanceField(new FcgAttrs(FcgAttrs.ACC_PRIVATE), valueType, "m_value");
        cgh.addMethod(cgh.newMethodGen(publicAbstract, valueType, "compute", type, cgh.newInstructionList()));
        // force(): if (!m_forced) { m_value = compute(); m_forced = true; } return m_value;
        final FcgInstructionList il = cgh.newInstructionList();
        final FcgMethodGen force = cgh.newMethodGen(FcgAttrs.PUBLIC_FINAL, valueType, "force", type, il);
        il.beginMethod(force);
        il.loadThis();
        il.loadInstanceField(type, "m_forced", FcgType.BOOLEAN);
        il.unaryOperationExpr(FcgInstructionList.OP_LOGICAL_NOT);
        il.beginIf();
        // Two receivers are pushed: the first is the target of the `m_value` store, the second is
        // the receiver of the `compute` call.
        il.loadThis();
        il.loadThis();
        il.invokeInstanceMethod(type, "compute", valueType, 0);
        il.storeInstanceField(type, "m_value", valueType);
        il.loadThis();
        il.loadLiteral(true);
        il.storeInstanceField(type, "m_forced", FcgType.BOOLEAN);
        il.endIf();
        il.loadThis();
        il.loadInstanceField(type, "m_value", valueType);
        il.returnInstruction(valueType);
        il.endMethod();
        completeClassGeneration(cgh);
    }

    @Override
    public void generateClosureClass(final FcgClassReferenceType type, final FcgClassReferenceType superClass, final String methodName,
                                     final FcgType returnType, final FcgType[] parameterTypes, final FcgClassReferenceType mainType,
                                     final FcgType[] valueTypes, final String bodyMethod, final boolean passSelf) {
        final FcgClassGeneration cgh = makeClassGenerationHelper(type, superClass);
        cgh.setAccessFlags(FcgAttrs.PUBLIC);
        // Field 0 holds the main-class instance and fields 1..n the kept values, so the
        // constructor takes a0..an in that order and stores each into f0..fn.
        final FcgType[] fieldTypes = new FcgType[valueTypes.length + 1];
        fieldTypes[0] = mainType;
        System.arraycopy(valueTypes, 0, fieldTypes, 1, valueTypes.length);
        FcgInstructionList il = cgh.newInstructionList();
        final FcgMethodGen constructor = cgh.newConstructorGen(FcgAttrs.PUBLIC, type, il);
        final FcgVariable[] arguments = new FcgVariable[fieldTypes.length];
        for (int i = 0; i < fieldTypes.length; i++) {
            cgh.addInstanceField(new FcgAttrs(FcgAttrs.ACC_PRIVATE), fieldTypes[i], "f" + i);
            arguments[i] = constructor.addParameter(FcgAttrs.NONE, fieldTypes[i], "a" + i);
        }
        il.beginMethod(constructor);
        for (int i = 0; i < fieldTypes.length; i++) {
            il.loadThis();
            il.loadVar(arguments[i]);
            il.storeInstanceField(type, "f" + i, fieldTypes[i]);
        }
        il.endMethod();

        // the method: the main class's method bodyMethod with the translet (receiver, or first
        // argument of a static method), the kept values, (this,) and the parameters
        il = cgh.newInstructionList();
        final FcgMethodGen method = cgh.newMethodGen(FcgAttrs.PUBLIC, returnType, methodName, type, il);
        final FcgVariable[] parameters = new FcgVariable[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameters[i] = method.addParameter(FcgAttrs.NONE, parameterTypes[i], "p" + i);
        }
        il.beginMethod(method);
        for (int i = 0; i < fieldTypes.length; i++) {
            il.loadThis();
            il.loadInstanceField(type, "f" + i, fieldTypes[i]);
        }
        if (passSelf) {
            il.loadThis();
        }
        for (int i = 0; i < parameters.length; i++) {
            il.loadVar(parameters[i]);
        }
        // The argument count excludes f0. For example, with 2 kept values, `passSelf` set and 1
        // parameter it is 4: instance mode calls f0.bodyMethod(f1, f2, this, p0), while static
        // mode passes 5 arguments with f0 first.
        final int count = valueTypes.length + (passSelf ? 1 : 0) + parameters.length;
        if (getSettings().isMakeAllMethodsStatic()) {
            il.invokeClassMethod(mainType, bodyMethod, returnType, count + 1);
        } else {
            il.invokeInstanceMethod(mainType, bodyMethod, returnType, count);
        }
        il.returnInstruction(returnType);
        il.endMethod();
        completeClassGeneration(cgh);
    }


    @Override
    public void finish() {
        // add the constructor for our last partition.

        m_cgh.addDefaultConstructor(this, null);
        completeClassGeneration(m_cgh);
        checkForStaticFlush(true);

        // generate the remaining partition classes;
        final FcgCodeGen cg = this;

        // The final partition takes the index that the previous partition already named as its
        // superclass, and it alone extends the real base class, closing the chain.
        FcgClassReferenceType cr = cg.getClassReferenceType(m_constantsClassPrefix + "Partition" + m_constantClassIndex);
        FcgClassGeneration cgh = cg.makeClassGenerationHelper(cr, m_baseClassName);
        final FcgAttrs smAttrs = new FcgAttrs(194);
        cgh.setAccessFlags(smAttrs);
        cgh.addDefaultConstructor(this, null);
        completeClassGeneration(cgh);

        // last pass, the general purpose class.

        cr = cg.getClassReferenceType(getClassName());
        // The main class extends partition 0, so it inherits the static fields and init methods of
        // every partition in the chain.
        cgh = cg.makeClassGenerationHelper(cr, cg.getClassReferenceType(m_constantsClassPrefix + "Partition" + 0));
        cgh.setAccessFlags(smAttrs);
        cgh.addDefaultConstructor(this, null);
        final FcgInstructionList dgi = cgh.getClassInstructionList();

        // Because e equals `m_staticMethodIndex`, the index expression reduces to i, giving calls
        // in order 0..e-1; the forced flush above guarantees at least one.
        for (int i = 0, e = m_staticMethodIndex; i < e; i++) {
            dgi.invokeClassMethodStmt(cr, "__xylem_initStatic" + (m_staticMethodIndex - e + i), FcgType.VOID, 0);
        }
        completeClassGeneration(cgh);
    }

    public @Override
    FcgMethodGen newMethodGen(FcgAttrs attr,
                              final FcgType returnTypeDef,
                              final String name,
                              final String argNames,
                              FcgInstructionList ilb) {

        // The argument names and the owning class are ignored: the method always belongs to the
        // current function partition `m_cgh`.
        if (ilb == null) {
            ilb = m_cgh.newInstructionList();
        }
        final FcgClassGeneration cgh = m_cgh;
        final FcgMethodGen cgm = new FcgMethodGenJavaSrc(cgh, attr, returnTypeDef, cgh.getClassType(), name, ilb);
        return cgm;
    }

    public @Override

    FcgMethodGen newConstructorGen(FcgAttrs attr, String argNames, FcgInstructionList ilb) {
        return null;
    }

    public @Override
    void addMethod(final FcgMethodGen cgm) {
    }

    public @Override

    String generateFunctionName(String String) {
        return null;
    }

    private final HashMap m_baseType2ArrayType;

    /**
     * Only one-dimensional array types are cached, so they keep one instance per base type; each
     * call with numDim 2 or more builds a new `FcgArrayType`.
     */
    public final FcgType getArrayType(final FcgType baseType, final int numDim) {
        if (numDim == 1) {
            FcgType t = (FcgType)m_baseType2ArrayType.get(baseType);
            if (t == null) {
                t = new FcgArrayType(baseType, 1);
                m_baseType2ArrayType.put(baseType, t);
            }
            return t;
        }
        return new FcgArrayType(baseType, numDim);
    }

    private final HashMap m_name2Type;

    /**
     * Class references and interface types share `m_name2Type`, so a name keeps the first instance
     * stored for it and the lookup casts that instance to the requested kind.
     */
    public FcgClassReferenceType getClassReferenceType(final String name) {
        FcgClassReferenceType t = (FcgClassReferenceType)m_name2Type.get(name);
        if (t == null) {
            t = new FcgClassReferenceType(name);
            m_name2Type.put(name, t);
        }
        return t;
    }

    public FcgInterfaceType getInterfaceType(final String name) {
        FcgInterfaceType t = (FcgInterfaceType)m_name2Type.get(name);
        if (t == null) {
            t = new FcgInterfaceType(name);
            m_name2Type.put(name, t);
        }
        return t;
    }


    public FcgClassGeneration makeClassGenerationHelper(final FcgReferenceType clazzName,
                                                        final FcgReferenceType superClazzName) {
        // New helpers start with the attributes of the latest partition; the lambda, promise and
        // closure generators override them with `setAccessFlags`.
        return new FcgClassGenJavaSrc(this, clazzName, superClazzName, null, m_currentClassAttrs, null);
    }


    // //////////////////////////////////////////////////
    //
    //
    // FcgClassCollector
    //
    //
    // //////////////////////////////////////////////////

    public void acceptGeneratedClass(final FcgClassGeneration cgh) {
        m_cc.acceptGeneratedClass(cgh);
    }

    @Override
    public void completeClassGeneration(final FcgClassGeneration cg) {
        // Completing a class only hands it to the collector; nothing is kept here.
        m_cc.acceptGeneratedClass(cg);
    }

    @Override
    public FcgClassGeneration getCurrentFcgClassGen() {
        return m_cgh;
    }


    //////////////////////////////////////////////////////////////////
    //
    // names
    //
    //////////////////////////////////////////////////////////////////

    @Override
    public String generateNewLocalVariableName() {
        // The hint-taking overload below ignores its argument, so all local names are i1, i2, and
        // so on.
        return "i" + (++m_identifiers);
    }


    @Override
    public String generateNewLocalVariableName(final String name) {
        return generateNewLocalVariableName();
    }


    @Override
    public String getCurrentFunction() {
        return m_currentFGS == null ? null : m_currentFGS.getFunction().getName();
    }


    @Override
    public FunctionGenerationStyle getCurrentFunctionGenerationStyle() {
        return m_currentFGS;
    }


    @Override
    public String generateNewMemberVariableName(final String suffix) {
        // Member names share one counter whether or not a suffix is given; with the counter at 4,
        // suffix "a-b.c" yields "m5_a_b_c" and a null suffix yields "m5".
        return suffix == null ? generateNewMemberVariableName() : ("m" + (++m_memberIdentifiers) + "_" + suffix
                                                                           .replace('-', '_')
                                                                           .replace('.', '_'));
    }


    @Override
    public String generateNewMemberVariableName() {
        return "m" + (++m_memberIdentifiers);
    }


    private HashMap m_threadLocalVariables = new HashMap();

    @Override
    public void allocateThreadLocalVariable(final String varName, final FcgType vt) {
        // Only the first allocation of a name adds a field, so a later call with another type
        // keeps the first type; the field goes on the class that owns the current static
        // instruction list.
        if (! m_threadLocalVariables.containsKey(varName)) {
            m_threadLocalVariables.put(varName, vt);
            final FcgClassGeneration cgh = m_staticILB.getClassGenerationHelper();
            final String java_name = generateThreadLocalVarReference(varName);
            cgh.addInstanceField(FcgAttrs.PUBLIC, vt, java_name);
        }
    }


    @Override
    public String generateThreadLocalVarReference(final String varName) {
        return "m_tls_" + varName;
    }


    @Override
    public FcgClassReferenceType generateThisVar(final FcgInstructionList ilb) {
        final CodeGenerationSettings settings = getSettings();
        // When all methods are made static, the receiver is the variable `__this__` instead of
        // `this`.
        return settings.isMakeAllMethodsStatic() ? (FcgClassReferenceType)ilb.loadVar("__this__") : ilb.loadThis();
    }


    @Override
    public FcgVariable appendAssignment(final String xylemVar,
                                        final FcgType varType,
                                        final CodeGenerationTracker tracker,
                                        final FcgInstructionList ilb) {

        // The Xylem variable name is used directly as the name of a final local.
        final FcgVariable var = ilb.defineVar(FcgAttrs.FINAL, varType, xylemVar, true);
        return var;
    }

    /**
     * Maps a constant's context key to {class reference, field name} so repeated constants load
     * the existing static field.
     */
    final HashMap m_constants = new HashMap();
    /**
     * Nesting depth of constant generation; flushing waits until it returns to 0.
     */
    int m_staticStack;

    private void checkForStaticFlush(final boolean force) {
        // The count is of fields on the whole class, not of the pending init method.
        final int numOfClassFields = m_staticILB.getClassGenerationHelper().getNumberOfClassFields();

        if (force || numOfClassFields >= s_maxNumberOfStaticFields) {
            final FcgInstructionList ilb = m_staticILB;
            FcgClassGeneration cgh = ilb.getClassGenerationHelper();
            final String cn = cgh.getClassName();
            final FcgClassReferenceType crt = cgh.getFcgCodeGen().getClassReferenceType(cn);
            // All pending static code is wrapped into a new no-argument static void method on the
            // partition that holds the fields.
            final FcgMethodGen mgh = cgh.newClassMethodGen(FcgType.VOID, "__xylem_initStatic" + m_staticMethodIndex, crt, ilb);
            ilb.beginMethod(mgh);
            ilb.returnInstruction();
            ilb.endMethod();
            m_staticMethodIndex++;

            // A partition is closed after every 20th init method (index 20, 40, ...) or on the
            // forced final flush; it receives the accumulated instance-constructor code as its
            // default constructor.
            if (force || m_staticMethodIndex % 20 == 0) {
                cgh.addDefaultConstructor(this, m_constructorILB);
                completeClassGeneration(cgh);

                // Only an unforced close starts a new partition and a fresh constructor list; the
                // forced close is the last one.
                if (!force) {
                    // start a new partition.
                    cgh = makeNewPartition();
                    // the constructor code of the new partition.
                    m_constructorILB = cgh.newInstructionList();
                }

            }
            // After a forced flush no static list remains; otherwise a fresh static-context list
            // continues on the same partition or on the new one.
            if (force) {
                m_staticILB = null;
            } else {
                m_staticILB = cgh.newInstructionList();
                m_staticILB.setStaticContext();
            }
        }
    }


    @Override
    public boolean insertConstant(final String cxt,
                                  final FcgType ft,
                                  final FcgInstructionList ilb) {

        // A missing key returns false so the caller generates the constant, which
        // `finishConstantGeneration` then records.
        final Object[] foo = (Object[])m_constants.get(cxt);
        if (foo == null) {
            return false;
        }
        // load the constant from the static field of the partition that holds it.
        ilb.loadClassField((FcgClassReferenceType)foo[0], (String)foo[1], ft);
        return true;
    }


    @Override
    public FcgInstructionList startConstantGeneration() {
        // Constant code is emitted into the shared static list, and the depth counter marks that a
        // constant is in progress.
        m_staticStack++;
        return m_staticILB;
    }


    @Override
    public FcgType finishConstantGeneration(final String cxt,
                                            final FcgType ft,
                                            final FcgInstructionList ilb) {

        // The field name is "s_" plus a member name, for example "s_m7", taken from the shared
        // member counter.
        final String name = "s_" + generateNewMemberVariableName();
        FcgClassGeneration cgh = m_staticILB.getClassGenerationHelper();
        cgh.addClassField(FcgAttrs.PUBLIC_STATIC, ft, name);
        final FcgClassReferenceType crt = (FcgClassReferenceType)cgh.getClassType();
        // Stores the value left by the constant's code on the static list into the new field, then
        // the caller's list loads that field in place of the value.
        m_staticILB.storeClassFieldStmt(crt, name, ft);
        // A null context still gets a field but is not recorded, so `insertConstant` never finds
        // it again.
        if (cxt != null) {
            m_constants.put(cxt, new Object[] { crt, name });
        }
        ilb.loadClassField(crt, name, ft);

        m_staticStack--;
        // A flush only happens when the outermost constant finishes; for an inner constant the
        // depth goes 2 to 1 and nothing is flushed, so the enclosing constant's code is never
        // split across init methods.
        if (m_staticStack == 0) {
            checkForStaticFlush(false);
        }

        return ft;
    }

}
