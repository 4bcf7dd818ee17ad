package com.ibm.gsk.ikeyman.keystore.ext;

/**
 * An entry that can be marked as trusted (a signer certificate).
 */
public interface Trustable {
	public boolean isTrusted();

	/**
	 * Marks the entry trusted or not. The mark is part of toKeyStoreEntry(), so it lasts once the
	 * entry is stored back and the database saved.
	 */
	public void setTrusted(boolean trusted);
}
