package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcsutil.PKCSException;

import java.io.IOException;
import java.security.PrivateKey;

/**
 * <p>The encoded part of a request record: the PKCS#10 request and its private key, the key
 * encrypted under the store password (layout in RequestRecordEncodingFactory).</p>
 */
interface RequestRecordEncoding extends ByteSequence {

	public CertificationRequest getCertificationRequest() throws IOException;

	/**
	 * @throws PKCSException if the key does not decrypt with the password.
	 */
	public PrivateKey getPrivateKey(char[] password) throws PKCSException;
}
