package com.ibm.xylem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import com.ibm.xylem.types.SingletonType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.types.UnionType;
import com.ibm.xylem.types.UnitType;

/**
 * Writes a program to an object file, which ReadObjectFileHelper reads back.
 *
 * The format, on a DataOutputStream (big-endian):
 * <pre>
 * file      = MAGIC VERSION program
 * program   = string(name) string(class name) string(generated base class)
 *             int(module count) module* module(the program's own) names(exported functions)
 * module    = string(name) int(data type count) type* int(function count) function* names(forced functions)
 * function  = string(name) boolean(memoize) bindings(parameters) type(return type) instruction(body)
 * names     = int(count) string*
 * bindings  = int(count) (string(name) type)*
 * instruction = string(class name, null for no instruction) string(source file) int(source line)
 *             then what the instruction's write method writes; it is made again with the class's
 *             no-argument constructor and filled by its read method
 * type      = byte(TYPE_...) then the type's own data (see writeType)
 * value     = byte(VALUE_...) then the value (see writeObject)
 * string    = int(STRING_NULL) | int(STRING_NEW) int(byte count) UTF-8 bytes
 *           | int(number of an earlier STRING_NEW string in the file, from 0)
 * </pre>
 * A type variable is written as its number in the file, given at its first occurrence, so a
 * variable shared by several types is shared again when read.
 */
public class WriteObjectFileHelper {
    /** The first four bytes of an object file: "XYOF". */
    public static final int MAGIC = 0x58594F46;
    public static final int VERSION = 1;
    /** The file name extension of an object file. */
    public static final String FILE_EXTENSION = ".xyo";

    /** A string that is null. */
    public static final int STRING_NULL = -1;
    /** A string written for the first time in the file: its bytes follow. */
    public static final int STRING_NEW = -2;

    // Type tags
    public static final byte TYPE_NULL = 0;
    public static final byte TYPE_BOOLEAN = 1;
    public static final byte TYPE_BYTE = 2;
    public static final byte TYPE_CHAR = 3;
    public static final byte TYPE_SHORT = 4;
    public static final byte TYPE_INT = 5;
    public static final byte TYPE_LONG = 6;
    public static final byte TYPE_FLOAT = 7;
    public static final byte TYPE_DOUBLE = 8;
    public static final byte TYPE_DECIMAL = 9;
    public static final byte TYPE_BIG_INTEGER = 10;
    public static final byte TYPE_MEMORY = 11;
    public static final byte TYPE_UNIT = 12;
    /** int: number of the variable in the file */
    public static final byte TYPE_VARIABLE = 13;
    /** string: class name */
    public static final byte TYPE_JAVA_OBJECT = 14;
    /** type: element type, int: dimensions */
    public static final byte TYPE_JAVA_ARRAY = 15;
    /** type: element type */
    public static final byte TYPE_STREAM = 16;
    /** type: element type */
    public static final byte TYPE_LAZY_STREAM = 17;
    /** type: element type */
    public static final byte TYPE_NULLABLE = 18;
    /** type: body type */
    public static final byte TYPE_PROMISE = 19;
    /** string: tag, type: element type */
    public static final byte TYPE_TAG = 20;
    /** types: element types */
    public static final byte TYPE_TUPLE = 21;
    /** types: element types */
    public static final byte TYPE_UNION = 22;
    /** types: parameter types, type: return type, boolean: pure */
    public static final byte TYPE_LAMBDA = 23;
    /** string: name, string: module, types: type parameters (count -1 for none) */
    public static final byte TYPE_NAMED = 24;
    /** string: name */
    public static final byte TYPE_FORWARD_REFERENCE = 25;
    /** string: module name, then what ConstructorDataType.write writes */
    public static final byte TYPE_DATA_TYPE = 26;
    /** string: module name, then what AbstractDataTypeLambda.write writes */
    public static final byte TYPE_GENERIC_DATA_TYPE = 27;
    /**
     * string: class name of another SingletonType (such as the XSLT types); read back as the
     * public static field of that class holding its instance
     */
    public static final byte TYPE_SINGLETON = 28;

