/*
 * Keeps a password-protected set of certificate requests and their encrypted private keys in
 * memory, backed by a .rdb file. Each change (add, delete by label, password change) builds a
 * fresh byte sequence of header plus records and parses it into a new queryable database. The two
 * header hash slots are then recomputed by updateHeaderHashes, and for add and delete the cached
 * label list is rebuilt. Nothing reaches disk until save writes the current database bytes over
 * the file. A modification tracker, reset on each load, lets needsRefresh report outside changes
 * so that refresh can reread the file.
 */
package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.certrequest.AbstractCertificateRequestStore;
import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.command.Constants;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.io.FileModificationTracker;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.EntryFactory;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory;
import com.ibm.gsk.ikeyman.sequence.Sequence;
import com.ibm.gsk.ikeyman.sequence.SequenceFactory;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceIterator;
import com.ibm.gsk.ikeyman.util.FileName;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcsutil.PKCSException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Label lookups through contains come from the superclass, since it is not declared here.
 */
public class CMSCertificateRequestFile extends AbstractCertificateRequestStore<DatabaseDescriptorFactory.CMSDatabaseDescriptor>
{
    /**
     * Record size written into every header and passed to RequestRecordFactory whenever a record
     * is built, so both uses must agree.
     */
    private static final int FIXED_RECORD_LENGTH = 5000;

	private File file;

	/**
	 * Replaced as a whole after every mutation rather than edited in place; it stays null until
	 * load finds a file or a built database is passed in.
	 */
	private QueryableRequestDatabase requestDatabase;

	/**
	 * Used to encrypt and decrypt private keys and as the key for both header hashes, so changing
	 * it requires re-encrypting every record and rehashing.
	 */
	private String storePassword;

	/**
	 * Decoded labels in record order; rebuilt after each database replacement, and getItems walks
	 * it, so it must stay in step with requestDatabase.
	 */
	private List<String> aliases;

	private FileModificationTracker tracker;

	/**
	 * Reads and parses the file at once; a missing file gives an empty label list instead of an
	 * error.
	 */
	protected CMSCertificateRequestFile(File rdbFile, String password) throws KeyManagerException
	{
		super();

		file = rdbFile;
		storePassword = password;
		tracker = new FileModificationTracker(rdbFile.getAbsolutePath());

		load();
	}

	/**
	 * Wraps an already-built database without reading the disk, so the tracker is not marked as
	 * loaded here.
	 */
	protected CMSCertificateRequestFile(File rdbFile, String password,
			QueryableRequestDatabase database) throws KeyManagerException
	{
		super();

		file = rdbFile;
		storePassword = password;
		tracker = new FileModificationTracker(rdbFile.getAbsolutePath());
		requestDatabase = database;
		rebuildAliasesList();
	}

