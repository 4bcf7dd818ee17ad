package com.ibm.gsk.ikeyman.util;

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
}
