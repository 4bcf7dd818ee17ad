package com.ibm.gsk.ikeyman.command;

/**
 * Parsers of text values.
 */
public final class ParserFactory {

	private ParserFactory() {
	}

	/**
	 * Turns a text value into a typed one; any exception means the text is invalid.
	 */
	public interface ParserDelegate<T> {
		public T parse(String text) throws Exception;
	}
}
