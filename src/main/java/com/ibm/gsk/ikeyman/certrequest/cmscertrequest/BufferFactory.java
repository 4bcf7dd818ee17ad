/*
 * Builds length-prefixed buffers, either by reading one from a stream or by wrapping content that
 * is already in memory. Reading takes the count bytes, decodes them to an int, rejects negative
 * counts, then reads exactly that many content bytes. Each buffer keeps its header and content
 * separately, while its own bytes are the two joined.
 */
package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>BufferFactory defines a factory pattern for Buffer implementations.</p>
 */
final class BufferFactory {

	/**
	 * Throwing here stops the class from being instantiated, even through reflection.
	 */
	private BufferFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * <p>Reads one buffer: its length, then its content.</p>
	 *
	 * @throws EOFException if the stream ends inside the buffer.
	 */
	public static Buffer newBuffer(InputStream inputStream) throws IOException {
		ByteSequenceInputStream reader = ByteSequenceInputStreamFactory.newByteSequenceInputStream();
		ByteSequence lengthBytes = reader.getByteSequence(inputStream, IntableByteSequenceFactory.INT_LENGTH);
		// A null result means the stream ended before the full count was read.
		if (lengthBytes == null) {
			throw new EOFException("buffer length missing");
		}
		IntableByteSequence header = IntableByteSequenceFactory.newIntableByteSequence(lengthBytes);
		int length = header.toInt();
		// A count that decodes to a negative value, such as -1, is refused before any content is
		// read.
		if (length < 0) {
			throw new IOException("negative buffer length: " + length);
		}
		ByteSequence content = reader.getByteSequence(inputStream, length);
		// Null here means the stream ended before the promised number of content bytes arrived.
		if (content == null) {
			throw new EOFException("buffer content shorter than " + length + " bytes");
		}
		return new BufferImpl(header, content);
	}

	/**
	 * <p>Wraps content in a new buffer.</p>
	 */
	static Buffer newBuffer(ByteSequence content) {
		// The header is built from the content's length: 10 content bytes give a header holding 10
		// and, with the four-byte count, a 14-byte buffer.
		return new BufferImpl(IntableByteSequenceFactory.newIntableByteSequence(content.length()), content);
	}

	private static final class BufferImpl extends AbstractByteSequenceView implements Buffer {
		private final IntableByteSequence m_header;
		private final ByteSequence m_content;

		BufferImpl(IntableByteSequence header, ByteSequence content) {
			// The header comes first in the view, so the count bytes are read before the content
			// bytes.
			super(header.append(content));
			m_header = header;
			m_content = content;
		}

		public IntableByteSequence getHeader() {
			return m_header;
		}

		public ByteSequence getContent() {
			return m_content;
		}
	}
}
