package com.ibm.xylem;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads what WriteObjectFileHelper wrote.
 */
public class ReadObjectFileHelper {
    protected ObjectInputStream m_in;

    public ReadObjectFileHelper(InputStream in) throws IOException {
        m_in = new ObjectInputStream(in);
    }

    /**
     * Reads an instruction: its class, made with the class's no-argument
     * constructor, then its fields.
     */
    public Instruction readInstruction(BindingEnvironment bindingEnvironment) throws Exception {
        String className = m_in.readUTF();
        if (className.length() == 0) {
            return null;
        }
        Instruction instruction = (Instruction) Class.forName(className).getDeclaredConstructor().newInstance();
        instruction.read(this, bindingEnvironment);
        return instruction;
    }

    public Type readType() throws IOException, ClassNotFoundException {
        return (Type) m_in.readObject();
    }

    public Type[] readTypes() throws IOException, ClassNotFoundException {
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

    public Object readObject() throws IOException, ClassNotFoundException {
        return m_in.readObject();
    }

    public Object readBindingName() throws IOException, ClassNotFoundException {
        return m_in.readObject();
    }

    public Object[] readBindingNames() throws IOException, ClassNotFoundException {
        int n = m_in.readInt();
        Object[] names = new Object[n];
        for (int i = 0; i < n; i++) {
            names[i] = readBindingName();
        }
        return names;
    }

    public Binding[] readTypeSpecificBindingSet() throws IOException, ClassNotFoundException {
        return readTypeSpecificBindingSet(null);
    }

    /**
     * Reads bindings written with their types.
     *
     * @param binder the special form binding them, or null
     */
    public Binding[] readTypeSpecificBindingSet(Instruction binder) throws IOException, ClassNotFoundException {
        int n = m_in.readInt();
        Binding[] bindings = new Binding[n];
        for (int i = 0; i < n; i++) {
            Object name = readBindingName();
            Type type = readType();
            bindings[i] = binder == null ? new Binding(name, type) : new Binding(name, type, binder);
        }
        return bindings;
    }

    public String readString() throws IOException, ClassNotFoundException {
        return (String) m_in.readObject();
    }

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
