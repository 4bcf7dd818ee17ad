package com.ibm.xylem.annot;

import com.ibm.xylem.Function;
import com.ibm.xylem.Program;

/**
 * Converts a program using the results of a type analysis of the stylesheet it was compiled from
 * (the XSLT linker runs it before code generation).
 */
public final class ConversionEngine {

    private ConversionEngine() {
    }

    /**
     * @param moduleName the stylesheet module
     * @param analyzer   the stylesheet's type analyzer
     * @param dump       true to print the program after conversion
     */
    public static void analyzeAndConvert(Object moduleName, Program program, Function main, Object analyzer, boolean dump) {
        // Only the XSLT linker, which stays out of the build, calls this; its input, the XPath 2.0
        // type analysis of a stylesheet, is not part of this program, so there is nothing to convert.
        throw new UnsupportedOperationException("annotation-driven conversion needs the stylesheet compiler's type analysis");
    }
}
