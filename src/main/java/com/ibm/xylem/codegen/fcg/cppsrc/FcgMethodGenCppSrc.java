/*
 * Method generator for the C++ source back end: it takes all construction and state from the Java
 * source generator, and its getters return the inherited code, return type, name and attributes
 * fields unchanged.
 */
package com.ibm.xylem.codegen.fcg.cppsrc;

import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.javasrc.FcgMethodGenJavaSrc;

public class FcgMethodGenCppSrc extends FcgMethodGenJavaSrc {

	public FcgMethodGenCppSrc(FcgClassGeneration gen,
			FcgAttrs attrs, FcgType retType, FcgReferenceType ownerType, 
			String methodName, FcgInstructionList code) {
		super(gen, attrs, retType, ownerType, methodName, code);
	}

	public FcgMethodGenCppSrc(FcgClassGeneration gen, FcgInstructionList code) {
		super(gen, code);
	}

	/**
	 * The body is empty, so calling this on a C++ source method does nothing.
	 */
	public void done() {
	}

	public FcgInstructionList getInstructionList() {
		return m_code;
	}

	/**
	 * Gives only the method name with a prefix, e.g. a method named "foo" prints as "Method: foo".
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("Method: " + m_methodName);
		return ret.toString(); 
	}
	
	public FcgType getReturnType() {
		return m_retType;
	}

	public String getName() {
		return m_methodName;
	}

	public FcgAttrs getAttributes() {
		return m_attrs;
	}
	
}
