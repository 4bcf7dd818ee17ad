package com.ibm.xtq.xslt.runtime.extensions;

import com.ibm.xtq.xslt.xylem.types.SingletonJavaClassType;

/**
 * The type of the value of an extension function (XSLTObject), printed "xslt-object". Its values
 * are com.ibm.xtq.xslt.runtime.extensions.XSLTObject objects.
 */
public final class XSLTObjectType extends SingletonJavaClassType {
    private static final long serialVersionUID = 6154087339640911482L;

    public static final XSLTObjectType s_xsltObjectType = new XSLTObjectType();

    private XSLTObjectType() {
        super("xslt-object", "com.ibm.xtq.xslt.runtime.extensions.XSLTObject");
    }
}