    // Value tags of writeObject
    public static final byte VALUE_NULL = 0;
    public static final byte VALUE_BOOLEAN = 1;
    public static final byte VALUE_BYTE = 2;
    public static final byte VALUE_CHAR = 3;
    public static final byte VALUE_SHORT = 4;
    public static final byte VALUE_INT = 5;
    public static final byte VALUE_LONG = 6;
    public static final byte VALUE_FLOAT = 7;
    public static final byte VALUE_DOUBLE = 8;
    public static final byte VALUE_STRING = 9;
    public static final byte VALUE_CHAR_ARRAY = 10;
    /** string: the decimal digits */
    public static final byte VALUE_BIG_INTEGER = 11;
    /** string: as BigDecimal.toString gives it */
    public static final byte VALUE_DECIMAL = 12;
    /** int: byte count, then the value as Java serialization writes it */
    public static final byte VALUE_SERIALIZED = 13;

    protected DataOutputStream m_out;

    /** The type variables written so far, with their numbers. */
    protected Map m_typeVariables = new IdentityHashMap();

    /** The strings written so far, with their numbers. */
    protected Map m_strings = new HashMap();

    public WriteObjectFileHelper(OutputStream out) throws IOException {
        m_out = new DataOutputStream(out);
    }

    // ------------------------------------------------------------------
    // Programs and modules

    /**
     * Writes the whole file: header, the modules linked into the program, then the program.
     */
    public void writeProgram(Program program) throws IOException {
        m_out.writeInt(MAGIC);
        m_out.writeInt(VERSION);
        writeString(program.getName());
        writeString(program.getClassName());
        writeString(program.getGeneratedBaseClass());
        Collection modules = program.getModules();
        m_out.writeInt(modules.size());
        for (Iterator it = modules.iterator(); it.hasNext();) {
            writeModule((Module) it.next());
        }
        writeModule(program);
        writeFunctionNames(program.getExportedFunctions());
        flush();
    }

    public void writeModule(Module module) throws IOException {
        writeString(module.getName());
        if (!module.m_typeLambdas.isEmpty()) {
            throw new IOException("type aliases cannot be written to an object file (module " + module.getName() + ")");
        }
        List types = new ArrayList();
        for (Iterator it = module.getCompoundTypes().iterator(); it.hasNext();) {
            Object t = it.next();
            if (t instanceof AbstractDataType) {
                types.add(t);
            }
        }
        m_out.writeInt(types.size());
        for (Iterator it = types.iterator(); it.hasNext();) {
            writeType((Type) it.next());
        }
        Collection functions = module.getFunctions();
        m_out.writeInt(functions.size());
        for (Iterator it = functions.iterator(); it.hasNext();) {
            writeFunction((Function) it.next());
        }
        writeFunctionNames(module.getForcedFunctions());
    }

    /**
     * Writes the function with its parameter and return types as far as type checking found them.
     */
    public void writeFunction(Function function) throws IOException {
        writeString(function.getName());
        m_out.writeBoolean(function.getMemoizeResult());
        FunctionSignature signature = function.getSignature();
        Binding[] parameters = function.getParameters();
        Binding[] typed = new Binding[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            typed[i] = new Binding(parameters[i].getName(), signature.getParameterTypes()[i]);
        }
        writeTypeSpecificBindingSet(typed);
        writeType(signature.getReturnType());
        writeInstruction(function.getBody());
    }

    protected void writeFunctionNames(Collection functions) throws IOException {
        m_out.writeInt(functions.size());
        for (Iterator it = functions.iterator(); it.hasNext();) {
            writeString(((Function) it.next()).getName());
        }
    }

    // ------------------------------------------------------------------
    // Instructions

    public void writeInstruction(Instruction instruction) throws IOException {
        if (instruction == null) {
            writeString(null);
            return;
        }
        writeString(instruction.getClass().getName());
        writeString(instruction.m_sourceFilename);
        m_out.writeInt(instruction.m_sourceLineNumber);
        instruction.write(this);
    }

    // ------------------------------------------------------------------
    // Types

