package com.ibm.xylem.parser;

import com.ibm.xylem.Type;

/**
 * Builds the type of one registered type form, e.g. "(lazy-stream int)"; element 0 is the name.
 */
public interface ITypeHandler
{
	Type build(Parser parser, SExpression form) throws ParserException;
}
