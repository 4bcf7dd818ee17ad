/*
 * Emits the bytecode of one method, step by step, into a BCEL instruction list, putting every
 * constant and member reference into the constant pool of the class held by the
 * ClassGenerationHelper. Overloads taking xylem types convert them with the code-generation helper
 * and then call the BCEL-typed version, so each instruction is built in one place. Several steps
 * expect values already on the operand stack and leave their result there, so callers must push
 * operands in the order each method describes. Exception handlers are only recorded while code is
 * built, and are copied onto a MethodGen at the end by applyExceptionHandlers.
 */
package com.ibm.xylem.codegen.bcel;

import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CompoundInstruction;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFLE;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.IF_ACMPNE;
import org.apache.bcel.generic.IF_ICMPEQ;
import org.apache.bcel.generic.IF_ICMPGE;
import org.apache.bcel.generic.IF_ICMPLE;
import org.apache.bcel.generic.IF_ICMPNE;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import com.ibm.xylem.Binding;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.utils.XylemError;

/**
 * A small macro-assembler over a BCEL InstructionList: each append... method adds the JVM
 * instructions for one step and returns the handle of the first one added (branches return the
 * branch instruction, whose target the caller sets). Types may be given as BCEL types or as xylem
 * types, which are turned into their implementation types.
 */
public class InstructionListBuilder {

    /**
     * Used only to turn xylem types into BCEL types and implementation names.
     */
    protected final BCELCodeGenerationHelper m_helper;
    protected final InstructionList m_il;
    protected final ClassGenerationHelper m_cgh;
    /** Exception handlers added so far, as {start, end, handler, ObjectType}. */
    protected final List m_exceptionHandlers = new ArrayList();

    /**
     * Constants and references go into cgh's constant pool, so il must end up in a method of the
     * class that cgh generates.
     */
    public InstructionListBuilder(BCELCodeGenerationHelper helper, InstructionList il, ClassGenerationHelper cgh) {
        m_helper = helper;
        m_il = il;
        m_cgh = cgh;
    }

    public InstructionList getInstructionList() {
        return m_il;
    }

    public ClassGenerationHelper getClassGenerationHelper() {
        return m_cgh;
    }

    /**
     * The factory is bound to the generated class's ClassGen and pool, so every instruction it
     * creates refers to entries in that class.
     */
    protected InstructionFactory factory() {
        return m_cgh.m_if;
    }

    /**
     * The xylem type decides its own JVM representation given the helper; every xylem-typed
     * overload below goes through here.
     */
    protected Type bcel(com.ibm.xylem.Type type) {
        return type.getImplementationType(m_helper);
    }

    /**
     * Keeps order and length, so a xylem argument list maps one-to-one onto a BCEL method
     * signature; an empty array gives an empty array.
     */
    protected Type[] bcel(com.ibm.xylem.Type[] types) {
        Type[] result = new Type[types.length];
        for (int i = 0; i < types.length; i++) result[i] = bcel(types[i]);
        return result;
    }

    // --- raw appends

    public InstructionHandle append(Instruction i) {
        return m_il.append(i);
    }

    public InstructionHandle append(BranchInstruction i) {
        return m_il.append(i);
    }

    public InstructionHandle append(CompoundInstruction i) {
        return m_il.append(i);
    }

    public InstructionHandle append(InstructionList il) {
        return m_il.append(il);
    }

    /**
     * Returns the instruction rather than its handle so the caller can call setTarget once the
     * target code exists; a branch left without a target cannot become valid bytecode.
     */
    protected BranchInstruction appendBranch(BranchInstruction b) {
        m_il.append(b);
        return b;
    }

    // --- locals

    public InstructionHandle appendALoad(int register) {
        return m_il.append(new ALOAD(register));
    }

    public InstructionHandle appendAStore(int register) {
        return m_il.append(new ASTORE(register));
    }

    public InstructionHandle appendILoad(int register) {
        return m_il.append(new ILOAD(register));
    }

    public InstructionHandle appendIStore(int register) {
        return m_il.append(new ISTORE(register));
    }

