/*
 * Creates each kind of key database item through the package constructors of the item classes.
 * newCertificateRequestItem checks the subject name, generates an RSA key pair, builds and signs a
 * PKCS#10 request with Bouncy Castle, parses its DER encoding into the program's
 * CertificationRequest, and pairs it with the private key. signatureAlgorithmFor is also used by
 * CertificateRequestKeyItem.toCertificate, so a request and its placeholder certificate get their
 * signature algorithm name the same way.
 */
package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.security.pkcs10.CertificationRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Makes the items of a key database.
 */
public final class EntryFactory {

	/**
	 * Key algorithm of new requests.
	 */
	public static final String REQUEST_KEY_ALGORITHM = "RSA";

	/**
	 * The class holds only static factory methods and cannot be instantiated.
	 */
	private EntryFactory() {
	}

	public static CertificateItem newCertificateItem(String label, X509Certificate certificate) {
		return new CertificateItem(label, certificate);
	}

	public static CMSCertificateItem newCMSCertificateItem(String label, X509Certificate certificate) {
		return new CMSCertificateItem(label, certificate);
	}

	public static CertificateKeyItem newKeyItem(String label, X509Certificate certificate, PrivateKey privateKey) {
		// A single certificate becomes a chain of length one, so both overloads build the same
		// item.
		return new CertificateKeyItem(label, new Certificate[] { certificate }, privateKey);
	}

	public static CertificateKeyItem newKeyItem(String label, Certificate[] chain, PrivateKey privateKey) {
		return new CertificateKeyItem(label, chain, privateKey);
	}

	public static CMSKeyItem newCMSKeyItem(String label, Certificate[] chain, PrivateKey privateKey) {
		return new CMSKeyItem(label, chain, privateKey);
	}

	public static SecretKeyItem newSecretKeyItem(String label, SecretKey key) {
		return new SecretKeyItem(label, key);
	}

	public static CertificateRequestKeyItem loadCertificateRequestItem(String label, CertificationRequest request, PrivateKey privateKey) {
		return new CertificateRequestKeyItem(label, request, privateKey);
	}

	/**
	 * Generates a new key pair of REQUEST_KEY_ALGORITHM and keySize bits and a PKCS#10 request for
	 * the subject, signed with the new private key.
	 *
	 * @throws KeyManagerException INVALID_PARAMETER for a malformed subject; NO_SUCH_ALGORITHM if
	 *	the key or signature cannot be made.
	 */
	public static CertificateRequestKeyItem newCertificateRequestItem(String label, String subjectDn, int keySize) throws KeyManagerException {
		// The subject is parsed in its own try block, before any key is generated. A malformed
		// name then gives INVALID_PARAMETER, while an IllegalArgumentException in the second block
		// is reported as NO_SUCH_ALGORITHM.
		X500Principal subject;
		try {
			subject = new X500Principal(subjectDn);
		} catch (IllegalArgumentException e) {
			throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, e, subjectDn);
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(REQUEST_KEY_ALGORITHM);
			// An unsupported key size makes initialize throw InvalidParameterException, which
			// extends IllegalArgumentException and so ends as NO_SUCH_ALGORITHM.
			generator.initialize(keySize);
			KeyPair pair = generator.generateKeyPair();
			// The request is signed with the private key of the new pair. Its DER bytes are then
			// parsed into CertificationRequest, and an IOException from that parse gives IO_ERROR.
			byte[] der = new JcaPKCS10CertificationRequestBuilder(subject, pair.getPublic())
				.build(new JcaContentSignerBuilder(signatureAlgorithmFor(pair.getPrivate())).build(pair.getPrivate())).getEncoded();
			// The private key stays with the request, so toCertificate can later sign the
			// placeholder certificate with it.
			return loadCertificateRequestItem(label, new CertificationRequest(der), pair.getPrivate());
		} catch (GeneralSecurityException | OperatorCreationException | IllegalArgumentException e) {
			throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
	}

	/**
	 * @return the SHA-256 signature algorithm for the key's algorithm (RSA, EC or DSA).
	 */
	static String signatureAlgorithmFor(PrivateKey key) {
		// Gives "SHA256with" plus the key's algorithm name, so "RSA" gives "SHA256withRSA" and
		// "DSA" gives "SHA256withDSA".
		String algorithm = key.getAlgorithm();
		// JCA names EC signatures ECDSA, so "EC" needs its own case; otherwise it would become
		// "SHA256withEC".
		if (algorithm.equals("EC")) {
			return "SHA256withECDSA";
		}
		return "SHA256with" + algorithm;
	}
}
