/*
 * Reference type naming a class; it only stores the name.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public class FcgClassReferenceType extends FcgReferenceType {

	public FcgClassReferenceType(String typeName) {
		super( typeName);
	}

}
