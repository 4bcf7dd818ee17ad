package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.security.pkcs10.CertificationRequest;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * <p>Hashes the data of a request that a record keeps beside it.</p>
 */
interface RequestRecordDataHashGenerator {

	/**
	 * @return the hash of the request's SubjectPublicKeyInfo.
	 * @throws InvalidKeyException if the request's public key cannot be read.
	 */
	public ByteSequence generateSubjectPublicKeyInfoHash(CertificationRequest request) throws InvalidKeyException, NoSuchAlgorithmException;
}
