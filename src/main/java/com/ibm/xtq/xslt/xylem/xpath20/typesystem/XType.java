package com.ibm.xtq.xslt.xylem.xpath20.typesystem;

/**
 * An XPath 2.0 type (the static type of a value or a node's type annotation).
 */
public abstract class XType
{
}
