/*
 * Runs one key-database command given on the command line and returns an exit status. The command
 * name is checked first, then the parameters are parsed and the source database descriptor is
 * resolved. execute then dispatches to one operation: listing, showing details, changing the
 * password, deleting an entry, or handling certificate requests. Most operations call open, which
 * gets the password from the descriptor and builds entry bags over one keystore proxy; changes go
 * back to disk by saving that proxy. CMS certificate requests live in a separate request file
 * beside the key database, and token requests live in a bag of the token itself.
 */
package com.ibm.gsk.ikeyman;

import com.ibm.gsk.ikeyman.certrequest.cmscertrequest.CMSCertificateRequestFile;
import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.command.Constants.ListFilter;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.KeymanPasswordCallback;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.event.CertificateChangeEvent;
import com.ibm.gsk.ikeyman.event.CertificateChangeListener;
import com.ibm.gsk.ikeyman.gui.CertificateDetailsDialog;
import com.ibm.gsk.ikeyman.keystore.EntryBagFactory;
import com.ibm.gsk.ikeyman.keystore.EntryBagFactory.EntryBag;
import com.ibm.gsk.ikeyman.keystore.KeyStoreProxyCreatorFactory;
import com.ibm.gsk.ikeyman.keystore.KeyStoreProxyCreatorFactory.KeyStoreProxy;
import com.ibm.gsk.ikeyman.keystore.ProtectionParameterCreatorFactory;
import com.ibm.gsk.ikeyman.keystore.ProtectionParameterCreatorFactory.ProtectionParameterCreator;
import com.ibm.gsk.ikeyman.keystore.entry.AbstractEntry;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.keystore.entry.EntryFactory;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DescriptorType;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.PKCS11ImplDatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.Defaultable;
import com.ibm.gsk.ikeyman.keystore.ext.Details.DetailIdentifier;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;
import com.ibm.gsk.ikeyman.keystore.ext.Displayer;
import com.ibm.gsk.ikeyman.keystore.ext.Trustable;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.gsk.ikeyman.util.TypeDisplayerFactory;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import javax.swing.SwingUtilities;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Command-line start of the key-database manager:
 * <pre>
 *   Main &lt;command&gt; -Parameter value ...
 * </pre>
 * The command is a CommandType name, the parameters are Parameter names (any case). A missing
 * password is asked for on the console. Exit status: 0 done, 1 KeyManagerException (its reason
 * is printed), 2 usage error, 3 cancelled.
 */
public final class Main {

	/** Name of the settings bundle used when the system property keyman.settings is not set. */
	public static final String SETTINGS_BUNDLE = "com.ibm.gsk.ikeyman.ikminit";

	static {
		// This runs when the class is loaded, so the settings bundle name is in place before any
		// settings are read; a value already set for the property is kept.
		if (System.getProperty("keyman.settings") == null) {
			System.setProperty("keyman.settings", SETTINGS_BUNDLE);
		}
	}

	/**
	 * All normal output goes here; failures travel as exceptions up to run, which prints them on
	 * its error stream.
	 */
	private final PrintStream m_out;
	/**
	 * Answers password prompts: it is handed to the descriptor factory in execute and is also used
	 * directly by askNewPassword.
	 */
	private final CallbackHandler m_handler;

	public Main(PrintStream out, CallbackHandler handler) {
		m_out = out;
		m_handler = handler;
	}

	/**
	 * The settings are marked as command-line mode before any command runs, and the status
	 * returned by run becomes the process exit code.
	 */
	public static void main(String[] args) {
		KeymanSettings.setCLI(true);
		System.exit(run(args, System.in, System.out, System.err));
	}

