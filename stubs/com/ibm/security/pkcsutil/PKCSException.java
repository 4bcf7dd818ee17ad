/*
 * Stand-in for the platform vendor's com.ibm.security.pkcsutil.PKCSException: a checked failure of
 * a PKCS operation (here: encrypting or decrypting a PKCS#8 private key with BouncyCastle).
 */
package com.ibm.security.pkcsutil;

public class PKCSException extends Exception {
    private static final long serialVersionUID = 1L;

    public PKCSException(String message) {
        super(message);
    }

    public PKCSException(String message, Throwable cause) {
        super(message, cause);
    }
}
