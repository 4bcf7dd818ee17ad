package com.ibm.xylem.types;

import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;

/**
 * Declares the same literal-loading method as INumericalType.
 */
public interface IPrimitiveType
{
	/**
     * Generate code to push a literal numeric constant.
     */
	public void generateLoadLiteralValue( FinalCodeGenerator cg, Object value );

}
