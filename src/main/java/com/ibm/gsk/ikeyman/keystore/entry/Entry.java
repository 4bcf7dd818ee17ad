package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;
import com.ibm.gsk.ikeyman.util.TypeDisplayerFactory;

import java.security.KeyStore;

/**
 * An item of a key database, addressed by its label. Entries order by label, in the collation
 * order of the program's locale.
 */
public interface Entry extends Displayable, Comparable<Entry> {

	public String getLabel();

	/**
	 * @return the entry as a JCA key store entry, to be stored in a key store.
	 * @throws KeyManagerException INVALID_ENTRY_TYPE for items that no key store entry holds.
	 */
	public KeyStore.Entry toKeyStoreEntry() throws KeyManagerException;

	/**
	 * Sets what names the entry's kind (e.g. with the token it lives on); null for the default.
	 */
	public void setDisplayer(TypeDisplayerFactory.TypeDisplayer<Entry> displayer);
}