    public void writeType(Type type) throws IOException {
        if (type == null) {
            m_out.writeByte(TYPE_NULL);
        } else if (type instanceof BooleanType) {
            m_out.writeByte(TYPE_BOOLEAN);
        } else if (type instanceof ByteType) {
            m_out.writeByte(TYPE_BYTE);
        } else if (type instanceof CharType) {
            m_out.writeByte(TYPE_CHAR);
        } else if (type instanceof ShortType) {
            m_out.writeByte(TYPE_SHORT);
        } else if (type instanceof IntType) {
            m_out.writeByte(TYPE_INT);
        } else if (type instanceof LongType) {
            m_out.writeByte(TYPE_LONG);
        } else if (type instanceof FloatType) {
            m_out.writeByte(TYPE_FLOAT);
        } else if (type instanceof DoubleType) {
            m_out.writeByte(TYPE_DOUBLE);
        } else if (type instanceof DecimalType) {
            m_out.writeByte(TYPE_DECIMAL);
        } else if (type instanceof BigIntegerType) {
            m_out.writeByte(TYPE_BIG_INTEGER);
        } else if (type instanceof MemoryType) {
            m_out.writeByte(TYPE_MEMORY);
        } else if (type instanceof UnitType) {
            m_out.writeByte(TYPE_UNIT);
        } else if (type instanceof TypeVariable) {
            m_out.writeByte(TYPE_VARIABLE);
            Integer number = (Integer) m_typeVariables.get(type);
            if (number == null) {
                number = Integer.valueOf(m_typeVariables.size());
                m_typeVariables.put(type, number);
            }
            m_out.writeInt(number.intValue());
        } else if (type instanceof JavaObjectType) {
            m_out.writeByte(TYPE_JAVA_OBJECT);
            writeString(((JavaObjectType) type).getClassName());
        } else if (type instanceof JavaArrayType) {
            JavaArrayType array = (JavaArrayType) type;
            m_out.writeByte(TYPE_JAVA_ARRAY);
            writeType(array.getElementType());
            m_out.writeInt(dimensionsOf(array));
        } else if (type instanceof StreamType) {
            m_out.writeByte(TYPE_STREAM);
            writeType(((StreamType) type).getElementType());
        } else if (type instanceof LazyStreamType) {
            m_out.writeByte(TYPE_LAZY_STREAM);
            writeType(((LazyStreamType) type).getElementType());
        } else if (type instanceof NullableType) {
            m_out.writeByte(TYPE_NULLABLE);
            writeType(((NullableType) type).getElementType());
        } else if (type instanceof PromiseType) {
            m_out.writeByte(TYPE_PROMISE);
            writeType(((PromiseType) type).getBodyType());
        } else if (type instanceof TagType) {
            m_out.writeByte(TYPE_TAG);
            writeString(((TagType) type).getTag());
            writeType(((TagType) type).getElementType());
        } else if (type instanceof TupleType) {
            m_out.writeByte(TYPE_TUPLE);
            writeTypes(((TupleType) type).getElementTypes());
        } else if (type instanceof UnionType) {
            m_out.writeByte(TYPE_UNION);
            writeTypes(childTypes(type));
        } else if (type instanceof LambdaType) {
            LambdaType lambda = (LambdaType) type;
            m_out.writeByte(TYPE_LAMBDA);
            writeTypes(lambda.getElementTypes());
            writeType(lambda.getReturnType());
            m_out.writeBoolean(lambda.equals(new LambdaType(lambda.getElementTypes(), lambda.getReturnType(), true)));
        } else if (type instanceof NamedType) {
            NamedType named = (NamedType) type;
            m_out.writeByte(TYPE_NAMED);
            writeString(named.getName());
            writeString(named.getModule());
            writeTypes(named.getTypeParameters());
        } else if (type instanceof ForwardTypeReference) {
            m_out.writeByte(TYPE_FORWARD_REFERENCE);
            writeString(((ForwardTypeReference) type).getName());
        } else if (type instanceof ConstructorDataType) {
            m_out.writeByte(TYPE_DATA_TYPE);
            writeString(((AbstractDataType) type).getModuleName());
            ((AbstractDataType) type).write(this);
        } else if (type instanceof AbstractDataTypeLambda) {
            m_out.writeByte(TYPE_GENERIC_DATA_TYPE);
            writeString(((AbstractDataType) type).getModuleName());
            ((AbstractDataType) type).write(this);
        } else if (type instanceof SingletonType) {
            m_out.writeByte(TYPE_SINGLETON);
            writeString(type.getClass().getName());
        } else {
            throw new IOException("the type " + type.getClass().getName() + " has no object-file form");
        }
    }

