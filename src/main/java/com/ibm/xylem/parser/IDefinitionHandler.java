package com.ibm.xylem.parser;

import com.ibm.xylem.Module;

/**
 * Adds what one module-level form, e.g. "(define ...)", declares to the module being read.
 */
public interface IDefinitionHandler
{
	void define(Parser parser, SExpression form, Module module) throws ParserException;
}
