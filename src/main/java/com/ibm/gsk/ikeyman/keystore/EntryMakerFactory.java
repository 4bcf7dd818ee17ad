/*
 * Builds the program's items from JCA KeyStore entries, one maker per item kind. Each maker checks
 * the entry's kind and throws INVALID_ENTRY_TYPE, naming the alias and the entry class, when it
 * does not match. Otherwise it hands the certificate, chain or key to EntryFactory. The CMS makers
 * also copy a trust or default flag read from the entry. Only the extended private key maker uses
 * the companion certificate entry; every other maker ignores it.
 */
package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.keystore.entry.AbstractEntry;
import com.ibm.gsk.ikeyman.keystore.entry.CMSCertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.CMSKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.keystore.entry.EntryFactory;
import com.ibm.gsk.ikeyman.keystore.entry.SecretKeyItem;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Turns JCA key store entries into the program's items.
 */
public final class EntryMakerFactory {

	private EntryMakerFactory() {
	}

	public interface EntryMaker<T extends Entry> {
		/**
		 * @throws KeyManagerException INVALID_ENTRY_TYPE if the entry is of another kind.
		 */
		public T makeEntry(String alias, KeyStore.Entry entry) throws KeyManagerException;

		/**
		 * Every maker here returns a one-element list holding its item class.
		 */
		public List<Class<? extends Entry>> getSupportedTypes();
	}

	/**
	 * A maker for token entries, whose certificate may sit in a separate companion entry.
	 */
	public interface ExtendedEntryMaker<T extends Entry> extends EntryMaker<T> {
		/**
		 * @param certEntry the companion certificate entry, or null.
		 * @return the item, or null if the entry holds nothing the item can be made of.
		 */
		public T makeEntry(String alias, KeyStore.Entry entry, KeyStore.Entry certEntry) throws KeyManagerException;
	}

	/**
	 * Gives each maker its single supported type. By default the three-argument makeEntry drops
	 * the companion entry and calls the two-argument form, so only a maker that overrides it uses
	 * a companion.
	 */
	private static abstract class AbstractMaker<T extends Entry> implements ExtendedEntryMaker<T> {
		private final List<Class<? extends Entry>> m_types;

		AbstractMaker(Class<? extends Entry> type) {
			// singletonList is unmodifiable, so callers cannot add types to a maker.
			m_types = Collections.<Class<? extends Entry>>singletonList(type);
		}

		public List<Class<? extends Entry>> getSupportedTypes() {
			return m_types;
		}

		public T makeEntry(String alias, KeyStore.Entry entry, KeyStore.Entry certEntry) throws KeyManagerException {
			return makeEntry(alias, entry);
		}
	}

	private static KeyManagerException wrongType(String alias, KeyStore.Entry entry) {
		// The message argument reads "alias: ClassName", for example "mykey: SecretKeyEntry", or
		// "alias: null" when no entry was given.
		return new KeyManagerException(ExceptionReason.INVALID_ENTRY_TYPE, alias + ": " + (entry == null ? "null" : entry.getClass().getSimpleName()));
	}

