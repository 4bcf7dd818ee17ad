package com.ibm.xylem.interpreter;

/**
 * A stream that an instruction can write its result into, element by element. A stream value
 * given to append is spliced in, so streams within streams are flattened.
 */
public interface IAppendableStream extends IStream {
    void append(Object item);
}
