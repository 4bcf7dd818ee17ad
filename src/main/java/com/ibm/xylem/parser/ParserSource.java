package com.ibm.xylem.parser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A text to parse: its characters and the name errors are reported against. A source built from
 * a URL opens the URL only when it is read.
 */
public class ParserSource
{
	protected Reader m_reader;
	protected URL m_url;
	protected String m_name;

	public ParserSource(Reader reader)
	{
		this(reader, "<string>");
	}

	public ParserSource(Reader reader, String name)
	{
		m_reader = reader;
		m_name = name;
	}

	public ParserSource(URL url)
	{
		m_url = url;
		// Errors name a local file by its path, anything else by its URL.
		m_name = "file".equals(url.getProtocol()) ? url.getPath() : url.toString();
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * The URL the text comes from, or null for a text given as a reader. Imports are resolved
	 * relative to it.
	 */
	public URL getURL()
	{
		return m_url;
	}

	public Reader getReader() throws IOException
	{
		if (m_reader == null)
			m_reader = new InputStreamReader(m_url.openStream(), StandardCharsets.UTF_8);
		return m_reader;
	}
}
