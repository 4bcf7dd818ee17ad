/*
 * Read-only view of a variable's name, attributes and type.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public interface FcgVariable {
	public String getName();
	public FcgAttrs getAttrs();	
	public FcgType  getType();
}