    public InstructionHandle appendDLoad(int register) {
        return m_il.append(new org.apache.bcel.generic.DLOAD(register));
    }

    /**
     * createLoad picks the load opcode from the type, e.g. DLOAD for double; long and double
     * values take two registers, register and register + 1.
     */
    public InstructionHandle appendLoad(Type type, int register) {
        return m_il.append(InstructionFactory.createLoad(type, register));
    }

    public InstructionHandle appendLoad(com.ibm.xylem.Type type, int register) {
        return appendLoad(bcel(type), register);
    }

    public InstructionHandle appendStore(Type type, int register) {
        return m_il.append(InstructionFactory.createStore(type, register));
    }

    public InstructionHandle appendStore(com.ibm.xylem.Type type, int register) {
        return appendStore(bcel(type), register);
    }

    /**
     * Register 0 holds the receiver only in an instance method.
     */
    public InstructionHandle appendThis() {
        return m_il.append(new ALOAD(0));
    }

    /** register += 1 */
    public InstructionHandle appendLocalIncrement(int register) {
        return m_il.append(new IINC(register, 1));
    }

    /** register -= 1 */
    public InstructionHandle appendLocalDecrement(int register) {
        return m_il.append(new IINC(register, -1));
    }

    /** register++ as an expression: pushes the old value, then increments the register. */
    public InstructionHandle appendLocalPlusPlus(int register) {
        // Example: if the register holds 4, this pushes 4 and leaves 5 in the register; the
        // returned handle is the load.
        InstructionHandle ih = m_il.append(new ILOAD(register));
        m_il.append(new IINC(register, 1));
        return ih;
    }

    /** Adds one to the int on top of the stack. */
    public InstructionHandle appendPlusPlus() {
        // Returns the handle of the pushed 1, not of the add.
        InstructionHandle ih = m_il.append(InstructionConst.ICONST_1);
        m_il.append(InstructionConst.IADD);
        return ih;
    }

    // --- constants

    public InstructionHandle appendConstant(int value) {
        // PUSH picks the shortest form for the value, from an ICONST through BIPUSH and SIPUSH to
        // an LDC constant-pool entry.
        return m_il.append(new PUSH(m_cgh.m_cpg, value));
    }

    public InstructionHandle appendConstant(boolean value) {
        return m_il.append(new PUSH(m_cgh.m_cpg, value));
    }

    public InstructionHandle appendConstant(String value) {
        // A null string becomes aconst_null, so the pushed value is a null reference.
        if (value == null) return appendNull();
        return m_il.append(new PUSH(m_cgh.m_cpg, value));
    }

    /** A literal value: a boxed primitive, a Character, a String, a BigDecimal or BigInteger, or null. */
    public InstructionHandle appendConstant(Object value) {
        // The order of tests matters: Long, Double and Float come before the general Number case,
        // and BigDecimal and BigInteger are handled before it too, since otherwise they would be
        // narrowed through intValue.
        if (value == null) return appendNull();
        if (value instanceof String) return appendConstant((String) value);
        if (value instanceof Boolean) return appendConstant(((Boolean) value).booleanValue());
        if (value instanceof Character) return m_il.append(new PUSH(m_cgh.m_cpg, ((Character) value).charValue()));
        if (value instanceof Long) return m_il.append(new PUSH(m_cgh.m_cpg, ((Long) value).longValue()));
        if (value instanceof Double) return m_il.append(new PUSH(m_cgh.m_cpg, ((Double) value).doubleValue()));
        if (value instanceof Float) return m_il.append(new PUSH(m_cgh.m_cpg, ((Float) value).floatValue()));
        if (value instanceof java.math.BigDecimal || value instanceof java.math.BigInteger) {
            // new BigDecimal("1.5")
            InstructionHandle ih = appendConstant(value.toString());
            // Stack trace for BigDecimal 1.5: after the push it is [s]; the helper does NEW [s,
            // o], DUP_X1 [o, s, o], SWAP [o, o, s], then the constructor takes o and s and leaves
            // [o].
            appendNewAndInvokeConstructor(value.getClass().getName(), Type.STRING);
            return ih;
        }
        // Any other Number, such as an Integer, Short or Byte, is pushed as its int value.
        if (value instanceof Number) return m_il.append(new PUSH(m_cgh.m_cpg, ((Number) value).intValue()));
        // An unsupported literal fails while code is generated, not when the generated code runs.
        throw new XylemError("ERR_SYSTEM", "no bytecode constant for " + value.getClass().getName());
    }

