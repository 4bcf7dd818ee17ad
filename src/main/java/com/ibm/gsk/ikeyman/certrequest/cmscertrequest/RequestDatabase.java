package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.Sequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

/**
 * <p>A whole request file: its header, then its records. Its bytes are the file's bytes.</p>
 */
interface RequestDatabase extends ByteSequence {

	public FileHeader getHeader();

	public Sequence<RequestRecord> getRecords();
}
