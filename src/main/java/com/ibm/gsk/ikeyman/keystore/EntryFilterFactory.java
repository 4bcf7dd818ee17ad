/*
 * Supplies predicates that sort the aliases of a JCA KeyStore into kinds: trusted certificates,
 * private keys, secret keys and, for tokens, key entries split by whether their certificate is a
 * request placeholder. Every filter here ignores the password argument and decides from the
 * store's own type checks alone.
 */
package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestKeyItem;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Decides which aliases of a store belong to a bag.
 */
public final class EntryFilterFactory {

	private EntryFilterFactory() {
	}

	public interface EntryFilter<S> {
		public boolean isEntry(S store, String alias, String password) throws KeyStoreException;
	}

	/** Trusted certificate entries. */
	public static EntryFilter<KeyStore> newKeyStoreCertEntryFilter() {
		return new EntryFilter<KeyStore>() {
			public boolean isEntry(KeyStore store, String alias, String password) throws KeyStoreException {
				return store.isCertificateEntry(alias);
			}
		};
	}

	/** Private key entries. */
	public static EntryFilter<KeyStore> newKeyStoreKeyEntryFilter() {
		return new EntryFilter<KeyStore>() {
			public boolean isEntry(KeyStore store, String alias, String password) throws KeyStoreException {
				return store.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class);
			}
		};
	}

	/** Secret key entries. */
	public static EntryFilter<KeyStore> newKeyStoreSecretKeyEntryFilter() {
		return new EntryFilter<KeyStore>() {
			public boolean isEntry(KeyStore store, String alias, String password) throws KeyStoreException {
				return store.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class);
			}
		};
	}

	/** Key entries of a token that are not stored certificate requests. */
	public static EntryFilter<KeyStore> newPKCS11KeyEntryFilter() {
		return new EntryFilter<KeyStore>() {
			public boolean isEntry(KeyStore store, String alias, String password) throws KeyStoreException {
				// isKeyEntry is also true for secret keys, so they are excluded explicitly. What
				// remains counts as a key entry unless its certificate is the placeholder, so a
				// key entry whose getCertificate returns null is accepted.
				return store.isKeyEntry(alias) && !store.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)
					&& !isRequestPlaceholder(store.getCertificate(alias));
			}
		};
	}

	/** Key entries of a token that hold a certificate request (with its placeholder certificate). */
	public static EntryFilter<KeyStore> newPKCS11CertificateRequestEntryFilter() {
		return new EntryFilter<KeyStore>() {
			public boolean isEntry(KeyStore store, String alias, String password) throws KeyStoreException {
				// The key filter needs a non-placeholder certificate and this one a placeholder,
				// so the two token filters never both accept the same alias.
				return store.isKeyEntry(alias) && isRequestPlaceholder(store.getCertificate(alias));
			}
		};
	}

	private static boolean isRequestPlaceholder(Certificate certificate) {
		// A null or non-X.509 certificate fails the instanceof test, so it is never a placeholder.
		return certificate instanceof X509Certificate
			&& CertificateRequestKeyItem.PLACEHOLDER_ISSUER.equals(((X509Certificate) certificate).getIssuerX500Principal());
	}
}
