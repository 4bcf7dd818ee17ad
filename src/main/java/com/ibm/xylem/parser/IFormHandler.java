package com.ibm.xylem.parser;

import com.ibm.xylem.Instruction;

/**
 * Builds the instruction of one registered form from the parsed list; element 0 is the form name.
 */
public interface IFormHandler
{
	Instruction build(Parser parser, SExpression form) throws ParserException;
}