    /**
     * BIPUSH holds a signed byte, so only values from -128 to 127 can be pushed this way.
     */
    public InstructionHandle appendBIPush(byte value) {
        return m_il.append(new BIPUSH(value));
    }

    public InstructionHandle appendNull() {
        return m_il.append(new ACONST_NULL());
    }

    // --- stack and arithmetic

    public InstructionHandle appendDUP() {
        return m_il.append(InstructionConst.DUP);
    }

    public InstructionHandle appendPop() {
        return m_il.append(InstructionConst.POP);
    }

    public InstructionHandle appendNOP() {
        return m_il.append(new NOP());
    }

    public InstructionHandle appendIAdd() {
        return m_il.append(InstructionConst.IADD);
    }

    public InstructionHandle appendISub() {
        return m_il.append(InstructionConst.ISUB);
    }

    public InstructionHandle appendIAnd() {
        return m_il.append(InstructionConst.IAND);
    }

    public InstructionHandle appendIShl() {
        return m_il.append(InstructionConst.ISHL);
    }

    public InstructionHandle appendLCmp() {
        return m_il.append(InstructionConst.LCMP);
    }

    /**
     * The g and l forms differ only when an operand is NaN: the g variant pushes 1, the l variant
     * pushes -1, which decides which way a later branch on the result goes.
     */
    public InstructionHandle appendDCmpg() {
        return m_il.append(InstructionConst.DCMPG);
    }

    public InstructionHandle appendDCmpl() {
        return m_il.append(InstructionConst.DCMPL);
    }

    public InstructionHandle appendFCmpg() {
        return m_il.append(InstructionConst.FCMPG);
    }

    public InstructionHandle appendFCmpl() {
        return m_il.append(InstructionConst.FCMPL);
    }

    // --- control

    public BranchInstruction appendGoto() {
        // Like every target-less conditional below, the GOTO starts with a null target that the
        // caller must set on the returned instruction.
        return appendBranch(new GOTO(null));
    }

    /**
     * For jumps to code that already exists, such as the head of a loop.
     */
    public InstructionHandle appendGoto(InstructionHandle target) {
        return m_il.append(new GOTO(target));
    }

    /**
     * IFEQ, IFNE and IFLE pop one int; the IF_ICMP forms pop two ints; IF_ACMPNE pops two
     * references; IFNULL and IFNONNULL pop one reference.
     */
    public BranchInstruction appendIfeq() {
        return appendBranch(new IFEQ(null));
    }

    public BranchInstruction appendIfne() {
        return appendBranch(new IFNE(null));
    }

    public BranchInstruction appendIfle() {
        return appendBranch(new IFLE(null));
    }

    public BranchInstruction appendIficmpeq() {
        return appendBranch(new IF_ICMPEQ(null));
    }

    public BranchInstruction appendIficmpne() {
        return appendBranch(new IF_ICMPNE(null));
    }

    public BranchInstruction appendIficmpge() {
        return appendBranch(new IF_ICMPGE(null));
    }

    public BranchInstruction appendIficmple() {
        return appendBranch(new IF_ICMPLE(null));
    }

    public BranchInstruction appendIfacmpne() {
        return appendBranch(new IF_ACMPNE(null));
    }

    public BranchInstruction appendIfnull() {
        return appendBranch(new IFNULL(null));
    }

    public BranchInstruction appendIfnonnull() {
        return appendBranch(new IFNONNULL(null));
    }

    public InstructionHandle appendReturn() {
        return m_il.append(InstructionConst.RETURN);
    }

    public InstructionHandle appendAReturn() {
        return m_il.append(InstructionConst.ARETURN);
    }

