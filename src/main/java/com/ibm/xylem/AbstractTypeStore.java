package com.ibm.xylem;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.CompoundType;

/**
 * A store of data types by name, with the constructors of the abstract data
 * types by constructor name.
 */
public class AbstractTypeStore implements ITypeStore {
    protected Map m_compoundTypes = new LinkedHashMap();
    protected Map m_genericADTs = new LinkedHashMap();
    protected Map m_constructors = new LinkedHashMap();

    /**
     * Adds the data type; a generic one (with type parameters) is also kept as such.
     */
    public void addAbstractDataType(AbstractDataType adt) {
        m_compoundTypes.put(adt.getName(), adt);
        if (adt instanceof AbstractDataTypeLambda) {
            m_genericADTs.put(adt.getName(), adt);
        }
        AbstractDataType.Constructor[] constructors = adt.m_constructors;
        if (constructors != null) {
            for (int i = 0; i < constructors.length; i++) {
                m_constructors.put(constructors[i].getName(), constructors[i]);
            }
        }
    }

    /**
     * @return the generic data type of the name, or null
     */
    public AbstractDataTypeLambda getGenericADT(String name) {
        return (AbstractDataTypeLambda) m_genericADTs.get(name);
    }

    public CompoundType lookupCompoundType(String name) {
        return (CompoundType) m_compoundTypes.get(name);
    }

    /**
     * @return the constructor of the name, or null
     */
    public AbstractDataType.Constructor getConstructor(String name) {
        return (AbstractDataType.Constructor) m_constructors.get(name);
    }

    /**
     * @return the data types, in the order they were added
     */
    public Collection getCompoundTypes() {
        return m_compoundTypes.values();
    }
}
