/*
 * Stand-in for the platform vendor's com.ibm.security.pkcs10.CertificationRequest, written from its
 * callers: a PKCS#10 request kept as its DER bytes and read with BouncyCastle.
 */
package com.ibm.security.pkcs10;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class CertificationRequest {
    private final byte[] m_encoded;
    private final JcaPKCS10CertificationRequest m_request;

    public CertificationRequest(byte[] encoded) throws IOException {
        try {
            m_request = new JcaPKCS10CertificationRequest(encoded);
        } catch (RuntimeException e) {
            throw new IOException("not a PKCS#10 certification request", e);
        }
        m_encoded = encoded.clone();
    }

    public byte[] getEncoded() {
        return m_encoded.clone();
    }

    /** The subject distinguished name in RFC 2253 form. */
    public String getSubjectName() {
        try {
            return new javax.security.auth.x500.X500Principal(m_request.getSubject().getEncoded()).getName();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public PublicKey getPublicKey() throws InvalidKeyException, NoSuchAlgorithmException {
        return m_request.getPublicKey();
    }

    public String getSignatureAlgorithmOID() {
        return m_request.getSignatureAlgorithm().getAlgorithm().getId();
    }
}
