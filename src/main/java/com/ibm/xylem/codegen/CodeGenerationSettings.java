/*
 * Carries the options of one run with defaults: the Java target, every flag false, no extra
 * compiler options and no class collector. Only the target language and the static-methods flag
 * can be changed through this class. clone gives a copy whose compiler-option array is separate
 * from the original's.
 */
package com.ibm.xylem.codegen;

import com.ibm.xylem.codegen.bcel.ClassCollector;

/**
 * The options of a code generation run. The target language is one of the TARGET_* numbers.
 */
public class CodeGenerationSettings implements Cloneable {

    public static final int TARGET_JAVA = 1;
    public static final int TARGET_BYTECODE = 2;
    public static final int TARGET_CPP = 3;
    public static final int TARGET_OBJECT_FILE = 4;
    public static final int TARGET_FCG = 5;

    /**
     * TARGET_JAVA is the default, so isTargetJava holds until setTargetLanguage picks another
     * target.
     */
    protected int m_targetLanguage = TARGET_JAVA;
    protected boolean m_makeAllMethodsStatic = false;
    protected boolean m_bufferDiagnostics = false;
    protected boolean m_outlineStreamAppend = false;
    protected boolean m_functionCallTracing = false;
    protected boolean m_multiPartitionOutput = false;
    /**
     * Starts as an empty array rather than null, so clone can copy it without a null check.
     */
    protected String[] m_javaCSettings = new String[0];
    protected ClassCollector m_bcelClassCollector = null;

    public CodeGenerationSettings() {
    }

    public int getTargetLanguage() {
        return m_targetLanguage;
    }

    public void setTargetLanguage(int targetLanguage) {
        // The check relies on the TARGET_* numbers running from 1 to 5 with no gaps; 0 or 6 is
        // rejected, and the current target is left unchanged.
        if (targetLanguage < TARGET_JAVA || targetLanguage > TARGET_FCG) {
            throw new IllegalArgumentException("Unknown target language " + targetLanguage);
        }
        m_targetLanguage = targetLanguage;
    }

    public boolean isTargetJava() {
        // Only source Java counts here; TARGET_BYTECODE and TARGET_FCG make both this and
        // isTargetCPP false.
        return m_targetLanguage == TARGET_JAVA;
    }

    public boolean isTargetCPP() {
        return m_targetLanguage == TARGET_CPP;
    }

    public boolean isMakeAllMethodsStatic() {
        return m_makeAllMethodsStatic;
    }

    public void setMakeAllMethodsStatic(boolean b) {
        m_makeAllMethodsStatic = b;
    }

    public boolean isBufferDiagnostics() {
        return m_bufferDiagnostics;
    }

    public boolean isOutlineStreamAppend() {
        return m_outlineStreamAppend;
    }

    public boolean isFunctionCallTracing() {
        return m_functionCallTracing;
    }

    public boolean isMultiPartitionOutput() {
        return m_multiPartitionOutput;
    }

    /** Extra options handed to the Java compiler by JavaC.compile. */
    public String[] getJavaCSettings() {
        return m_javaCSettings;
    }

    /** Receiver of the classes the bytecode generator makes; null means write them to files. */
    public ClassCollector getBCELClassCollector() {
        return m_bcelClassCollector;
    }

    public Object clone() {
        try {
            // super.clone copies every field as it is, so the copy shares the class collector;
            // only the option array is replaced by a copy of its own.
            CodeGenerationSettings s = (CodeGenerationSettings) super.clone();
            s.m_javaCSettings = (String[]) m_javaCSettings.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }
}
