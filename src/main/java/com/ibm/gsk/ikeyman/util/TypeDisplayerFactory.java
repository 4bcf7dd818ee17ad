package com.ibm.gsk.ikeyman.util;

import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.messages.Messages;

/**
 * How the kind of an item is named to the user.
 */
public final class TypeDisplayerFactory {

	private TypeDisplayerFactory() {
	}

	public interface TypeDisplayer<T> {
		/**
		 * @return the user-visible name of the item's kind, e.g. with the token it lives on.
		 */
		public String getTypeName(T item);
	}

	/**
	 * For entries of a token: the kind of entry followed by the token, e.g.
	 * "personal certificate (Cryptographic token km-test)".
	 */
	public static TypeDisplayer<Entry> newTokenTypeDisplayer(final String tokenName) {
		return new TypeDisplayer<Entry>() {
			public String getTypeName(Entry item) {
				return Messages.getString("Type." + item.getClass().getSimpleName()) + " (" + tokenName + ")";
			}
		};
	}
}
