package com.ibm.xylem.types;

import com.ibm.xylem.Type;

import java.io.Serializable;

/**
 * Base of the types that have exactly one instance (boolean, java.math.BigInteger,
 * java.math.BigDecimal, char, unit). Equality is identity, and a singleton has no child types.
 */
public abstract class SingletonType extends Type implements Serializable
{
    private static final long serialVersionUID = 3861920475316229451L;

    protected SingletonType()
    {
    }
}
