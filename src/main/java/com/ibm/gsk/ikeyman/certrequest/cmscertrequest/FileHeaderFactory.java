package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceIterator;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>FileHeaderFactory defines a factory pattern for FileHeader implementations.</p>
 */
final class FileHeaderFactory {


	/**
	 * <p>Constructs a new instance of FileHeaderFactory.</p>
	 *
	 * @throws UnsupportedOperationException
	 *		is always thrown in order to protect the factory.
	 */
	private FileHeaderFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}


	public static FileHeader newFileHeader(InputStream inputStream)
		throws NullPointerException, BadMagicNumberException, BadVersionNumberException, BadFileTypeException, IOException {
		// Check if the parameter is null.
		if (inputStream == null) {
			throw new NullPointerException();
		}

		// Get a byte sequence reader for the input stream.
		ByteSequenceInputStream byteSequenceInputStream = ByteSequenceInputStreamFactory.newByteSequenceInputStream();

		// Get a magic number validator.
		MagicNumberValidator magicNumberValidator = MagicNumberValidatorFactory.newMagicNumberValidator();

		// Read the magic number byte sequence.
		ByteSequence seq = byteSequenceInputStream.getByteSequence(inputStream, 2);
		// Check if the end of the stream was reached.
		if (seq == null) {
			return null;
		}
		// Validate the magic number.
		if (!magicNumberValidator.isValid(seq)) {
			throw new BadMagicNumberException(seq);
		}
		// Create the magic number object.
		IntableByteSequence magicNumber = IntableByteSequenceFactory.newIntableByteSequence(seq);

		// Read the major version number byte sequence.
		seq = byteSequenceInputStream.getByteSequence(inputStream, 1);
		// Check if the end of the stream was reached.
		if (seq == null) {
			return null;
		}
		// Create the major version number object.
		VersionNumber majorVersionNumber = VersionNumber.versionNumberFromByteSequence(IntableByteSequenceFactory.newIntableByteSequence(seq));
		// If the major version number is null, the version number is invalid.
		if (majorVersionNumber == null) {
			throw new BadVersionNumberException(seq);
		}

		// Read the minor version number byte sequence.
		seq = byteSequenceInputStream.getByteSequence(inputStream, 1);
		// Check if the end of the stream was reached.
		if (seq == null) {
			return null;
		}
		// Create the minor version number object.
		VersionNumber minorVersionNumber = VersionNumber.versionNumberFromByteSequence(IntableByteSequenceFactory.newIntableByteSequence(seq));
		// If the minor version number is null, the version number is invalid.
		if (minorVersionNumber == null) {
			throw new BadVersionNumberException(seq);
		}

		// Read the password expiration time byte sequence.
		seq = byteSequenceInputStream.getByteSequence(inputStream, 4);
		// Check if the end of the stream was reached.
		if (seq == null) {
			return null;
		}
		// Create the password expiration time object.
		IntableByteSequence passwordExpirationTime = IntableByteSequenceFactory.newIntableByteSequence(seq);

		// Read the file type byte sequence.
		ByteSequence fileTypeByteSequence = byteSequenceInputStream.getByteSequence(inputStream, 8);
		// Check if the end of the stream was reached.
		if (fileTypeByteSequence == null) {
			return null;
		}
		// Create the file type object.
		FileType fileType = FileType.fileTypeFromByteSequence(fileTypeByteSequence);
		// If the file type is null, the file type is invalid.
		if (fileType == null) {
			throw new BadFileTypeException(fileTypeByteSequence);
		}

		// Read the fixed record length byte sequence.
		seq = byteSequenceInputStream.getByteSequence(inputStream, 4);
		// Check if the end of the stream was reached.
		if (seq == null) {
			return null;
		}
		// Create the fixed record length object.
		IntableByteSequence fixedRecordLength = IntableByteSequenceFactory.newIntableByteSequence(seq);

		// Read the record allocated byte sequence.
		seq = byteSequenceInputStream.getByteSequence(inputStream, 4);
		// Check if the end of the stream was reached.
		if (seq == null) {
			return null;
		}
		// Create the record allocation object.
		IntableByteSequence recordsAllocated = IntableByteSequenceFactory.newIntableByteSequence(seq);

		// Read the file label byte sequence.
		seq = byteSequenceInputStream.getByteSequence(inputStream, 24);
		// Check if the end of the stream was reached.
		if (seq == null) {
			return null;
		}
		// Create the file label object.
		ByteSequence fileLabel = IntableByteSequenceFactory.newIntableByteSequence(seq);

		// Read the password header hash byte sequence.
		ByteSequence passwordHeaderHash = byteSequenceInputStream.getByteSequence(inputStream, 16);
		// Check if the end of the stream was reached.
		if (passwordHeaderHash == null) {
			return null;
		}

		// Read the password database hash byte sequence.
		ByteSequence passwordDatabaseHash = byteSequenceInputStream.getByteSequence(inputStream, 16);
		// Check if the end of the stream was reached.
		if (passwordDatabaseHash == null) {
			return null;
		}

		// Return the new file header implementation.
		return new FileHeaderImpl(magicNumber, majorVersionNumber, minorVersionNumber, passwordExpirationTime, fileType, fixedRecordLength,
				recordsAllocated, fileLabel, passwordHeaderHash, passwordDatabaseHash);
	}


	/**
	 * <p>FileHeaderImpl defines a simple implementation of FileHeader and ByteSequence.</p>
	 */
	private static final class FileHeaderImpl implements FileHeader {
		/**
		 * <p>This is the magic number of the file header.</p>
		 */
		private final IntableByteSequence magicNumber;
		/**
		 * <p>This is the major version number of the file header.</p>
		 */
		private final VersionNumber majorVersionNumber;
		/**
		 * <p>This is the minor version number of the file header.</p>
		 */
		private final VersionNumber minorVersionNumber;
		/**
		 * <p>This is the password expiration time of the file header.</p>
		 */
		private final IntableByteSequence passwordExpirationTime;
		/**
		 * <p>This is the type of file.</p>
		 */
		private final FileType fileType;
		/***
		 * <p>This is the fixed record length in bytes.</p>
		 */
		private final IntableByteSequence fixedRecordLength;
		/**
		 * <p>This is the number of records allocated to the file.</p>
		 */
		private final IntableByteSequence recordsAllocated;
		/**
		 * <p>This is the label of the file.</p>
		 */
		private final ByteSequence fileLabel;
		/**
		 * <p>This is the hash of the file header.</p>
		 */
		private final ByteSequence passwordHeaderHash;
		/**
		 * <p>This is the hash of the file database.</p>
		 */
		private final ByteSequence passwordDatabaseHash;
		/**
		 * <p>This is the sequence of bytes that make up this class.</p>
		 */
		private final ByteSequence sequence;


		/**
		 * <p>Constructs a new instance of FileHeaderImpl.</p>
		 *
		 * @param magicNumber
		 *		is the magic number of the file header.  This parameter is non-null.
		 * @param majorVersionNumber
		 *		is the major version number of the file header.  This parameter is non-null.
		 * @param minorVersionNumber
		 *		is the minor version number of the file header.  This parameter is non-null.
		 * @param passwordExpirationTime
		 *		is the password expiration time of the file header.  This parameter is non-null.
		 * @param fileType
		 *		is the type of file.  This parameter is non-null.
		 * @param fixedRecordLength
		 *		is the fixed record length in bytes.  This parameter is non-null.
		 * @param recordsAllocated
		 *		is the number of records allocated to the file.  This parameter is non-null.
		 * @param fileLabel
		 *		is the label of the file.  This parameter is non-null.
		 * @param passwordHeaderHash
		 *		is the hash of the file header.  This parameter is non-null.
		 * @param passwordDatabaseHash
		 *		is the hash of the database.  This parameter is non-null.
		 */
		FileHeaderImpl(IntableByteSequence magicNumber, VersionNumber majorVersionNumber, VersionNumber minorVersionNumber, IntableByteSequence passwordExpirationTime,
			FileType fileType, IntableByteSequence fixedRecordLength, IntableByteSequence recordsAllocated, ByteSequence fileLabel, ByteSequence passwordHeaderHash,
			ByteSequence passwordDatabaseHash) {
			this.magicNumber = magicNumber;
			this.majorVersionNumber = majorVersionNumber;
			this.minorVersionNumber = minorVersionNumber;
			this.passwordExpirationTime = passwordExpirationTime;
			this.fileType = fileType;
			this.fixedRecordLength = fixedRecordLength;
			this.recordsAllocated = recordsAllocated;
			this.fileLabel = fileLabel;
			this.passwordHeaderHash = passwordHeaderHash;
			this.passwordDatabaseHash = passwordDatabaseHash;

			sequence = this.magicNumber.append(this.majorVersionNumber).append(this.minorVersionNumber).append(this.passwordExpirationTime).append(this.fileType)
				.append(this.fixedRecordLength).append(this.recordsAllocated).append(this.fileLabel).append(this.passwordHeaderHash).append(this.passwordDatabaseHash);
		}


		public IntableByteSequence getMagicNumber() {
			return magicNumber;
		}


		public VersionNumber getMajorVersionNumber() {
			return majorVersionNumber;
		}


		public VersionNumber getMinorVersionNumber() {
			return minorVersionNumber;
		}


		public IntableByteSequence getPasswordExpirationTime() {
			return passwordExpirationTime;
		}


		public FileType getFileType() {
			return fileType;
		}


		public IntableByteSequence getFixedRecordLength() {
			return fixedRecordLength;
		}


		public IntableByteSequence getRecordsAllocated() {
			return recordsAllocated;
		}


		public ByteSequence getFileLabel() {
			return fileLabel;
		}


		public ByteSequence getPasswordHeaderHash() {
			return passwordHeaderHash;
		}


		public ByteSequence getPasswordDatabaseHash() {
			return passwordDatabaseHash;
		}


		public byte get(int index)
			throws IndexOutOfBoundsException {
			if (index < 0 || index >= sequence.length()) {
				throw new IndexOutOfBoundsException();
			}
			return sequence.get(index);
		}


		public int length() {
			return sequence.length();
		}


		public ByteSequence append(ByteSequence sequence)
			throws NullPointerException {
			if (sequence == null) {
				throw new NullPointerException();
			}
			if (sequence.length() == 0) {
				return this;
			}
			return this.sequence.append(sequence);
		}


		public ByteSequence getSubSequence(int fromPosition, int toPosition)
			throws IndexOutOfBoundsException {
			if (fromPosition < 0 || toPosition > sequence.length() || fromPosition > toPosition) {
				throw new IndexOutOfBoundsException();
			}
			return sequence.getSubSequence(fromPosition, toPosition);
		}


		public int indexOf(byte b) {
			return sequence.indexOf(b);
		}


		public int indexOf(int position, byte b)
			throws IndexOutOfBoundsException {
			if (position < 0 || position > sequence.length()) {
				throw new IndexOutOfBoundsException(String.valueOf(position));
			}
			return sequence.indexOf(position, b);
		}


		public int lastIndexOf(byte b) {
			return sequence.lastIndexOf(b);
		}


		public int lastIndexOf(int position, byte b)
			throws IndexOutOfBoundsException {
			if (position < 0 || position > sequence.length()) {
				throw new IndexOutOfBoundsException(String.valueOf(position));
			}
			return sequence.lastIndexOf(position, b);
		}


		public boolean isEmpty() {
			return sequence.isEmpty();
		}


		public InputStream getInputStream() {
			return sequence.getInputStream();
		}


		public ByteSequenceIterator getIterator() {
			return sequence.getIterator();
		}


		public ByteSequenceIterator getIterator(int position)
			throws IndexOutOfBoundsException {
			if (position < 0 || position > sequence.length()) {
				throw new IndexOutOfBoundsException(String.valueOf(position));
			}
			return sequence.getIterator(position);
		}


		public String toBinaryString() {
			return sequence.toBinaryString();
		}


		public String toOctalString() {
			return sequence.toOctalString();
		}


		public String toHexString() {
			return sequence.toHexString();
		}


		public String toString() {
			return sequence.toString();
		}


		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (object == null || !(object instanceof ByteSequence)) {
				return false;
			}

			ByteSequence other = (ByteSequence) object;
			ByteSequenceIterator it1 = this.getIterator();
			ByteSequenceIterator it2 = other.getIterator();

			while (it1.hasNextByte() && it2.hasNextByte()) {
				byte e1 = it1.getNextByte();
				byte e2 = it2.getNextByte();
				if (e1 != e2) {
					return false;
				}
			}
			// Both sequences must be exhausted to be equal.
			return !it1.hasNextByte() && !it2.hasNextByte();
		}


		public int hashCode() {
			return sequence.hashCode();
		}

	}

}
