package com.ibm.xylem.parser;

/**
 * A text that cannot be read as a program: a syntax error, an unknown form or a malformed form.
 * The message names the source and the line and column where reading stopped.
 */
public class ParserException extends Exception
{
	private static final long serialVersionUID = 4165332817411386217L;

	protected String m_sourceName;
	protected int m_line;
	protected int m_column;

	public ParserException(String message, String sourceName, int line, int column)
	{
		super(sourceName + ":" + line + ":" + column + ": " + message);
		m_sourceName = sourceName;
		m_line = line;
		m_column = column;
	}

	public ParserException(String message, SExpression where)
	{
		this(message, where.getSourceName(), where.getLine(), where.getColumn());
	}

	public String getSourceName()
	{
		return m_sourceName;
	}

	public int getLine()
	{
		return m_line;
	}

	public int getColumn()
	{
		return m_column;
	}
}
