/*
 * Builds a reader that takes exactly length bytes from a stream and wraps them as a ByteSequence.
 * It returns null when the stream ends early, so each caller can raise its own EOF error.
 */
package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>ByteSequenceInputStreamFactory defines a factory pattern for ByteSequenceInputStream
 * implementations.</p>
 */
final class ByteSequenceInputStreamFactory {

	private ByteSequenceInputStreamFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public static ByteSequenceInputStream newByteSequenceInputStream() {
		return new ByteSequenceInputStream() {
			public ByteSequence getByteSequence(InputStream inputStream, int length) throws IOException {
				if (inputStream == null) {
					throw new NullPointerException();
				}
				// readNBytes stops only at length bytes or end of stream, so a shorter array means
				// the stream ended; asking for 4 with 2 left gives null.
				byte[] bytes = inputStream.readNBytes(length);
				if (bytes.length < length) {
					return null;
				}
				return ByteSequenceFactory.newByteSequence(bytes);
			}
		};
	}
}