    /** Throws a com.ibm.xylem.utils.XylemError with key ERR_SYSTEM and the given message. */
    public InstructionHandle appendThrowRuntimeSystemError(String message) {
        return appendThrowRuntimeError("ERR_SYSTEM", message);
    }

    /**
     * Throws a com.ibm.xylem.utils.XylemError with the given key; its message is the texts joined
     * by ", ".
     */
    public InstructionHandle appendThrowRuntimeError(String key, String... texts) {
        // The message is joined now and stored as one string constant, so the generated code does
        // no concatenation; e.g. texts "a" and "b" give "a, b".
        StringBuffer message = new StringBuffer();
        for (int i = 0; i < texts.length; i++) {
            if (i > 0) message.append(", ");
            message.append(texts[i]);
        }
        String errorClass = XylemError.class.getName();
        // Stack: NEW [e], DUP [e, e], key and message [e, e, k, m]; invokespecial consumes e, k
        // and m and leaves [e] for ATHROW. The returned handle is the NEW, so a branch can jump
        // straight to the throw sequence.
        InstructionHandle ih = m_il.append(factory().createNew(errorClass));
        m_il.append(InstructionConst.DUP);
        m_il.append(new PUSH(m_cgh.m_cpg, key));
        m_il.append(new PUSH(m_cgh.m_cpg, message.toString()));
        m_il.append(factory().createInvoke(errorClass, "<init>", Type.VOID, new Type[] { Type.STRING, Type.STRING }, Const.INVOKESPECIAL));
        m_il.append(new ATHROW());
        return ih;
    }

    /** Records an exception handler; applyExceptionHandlers adds them to the method. */
    public void addExceptionHandler(InstructionHandle start, InstructionHandle end, InstructionHandle handler, ObjectType type) {
        m_exceptionHandlers.add(new Object[] { start, end, handler, type });
    }

    /**
     * Handlers are added in recording order, which the JVM uses to choose between overlapping
     * ranges. The list is not cleared, so each call adds every recorded handler to the method
     * again.
     */
    public void applyExceptionHandlers(MethodGen mg) {
        for (int i = 0; i < m_exceptionHandlers.size(); i++) {
            Object[] h = (Object[]) m_exceptionHandlers.get(i);
            mg.addExceptionHandler((InstructionHandle) h[0], (InstructionHandle) h[1], (InstructionHandle) h[2], (ObjectType) h[3]);
        }
    }

    // --- arrays

    public InstructionHandle appendArrayLength() {
        return m_il.append(InstructionConst.ARRAYLENGTH);
    }

    public InstructionHandle appendAALoad() {
        return m_il.append(InstructionConst.AALOAD);
    }

    public InstructionHandle appendAAStore() {
        return m_il.append(InstructionConst.AASTORE);
    }

    public InstructionHandle appendCAStore() {
        return m_il.append(InstructionConst.CASTORE);
    }

    /**
     * createArrayLoad picks the typed load, e.g. IALOAD for int elements or AALOAD for references;
     * array and index must already be on the stack.
     */
    public InstructionHandle appendArrayLoad(com.ibm.xylem.Type elementType) {
        return m_il.append(InstructionFactory.createArrayLoad(bcel(elementType)));
    }

    /** Loads array[index] with both array and index in registers. */
    public InstructionHandle appendArrayLoad(int arrayRegister, int indexRegister, com.ibm.xylem.Type elementType) {
        // The returned handle is the array load, which is the first of the three instructions.
        InstructionHandle ih = appendALoad(arrayRegister);
        appendILoad(indexRegister);
        appendArrayLoad(elementType);
        return ih;
    }

    public InstructionHandle appendArrayStore(com.ibm.xylem.Type elementType) {
        return m_il.append(InstructionFactory.createArrayStore(bcel(elementType)));
    }

    /** New one-dimensional array; the length is on the stack. */
    public InstructionHandle appendNewArray(com.ibm.xylem.Type elementType) {
        // With one dimension the factory emits NEWARRAY for a primitive element type and ANEWARRAY
        // otherwise.
        return m_il.append(factory().createNewArray(bcel(elementType), (short) 1));
    }

