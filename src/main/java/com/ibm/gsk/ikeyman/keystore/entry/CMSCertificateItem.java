package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.keystore.ext.Trustable;

import java.security.cert.X509Certificate;

/**
 * A signer certificate of a CMS key database. Signer certificates stored as certificate entries
 * are trust anchors, so they are trusted.
 */
public class CMSCertificateItem extends CertificateItem implements Trustable {

	protected CMSCertificateItem(String label, X509Certificate certificate) {
		super(label, certificate);
	}

	public boolean isTrusted() {
		return true;
	}
}
