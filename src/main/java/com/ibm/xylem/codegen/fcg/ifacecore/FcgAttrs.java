/*
 * Immutable access-modifier set held as an int bit mask: each ACC_ constant is one distinct bit,
 * combined with OR, and the shared instances cover common combinations. toString and the is-tests
 * read the bits back with AND.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

public final class FcgAttrs {

	public static final int ACC_PUBLIC  = 0x0002;
	public static final int ACC_PRIVATE = 0x0008;
	public static final int ACC_PROTECTED = 0x0020;
	public static final int ACC_FINAL  = 0x0010;
	public static final int ACC_STATIC = 0x0004;
	public static final int ACC_ABSTRACT = 0x0040;
	public static final int ACC_SUPER  = 0x0080;
	
	public static final FcgAttrs PUBLIC  				= new FcgAttrs(ACC_PUBLIC);
	public static final FcgAttrs PUBLIC_STATIC_FINAL 	= new FcgAttrs(ACC_PUBLIC | ACC_STATIC | ACC_FINAL);
	public static final FcgAttrs PUBLIC_STATIC  		= new FcgAttrs(ACC_PUBLIC | ACC_STATIC);
	public static final FcgAttrs PUBLIC_FINAL  			= new FcgAttrs(ACC_PUBLIC | ACC_FINAL);
	public static final FcgAttrs NONE  					= new FcgAttrs(0);
	public static final FcgAttrs FINAL  				= new FcgAttrs(ACC_FINAL);
	
	/**
	 * Final and set only by the constructors, so the shared constant instances can be reused
	 * anywhere without being changed.
	 */
	final int m_attrs;
	
	private FcgAttrs() {
		m_attrs = 0;
	}
	
	public FcgAttrs(int attrs) {
		m_attrs = attrs;
	}

	public int getAttrs() {
		return m_attrs;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		// A masked flag is non-zero only when its bit is set; flags print in fixed order with a
		// trailing space, e.g. PUBLIC_STATIC_FINAL (0x0016) gives "FINAL PUBLIC STATIC ".
		if ((m_attrs & ACC_FINAL) > 0) {
			sb.append("FINAL ");
		}
		if ((m_attrs & ACC_ABSTRACT) > 0) {
			sb.append("ABSTRACT ");
		}
		if ((m_attrs & ACC_PUBLIC) > 0) {
			sb.append("PUBLIC ");
		}
		if ((m_attrs & ACC_PRIVATE) > 0) {
			sb.append("PRIVATE ");
		}
		if ((m_attrs & ACC_PROTECTED) > 0) {
			sb.append("PROTECTED ");
		}
		if ((m_attrs & ACC_STATIC) > 0) {
			sb.append("STATIC ");
		}
		return sb.toString();
	}

	/**
	 * True when the STATIC bit is set, whatever other bits are present, e.g. 0x0006 gives true.
	 */
	public boolean isStatic() {
		return 0 < (m_attrs & ACC_STATIC);
	}

	public boolean isPublic() {
		return 0 < (m_attrs & ACC_PUBLIC);
	}
	
}