    public InstructionHandle appendNewArray(Type elementType) {
        return m_il.append(factory().createNewArray(elementType, (short) 1));
    }

    public InstructionHandle appendNewArray(Type elementType, int length) {
        // The returned handle is the pushed length, so the whole two-instruction sequence can be a
        // branch target.
        InstructionHandle ih = appendConstant(length);
        m_il.append(factory().createNewArray(elementType, (short) 1));
        return ih;
    }

    public InstructionHandle appendNewArray(com.ibm.xylem.Type elementType, int length) {
        return appendNewArray(bcel(elementType), length);
    }

    /** System.arraycopy(src, srcPos, dest, destPos, length) with the five arguments on the stack. */
    public InstructionHandle appendSystemArrayCopy() {
        // The arguments must be pushed in signature order: source array, source start, target
        // array, target start, count.
        return m_il.append(factory().createInvoke("java.lang.System", "arraycopy", Type.VOID,
            new Type[] { Type.OBJECT, Type.INT, Type.OBJECT, Type.INT, Type.INT }, Const.INVOKESTATIC));
    }

    public InstructionHandle appendStringToCharArray() {
        // Replaces the String on the stack with a new char[] holding its characters.
        return m_il.append(factory().createInvoke("java.lang.String", "toCharArray", new org.apache.bcel.generic.ArrayType(Type.CHAR, 1),
            Type.NO_ARGS, Const.INVOKEVIRTUAL));
    }

    // --- conversions

    public InstructionHandle appendCast(Type from, Type to) {
        return m_il.append(factory().createCast(from, to));
    }

    public InstructionHandle appendCast(com.ibm.xylem.Type from, com.ibm.xylem.Type to) {
        // Only this pairing gets special handling; every other pair of xylem types becomes a plain
        // BCEL cast of their implementation types.
        if (to instanceof com.ibm.xylem.types.LazyStreamType && from instanceof com.ibm.xylem.types.StreamType) {
            // a stream is a lazy stream too (as in the interpreter): its array in the array-backed
            // lazy-stream class (BCELCodeGenerationHelper.finish)
            com.ibm.xylem.types.LazyStreamType lazy = (com.ibm.xylem.types.LazyStreamType) to;
            // The stream's array is the single reference on the stack, so the one-argument path of
            // appendNewAndInvokeConstructor applies and the array is replaced by the new object.
            return appendNewAndInvokeConstructor(lazy.getImplementationName(m_helper) + "$array",
                new org.apache.bcel.generic.ArrayType(bcel(lazy.getElementType()), 1));
        }
        return appendCast(bcel(from), bcel(to));
    }

    /** The wrapper class of a primitive type, e.g. java.lang.Integer for int. */
    public static String wrapperClassName(BasicType type) {
        // Example: boolean gives "java.lang.Boolean" and double gives "java.lang.Double"; int and
        // char are spelled out because their wrapper names are not the capitalised primitive name.
        String primitive = type.toString();
        return type == Type.INT ? "java.lang.Integer" : type == Type.CHAR ? "java.lang.Character"
            : "java.lang." + Character.toUpperCase(primitive.charAt(0)) + primitive.substring(1);
    }

    /** A value of the type on the stack becomes an Object (a primitive is boxed). */
    public InstructionHandle appendBox(Type type) {
        // A reference is already an Object, so only a NOP is emitted and a handle can still be
        // returned.
        if (!(type instanceof BasicType)) {
            return appendNOP();
        }
        String wrapper = wrapperClassName((BasicType) type);
        // Example: for int this calls the static Integer.valueOf(int) returning an Integer.
        return appendInvokeStatic(wrapper, "valueOf", new ObjectType(wrapper), type);
    }

    /** The Object on the stack becomes a value of the type (cast, or unboxed if primitive). */
    public InstructionHandle appendUnbox(Type type) {
        if (type instanceof BasicType) {
            // Example: for double the Object is cast to java.lang.Double and doubleValue() is
            // called, leaving a double on the stack.
            String wrapper = wrapperClassName((BasicType) type);
            InstructionHandle ih = appendCast(Type.OBJECT, new ObjectType(wrapper));
            appendInvokeMethod(wrapper, type.toString() + "Value", type);
            // The returned handle is the cast, which comes first.
            return ih;
        }
        // Nothing is cast when the target is Object itself.
        return type.equals(Type.OBJECT) ? appendNOP() : appendCast(Type.OBJECT, type);
    }

