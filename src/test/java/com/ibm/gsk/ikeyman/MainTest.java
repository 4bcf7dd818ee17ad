/*
 * Drives the command-line entry point Main.run end to end, with in-memory standard input, output
 * and error, and checks exit codes and printed lines. Each test writes a fresh PKCS#12 database
 * into the JUnit temporary directory with database(), then runs several commands against that one
 * file, so each command sees what the earlier ones saved. The run helper keeps the captured text
 * in the out and err fields, and every call replaces them, so assertions must read them before the
 * next run. The GUI details test also calls database().
 */
package com.ibm.gsk.ikeyman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.gsk.ikeyman.util.Settings;

/**
 * The commands of the start class, run as a user runs them.
 */
public class MainTest {

	@TempDir
	File dir;

	/**
	 * Standard output and error of the most recent run call; each call overwrites both.
	 */
	private String out;
	private String err;

	/**
	 * The stdin text is the command's input, so password prompts can be answered from it. The
	 * print streams autoflush, and the returned status is 0 on success and 1 for every failure
	 * these tests check.
	 */
	private int run(String stdin, String... args) {
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		int rc = Main.run(args, new ByteArrayInputStream(stdin.getBytes()), new PrintStream(o, true), new PrintStream(e, true));
		out = o.toString();
		err = e.toString();
		return rc;
	}

