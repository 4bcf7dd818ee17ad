package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.io.FileModificationTracker;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.PKCS11ImplDatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.PKCS11ImplDatabaseDescriptorConfig;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.PKCS11ImplDatabaseDescriptorDirect;
import com.ibm.gsk.ikeyman.util.FileName;
import com.ibm.security.cmskeystore.CMSProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
			default:
				// Tokens (PKCS11Config, PKCS11Direct) are opened from their descriptor: newPKCS11KeyStoreProxy.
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

	/**
	 * A key store held in memory with a flag telling whether it changed since it was loaded or
	 * saved.
	 */
	private static abstract class HeldKeyStoreProxy implements KeyStoreProxy {
		protected final KeyStore m_keyStore;
		protected boolean m_changed;

		HeldKeyStoreProxy(KeyStore keyStore) {
			m_keyStore = keyStore;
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
	}

	/**
	 * The failure to load a key store from the place named by where. The JDK key stores report a
	 * wrong password as an IOException caused by an UnrecoverableKeyException.
	 */
	private static KeyManagerException loadFailure(IOException e, String where) {
		if (e.getCause() instanceof UnrecoverableKeyException) {
			return new KeyManagerException(ExceptionReason.INCORRECT_PASSWORD, e, where);
		}
		return new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, where);
	}

	private static final class FileKeyStoreProxy extends HeldKeyStoreProxy {
		private final File m_file;
		private final FileModificationTracker m_tracker;

		FileKeyStoreProxy(KeyStore keyStore, File file, String password, boolean create) throws KeyManagerException {
			super(keyStore);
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
				throw loadFailure(e, file.getPath());
			} catch (GeneralSecurityException e) {
				throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, file.getPath());
			}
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

	/**
	 * Opens the token a PKCS#11 descriptor names, through the JDK's SunPKCS11 provider: the
	 * descriptor's file name is the PKCS#11 library, the token is picked by its label (config
	 * form) or by its index among the slots that hold a token (direct form), and the password is
	 * the token's PIN. The provider is named after the descriptor's provider name and installed,
	 * so that keys on the token can sign; an installed provider of that name is used again.
	 */
	public static KeyStoreProxy newPKCS11KeyStoreProxy(PKCS11ImplDatabaseDescriptor descriptor, String pin) throws KeyManagerException {
		String library = descriptor.getFileName().toString();
		String name = descriptor.getProvider().replaceAll("[^A-Za-z0-9._-]", "_");
		Provider provider = Security.getProvider("SunPKCS11-" + name);
		if (provider == null) {
			if (descriptor instanceof PKCS11ImplDatabaseDescriptorConfig) {
				provider = findToken(name, library, ((PKCS11ImplDatabaseDescriptorConfig) descriptor).getTokenLabel());
			} else {
				provider = configure(name, library, ((PKCS11ImplDatabaseDescriptorDirect) descriptor).getSlotNumber(), null);
			}
			Security.addProvider(provider);
		}
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
			keyStore.load(null, pin == null ? null : pin.toCharArray());
			return new TokenKeyStoreProxy(keyStore);
		} catch (IOException e) {
			// a wrong PIN as a wrong password
			throw loadFailure(e, descriptor.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, descriptor.toString());
		}
	}

	/**
	 * A SunPKCS11 provider for the token at that index of the slots holding a token.
	 *
	 * @param info if not null, receives what the provider reports about the library, slot and
	 *	token while it starts (its showInfo output).
	 */
	private static Provider configure(String name, String library, int slotListIndex, ByteArrayOutputStream info) throws KeyManagerException {
		String config = "--name = \"" + name + "\"\nlibrary = \"" + library + "\"\nslotListIndex = " + slotListIndex + "\n"
			+ (info == null ? "" : "showInfo = true\n");
		Provider base = Security.getProvider("SunPKCS11");
		if (base == null) {
			throw new KeyManagerException(ExceptionReason.UNSUPPORTED_DATABASE_TYPE, "PKCS11 (no SunPKCS11 provider)");
		}
		PrintStream out = System.out;
		try {
			if (info != null) {
				System.setOut(new PrintStream(info, true, StandardCharsets.UTF_8));
			}
			return base.configure(config);
		} catch (ProviderException | InvalidParameterException e) {
			throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, library + " [" + slotListIndex + "]");
		} finally {
			System.setOut(out);
		}
	}

	/**
	 * Finds the token with that label: SunPKCS11 picks tokens by slot only, so each slot holding
	 * a token is tried in turn and the label is read from what the provider reports about its
	 * token ("label: ..." after "Token info").
	 */
	private static Provider findToken(String name, String library, String tokenLabel) throws KeyManagerException {
		int slots = 1;
		for (int i = 0; i < slots; i++) {
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			Provider provider = null;
			try {
				provider = configure(name, library, i, info);
			} catch (KeyManagerException e) {
				// A slot whose token cannot be used (e.g. not initialised) is passed over.
			}
			String text = info.toString(StandardCharsets.UTF_8);
			Matcher slotList = Pattern.compile("Slots with tokens: *(.*)").matcher(text);
			if (i == 0 && slotList.find()) {
				slots = slotList.group(1).trim().isEmpty() ? 0 : slotList.group(1).split(",").length;
			}
			Matcher label = Pattern.compile("Token info[^\\n]*\\n *label: *([^\\n]*)").matcher(text);
			if (provider != null && label.find() && label.group(1).trim().equals(tokenLabel == null ? "" : tokenLabel.trim())) {
				return provider;
			}
		}
		throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, new java.io.FileNotFoundException(tokenLabel), library + " [" + tokenLabel + "]");
	}

	/**
	 * A token: every change is written to the token at once, so save() has nothing to write.
	 */
	private static final class TokenKeyStoreProxy extends HeldKeyStoreProxy {
		TokenKeyStoreProxy(KeyStore keyStore) {
			super(keyStore);
		}

		public boolean needsRefresh() {
			return false;
		}

		public void save(String password) {
			m_changed = false;
		}
	}
}
