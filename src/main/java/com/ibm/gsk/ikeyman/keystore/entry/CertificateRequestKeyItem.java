package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A certificate request with its private key.
 */
public class CertificateRequestKeyItem extends CertificateRequestItem {

	/**
	 * Issuer of the placeholder certificates that keep a request in a key store as a key entry
	 * (see toCertificate); key entries whose certificate has this issuer are requests.
	 */
	public static final X500Principal PLACEHOLDER_ISSUER = new X500Principal("CN=Certificate Request Placeholder");

	private static final long PLACEHOLDER_VALIDITY_MILLIS = 24L * 60 * 60 * 1000;

	private final PrivateKey m_privateKey;

	protected CertificateRequestKeyItem(String label, CertificationRequest request, PrivateKey privateKey) {
		super(label, request);
		m_privateKey = privateKey;
	}

	public PrivateKey getPrivateKey() {
		return m_privateKey;
	}

	/**
	 * Builds the placeholder certificate under which a request is kept as a key entry: issuer
	 * PLACEHOLDER_ISSUER, the request's subject and public key, the given subject key identifier,
	 * valid for one day, signed with the request's private key through the given provider (or the
	 * default providers if it is not installed).
	 */
	public X509Certificate toCertificate(SubjectKeyIdentifierExtension ski, String provider) throws IOException {
		try {
			Date now = new Date();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(PLACEHOLDER_ISSUER, new BigInteger(64, new SecureRandom()), now,
				new Date(now.getTime() + PLACEHOLDER_VALIDITY_MILLIS), new X500Principal(getRequest().getSubjectName()), getRequest().getPublicKey());
			builder.addExtension(ski.toExtension());
			JcaContentSignerBuilder signer = new JcaContentSignerBuilder(EntryFactory.signatureAlgorithmFor(m_privateKey));
			if (provider != null && Security.getProvider(provider) != null) {
				signer.setProvider(provider);
			}
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer.build(m_privateKey)));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("placeholder certificate for " + getLabel() + " could not be built", e);
		}
	}
}
