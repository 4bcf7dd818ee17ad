package com.ibm.xylem.interpreter;

import com.ibm.xylem.Type;

/**
 * An interpreter value that can be turned into the plain Java value a Java method expects for
 * the given static type, e.g. a char stream into a char[] or a String.
 */
public interface IConvertible {
    Object convert(Type type);
}
