/*
 * Turns the characters of a Reader into SExpression trees, one top-level datum per read() call,
 * keeping a one-character lookahead that also tracks line and column. skipBlanks keeps the text of
 * the last ";" comment in m_comment, and readDatum hands it to the list read right after it.
 * readDatum recurses for list children and "name@" annotations, and returns null at ")" so the
 * enclosing list loop knows to stop; read() turns such a stray null into an error. Each closed
 * list then has "new Class(args)" folded into one JAVA_NEW datum and trailing "[]" pairs counted.
 */
package com.ibm.xylem.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the data of one source. ";" starts a comment that runs to the end of the line. Strings and
 * characters take the escapes LiteralInstruction.escape writes: \t \n \r \" \' \\ and \\uXXXX.
 */
public class SExpressionReader
{
	protected Reader m_reader;
	protected String m_sourceName;
	protected int m_line = 1;
	protected int m_column = 0;
	/**
	 * -2 means no character is held; -1 cannot serve, since Reader.read returns -1 at the end of
	 * the text.
	 */
	protected int m_peeked = -2;
	protected String m_comment;

	public SExpressionReader(Reader reader, String sourceName)
	{
		m_reader = reader;
		m_sourceName = sourceName;
	}

	protected int peek() throws IOException
	{
		if (m_peeked == -2)
			m_peeked = m_reader.read();
		return m_peeked;
	}

	/**
	 * m_column counts the characters consumed on the current line, so it is 1 right after the
	 * first character of a line is consumed.
	 */
	protected int next() throws IOException
	{
		int c = peek();
		m_peeked = -2;
		if (c == '\n')
		{
			m_line++;
			m_column = 0;
		}
		else if (c != -1)
		{
			m_column++;
		}
		return c;
	}

	public void close()
	{
		try
		{
			m_reader.close();
		}
		catch (IOException e)
		{
			// nothing more to read anyway
		}
	}

	protected ParserException error(String message)
	{
		return new ParserException(message, m_sourceName, m_line, m_column);
	}

	protected void skipBlanks() throws IOException
	{
		for (;;)
		{
			int c = peek();
			if (c == ';')
			{
				StringBuffer comment = new StringBuffer();
				// The kept text includes the leading ';' and stops before the newline, which the
				// next pass skips as whitespace; a later comment overwrites an earlier one, so
				// only the last one before a datum survives.
				while (c != '\n' && c != -1)
				{
					comment.append((char) next());
					c = peek();
				}
				m_comment = comment.toString();
			}
			else if (c != -1 && Character.isWhitespace((char) c))
				next();
			else
				return;
		}
	}

	/**
	 * Returns the next datum, or null at the end of the text.
	 */
	public SExpression read() throws ParserException, IOException
	{
		skipBlanks();
		if (peek() == -1)
			return null;
		SExpression e = readDatum();
		if (e == null)
			throw error("unexpected ')'");
		return e;
	}

	/**
	 * Reads one datum; returns null when the next character closes a list.
	 */
	protected SExpression readDatum() throws ParserException, IOException
	{
		skipBlanks();
		// A comment belongs to the datum right after it only.
		String comment = m_comment;
		m_comment = null;
		int line = m_line;
		// The position of the character about to be read: after two spaces, m_column is 2 and a
		// '(' there gets column 3.
		int column = m_column + 1;
		int c = peek();
		if (c == -1)
			throw error("unexpected end of text, a ')' is missing");
		if (c == ')')
			return null;
		if (c == '(')
		{
			next();
			SExpression list = new SExpression(SExpression.LIST, null, m_sourceName, line, column);
			// Only a list keeps the comment; symbols, strings and characters drop it.
			list.m_comment = comment;
			SExpression child;
			for (;;)
			{
				skipBlanks();
				// Checking here reports the unclosed list at its own '(' rather than at the end of
				// the text, where readDatum would report it.
				if (peek() == -1)
					throw new ParserException("this '(' is not closed, a ')' is missing", m_sourceName, line, column);
				// null means ')' is next; it is still unread and is consumed by the next() after
				// the loop.
				if ((child = readDatum()) == null)
					break;
				list.add(child);
			}
			next();
			combineJavaNew(list);
			// Each "[]" adds one: "(lazy-stream int)[][]" gives 2.
			while (peek() == '[')
			{
				next();
				if (next() != ']')
					throw error("'[' must be followed by ']'");
				list.m_streamSuffixes++;
			}
			return list;
		}
		if (c == '"')
		{
			next();
			return new SExpression(SExpression.STRING, readQuoted('"'), m_sourceName, line, column);
		}
		if (c == '\'')
		{
			next();
			return readQuoteOrTypeVariable(line, column);
		}
		StringBuffer b = new StringBuffer();
		// A symbol stops at whitespace, a parenthesis, '"', ';' or the end of the text; '\'' and
		// '[' do not stop it, so "a[]" is one symbol.
		while ((c = peek()) != -1 && !Character.isWhitespace((char) c) && c != '(' && c != ')' && c != '"' && c != ';')
			b.append((char) next());
		SExpression symbol = new SExpression(SExpression.SYMBOL, b.toString(), m_sourceName, line, column);
		// "name@" directly followed by a list: the list is the annotation, e.g. a collection type.
		if (b.charAt(b.length() - 1) == '@' && c == '(')
			symbol.m_annotation = readDatum();
		return symbol;
	}

