package com.ibm.xylem;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes instructions and types to an object file. An instruction is written
 * as its class name followed by what its write method writes; ReadObjectFileHelper
 * reads it back the same way. Types and literal values are written as
 * serialized Java objects.
 */
public class WriteObjectFileHelper {
    protected ObjectOutputStream m_out;

    public WriteObjectFileHelper(OutputStream out) throws IOException {
        m_out = new ObjectOutputStream(out);
    }

    public void writeInstruction(Instruction instruction) throws IOException {
        if (instruction == null) {
            m_out.writeUTF("");
            return;
        }
        m_out.writeUTF(instruction.getClass().getName());
        instruction.write(this);
    }

    public void writeType(Type type) throws IOException {
        m_out.writeObject(type);
    }

    public void writeTypes(Type[] types) throws IOException {
        m_out.writeInt(types == null ? -1 : types.length);
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                writeType(types[i]);
            }
        }
    }

    public void writeObject(Object value) throws IOException {
        m_out.writeObject(value);
    }

    public void writeBindingName(Object name) throws IOException {
        m_out.writeObject(BindingEnvironment.key(name));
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

    public void writeString(String s) throws IOException {
        m_out.writeObject(s);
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
