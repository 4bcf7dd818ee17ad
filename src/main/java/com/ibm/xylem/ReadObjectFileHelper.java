/*
 * Rebuilds a Program from a binary object-file stream. readProgram checks the header, then fills
 * the program from the stream: first the linked modules, then the program's own types and
 * functions, then its exported names. Instructions and data types read their own fields by calling
 * back into the public read methods, so every read must follow the writer's order exactly. The
 * m_strings and m_typeVariables tables grow as the file is read and later entries refer back to
 * them by index. One reader must therefore read a whole file from its start.
 */
package com.ibm.xylem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.BigIntegerType;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.ForwardTypeReference;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaArrayType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.LazyStreamType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.MemoryType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.NullableType;
import com.ibm.xylem.types.PromiseType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.types.UnionType;
import com.ibm.xylem.types.UnitType;

/**
 * Reads what WriteObjectFileHelper wrote; the format is described there. A file that is not an
 * object file, or is damaged, gives an IOException.
 */
public class ReadObjectFileHelper {
    /**
     * Every read method consumes this one stream, so a read that takes too few or too many bytes
     * shifts everything after it.
     */
    protected DataInputStream m_in;

    /** The type variables read so far, by their number in the file. */
    protected List m_typeVariables = new ArrayList();

    /** The strings read so far, by their number in the file. */
    protected List m_strings = new ArrayList();

    public ReadObjectFileHelper(InputStream in) throws IOException {
        // DataInputStream reads the big-endian primitives the format is made of.
        m_in = new DataInputStream(in);
    }

    // ------------------------------------------------------------------
    // Programs and modules

    /**
     * Reads the whole file: the program with the modules linked into it.
     */
    public Program readProgram() throws Exception {
        // The header is checked before anything else is read, so a file of another kind fails
        // before any table is filled.
        if (m_in.readInt() != WriteObjectFileHelper.MAGIC) {
            throw new IOException("not a xylem object file");
        }
        int version = m_in.readInt();
        if (version != WriteObjectFileHelper.VERSION) {
            throw new IOException("object file version " + version + " is not supported (expected "
                    + WriteObjectFileHelper.VERSION + ")");
        }
        Program program = new Program();
        program.setName(readString());
        program.setClassName(readString());
        program.setGeneratedBaseClass(readString());
        // Linked modules come first; the program itself is read last by readModule. Its name was
        // set just above, so readModule reads the module name but keeps it unless that name was
        // null.
        int modules = readCount();
        for (int i = 0; i < modules; i++) {
            Module module = new Module();
            readModule(module);
            program.addModule(module);
        }
        readModule(program);
        // Exported names are resolved only after the program's functions have been added, so a
        // name with no function gives an IOException from function().
        String[] exported = readNames();
        for (int i = 0; i < exported.length; i++) {
            program.exportFunction(function(program, exported[i]));
        }
        return program;
    }

    /**
     * Fills the module with what WriteObjectFileHelper.writeModule wrote; its name is set only
     * when the module has none.
     */
    public void readModule(Module module) throws Exception {
        // The name is always read, even when it is not used, to keep the stream in step.
        String name = readString();
        if (module.getName() == null) {
            module.setName(name);
        }
        int types = readCount();
        for (int i = 0; i < types; i++) {
            Type type = readType();
            // A type tag can yield any type, but only an AbstractDataType is accepted at module
            // level.
            if (!(type instanceof AbstractDataType)) {
                throw new IOException("damaged object file: a data type is expected in module " + name);
            }
            module.addAbstractDataType((AbstractDataType) type);
        }
        int functions = readCount();
        for (int i = 0; i < functions; i++) {
            module.addFunction(readFunction());
        }
        // Forced names are looked up after all of this module's functions have been added, so any
        // of them may be named.
        String[] forced = readNames();
        for (int i = 0; i < forced.length; i++) {
            module.forceFunctionGeneration(function(module, forced[i]));
        }
    }

