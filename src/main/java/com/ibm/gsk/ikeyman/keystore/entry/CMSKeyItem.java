package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.ext.Defaultable;
import com.ibm.gsk.ikeyman.util.KeymanSettings;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A personal certificate of a CMS key database. The default key is the one whose entry carries
 * the default attribute with the value true; an entry without the attribute is the default when
 * the setting DEFAULT_CERTIFICATE_DEFAULT names its label.
 */
public class CMSKeyItem extends CertificateKeyItem implements Defaultable {
	/**
	 * Key-store entry attribute (a UUID-based OID) holding the default mark as a DER BOOLEAN.
	 */
	public static final String DEFAULT_ATTRIBUTE = "2.25.40788400960436381996149437929983645914";

	/** The mark from the entry, or null when the entry has none. */
	private Boolean m_default;

	protected CMSKeyItem(String label, Certificate[] chain, PrivateKey privateKey) {
		super(label, chain, privateKey);
	}

	public boolean isDefault() {
		if (m_default != null) {
			return m_default.booleanValue();
		}
		return getLabel().equals(KeymanSettings.Setting.DefaultCertDefault.getString());
	}

	public void setDefault(boolean isDefault) {
		m_default = Boolean.valueOf(isDefault);
	}

	/**
	 * The entry carries the default attribute only once a mark was set.
	 */
	public KeyStore.Entry toKeyStoreEntry() throws KeyManagerException {
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) super.toKeyStoreEntry();
		if (m_default == null) {
			return entry;
		}
		return new KeyStore.PrivateKeyEntry(entry.getPrivateKey(), entry.getCertificateChain(), flagAttribute(DEFAULT_ATTRIBUTE, m_default.booleanValue()));
	}
}
