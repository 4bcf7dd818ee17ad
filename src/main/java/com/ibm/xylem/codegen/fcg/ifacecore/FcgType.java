/*
 * Models types for the instruction-list interface as a type-name string. Subclasses separate
 * primitive-like types (FcgBasicType) from references (classes, interfaces, object types and
 * arrays). The static constants are shared instances that generators pass around instead of
 * building new ones. Array types derive their names from an element type's bare name.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

/**
 * Represents a type used by the FcgInstructionList interface.
 * The proper type needs to be created for the code generator.
 * 
 */
public class FcgType {
	
	/**
	 * Reached through the no-argument FcgReferenceType and FcgBasicType constructors; the
	 * placeholder keeps the name non-null when no name is given.
	 */
	FcgType() {
		m_typeName = "*** NO TYPE NAME ***";
	}
	
	public FcgType(String typeName) {
		m_typeName = typeName;
	}
	
	/**
	 * Bare name with no prefix; FcgArrayType builds array names from this, e.g. CHAR gives "char".
	 */
	public String getTypeName() {
		return m_typeName;
	}
	
	/**
	 * Adds a prefix for display, e.g. INT prints as "FcgType: int"; the bare name comes from
	 * getTypeName.
	 */
	public String toString() {
		return "FcgType: " + m_typeName;
	}
	
	/**
	 * Final and set by every constructor, so a type's name never changes after creation.
	 */
	protected final String m_typeName;
	
	public static final FcgObjectType CLASS_REF						= new FcgObjectType("CLASS_REF");
	public static final FcgClassReferenceType OBJECT  				= new FcgClassReferenceType("java.lang.Object");
	public static final FcgInterfaceType XDMCURSOR					= new FcgInterfaceType("com.ibm.xtq.xml.xdm.XDMCursor");
	public static final FcgObjectType XDMNODE						= new FcgObjectType("com.ibm.xtq.xml.xdm.XDMNode");
	public static final FcgClassReferenceType STRINGBUFFER  		= new FcgClassReferenceType("string buffer");
	public static final FcgBasicType INT 				= new FcgBasicType("int");
	public static final FcgBasicType LONG		        = new FcgBasicType("long");
	public static final FcgBasicType FLOAT				= new FcgBasicType("float");
	public static final FcgBasicType DOUBLE             = new FcgBasicType("double");
	public static final FcgBasicType CHAR           	= new FcgBasicType("char");
	public static final FcgBasicType BOOLEAN			= new FcgBasicType("boolean");
	public static final FcgBasicType INT_LITERAL        = new FcgBasicType("int literal");
	public static final FcgBasicType VOID				= new FcgBasicType("void");
	public static final FcgBasicType BYTE           	= new FcgBasicType("byte");
	public static final FcgBasicType SHORT           	= new FcgBasicType("short");
	public static final FcgClassReferenceType STRING  	            = new FcgClassReferenceType("java.lang.String");
	public static final FcgClassReferenceType BIG_INTEGER  	        = new FcgClassReferenceType("java.math.BigInteger");
	public static final FcgClassReferenceType BIG_DECIMAL  	        = new FcgClassReferenceType("java.math.BigDecimal");
	public static final FcgClassReferenceType CHARACTER_OBJ         = new FcgClassReferenceType("java.lang.Character");
	public static final FcgClassReferenceType BOOLEAN_OBJ           = new FcgClassReferenceType("java.lang.Boolean");
	public static final FcgClassReferenceType NUMBER                = new FcgClassReferenceType("java.lang.Number");
	/**
	 * Static fields initialize in textual order, so CHAR, INT and STRING must stay above the array
	 * constants. Otherwise the FcgArrayType constructor would read a null element type, and the
	 * type's initialization would fail.
	 */
	public static final FcgArrayType CHAR_ARRAY            			= new FcgArrayType(FcgType.CHAR, 1);
	public static final FcgArrayType INT_ARRAY            			= new FcgArrayType(FcgType.INT, 1);
	public static final FcgArrayType STRING_ARRAY            		= new FcgArrayType(FcgBasicType.STRING, 1);
	public static final FcgClassReferenceType RUNTIME_EXCEPTION     = new FcgClassReferenceType("java.lang.RuntimeException");
	public static final FcgClassReferenceType BASIS_LIBRARY  	    = new FcgClassReferenceType("com.ibm.xtq.xslt.runtime.BasisLibrary");
	public static final FcgClassReferenceType RUNTIME_LIBRARY  	    = new FcgClassReferenceType("com.ibm.xtq.xslt.runtime.RuntimeLibrary");
}
