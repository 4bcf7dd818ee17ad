package com.ibm.xtq.xslt.xylem.types;

/**
 * The type of an XPath 2.0 data type (XType), printed "xpath-data-type". Its values are
 * com.ibm.xtq.xslt.xylem.xpath20.typesystem.XType objects.
 */
public final class XPathDataType extends SingletonJavaClassType {
    private static final long serialVersionUID = 7355014389121040412L;

    public static final XPathDataType s_xpathDataType = new XPathDataType();

    private XPathDataType() {
        super("xpath-data-type", "com.ibm.xtq.xslt.xylem.xpath20.typesystem.XType");
    }
}
