package com.ibm.xtq.xslt.xylem.types;

/**
 * The type of a qualified name, printed "qname". Its values are javax.xml.namespace.QName objects.
 */
public final class QNameType extends SingletonJavaClassType {
    private static final long serialVersionUID = 2760215844211590151L;

    public static final QNameType s_qnameType = new QNameType();

    private QNameType() {
        super("qname", "javax.xml.namespace.QName");
    }
}
