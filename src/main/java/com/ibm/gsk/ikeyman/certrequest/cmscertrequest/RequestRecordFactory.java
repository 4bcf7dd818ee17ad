package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>RequestRecordFactory defines a factory pattern for RequestRecord implementations.</p>
 */
final class RequestRecordFactory {

	private RequestRecordFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * <p>Reads one record of fixedRecordLength bytes. The fields are read first; the rest of the
	 * record is padding, taken from the stream as far as it goes and completed with zero bytes (a
	 * record built in memory has no padding yet).</p>
	 *
	 * @throws BadRecordFlagException if the record does not start with a known flag.
	 * @throws IOException if the fields are truncated or longer than the record.
	 */
	public static RequestRecord newRequestRecord(InputStream inputStream, int fixedRecordLength) throws IOException {
		ByteSequenceInputStream reader = ByteSequenceInputStreamFactory.newByteSequenceInputStream();

		ByteSequence flagBytes = reader.getByteSequence(inputStream, RecordFlag.LENGTH);
		if (flagBytes == null) {
			throw new EOFException("record missing");
		}
		RecordFlag flag = RecordFlag.recordFlagFromByteSequence(flagBytes);
		if (flag == null) {
			throw new BadRecordFlagException(flagBytes);
		}
		ByteSequence idBytes = reader.getByteSequence(inputStream, IntableByteSequenceFactory.INT_LENGTH);
		if (idBytes == null) {
			throw new EOFException("record ID missing");
		}
		IntableByteSequence recordId = IntableByteSequenceFactory.newIntableByteSequence(idBytes);
		RequestRecordEncoding encoding = RequestRecordEncodingFactory.newRequestRecordEncoding(inputStream);
		Buffer label = BufferFactory.newBuffer(inputStream);
		ByteSequence spkiHash = reader.getByteSequence(inputStream, RequestRecordDataHashGeneratorFactory.HASH_LENGTH);
		if (spkiHash == null) {
			throw new EOFException("public key hash missing");
		}

		ByteSequence fields = flag.append(recordId).append(encoding).append(label).append(spkiHash);
		int padding = fixedRecordLength - fields.length();
		if (padding < 0) {
			throw new IOException("record of " + fields.length() + " bytes exceeds the fixed length " + fixedRecordLength);
		}
		byte[] paddingBytes = new byte[padding];
		inputStream.readNBytes(paddingBytes, 0, padding);

		return new RequestRecordImpl(fields.append(ByteSequenceFactory.newByteSequence(paddingBytes)), flag, recordId, encoding, label, spkiHash);
	}

	private static final class RequestRecordImpl extends AbstractByteSequenceView implements RequestRecord {
		private final RecordFlag m_flag;
		private final IntableByteSequence m_recordId;
		private final RequestRecordEncoding m_encoding;
		private final Buffer m_label;
		private final ByteSequence m_spkiHash;

		RequestRecordImpl(ByteSequence bytes, RecordFlag flag, IntableByteSequence recordId, RequestRecordEncoding encoding, Buffer label,
			ByteSequence spkiHash) {
			super(bytes);
			m_flag = flag;
			m_recordId = recordId;
			m_encoding = encoding;
			m_label = label;
			m_spkiHash = spkiHash;
		}

		public RecordFlag getRecordFlag() {
			return m_flag;
		}

		public IntableByteSequence getRecordId() {
			return m_recordId;
		}

		public RequestRecordEncoding getEncoding() {
			return m_encoding;
		}

		public Buffer getLabel() {
			return m_label;
		}

		public ByteSequence getSubjectPublicKeyInfoHash() {
			return m_spkiHash;
		}
	}
}
