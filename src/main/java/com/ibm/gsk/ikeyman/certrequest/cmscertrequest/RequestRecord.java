package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

/**
 * <p>One fixed-length record of a request file: flag, record ID, encoding, label buffer, the hash
 * of the request's public key, then zero padding up to the header's fixed record length.</p>
 */
interface RequestRecord extends ByteSequence {

	public RecordFlag getRecordFlag();

	public IntableByteSequence getRecordId();

	public RequestRecordEncoding getEncoding();

	public Buffer getLabel();

	public ByteSequence getSubjectPublicKeyInfoHash();
}
