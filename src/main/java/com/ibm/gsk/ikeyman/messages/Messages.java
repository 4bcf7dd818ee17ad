package com.ibm.gsk.ikeyman.messages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * User-visible strings from the bundle com.ibm.gsk.ikeyman.messages.messages. A missing key
 * gives the key itself. In the bundle, "&" marks the mnemonic character of a control label
 * ("View &Details..." has mnemonic D) and "&&" stands for a literal "&".
 */
public final class Messages {
	private static final String BUNDLE_NAME = "com.ibm.gsk.ikeyman.messages.messages";

	/**
	 * Marks the mnemonic character in a label: "&amp;OK" shows "OK" with O as mnemonic.
	 */
	public static final char MNEMONIC_MARKER = '&';

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @return the text with the mnemonic marker removed ("&&" gives "&").
	 */
	public static String getString(String key) {
		String text = getStringWithMnemonics(key);
		StringBuilder plain = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == MNEMONIC_MARKER && i + 1 < text.length()) {
				c = text.charAt(++i);
			}
			plain.append(c);
		}
		return plain.toString();
	}

	/**
	 * @return the raw text, keeping the mnemonic marker (for controls that read it).
	 */
	public static String getStringWithMnemonics(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
