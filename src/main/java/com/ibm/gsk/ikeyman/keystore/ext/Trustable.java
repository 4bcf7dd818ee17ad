package com.ibm.gsk.ikeyman.keystore.ext;

/**
 * An entry that can be marked as trusted (a signer certificate).
 */
public interface Trustable {
	public boolean isTrusted();
}
