/*
 * Stand-in for the platform vendor's com.ibm.pkcs11.PKCS11Exception: an unchecked token error.
 * Nothing raises it until PKCS#11 tokens are opened (pending #12).
 */
package com.ibm.pkcs11;

public class PKCS11Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PKCS11Exception(String message) {
        super(message);
    }
}
