/*
 * Stand-in for the platform vendor's com.ibm.pkcs11.PKCS11Exception: an unchecked token error.
 * Tokens are opened through the JDK's SunPKCS11 provider, which reports token failures as
 * KeyStoreException or ProviderException, so nothing raises it here.
 */
package com.ibm.pkcs11;

public class PKCS11Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PKCS11Exception(String message) {
        super(message);
    }
}
