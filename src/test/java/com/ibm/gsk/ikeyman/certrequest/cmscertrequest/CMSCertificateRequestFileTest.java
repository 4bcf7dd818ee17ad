/*
 * Exercises the request database that CMSCertificateRequestFile keeps beside a key database:
 * key.rdb next to key.kdb in the temporary directory. fileWithTwo creates the file with password
 * pw1, adds two freshly generated 1024-bit requests and saves. Tests then read a second instance
 * loaded from disk or inspect the saved bytes directly. The byte-level tests assert a fixed
 * layout: an 80-byte header with an MD5 at offsets 48 to 63 over the first 48 bytes and the
 * password, then 5000 bytes per request.
 */
package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.EntryFactory;
import com.ibm.gsk.ikeyman.util.FileName;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CMSCertificateRequestFileTest {

	@TempDir
	File dir;

	/**
	 * key.kdb itself is never written here; its name only locates key.rdb beside it.
	 */
	private FileName kdb() {
		return new FileName(new File(dir, "key.kdb").getPath());
	}

	private File rdb() {
		return new File(dir, "key.rdb");
	}

	/**
	 * The DN is derived from the label, e.g. "first" gives CN=first,O=Test.
	 */
	private static CertificateRequestKeyItem request(String label) throws KeyManagerException {
		return EntryFactory.newCertificateRequestItem(label, "CN=" + label + ",O=Test", 1024);
	}

	private CMSCertificateRequestFile fileWithTwo(CertificateRequestKeyItem a, CertificateRequestKeyItem b) throws KeyManagerException {
		CMSCertificateRequestFile file = CMSCertificateRequestFile.createRequestFile(kdb(), "pw1");
		file.add(a);
		file.add(b);
		// Only after save are the additions on disk for loadRequestFile to read.
		file.save();
		return file;
	}

	@Test
	void addedRequestsReadBackAfterReopenWithDecryptedKeys() throws Exception {
		CertificateRequestKeyItem a = request("first"), b = request("second");
		fileWithTwo(a, b);

		CMSCertificateRequestFile reopened = CMSCertificateRequestFile.loadRequestFile(kdb(), "pw1");
		// Aliases come back in the order the requests were added.
		assertEquals(Arrays.asList("first", "second"), reopened.getAliases());
		CertificateRequestKeyItem read = reopened.getItem("second");
		// Matching private key encodings show the stored keys were decrypted with pw1.
		assertArrayEquals(b.getPrivateKey().getEncoded(), read.getPrivateKey().getEncoded());
		assertArrayEquals(b.getRequest().getEncoded(), read.getRequest().getEncoded());
		// 80 + 2 × 5000 = 10080 bytes: the header plus one fixed-size record per request.
		assertEquals(80 + 2 * 5000, rdb().length());
	}

	@Test
	void deleteKeepsTheOtherRequest() throws Exception {
		CertificateRequestKeyItem a = request("first"), b = request("second");
		CMSCertificateRequestFile file = fileWithTwo(a, b);
		file.delete("first");
		file.save();

		CMSCertificateRequestFile reopened = CMSCertificateRequestFile.loadRequestFile(kdb(), "pw1");
		assertEquals(List.of("second"), reopened.getAliases());
		assertArrayEquals(b.getPrivateKey().getEncoded(), reopened.getItem("second").getPrivateKey().getEncoded());
		// 80 + 5000 = 5080: the deleted record's space is gone from the file, not merely marked.
		assertEquals(80 + 5000, rdb().length());
	}

	@Test
	void changeOnDiskIsNoticedAndReloaded() throws Exception {
		fileWithTwo(request("first"), request("second"));
		CMSCertificateRequestFile watcher = CMSCertificateRequestFile.loadRequestFile(kdb(), "pw1");
		// A freshly loaded instance is in step with the file.
		assertFalse(watcher.needsRefresh());

		CMSCertificateRequestFile other = CMSCertificateRequestFile.loadRequestFile(kdb(), "pw1");
		other.delete("second");
		other.save();

		// The save by another instance is detected from the file on disk; refresh reloads it, and
		// the instance is then in step again.
		assertTrue(watcher.needsRefresh());
		watcher.refresh();
		assertEquals(List.of("first"), watcher.getAliases());
		assertFalse(watcher.needsRefresh());
	}

	@Test
	void headerHashIsMd5OfFirst48BytesAndPassword() throws Exception {
		fileWithTwo(request("first"), request("second"));
		byte[] bytes = Files.readAllBytes(rdb().toPath());
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(bytes, 0, 48);
		md5.update("pw1".getBytes("UTF-8"));
		// The 16 bytes at offsets 48 to 63 are exactly the length of an MD5 digest.
		assertArrayEquals(md5.digest(), Arrays.copyOfRange(bytes, 48, 64));
	}

	@Test
	void unknownLabelIsNoRequestForLabel() throws Exception {
		CMSCertificateRequestFile file = fileWithTwo(request("first"), request("second"));
		assertEquals(ExceptionReason.NO_REQUEST_FOR_LABEL, assertThrows(KeyManagerException.class, () -> file.getItem("third")).getReason());
		// Both lookup and delete report a missing label with the same reason.
		assertEquals(ExceptionReason.NO_REQUEST_FOR_LABEL, assertThrows(KeyManagerException.class, () -> file.delete("third")).getReason());
	}

	@Test
	void badMagicNumberIsInvalidRequestFile() throws Exception {
		fileWithTwo(request("first"), request("second"));
		try (RandomAccessFile raf = new RandomAccessFile(rdb(), "rw")) {
			// Zeroes the first two bytes of the file, where the magic number is read.
			raf.write(new byte[] { 0, 0 });
		}
		KeyManagerException e = assertThrows(KeyManagerException.class, () -> CMSCertificateRequestFile.loadRequestFile(kdb(), "pw1"));
		assertEquals(ExceptionReason.INVALID_REQUEST_FILE, e.getReason());
	}

	@Test
	void badRecordFlagIsInvalidRequestFile() throws Exception {
		fileWithTwo(request("first"), request("second"));
		try (RandomAccessFile raf = new RandomAccessFile(rdb(), "rw")) {
			// Offset 80 is the first byte of the first record, right after the header; the value 7
			// is not an accepted flag.
			raf.seek(80);
			raf.write(7);
		}
		KeyManagerException e = assertThrows(KeyManagerException.class, () -> CMSCertificateRequestFile.loadRequestFile(kdb(), "pw1"));
		assertEquals(ExceptionReason.INVALID_REQUEST_FILE, e.getReason());
	}

	@Test
	void truncatedFileIsIoError() throws Exception {
		fileWithTwo(request("first"), request("second"));
		try (RandomAccessFile raf = new RandomAccessFile(rdb(), "rw")) {
			// Cutting the file to 200 bytes leaves the first 5000-byte record incomplete; this
			// short read is reported as IO_ERROR, not INVALID_REQUEST_FILE.
			raf.setLength(200);
		}
		KeyManagerException e = assertThrows(KeyManagerException.class, () -> CMSCertificateRequestFile.loadRequestFile(kdb(), "pw1"));
		assertEquals(ExceptionReason.IO_ERROR, e.getReason());
	}
}