	/** A PKCS#12 file (any extension) with key "zeta" and "alpha", a signer "root" and, if asked, a secret key "session". */
	public static String database(File dir, String name, String password, boolean secretKey) throws Exception {
		// Loading with a null stream and password creates an empty keystore, which must happen
		// before any entry can be set.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		X509Certificate zeta = null;
		// Entries are added zeta first, then alpha, so the List test that expects alpha on the
		// first line is not just seeing insertion order.
		for (String label : new String[] { "zeta", "alpha" }) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			KeyPair pair = g.generateKeyPair();
			X500Principal subject = new X500Principal("CN=" + label);
			// Each certificate is self-signed: subject and issuer are both CN=label, the serial is
			// 1, and it is valid for one day (86400000 ms).
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
			ks.setKeyEntry(label, pair.getPrivate(), password.toCharArray(), new Certificate[] { cert });
			// Keeps the first certificate made, which is zeta's; later iterations leave it
			// unchanged.
			zeta = zeta == null ? cert : zeta;
		}
		// The signer entry reuses zeta's certificate, which is why List prints root with subject
		// CN=zeta.
		ks.setCertificateEntry("root", zeta);
		// The AES secret key is protected with the same password as the key entries.
		if (secretKey) {
			ks.setEntry("session", new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("AES").generateKey()),
				new KeyStore.PasswordProtection(password.toCharArray()));
		}
		// The same PKCS#12 bytes are written whatever the name. Tests use key.kdb where they want
		// CMS handling, which prints the signer as "signer certificate" rather than "certificate".
		File file = new File(dir, name);
		try (OutputStream os = new FileOutputStream(file)) {
			ks.store(os, password.toCharArray());
		}
		return file.getPath();
	}

	@Test
	void listsPkcs12EntriesThroughTheBags() throws Exception {
		String db = database(dir, "key.p12", "pw", true);
		assertEquals(0, run("", "List", "-DatabaseName", db, "-Password", "pw"), err);
		String[] lines = out.split("\n");
		// Four lines: two personal certificates, the signer and the secret key.
		assertEquals(4, lines.length, out);
		assertTrue(lines[0].startsWith("alpha\tpersonal certificate\tCN=alpha"), out);
		assertTrue(lines[1].startsWith("zeta\tpersonal certificate"), out);
		assertTrue(lines[2].startsWith("root\tcertificate\tCN=zeta"), out);
		assertTrue(lines[3].startsWith("session\tsecret key\tAES"), out);
	}

	@Test
	void listsCmsEntriesThroughTheBagsWithPromptedPassword() throws Exception {
		String db = database(dir, "key.kdb", "pw", false);
		// No -Password is given, so the command prompts on stderr and reads the password from
		// stdin. Command and option names are matched regardless of case, and the CA filter leaves
		// only the signer.
		assertEquals(0, run("pw\n", "list", "-databasename", db, "-ListFilter", "CA"), err);
		assertTrue(err.contains("Password for the source database"), err);
		assertEquals("root\tsigner certificate\tCN=zeta\t[trusted]", out.trim());
	}

	@Test
	void changedPkcs12PasswordOpensWithNewPasswordOnly() throws Exception {
		String db = database(dir, "key.p12", "old", true);
		assertEquals(0, run("", "ChangeDBPassword", "-DatabaseName", db, "-Password", "old", "-NewPassword", "new"), err);
		assertEquals(0, run("", "List", "-DatabaseName", db, "-Password", "new"), err);
		assertEquals(4, out.split("\n").length, out);
		// The old password now fails with status 1, and the reason name appears on stderr.
		assertEquals(1, run("", "List", "-DatabaseName", db, "-Password", "old"));
		assertTrue(err.contains("INCORRECT_PASSWORD"), err);
	}

	@Test
	void unknownLabelIsNoEntryForLabel() throws Exception {
		String db = database(dir, "key.p12", "pw", false);
		assertEquals(0, run("", "Details", "-DatabaseName", db, "-Password", "pw", "-Label", "zeta"), err);
		assertTrue(out.contains("Subject: CN=zeta"), out);
		// An unknown label fails with status 1 rather than printing empty details.
		assertEquals(1, run("", "Details", "-DatabaseName", db, "-Password", "pw", "-Label", "nobody"));
		assertTrue(err.contains("NO_ENTRY_FOR_LABEL"), err);
	}

	@Test
	void requestDatabaseBesideCmsDatabaseFollowsItsPasswordChange() throws Exception {
		String db = database(dir, "key.kdb", "pw", false);
		// RequestCreate makes a request database, key.rdb, beside key.kdb, and the later Request
		// commands work on it.
		assertEquals(0, run("", "RequestCreate", "-DatabaseName", db, "-Password", "pw"), err);
		assertEquals(0, run("", "RequestAdd", "-DatabaseName", db, "-Password", "pw", "-Label", "one", "-Dn", "CN=one"), err);
		assertEquals(0, run("", "RequestAdd", "-DatabaseName", db, "-Password", "pw", "-Label", "two", "-Dn", "CN=two", "-Size", "1024"), err);
		assertEquals(0, run("", "RequestDelete", "-DatabaseName", db, "-Password", "pw", "-Label", "two"), err);
		// Changing the key database password also changes the request database's password;
		// RequestList with pw2 proves it.
		assertEquals(0, run("", "ChangeDBPassword", "-DatabaseName", db, "-Password", "pw", "-NewPassword", "pw2"), err);

		assertEquals(0, run("", "RequestList", "-DatabaseName", db, "-Password", "pw2"), err);
		// Without -Size the key size comes from the settings file (DEFAULT_CERTIFICATE_KEYSIZE=2048).
		assertEquals("one\tCN=one\tRSA 2048\tsignature ok", out.trim());
		assertEquals(0, run("", "List", "-DatabaseName", db, "-Password", "pw2", "-ListFilter", "Personal"), err);
		// Only alpha and zeta are listed; request "one" does not count as a personal certificate.
		assertEquals(2, out.split("\n").length, out);
		// The key database is opened first.
		assertEquals(1, run("", "RequestList", "-DatabaseName", db, "-Password", "pw"));
		assertTrue(err.contains("INCORRECT_PASSWORD"), err);
	}

	@Test
	void requestKeySizeWithoutAKeySizeSettingIs2048() throws Exception {
		String db = database(dir, "key.kdb", "pw", false);
		assertEquals(0, run("", "RequestCreate", "-DatabaseName", db, "-Password", "pw"), err);
		// a settings bundle without DEFAULT_CERTIFICATE_KEYSIZE
		Settings.setBundle("com.ibm.gsk.ikeyman.messages.messages");
		// reset drops the setting values already read, so the swapped bundle is consulted. The
		// finally block restores the bundle named by the keyman.settings system property and
		// resets again, so later tests see the normal settings.
		KeymanSettings.Setting.reset();
		try {
			assertEquals(0, run("", "RequestAdd", "-DatabaseName", db, "-Password", "pw", "-Label", "one", "-Dn", "CN=one"), err);
		} finally {
			Settings.setBundle(System.getProperty("keyman.settings"));
			KeymanSettings.Setting.reset();
		}
		assertEquals(0, run("", "RequestList", "-DatabaseName", db, "-Password", "pw"), err);
		// Without the setting, the key size still comes out as 2048.
		assertEquals("one\tCN=one\tRSA 2048\tsignature ok", out.trim());
	}

	@Test
	void badRequestCommandsLeaveNoRequestDatabaseOrRequest() throws Exception {
		String db = database(dir, "key.kdb", "pw", false);
		// A wrong password fails before any request database is made, as the check on key.rdb
		// confirms.
		assertEquals(1, run("", "RequestCreate", "-DatabaseName", db, "-Password", "typo"));
		assertTrue(err.contains("INCORRECT_PASSWORD"), err);
		assertFalse(new File(dir, "key.rdb").exists());
		assertEquals(0, run("", "RequestCreate", "-DatabaseName", db, "-Password", "pw"), err);
		// A non-numeric -Size is rejected, and the message names both the option and its value.
		assertEquals(1, run("", "RequestAdd", "-DatabaseName", db, "-Password", "pw", "-Label", "one", "-Dn", "CN=one", "-Size", "x"));
		assertTrue(err.contains("INVALID_PARAMETER: Invalid parameter: -Size x"), err);
		// -File points into a directory that does not exist, so writing the request fails.
		assertEquals(1, run("", "RequestAdd", "-DatabaseName", db, "-Password", "pw", "-Label", "one", "-Dn", "CN=one", "-Size", "1024",
			"-File", new File(dir, "no/one.arm").getPath()));
		assertTrue(err.contains("OUTPUT_STREAM_WRITE_ERROR"), err);
		assertEquals(0, run("", "RequestList", "-DatabaseName", db, "-Password", "pw"), err);
		// Neither failed RequestAdd left a request behind.
		assertEquals("No entries", out.trim());
	}

	@Test
	void requestWatchReloadsARequestAnotherWriterAdds() throws Exception {
		String db = database(dir, "key.kdb", "pw", false);
		assertEquals(0, run("", "RequestCreate", "-DatabaseName", db, "-Password", "pw"), err);
		ByteArrayOutputStream watched = new ByteArrayOutputStream();
		// RequestWatch runs on its own thread with a 30-second timeout, and its standard output is
		// captured in watched.
		Thread watch = new Thread(() -> Main.run(new String[] { "RequestWatch", "-DatabaseName", db, "-Password", "pw", "-Timeout", "30" },
			new ByteArrayInputStream(new byte[0]), new PrintStream(watched, true), System.err));
		watch.start();
		// Polls for up to 200 × 50 ms = 10 s until the watcher has printed the empty list "[]", so
		// the add below happens after the watcher's first read.
		for (int i = 0; i < 200 && !watched.toString().contains("[]"); i++) {
			Thread.sleep(50);
		}
		assertEquals(0, run("", "RequestAdd", "-DatabaseName", db, "-Password", "pw", "-Label", "one", "-Dn", "CN=one", "-Size", "1024"), err);
		// Waits at most 30 s for the watcher to end.
		watch.join(30000);
		// Expected output: the empty list, a reload notice naming key.rdb, then the list holding
		// "one".
		assertTrue(watched.toString().matches("\\[\\]\nReloaded .*key.rdb\n\\[one\\]\n"), watched.toString());
	}

	@Test
	void deleteRemovesTheEntryFromTheDatabaseFile() throws Exception {
		String db = database(dir, "key.p12", "pw", false);
		assertEquals(0, run("", "Delete", "-DatabaseName", db, "-Password", "pw", "-Label", "alpha"), err);
		assertEquals(0, run("", "List", "-DatabaseName", db, "-Password", "pw"), err);
		assertFalse(out.contains("alpha"), out);
		// Two lines remain: zeta and the signer root.
		assertEquals(2, out.split("\n").length, out);
	}
}
