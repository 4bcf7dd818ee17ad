package com.ibm.xtq.xslt.xylem.types;

import org.apache.bcel.generic.ObjectType;

/**
 * The type of the filter of a current-node-list cursor (XDMCurrentNodeListFilter), printed
 * "current-node-list-filter". Its values are com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter
 * objects.
 */
public final class CurrentNodeListFilterType extends SingletonJavaClassType {
    private static final long serialVersionUID = 4460378092337311935L;

    public static final ObjectType s_bcelType = new ObjectType("com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter");

    public static final CurrentNodeListFilterType s_currentNodeListFilterType = new CurrentNodeListFilterType();

    private CurrentNodeListFilterType() {
        super("current-node-list-filter", "com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter");
    }
}
