/*
 * Primitive-like types such as int and void; protected constructors allow creation only from this
 * package or subclasses.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public class FcgBasicType extends FcgType {
    protected FcgBasicType() { key = null; }
    protected FcgBasicType(String key) {
        super(key);
        this.key = key;
    }
    
    private final String key;

    public static FcgType[] NO_ARGS = new FcgType[0];

}
