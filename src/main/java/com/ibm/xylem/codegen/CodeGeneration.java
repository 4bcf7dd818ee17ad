package com.ibm.xylem.codegen;

/**
 * What every code generator offers the instructions and types, whatever it emits (Java or C++
 * source text, bytecode, or FCG calls): its settings, safe identifiers, a memo of generated names
 * and the queue of functions still to generate.
 */
public interface CodeGeneration {

    CodeGenerationSettings getSettings();

    /** The name of the class being generated. */
    String getClassName();

    /** The name turned into a legal identifier of the target language. */
    String getSafeName(Object name);

    String generationMemosGet(String key);

    void generationMemosPut(String key, String value);

    boolean generationMemosContainsKey(String key);

    /** Queues the function (in the given style) for generation unless it was queued before. */
    void requestFunctionGeneration(FunctionGenerationStyle style);
}
