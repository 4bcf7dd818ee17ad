package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.ext.Trustable;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * A signer certificate of a CMS key database. Signer certificates stored as certificate entries
 * are trust anchors, so they are trusted unless the entry carries the trust attribute with the
 * value false.
 */
public class CMSCertificateItem extends CertificateItem implements Trustable {
	/**
	 * Key-store entry attribute (a UUID-based OID) holding the trust mark as a DER BOOLEAN.
	 */
	public static final String TRUST_ATTRIBUTE = "2.25.230294844235669623916806416401622220002";

	private boolean m_trusted = true;

	protected CMSCertificateItem(String label, X509Certificate certificate) {
		super(label, certificate);
	}

	public boolean isTrusted() {
		return m_trusted;
	}

	public void setTrusted(boolean trusted) {
		m_trusted = trusted;
	}

	public KeyStore.Entry toKeyStoreEntry() throws KeyManagerException {
		return new KeyStore.TrustedCertificateEntry(getCertificate(), flagAttribute(TRUST_ATTRIBUTE, m_trusted));
	}
}
