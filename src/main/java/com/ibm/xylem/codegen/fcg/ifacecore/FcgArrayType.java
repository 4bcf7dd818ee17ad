/*
 * Array type whose name is built from an element type plus one bracket pair per dimension, so
 * names compose from the element type's bare name.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public class FcgArrayType extends FcgReferenceType {

	public FcgArrayType(FcgType type, int dimensions) {
		// The element's bare name gets the suffix, e.g. INT with 2 dimensions is named "int[][]".
		super(type.getTypeName() + brackets(dimensions));
		m_elemType = type;
		m_dimensions = dimensions;
	}

	public FcgArrayType(FcgType elemType) {
		this(elemType, 1);
	}

	public FcgType getCoreType() {
		return m_elemType;
	}
	
	public int getDimensions() {
		return m_dimensions;
	}
	
	public String  toString() {
		String ret = null;
		if(m_dimensions >= 1) {
			ret = m_elemType.toString() + brackets(m_dimensions);
		}
		return ret;
	}

	/**
	 * Appends one "[]" per dimension, e.g. 3 gives "[][][]"; zero or a negative count gives an
	 * empty string.
	 */
	private static String brackets(int dimensions) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dimensions; i++) {
			sb.append("[]");
		}
		return sb.toString();
	}

	FcgType m_elemType;
	int m_dimensions;
}