	/**
	 * Runs one command; the prompt answers are read from in.
	 *
	 * @return the exit status.
	 */
	public static int run(String[] args, InputStream in, PrintStream out, PrintStream err) {
		// The command name is checked before any parameter is parsed, so forName cannot return
		// null at the dispatch below. Example: args {"Lst"} gives null here, prints the
		// UNKNOWN_COMMAND message followed by the usage text, and returns 2.
		if (args.length == 0 || CommandType.forName(args[0]) == null) {
			err.println(args.length == 0 ? Messages.getString("Usage")
				: new KeyManagerException(ExceptionReason.UNKNOWN_COMMAND, args[0]).getMessage() + "\n" + Messages.getString("Usage"));
			return 2;
		}
		try {
			// Parameters start at index 1, just after the command name.
			CommandParameters params = CommandParameters.parse(args, 1);
			new Main(out, new ConsolePasswordHandler(in, err)).execute(CommandType.forName(args[0]), params);
			return 0;
		} catch (KeyManagerException e) {
			err.println("KeyManagerException " + e.getReason() + ": " + e.getMessage());
			return 1;
		} catch (CancelledException e) {
			err.println(e.getMessage());
			return 3;
		}
	}

	/**
	 * Runs one command against the source database the parameters name.
	 */
	public void execute(CommandType command, CommandParameters params) throws KeyManagerException, CancelledException {
		// Every command resolves the source descriptor first, whether or not it opens the database
		// afterwards.
		DatabaseDescriptor descriptor = DatabaseDescriptorFactory.getDatabaseDescriptor(params, m_handler, DescriptorType.Source);
		switch (command) {
			case List:
				list(descriptor, params);
				break;
			case Details:
				details(descriptor, params);
				break;
			case ChangeDBPassword:
				changePassword(descriptor, params);
				break;
			case RequestCreate:
				requestCreate(descriptor);
				break;
			case RequestList:
				requestList(descriptor);
				break;
			case RequestAdd:
				requestAdd(descriptor, params);
				break;
			case RequestDelete:
				requestDelete(descriptor, params);
				break;
			case RequestWatch:
				requestWatch(descriptor, params);
				break;
			case Delete:
				delete(descriptor, params);
				break;
			// Command types without a case here are refused instead of being ignored.
			default:
				throw new KeyManagerException(ExceptionReason.INVALID_OPERATION, command.name());
		}
	}

	/**
	 * An open key database with its entry bags.
	 */
	static final class OpenDatabase {
		/**
		 * The keystore that every bag of this database reads and writes; saving it persists the
		 * changes made through any of the bags.
		 */
		KeyStoreProxy m_proxy;
		/**
		 * The password the database was opened with; it is reused to save the database and to open
		 * the CMS request file.
		 */
		String m_password;
		EntryBag<? extends Entry> m_certificates;
		EntryBag<? extends Entry> m_keys;
		/**
		 * Null for CMS databases, which get no secret-key bag; list treats a null bag as an empty
		 * one.
		 */
		EntryBag<? extends Entry> m_secretKeys;
		/** The certificate requests kept on a token; null for other databases. */
		EntryBag<CertificateRequestKeyItem> m_requests;
		/**
		 * Combines the other bags, so label lookups, deletes and password changes reach every kind
		 * of entry.
		 */
		EntryBag<Entry> m_all;
	}

	static OpenDatabase open(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		OpenDatabase db = new OpenDatabase();
		// The password is read before the token check so that both ways of opening share it.
		db.m_password = descriptor.getPassword(true, false);
		DatabaseType type = descriptor.getType();
		if (descriptor instanceof PKCS11ImplDatabaseDescriptor) {
			return openToken((PKCS11ImplDatabaseDescriptor) descriptor, db);
		}
		db.m_proxy = KeyStoreProxyCreatorFactory.getKeyStoreProxyCreator(type).newKeyStoreProxy(descriptor.getFileName(), db.m_password, false);
		ProtectionParameterCreator keyProtection = ProtectionParameterCreatorFactory.newPasswordProtectionCreator();
		ProtectionParameterCreator noProtection = ProtectionParameterCreatorFactory.newNoProtectionCreator();
		// In a CMS database keys are password-protected and certificates are not; other file types
		// also get a secret-key bag, protected like the keys.
		if (type == DatabaseType.CMS) {
			db.m_certificates = EntryBagFactory.newCMSKeyStoreCertificateBag(db.m_proxy, noProtection, db.m_password);
			db.m_keys = EntryBagFactory.newCMSKeyStoreKeyBag(db.m_proxy, keyProtection, db.m_password);
			db.m_all = EntryBagFactory.newBagCollection(db.m_keys, db.m_certificates);
		} else {
			db.m_certificates = EntryBagFactory.newKeyStoreCertificateBag(db.m_proxy, noProtection, db.m_password);
			db.m_keys = EntryBagFactory.newKeyStoreKeyBag(db.m_proxy, keyProtection, db.m_password);
			db.m_secretKeys = EntryBagFactory.newKeyStoreSecretKeyBag(db.m_proxy, keyProtection, db.m_password);
			db.m_all = EntryBagFactory.newBagCollection(db.m_keys, db.m_certificates, db.m_secretKeys);
		}
		return db;
	}

