package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * <p>RequestDatabaseHashGenerator defines an interface to generate request database hashes.</p>
 *
 */
interface RequestDatabaseHashGenerator {


	/**
	 * <p>Generate a hash from a request database and key file password.</p>
	 *
	 * @param	database
	 *		is the request database.  This parameter is non-null.
	 * @param	password
	 *		is the key file password.  This parameter is non-null.
	 *
	 * @return	a hash of the request database.
	 *
	 * @exception NullPointerException
	 *		is thrown if either database or password is null.
	 * @exception NoSuchAlgorithmException
	 *		is thrown if the hash algorithm is unknown.
	 * @exception IOException
	 *		is thrown if an IO error occurs.
	 */
	public ByteSequence generateHash(RequestDatabase database, ByteSequence password)
		throws NullPointerException, NoSuchAlgorithmException, IOException;

}
