package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.keystore.entry.Entry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Chooses among several holders the one that takes an entry.
 */
public final class SelectorFactory {

	private SelectorFactory() {
	}

	public interface Selector<T> {
		/**
		 * @return the holder for the entry, or null if none takes its type.
		 */
		public T select(Entry entry);

		/**
		 * @return every holder, in the order given.
		 */
		public Collection<T> getAll();

		public int compare(Entry e1, Entry e2);
	}

	/**
	 * Selects the first bag that supports the entry's own class, else the first bag that supports
	 * one of its supertypes.
	 */
	public static Selector<EntryBagFactory.EntryBag<? extends Entry>> getEntryBagCollectionSelector(EntryBagFactory.EntryBag<? extends Entry>... bags) {
		final Collection<EntryBagFactory.EntryBag<? extends Entry>> all = Collections.unmodifiableList(Arrays.asList(bags.clone()));
		return new Selector<EntryBagFactory.EntryBag<? extends Entry>>() {
			public EntryBagFactory.EntryBag<? extends Entry> select(Entry entry) {
				for (EntryBagFactory.EntryBag<? extends Entry> bag : all) {
					if (bag.getSupportedTypes().contains(entry.getClass())) {
						return bag;
					}
				}
				for (EntryBagFactory.EntryBag<? extends Entry> bag : all) {
					for (Class<? extends Entry> type : bag.getSupportedTypes()) {
						if (type.isInstance(entry)) {
							return bag;
						}
					}
				}
				return null;
			}

			public Collection<EntryBagFactory.EntryBag<? extends Entry>> getAll() {
				return all;
			}

			public int compare(Entry e1, Entry e2) {
				return e1.compareTo(e2);
			}
		};
	}
}
