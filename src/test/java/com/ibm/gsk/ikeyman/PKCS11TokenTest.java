/*
 * makeToken runs once for the class. It finds a SoftHSM library, writes the SoftHSM configuration
 * and a SunPKCS11 provider configuration into the shared temporary directory, initializes one
 * token and fills it. exec runs each external tool with that configuration in its environment and
 * fails the setup on a non-zero exit, while km runs Main and returns the exit status for the test
 * to judge. The token outlives each test, so the tests rely on the setup's entries, and a test
 * that adds an entry deletes it again.
 */
package com.ibm.gsk.ikeyman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start class on a SoftHSM token, run as a user runs it: a SoftHSM token is made in a
 * temporary directory (softhsm2-util), filled with keytool (a key with its certificate, a secret
 * key) and p11tool (trusted certificates, which only the token's security officer may write), and
 * each command runs in its own JVM, because SoftHSM reads SOFTHSM2_CONF from the environment.
 * Skipped when softhsm2-util, its library or p11tool is absent.
 */
class PKCS11TokenTest {

	/**
	 * Candidate library locations; the first one that is an existing file is used.
	 */
	private static final String[] LIBRARIES = { "/usr/lib/softhsm/libsofthsm2.so", "/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so",
		"/usr/lib64/pkcs11/libsofthsm2.so" };
	private static final String LABEL = "km-test";
	private static final String PIN = "1234";

	@TempDir
	static File s_dir;

	private static String s_library;
	private static File s_conf;

	private String out;
	private String err;

	@BeforeAll
	static void makeToken() throws Exception {
		for (String library : LIBRARIES) {
			if (new File(library).isFile()) {
				s_library = library;
				break;
			}
		}
		// assumeTrue skips the whole class instead of failing it when the tools are absent.
		assumeTrue(s_library != null, "no SoftHSM library");
		assumeTrue(onPath("softhsm2-util") && onPath("p11tool"), "softhsm2-util or p11tool missing");
		File tokens = new File(s_dir, "tokens");
		assertTrue(tokens.mkdir());
		s_conf = new File(s_dir, "softhsm2.conf");
		// Points SoftHSM at the tokens directory with a file-based object store and error-only
		// logging.
		Files.write(s_conf.toPath(), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes(StandardCharsets.UTF_8));
		// The SunPKCS11 configuration that keytool is given by its relative name p11.cfg; this
		// resolves because exec runs in s_dir. slotListIndex 0 selects the first slot.
		Files.write(new File(s_dir, "p11.cfg").toPath(), ("name = test\nlibrary = " + s_library + "\nslotListIndex = 0\n").getBytes(StandardCharsets.UTF_8));
		// --free initializes the first free slot as the token with this label, setting both
		// security-officer and user PINs.
		exec("softhsm2-util", "--init-token", "--free", "--label", LABEL, "--so-pin", "5678", "--pin", PIN);
		keytool("-genkeypair", "-alias", "web-server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=web.example.com", "-validity", "30");
		keytool("-genseckey", "-alias", "session-key", "-keyalg", "AES", "-keysize", "128");
		// Writes web.pem into s_dir, where trusted() reads it by relative name.
		keytool("-exportcert", "-rfc", "-alias", "web-server", "-file", "web.pem");
		// A signer certificate, and the companion certificate of web-server.
		trusted("example-root", "web.pem");
		trusted("web-servercert1", "web.pem");
	}

	private static boolean onPath(String tool) {
		// Looks for an executable file of that name in each PATH directory, split by the platform
		// separator.
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, tool).canExecute()) {
				return true;
			}
		}
		return false;
	}

	private static String keytool(String... args) throws Exception {
		// Keystore NONE with type PKCS11 makes keytool work directly on the token through
		// SunPKCS11; the store password is the user PIN.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
			"-keystore", "NONE", "-storetype", "PKCS11", "-addprovider", "SunPKCS11", "-providerArg", "p11.cfg", "-storepass", PIN));
		command.addAll(Arrays.asList(args));
		return exec(command.toArray(new String[0]));
	}

	private static void trusted(String label, String pem) throws Exception {
		// Trusted objects need the security officer's login; p11tool takes that PIN from
		// GNUTLS_SO_PIN, which exec sets.
		exec("p11tool", "--provider", s_library, "--so-login", "--write", "--trusted", "--label", label, "--load-certificate", pem, "pkcs11:token=" + LABEL);
	}

	private static String exec(String... command) throws Exception {
		// Merging stderr into stdout lets one read drain both, so the child cannot block on a full
		// pipe. The output is also shown in the failure message.
		ProcessBuilder pb = new ProcessBuilder(command).directory(s_dir).redirectErrorStream(true);
		pb.environment().put("SOFTHSM2_CONF", s_conf.getPath());
		pb.environment().put("GNUTLS_SO_PIN", "5678");
		Process p = pb.start();
		// Reads all output before waitFor, since waiting first could stall on a full pipe.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), String.join(" ", command) + "\n" + output);
		return output;
	}

	/** Runs Main in a JVM of its own on the token, picked by its label unless args say otherwise. */
	private int km(String command, String... args) throws IOException, InterruptedException {
		// Uses the test class path that Maven's surefire provides when it is set, otherwise
		// java.class.path. Every run passes the library as -Crypto and the user PIN as -Password.
		List<String> line = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Main.class.getName(), command, "-Crypto", s_library,
			"-Password", PIN));
		// Adds -TokenLabel only when the test selects by -RelativeSlotNumber instead. Test args
		// follow the defaults, and wrongPinAndUnknownTokenAreReported relies on its later
		// -Password and -TokenLabel taking effect.
		if (!Arrays.asList(args).contains("-RelativeSlotNumber")) {
			line.addAll(Arrays.asList("-TokenLabel", LABEL));
		}
		line.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(line).directory(s_dir);
		pb.environment().put("SOFTHSM2_CONF", s_conf.getPath());
		File errFile = new File(s_dir, "err.txt");
		// Stderr goes to a file and stdout to the pipe, so only one stream has to be drained while
		// the child runs. The file is read after waitFor, once the child has exited.
		pb.redirectError(errFile);
		Process p = pb.start();
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		int rc = p.waitFor();
		err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
		return rc;
	}

	@Test
	void listsCertificatesKeysAndSecretKeysWithoutCompanions() throws Exception {
		assertEquals(0, km("List"), err);
		// Token entries carry the token label in their type column.
		assertTrue(out.contains("web-server\tpersonal certificate (Cryptographic token km-test)\tCN=web.example.com\n"), out);
		assertTrue(out.contains("example-root\tcertificate (Cryptographic token km-test)\tCN=web.example.com\n"), out);
		assertTrue(out.contains("session-key\tsecret key (Cryptographic token km-test)\tAES\n"), out);
		// The companion certificate made in setup is not listed as an entry of its own.
		assertFalse(out.contains("web-servercert1"), out);
	}

	@Test
	void requestIsKeptOnTheTokenAndReadBack() throws Exception {
		// A label is taken literally, also where companion certificates are matched.
		assertEquals(0, km("RequestAdd", "-Label", "req(1", "-Dn", "CN=one.example.com,O=Example", "-Size", "2048"), err);
		// This RequestAdd fails because the -File directory does not exist, and RequestList below
		// shows it left no request.
		assertEquals(1, km("RequestAdd", "-Label", "req-two", "-Dn", "CN=two", "-File", new File(s_dir, "no/two.arm").getPath()));
		assertEquals(0, km("RequestList"), err);
		assertEquals("req(1\tCN=one.example.com,O=Example\tRSA 2048\tsignature ok", out.trim());
		assertEquals(0, km("List"), err);
		assertTrue(out.contains("req(1\tcertificate request (Cryptographic token km-test)\tCN=one.example.com,O=Example\n"), out);
		// A request is not a personal certificate, though the token keeps it as a key entry.
		assertEquals(0, km("List", "-RelativeSlotNumber", "0", "-ListFilter", "Personal"), err);
		assertFalse(out.contains("req(1"), out);
		assertEquals(0, km("RequestDelete", "-Label", "req(1"), err);
		assertEquals(0, km("List"), err);
		assertFalse(out.contains("req(1"), out);
	}

	@Test
	void deleteRemovesTheEntryFromTheToken() throws Exception {
		keytool("-genseckey", "-alias", "old-key", "-keyalg", "AES", "-keysize", "128");
		assertEquals(0, km("Delete", "-Label", "old-key"), err);
		// Checks through keytool, independently of Main, that the entry is gone from the token.
		assertFalse(keytool("-list").contains("old-key"));
		// Deleting the same label again fails with status 1.
		assertEquals(1, km("Delete", "-Label", "old-key"));
		assertTrue(err.contains("NO_ENTRY_FOR_LABEL"), err);
	}

	@Test
	void wrongPinAndUnknownTokenAreReported() throws Exception {
		assertEquals(1, km("List", "-Password", "9999"));
		assertTrue(err.contains("INCORRECT_PASSWORD"), err);
		assertEquals(1, km("List", "-TokenLabel", "no-such-token"));
		// A token label that matches no token is reported as a key store load failure, not as a
		// wrong password.
		assertTrue(err.contains("KEY_STORE_LOAD_ERROR"), err);
	}
}
