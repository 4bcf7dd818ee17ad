package com.ibm.xylem.codegen;

import com.ibm.xylem.Function;
import com.ibm.xylem.Type;

/**
 * A request to generate one function in one form (conventional, stream-optimized or
 * stream-in-ADT-optimized). Two requests for the same function in the same form are equal, so a
 * generator queues each form of a function once.
 */
public abstract class FunctionGenerationStyle {

    protected final Function m_function;

    protected FunctionGenerationStyle(Function function) {
        m_function = function;
    }

    public Function getFunction() {
        return m_function;
    }

    /**
     * Emits the exit trace of the current function before it is left (a return or a tail jump),
     * when function call tracing is on; nothing otherwise.
     *
     * @param resultName the variable holding the result, or null
     * @param isStream   true if the result is appended to a stream rather than returned
     * @param resultType the type of the result, or null
     * @param streamName the stream appended to, or null
     */
    public void generateProfileExitCode(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String resultName,
                                        boolean isStream, Type resultType, String streamName) {
        if (helper.getSettings() == null || !helper.getSettings().isFunctionCallTracing()) {
            return;
        }
        String name = escape(m_function == null ? "?" : String.valueOf(m_function.getName()));
        if (helper.isTargetCPP()) {
            helper.append("fprintf(stderr, \"exit %s\\n\", \"" + name + "\");\n");
        } else {
            helper.append("System.err.println(\"exit " + name + "\");\n");
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** A word naming the form, used in toString. */
    protected abstract String getStyleName();

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        return m_function == ((FunctionGenerationStyle) o).m_function;
    }

    public int hashCode() {
        return getClass().hashCode() * 31 + System.identityHashCode(m_function);
    }

    public String toString() {
        return getStyleName() + " " + (m_function == null ? "?" : m_function.getName());
    }
}
