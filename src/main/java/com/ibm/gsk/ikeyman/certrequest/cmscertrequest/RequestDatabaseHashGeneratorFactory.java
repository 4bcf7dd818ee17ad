package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.Sequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceIterator;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>RequestDatabaseHashGeneratorFactory defines a factory class to get new instances of the RequestDatabaseHashGenerator interface.</p>
 *
 */
final class RequestDatabaseHashGeneratorFactory {


	/**
	 * <p>Constructs a new instance of RequestDatabaseHashGeneratorFactory.</p>
	 *
	 * @throws UnsupportedOperationException
	 *		is always thrown in order to protect the factory.
	 */
	private RequestDatabaseHashGeneratorFactory()
		throws UnsupportedOperationException {
		// Unsupported operation.
		throw new UnsupportedOperationException();
	}


	/**
	 * <p>Create a new request database hash generator.</p>
	 *
	 * @return	a new request database hash generator.
	 */
	public static RequestDatabaseHashGenerator newRequestDatabaseHashGenerator() {
		// Return the request database hash generator implementation.
		return new RequestDatabaseHashGeneratorImpl();
	}


	/**
	 * <p>RequestDatabaseHashGeneratorImpl defines an implementation of RequestDatabaseHashGenerator.</p>
	 *
	 */
	private static final class RequestDatabaseHashGeneratorImpl implements RequestDatabaseHashGenerator {
		/**
		 * <p>Constructs a new instance of RequestDatabaseHashGeneratorImpl.</p>
		 */
		RequestDatabaseHashGeneratorImpl() {
		}


		public ByteSequence generateHash(RequestDatabase database, ByteSequence password)
			throws NullPointerException, NoSuchAlgorithmException, IOException {
			// Check the parameters.
			if (database == null
				|| password == null) {
				throw new NullPointerException();
			}

			// Get the header.
			FileHeader header = database.getHeader();
			// Get the records.
			Sequence<RequestRecord> records = database.getRecords();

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
            iterator = header.getPasswordHeaderHash().getIterator();
            while (iterator.hasNextByte()) {
                md.update(iterator.getNextByte());
            }

			// Digest the password.
			iterator = password.getIterator();
			while (iterator.hasNextByte()) {
				md.update(iterator.getNextByte());
			}

			// Digest the header.
			ByteSequence digest = ByteSequenceFactory.newByteSequence(md.digest());

			// Xor each of the record hashes with the header hash.
			for (RequestRecord record : records) {
				// Get the record hash generator implementation.
				ByteSequence recordHash = RequestRecordHashGeneratorFactory.newRequestRecordHashGenerator().generateHash(record, password);
				// Xor the record hash with the digest.
				digest = ByteSequenceXorFactory.newByteSequenceXor().xor(digest, recordHash);
			}

			// Return the digest as a byte sequence.
			return digest;
        }
   }

}