	/**
	 * A token's certificates, keys, secret keys and certificate requests; their kinds name the
	 * token.
	 */
	private static OpenDatabase openToken(PKCS11ImplDatabaseDescriptor descriptor, OpenDatabase db) throws KeyManagerException {
		// On a token every bag uses no per-entry protection, and all bags share one displayer
		// built from the descriptor's text.
		db.m_proxy = KeyStoreProxyCreatorFactory.newPKCS11KeyStoreProxy(descriptor, db.m_password);
		ProtectionParameterCreator noProtection = ProtectionParameterCreatorFactory.newNoProtectionCreator();
		TypeDisplayerFactory.TypeDisplayer<Entry> displayer = TypeDisplayerFactory.newTokenTypeDisplayer(descriptor.toString());
		// The request bag is given the name of the provider behind the keystore that the proxy
		// opened.
		String provider = db.m_proxy.getKeyStore().getProvider().getName();
		db.m_certificates = EntryBagFactory.newPKCS11CertificateBag(db.m_proxy, noProtection, displayer, db.m_password);
		db.m_keys = EntryBagFactory.newPKCS11KeyBag(db.m_proxy, noProtection, displayer, db.m_password);
		db.m_secretKeys = EntryBagFactory.newPKCS11SecretKeyBag(db.m_proxy, noProtection, displayer, db.m_password);
		db.m_requests = EntryBagFactory.newPKCS11CertRequestBag(db.m_proxy, provider, noProtection, displayer, db.m_password);
		db.m_all = EntryBagFactory.newBagCollection(db.m_keys, db.m_certificates, db.m_secretKeys, db.m_requests);
		return db;
	}

