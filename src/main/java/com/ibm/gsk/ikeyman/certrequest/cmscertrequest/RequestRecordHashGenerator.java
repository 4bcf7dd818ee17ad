package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * <p>RequestRecordHashGenerator defines an interface to generate request record hashes.</p>
 *
 */
interface RequestRecordHashGenerator {


	/**
	 * <p>Generate a hash from a request record and key file password.</p>
	 *
	 * @param	record
	 *		is the request record.  This parameter is non-null.
	 * @param	password
	 *		is the key file password.  This parameter is non-null.
	 *
	 * @return	a hash of the request record.
	 *
	 * @exception NullPointerException
	 *		is thrown if either record or password is null.
	 * @exception NoSuchAlgorithmException
	 *		is thrown if the hash algorithm is unknown.
	 * @exception IOException
	 *		is thrown if an IO error occurs.
	 */
	public ByteSequence generateHash(RequestRecord record, ByteSequence password)
		throws NullPointerException, NoSuchAlgorithmException, IOException;
}
