package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceIterator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>FileHeaderHashGeneratorFactory defines a factory class to get new instances of the FileHeaderHashGenerator interface.</p>
 *
 */
final class FileHeaderHashGeneratorFactory {


	/**
	 * <p>Constructs a new instance of FileHeaderHashGeneratorFactory.</p>
	 *
	 * @throws UnsupportedOperationException
	 *		is always thrown in order to protect the factory.
	 */
	private FileHeaderHashGeneratorFactory()
		throws UnsupportedOperationException {
		// Unsupported operation.
		throw new UnsupportedOperationException();
	}


	/**
	 * <p>Create a new file header hash generator.</p>
	 *
	 * @return	a new file header hash generator.
	 */
	public static FileHeaderHashGenerator newFileHeaderHashGenerator() {
		// Return the file header hash generator implementation.
		return new FileHeaderHashGeneratorImpl();
	}


	/**
	 * <p>FileHeaderHashGeneratorImpl defines an implementation of FileHeaderHashGenerator.</p>
	 *
	 */
	private static final class FileHeaderHashGeneratorImpl implements FileHeaderHashGenerator {
		/**
		 * <p>Constructs a new instance of FileHeaderHashGeneratorImpl.</p>
		 */
		FileHeaderHashGeneratorImpl() {
		}


		public ByteSequence generateHash(FileHeader header, ByteSequence password)
			throws NullPointerException, NoSuchAlgorithmException {
			// Check the parameters.
			if (header == null || password == null) {
				throw new NullPointerException();
			}

			// Generate a digest.
			MessageDigest md = MessageDigest.getInstance("MD5");

			// Digest the file header.
			ByteSequenceIterator iterator = header.getMagicNumber().getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}
			iterator = header.getMajorVersionNumber().getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}
			iterator = header.getMinorVersionNumber().getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}
			iterator = header.getPasswordExpirationTime().getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}
			iterator = header.getFileType().getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}
			iterator = header.getFixedRecordLength().getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}
			iterator = header.getRecordsAllocated().getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}
			iterator = header.getFileLabel().getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}

			// Digest the password.
			iterator = password.getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}

			// Complete the digest.
			byte[] digest = md.digest();

			// Return the digest as a byte sequence.
			return ByteSequenceFactory.newByteSequence(digest);
        }
   }

}
