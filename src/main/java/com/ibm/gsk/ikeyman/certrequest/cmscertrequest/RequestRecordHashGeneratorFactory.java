package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>RequestRecordHashGeneratorFactory defines a factory class to get new instances of the RequestRecordHashGenerator interface.</p>
 *
 */
final class RequestRecordHashGeneratorFactory {


	/**
	 * <p>Constructs a new instance of RequestRecordHashGeneratorFactory.</p>
	 *
	 * @throws UnsupportedOperationException
	 *		is always thrown in order to protect the factory.
	 */
	private RequestRecordHashGeneratorFactory()
		throws UnsupportedOperationException {
		// Unsupported operation.
		throw new UnsupportedOperationException();
	}


	/**
	 * <p>Create a new request record hash generator.</p>
	 *
	 * @return	a new request record hash generator.
	 */
	public static RequestRecordHashGenerator newRequestRecordHashGenerator() {
		// Return the request record hash generator implementation.
		return new RequestRecordHashGeneratorImpl();
	}


	/**
	 * <p>RequestRecordHashGeneratorImpl defines an implementation of RequestRecordHashGenerator.</p>
	 *
	 */
	private static final class RequestRecordHashGeneratorImpl implements RequestRecordHashGenerator {
		/**
		 * <p>This is the message digest algorithm.</p>
		 */
		private static final String HASH_ALG = "MD5";


		/**
		 * <p>Constructs a new instance of RequestRecordHashGeneratorImpl.</p>
		 */
		RequestRecordHashGeneratorImpl() {
		}

		public ByteSequence generateHash(RequestRecord record, ByteSequence password)
			throws NullPointerException, NoSuchAlgorithmException, IOException {
			// Check the parameters.
			if (record == null || password == null) {
				throw new NullPointerException();
			}

			// Generate a digest.
			MessageDigest md = MessageDigest.getInstance(HASH_ALG);

			// Append the password to the record data and read the result.
			ByteSequence recordpwd = record.append(password);
			byte[] recordpwdBytes = new byte[recordpwd.length()];
			recordpwd.getInputStream().read(recordpwdBytes);

			// Digest the record data.
			byte[] digest = md.digest(recordpwdBytes);

			// Return the digest as a byte sequence.
			return ByteSequenceFactory.newByteSequence(digest);
        }
   }

}
