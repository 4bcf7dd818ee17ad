/*
 * Builds bytecode with BCEL for one main class and its helper classes. Constructor code and static
 * initialiser code are gathered in two instruction lists while functions are generated, and
 * finish() turns them into the class's <init> and <clinit>. Constants become static fields set in
 * <clinit>, and per-translet variables become instance fields read and written through register 0.
 * Closure base classes, lazy-stream classes and the equals/toString of data types are built
 * alongside. Each finished class goes to the ClassCollector, so anything meant for the main class
 * must be added before finish() runs.
 */
package com.ibm.xylem.codegen.bcel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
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

    /**
     * Chosen as the StringBuffer.append overload for char streams in appendValueText, and kept as
     * its own overload by appendArgument.
     */
    public static final ArrayType s_charArrayType = new ArrayType(Type.CHAR, 1);

    /** The largest method body the JVM accepts, in bytes. */
    public static final int MAX_METHOD_CODE_SIZE = 65535;

    /**
     * Thrown when a generated method exceeds the JVM's size limit.
     */
    public static class BCELFunctionSizeException extends RuntimeException {
        /**
         * Fixed because RuntimeException is Serializable.
         */
        private static final long serialVersionUID = 1L;

        public BCELFunctionSizeException(String message) {
            super(message);
        }
    }

    /**
     * The main class's ClassGen, constant pool and instruction factory, shared by the constructor
     * and static lists built on it in the constructor.
     */
    public final ClassGenerationHelper m_cgh;
    /**
     * finish() calls this class's no-argument constructor from the generated <init>, so the base
     * class needs one that the generated class can reach.
     */
    protected final String m_baseClassName;
    /**
     * Receives every class handed to completeClassGeneration: the main class, closure bases,
     * lazy-stream classes and any helper class a caller completes.
     */
    protected final ClassCollector m_classCollector;
    /**
     * Code for the main class's constructor; finish() puts it after the superclass constructor
     * call.
     */
    protected final InstructionListBuilder m_constructorILB;
    /**
     * Code for the static initialiser, mostly the computations and stores of pooled constants.
     */
    protected final InstructionListBuilder m_staticILB;
    /** Constant key -> static field name. */
    protected final HashMap m_constants = new HashMap();
    /** Per-translet field name -> its type. */
    protected final Map m_threadLocals = new LinkedHashMap();
    /** Lazy stream classes requested, name -> type. */
    protected final Map m_lazyStreamTypeRequests = new LinkedHashMap();
    /** Names of the closure base classes declared so far. */
    protected final java.util.Set m_lambdaClasses = new java.util.HashSet();
    /**
     * Source of the numbered names m0, m1, …; it only grows, so names are unique within one
     * helper.
     */
    protected int m_memberIdentifiers = 0;
    /**
     * Raised by startConstantGeneration and lowered by finishConstantGeneration, so it returns to
     * its earlier value once each start is paired with a finish.
     */
    protected int m_constantDepth = 0;
    /**
     * Set by startFunction; null until the first function starts.
     */
    protected FunctionGenerationStyle m_currentFGS;
    protected boolean m_autoSplitterInvoked = false;

    /**
     * Settings and class name are recorded before anything else; m_cgh is built before the two
     * instruction lists because their builders take it.
     */
    public BCELCodeGenerationHelper(String className, String baseClassName, CodeGenerationSettings settings, ClassCollector classCollector) {
        setSettings(settings);
        setClassName(className);
        // A null base class means java.lang.Object.
        m_baseClassName = baseClassName == null ? "java.lang.Object" : baseClassName;
        m_classCollector = classCollector;
        // Public and ACC_SUPER, with "<generated>" as the source-file name, as for every class
        // made here.
        m_cgh = new ClassGenerationHelper(new ClassGen(className, m_baseClassName, "<generated>",
            Const.ACC_PUBLIC | Const.ACC_SUPER, new String[0]));
        m_constructorILB = new InstructionListBuilder(this, new InstructionList(), m_cgh);
        m_staticILB = new InstructionListBuilder(this, new InstructionList(), m_cgh);
    }

    // --- functions

    public void startFunction(FunctionGenerationStyle style) {
        // Only the latest style is kept; getCurrentFunction and getCurrentFunctionGenerationStyle
        // read it.
        m_currentFGS = style;
    }

    public String getCurrentFunction() {
        // Null when no function has been started.
        return m_currentFGS == null ? null : m_currentFGS.getFunction().getName();
    }

    public FunctionGenerationStyle getCurrentFunctionGenerationStyle() {
        return m_currentFGS;
    }

    public boolean getAutoSplitterInvoked() {
        return m_autoSplitterInvoked;
    }

    public void requestLazyStreamTypeGeneration(String name, LazyStreamType type) {
        // The first request for a name wins and later ones are ignored; the LinkedHashMap keeps
        // request order, which finish() follows when emitting the classes.
        if (!m_lazyStreamTypeRequests.containsKey(name)) {
            m_lazyStreamTypeRequests.put(name, type);
        }
    }

    public Map getLazyStreamTypeRequests() {
        return m_lazyStreamTypeRequests;
    }

    /**
     * Declares, once per name, the closure base class of a function type: abstract, with an
     * abstract "R invoke(T1 ...)" (as the Java source target).
     */
    public void declareLambdaClass(String name, com.ibm.xylem.types.LambdaType type) {
        // Set.add returns false for a name already declared, so each name yields one class however
        // often it is requested.
        if (!m_lambdaClasses.add(name)) {
            return;
        }
        // The invoke method's JVM parameter types come from the function type's element types, one
        // per element: two element types give a two-parameter invoke.
        com.ibm.xylem.Type[] elements = type.getElementTypes();
        Type[] parameters = new Type[elements.length];
        for (int i = 0; i < elements.length; i++) {
            parameters[i] = elements[i].getImplementationType(this);
        }
        // Abstract, so only generated subclasses with their own invoke are instantiated.
        ClassGenerationHelper cgh = new ClassGenerationHelper(new ClassGen(name, "java.lang.Object", "<generated>",
            Const.ACC_PUBLIC | Const.ACC_SUPER | Const.ACC_ABSTRACT, new String[0]));
        // The default constructor just calls Object.<init>, which subclass constructors rely on.
        InstructionList il = new InstructionList();
        il.append(new org.apache.bcel.generic.ALOAD(0));
        il.append(cgh.m_if.createInvoke("java.lang.Object", "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
        il.append(org.apache.bcel.generic.InstructionConst.RETURN);
        addMethodToClass(new MethodGen(Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, new String[0], "<init>", name, il, cgh.m_cpg), cgh);
        // Added straight to the class with no instruction list, since an abstract method has no
        // code to size or complete.
        cgh.m_cg.addMethod(new MethodGen(Const.ACC_PUBLIC | Const.ACC_ABSTRACT, type.getReturnType().getImplementationType(this),
            parameters, null, "invoke", name, null, cgh.m_cpg).getMethod());
        // Handed to the collector at once; nothing can be added to this class afterwards.
        completeClassGeneration(cgh);
    }

    public String generateNewMemberVariableName() {
        // Post-increment: the first call gives "m0", the next "m1".
        return "m" + (m_memberIdentifiers++);
    }

    public String generateNewMemberVariableName(String suffix) {
        // The suffix goes through getSafeName first; with the counter at 3 the result is "m3"
        // followed by the safe suffix.
        return generateNewMemberVariableName() + getSafeName(suffix);
    }

    // --- classes

    public ClassGenerationHelper makeClassGenerationHelper(String className, String superClassName) {
        // A null superclass means java.lang.Object. The class is not collected here: the caller
        // adds its members and then calls completeClassGeneration.
        return new ClassGenerationHelper(new ClassGen(className, superClassName == null ? "java.lang.Object" : superClassName,
            "<generated>", Const.ACC_PUBLIC | Const.ACC_SUPER, new String[0]));
    }

    /**
     * Completes the method (stack and locals sizes) and adds it to the class.
     *
     * @throws BCELFunctionSizeException if the code is larger than the JVM allows
     */
    public void addMethodToClass(MethodGen mg, ClassGenerationHelper cgh) {
        // Stack and locals sizes are computed from the code and must be set before getMethod
        // builds the method.
        mg.setMaxStack();
        mg.setMaxLocals();
        InstructionList il = mg.getInstructionList();
        // Abstract methods have no list and are never size-checked. A body of 70000 bytes throws
        // here, and the method is not added.
        if (il != null && il.getByteCode().length > MAX_METHOD_CODE_SIZE) {
            throw new BCELFunctionSizeException("method " + mg.getClassName() + "." + mg.getName() + " is larger than "
                + MAX_METHOD_CODE_SIZE + " bytes");
        }
        // getMethod fixes the method's code now; later changes to mg do not reach the class.
        cgh.m_cg.addMethod(mg.getMethod());
        // BCEL's dispose empties the list and frees its handles, so the caller must not use the
        // list or its handles again.
        if (il != null) il.dispose();
    }

    public void completeClassGeneration(ClassGenerationHelper cgh) {
        // getJavaClass builds the class-file form at this moment; fields or methods added to cgh
        // later are not in what the collector gets.
        m_classCollector.acceptGeneratedClass(cgh.m_cg.getJavaClass());
    }

    /** The code run by the main class's constructor (after the superclass constructor). */
    public InstructionListBuilder getConstructorILB() {
        // Callers append per-translet initialisation here; it runs after super() and before the
        // constructor returns.
        return m_constructorILB;
    }

    /**
     * Ends the main class: its constructor (super(), then the constructor code) and static
     * initialiser (the constants) are added and the class goes to the collector.
     */
    public void finish() {
        // BCEL's append(InstructionList) moves the instructions out of the appended list, so the
        // constructor list ends up empty and finish() is meant to run once.
        InstructionList init = new InstructionList();
        init.append(new org.apache.bcel.generic.ALOAD(0));
        init.append(m_cgh.m_if.createInvoke(m_baseClassName, "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
        init.append(m_constructorILB.getInstructionList());
        init.append(org.apache.bcel.generic.InstructionConst.RETURN);
        // No-argument and public, so the translet can be created with new.
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, new String[0], "<init>", getClassName(), init, m_cgh.m_cpg);
        // Exception handlers recorded on the builder refer to handles that now sit in init, so
        // they are applied to this method.
        m_constructorILB.applyExceptionHandlers(mg);
        addMethodToClass(mg, m_cgh);

        // A <clinit> is made only when something, such as a constant, put code into the static
        // list.
        if (!m_staticILB.getInstructionList().isEmpty()) {
            InstructionList clinit = new InstructionList();
            clinit.append(m_staticILB.getInstructionList());
            clinit.append(org.apache.bcel.generic.InstructionConst.RETURN);
            // ACC_STATIC alone, as the JVM expects for a static initialiser.
            MethodGen smg = new MethodGen(Const.ACC_STATIC, Type.VOID, Type.NO_ARGS, new String[0], "<clinit>", getClassName(), clinit, m_cgh.m_cpg);
            m_staticILB.applyExceptionHandlers(smg);
            addMethodToClass(smg, m_cgh);
        }
        // The main class is complete here, before the lazy-stream classes are made.
        completeClassGeneration(m_cgh);

        // the lazy-stream classes: abstract, "T get(int index)" (as the Java source target), and a
        // subclass of each over an array
        for (java.util.Iterator it = m_lazyStreamTypeRequests.entrySet().iterator(); it.hasNext();) {
            // The class is named main class + "$" + key: main class "T" and key "L" give "T$L" and
            // its array subclass "T$L$array".
            Map.Entry request = (Map.Entry) it.next();
            LazyStreamType type = (LazyStreamType) request.getValue();
            ClassGenerationHelper cgh = new ClassGenerationHelper(new ClassGen(getClassName() + "$" + request.getKey(), "java.lang.Object",
                "<generated>", Const.ACC_PUBLIC | Const.ACC_SUPER | Const.ACC_ABSTRACT, new String[0]));
            InstructionList il = new InstructionList();
            il.append(new org.apache.bcel.generic.ALOAD(0));
            il.append(cgh.m_if.createInvoke("java.lang.Object", "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
            il.append(org.apache.bcel.generic.InstructionConst.RETURN);
            addMethodToClass(new MethodGen(Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, new String[0], "<init>", cgh.getClassName(), il, cgh.m_cpg), cgh);
            // Abstract "get(int)" returning the element's JVM type; callers hold a lazy stream as
            // this base type.
            cgh.m_cg.addMethod(new MethodGen(Const.ACC_PUBLIC | Const.ACC_ABSTRACT, type.getElementType().getImplementationType(this),
                new Type[] { Type.INT }, null, "get", cgh.getClassName(), null, cgh.m_cpg).getMethod());
            completeClassGeneration(cgh);

            // the lazy stream of the elements of an array (a stream cast to a lazy stream)
            Type element = type.getElementType().getImplementationType(this);
            // One-dimensional array of the element's JVM type, e.g. int[] for an int element type.
            ArrayType array = new ArrayType(element, 1);
            String base = cgh.getClassName();
            // Subclass of the abstract class, so an array can be used wherever the lazy stream is
            // expected.
            cgh = new ClassGenerationHelper(new ClassGen(base + "$array", base, "<generated>", Const.ACC_PUBLIC | Const.ACC_SUPER, new String[0]));
            // Public, so generated code may read the array directly.
            cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, array, "m_array", cgh.m_cpg).getField());
            InstructionListBuilder arrayInit = new InstructionListBuilder(this, new InstructionList(), cgh);
            // The constructor runs the base constructor, then stores its single argument (register
            // 1) in m_array.
            arrayInit.appendThis();
            arrayInit.appendInvokeConstructor(base, new Type[0]);
            arrayInit.appendThis();
            arrayInit.appendALoad(1);
            arrayInit.appendPutField(array, "m_array", cgh.getClassName());
            arrayInit.appendReturn();
            addMethodToClass(new MethodGen(Const.ACC_PUBLIC, Type.VOID, new Type[] { array }, null, "<init>", cgh.getClassName(),
                arrayInit.getInstructionList(), cgh.m_cpg), cgh);
            // get loads m_array[index] with the instruction matching the element type, e.g. IALOAD
            // and IRETURN for int.
            InstructionListBuilder get = new InstructionListBuilder(this, new InstructionList(), cgh);
            get.appendThis();
            get.appendGetField(cgh.getClassName(), "m_array", array);
            get.appendILoad(1);
            get.append(InstructionFactory.createArrayLoad(element));
            get.append(InstructionFactory.createReturn(element));
            addMethodToClass(new MethodGen(Const.ACC_PUBLIC, element, new Type[] { Type.INT }, null, "get", cgh.getClassName(),
                get.getInstructionList(), cgh.m_cpg), cgh);
            completeClassGeneration(cgh);
        }
    }

    // --- data types

    /**
     * Adds to the class of a data type equals(Object) and toString() as the interpreter's data-type
     * values have them: equal when of the same constructor with equal fields (streams element by
     * element); toString as the Java source's: "(Constructor " then each field's text and a space,
     * then ")" (see appendValueText).
     */
    public void generateDataTypeMethods(com.ibm.xylem.types.AbstractDataType adt, ClassGenerationHelper cgh) {
        // ObjectType of the data type's own class, used for the instanceof test and the cast.
        String name = cgh.getClassName();
        ObjectType self = new ObjectType(name);

        // equals
        InstructionListBuilder il = new InstructionListBuilder(this, new InstructionList(), cgh);
        java.util.List notEqual = new java.util.ArrayList();
        // instanceof also gives 0 for null, so equals(null) is false.
        il.appendALoad(1);
        il.append(new org.apache.bcel.generic.INSTANCEOF(cgh.m_cpg.addClass(self)));
        notEqual.add(il.appendIfeq());
        il.appendALoad(1);
        il.appendCast(Type.OBJECT, self);
        il.appendAStore(2);
        il.appendThis();
        // Constructors are told apart by the int field m_type; different tags mean different
        // constructors, hence not equal.
        il.appendGetField(name, "m_type", Type.INT);
        il.appendALoad(2);
        il.appendGetField(name, "m_type", Type.INT);
        notEqual.add(il.appendIficmpne());
        il.appendThis();
        il.appendGetField(name, "m_type", Type.INT);
        // One case per constructor index, comparing only that constructor's fields.
        SwitchBuilder sb = new SwitchBuilder(il, adt.m_constructors.length);
        for (int c = 0; c < adt.m_constructors.length; c++) {
            com.ibm.xylem.types.AbstractDataType.Constructor constructor = adt.m_constructors[c];
            sb.startTest(c);
            for (int f = 0; f < constructor.m_parameters.length; f++) {
                String field = constructor.getConstructorQualifiedFieldName(f, this);
                Type type = constructor.m_parameters[f].getBindingType().getImplementationType(this);
                il.appendThis();
                il.appendGetField(name, field, type);
                il.appendALoad(2);
                il.appendGetField(name, field, type);
                // LCMP pushes 0 when the two longs are equal, so IFNE goes to false.
                if (type == Type.LONG) {
                    il.appendLCmp();
                    notEqual.add(il.appendIfne());
                } else if (type == Type.DOUBLE || type == Type.FLOAT) {
                    String wrapper = InstructionListBuilder.wrapperClassName((BasicType) type);
                    il.appendInvokeStatic(wrapper, "compare", Type.INT, type, type);
                    notEqual.add(il.appendIfne());
                } else if (type instanceof BasicType) {
                    notEqual.add(il.appendIficmpne());
                } else if (type instanceof ArrayType) {
                    // Arrays of primitives use the Arrays.equals overload for that array type;
                    // arrays of references use deepEquals(Object[], Object[]), so nested streams
                    // compare element by element.
                    ArrayType array = ((ArrayType) type).getElementType() instanceof BasicType ? (ArrayType) type : new ArrayType(Type.OBJECT, 1);
                    il.appendInvokeStatic("java.util.Arrays", array == type ? "equals" : "deepEquals", Type.BOOLEAN, array, array);
                    notEqual.add(il.appendIfeq());
                } else {
                    // Objects.equals counts two nulls as equal and calls equals otherwise.
                    il.appendInvokeStatic("java.util.Objects", "equals", Type.BOOLEAN, Type.OBJECT, Type.OBJECT);
                    notEqual.add(il.appendIfeq());
                }
            }
            sb.endTest();
        }
        // The default branch has no code, so control reaches the true return after the switch.
        sb.startElse();
        sb.endElse();
        il.appendConstant(true);
        il.append(org.apache.bcel.generic.InstructionConst.IRETURN);
        InstructionHandle no = il.appendConstant(false);
        il.append(org.apache.bcel.generic.InstructionConst.IRETURN);
        // Every branch collected above gets its target only now, once the false return exists.
        for (int i = 0; i < notEqual.size(); i++) {
            ((org.apache.bcel.generic.BranchInstruction) notEqual.get(i)).setTarget(no);
        }
        addMethodToClass(new MethodGen(Const.ACC_PUBLIC, Type.BOOLEAN, new Type[] { Type.OBJECT }, null, "equals", name,
            il.getInstructionList(), cgh.m_cpg), cgh);

        // toString
        ObjectType buffer = new ObjectType("java.lang.StringBuffer");
        // Register 1 is the first free one after this; each field takes fresh registers sized by
        // its type, 2 for long and double, so they do not overlap.
        il = new InstructionListBuilder(this, new InstructionList(), cgh);
        int register = 1;
        // The buffer starts as "(", and each append call leaves the buffer on the stack for the
        // next.
        il.appendConstant("(");
        il.appendNewAndInvokeConstructor("java.lang.StringBuffer", Type.STRING);
        il.appendThis();
        il.appendGetField(name, "m_type", Type.INT);
        sb = new SwitchBuilder(il, adt.m_constructors.length);
        for (int c = 0; c < adt.m_constructors.length; c++) {
            com.ibm.xylem.types.AbstractDataType.Constructor constructor = adt.m_constructors[c];
            sb.startTest(c);
            // Constructor "Cons" appends "Cons ", and each field's text is followed by a space.
            il.appendConstant(constructor.getName() + " ");
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
            for (int f = 0; f < constructor.m_parameters.length; f++) {
                com.ibm.xylem.Type fieldType = constructor.m_parameters[f].getBindingType();
                Type type = fieldType.getImplementationType(this);
                int value = register;
                register += type.getSize();
                il.appendThis();
                il.appendGetField(name, constructor.getConstructorQualifiedFieldName(f, this), type);
                // The field is stored in its own register because appendValueText reads the value
                // from a register, and may read it more than once for streams.
                il.appendStore(type, value);
                // Streams inside the field may take further registers; the returned value keeps
                // later fields clear of them.
                register = appendValueText(il, fieldType, value, register);
                il.appendConstant(" ");
                il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
            }
            sb.endTest();
        }
        sb.startElse();
        sb.endElse();
        // The closing ")" and toString run after whichever case matched.
        il.appendConstant(")");
        il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
        il.appendInvokeMethod("java.lang.StringBuffer", "toString", Type.STRING);
        il.appendAReturn();
        addMethodToClass(new MethodGen(Const.ACC_PUBLIC, Type.STRING, Type.NO_ARGS, null, "toString", name,
            il.getInstructionList(), cgh.m_cpg), cgh);
    }

    /**
     * Appends to the StringBuffer on the stack the text of the value of the type in the register,
     * as the Java source's toString has it (DebugInstruction.generateStringValue): (tag t v), a
     * char stream in double quotes, (stream elementType e ...), (lambda@type). Returns the next
     * free register.
     */
    private int appendValueText(InstructionListBuilder il, com.ibm.xylem.Type type, int value, int register) {
        // The StringBuffer must already be on the stack; every branch leaves it there after its
        // appends.
        ObjectType buffer = new ObjectType("java.lang.StringBuffer");
        Type implementation = type.getImplementationType(this);
        // A tag value prints as "(tag " + tag + " ", then the inner value's text, then ")"; the
        // inner value is in the same register.
        if (type instanceof com.ibm.xylem.types.TagType) {
            il.appendConstant("(tag " + ((com.ibm.xylem.types.TagType) type).getTag() + " ");
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
            register = appendValueText(il, ((com.ibm.xylem.types.TagType) type).getElementType(), value, register);
            il.appendConstant(")");
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
        } else if (type.equals(com.ibm.xylem.types.CharType.s_charType.getStreamType())) {
            il.appendConstant("\"");
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
            il.appendALoad(value);
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, s_charArrayType);
            il.appendConstant("\"");
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
        } else if (type instanceof com.ibm.xylem.types.StreamType) {
            com.ibm.xylem.Type elementType = ((com.ibm.xylem.types.StreamType) type).getElementType();
            Type element = elementType.getImplementationType(this);
            int index = register++;
            int item = register;
            register += element.getSize();
            il.appendConstant("(stream " + elementType);
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
            il.appendConstant(0);
            il.appendIStore(index);
            InstructionHandle loop = il.appendILoad(index);
            il.appendALoad(value);
            il.appendArrayLength();
            // Leaves the loop once the index reaches the array length, so an empty stream prints
            // with nothing between the type and ")".
            org.apache.bcel.generic.BranchInstruction done = il.appendIficmpge();
            il.appendConstant(" ");
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
            il.appendALoad(value);
            il.appendILoad(index);
            il.append(InstructionFactory.createArrayLoad(element));
            il.appendStore(element, item);
            // Elements are printed recursively, so a stream of tags or of streams nests its texts.
            register = appendValueText(il, elementType, item, register);
            il.appendLocalIncrement(index);
            il.appendGoto(loop);
            // The exit branch targets the ")" append placed after the loop.
            done.setTarget(il.appendConstant(")"));
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
        } else if (type instanceof com.ibm.xylem.types.LambdaType) {
            // A function value prints its type only: nothing from the value is read.
            il.appendConstant("(lambda@" + ((com.ibm.xylem.types.LambdaType) type).prettyPrint() + ")");
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, Type.STRING);
        } else {
            // Any other value is loaded with its type's load instruction and passed to the
            // overload appendArgument picks.
            il.appendLoad(implementation, value);
            il.appendInvokeMethod("java.lang.StringBuffer", "append", buffer, appendArgument(implementation));
        }
        return register;
    }

    /** The StringBuffer.append overload for a value of the type. */
    protected static Type appendArgument(Type type) {
        // StringBuffer has no byte or short overload; append(int) prints those values as numbers.
        if (type == Type.BYTE || type == Type.SHORT) return Type.INT;
        // Primitives, char[] and String have their own overloads; any other reference goes to
        // append(Object), which uses its toString.
        if (type instanceof BasicType || type.equals(s_charArrayType) || type.equals(Type.STRING)) return type;
        return Type.OBJECT;
    }

    // --- constants: static fields of the main class, set in its static initialiser

    /**
     * If a constant was made for the key, appends the read of it and returns true; else false, and
     * the caller builds it with startConstantGeneration / finishConstantGeneration.
     */
    public boolean insertConstant(String key, Type type, InstructionListBuilder il) {
        // The key maps to the static field made by an earlier finishConstantGeneration with that
        // key.
        String field = (String) m_constants.get(key);
        if (field == null) {
            return false;
        }
        // The read comes after <clinit> has set the field, so callers see the computed value.
        il.appendGetStatic(getClassName(), field, type);
        return true;
    }

    /** The list where the code computing the constant's value goes. */
    public InstructionListBuilder startConstantGeneration() {
        // Callers append the value's computation to the static list, so it runs once in <clinit>
        // and not at each use.
        m_constantDepth++;
        return m_staticILB;
    }

    /**
     * Stores the value just computed into a new static field, remembers it under the key (unless
     * null) and appends the read of it to il.
     */
    public void finishConstantGeneration(String key, Type type, InstructionListBuilder il) {
        // Fields are named "s_m<n>", unique through the shared counter.
        String field = "s_" + generateNewMemberVariableName();
        m_cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC, type, field, m_cgh.m_cpg).getField());
        // PUTSTATIC is appended after the caller's code in the static list, storing the value that
        // code left on the stack.
        m_staticILB.appendPutStatic(getClassName(), field, type);
        // With a null key the constant is not shared: each call makes a new field.
        if (key != null) {
            m_constants.put(key, field);
        }
        // The read goes to the caller's list, leaving the value on its stack as insertConstant
        // would.
        il.appendGetStatic(getClassName(), field, type);
        m_constantDepth--;
    }

    // --- per-translet variables: instance fields of the main class

    /**
     * @param isInt true for an int counter (initially 0); else the field starts null
     */
    public void allocateThreadLocalVariable(String name, Type type, boolean isInt) {
        // A name already allocated keeps its first type and gets no second field; new fields start
        // with the JVM defaults of 0, false or null.
        if (m_threadLocals.containsKey(name)) {
            return;
        }
        m_threadLocals.put(name, type);
        m_cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, type, name, m_cgh.m_cpg).getField());
    }

    /** The members keeping a memoized function's result and whether it was computed. */
    public void allocateMemoVariables(com.ibm.xylem.Function function, Type resultType) {
        // One member for the result and a boolean telling whether it has been computed, both per
        // translet.
        allocateThreadLocalVariable(function.getMemoVarName(this), resultType, false);
        allocateThreadLocalVariable(function.getMemoCheckVarName(this), Type.BOOLEAN, false);
    }

    /** Pushes the variable's value (read from the translet in register 0). */
    public InstructionHandle generateThreadLocalVarGet(InstructionListBuilder il, String name) {
        // The translet is register 0, so this only works in instance methods of the main class.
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
        // Expects the translet and then the value on the stack, in that order.
        return il.appendPutField(threadLocalType(name), name, getClassName());
    }

    protected Type threadLocalType(String name) {
        // An unallocated name throws XylemError, so allocateThreadLocalVariable must run before
        // any get or put of it.
        Type t = (Type) m_threadLocals.get(name);
        if (t == null) {
            throw new com.ibm.xylem.utils.XylemError("ERR_SYSTEM", "per-translet variable " + name + " was not allocated");
        }
        return t;
    }
}
