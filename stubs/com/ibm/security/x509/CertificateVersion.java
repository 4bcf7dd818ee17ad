/*
 * Stand-in for the platform vendor's com.ibm.security.x509.CertificateVersion, written from its
 * callers: an X.509 version number (V1=0, V2=1, V3=2). Certificates themselves are built with
 * BouncyCastle.
 */
package com.ibm.security.x509;

import java.io.IOException;

public class CertificateVersion {
    public static final int V1 = 0;
    public static final int V2 = 1;
    public static final int V3 = 2;

    private final int m_version;

    public CertificateVersion(int version) throws IOException {
        if (version < V1 || version > V3) {
            throw new IOException("X.509 certificate version must be 0, 1 or 2: " + version);
        }
        m_version = version;
    }
}