    // --- objects

    public InstructionHandle appendNew(String className) {
        return m_il.append(factory().createNew(className));
    }

    public InstructionHandle appendNew(ObjectType type) {
        return m_il.append(factory().createNew(type));
    }

    /** invokespecial <init>; the new object (twice, see appendNew + appendDUP) and the arguments are on the stack. */
    public InstructionHandle appendInvokeConstructor(String className, Type... argTypes) {
        // The constructor consumes one copy of the new object and all the arguments; the other
        // copy stays on the stack as the result.
        return m_il.append(factory().createInvoke(className, "<init>", Type.VOID, argTypes, Const.INVOKESPECIAL));
    }

    public InstructionHandle appendInvokeConstructor(String className) {
        return appendInvokeConstructor(className, Type.NO_ARGS);
    }

    public InstructionHandle appendInvokeConstructor(String className, com.ibm.xylem.Type... argTypes) {
        return appendInvokeConstructor(className, bcel(argTypes));
    }

    /**
     * Creates an object whose constructor arguments (none, or one single-slot value) are already on
     * the stack: the result replaces them.
     */
    public InstructionHandle appendNewAndInvokeConstructor(String className, Type... argTypes) {
        InstructionHandle ih;
        // With no arguments the plain NEW, DUP order suffices; the stack goes from [] to [o, o],
        // and after the constructor call [o].
        if (argTypes.length == 0) {
            ih = m_il.append(factory().createNew(className));
            m_il.append(InstructionConst.DUP);
        } else if (argTypes.length == 1 && argTypes[0].getSize() == 1) {
            ih = m_il.append(factory().createNew(className));
            m_il.append(InstructionConst.DUP_X1);
            m_il.append(InstructionConst.SWAP);
        } else {
            throw new XylemError("ERR_SYSTEM", "appendNewAndInvokeConstructor: arguments on the stack must be at most one single-slot value");
        }
        m_il.append(factory().createInvoke(className, "<init>", Type.VOID, argTypes, Const.INVOKESPECIAL));
        // The returned handle is the NEW, not the earlier push of the argument.
        return ih;
    }

    /** As above, the class given by its (object) type. */
    public InstructionHandle appendNewAndInvokeConstructor(Type classType, Type... argTypes) {
        // classType must be an ObjectType, otherwise the cast fails at generation time.
        return appendNewAndInvokeConstructor(((ObjectType) classType).getClassName(), argTypes);
    }

    public InstructionHandle appendNewAndInvokeConstructor(String className, com.ibm.xylem.Type argType) {
        return appendNewAndInvokeConstructor(className, new Type[] { bcel(argType) });
    }

    public InstructionHandle appendInvokeMethod(String className, String methodName, Type returnType, Type... argTypes) {
        // INVOKEVIRTUAL: the receiver and then the arguments must be on the stack.
        return m_il.append(factory().createInvoke(className, methodName, returnType, argTypes, Const.INVOKEVIRTUAL));
    }

    public InstructionHandle appendInvokeMethod(String className, String methodName, Type returnType, com.ibm.xylem.Type argType) {
        return appendInvokeMethod(className, methodName, returnType, new Type[] { bcel(argType) });
    }

    public InstructionHandle appendInvokeMethod(String className, String methodName, com.ibm.xylem.Type returnType, com.ibm.xylem.Type... argTypes) {
        return appendInvokeMethod(className, methodName, bcel(returnType), bcel(argTypes));
    }

    public InstructionHandle appendInvokeStatic(String className, String methodName, Type returnType, Type... argTypes) {
        // No receiver is taken; only the arguments are popped.
        return m_il.append(factory().createInvoke(className, methodName, returnType, argTypes, Const.INVOKESTATIC));
    }

