package com.ibm.xylem.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * One datum of the text form: a list "( ... )", a symbol, a string "..." or a character 'c'. A
 * list directly followed by "[]" records the suffix (a stream type such as "(lazy-stream int)[]").
 * A symbol ending in '@' directly followed by a datum, as in "foreach@(tuple int int)", carries
 * that datum as its annotation. "new java.math.BigDecimal("1.5")" is read as one datum of kind
 * JAVA_NEW.
 */
public class SExpression
{
	public static final int LIST = 0;
	public static final int SYMBOL = 1;
	public static final int STRING = 2;
	public static final int CHAR = 3;
	public static final int JAVA_NEW = 4;

	protected int m_kind;
	protected String m_text;
	protected List m_children;
	protected int m_streamSuffixes;
	protected SExpression m_annotation;
	protected String m_comment;
	protected String m_sourceName;
	protected int m_line;
	protected int m_column;

	public SExpression(int kind, String text, String sourceName, int line, int column)
	{
		m_kind = kind;
		m_text = text;
		m_sourceName = sourceName;
		m_line = line;
		m_column = column;
		if (kind == LIST || kind == JAVA_NEW)
			m_children = new ArrayList();
	}

	public int getKind()
	{
		return m_kind;
	}

	public boolean isList()
	{
		return m_kind == LIST;
	}

	public boolean isSymbol()
	{
		return m_kind == SYMBOL;
	}

	public boolean isSymbol(String text)
	{
		return m_kind == SYMBOL && m_text.equals(text);
	}

	/**
	 * The symbol's name, the string's or the character's value, or the class name of JAVA_NEW.
	 */
	public String getText()
	{
		return m_text;
	}

	public int size()
	{
		return m_children == null ? 0 : m_children.size();
	}

	public SExpression get(int i)
	{
		return (SExpression) m_children.get(i);
	}

	public void add(SExpression child)
	{
		m_children.add(child);
	}

	/**
	 * The head symbol of a list, or null when the list is empty or starts with something else.
	 */
	public String getHead()
	{
		if (m_kind != LIST || size() == 0 || !get(0).isSymbol())
			return null;
		return get(0).getText();
	}

	public int getStreamSuffixes()
	{
		return m_streamSuffixes;
	}

	public SExpression getAnnotation()
	{
		return m_annotation;
	}

	/**
	 * The comment line directly before a list, e.g. ";;indexVar=i" that an automaton prints, or
	 * null.
	 */
	public String getComment()
	{
		return m_comment;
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

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		switch (m_kind)
		{
			case LIST:
				b.append('(');
				for (int i = 0; i < size(); i++)
				{
					if (i > 0)
						b.append(' ');
					b.append(get(i));
				}
				b.append(')');
				break;
			case STRING:
				b.append('"').append(m_text).append('"');
				break;
			case CHAR:
				b.append('\'').append(m_text).append('\'');
				break;
			case JAVA_NEW:
				b.append("new ").append(m_text).append('(');
				for (int i = 0; i < size(); i++)
				{
					if (i > 0)
						b.append(", ");
					b.append(get(i));
				}
				b.append(')');
				break;
			default:
				b.append(m_text);
		}
		if (m_annotation != null)
			b.append(m_annotation);
		for (int i = 0; i < m_streamSuffixes; i++)
			b.append("[]");
		return b.toString();
	}
}
