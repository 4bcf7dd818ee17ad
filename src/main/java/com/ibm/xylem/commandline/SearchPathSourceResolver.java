package com.ibm.xylem.commandline;

import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.ISourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Resolves an import first beside the importing file, then in each directory of the search path
 * (a list of directory URLs, in order), then as a class path resource (e.g. a runtime library
 * module). A name without an extension gets ".xylem".
 */
public class SearchPathSourceResolver implements ISourceResolver
{
	protected List m_searchPath;
	protected ClassLoaderSourceResolver m_classPath = new ClassLoaderSourceResolver();

	public SearchPathSourceResolver(List searchPath)
	{
		m_searchPath = searchPath;
	}

	public ParserSource resolve(ParserSource base, String name) throws IOException
	{
		String file = Parser.addExtension(name);
		if (base != null && base.getURL() != null)
		{
			URL url = new URL(base.getURL(), file);
			if (exists(url))
				return new ParserSource(url);
		}
		for (Iterator it = m_searchPath.iterator(); it.hasNext();)
		{
			URL url = new URL((URL) it.next(), file);
			if (exists(url))
				return new ParserSource(url);
		}
		try
		{
			return m_classPath.resolve(null, name);
		}
		catch (FileNotFoundException e)
		{
			throw new FileNotFoundException(file + " is not beside the importing file, in the search path " + m_searchPath
					+ " nor on the class path");
		}
	}

	static boolean exists(URL url)
	{
		try
		{
			InputStream in = url.openStream();
			in.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