    public Function readFunction() throws Exception {
        String name = readString();
        // The stream order is name, memoize flag, parameters, return type and body, matching the
        // writer.
        boolean memoize = m_in.readBoolean();
        Binding[] parameters = readTypeSpecificBindingSet();
        Type returnType = readType();
        // The body is read with the parameters already bound in a fresh environment of its own.
        BindingEnvironment environment = new BindingEnvironment();
        for (int i = 0; i < parameters.length; i++) {
            environment.setVariableBinding(parameters[i]);
        }
        Function function = new Function(name, parameters, returnType, readInstruction(environment));
        function.setMemoizeResult(memoize);
        return function;
    }

    /**
     * Turns a missing function into an IOException instead of letting a null reach the program or
     * module.
     */
    private static Function function(Module module, String name) throws IOException {
        Function f = module.getFunction(name);
        if (f == null) {
            throw new IOException("damaged object file: no function " + name + " in module " + module.getName());
        }
        return f;
    }

    private String[] readNames() throws IOException {
        // A count of zero gives an empty array, never null.
        String[] names = new String[readCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = readString();
        }
        return names;
    }

    private int readCount() throws IOException {
        // A negative count is rejected here because it would become an array size. new byte[-1]
        // would throw NegativeArraySizeException, not an IOException.
        int n = m_in.readInt();
        if (n < 0) {
            throw new IOException("damaged object file: count " + n);
        }
        return n;
    }

    // ------------------------------------------------------------------
    // Instructions

