package com.ibm.xylem.types;

import com.ibm.xylem.Type;
import com.ibm.xylem.utils.XylemError;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A parameterised type alias: type variables and a body type. Applying it to actual types gives
 * the body with each variable replaced by the matching actual type (see
 * NamedType.expandTypeAliases).
 */
public class TypeLambda implements Serializable
{
    private static final long serialVersionUID = 4975036616263722510L;

    protected TypeVariable[] m_typeParameters;

    protected Type m_body;

    public TypeLambda(TypeVariable[] typeParameters, Type body)
    {
        m_typeParameters = typeParameters;
        m_body = body;
    }

    /**
     * @param actualTypes one type per type parameter
     * @return the body with the parameters replaced
     */
    public Type apply(Type[] actualTypes)
    {
        if (actualTypes.length != m_typeParameters.length)
        {
            throw new XylemError("ERR_SYSTEM", "type alias expects " + m_typeParameters.length
                + " type arguments, got " + actualTypes.length);
        }
        Map replacements = new HashMap();
        for (int i = 0; i < actualTypes.length; i++)
        {
            replacements.put(m_typeParameters[i], actualTypes[i]);
        }
        return m_body.replaceType(replacements);
    }
}
