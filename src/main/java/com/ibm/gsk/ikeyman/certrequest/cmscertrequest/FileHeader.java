package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

/**
 * <p>The 80-byte header of a request file, as its raw bytes with a typed view of each field.</p>
 */
interface FileHeader extends ByteSequence {

	public IntableByteSequence getMagicNumber();

	public VersionNumber getMajorVersionNumber();

	public VersionNumber getMinorVersionNumber();

	public IntableByteSequence getPasswordExpirationTime();

	public FileType getFileType();

	public IntableByteSequence getFixedRecordLength();

	public IntableByteSequence getRecordsAllocated();

	public ByteSequence getFileLabel();

	public ByteSequence getPasswordHeaderHash();

	public ByteSequence getPasswordDatabaseHash();
}