	private void load() throws KeyManagerException
	{
		// Marked before reading so that needsRefresh measures later changes against this load.
		tracker.loaded();

		FileInputStream input;
		try
		{
			input = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			// requestDatabase is not assigned on this path, so on a first load it stays null.
			aliases = new ArrayList<String>();

			return;
		}

		try
		{
			// Parse failures arrive as distinct exceptions, each mapped below to
			// INVALID_REQUEST_FILE with a short message naming the failing part.
			requestDatabase = QueryableRequestDatabaseFactory
			.newQueryableRequestDatabase(RequestDatabaseFactory
					.newRequestDatabase(input));
			input.close();

			rebuildAliasesList();

		}
		catch (BadMagicNumberException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Magic Number");
		}
		catch (BadVersionNumberException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Version Number");
		}
		catch (BadFileTypeException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad File Type");
		}
		catch (BadRecordFlagException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Record Flag");
		}
		catch (NullPointerException e)
		{
			throw new InternalKeyManagerException(ExceptionReason.NULL_POINTER, e);
		}
		catch (IOException e)
		{
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
		finally
		{
			try
			{
				input.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Rebuilds the label list from scratch by reading each record's label buffer, whose header
	 * holds the byte length of its UTF-8 content; throws if no database is present.
	 */
	private void rebuildAliasesList() throws KeyManagerException
	{
		if (requestDatabase == null)
		{
			throw new InternalKeyManagerException(ExceptionReason.RDB_UNINITIALISED);
		}

		try
		{
			aliases = new ArrayList<String>();
			Sequence<RequestRecord> records = requestDatabase.getRecords();

			for (RequestRecord record : records)
			{
				Buffer label = record.getLabel();
				// Example: a label "web1" is stored as length 4 followed by 4 bytes, and decodes
				// back to "web1".
				byte[] labelContent = new byte[label.getHeader().toInt()];
				label.getContent().getInputStream().read(labelContent);
				aliases.add(new String(labelContent, "UTF-8"));
			}
		}
		catch (IOException e)
		{
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
	}

	/**
	 * Goes through getItem for every label, so one record whose key fails to decrypt makes the
	 * whole call fail.
	 */
	@Override
	public List<CertificateRequestKeyItem> getItems() throws KeyManagerException
	{
		List<CertificateRequestKeyItem> returnList = new ArrayList<CertificateRequestKeyItem>();

		for (String alias : aliases)
		{
			returnList.add(getItem(alias));
		}
		return returnList;
	}

	/**
	 * After the inherited contains check, fetches the record and decrypts its private key with the
	 * current store password.
	 */
	public CertificateRequestKeyItem getItem(String label) throws KeyManagerException
	{
		if (this.contains(label))
		{
			RequestRecord currentRecord = requestDatabase.getRecordByLabel(label);

			return getCertRequest(label, currentRecord, storePassword);
		}
		else
		{
			throw new KeyManagerException(ExceptionReason.NO_REQUEST_FOR_LABEL, label);
		}
	}

	/**
	 * Removes one record by rebuilding the database without it; the new header starts with zeroed
	 * hash slots that updateHeaderHashes then fills.
	 */
	public void delete(String label) throws KeyManagerException
	{
		if (!this.contains(label))
		{
			throw new KeyManagerException(ExceptionReason.NO_REQUEST_FOR_LABEL, label);
		}

		RequestRecord record = requestDatabase.getRecordByLabel(label);

		Sequence<RequestRecord> allRecords = requestDatabase.getRecords();

		int index = allRecords.indexOf(record);

		ByteSequence newStoreSequence = null;

		try
		{
			// Joins the records before and after the match; with three records and index 1 this is
			// [0,1) plus [2,3), leaving two.
			Sequence<RequestRecord> remaining = allRecords.getSubSequence(
					0,
					index).append(allRecords.getSubSequence(index + 1,
							allRecords.length()));

			// Header fields in order: magic number, two version values, four zero bytes, file
			// type, record length, record count, a 24-byte zero label and two 16-byte zero hash
			// slots.
			newStoreSequence = (
					MagicNumberValidatorFactory.MAGIC_NUMBER
					.append(VersionNumber.THREE)
					.append(VersionNumber.ONE)
					.append(ZERO)
					.append(FileType.X509KYP)
					.append(FIXED_RECORD_LENGTH_SEQUENCE)
					.append(IntableByteSequenceFactory.newIntableByteSequence(remaining.length()))
					.append(UNUSED_FILE_LABEL)
					.append(ZERO_MD5_HASH)
					.append(ZERO_MD5_HASH));


			for (RequestRecord rec : remaining)
			{
				newStoreSequence = newStoreSequence.append(rec);
			}

		}
		catch (NullPointerException e)
		{
			throw new InternalKeyManagerException(ExceptionReason.NULL_POINTER, e);
		}

		try
		{
			requestDatabase = QueryableRequestDatabaseFactory
			.newQueryableRequestDatabase(RequestDatabaseFactory
					.newRequestDatabase(newStoreSequence.getInputStream()));

			// Runs after the new database exists, since the hashes cover its header and records.
			updateHeaderHashes();
		}
		catch (BadMagicNumberException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Magic Number");
		}
		catch (BadVersionNumberException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Version Number");
		}
		catch (BadFileTypeException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad File Type");
		}
		catch (BadRecordFlagException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Record Flag");
		}
		catch (NullPointerException e)
		{
			throw new InternalKeyManagerException(ExceptionReason.NULL_POINTER, e);
		}
		catch (IOException e)
		{
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());

		}
		rebuildAliasesList();
	}

	/**
	 * Static helper for getItem; a PKCSException while decrypting the private key is reported as a
	 * decryption error carrying the label.
	 */
	private static CertificateRequestKeyItem getCertRequest(String label, RequestRecord rec,
			String password) throws KeyManagerException
	{
		try
		{
			RequestRecordEncoding encoding = rec.getEncoding();

			CertificationRequest req = encoding.getCertificationRequest();

			PrivateKey privateKey = encoding.getPrivateKey(password.toCharArray());

			return EntryFactory.loadCertificateRequestItem(label, req, privateKey);
		}
		catch (IOException e)
		{
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
		catch (PKCSException e)
		{
			throw new KeyManagerException(ExceptionReason.PRIVATE_KEY_DECRYPTION_ERROR, e, label);
		}
	}

	/**
	 * Overwrites the file with the current in-memory bytes; the tracker is not updated here.
	 */
	public void save() throws KeyManagerException
	{
		try
		{
			BufferedOutputStream stream = new BufferedOutputStream(
					new FileOutputStream(file));

			try
			{
				ByteSequenceIterator iterator = requestDatabase.getIterator();
				// hasNextByte guards each read, so a NoSuchElementException from getNextByte is
				// treated below as a broken iterator rather than a user error.
				while (iterator.hasNextByte())
				{
					stream.write(iterator.getNextByte());
				}
			}
			finally
			{
				stream.close();
			}
		}
		catch (FileNotFoundException e)
		{
			throw new KeyManagerException(ExceptionReason.OUTPUT_FILE_CREATION_ERROR, e, file.getAbsolutePath());
		}
		catch (NoSuchElementException e)
		{
			throw new RuntimeException("ByteSequenceIterator.getNextByte() threw invalid exception.", e);
		}
		catch (IOException e)
		{
			throw new KeyManagerException(ExceptionReason.OUTPUT_STREAM_WRITE_ERROR, e, file.getAbsolutePath());
		}
	}

	/**
	 * Appends a new record after all existing ones, then follows the same rebuild, rehash and
	 * relabel path as delete.
	 */
	public void add(CertificateRequestKeyItem item) throws KeyManagerException
	{
		try
		{
			// updateEncryptedRecords later keys its map on this record id.
			int id = requestDatabase.getNextRecordID();

			CertificationRequest req = item.getRequest();
			String alias = item.getLabel();
			PrivateKey privateKey = item.getPrivateKey();

			RequestRecordDataHashGenerator hashGen =
					RequestRecordDataHashGeneratorFactory.newRequestRecordDataHashGenerator();

			// The label length header counts encoded bytes, not characters.
			byte[] aliasBytes = alias.getBytes("UTF-8");

			// Label buffer layout: the byte length as an int sequence, then the UTF-8 bytes.
			ByteSequence aliasSeq = IntableByteSequenceFactory.newIntableByteSequence(
					aliasBytes.length).append(ByteSequenceFactory.newByteSequence(
							aliasBytes));

			List<RequestRecord> records = new ArrayList<RequestRecord>(
					1);

			// Record layout: CREATED flag, id, an encoding holding the request and the private key
			// encrypted under the store password, the label buffer, and a hash of the request's
			// subject public key info; updateEncryptedRecords rebuilds records in this same order.
			ByteSequence record = RecordFlag.CREATED
			.append(IntableByteSequenceFactory.newIntableByteSequence(id))
			.append(RequestRecordEncodingFactory.newRequestRecordEncoding(
					id,
					req,
					privateKey,
					storePassword.toCharArray(),
					alias))
					.append(BufferFactory.newBuffer(aliasSeq.getInputStream()))
					.append(hashGen.generateSubjectPublicKeyInfoHash(req));

			// Parsing the assembled bytes as a fixed-length record gives it the same form as
			// records read from disk.
			records.add(RequestRecordFactory.newRequestRecord(
					record.getInputStream(),
					FIXED_RECORD_LENGTH));

			Sequence<RequestRecord> additionalRecords =
					SequenceFactory.newSequence(records);

			Sequence<RequestRecord> totalRecords =
					requestDatabase.getRecords().append(additionalRecords);

			// The record count comes from totalRecords, so it already includes the new record.
			ByteSequence newStoreSequence = (
					MagicNumberValidatorFactory.MAGIC_NUMBER
					.append(VersionNumber.THREE)
					.append(VersionNumber.ONE)
					.append(ZERO)
					.append(FileType.X509KYP)
					.append(FIXED_RECORD_LENGTH_SEQUENCE)
					.append(IntableByteSequenceFactory.newIntableByteSequence(totalRecords.length()))
					.append(UNUSED_FILE_LABEL)
					.append(ZERO_MD5_HASH)
					.append(ZERO_MD5_HASH));

			for (RequestRecord rec : totalRecords)
			{
				newStoreSequence = newStoreSequence.append(rec);
			}

			requestDatabase = QueryableRequestDatabaseFactory.newQueryableRequestDatabase(
					RequestDatabaseFactory.newRequestDatabase(
							newStoreSequence.getInputStream()));

			updateHeaderHashes();

			rebuildAliasesList();
		}
		catch (NullPointerException e)
		{
			throw new InternalKeyManagerException(ExceptionReason.NULL_POINTER, e);
		}
		catch (UnsupportedEncodingException e)
		{
			/*
			 * This should NEVER be thrown here as we always specify the encoding.
			 */
			throw new InternalKeyManagerException(ExceptionReason.UNSUPPORTED_ENCODING, e);
		}
		catch (InvalidKeyException e)
		{
			throw new KeyManagerException(ExceptionReason.PUBLIC_KEY_COPY_ERROR, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
		}
		catch (IOException e)
		{
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
		catch (PKCSException e)
		{
			throw new KeyManagerException(ExceptionReason.PRIVATE_KEY_ENCRYPTION_ERROR, e, item.getLabel());
		}
	}

	/**
	 * Fills both header hash slots using storePassword as key, in a fixed order. The first slot
	 * gets a hash of the header taken while both slots are zero. The database with that hash in
	 * place is then hashed into the last slot, so the second hash covers the first.
	 */
	private void updateHeaderHashes() throws NoSuchAlgorithmException, IOException
	{
		ByteSequence passwordBuffer = ByteSequenceFactory.newByteSequence(storePassword.getBytes("UTF-8"));

		FileHeader header = requestDatabase.getHeader();

		ByteSequence headerHash = FileHeaderHashGeneratorFactory.newFileHeaderHashGenerator().generateHash(header, passwordBuffer);

		// Drops the last 32 bytes (two 16-byte slots) and appends the header hash followed by a
		// zero slot.
		ByteSequence newHeaderSequence = (header.getSubSequence(
				0,
				header.length() - 2*ZERO_MD5_HASH.length()).append(headerHash).append(ZERO_MD5_HASH));

		ByteSequence keystoreSequence = newHeaderSequence;

		for (RequestRecord rec : requestDatabase.getRecords())
		{
			keystoreSequence = keystoreSequence.append(rec);
		}

		RequestDatabase db = RequestDatabaseFactory.newRequestDatabase(keystoreSequence.getInputStream());

		ByteSequence dbHash = RequestDatabaseHashGeneratorFactory.newRequestDatabaseHashGenerator().generateHash(db, passwordBuffer);

		header = db.getHeader();

		// Replaces only the final 16 bytes, keeping the header hash just written.
		newHeaderSequence = header.getSubSequence(0, header.length() - ZERO_MD5_HASH.length()).append(dbHash);

		keystoreSequence = newHeaderSequence;

		for (RequestRecord rec : db.getRecords())
		{
			keystoreSequence = keystoreSequence.append(rec);
		}

		requestDatabase = QueryableRequestDatabaseFactory.newQueryableRequestDatabase(RequestDatabaseFactory.newRequestDatabase(keystoreSequence.getInputStream()));
	}

	/**
	 * Forces the .rdb extension; a missing file yields a new empty store that exists only in
	 * memory until save.
	 */
	public static CMSCertificateRequestFile loadRequestFile(FileName fileName,
			String password) throws KeyManagerException
	{
		File rdbFile = new File(fileName.changeExtension(EXTENSION).toString());

		if (!rdbFile.exists())
		{
			return createRequestFile(fileName, password);
		}

		return new CMSCertificateRequestFile(rdbFile, password);
	}

	/**
	 * Builds an empty store with a zero record count and hashes keyed by the given password, using
	 * the same two steps as updateHeaderHashes; the file itself is not written.
	 */
	public static CMSCertificateRequestFile createRequestFile(
			FileName fileName, String password) throws KeyManagerException
	{
		try
		{
			File rdbFile = new File(fileName.changeExtension(EXTENSION).toString());

			ByteSequence headerSequence = (
			   		MagicNumberValidatorFactory.MAGIC_NUMBER
			   		.append(VersionNumber.THREE)
		   			.append(VersionNumber.ONE)
	   				.append(ZERO)
	   				.append(FileType.X509KYP)
	   				.append(FIXED_RECORD_LENGTH_SEQUENCE)
	   				.append(IntableByteSequenceFactory.newIntableByteSequence(0))
	   				.append(UNUSED_FILE_LABEL)
					.append(ZERO_MD5_HASH)
					.append(ZERO_MD5_HASH));

			FileHeader header = FileHeaderFactory.newFileHeader(headerSequence.getInputStream());

			ByteSequence passwordBuffer = ByteSequenceFactory.newByteSequence(password.getBytes("UTF-8"));

			ByteSequence headerHash = FileHeaderHashGeneratorFactory.newFileHeaderHashGenerator().generateHash(header, passwordBuffer);

			headerSequence = headerSequence.getSubSequence(
					0,
					headerSequence.length() - 2*ZERO_MD5_HASH.length()).append(headerHash).append(ZERO_MD5_HASH);

			ByteSequence keystoreSequence = headerSequence;

			// This database holds only the header, so the second hash covers no records.
			RequestDatabase db = RequestDatabaseFactory.newRequestDatabase(keystoreSequence.getInputStream());

			ByteSequence dbHash = RequestDatabaseHashGeneratorFactory.newRequestDatabaseHashGenerator().generateHash(db, passwordBuffer);

			headerSequence = headerSequence.getSubSequence(0, headerSequence.length() - ZERO_MD5_HASH.length()).append(dbHash);

			keystoreSequence = headerSequence;

			QueryableRequestDatabase queriableDb = QueryableRequestDatabaseFactory.newQueryableRequestDatabase(
					RequestDatabaseFactory.newRequestDatabase(
							keystoreSequence.getInputStream()));

			return new CMSCertificateRequestFile(rdbFile, password,	queriableDb);
		}
		catch (BadMagicNumberException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Magic Number");
		}
		catch (BadVersionNumberException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Version Number");
		}
		catch (BadFileTypeException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad File Type");
		}
		catch (BadRecordFlagException e)
		{
			throw new KeyManagerException(ExceptionReason.INVALID_REQUEST_FILE, e, "Bad Record Flag");
		}
		catch (NullPointerException e)
		{
			throw new InternalKeyManagerException(ExceptionReason.NULL_POINTER, e);
		}
		catch (IOException e)
		{
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
		}
	}

	/**
	 * Deletes the backing file only, leaving the in-memory database and labels as they are; an
	 * already absent file is not an error.
	 */
	public void delete() throws KeyManagerException
	{
		if (file.exists() && !file.delete())
		{
			throw new KeyManagerException(ExceptionReason.FILE_DELETION_FAILED, file.getAbsolutePath());
		}
	}

	/**
	 * Returns the live list, which each rebuild replaces rather than modifies.
	 */
	@Override
	public List<String> getAliases()
	{
		return aliases;
	}

	/**
	 * Does nothing unless a new password is supplied and differs from the current one.
	 */
	public void changePassword(CommandParameters params) throws KeyManagerException
	{
		if (params.isParameterPresent(Constants.Parameter.NewPassword))
		{
			String newPassword = params.getNewPassword();

			if (!storePassword.equals(newPassword))
			{
				/* Password change required */

				try
				{
					// Re-encryption runs first, so a failure there leaves storePassword unchanged.
					updateEncryptedRecords(storePassword.toCharArray(),
							newPassword.toCharArray());

					// Set before updateHeaderHashes, which reads storePassword as the hash key.
					storePassword = newPassword;

					updateHeaderHashes();
				}
				catch(Exception e)
				{
					/* If this happens the file is not saved at the end of the operation,
					 * but the in-memory contents may have changed.  The file needs to be reloaded.
					 */
					throw new KeyManagerException(ExceptionReason.RDB_PASSWORD_CHANGE_ERROR, e);
				}

			}
		}

	}

	/**
	 * Decrypts each private key with the old password and re-encrypts it with the new one, keeping
	 * flag, id, label and public key hash. It then rebuilds the database in the original record
	 * order. The old header is reused, so its hashes stay stale until updateHeaderHashes runs.
	 */
	private void updateEncryptedRecords(char[] currentPassword,
			char[] newPassword) throws IOException, PKCSException, CertificateEncodingException, CertificateException, NoSuchAlgorithmException
	{
		Sequence<RequestRecord> keys = requestDatabase.getRecords();

		Map<Integer, RequestRecord> newKeys = new HashMap<Integer, RequestRecord>(keys.length());

		for (RequestRecord record : keys)
		{
			Buffer aliasBuffer = record.getLabel();

			byte[] contents = new byte[aliasBuffer.getHeader().toInt()];

			aliasBuffer.getContent().getInputStream().read(contents);

			String alias = new String(contents, "UTF-8");

			RequestRecordEncoding encoding = record.getEncoding();

			RequestRecordEncoding newEncoding =
					RequestRecordEncodingFactory.newRequestRecordEncoding(
							record.getRecordId().toInt(),
							encoding.getCertificationRequest(),
							encoding.getPrivateKey(currentPassword),
							newPassword,
							alias);

			ByteSequence newRecordSequence = record.getRecordFlag()
					.append(record.getRecordId())
					.append(newEncoding)
					.append(record.getLabel())
					.append(record.getSubjectPublicKeyInfoHash());

			// Keyed by record id so the second pass can swap each record for its re-encrypted
			// copy; a record not in the map is kept as it was.
			newKeys.put(
					record.getRecordId().toInt(),
					RequestRecordFactory.newRequestRecord(
							newRecordSequence.getInputStream(),
							FIXED_RECORD_LENGTH));
		}

		ByteSequence newKeystore = requestDatabase.getHeader();

		for (RequestRecord record : requestDatabase.getRecords())
		{
			RequestRecord rec = newKeys.get(record.getRecordId().toInt());

			if (rec != null)
			{
				newKeystore = newKeystore.append(rec);
			}
			else
			{
				newKeystore = newKeystore.append(record);
			}
		}

		requestDatabase = QueryableRequestDatabaseFactory.newQueryableRequestDatabase(
				RequestDatabaseFactory.newRequestDatabase(newKeystore.getInputStream()));
	}

	/**
	 * Rereads the file and resets the tracker, replacing the in-memory database when the file
	 * exists.
	 */
	public void refresh() throws KeyManagerException
	{
		load();

	}

	/**
	 * True when the tracker sees the file changed since the last load.
	 */
	public boolean needsRefresh()
	{
		return tracker.needsRefresh();
	}

    /**
     * Four zero bytes placed in the header after the two version values.
     */
    private static final IntableByteSequence ZERO = IntableByteSequenceFactory.newIntableByteSequence(
			ByteSequenceFactory.newConstantByteSequence((byte)0, 4));

	/**
	 * Sixteen zero bytes, used as an empty hash slot and as the slot size when trimming the
	 * header.
	 */
	private static final IntableByteSequence ZERO_MD5_HASH = IntableByteSequenceFactory.newIntableByteSequence(
			ByteSequenceFactory.newConstantByteSequence((byte)0, 16));

	private static final IntableByteSequence FIXED_RECORD_LENGTH_SEQUENCE = IntableByteSequenceFactory.newIntableByteSequence(
			FIXED_RECORD_LENGTH);

	/**
	 * 24 zero bytes filling the header's file label field.
	 */
	private static final ByteSequence UNUSED_FILE_LABEL =
			ByteSequenceFactory.newConstantByteSequence((byte)0, 24);

	/**
	 * Extension that loadRequestFile and createRequestFile force onto every file name.
	 */
	public static final String EXTENSION = ".rdb";
}
