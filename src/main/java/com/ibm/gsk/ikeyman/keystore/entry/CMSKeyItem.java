package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.keystore.ext.Defaultable;
import com.ibm.gsk.ikeyman.util.KeymanSettings;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A personal certificate of a CMS key database. The default key is the one whose label the
 * setting DEFAULT_CERTIFICATE_DEFAULT names.
 */
public class CMSKeyItem extends CertificateKeyItem implements Defaultable {

	protected CMSKeyItem(String label, Certificate[] chain, PrivateKey privateKey) {
		super(label, chain, privateKey);
	}

	public boolean isDefault() {
		return getLabel().equals(KeymanSettings.Setting.DefaultCertDefault.getString());
	}
}
