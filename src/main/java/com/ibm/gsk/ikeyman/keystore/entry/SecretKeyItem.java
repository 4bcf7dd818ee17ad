/*
 * Holds a symmetric key under a label. toKeyStoreEntry hands the key to a key store as a
 * SecretKeyEntry, and get answers only the label, key algorithm and key size details.
 */
package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;

import java.security.KeyStore;

import javax.crypto.SecretKey;

/**
 * A secret (symmetric) key held under a label.
 */
public class SecretKeyItem extends AbstractEntry {
	private final SecretKey m_key;

	protected SecretKeyItem(String label, SecretKey key) {
		super(label);
		m_key = key;
	}

	public KeyStore.Entry toKeyStoreEntry() throws KeyManagerException {
		return new KeyStore.SecretKeyEntry(m_key);
	}

	public boolean isValid() {
		// An item made with a null key is reported as invalid.
		return m_key != null;
	}

	public String get(DetailIdentifier key) {
		switch (key) {
			case Label:
				return getLabel();
			case KeyAlgorithm:
				return m_key.getAlgorithm();
			case SecretKeySize:
				byte[] encoded = m_key.getEncoded();
				// getEncoded may return null for keys that have no raw encoding, and then the size
				// is unknown. A 16-byte key gives "128".
				return encoded == null ? null : String.valueOf(encoded.length * 8);
			default:
				// Other details do not apply to a secret key and read as null.
				return null;
		}
	}

	/**
	 * A secret key has no field tree.
	 */
	public KeymanTree toTree() {
		return null;
	}
}
