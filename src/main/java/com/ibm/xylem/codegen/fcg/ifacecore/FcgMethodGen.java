/*
 * Describes one generated method: its name, attributes, return and argument types, argument names
 * and body instruction list.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public interface FcgMethodGen {
	
    public void done();

    public FcgInstructionList getInstructionList();
    
    public FcgType getReturnType();

    public FcgType[] getArgumentTypes();

    public String[] getArgumentNames();
    
    public String getName();

    public FcgAttrs getAttributes();
    
    public FcgVariable addParameter(FcgAttrs attrs, FcgType type, String name);
}
