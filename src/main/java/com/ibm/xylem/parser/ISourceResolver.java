package com.ibm.xylem.parser;

import java.io.IOException;

/**
 * Finds the text of an imported file. base is the source the import is written in (null at the
 * top), name the imported name as written.
 */
public interface ISourceResolver
{
	ParserSource resolve(ParserSource base, String name) throws IOException;
}
