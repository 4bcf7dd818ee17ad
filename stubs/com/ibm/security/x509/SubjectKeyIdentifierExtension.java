/*
 * Stand-in for the platform vendor's com.ibm.security.x509.SubjectKeyIdentifierExtension, written
 * from its callers: holds the key identifier bytes and hands them to BouncyCastle as the X.509
 * subject key identifier extension (2.5.29.14).
 */
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class SubjectKeyIdentifierExtension {
    private final byte[] m_keyIdentifier;

    public SubjectKeyIdentifierExtension(byte[] keyIdentifier) throws IOException {
        if (keyIdentifier == null || keyIdentifier.length == 0) {
            throw new IOException("empty subject key identifier");
        }
        m_keyIdentifier = keyIdentifier.clone();
    }

    /** The extension as BouncyCastle builds it (non-critical). */
    public Extension toExtension() throws IOException {
        return new Extension(Extension.subjectKeyIdentifier, false,
                new SubjectKeyIdentifier(m_keyIdentifier).getEncoded());
    }
}