    /**
     * Reads an instruction: its class, made with the class's no-argument constructor, then its
     * fields through its read method.
     *
     * @return the instruction, or null where null was written
     */
    public Instruction readInstruction(BindingEnvironment bindingEnvironment) throws Exception {
        String className = readString();
        // A null class name stands for a null instruction, and nothing else follows it in the
        // stream.
        if (className == null) {
            return null;
        }
        Class c;
        try {
            // The class is loaded and initialised through this class's loader.
            c = Class.forName(className, true, ReadObjectFileHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException("damaged object file or unknown instruction: " + className);
        }
        // The type is checked before any constructor runs, so only Instruction subclasses are
        // instantiated.
        if (!Instruction.class.isAssignableFrom(c)) {
            throw new IOException("damaged object file: " + className + " is not an instruction");
        }
        // A class without a no-argument constructor fails with NoSuchMethodException.
        // setAccessible lets a non-public constructor be used.
        Constructor constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        Instruction instruction = (Instruction) constructor.newInstance();
        // The source position comes before the instruction's own fields, which its read method
        // then consumes.
        instruction.m_sourceFilename = readString();
        instruction.m_sourceLineNumber = m_in.readInt();
        instruction.read(this, bindingEnvironment);
        return instruction;
    }

    // ------------------------------------------------------------------
    // Types

    public Type readType() throws Exception {
        // One tag byte selects the type. Primitive and unit tags carry no payload and return the
        // shared instances.
        byte tag = m_in.readByte();
        switch (tag) {
        case WriteObjectFileHelper.TYPE_NULL:
            return null;
        case WriteObjectFileHelper.TYPE_BOOLEAN:
            return BooleanType.s_booleanType;
        case WriteObjectFileHelper.TYPE_BYTE:
            return ByteType.s_byteType;
        case WriteObjectFileHelper.TYPE_CHAR:
            return CharType.s_charType;
        case WriteObjectFileHelper.TYPE_SHORT:
            return ShortType.s_shortType;
        case WriteObjectFileHelper.TYPE_INT:
            return IntType.s_intType;
        case WriteObjectFileHelper.TYPE_LONG:
            return LongType.s_longType;
        case WriteObjectFileHelper.TYPE_FLOAT:
            return FloatType.s_floatType;
        case WriteObjectFileHelper.TYPE_DOUBLE:
            return DoubleType.s_doubleType;
        case WriteObjectFileHelper.TYPE_DECIMAL:
            return DecimalType.s_decimalType;
        case WriteObjectFileHelper.TYPE_BIG_INTEGER:
            return BigIntegerType.s_bigIntegerType;
        case WriteObjectFileHelper.TYPE_MEMORY:
            return MemoryType.s_memoryType;
        case WriteObjectFileHelper.TYPE_UNIT:
            return UnitType.s_unitType;
        case WriteObjectFileHelper.TYPE_VARIABLE: {
            // Variables are numbered in order of first appearance. With two already read, number 2
            // creates a third, while 0 or 1 returns the existing object, so repeated occurrences
            // share one TypeVariable. 3 or -1 is damage.
            int number = m_in.readInt();
            if (number == m_typeVariables.size()) {
                m_typeVariables.add(new TypeVariable());
            } else if (number < 0 || number > m_typeVariables.size()) {
                throw new IOException("damaged object file: type variable " + number);
            }
            return (Type) m_typeVariables.get(number);
        }
        case WriteObjectFileHelper.TYPE_JAVA_OBJECT:
            return new JavaObjectType(readString());
        case WriteObjectFileHelper.TYPE_JAVA_ARRAY: {
            // The element type precedes the int that is passed as the array type's second
            // argument.
            Type element = readType();
            return new JavaArrayType(element, m_in.readInt());
        }
        case WriteObjectFileHelper.TYPE_STREAM:
            return new StreamType(readType());
        case WriteObjectFileHelper.TYPE_LAZY_STREAM:
            return new LazyStreamType(readType());
        case WriteObjectFileHelper.TYPE_NULLABLE:
            return new NullableType(readType());
        case WriteObjectFileHelper.TYPE_PROMISE:
            return new PromiseType(readType());
        case WriteObjectFileHelper.TYPE_TAG: {
            // The tag name precedes the wrapped type.
            String name = readString();
            return new TagType(name, readType());
        }
        case WriteObjectFileHelper.TYPE_TUPLE:
            return new TupleType(readTypes());
        case WriteObjectFileHelper.TYPE_UNION:
            return new UnionType(readTypes());
        case WriteObjectFileHelper.TYPE_LAMBDA: {
            // Parameters come first, then the result type, then a boolean flag.
            Type[] parameters = readTypes();
            Type result = readType();
            return new LambdaType(parameters, result, m_in.readBoolean());
        }
        case WriteObjectFileHelper.TYPE_NAMED: {
            // The stream gives name, module name, then the argument types, which may be a null
            // array.
            String name = readString();
            String module = readString();
            return new NamedType(name, module, readTypes());
        }
        case WriteObjectFileHelper.TYPE_FORWARD_REFERENCE:
            return new ForwardTypeReference(readString());
        case WriteObjectFileHelper.TYPE_DATA_TYPE: {
            // The module name precedes the data type's own fields, but it is set only after
            // adt.read has consumed them.
            String module = readString();
            ConstructorDataType adt = new ConstructorDataType();
            adt.read(this);
            adt.setModuleName(module);
            return adt;
        }
        case WriteObjectFileHelper.TYPE_GENERIC_DATA_TYPE:
            // The generic data type is built by a static reader given its name, and it consumes
            // the rest itself.
            return AbstractDataTypeLambda.read_static(readString(), this);
        case WriteObjectFileHelper.TYPE_SINGLETON:
            return singleton(readString());
        default:
            throw new IOException("damaged object file: type tag " + tag);
        }
    }

    /**
     * @return the instance of the singleton type class: its public static field of its own class
     */
    private static Type singleton(String className) throws Exception {
        Class c;
        try {
            c = Class.forName(className, true, ReadObjectFileHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException("damaged object file or unknown type: " + className);
        }
        // getFields returns only public fields, inherited ones included. The first static field
        // whose declared type is exactly this class is taken, so a field typed as a supertype does
        // not match.
        Field[] fields = c.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType() == c) {
                return (Type) fields[i].get(null);
            }
        }
        throw new IOException("damaged object file: " + className + " is not a singleton type");
    }

    /**
     * @return the types, or null where null was written
     */
    public Type[] readTypes() throws Exception {
        // A negative count means null here, unlike readCount, where it is damage. Zero gives an
        // empty array.
        int n = m_in.readInt();
        if (n < 0) {
            return null;
        }
        Type[] types = new Type[n];
        for (int i = 0; i < n; i++) {
            types[i] = readType();
        }
        return types;
    }

    // ------------------------------------------------------------------
    // Values and names

