package com.ibm.xylem.parser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Resolves imports as class loader resources, e.g. "com/ibm/xtq/xslt/runtime/v1/xsltc.xylemi".
 * A name without an extension gets ".xylem".
 */
public class ClassLoaderSourceResolver implements ISourceResolver
{
	protected ClassLoader m_loader;

	public ClassLoaderSourceResolver()
	{
		this(ClassLoaderSourceResolver.class.getClassLoader());
	}

	public ClassLoaderSourceResolver(ClassLoader loader)
	{
		m_loader = loader;
	}

	public ParserSource resolve(ParserSource base, String name) throws IOException
	{
		String resource = Parser.addExtension(name);
		URL url = null;
		// A relative name is first looked up beside the importing resource.
		if (base != null && base.getURL() != null)
		{
			URL sibling = new URL(base.getURL(), resource);
			if (exists(sibling))
				url = sibling;
		}
		if (url == null)
			url = m_loader.getResource(resource);
		if (url == null)
			throw new FileNotFoundException("no resource " + resource);
		return new ParserSource(url);
	}

	static boolean exists(URL url)
	{
		try
		{
			url.openStream().close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
