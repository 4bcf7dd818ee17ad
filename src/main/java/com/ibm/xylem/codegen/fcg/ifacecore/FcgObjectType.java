/*
 * Reference type used for the CLASS_REF and XDMNODE constants; it only stores the name.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public class FcgObjectType extends FcgReferenceType {

	public FcgObjectType(String typeName) {
		super( typeName);
	}

}
