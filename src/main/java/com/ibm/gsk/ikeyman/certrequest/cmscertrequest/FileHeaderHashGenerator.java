package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

import java.security.NoSuchAlgorithmException;

/**
 * <p>FileHeaderHashGenerator defines an interface to generate file header hashes.</p>
 *
 */
interface FileHeaderHashGenerator {


	/**
	 * <p>Generate a hash from a file header and key file password.</p>
	 *
	 * @param	header
	 *		is the file header.  This parameter is non-null.
	 * @param	password
	 *		is the key file password.  This parameter is non-null.
	 *
	 * @return	a hash of the file header.
	 *
	 * @exception NullPointerException
	 *		is thrown if either header or password is null.
	 * @exception NoSuchAlgorithmException
	 *		is thrown if the hash algorithm is unknown.
	 */
	public ByteSequence generateHash(FileHeader header, ByteSequence password)
		throws NullPointerException, NoSuchAlgorithmException;

}
