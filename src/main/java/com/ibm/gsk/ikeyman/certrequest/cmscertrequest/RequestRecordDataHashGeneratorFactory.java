package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;
import com.ibm.security.pkcs10.CertificationRequest;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>RequestRecordDataHashGeneratorFactory defines a factory pattern for
 * RequestRecordDataHashGenerator implementations. The public key hash is SHA-1 over the DER of
 * the SubjectPublicKeyInfo (20 bytes), so a returned certificate can be matched to its request.</p>
 */
final class RequestRecordDataHashGeneratorFactory {

	static final String HASH_ALG = "SHA-1";

	static final int HASH_LENGTH = 20;

	private RequestRecordDataHashGeneratorFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public static RequestRecordDataHashGenerator newRequestRecordDataHashGenerator() {
		return new RequestRecordDataHashGenerator() {
			public ByteSequence generateSubjectPublicKeyInfoHash(CertificationRequest request) throws InvalidKeyException, NoSuchAlgorithmException {
				if (request == null) {
					throw new NullPointerException();
				}
				// The X.509 encoding of a public key is its SubjectPublicKeyInfo.
				byte[] spki = request.getPublicKey().getEncoded();
				return ByteSequenceFactory.newByteSequence(MessageDigest.getInstance(HASH_ALG).digest(spki));
			}
		};
	}
}
