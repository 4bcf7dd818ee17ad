/*
 * Stand-in for the platform vendor's CMS key-database provider. It offers one key-store type,
 * CMSProvider.KEYSTORE_TYPE, whose files (.kdb) are kept in PKCS#12 format by the JDK's own
 * PKCS12 key store; see CMSKeyStoreSpi for the CMS rule of a single database password.
 */
package com.ibm.security.cmskeystore;

import java.security.Provider;

public final class CMSProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "CMSStandIn";
    public static final String KEYSTORE_TYPE = "CMSKS";

    public CMSProvider() {
        super(NAME, "1.0", "Stand-in CMS key database (PKCS#12 on disk)");
        put("KeyStore." + KEYSTORE_TYPE, CMSKeyStoreSpi.class.getName());
    }
}