    public Object readObject() throws IOException, ClassNotFoundException {
        // One tag byte, then the payload in DataInputStream's form for that primitive.
        byte tag = m_in.readByte();
        switch (tag) {
        case WriteObjectFileHelper.VALUE_NULL:
            return null;
        case WriteObjectFileHelper.VALUE_BOOLEAN:
            return Boolean.valueOf(m_in.readBoolean());
        case WriteObjectFileHelper.VALUE_BYTE:
            return Byte.valueOf(m_in.readByte());
        case WriteObjectFileHelper.VALUE_CHAR:
            return Character.valueOf(m_in.readChar());
        case WriteObjectFileHelper.VALUE_SHORT:
            return Short.valueOf(m_in.readShort());
        case WriteObjectFileHelper.VALUE_INT:
            return Integer.valueOf(m_in.readInt());
        case WriteObjectFileHelper.VALUE_LONG:
            return Long.valueOf(m_in.readLong());
        case WriteObjectFileHelper.VALUE_FLOAT:
            return Float.valueOf(m_in.readFloat());
        case WriteObjectFileHelper.VALUE_DOUBLE:
            return Double.valueOf(m_in.readDouble());
        case WriteObjectFileHelper.VALUE_STRING:
            return readString();
        case WriteObjectFileHelper.VALUE_CHAR_ARRAY:
            // A char array is carried as a string and copied out with toCharArray.
            return readString().toCharArray();
        case WriteObjectFileHelper.VALUE_BIG_INTEGER:
            // Big numbers travel as decimal text. For example, "12.50" gives a BigDecimal of scale
            // 2, so the scale survives the round trip.
            return new BigInteger(readString());
        case WriteObjectFileHelper.VALUE_DECIMAL:
            return new BigDecimal(readString());
        case WriteObjectFileHelper.VALUE_SERIALIZED: {
            // The length goes through readCount, and readFully throws EOFException if the stream
            // ends before that many bytes.
            byte[] bytes = new byte[readCount()];
            m_in.readFully(bytes);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // Only classes of the Java base module are read back; any other class is refused.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
            try {
                return in.readObject();
            } finally {
                // The nested stream is closed whether readObject returns or throws.
                in.close();
            }
        }
        default:
            throw new IOException("damaged object file: value tag " + tag);
        }
    }

    public Object readBindingName() throws IOException {
        // Binding names are stored as strings in the table, though callers receive them as Object.
        return readString();
    }

    public Object[] readBindingNames() throws IOException {
        Object[] names = new Object[readCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = readBindingName();
        }
        return names;
    }

    public Binding[] readTypeSpecificBindingSet() throws Exception {
        return readTypeSpecificBindingSet(null);
    }

    /**
     * Reads bindings written with their types.
     *
     * @param binder the special form binding them, or null
     */
    public Binding[] readTypeSpecificBindingSet(Instruction binder) throws Exception {
        // Each binding is a name followed by its type. A non-null binder is passed to the
        // three-argument Binding constructor.
        Binding[] bindings = new Binding[readCount()];
        for (int i = 0; i < bindings.length; i++) {
            Object name = readBindingName();
            Type type = readType();
            bindings[i] = binder == null ? new Binding(name, type) : new Binding(name, type, binder);
        }
        return bindings;
    }

    /**
     * @return the string, or null where null was written
     */
    public String readString() throws IOException {
        // The two markers are tested before the range check, so they are never taken as indices. A
        // new string is appended to m_strings, and a later index returns that same String object:
        // the first new string becomes index 0.
        int n = m_in.readInt();
        if (n == WriteObjectFileHelper.STRING_NULL) {
            return null;
        }
        if (n == WriteObjectFileHelper.STRING_NEW) {
            byte[] bytes = new byte[readCount()];
            m_in.readFully(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8);
            m_strings.add(s);
            return s;
        }
        if (n < 0 || n >= m_strings.size()) {
            throw new IOException("damaged object file: string " + n);
        }
        return (String) m_strings.get(n);
    }

    /**
     * These pass-throughs let instructions read primitive fields at the stream's current position.
     */
    public int readInt() throws IOException {
        return m_in.readInt();
    }

    public boolean readBoolean() throws IOException {
        return m_in.readBoolean();
    }

    public byte readByte() throws IOException {
        return m_in.readByte();
    }
}
