package com.ibm.xylem;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signatures of the modules known to a parse, by module name.
 */
public class ModuleSignatureStore {
    protected Map m_signatures = new LinkedHashMap();

    /**
     * @param signatures the ModuleSignatures known at the start
     */
    public ModuleSignatureStore(List signatures) {
        for (Iterator it = signatures.iterator(); it.hasNext();) {
            addModuleSignature((ModuleSignature) it.next());
        }
    }

    public void addModuleSignature(ModuleSignature signature) {
        m_signatures.put(signature.getName(), signature);
    }

    public ModuleSignature getModuleSignature(String name) {
        return (ModuleSignature) m_signatures.get(name);
    }
}
