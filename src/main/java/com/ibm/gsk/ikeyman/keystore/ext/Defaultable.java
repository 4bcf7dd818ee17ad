package com.ibm.gsk.ikeyman.keystore.ext;

/**
 * An entry that can be the database's default key.
 */
public interface Defaultable {
	public boolean isDefault();

	/**
	 * Marks the entry as the default key or not. The mark is part of toKeyStoreEntry(), so it
	 * lasts once the entry is stored back and the database saved.
	 */
	public void setDefault(boolean isDefault);
}
