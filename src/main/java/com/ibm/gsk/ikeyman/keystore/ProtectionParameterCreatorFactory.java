package com.ibm.gsk.ikeyman.keystore;

import java.security.KeyStore;

/**
 * How an entry of a key store is protected when it is read or written.
 */
public final class ProtectionParameterCreatorFactory {

	private ProtectionParameterCreatorFactory() {
	}

	public interface ProtectionParameterCreator {
		public KeyStore.ProtectionParameter getParameter(String password);
	}

	/**
	 * For key entries: the database password protects each entry.
	 */
	public static ProtectionParameterCreator newPasswordProtectionCreator() {
		return new ProtectionParameterCreator() {
			public KeyStore.ProtectionParameter getParameter(String password) {
				return new KeyStore.PasswordProtection(password == null ? null : password.toCharArray());
			}
		};
	}

	/**
	 * For trusted certificate entries and token entries, which carry no entry password.
	 */
	public static ProtectionParameterCreator newNoProtectionCreator() {
		return new ProtectionParameterCreator() {
			public KeyStore.ProtectionParameter getParameter(String password) {
				return null;
			}
		};
	}
}
