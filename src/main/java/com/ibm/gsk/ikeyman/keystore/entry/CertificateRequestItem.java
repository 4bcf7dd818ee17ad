/*
 * Holds a PKCS#10 certificate request under a label and reports its details and a display tree in
 * the same way as certificate entries. A request cannot become a key-store entry on its own, so
 * toKeyStoreEntry always fails. When the public key cannot be read, publicKey returns null, and
 * the key size, key algorithm and public key details all come out null instead of throwing.
 */
package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.security.pkcs10.CertificationRequest;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * A PKCS#10 certificate request held under a label.
 */
public class CertificateRequestItem extends AbstractEntry {
	private final CertificationRequest m_request;

	protected CertificateRequestItem(String label, CertificationRequest request) {
		super(label);
		if (request == null) {
			throw new NullPointerException("request");
		}
		m_request = request;
	}

	public CertificationRequest getRequest() {
		return m_request;
	}

	/**
	 * A request alone is no key store entry.
	 */
	public KeyStore.Entry toKeyStoreEntry() throws KeyManagerException {
		throw new KeyManagerException(ExceptionReason.INVALID_ENTRY_TYPE, getLabel());
	}

	private PublicKey publicKey() {
		try {
			return m_request.getPublicKey();
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * @return true if the request's signature verifies with its own public key.
	 */
	public boolean isValid() {
		try {
			// Bouncy Castle re-parses the request from its encoding and checks the signature
			// against the public key the request carries; any failure, including an unreadable
			// key, counts as invalid.
			return new PKCS10CertificationRequest(m_request.getEncoded())
				.isSignatureValid(new JcaContentVerifierProviderBuilder().build(m_request.getPublicKey()));
		} catch (Exception e) {
			return false;
		}
	}

	public String get(DetailIdentifier key) {
		switch (key) {
			case Label:
				return getLabel();
			case Subject:
				return m_request.getSubjectName();
			case KeySize:
				// keySize returns null for a null key, so an unreadable key gives no size.
				return keySize(publicKey());
			case KeyAlgorithm:
				PublicKey publicKey = publicKey();
				return publicKey == null ? null : publicKey.getAlgorithm();
			case SignatureAlgorithm:
				// The request carries its signature algorithm as an OID string, which is mapped
				// here to a readable name.
				return new DefaultAlgorithmNameFinder().getAlgorithmName(new AlgorithmIdentifier(
					new org.bouncycastle.asn1.ASN1ObjectIdentifier(m_request.getSignatureAlgorithmOID())));
			case Fingerprint:
				// SHA-1 over the whole encoded request, in the same colon-separated form as
				// certificate fingerprints.
				return fingerprint("SHA-1", m_request.getEncoded());
			default:
				return null;
		}
	}

	public KeymanTree toTree() {
		KeymanTree tree = new KeymanTree(getLabel());
		KeymanTree.KeymanTreeNode root = tree.getRoot();
		root.addLeaf(detailName(DetailIdentifier.Subject), get(DetailIdentifier.Subject));
		KeymanTree.KeymanTreeNode keyInfo = root.addBranch(Messages.getString("Label.PublicKeyInfo"));
		keyInfo.addLeaf(detailName(DetailIdentifier.KeyAlgorithm), get(DetailIdentifier.KeyAlgorithm));
		keyInfo.addLeaf(detailName(DetailIdentifier.KeySize), get(DetailIdentifier.KeySize));
		PublicKey publicKey = publicKey();
		// The encoded key is shown as space-separated hex pairs, and the value is null when the
		// key cannot be read.
		keyInfo.addLeaf(Messages.getString("Label.PublicKey"), publicKey == null ? null : hex(publicKey.getEncoded(), " "));
		root.addLeaf(detailName(DetailIdentifier.SignatureAlgorithm), get(DetailIdentifier.SignatureAlgorithm));
		root.addLeaf(detailName(DetailIdentifier.Fingerprint), get(DetailIdentifier.Fingerprint));
		return tree;
	}
}
