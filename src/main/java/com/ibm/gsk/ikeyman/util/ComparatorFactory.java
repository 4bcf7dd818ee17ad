package com.ibm.gsk.ikeyman.util;

import java.text.Collator;
import java.util.Comparator;

/**
 * Comparators for user-visible ordering.
 */
public final class ComparatorFactory {

	private ComparatorFactory() {
	}

	/**
	 * @return a comparator in the collation order of the program's locale. Strings that collate
	 *	the same are then ordered by their characters, so only equal strings compare as 0.
	 */
	public static Comparator<String> newCollatedStringComparator() {
		final Collator collator = Collator.getInstance(KeymanSettings.LOCALE);
		return new Comparator<String>() {
			public int compare(String s1, String s2) {
				int result = collator.compare(s1, s2);
				return result != 0 ? result : s1.compareTo(s2);
			}
		};
	}
}
