package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.io.FileModificationTracker;
import com.ibm.gsk.ikeyman.util.FileName;
import com.ibm.security.cmskeystore.CMSProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

/**
 * Opens key databases as java.security.KeyStore objects held in proxies.
 */
public final class KeyStoreProxyCreatorFactory {

	private KeyStoreProxyCreatorFactory() {
	}

	/**
	 * An open key store with the place it came from. Changes are made to the key store and kept
	 * in memory until save().
	 */
	public interface KeyStoreProxy {
		public KeyStore getKeyStore();

		public void setHasChanged(boolean changed);

		/**
		 * @return true if the key store was changed since it was loaded or saved.
		 */
		public boolean hasChanged();

		/**
		 * @return true if the store on disk changed since it was loaded or saved.
		 */
		public boolean needsRefresh();

		/**
		 * Writes the key store under the given password, which becomes the store password.
		 */
		public void save(String password) throws KeyManagerException;
	}

	public interface KeyStoreProxyCreator {
		/**
		 * @param create true to start an empty store when the file does not exist.
		 */
		public KeyStoreProxy newKeyStoreProxy(FileName fileName, String password, boolean create) throws KeyManagerException;
	}

	/**
	 * @return the creator for file databases of the type: CMS (the CMS key store), PKCS12 and
	 *	PFX, JKS, JCEKS.
	 */
	public static KeyStoreProxyCreator getKeyStoreProxyCreator(final DatabaseType type) throws KeyManagerException {
		switch (type) {
			case CMS:
			case PKCS12:
			case PFX:
			case JKS:
			case JCEKS:
				return new KeyStoreProxyCreator() {
					public KeyStoreProxy newKeyStoreProxy(FileName fileName, String password, boolean create) throws KeyManagerException {
						return new FileKeyStoreProxy(newKeyStore(type), new File(fileName.toString()), password, create);
					}
				};
			case PKCS11Config:
			case PKCS11Direct:
				// pending #12: opening a PKCS#11 token as a key store.
				throw new KeyManagerException(ExceptionReason.UNSUPPORTED_DATABASE_TYPE, type.name());
			default:
				throw new KeyManagerException(ExceptionReason.UNSUPPORTED_DATABASE_TYPE, type.name());
		}
	}

	private static KeyStore newKeyStore(DatabaseType type) throws KeyManagerException {
		try {
			switch (type) {
				case CMS:
					return KeyStore.getInstance(CMSProvider.KEYSTORE_TYPE, new CMSProvider());
				case PFX:
					return KeyStore.getInstance("PKCS12");
				default:
					return KeyStore.getInstance(type.name());
			}
		} catch (GeneralSecurityException e) {
			throw new KeyManagerException(ExceptionReason.UNSUPPORTED_DATABASE_TYPE, e, type.name());
		}
	}

	private static final class FileKeyStoreProxy implements KeyStoreProxy {
		private final KeyStore m_keyStore;
		private final File m_file;
		private final FileModificationTracker m_tracker;
		private boolean m_changed;

		FileKeyStoreProxy(KeyStore keyStore, File file, String password, boolean create) throws KeyManagerException {
			m_keyStore = keyStore;
			m_file = file;
			m_tracker = new FileModificationTracker(file.getAbsolutePath());
			char[] pw = password == null ? null : password.toCharArray();
			m_tracker.loaded();
			try {
				if (!file.exists()) {
					if (!create) {
						throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, new java.io.FileNotFoundException(file.getPath()), file.getPath());
					}
					keyStore.load(null, pw);
					m_changed = true;
					return;
				}
				try (InputStream in = new FileInputStream(file)) {
					keyStore.load(in, pw);
				}
			} catch (IOException e) {
				// The JDK key stores report a wrong password as an IOException caused by an
				// UnrecoverableKeyException.
				if (e.getCause() instanceof UnrecoverableKeyException) {
					throw new KeyManagerException(ExceptionReason.INCORRECT_PASSWORD, e, file.getPath());
				}
				throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, file.getPath());
			} catch (GeneralSecurityException e) {
				throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, file.getPath());
			}
		}

		public KeyStore getKeyStore() {
			return m_keyStore;
		}

		public void setHasChanged(boolean changed) {
			m_changed = changed;
		}

		public boolean hasChanged() {
			return m_changed;
		}

		public boolean needsRefresh() {
			return m_tracker.needsRefresh();
		}

		public void save(String password) throws KeyManagerException {
			try (OutputStream out = new FileOutputStream(m_file)) {
				m_keyStore.store(out, password == null ? null : password.toCharArray());
			} catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.OUTPUT_STREAM_WRITE_ERROR, e, m_file.getPath());
			} catch (GeneralSecurityException e) {
				throw new KeyManagerException(ExceptionReason.OUTPUT_STREAM_WRITE_ERROR, e, m_file.getPath());
			}
			m_tracker.loaded();
			m_changed = false;
		}
	}
}
