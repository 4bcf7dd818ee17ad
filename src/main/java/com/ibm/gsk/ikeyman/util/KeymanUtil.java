package com.ibm.gsk.ikeyman.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers.
 */
public final class KeymanUtil {

	private KeymanUtil() {
	}

	/**
	 * @return the stack trace of the throwable, with its causes, as text.
	 */
	public static String getStackTraceString(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
