package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;

import java.util.Collection;

/**
 * Read access to a set of entries addressed by label.
 */
public final class EntryContainerFactory {

	private EntryContainerFactory() {
	}

	public interface EntryContainer<T extends Entry> {
		public boolean contains(String label);

		public Collection<String> getAliases();

		public T getItem(String label) throws KeyManagerException;

		public Collection<T> getItems() throws KeyManagerException;

		/**
		 * @return true if the backing store changed since it was read.
		 */
		public boolean needsRefresh();

		public int compare(Entry e1, Entry e2);
	}
}
