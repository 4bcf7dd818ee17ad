package com.ibm.xtq.xslt.xylem.types;

import org.apache.bcel.generic.ObjectType;

/**
 * The type of an xsl:number counter, printed "node-counter". Its values are
 * com.ibm.xtq.xslt.runtime.NodeCounter objects.
 */
public final class NodeCounterType extends SingletonJavaClassType {
    private static final long serialVersionUID = 1823378826105921043L;

    public static final ObjectType s_bcelType = new ObjectType("com.ibm.xtq.xslt.runtime.NodeCounter");

    public static final NodeCounterType s_nodeCounterType = new NodeCounterType();

    private NodeCounterType() {
        super("node-counter", "com.ibm.xtq.xslt.runtime.NodeCounter");
    }
}
