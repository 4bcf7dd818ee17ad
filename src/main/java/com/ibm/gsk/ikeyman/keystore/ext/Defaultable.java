package com.ibm.gsk.ikeyman.keystore.ext;

/**
 * An entry that can be the database's default key.
 */
public interface Defaultable {
	public boolean isDefault();
}
