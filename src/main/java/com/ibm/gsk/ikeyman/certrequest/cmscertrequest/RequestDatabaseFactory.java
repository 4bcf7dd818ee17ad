package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.Sequence;
import com.ibm.gsk.ikeyman.sequence.SequenceFactory;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>RequestDatabaseFactory defines a factory pattern for RequestDatabase implementations.</p>
 */
final class RequestDatabaseFactory {

	private RequestDatabaseFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * <p>Parses the header, then as many records of the header's fixed length as the header
	 * says are allocated. Bytes after the last record are not read.</p>
	 *
	 * @throws BadMagicNumberException, BadVersionNumberException, BadFileTypeException,
	 *		BadRecordFlagException for invalid fields; EOFException for a truncated file.
	 */
	public static RequestDatabase newRequestDatabase(InputStream inputStream) throws IOException {
		FileHeader header = FileHeaderFactory.newFileHeader(inputStream);
		if (header == null) {
			throw new EOFException("request file header is truncated");
		}
		int count = header.getRecordsAllocated().toInt();
		int recordLength = header.getFixedRecordLength().toInt();
		if (count < 0 || recordLength <= 0) {
			throw new IOException("invalid record count " + count + " or record length " + recordLength);
		}
		List<RequestRecord> records = new ArrayList<RequestRecord>();
		for (int i = 0; i < count; i++) {
			records.add(RequestRecordFactory.newRequestRecord(inputStream, recordLength));
		}
		return new RequestDatabaseImpl(header, SequenceFactory.newSequence(records));
	}

	static class RequestDatabaseImpl extends AbstractByteSequenceView implements RequestDatabase {
		private final FileHeader m_header;
		private final Sequence<RequestRecord> m_records;

		RequestDatabaseImpl(FileHeader header, Sequence<RequestRecord> records) {
			super(join(header, records));
			m_header = header;
			m_records = records;
		}

		private static ByteSequence join(FileHeader header, Sequence<RequestRecord> records) {
			ByteSequence bytes = header;
			for (RequestRecord record : records) {
				bytes = bytes.append(record);
			}
			return bytes;
		}

		public FileHeader getHeader() {
			return m_header;
		}

		public Sequence<RequestRecord> getRecords() {
			return m_records;
		}
	}
}
