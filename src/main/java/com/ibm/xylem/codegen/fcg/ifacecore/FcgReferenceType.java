/*
 * Base of non-primitive types; its package-private constructors restrict direct subclasses to this
 * package.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public class FcgReferenceType extends FcgType {

	FcgReferenceType() {}
	
	FcgReferenceType(String typeName) {
		super( typeName);
	}

}