	/**
	 * After a quote: 'c' is a character, 'name (no closing quote) a symbol naming a type variable.
	 */
	protected SExpression readQuoteOrTypeVariable(int line, int column) throws ParserException, IOException
	{
		int c = peek();
		if (c == '\\')
		{
			next();
			char ch = readEscape();
			if (next() != '\'')
				throw error("character literal must end with a quote");
			return new SExpression(SExpression.CHAR, String.valueOf(ch), m_sourceName, line, column);
		}
		if (c == -1)
			throw error("unexpected end of text after a quote");
		// "'a'" gives the character a, while "'a" followed by a space gives the symbol "'a", with
		// its quote kept.
		char first = (char) next();
		if (peek() == '\'')
		{
			next();
			return new SExpression(SExpression.CHAR, String.valueOf(first), m_sourceName, line, column);
		}
		StringBuffer b = new StringBuffer("'");
		b.append(first);
		while ((c = peek()) != -1 && !Character.isWhitespace((char) c) && c != '(' && c != ')' && c != '"' && c != ';')
			b.append((char) next());
		return new SExpression(SExpression.SYMBOL, b.toString(), m_sourceName, line, column);
	}

	protected String readQuoted(char quote) throws ParserException, IOException
	{
		StringBuffer b = new StringBuffer();
		for (;;)
		{
			int c = next();
			if (c == -1)
				throw error("string not closed");
			if (c == quote)
				return b.toString();
			if (c == '\\')
				b.append(readEscape());
			else
				b.append((char) c);
		}
	}

	protected char readEscape() throws ParserException, IOException
	{
		int c = next();
		switch (c)
		{
			case 't': return '\t';
			case 'n': return '\n';
			case 'r': return '\r';
			case '"': return '"';
			case '\'': return '\'';
			case '\\': return '\\';
			case 'u':
				StringBuffer hex = new StringBuffer();
				for (int i = 0; i < 4; i++)
					hex.append((char) next());
				try
				{
					return (char) Integer.parseInt(hex.toString(), 16);
				}
				catch (NumberFormatException e)
				{
					throw error("bad unicode escape \\u" + hex);
				}
			default:
				throw error("unknown escape \\" + (char) c);
		}
	}

	/**
	 * Joins "new", "java.math.BigDecimal" and "(\"1.5\")", as LiteralInstruction prints a decimal,
	 * into one JAVA_NEW datum.
	 */
	protected void combineJavaNew(SExpression list)
	{
		// A match needs the argument list to start right where the class name ends, on the same
		// line, and the name must have a '.' after its first character. After a match the list is
		// two elements shorter, and i moves on to the element after the new datum.
		for (int i = 0; i + 2 < list.size(); i++)
		{
			SExpression a = list.get(i), b = list.get(i + 1), args = list.get(i + 2);
			if (a.isSymbol("new") && b.isSymbol() && b.getText().indexOf('.') > 0 && args.isList()
					&& args.getLine() == b.getLine() && args.getColumn() == b.getColumn() + b.getText().length())
			{
				SExpression n = new SExpression(SExpression.JAVA_NEW, b.getText(), a.getSourceName(), a.getLine(), a.getColumn());
				for (int k = 0; k < args.size(); k++)
					n.add(args.get(k));
				list.m_children.remove(i + 2);
				list.m_children.remove(i + 1);
				list.m_children.set(i, n);
			}
		}
	}
}
