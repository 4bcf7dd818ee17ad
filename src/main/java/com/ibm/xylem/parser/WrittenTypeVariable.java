package com.ibm.xylem.parser;

import com.ibm.xylem.types.TypeVariable;

/**
 * A type variable written in the text, e.g. 'a or a printed 't12: it prints back under the name
 * it was written with, so that printing a parsed program gives the text it was parsed from.
 */
class WrittenTypeVariable extends TypeVariable
{
	private static final long serialVersionUID = 2291703340262520946L;

	protected final String m_name;

	WrittenTypeVariable(String name)
	{
		m_name = name;
	}

	public String toString()
	{
		return m_name;
	}

	public String prettyPrint()
	{
		return m_name;
	}
}