	private static X509Certificate trustedCertificate(String alias, KeyStore.Entry entry) throws KeyManagerException {
		// Both the entry kind and the certificate type are checked, so a trusted entry holding a
		// non-X.509 certificate is rejected as the wrong type.
		if (entry instanceof KeyStore.TrustedCertificateEntry && ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate() instanceof X509Certificate) {
			return (X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
		}
		throw wrongType(alias, entry);
	}

	private static KeyStore.PrivateKeyEntry privateKeyEntry(String alias, KeyStore.Entry entry) throws KeyManagerException {
		// Only the leaf certificate is checked to be X.509; the rest of the chain is passed on as
		// the entry returns it.
		if (entry instanceof KeyStore.PrivateKeyEntry && ((KeyStore.PrivateKeyEntry) entry).getCertificate() instanceof X509Certificate) {
			return (KeyStore.PrivateKeyEntry) entry;
		}
		throw wrongType(alias, entry);
	}

	public static EntryMaker<CertificateItem> getCertMaker() {
		// Unlike the extended certificate maker, this one rejects private key entries.
		return new AbstractMaker<CertificateItem>(CertificateItem.class) {
			public CertificateItem makeEntry(String alias, KeyStore.Entry entry) throws KeyManagerException {
				return EntryFactory.newCertificateItem(alias, trustedCertificate(alias, entry));
			}
		};
	}

	public static EntryMaker<CMSCertificateItem> getCMSCertMaker() {
		return new AbstractMaker<CMSCertificateItem>(CMSCertificateItem.class) {
			public CMSCertificateItem makeEntry(String alias, KeyStore.Entry entry) throws KeyManagerException {
				CMSCertificateItem item = EntryFactory.newCMSCertificateItem(alias, trustedCertificate(alias, entry));
				Boolean trusted = AbstractEntry.getFlag(entry, CMSCertificateItem.TRUST_ATTRIBUTE);
				// A missing flag (null) leaves the item's trust setting untouched rather than
				// forcing it to false.
				if (trusted != null) {
					item.setTrusted(trusted.booleanValue());
				}
				return item;
			}
		};
	}

	public static EntryMaker<CertificateKeyItem> getPrivateKeyMaker() {
		// Returns the extended maker, so the two-argument makeEntry accepts only full
		// PrivateKeyEntry objects.
		return getExtendedPrivateKeyMaker();
	}

	public static EntryMaker<CMSKeyItem> getCMSKeyMaker() {
		return new AbstractMaker<CMSKeyItem>(CMSKeyItem.class) {
			public CMSKeyItem makeEntry(String alias, KeyStore.Entry entry) throws KeyManagerException {
				KeyStore.PrivateKeyEntry keyEntry = privateKeyEntry(alias, entry);
				CMSKeyItem item = EntryFactory.newCMSKeyItem(alias, keyEntry.getCertificateChain(), keyEntry.getPrivateKey());
				Boolean isDefault = AbstractEntry.getFlag(entry, CMSKeyItem.DEFAULT_ATTRIBUTE);
				// As with trust, an absent default flag leaves the item's setting untouched.
				if (isDefault != null) {
					item.setDefault(isDefault.booleanValue());
				}
				return item;
			}
		};
	}

	public static EntryMaker<SecretKeyItem> getSecretKeyMaker() {
		return getExtendedSecretKeyMaker();
	}

	public static ExtendedEntryMaker<CertificateItem> getExtendedCertMaker() {
		return new AbstractMaker<CertificateItem>(CertificateItem.class) {
			public CertificateItem makeEntry(String alias, KeyStore.Entry entry) throws KeyManagerException {
				// A token key entry listed as a certificate shows its certificate.
				if (entry instanceof KeyStore.PrivateKeyEntry) {
					// The cast holds because privateKeyEntry has already checked that the leaf
					// certificate is X.509. Only that certificate goes into the item, not the
					// chain.
					return EntryFactory.newCertificateItem(alias, (X509Certificate) privateKeyEntry(alias, entry).getCertificate());
				}
				return EntryFactory.newCertificateItem(alias, trustedCertificate(alias, entry));
			}
		};
	}

	/**
	 * Makes key items from private key entries. A bare private key (an entry that is neither a
	 * PrivateKeyEntry nor a certificate entry, but offers getPrivateKey) is paired with the
	 * companion certificate; without one no item is made.
	 */
	public static ExtendedEntryMaker<CertificateKeyItem> getExtendedPrivateKeyMaker() {
		return new AbstractMaker<CertificateKeyItem>(CertificateKeyItem.class) {
			public CertificateKeyItem makeEntry(String alias, KeyStore.Entry entry) throws KeyManagerException {
				KeyStore.PrivateKeyEntry keyEntry = privateKeyEntry(alias, entry);
				return EntryFactory.newKeyItem(alias, keyEntry.getCertificateChain(), keyEntry.getPrivateKey());
			}

			public CertificateKeyItem makeEntry(String alias, KeyStore.Entry entry, KeyStore.Entry certEntry) throws KeyManagerException {
				if (entry instanceof KeyStore.PrivateKeyEntry) {
					// A full private key entry carries its own chain, so any companion entry is
					// ignored.
					return makeEntry(alias, entry);
				}
				// This kind of entry has a key but no certificate, so the certificate must come
				// from the companion entry, which must be a trusted X.509 certificate entry.
				if (entry instanceof EntryBagFactory.PKCS11ImplKeyStoreBag<?>.KeyEntry) {
					PrivateKey key = ((EntryBagFactory.PKCS11ImplKeyStoreBag<?>.KeyEntry) entry).getPrivateKey();
					// Without a companion the result is null rather than an exception, so such a
					// key yields no item and no error.
					if (certEntry == null) {
						return null;
					}
					// The item's chain is just that one companion certificate.
					return EntryFactory.newKeyItem(alias, new Certificate[] { trustedCertificate(alias, certEntry) }, key);
				}
				// Any other entry kind, including a trusted certificate entry, is rejected here.
				throw wrongType(alias, entry);
			}
		};
	}

	public static ExtendedEntryMaker<SecretKeyItem> getExtendedSecretKeyMaker() {
		return new AbstractMaker<SecretKeyItem>(SecretKeyItem.class) {
			public SecretKeyItem makeEntry(String alias, KeyStore.Entry entry) throws KeyManagerException {
				// Only SecretKeyEntry is accepted; the inherited three-argument form drops any
				// companion entry.
				if (entry instanceof KeyStore.SecretKeyEntry) {
					return EntryFactory.newSecretKeyItem(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
				}
				throw wrongType(alias, entry);
			}
		};
	}
}
