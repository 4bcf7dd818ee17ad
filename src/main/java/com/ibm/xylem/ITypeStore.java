package com.ibm.xylem;

import com.ibm.xylem.types.CompoundType;

/**
 * A store of the compound types of a program, looked up by name.
 */
public interface ITypeStore {
    CompoundType lookupCompoundType(String name);
}