    /**
     * Writes the count (-1 for null) and the types.
     */
    public void writeTypes(Type[] types) throws IOException {
        m_out.writeInt(types == null ? -1 : types.length);
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                writeType(types[i]);
            }
        }
    }

    private static Type[] childTypes(Type type) {
        Type[] children = new Type[type.getChildTypeCount()];
        for (int i = 0; i < children.length; i++) {
            children[i] = type.getChildType(i);
        }
        return children;
    }

    /**
     * The dimension count of the array type is not public; a copy with the same element type
     * equals the type only with the same count.
     */
    private static int dimensionsOf(JavaArrayType type) {
        for (int d = 1; d < 256; d++) {
            if (type.equals(new JavaArrayType(type.getElementType(), d))) {
                return d;
            }
        }
        throw new IllegalArgumentException("array type of more than 255 dimensions: " + type.prettyPrint());
    }

    // ------------------------------------------------------------------
    // Values and names

    /**
     * Writes a literal value: a tag, then the value; values of other classes are written as
     * Java serialization writes them.
     */
    public void writeObject(Object value) throws IOException {
        if (value == null) {
            m_out.writeByte(VALUE_NULL);
        } else if (value instanceof Boolean) {
            m_out.writeByte(VALUE_BOOLEAN);
            m_out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            m_out.writeByte(VALUE_BYTE);
            m_out.writeByte(((Byte) value).byteValue());
        } else if (value instanceof Character) {
            m_out.writeByte(VALUE_CHAR);
            m_out.writeChar(((Character) value).charValue());
        } else if (value instanceof Short) {
            m_out.writeByte(VALUE_SHORT);
            m_out.writeShort(((Short) value).shortValue());
        } else if (value instanceof Integer) {
            m_out.writeByte(VALUE_INT);
            m_out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            m_out.writeByte(VALUE_LONG);
            m_out.writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            m_out.writeByte(VALUE_FLOAT);
            m_out.writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            m_out.writeByte(VALUE_DOUBLE);
            m_out.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof String) {
            m_out.writeByte(VALUE_STRING);
            writeString((String) value);
        } else if (value instanceof char[]) {
            m_out.writeByte(VALUE_CHAR_ARRAY);
            writeString(new String((char[]) value));
        } else if (value.getClass() == BigInteger.class) {
            m_out.writeByte(VALUE_BIG_INTEGER);
            writeString(value.toString());
        } else if (value.getClass() == BigDecimal.class) {
            m_out.writeByte(VALUE_DECIMAL);
            writeString(value.toString());
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            m_out.writeByte(VALUE_SERIALIZED);
            m_out.writeInt(bytes.size());
            bytes.writeTo(m_out);
        }
    }

    /**
     * Writes the name as its text (names are compared by their text).
     */
    public void writeBindingName(Object name) throws IOException {
        Object key = BindingEnvironment.key(name);
        writeString(key == null ? null : key.toString());
    }

    public void writeBindingNames(Binding[] bindings) throws IOException {
        m_out.writeInt(bindings.length);
        for (int i = 0; i < bindings.length; i++) {
            writeBindingName(bindings[i].getName());
        }
    }

    /**
     * Writes the names and types of the bindings.
     */
    public void writeTypeSpecificBindingSet(Binding[] bindings) throws IOException {
        m_out.writeInt(bindings.length);
        for (int i = 0; i < bindings.length; i++) {
            writeBindingName(bindings[i].getName());
            writeType(bindings[i].getBindingType());
        }
    }

    /**
     * Writes the string, or the number of the same string written earlier.
     */
    public void writeString(String s) throws IOException {
        if (s == null) {
            m_out.writeInt(STRING_NULL);
            return;
        }
        Integer number = (Integer) m_strings.get(s);
        if (number != null) {
            m_out.writeInt(number.intValue());
            return;
        }
        m_strings.put(s, Integer.valueOf(m_strings.size()));
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_out.writeInt(STRING_NEW);
        m_out.writeInt(bytes.length);
        m_out.write(bytes);
    }

    public void writeInt(int i) throws IOException {
        m_out.writeInt(i);
    }

    public void writeBoolean(boolean b) throws IOException {
        m_out.writeBoolean(b);
    }

    public void writeByte(int b) throws IOException {
        m_out.writeByte(b);
    }

    public void flush() throws IOException {
        m_out.flush();
    }
}
