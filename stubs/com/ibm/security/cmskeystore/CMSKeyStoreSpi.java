/*
 * Stand-in for the platform vendor's CMS key store. A CMS key database has one password: every
 * private key is protected by the database password, whatever password a caller passes for an
 * entry. The entries are kept in a JDK PKCS12 key store; store() re-protects every key under the
 * password it is given, which becomes the database password. Entry attributes (e.g. the trust and
 * default marks of the key-database entries) are kept through getEntry, setEntry and store.
 */
package com.ibm.security.cmskeystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Each method delegates to a JDK PKCS12 key store that engineLoad creates and fills from the
 * stream, so every other method throws IllegalStateException until a load has succeeded. The
 * database password is held as a copy in m_password, and the password a caller passes is never
 * consulted. A KeyStoreException from the inner store is rethrown as IOException by load and
 * store, and as IllegalStateException by the query methods.
 */
public class CMSKeyStoreSpi extends KeyStoreSpi {
    private KeyStore m_store;
    private char[] m_password;

    private KeyStore store() {
        if (m_store == null) {
            throw new IllegalStateException("Uninitialized keystore");
        }
        return m_store;
    }

    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(stream, password);
            m_store = ks;
            m_password = password == null ? new char[0] : password.clone();
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        char[] newPassword = password == null ? new char[0] : password;
        try {
            for (String alias : Collections.list(store().aliases())) {
                if (m_store.isKeyEntry(alias)) {
                    KeyStore.Entry entry = m_store.getEntry(alias, new KeyStore.PasswordProtection(m_password));
                    m_store.setEntry(alias, entry, new KeyStore.PasswordProtection(newPassword));
                }
            }
            m_store.store(stream, newPassword);
            m_password = newPassword.clone();
        } catch (KeyStoreException | UnrecoverableEntryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Keys are read with the database password, whatever the caller passes.
     */
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        return store().getEntry(alias, store().isCertificateEntry(alias) ? null : new KeyStore.PasswordProtection(m_password));
    }

    /**
     * Keys are protected by the database password, whatever the caller passes.
     */
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException {
        store().setEntry(alias, entry, entry instanceof KeyStore.TrustedCertificateEntry ? null : new KeyStore.PasswordProtection(m_password));
    }

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store().getKey(alias, m_password);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        store().setKeyEntry(alias, key, m_password, chain);
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        store().setKeyEntry(alias, key, chain);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store().setCertificateEntry(alias, cert);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store().deleteEntry(alias);
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            return store().getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public Certificate engineGetCertificate(String alias) {
        try {
            return store().getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public Date engineGetCreationDate(String alias) {
        try {
            return store().getCreationDate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public Enumeration<String> engineAliases() {
        try {
            return store().aliases();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineContainsAlias(String alias) {
        try {
            return store().containsAlias(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public int engineSize() {
        try {
            return store().size();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineIsKeyEntry(String alias) {
        try {
            return store().isKeyEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineIsCertificateEntry(String alias) {
        try {
            return store().isCertificateEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return store().getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
