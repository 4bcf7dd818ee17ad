package com.ibm.xylem;

/**
 * A type error, with the instruction to blame.
 */
public class TypeCheckException extends Exception {
    private static final long serialVersionUID = 4113358526420813473L;

    protected Instruction m_location;
    protected String m_text;

    public TypeCheckException(Object message, Instruction location) {
        super(String.valueOf(message) + (location == null ? "" : " in " + location));
        m_text = String.valueOf(message);
        m_location = location;
    }

    public TypeCheckException(Object message) {
        this(message, null);
    }

    /**
     * @return the instruction where the error was found, or null
     */
    public Instruction getLocation() {
        return m_location;
    }

    /**
     * @return the message without the instruction
     */
    public String getText() {
        return m_text;
    }
}
