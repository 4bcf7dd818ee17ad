/*
 * Stands in for a type known only by name. It stores the name and returns itself unchanged from
 * alias expansion. Each of its code-generation queries throws UnsupportedOperationException, so it
 * has to be replaced by a real type before code is generated.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

/** 
 * Internal type used to represent a temporary reference to an unknown type. 
 */
public final class ForwardTypeReference extends Type
{
    private static final long serialVersionUID = -5649201847770979710L;
    
    /**
     * The name as given to the constructor; toString returns it too.
     */
    protected String m_name;

    public ForwardTypeReference(String name)
    {
        m_name = name;
    }

    public Type expandTypeAliases(Module module)
    {
        // There is no alias to expand, so the reference itself is returned.
        return this;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return getName();
    }

    /** 
     * @see com.ibm.xylem.Type#getImplementationType(BCELCodeGenerationHelper)
     */
    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper codeGenerationHelper)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.ibm.xylem.Type#getDefaultValue()
     */
    public String getDefaultValue()
    {
        throw new UnsupportedOperationException();
    }

	/** 
     * @see com.ibm.xylem.Type#getFCGType(FcgCodeGen)
	 */
	public FcgType getFCGType(FcgCodeGen fc) {
		throw new UnsupportedOperationException();
	}
}
