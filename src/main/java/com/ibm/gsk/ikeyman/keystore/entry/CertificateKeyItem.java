/*
 * Holds a private key with its certificate chain, whose first certificate is the one the base
 * class stores and displays. toKeyStoreEntry writes the key and chain back as a private-key entry.
 * toCertRequest signs a fresh PKCS#10 request for the same subject and public key and returns it
 * as a request item under the same label.
 */
package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.security.pkcs10.CertificationRequest;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A private key with its certificate chain (a personal certificate).
 */
public class CertificateKeyItem extends CertificateItem {
	private final Certificate[] m_chain;
	private final PrivateKey m_privateKey;

	protected CertificateKeyItem(String label, Certificate[] chain, PrivateKey privateKey) {
		// The chain must be non-empty and start with an X.509 certificate; an empty chain or any
		// other certificate type fails here with a runtime exception.
		super(label, (X509Certificate) chain[0]);
		// The array is copied, so later changes to the caller's array do not alter the stored
		// chain.
		m_chain = chain.clone();
		m_privateKey = privateKey;
	}

	public PrivateKey getPrivateKey() {
		return m_privateKey;
	}

	public KeyStore.Entry toKeyStoreEntry() throws KeyManagerException {
		return new KeyStore.PrivateKeyEntry(m_privateKey, m_chain);
	}

	/**
	 * Builds a new PKCS#10 request for the certificate's subject and public key, signed with the
	 * private key through the given provider (or the default providers if it is not installed).
	 */
	public CertificateRequestKeyItem toCertRequest(String provider) throws KeyManagerException {
		try {
			JcaContentSignerBuilder signer = new JcaContentSignerBuilder(EntryFactory.signatureAlgorithmFor(m_privateKey));
			if (provider != null && Security.getProvider(provider) != null) {
				signer.setProvider(provider);
			}
			byte[] der = new JcaPKCS10CertificationRequestBuilder(getCertificate().getSubjectX500Principal(), getCertificate().getPublicKey())
				.build(signer.build(m_privateKey)).getEncoded();
			CertificateRequestKeyItem request = EntryFactory.loadCertificateRequestItem(getLabel(), new CertificationRequest(der), m_privateKey);
			// Copying the displayer makes the request report its type name the same way this entry
			// does.
			request.setDisplayer(m_displayer);
			return request;
		} catch (OperatorCreationException e) {
			throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
	}
}
