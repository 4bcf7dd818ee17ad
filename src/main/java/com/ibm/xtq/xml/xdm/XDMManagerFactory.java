package com.ibm.xtq.xml.xdm;

import java.util.HashMap;

import com.ibm.xtq.xml.xdm.dtm.XDMManagerDTM;

/**
 * The document managers of one transformation, one per manager class, and their shared
 * expanded-name table.
 */
public class XDMManagerFactory
{
    private static XDMManagerFactory s_default;

    private final HashMap m_managers = new HashMap();

    /** nesting depth of {@code DTMPopulator.enter/exit} brackets */
    private int m_populateDepth;

    /** @return the factory shared by code that runs without a translet of its own */
    public static synchronized XDMManagerFactory get()
    {
        if (s_default == null) {
            s_default = new XDMManagerFactory();
        }
        return s_default;
    }

    /**
     * @return the manager of the given class, created (public no-argument constructor) on first
     *         request
     */
    public synchronized XDMManager get(Class managerClass)
    {
        XDMManager manager = (XDMManager) m_managers.get(managerClass);
        if (manager == null) {
            try {
                manager = (XDMManager) managerClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create document manager " + managerClass.getName() + ": " + e);
            }
            m_managers.put(managerClass, manager);
        }
        return manager;
    }

    /** @return the DTM-backed manager of this factory */
    public XDMManagerDTM getXDMManagerDTM()
    {
        return (XDMManagerDTM) get(XDMManagerDTM.class);
    }

    /** @return the expanded-name table of the trees of this factory */
    public ExpandedNameTable getExpandedNameTable()
    {
        return getXDMManagerDTM().getExpandedNameTable();
    }

    /** Opens a bracket of tree population (see DTMPopulator). */
    public synchronized void enterPopulation()
    {
        m_populateDepth++;
    }

    /** Closes a bracket of tree population; brackets must nest. */
    public synchronized void exitPopulation()
    {
        if (m_populateDepth == 0) {
            throw new IllegalStateException("DTM population exited more often than entered");
        }
        m_populateDepth--;
    }
}
