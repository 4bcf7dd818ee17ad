/*
 * Reference type naming an interface; it only stores the name.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public class FcgInterfaceType extends FcgReferenceType {

	public FcgInterfaceType(String typeName) {
		super( typeName);
	}

}
