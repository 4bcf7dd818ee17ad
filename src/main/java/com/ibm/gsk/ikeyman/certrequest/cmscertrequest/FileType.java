package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

import java.nio.charset.StandardCharsets;

/**
 * <p>The eight-byte file type field of the request file header.</p>
 */
final class FileType extends AbstractByteSequenceView {

	/**
	 * <p>A database of X.509 key pairs and their requests: the ASCII letters "X509KYP" followed by
	 * one 0x00 byte.</p>
	 */
	public static final FileType X509KYP = new FileType("X509KYP\0");

	private FileType(String ascii) {
		super(ByteSequenceFactory.newByteSequence(ascii.getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * @return the matching file type, or null if the bytes name none.
	 */
	public static FileType fileTypeFromByteSequence(ByteSequence sequence) {
		if (X509KYP.equals(sequence)) {
			return X509KYP;
		}
		return null;
	}
}
