package com.ibm.xylem.codegen.bcel;

import org.apache.bcel.classfile.JavaClass;

/**
 * Receives what the bytecode generator produces.
 */
public interface ClassCollector {

    void acceptGeneratedClass(JavaClass javaClass);

    void acceptGeneratedResource(Resource resource);
}