    public InstructionHandle appendInvokeStatic(String className, String methodName, com.ibm.xylem.Type returnType, com.ibm.xylem.Type... argTypes) {
        return appendInvokeStatic(className, methodName, bcel(returnType), bcel(argTypes));
    }

    public InstructionHandle appendInvokeInterface(String className, String methodName) {
        // For an interface method with no arguments and no result.
        return appendInvokeInterface(className, methodName, Type.VOID);
    }

    public InstructionHandle appendInvokeInterface(String className, String methodName, Type returnType, Type... argTypes) {
        // INVOKEINTERFACE: the receiver is popped along with the arguments, just as for a virtual
        // call.
        return m_il.append(factory().createInvoke(className, methodName, returnType, argTypes, Const.INVOKEINTERFACE));
    }

    public InstructionHandle appendInvokeInterface(String className, String methodName, com.ibm.xylem.Type returnType, com.ibm.xylem.Type... argTypes) {
        return appendInvokeInterface(className, methodName, bcel(returnType), bcel(argTypes));
    }

    // --- fields

    public InstructionHandle appendGetField(String className, String fieldName, Type type) {
        return m_il.append(factory().createFieldAccess(className, fieldName, type, Const.GETFIELD));
    }

    public InstructionHandle appendGetField(String className, String fieldName, com.ibm.xylem.Type type) {
        return appendGetField(className, fieldName, bcel(type));
    }

    /** Reads field fieldIndex of a constructor's object, which is on the stack. */
    public InstructionHandle appendGetField(AbstractDataType.Constructor constructor, int fieldIndex, BCELCodeGenerationHelper helper) {
        // The object must be an instance of the data type's implementation class; the value read
        // replaces it on the stack.
        return m_il.append(constructorFieldAccess(constructor, fieldIndex, helper, Const.GETFIELD));
    }

    /** Writes field fieldIndex of a constructor's object; object and value are on the stack. */
    public InstructionHandle appendPutField(AbstractDataType.Constructor constructor, int fieldIndex, BCELCodeGenerationHelper helper) {
        return m_il.append(constructorFieldAccess(constructor, fieldIndex, helper, Const.PUTFIELD));
    }

    protected Instruction constructorFieldAccess(AbstractDataType.Constructor constructor, int fieldIndex, BCELCodeGenerationHelper helper, short kind) {
        // fieldIndex must index the constructor's parameters, one field for each parameter.
        Binding field = constructor.m_parameters[fieldIndex];
        // The field type is resolved in the binding's own type environment, so the descriptor uses
        // the concrete implementation type and not a type variable.
        com.ibm.xylem.Type fieldType = field.getBindingType().resolveType(field.getTypeEnvironment());
        // The passed helper, not m_helper, names the owner class and the field and chooses the
        // field's JVM type.
        return factory().createFieldAccess(constructor.getAbstractDataType().getImplementationName(helper),
            constructor.getConstructorQualifiedFieldName(fieldIndex, helper), fieldType.getImplementationType(helper), kind);
    }

    public InstructionHandle appendPutField(Type type, String fieldName, String className) {
        return m_il.append(factory().createFieldAccess(className, fieldName, type, Const.PUTFIELD));
    }

    /** Writes a field of an object of the given (xylem) type; object and value are on the stack. */
    public InstructionHandle appendPutField(Type type, String fieldName, com.ibm.xylem.Type ownerType) {
        // The owner type must map to an ObjectType, otherwise the cast fails while code is
        // generated.
        return appendPutField(type, fieldName, ((ObjectType) bcel(ownerType)).getClassName());
    }

    public InstructionHandle appendGetStatic(String className, String fieldName, Type type) {
        // Unlike GETFIELD, a static read takes no object from the stack.
        return m_il.append(factory().createFieldAccess(className, fieldName, type, Const.GETSTATIC));
    }

    public InstructionHandle appendPutStatic(String className, String fieldName, Type type) {
        // Only the value is popped; no object reference is taken.
        return m_il.append(factory().createFieldAccess(className, fieldName, type, Const.PUTSTATIC));
    }
}