	/**
	 * The filter name comes from -ListFilter, otherwise from the DefaultListOption setting. It is
	 * checked before the database is opened, so a bad name fails without a password prompt.
	 */
	private void list(DatabaseDescriptor descriptor, CommandParameters params) throws KeyManagerException, CancelledException {
		String filterName = params.isParameterPresent(Parameter.ListFilter) ? params.getParameterMap().get(Parameter.ListFilter).toString()
			: KeymanSettings.Setting.DefaultListOption.getString();
		ListFilter filter = ListFilter.forName(filterName);
		if (filter == null) {
			throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, "-ListFilter " + filterName);
		}
		OpenDatabase db = open(descriptor);
		EntryBag<? extends Entry> bag;
		// Any other filter value lists every bag.
		switch (filter) {
			case Personal:
				bag = db.m_keys;
				break;
			case CA:
				bag = db.m_certificates;
				break;
			case Secret:
				bag = db.m_secretKeys;
				break;
			default:
				bag = db.m_all;
				break;
		}
		// Example: -ListFilter Secret on a CMS database selects a null bag, which is read as an
		// empty list, so only the NoEntries message is printed.
		Collection<? extends Entry> items = bag == null ? new ArrayList<Entry>() : bag.getItems();
		if (items.isEmpty()) {
			m_out.println(Messages.getString("Message.NoEntries"));
		}
		for (Entry entry : items) {
			printLine(entry);
		}
	}

	/**
	 * One line: label, kind, the subject (certificates, requests) or key algorithm, and the trust
	 * or default state where the entry has one.
	 */
	private void printLine(Entry entry) {
		// Entries with a subject (certificates, requests) show it; all others show their key
		// algorithm.
		String what = entry.get(DetailIdentifier.Subject);
		if (what == null) {
			// A key kept on a token may not tell its size.
			String size = entry.get(DetailIdentifier.SecretKeySize);
			// Example: algorithm "AES" with size "256" prints "AES 256"; without a size it prints
			// just "AES".
			what = entry.get(DetailIdentifier.KeyAlgorithm) + (size == null ? "" : " " + size);
		}
		// The kind is the entry's own type name where it has one, otherwise the simple name of its
		// class.
		String kind = entry instanceof AbstractEntry ? ((AbstractEntry) entry).getTypeName() : entry.getClass().getSimpleName();
		String state = "";
		if (entry instanceof Trustable && ((Trustable) entry).isTrusted()) {
			state = "\t[" + Messages.getString("Label.Trusted") + "]";
		}
		// The default mark is checked after the trust mark and replaces it, so an entry that is
		// both trusted and default shows only the default mark.
		if (entry instanceof Defaultable && ((Defaultable) entry).isDefault()) {
			state = "\t[" + Messages.getString("Label.Default") + "]";
		}
		m_out.println(entry.getLabel() + "\t" + kind + "\t" + what + state);
	}

	/**
	 * The label is checked before the database is opened, so a missing label fails without a
	 * password prompt.
	 */
	private void details(DatabaseDescriptor descriptor, CommandParameters params) throws KeyManagerException, CancelledException {
		String label = required(params, Parameter.Label);
		OpenDatabase db = open(descriptor);
		Entry entry = find(descriptor, db, label);
		if (params.isGui()) {
			showDetailsDialog(db, entry);
		} else {
			new ConsoleDisplayer(m_out).displayDetails(entry);
		}
	}

	/**
	 * @return the entry of that label: a key or certificate of the database, else (CMS) a
	 *	certificate request of the request database beside it.
	 * @throws KeyManagerException NO_ENTRY_FOR_LABEL when neither holds the label.
	 */
	private static Entry find(DatabaseDescriptor descriptor, OpenDatabase db, String label) throws KeyManagerException {
		// The request file is only read when the key database lacks the label, the database is CMS
		// and the file exists; in all other cases the lookup stays in the database bags.
		if (!db.m_all.contains(label) && descriptor.getType() == DatabaseType.CMS && requestFile(descriptor).exists()) {
			// The request file is opened with the same password as the key database.
			CMSCertificateRequestFile requests = CMSCertificateRequestFile.loadRequestFile(descriptor.getFileName(), db.m_password);
			if (requests.contains(label)) {
				return requests.getItem(label);
			}
		}
		return db.m_all.getItem(label);
	}

	/**
	 * Shows the entry in the details dialog, with changes allowed, and returns when the dialog is
	 * closed. A trust or default change made there is set on the entry in the database, which is
	 * then saved.
	 *
	 * @throws KeyManagerException INVALID_OPERATION without a display; the failure of saving a
	 *	change.
	 */
	private static void showDetailsDialog(OpenDatabase db, final Entry entry) throws KeyManagerException {
		// Without a display this fails before any Swing work starts.
		if (GraphicsEnvironment.isHeadless()) {
			throw new KeyManagerException(ExceptionReason.INVALID_OPERATION, "-Gui (no display)");
		}
		// The listener cannot throw the checked exception, so the updater stores it, and it is
		// rethrown here once the dialog has closed.
		final DatabaseUpdater updater = new DatabaseUpdater(db);
		try {
			// invokeAndWait runs the dialog on the event thread and blocks this thread until that
			// runnable has ended.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					CertificateDetailsDialog dialog = new CertificateDetailsDialog(null, entry, true);
					dialog.addCertificateChangeListener(updater);
					dialog.setVisible(true);
					dialog.dispose();
				}
			});
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the code continues, so a failure stored by the
			// updater is still reported.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// A failure thrown inside the dialog code comes back unchecked.
			throw new RuntimeException(e.getCause());
		}
		// m_failure holds only the last failure, since each event that fails overwrites it.
		if (updater.m_failure != null) {
			throw updater.m_failure;
		}
	}

	/**
	 * Sets a trust or default change from the details dialog on the entry of the database and
	 * saves the database. A database has one default key: making an entry the default clears the
	 * mark of the others.
	 */
	static final class DatabaseUpdater implements CertificateChangeListener {
		private final OpenDatabase m_db;
		/**
		 * Written on the event thread and read by showDetailsDialog after invokeAndWait has
		 * returned.
		 */
		KeyManagerException m_failure;

		DatabaseUpdater(OpenDatabase db) {
			m_db = db;
		}

		/**
		 * The three branches handle a trust change, setting a default and clearing a default; each
		 * event ends with one save of the whole database.
		 */
		public void certificateChanged(CertificateChangeEvent e) {
			try {
				if (e.getChangeType() == CertificateChangeEvent.ChangeType.TRUST_STATUS) {
					Entry entry = m_db.m_all.getItem(e.getLabel());
					((Trustable) entry).setTrusted(e.getNewValue());
					// add writes the changed entry back into its bag so the proxy holds the change
					// before it is saved.
					m_db.m_all.add(entry);
				} else if (e.getNewValue()) {
					// Example: keys A (default) and B, and an event that makes B the default. A is
					// not the changed key but is marked, so it gets setDefault(false); B is the
					// changed key and gets setDefault(true). Both are re-added. Keys that are
					// neither are left untouched.
					for (Entry key : m_db.m_keys.getItems()) {
						boolean isChanged = key.getLabel().equals(e.getLabel());
						if (key instanceof Defaultable && (isChanged || ((Defaultable) key).isDefault())) {
							((Defaultable) key).setDefault(isChanged);
							m_db.m_all.add(key);
						}
					}
				} else {
					Entry entry = m_db.m_all.getItem(e.getLabel());
					((Defaultable) entry).setDefault(false);
					m_db.m_all.add(entry);
				}
				// Each event is saved at once with the password the database was opened with, so
				// every change made in the dialog is already on disk when the dialog closes.
				m_db.m_proxy.save(m_db.m_password);
			} catch (KeyManagerException x) {
				// Stored instead of thrown; showDetailsDialog throws it once the dialog has
				// closed.
				m_failure = x;
			}
		}
	}

	/**
	 * Opens the database and returns the entry of that label (e.g. to show it in the details
	 * dialog).
	 *
	 * @throws KeyManagerException NO_ENTRY_FOR_LABEL for an unknown label.
	 */
	public static Entry loadEntry(String databaseName, String password, String label) throws KeyManagerException, CancelledException {
		// The descriptor is built from a map holding only the database name and password, with a
		// null callback handler.
		ParameterMap map = new ParameterMap();
		map.put(Parameter.DatabaseName, databaseName);
		map.put(Parameter.Password, password);
		DatabaseDescriptor descriptor = DatabaseDescriptorFactory.getDatabaseDescriptor(new CommandParameters(map), null, DescriptorType.Source);
		return find(descriptor, open(descriptor), label);
	}

	/**
	 * Deletes the entry of that label from the key database or token.
	 */
	private void delete(DatabaseDescriptor descriptor, CommandParameters params) throws KeyManagerException, CancelledException {
		// The label is checked before the database is opened.
		String label = required(params, Parameter.Label);
		OpenDatabase db = open(descriptor);
		db.m_all.delete(label);
		// The database is only written when the proxy reports a change.
		if (db.m_proxy.hasChanged()) {
			db.m_proxy.save(db.m_password);
		}
		m_out.println(MessageFormat.format(Messages.getString("Message.Deleted"), label));
	}

	private void changePassword(DatabaseDescriptor descriptor, CommandParameters params) throws KeyManagerException, CancelledException {
		// The descriptor's permission is checked before the database is opened or any password is
		// asked for.
		if (!descriptor.allowsAction(CommandType.ChangeDBPassword)) {
			throw new KeyManagerException(ExceptionReason.INVALID_OPERATION, CommandType.ChangeDBPassword.name());
		}
		OpenDatabase db = open(descriptor);
		// Without -NewPassword the user is prompted with a new-password prompt; askNewPassword
		// throws on cancel rather than returning null.
		String newPassword = params.isParameterPresent(Parameter.NewPassword) ? params.getNewPassword() : askNewPassword(descriptor);
		if (newPassword.length() == 0) {
			throw new KeyManagerException(ExceptionReason.PASSWORD_CANNOT_BE_NULL);
		}
		// The bags read the keys with Password and re-store them under NewPassword.
		ParameterMap map = new ParameterMap();
		map.putAll(params.getParameterMap());
		// The password actually used to open the database is put in, so a password typed at a
		// prompt is used even when the original parameters did not hold one.
		map.put(Parameter.Password, db.m_password);
		map.put(Parameter.NewPassword, newPassword);
		CommandParameters change = new CommandParameters(map);

		CMSCertificateRequestFile requests = null;
		// The request file's keys are changed first but the file is saved last, after the key
		// database has been saved under the new password.
		if (descriptor.getType() == DatabaseType.CMS && requestFile(descriptor).exists()) {
			requests = CMSCertificateRequestFile.loadRequestFile(descriptor.getFileName(), db.m_password);
			requests.changePassword(change);
		}
		db.m_all.changePassword(change);
		if (db.m_proxy.hasChanged()) {
			// The database is saved under the new password, not the one it was opened with.
			db.m_proxy.save(newPassword);
		}
		if (requests != null) {
			requests.save();
		}
		// The descriptor is updated so later uses of it carry the new password.
		descriptor.setPassword(change);
		m_out.println(MessageFormat.format(Messages.getString("Message.PasswordChanged"), descriptor.getFileNameString()));
	}

	private String askNewPassword(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		// The last argument marks a new password, which makes the console handler show the
		// new-password prompt.
		KeymanPasswordCallback callback = new KeymanPasswordCallback(descriptor.getType(), DescriptorType.Source, descriptor.getFileNameString(), true);
		try {
			m_handler.handle(new Callback[] { callback });
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		} catch (UnsupportedCallbackException e) {
			throw new KeyManagerException(ExceptionReason.UNSUPPORTED_CALLBACK, e);
		}
		// A null map means the handler reached the end of input; the cancel becomes exit status 3
		// in run.
		if (callback.getPasswordMap() == null) {
			throw new CancelledException();
		}
		return (String) callback.getPasswordMap().get(Parameter.Password);
	}

	/**
	 * The request file path is the database file name with its extension replaced by the
	 * request-file extension.
	 */
	private static File requestFile(DatabaseDescriptor descriptor) {
		return new File(descriptor.getFileName().changeExtension(CMSCertificateRequestFile.EXTENSION).toString());
	}

	/**
	 * Request databases sit beside CMS key databases.
	 */
	private static DatabaseDescriptorFactory.CMSDatabaseDescriptor cms(DatabaseDescriptor descriptor) throws KeyManagerException {
		// Only CMS descriptors have a request file; the error names the type actually given.
		if (!(descriptor instanceof DatabaseDescriptorFactory.CMSDatabaseDescriptor)) {
			throw new KeyManagerException(ExceptionReason.INVALID_OPERATION, "certificate requests need a CMS database, not " + descriptor.getType());
		}
		return (DatabaseDescriptorFactory.CMSDatabaseDescriptor) descriptor;
	}

	private CMSCertificateRequestFile openRequests(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		// The key database is opened only to get its password, prompting if needed. cms is
		// evaluated first, so a non-CMS database fails before any prompt.
		return CMSCertificateRequestFile.loadRequestFile(cms(descriptor).getFileName(), open(descriptor).m_password);
	}

	/**
	 * An existing request file is refused, so its requests are never overwritten by an empty one.
	 */
	private void requestCreate(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		File file = requestFile(cms(descriptor));
		if (file.exists()) {
			throw new KeyManagerException(ExceptionReason.OUTPUT_FILE_CREATION_ERROR, file.getPath() + " (exists)");
		}
		CMSCertificateRequestFile.createRequestFile(descriptor.getFileName(), open(descriptor).m_password).save();
		m_out.println(MessageFormat.format(Messages.getString("Message.Saved"), file.getPath()));
	}

	/**
	 * Lists the requests, decrypting each private key with the password.
	 */
	private void requestList(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		// Token requests come from the token's request bag; every other type goes through
		// openRequests, which refuses anything but CMS.
		Collection<CertificateRequestKeyItem> items = descriptor instanceof PKCS11ImplDatabaseDescriptor ? open(descriptor).m_requests.getItems()
			: openRequests(descriptor).getItems();
		if (items.isEmpty()) {
			m_out.println(Messages.getString("Message.NoEntries"));
		}
		for (CertificateRequestKeyItem item : items) {
			// Each line holds the label, the subject, the key algorithm and size, and whether
			// isValid accepts the request's signature.
			m_out.println(item.getLabel() + "\t" + item.get(DetailIdentifier.Subject) + "\t" + item.getPrivateKey().getAlgorithm() + " "
				+ item.get(DetailIdentifier.KeySize) + "\t" + (item.isValid() ? "signature ok" : "signature BAD"));
		}
	}

	private void requestAdd(DatabaseDescriptor descriptor, CommandParameters params) throws KeyManagerException, CancelledException {
		String label = required(params, Parameter.Label);
		String dn = required(params, Parameter.Dn);
		// The key size defaults to the DefaultKeySize setting when -Size is absent.
		int size = params.isParameterPresent(Parameter.Size) ? params.getSize() : KeymanSettings.Setting.DefaultKeySize.getInteger();
		CertificateRequestKeyItem item;
		if (descriptor instanceof PKCS11ImplDatabaseDescriptor) {
			// On a token the request is kept as a key entry with a placeholder certificate.
			OpenDatabase db = open(descriptor);
			// On a token the label must be free across every bag, whereas a CMS request label only
			// has to be free within the request file.
			if (db.m_all.contains(label)) {
				throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, "-Label " + label + " (already used)");
			}
			item = EntryFactory.newCertificateRequestItem(label, dn, size);
			writeRequest(item, params);
			db.m_requests.add(item);
		} else {
			CMSCertificateRequestFile requests = openRequests(descriptor);
			if (requests.contains(label)) {
				throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, "-Label " + label + " (already used)");
			}
			item = EntryFactory.newCertificateRequestItem(label, dn, size);
			writeRequest(item, params);
			requests.add(item);
			// The CMS request file is saved right after the add, so the new request and key reach
			// the disk.
			requests.save();
		}
		m_out.println(MessageFormat.format(Messages.getString("Message.Added"), label));
	}

	/**
	 * Writes the PKCS#10 request as PEM to -File, if given, for sending to a certification
	 * authority; before the request is kept, so that a failure leaves none behind.
	 */
	private static void writeRequest(CertificateRequestKeyItem item, CommandParameters params) throws KeyManagerException {
		// Without -File no PEM file is written, and the request is still kept.
		if (!params.isParameterPresent(Parameter.File)) {
			return;
		}
		String fileName = params.getFile();
		// The request's encoded bytes are parsed into a PKCS#10 object for the PEM writer;
		// try-with-resources closes the file even when writing fails.
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(fileName, Charset.forName("US-ASCII")))) {
			writer.writeObject(new PKCS10CertificationRequest(item.getRequest().getEncoded()));
		} catch (IOException e) {
			// Failures to open and to write the file both end up here, with the file name added to
			// the exception.
			throw new KeyManagerException(ExceptionReason.OUTPUT_STREAM_WRITE_ERROR, e, fileName);
		}
	}

	private void requestDelete(DatabaseDescriptor descriptor, CommandParameters params) throws KeyManagerException, CancelledException {
		String label = required(params, Parameter.Label);
		// On a token the delete goes through the request bag; a CMS request file has to be saved
		// afterwards.
		if (descriptor instanceof PKCS11ImplDatabaseDescriptor) {
			open(descriptor).m_requests.delete(label);
		} else {
			CMSCertificateRequestFile requests = openRequests(descriptor);
			requests.delete(label);
			requests.save();
		}
		m_out.println(MessageFormat.format(Messages.getString("Message.Deleted"), label));
	}

	/**
	 * Lists the request labels, then waits up to -Timeout seconds (default 60) for the file to
	 * change on disk; on a change it reloads the file and lists the labels again.
	 */
	private void requestWatch(DatabaseDescriptor descriptor, CommandParameters params) throws KeyManagerException, CancelledException {
		// The timeout is in seconds and defaults to 60.
		int timeout = params.isParameterPresent(Parameter.Timeout) ? params.getTimeout() : 60;
		CMSCertificateRequestFile requests = openRequests(descriptor);
		m_out.println(requests.getAliases());
		// The product is computed as a long: with timeout 3,000,000 the int product 3,000,000,000
		// would overflow, while the long product stays correct.
		long end = System.currentTimeMillis() + timeout * 1000L;
		while (System.currentTimeMillis() < end) {
			// The file is polled every 200 ms; the first change found is reloaded, listed and ends
			// the command, so at most one reload happens.
			if (requests.needsRefresh()) {
				requests.refresh();
				m_out.println(MessageFormat.format(Messages.getString("Message.Reloaded"), requestFile(descriptor).getPath()));
				m_out.println(requests.getAliases());
				return;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// On an interrupt the flag is restored and the method returns without the
				// Unchanged message.
				Thread.currentThread().interrupt();
				return;
			}
		}
		// Reached only when the deadline has passed without a change.
		m_out.println(MessageFormat.format(Messages.getString("Message.Unchanged"), requestFile(descriptor).getPath(), timeout));
	}

	/**
	 * Returns the parameter's value as a string; when the parameter is absent the error reads like
	 * "-Label <missing>".
	 */
	private static String required(CommandParameters params, Parameter p) throws KeyManagerException {
		if (!params.isParameterPresent(p)) {
			throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, "-" + p.name() + " <missing>");
		}
		return params.getParameterMap().get(p).toString();
	}

	/**
	 * Shows details as text lines.
	 */
	static final class ConsoleDisplayer implements Displayer {
		/**
		 * Every kind of output, including status messages, goes to this one stream.
		 */
		private final PrintStream m_out;

		ConsoleDisplayer(PrintStream out) {
			m_out = out;
		}

		public void displayDetails(Displayable details) {
			// Details are written as the entry's long string form in a single println.
			m_out.println(details.toLongString());
		}

		public void showMessage(String message) {
			m_out.println(message);
		}

		public void showMessage(String message, String brief) {
			// The brief form is ignored; the full message is printed.
			m_out.println(message);
		}

		public void showStatusMessage(String message) {
			m_out.println(message);
		}
	}

	/**
	 * Answers password prompts from a text stream, one line per password (the console without
	 * echo when the stream is the console). End of input cancels.
	 */
	static final class ConsolePasswordHandler implements CallbackHandler {
		private final BufferedReader m_in;
		private final boolean m_console;
		private final PrintStream m_prompt;

		ConsolePasswordHandler(InputStream in, PrintStream prompt) {
			m_in = new BufferedReader(new InputStreamReader(in));
			// Echo is turned off only when the stream is the process's standard input and a
			// console exists; any other stream, such as piped input, is read one line per password
			// with the prompt printed to m_prompt.
			m_console = in == System.in && System.console() != null;
			m_prompt = prompt;
		}

		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			for (Callback callback : callbacks) {
				// Any other callback type fails the whole call; askNewPassword turns that failure
				// into UNSUPPORTED_CALLBACK.
				if (!(callback instanceof KeymanPasswordCallback)) {
					throw new UnsupportedCallbackException(callback);
				}
				KeymanPasswordCallback pc = (KeymanPasswordCallback) callback;
				// The prompt key depends on whether a new password is wanted, and the descriptor
				// type and file name fill in the message.
				String prompt = MessageFormat.format(Messages.getString(pc.isCreate() ? "Prompt.NewPassword" : "Prompt.Password"),
					pc.getDescriptorType(), pc.getFileName());
				String password;
				if (m_console) {
					char[] chars = System.console().readPassword("%s", prompt);
					// readPassword returns null at the end of input, and that null becomes a
					// cancel below.
					password = chars == null ? null : new String(chars);
				} else {
					m_prompt.print(prompt);
					m_prompt.flush();
					password = m_in.readLine();
				}
				// A null password map is the signal for a cancel that callers check for.
				if (password == null) {
					pc.setPasswordMap(null);
				} else {
					ParameterMap map = new ParameterMap();
					map.put(Parameter.Password, password);
					pc.setPasswordMap(map);
				}
			}
		}
	}
}
