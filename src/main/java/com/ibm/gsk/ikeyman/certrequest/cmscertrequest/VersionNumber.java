package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

/**
 * <p>A one-byte version number of the request file header. Files are written as major version
 * THREE, minor version ONE; only these two values are valid.</p>
 */
final class VersionNumber extends AbstractByteSequenceView {

	public static final VersionNumber ONE = new VersionNumber(1);

	public static final VersionNumber THREE = new VersionNumber(3);

	private final int m_value;

	private VersionNumber(int value) {
		super(ByteSequenceFactory.newConstantByteSequence((byte) value, 1));
		m_value = value;
	}

	/**
	 * @return the matching version number, or null if the bytes hold no valid one.
	 */
	public static VersionNumber versionNumberFromByteSequence(IntableByteSequence sequence) {
		if (sequence == null || sequence.length() != 1) {
			return null;
		}
		int value = sequence.toInt();
		if (value == ONE.m_value) {
			return ONE;
		}
		if (value == THREE.m_value) {
			return THREE;
		}
		return null;
	}
}
