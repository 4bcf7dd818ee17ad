/*
 * Builds descriptors for key databases from command parameters and converts them back into
 * parameter maps. For a source, target or secondary role, the factory picks a database type: first
 * from explicit type parameters, then from the file extension, then from the crypto and slot
 * parameters. It then hands off to the static builders of the matching implementation class. Each
 * descriptor holds a file name, password, type and role. A missing password is asked for only when
 * getPassword(true, create) is called, and the answer is kept. CMS adds stash and expiry state,
 * PKCS12 adds a pfx flag, and the two PKCS11 kinds add a token label or slot and an optional
 * secondary descriptor built by calling back into the factory.
 */
package com.ibm.gsk.ikeyman.keystore.ext;

import static com.ibm.gsk.ikeyman.util.KeymanSettings.Setting.DefaultCryptoModule;
import static com.ibm.gsk.ikeyman.util.KeymanSettings.Setting.DefaultPasswordStashingState;

import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.KeymanPasswordCallback;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.FileName;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/** This class manages the creation of database descriptors.
 * 
 * A database descriptor is an object that contains information about a particular database.
 *
 */
public class DatabaseDescriptorFactory {

	/** The type of database descriptor to create, can be either a source, target, or secondary database descriptor.
	 */
	public enum DescriptorType
	{
		Source,
		Target,
		Secondary;
		
		/**
		 * The display text comes from the message catalogue under "Message." plus the constant
		 * name, so Target looks up "Message.Target"; code that needs the raw constant name must
		 * call name() instead.
		 */
		public String toString() {
			return Messages.getString("Message."+name());
		}
	}
	
	/** Get a database descriptor from the values in a command parameter list.
	 * 
	 * @param params	The parameters from which a descriptor is to be created.
	 * @param handler	Password callback handler.
	 * @param descriptorType Type of descriptor to create from one of the three available descriptor types
	 * (see DatabaseDescriptorFactory.DescriptorType)
	 * 
	 * @return a DatabaseDescriptor loaded with the information from the paramsters.
	 * 
	 * @throws KeyManagerException 
	 */
	public static DatabaseDescriptor getDatabaseDescriptor(CommandParameters params, CallbackHandler handler, DescriptorType descriptorType) throws KeyManagerException {
		// Dispatches on the role only; each private builder has its own order for choosing the
		// database type. A null role makes the enum switch throw NullPointerException.
		DatabaseDescriptor  returnValue = null;
		
		switch (descriptorType) {
			case Source:
				returnValue = getSourceDescriptor(params, handler);
				break;
			case Target:
				returnValue = getTargetDescriptor(params, handler);
				break;
			case Secondary:
				returnValue = getSecondaryDescriptor(params, handler);
				break;
		}
		
		return returnValue;
	}
	
	/** Get a database descriptor of the same kind as the source, but of newType.
	 * 
	 * @param descriptor	The descriptor from which attribute values are copied.
	 * @param newType	The type that the new descriptor will be cast to.
	 * 
	 * @return a DatabaseDescriptor loaded with the information
	 * @throws KeyManagerException 
	 */
	public static DatabaseDescriptor getDatabaseDescriptor(DatabaseDescriptor descriptor, DatabaseType newType) throws KeyManagerException {
		DatabaseDescriptor returnValue = null;
		
		// The new descriptor copies only the file name string and raw password. It gets no
		// callback handler and always has the Source role. CMS copies start with no stash and no
		// expiry, and PKCS12 copies have isPfx false. Every other type, including the PKCS11 ones,
		// becomes a plain descriptor whose type is newType.
		switch (newType) {
			case CMS:
				returnValue = CMSDatabaseDescriptorImpl.getDescriptor(descriptor);
				break;
			case PKCS12:
				returnValue = PKCS12DatabaseDescriptorImpl.getDescriptor(descriptor);
				break;
			default:
				returnValue = DatabaseDescriptorImpl.getDescriptor(descriptor, newType);
				break;
		}
		
		return returnValue;
	}
	
	private static DatabaseDescriptor getSecondaryDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException{
		DatabaseDescriptor returnValue = null;
		
		// An explicit SecondaryDbType wins; otherwise the SecondaryDb file extension decides, and
		// an unrecognised extension falls back to the default type.
		DatabaseType dbType = params.isParameterPresent(Parameter.SecondaryDbType)? params.getSecondaryDbType() : deriveDatabaseType( new FileName(params.getSecondaryDb()));
		
		switch (dbType) {
			case CMS:
				returnValue = CMSDatabaseDescriptorImpl.getSecondaryDescriptor(params, handler);
				break;
			case PKCS12:
				returnValue = PKCS12DatabaseDescriptorImpl.getSecondaryDescriptor(params, handler);
				break;
			// Both PKCS11 kinds are refused as a secondary database, so a token can only be a
			// source or target.
			case PKCS11Config:
			case PKCS11Direct:
				throw new InternalKeyManagerException(ExceptionReason.INVALID_OPERATION, "PKCS11Direct db cannot be secondary");
			// The generic builder recomputes the same type from the parameters itself rather than
			// receiving dbType.
			default:
				returnValue = DatabaseDescriptorImpl.getSecondaryDescriptor(params, handler);
		}
		
		return returnValue;
	}
	
	private static DatabaseDescriptor getTargetDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException{
		DatabaseDescriptor returnValue = null;
		
		DatabaseType dbType = null;
		
		// Precedence is TargetType, then the Target file extension, then Crypto. With Crypto, a
		// RelativeSlotNumber selects the direct slot form and its absence selects the config form.
		// With none of these, NO_TARGET_DATABASE_SPECIFIED is thrown.
		if (params.isParameterPresent(Parameter.TargetType)) {
			dbType = params.getTargetType();
		} else if (params.isParameterPresent(Parameter.Target)) {
			dbType = deriveDatabaseType(new FileName(params.getTarget()));
		} else if (params.isParameterPresent(Parameter.Crypto)) {
			// If Crypto is specified then the type must be PKCS11 but we need to distinguish between Direct and Config.
			dbType = params.isParameterPresent(Parameter.RelativeSlotNumber)? DatabaseType.PKCS11Direct : DatabaseType.PKCS11Config;
		} else {
			// The target is not defined, throw an exception
			throw new InternalKeyManagerException(ExceptionReason.NO_TARGET_DATABASE_SPECIFIED);
		}
		
		switch (dbType) {
			case CMS:
				returnValue = CMSDatabaseDescriptorImpl.getTargetDescriptor(params, handler);
				break;
			case PKCS12:
				returnValue = PKCS12DatabaseDescriptorImpl.getTargetDescriptor(params, handler);
				break;
			// The PKCS11 builders receive the role explicitly so the descriptor records itself as
			// a Target.
			case PKCS11Direct:
				returnValue = PKCS11ImplDatabaseDescriptorDirectImpl.getDescriptor(params, handler, DescriptorType.Target);
				break;
			case PKCS11Config:
				returnValue = PKCS11ImplDatabaseDescriptorConfigImpl.getDescriptor(params, handler, DescriptorType.Target);
				break;
			default:
				// Types without a dedicated class get a plain descriptor carrying the chosen type.
				returnValue = DatabaseDescriptorImpl.getTargetDescriptor(params, handler, dbType);
		}

		return returnValue;
	}
	
	
	private static DatabaseDescriptor getSourceDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException{
		DatabaseDescriptor returnValue = null;
		
		DatabaseType dbType = null;
		
		// Precedence is Type, OldFormat, the DatabaseName extension, Crypto (slot present means
		// direct), and finally File alone, which means PKCS12. An earlier match wins: with both
		// DatabaseName and Crypto given, the file extension decides and Crypto is not consulted.
		if (params.isParameterPresent(Parameter.Type)) {
			dbType = params.getType();
		} else if (params.isParameterPresent(Parameter.OldFormat)) {
			dbType = params.getOldFormat();
		} else if (params.isParameterPresent(Parameter.DatabaseName)) {
			dbType = deriveDatabaseType(new FileName(params.getDatabaseName()));
		} else if (params.isParameterPresent(Parameter.Crypto)) {
			// If Crypto is specified then the type must be PKCS11 but we need to distinguish between Direct and Config.
			dbType = params.isParameterPresent(Parameter.RelativeSlotNumber)? DatabaseType.PKCS11Direct : DatabaseType.PKCS11Config;
		} else if (params.isParameterPresent(Parameter.File)) {
			dbType = DatabaseType.PKCS12;
		} else {
			// The source is not defined, throw an exception
			throw new InternalKeyManagerException(ExceptionReason.NO_SOURCE_DATABASE_SPECIFIED);
		}
		
		// If the pfx parameter is specified, the type must be pkcs12
		if (params.isParameterPresent(Parameter.Pfx)) {
			// This check runs after the type is chosen. A true Pfx with any resolved type other
			// than PKCS12 throws INVALID_PFX_OPTION, while a Pfx parameter that is present but
			// false is accepted.
			if (params.isPfx()) {
				if (dbType != DatabaseType.PKCS12) {
					throw new KeyManagerException(ExceptionReason.INVALID_PFX_OPTION);
				}
			}
		}
		
		switch (dbType) {
			case CMS:
				returnValue = CMSDatabaseDescriptorImpl.getDescriptor(params, handler);
				break;
			case PKCS12:
				// The PKCS12 builder reads DatabaseName and falls back to File, matching the
				// File-only branch above.
				returnValue = PKCS12DatabaseDescriptorImpl.getDescriptor(params, handler);
				break;
			case PKCS11Direct:
				returnValue = PKCS11ImplDatabaseDescriptorDirectImpl.getDescriptor(params, handler, DescriptorType.Source);
				break;
			case PKCS11Config:
				returnValue = PKCS11ImplDatabaseDescriptorConfigImpl.getDescriptor(params, handler, DescriptorType.Source);
				break;
			default:
				returnValue = DatabaseDescriptorImpl.getDescriptor(params, handler, dbType);
		}

		return returnValue;
	}
	
	/** Get the database type to be used for a database based on it's filename extension.
	 * 
	 * If the input string is not a database extension then the default database type
	 * will be returned.
	 * 
	 * @param name	The filename from the parameters.
	 * 
	 * @return The appropriate database type based on the filename extension.
	 */
	public static DatabaseType deriveDatabaseType(FileName name) { 
		// The extension is mapped through DatabaseType, and an UNKNOWN result is replaced by the
		// default type. Callers therefore cannot tell an unrecognised extension from one that maps
		// to the default.
		String suffixString = name.getFileExtension();
		DatabaseType returnValue = DatabaseType.getTypeForExtension(suffixString);
		if (returnValue == DatabaseType.UNKNOWN) {
			returnValue = DatabaseType.getDefaultType();
		}
		
		return returnValue;
	}

	/** Master database descriptor class from which all others subclass
	 * Contains at least a filename, password and database type.
	 *
	 */
	public interface DatabaseDescriptor{
		
		/** Get the password for this database
		 * 
		 * @param promptIfNull Determines if the password name should be obtained by calling the password callback handler
		 * @param create Determines if the database is being created (passed to the password callback handler).
		 * 
		 * @return the password specified in the parameters 
		 */
		public String getPassword(boolean promptIfNull, boolean create) throws KeyManagerException, CancelledException; 
		
		/**
		 * Implementations here start at true; the CMS descriptor consults this flag when deciding
		 * whether StashDBPassword is allowed.
		 */
		public boolean isPasswordProtected();
		
		/**
		 * Changes only the flag; the stored password is untouched.
		 */
		public void setPasswordProtected(boolean value);
		
		/** Get the raw password value for a database.
		 * 
		 * Returns null if no password is in the descriptor.
		 * 
		 * @return The password associated with the descriptor.
		 */
		public String getPassword();
		
		/** Get the database type
		 * 
		 * @return The database type of this descriptor.
		 */
		public DatabaseType getType();
		
		/** Get the database name
		 * 
		 * @return a filename
		 */
		public String getFileNameString();
		
		/** Get the database name
		 * 
		 * @return a filename
		 */
		public FileName getFileName();
		
		/**
		 * The name is wrapped in a new FileName, which also changes equals and hashCode for
		 * implementations that key on the file name.
		 */
		public void setFileName(String name);
		
		
		/**
		 * Changes only the reported type, not the implementing class, so a CMS descriptor given
		 * another type keeps its CMS stash and expiry behaviour.
		 */
		public void setType(DatabaseType newType);
		
		
		/** Get a parameter map of the parameters required to specify the database, either as a source or target.
		 * 
		 * @param isTarget True if they reference the target database, false they are the source.
		 * 
		 * @return The parameter map
		 * 
		 * @throws KeyManagerException 
		 */
		public ParameterMap getDatabaseParameters(boolean isTarget) throws KeyManagerException;
		
		/**
		 * Stores the value directly without prompting; a later getPassword(true, ...) will not
		 * prompt while it is non-null.
		 */
		public void setPassword(String fromUser);
		
		/**
		 * Reports whether a command type may act on this database; each implementation refines the
		 * base answer.
		 */
		public boolean allowsAction(CommandType action);
		
		/**
		 * Reads NewPassword from the parameters; the CMS implementation also resets its stash and
		 * expiry state here.
		 */
		public void setPassword(CommandParameters params) throws KeyManagerException;
	}

	
	/** Master database descriptor implementation.
	 * 
	 *
	 */
	private static class DatabaseDescriptorImpl implements DatabaseDescriptor {
		/** Name of the file */
		protected FileName fileName;
		
		/** Password if one was specified on the command */
		private String password;
		
		/** Callback handler that can be used to get a password if one was not in the parameters */
		private CallbackHandler passwordCallbackHandler;
		
		/** The type of database this is */
		private DatabaseType type;
		
		/** The type of descriptor this is */
		private DescriptorType descriptorType;

		/** Boolean flag to specify whether or not this database is password protected */
		private boolean isPasswordProtected = true;
		
		/**
		 * Equality uses only the exact runtime class and the file name, so password, type and role
		 * are ignored. A CMS descriptor and a plain descriptor for the same file are not equal.
		 */
		@Override
		public boolean equals(Object o) {
			boolean returnValue = false;
			if(o.getClass().equals(this.getClass())) {
				returnValue = ((DatabaseDescriptorImpl) o).fileName.equals(this.fileName);
			}
			
			return returnValue;
		}
		
		/**
		 * Combines the same two inputs as equals, so equal descriptors share a hash.
		 */
		public int hashCode() {
			return getClass().hashCode() + fileName.hashCode();
		}
		
		/** Simple constructor called from the builder to create the object.
		 * 
		 * @param fileName	The filename
		 * @param password	The password
		 * @param handler	The password callback handler
		 * @param type		The type of database (see Enums)
		 * @throws KeyManagerException 
		 */
		public DatabaseDescriptorImpl(String fileName, String password, CallbackHandler handler, DatabaseType type, DescriptorType descriptorType) throws KeyManagerException {
			// A null password is allowed; it means getPassword(true, ...) will later ask the
			// handler for one.
			super();
			this.fileName = new FileName (fileName);
			this.password = password;
			this.passwordCallbackHandler = handler;
			this.type = type;
			this.descriptorType = descriptorType;
		}
		
		public DatabaseDescriptorImpl(DatabaseDescriptor descriptor, DatabaseType newType) throws KeyManagerException {
			// Copies the name and raw password only; the role becomes Source and there is no
			// handler.
			this(descriptor.getFileNameString(), descriptor.getPassword(), null, newType, DescriptorType.Source);
		}
		
		/**
		 * Prompts only when nothing is stored and the caller asked for prompting. The answer is
		 * stored through updateDescriptor, so later calls return it without asking again. The
		 * callback is told the type, role, file name and whether the database is being created.
		 */
		public String getPassword(boolean promptIfNull, boolean create) throws KeyManagerException, CancelledException {
			if (password == null && promptIfNull) {
				KeymanPasswordCallback callback = new KeymanPasswordCallback(type, descriptorType, fileName.toString(), create);
				
				try {
					// Call the password callback handler
					passwordCallbackHandler.handle(new Callback[] {callback});
				} catch (IOException ioe) {
					// Handler failures are wrapped: I/O problems as IO_ERROR, an unhandled
					// callback kind as an internal UNSUPPORTED_CALLBACK error.
					throw new KeyManagerException(ExceptionReason.IO_ERROR, ioe);
				} catch (UnsupportedCallbackException uce) {
					throw new InternalKeyManagerException(ExceptionReason.UNSUPPORTED_CALLBACK, uce);
				}
				
				// A null map means the user cancelled. An empty password is rejected before
				// anything is stored, so the descriptor keeps its null password and a later call
				// prompts again.
				ParameterMap map = callback.getPasswordMap();
				if (map == null) {
					throw new CancelledException();
				} else if (((String) map.get(Parameter.Password)).length() == 0) {
					throw new KeyManagerException(ExceptionReason.PASSWORD_CANNOT_BE_NULL);
				}
				// This is an overridable hook; the CMS subclass also takes stash and expiry
				// answers from the same map.
				updateDescriptor(map);
			}

			// This may still be null when promptIfNull is false.
			return password;
		}
		
		
		public boolean isPasswordProtected() {
			return isPasswordProtected;
		}

		public void setPasswordProtected(boolean value) {
			isPasswordProtected = value;
		}
		
		/**
		 * Subclasses extend this to read more keys from the prompt result; this base version takes
		 * only the password.
		 */
		protected void updateDescriptor(ParameterMap map) {
			this.password = (String) map.get(Parameter.Password);
		}
		
		@Override
		public String getPassword() {
			return this.password;
		}

		@Override
		public DatabaseType getType() {
			return this.type;
		}
		
		@Override
		public String getFileNameString() {
			return fileName.toString();
		}
		
		public FileName getFileName() {
			return this.fileName;
		}

		/**
		 * Builds a Source descriptor from DatabaseName, with Password when it is present;
		 * otherwise the password is left for prompting.
		 */
		public static DatabaseDescriptor getDescriptor(CommandParameters params, CallbackHandler handler, DatabaseType type) throws KeyManagerException {
			// Fetch the password
			String password = null;
			if(params.isParameterPresent(Parameter.Password)) {
				password = params.getPassword();
			}
			
			return (new DatabaseDescriptorImpl(params.getDatabaseName(), password, handler, type, DescriptorType.Source));
		}
		
		public static DatabaseDescriptor getDescriptor(DatabaseDescriptor descriptor, DatabaseType newType) throws KeyManagerException {
			return (new DatabaseDescriptorImpl(descriptor, newType));
		}
		
		/**
		 * Builds a Target descriptor from Target and TargetPassword, using the type the factory
		 * already chose.
		 */
		public static DatabaseDescriptor getTargetDescriptor(CommandParameters params, CallbackHandler handler, DatabaseType type) throws KeyManagerException {
			// Fetch the password
			String password = null;
			if(params.isParameterPresent(Parameter.TargetPassword)) {
				password = params.getTargetPassword();
			}
			
			return (new DatabaseDescriptorImpl(params.getTarget(), password, handler, type, DescriptorType.Target));
		}

		public static DatabaseDescriptor getSecondaryDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException {
			// Fetch the password
			String password = null;
			if(params.isParameterPresent(Parameter.SecondaryDbPassword)) {
				password = params.getSecondaryDbPassword();
			}
			
			// This repeats the factory's secondary rule: explicit SecondaryDbType first, otherwise
			// the file extension with the default-type fallback.
			DatabaseType dbType = params.isParameterPresent(Parameter.SecondaryDbType)? params.getSecondaryDbType() : deriveDatabaseType(new FileName(params.getSecondaryDb()));
			
			return (new DatabaseDescriptorImpl(params.getSecondaryDb(), password, handler, dbType, DescriptorType.Secondary));
		}
		
		public void setFileName(String name) {
			this.fileName = new FileName(name);
		}
		
		public void setType(DatabaseType newType) {
			this.type = newType;
		}
		
		/**
		 * Uses the raw password, so a password not yet prompted for is put as null. Target keys
		 * are Target, TargetPassword and TargetType; source keys are DatabaseName, Password and
		 * Type.
		 */
		public ParameterMap getDatabaseParameters(boolean isTarget) throws KeyManagerException {
			ParameterMap params = new ParameterMap();
			if (isTarget) {
				params.put(Parameter.Target, getFileName().toString() );
				params.put(Parameter.TargetPassword, getPassword());
				params.put(Parameter.TargetType, getType());
			} else {
				params.put(Parameter.DatabaseName, getFileName().toString() );
				params.put(Parameter.Password, getPassword());
				params.put(Parameter.Type, getType());
			}
			
			return params;
		}
		
		@Override
		public String toString() {
			// Shows the localized "Label.Database" text followed by the file name.
			return Messages.getString("Label.Database")+" "+fileName;
		}

		public void setPassword(String newPassword) {
			password = newPassword;
		}
		
		@Override
		public boolean allowsAction(CommandType action) {
			// Every action is allowed except StashDBPassword and DisplayDBPasswordExpiry. The
			// three cases listed first return the same true as the default and exist so subclasses
			// can defer to this method.
			boolean returnValue = true;
			
			switch (action) { 
				case ExportCert:
				case ConvertDB:
				case ChangeDBPassword:
					returnValue = true;
					break;
				case StashDBPassword:
				case DisplayDBPasswordExpiry:
					returnValue = false;
					break;
			}
			return returnValue;
		}
		
		@Override
		public void setPassword(CommandParameters params) throws KeyManagerException {
			// Without NewPassword the current password is kept.
			if (params.isParameterPresent(Parameter.NewPassword)) {
				password = params.getNewPassword();
			}
		}
	}
	
	/**
	 * The expiry setter takes an absolute time in seconds since the epoch, while command
	 * parameters give expiry in days and are converted inside the implementation.
	 */
	public interface CMSDatabaseDescriptor extends DatabaseDescriptor {
		boolean isUseStash();
		void setPasswordExpiryTimeSinceEpoch(int time);
		int getPasswordExpiryTime();
		void setStash(boolean value);
	}
	
	/**
	 * Adds a stash flag and an expiry time, both set from command parameters, from the prompt
	 * result map or directly through the setters.
	 */
	private static class CMSDatabaseDescriptorImpl extends DatabaseDescriptorImpl implements CMSDatabaseDescriptor {
		
		/** Flag indicating if this is to use a stash */
		private boolean useStash = false;
		
		/**
		 * Zero means no expiry; any other value is seconds since the epoch.
		 */
		private int passwordExpiryTime = 0;
		
		public CMSDatabaseDescriptorImpl(String fileName, String password, CallbackHandler handler, boolean useStash, int passwordExpiry, DescriptorType descriptorType) throws KeyManagerException {
			super(fileName, password, handler, DatabaseType.CMS,descriptorType);
			
			this.useStash = useStash;
			// The passwordExpiry argument is in days and is turned into an absolute time; 0 is
			// stored unchanged as no expiry.
			if (passwordExpiry != 0) {
				setPasswordExpiryTime(passwordExpiry);
				
			} else { // Expire was unspecified on the command
				this.passwordExpiryTime = passwordExpiry;
			}
		}
		
		public CMSDatabaseDescriptorImpl(DatabaseDescriptor descriptor) throws KeyManagerException {
			// The copy carries no stash, no expiry and no handler, and has the Source role.
			this(descriptor.getFileNameString(), descriptor.getPassword(), null, false, 0, DescriptorType.Source);
		}
		
		/**
		 * Adds the day count to the current local calendar time and keeps whole seconds cast to
		 * int. For example, with the current time at 1,700,000,000 seconds and days = 1, the
		 * result is 1,700,086,400 when no daylight-saving shift falls in that day. A negative
		 * count gives a time in the past.
		 */
		private void setPasswordExpiryTime(int days) {
			if (days == 0) {
				this.passwordExpiryTime = 0; 
			} else {  // Convert expire days to seconds since epoch
				Calendar tempCal = Calendar.getInstance();
			    tempCal.add(Calendar.DAY_OF_YEAR, days);
			
				this.passwordExpiryTime = (int) (tempCal.getTimeInMillis() / 1000L);
			}
		}

		public boolean isUseStash() {
			return useStash;
		}

		public int getPasswordExpiryTime() {
			return passwordExpiryTime;
		}
		
		public static CMSDatabaseDescriptor getDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException {
			
			// A missing Expire parameter means 0, i.e. no expiry.
			int expire = params.isParameterPresent(Parameter.Expire)? params.getExpire() : 0;
			
			boolean stash = false;
			// An explicit StashPassword value wins; otherwise the stored setting for the default
			// stashing state decides.
			if (params.isParameterPresent(Parameter.StashPassword)) {
				stash = params.isStash();
			} else { // Stash password was unspecified on the command
				stash = DefaultPasswordStashingState.getBoolean();
			}
			
			// The four branches differ only in the stash flag and whether Password was supplied. A
			// null password defers to prompting in getPassword.
			if (stash) {
				
				if(params.isParameterPresent(Parameter.Password)) {
					return new CMSDatabaseDescriptorImpl(params.getDatabaseName(), params.getPassword(), handler, true, expire, DescriptorType.Source);
				} else {
					return new CMSDatabaseDescriptorImpl(params.getDatabaseName(), null, handler, true, expire, DescriptorType.Source);
				}
				
			} else { // no stash, prompt for password
				
				if(params.isParameterPresent(Parameter.Password)) {
					return new CMSDatabaseDescriptorImpl(params.getDatabaseName(), params.getPassword(), handler, false, expire, DescriptorType.Source);
				} else {
					return new CMSDatabaseDescriptorImpl(params.getDatabaseName(), null, handler, false, expire, DescriptorType.Source);
				}			
			}
		}
		
		public static CMSDatabaseDescriptor getDescriptor(DatabaseDescriptor descriptor) throws KeyManagerException {
			return new CMSDatabaseDescriptorImpl(descriptor);
		}
		
		/**
		 * Secondary CMS descriptors never stash and never expire; only the password comes from the
		 * parameters.
		 */
		public static DatabaseDescriptor getSecondaryDescriptor(CommandParameters params,	CallbackHandler handler) throws KeyManagerException {
			boolean stash = false;
			if (params.isParameterPresent(Parameter.SecondaryDbPassword)) {
				return new CMSDatabaseDescriptorImpl(params.getSecondaryDb(), params.getSecondaryDbPassword(), handler, stash, 0, DescriptorType.Secondary);
			} else { // no stash, prompt for password
				return new CMSDatabaseDescriptorImpl(params.getSecondaryDb(), null, handler, stash, 0, DescriptorType.Secondary);
			}		
		}

		/**
		 * Target CMS descriptors are built the same way: no stash, no expiry, and TargetPassword
		 * when it is present.
		 */
		public static DatabaseDescriptor getTargetDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException {
			boolean stash = false;
			if (params.isParameterPresent(Parameter.TargetPassword)) {
				return new CMSDatabaseDescriptorImpl(params.getTarget(), params.getTargetPassword(), handler, stash, 0, DescriptorType.Target);
			} else { // no stash, prompt for password
				return new CMSDatabaseDescriptorImpl(params.getTarget(), null, handler, stash, 0, DescriptorType.Target);
			}
		}
		
		@Override
		public boolean allowsAction(CommandType action) {
			// Stashing is allowed only while the database is marked password protected, and expiry
			// display is always allowed. Every other action falls back to the base rules.
			boolean returnValue = true;
			switch (action) {
				case StashDBPassword:
					returnValue = isPasswordProtected();
					break;
				case DisplayDBPasswordExpiry:
					returnValue = true;
					break;
				default:
					returnValue = super.allowsAction(action);
					break;
			}
			
			return returnValue;
		}
		
		/**
		 * The prompt result may also carry StashPassword as a Boolean and Expire as an Integer
		 * number of days. The days go through the same conversion to seconds since the epoch.
		 */
		protected void updateDescriptor(ParameterMap map) {
			super.updateDescriptor(map);
			if( map.containsKey(Parameter.StashPassword) ) {
				this.useStash = (Boolean) map.get(Parameter.StashPassword);
			}
			if( map.containsKey(Parameter.Expire) ) {
				this.setPasswordExpiryTime( (Integer) map.get(Parameter.Expire));
			}
		}
		
		/**
		 * The stash flag is reset on every call, to the explicit value or to the default setting,
		 * even when no NewPassword was given. The expiry changes only when Expire is present.
		 */
		public void setPassword(CommandParameters params) throws KeyManagerException {
			super.setPassword(params);
			if (params.isParameterPresent(Parameter.StashPassword)) {
				useStash = params.isStash();
			} else { // Stash password was unspecified on the command
				useStash = DefaultPasswordStashingState.getBoolean();
			}
			
			if (params.isParameterPresent(Parameter.Expire)) {
				this.setPasswordExpiryTime(params.getExpire());
			}
		}
		
		public void setStash(boolean value) {
			this.useStash = value;
		}
		
		/**
		 * Stores the value as given, with no day conversion, so callers must already pass seconds
		 * since the epoch.
		 */
		public void setPasswordExpiryTimeSinceEpoch(int time) {
			this.passwordExpiryTime = time;
		}
	}
	
	/**
	 * Adds whether the file is treated as a PFX file.
	 */
	public interface PKCS12DatabaseDescriptor extends DatabaseDescriptor{

		boolean isPfxFile();
	}
	
	private static class PKCS12DatabaseDescriptorImpl extends DatabaseDescriptorImpl implements PKCS12DatabaseDescriptor{
		private boolean isPfxFile;

		protected PKCS12DatabaseDescriptorImpl(String fileName, String password, CallbackHandler handler, boolean isPfx, DescriptorType descriptorType) throws KeyManagerException {
			super(fileName, password, handler, DatabaseType.PKCS12, descriptorType);
			
			this.isPfxFile = isPfx;
		}
		
		public PKCS12DatabaseDescriptorImpl(DatabaseDescriptor descriptor) throws KeyManagerException {
			this(descriptor.getFileNameString(), descriptor.getPassword(), null, false, DescriptorType.Source);
		}
		
		public boolean isPfxFile() {
			return isPfxFile;
		}
		
		public static PKCS12DatabaseDescriptor getDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException {
			
			// DatabaseName wins, and File is used when it is absent; this matches the source rule
			// that lets File alone select PKCS12.
			String fileName = params.isParameterPresent(Parameter.DatabaseName)? params.getDatabaseName() : params.getFile();
			
			// Fetch the password
			String password = null;
			if(params.isParameterPresent(Parameter.Password)) {
				password = params.getPassword();
			}
			
			
			// The file counts as PFX when the Pfx parameter is present and true, or when its
			// extension maps to the PFX type.
			boolean isPfx = (params.isParameterPresent(Parameter.Pfx) && params.isPfx()) || (deriveDatabaseType(new FileName(fileName)) == DatabaseType.PFX);
			
			return new PKCS12DatabaseDescriptorImpl(fileName, password, handler, isPfx, DescriptorType.Source);
		}
		
		/**
		 * Target PKCS12 descriptors always have isPfx false, whatever the file extension.
		 */
		public static DatabaseDescriptor getTargetDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException {
			
			String fileName = params.getTarget();
			
			// Fetch the password
			String password = null;
			if(params.isParameterPresent(Parameter.TargetPassword)) {
				password = params.getTargetPassword();
			}
			
			return new PKCS12DatabaseDescriptorImpl(fileName, password, handler, false, DescriptorType.Target);
		}
		
		public static PKCS12DatabaseDescriptor getDescriptor(DatabaseDescriptor descriptor) throws KeyManagerException {
			return (new PKCS12DatabaseDescriptorImpl(descriptor));
		}
		
		/**
		 * Secondary PKCS12 descriptors also always have isPfx false.
		 */
		public static PKCS12DatabaseDescriptor getSecondaryDescriptor(CommandParameters params, CallbackHandler handler) throws KeyManagerException {
			// Fetch the password
			String password = null;
			if(params.isParameterPresent(Parameter.SecondaryDbPassword)) {
				password = params.getSecondaryDbPassword();
			}

			return (new PKCS12DatabaseDescriptorImpl(params.getSecondaryDb(), password, handler, false, DescriptorType.Secondary));
		}
	}
	
	/**
	 * Through DescriptorContainer, every PKCS11 descriptor may also carry a secondary database
	 * descriptor.
	 */
	public interface PKCS11ImplDatabaseDescriptor extends DescriptorContainer {
		public String getName();
		public String getProvider();
	}
	
	public interface PKCS11ImplDatabaseDescriptorConfig extends PKCS11ImplDatabaseDescriptor {
		public String getTokenLabel();
	}
	
	public interface PKCS11ImplDatabaseDescriptorDirect extends PKCS11ImplDatabaseDescriptor {
		public int getSlotNumber();
	}
	
	/**
	 * The inherited file name holds the crypto module value, not a key database file, and
	 * secondaryDb may be null.
	 */
	private static abstract class AbstractPKCS11ImplDatabaseDescriptor extends DatabaseDescriptorImpl implements PKCS11ImplDatabaseDescriptor {
		private DatabaseDescriptor secondaryDb;
		
		public AbstractPKCS11ImplDatabaseDescriptor(String fileName, String password, CallbackHandler handler, DatabaseType type, DatabaseDescriptor secondaryDb, DescriptorType descriptorType) throws KeyManagerException {
			super(fileName, password, handler, type, descriptorType);
			this.secondaryDb        = secondaryDb;
		}
		
		@Override
		public DatabaseDescriptor getSecondaryDescriptor() {
			return this.secondaryDb;
		}
		
		@Override
		public ParameterMap getDatabaseParameters(boolean isTarget) throws KeyManagerException {
			ParameterMap params = new ParameterMap();
			
			params.put(Parameter.Crypto, getFileName().toString());

			if (isTarget) {
				params.put(Parameter.SecondPassword, getPassword());
				params.setTargetDescriptor(this);
			} else {
				params.put(Parameter.Password, getPassword());
				params.setSourceDescriptor(this);
			}
			
			return params;
		}

		@Override
		public boolean allowsAction(CommandType action) {
			// Conversion, password change and certificate export are refused for tokens. Stashing
			// and expiry display are refused through the base rules, and everything else is
			// allowed.
			boolean returnValue = true;
			switch (action) {
				case ConvertDB:
				case ChangeDBPassword:
				case ExportCert:
					returnValue = false;
					break;
				default:
					returnValue = super.allowsAction(action);
					break;
			}
			
			return returnValue;
		}

		@Override
		public String getProvider() {
			// Returns a fixed provider name; the config subclass appends its token label.
			return "IBMPKCS11Impl";
		}
	}
	
	private static class PKCS11ImplDatabaseDescriptorConfigImpl extends AbstractPKCS11ImplDatabaseDescriptor implements PKCS11ImplDatabaseDescriptorConfig{
		private String tokenLabel;

		public PKCS11ImplDatabaseDescriptorConfigImpl(String fileName, String password, String tokenLabel, CallbackHandler handler, DatabaseDescriptor secondaryDb, DescriptorType descriptorType) throws KeyManagerException {
			super(fileName, password, handler, DatabaseType.PKCS11Config, secondaryDb, descriptorType);
			this.tokenLabel = tokenLabel;
		}
		
		@Override
		public String getTokenLabel() {
			return tokenLabel;
		}
		
		@Override
		public String getName() {
			// The token label serves as the display name.
			return tokenLabel;
		}

		public static PKCS11ImplDatabaseDescriptorConfigImpl getDescriptor(CommandParameters params, CallbackHandler handler, DescriptorType descriptorType) throws KeyManagerException {
			
			// Crypto and the token label are taken as given. Any KeyManagerException while reading
			// the crypto password becomes a null password, which defers to prompting.
			String fileName = params.getCrypto();
			String tokenLabel = params.getTokenLabel();
			
			String password;
			try {
				password = params.getCryptoPassword();
			} catch (KeyManagerException kme) {
				password = null;
			}
			
			DatabaseDescriptor secondary = null;
			// A secondary database is built by calling back into the factory with the Secondary
			// role; a PKCS11 type there is rejected by getSecondaryDescriptor.
			if (params.isParameterPresent(Parameter.SecondaryDb)) {
				secondary = getDatabaseDescriptor(params, handler, DescriptorType.Secondary);
			}
			
			return (new PKCS11ImplDatabaseDescriptorConfigImpl(fileName, password, tokenLabel, handler, secondary, descriptorType));
		}

		@Override
		public ParameterMap getDatabaseParameters(boolean isTarget) throws KeyManagerException {
			// Adds TokenLabel to the base map. The Crypto, password and descriptor entries end
			// with the same values the base method already set.
			ParameterMap params = super.getDatabaseParameters(isTarget);
			
			params.put(Parameter.TokenLabel, this.tokenLabel);
			params.put(Parameter.Crypto, getFileName().toString());
			params.put(Parameter.TokenLabel, this.tokenLabel);

			if (isTarget) {
				params.put(Parameter.SecondPassword, getPassword());
				params.setTargetDescriptor(this);
			} else {
				params.put(Parameter.Password, getPassword());
				params.setSourceDescriptor(this);
			}
			
			return params;
		}
		
		@Override
		public String toString() {
			// Shows the localized crypto token label text followed by the token label.
			return Messages.getString("Label.CryptoToken")+" "+tokenLabel;
		}

		@Override
		public boolean equals(Object o) {
			boolean returnValue = false;
			// Requires base equality (same class and file name) plus equal token labels, where two
			// null labels count as equal.
			if(super.equals(o) && o instanceof PKCS11ImplDatabaseDescriptorConfigImpl) {
				String otherLabel = ((PKCS11ImplDatabaseDescriptorConfigImpl) o).tokenLabel;
				returnValue = (this.tokenLabel == null ? otherLabel == null : this.tokenLabel.equals(otherLabel));
			}
			
			return returnValue;
		}
		
		public int hashCode() {
			// Uses the class and label only, leaving out the file name; this is still consistent
			// with equals, since equal objects share both.
			return getClass().hashCode() + (tokenLabel == null ? 0 : tokenLabel.hashCode());
		}
		
		@Override
		public String getProvider() {
			// For example, a token label of "tok1" gives "IBMPKCS11Impl-tok1".
			return super.getProvider()+"-"+tokenLabel;
		}

	}
	
	private static class PKCS11ImplDatabaseDescriptorDirectImpl extends AbstractPKCS11ImplDatabaseDescriptor implements PKCS11ImplDatabaseDescriptorDirect{
		private int slotNumber;

		public PKCS11ImplDatabaseDescriptorDirectImpl(String fileName, String password, int slotNumber, CallbackHandler handler, DatabaseDescriptor secondaryDb, DescriptorType descriptorType) throws KeyManagerException {
			super(fileName, password, handler, DatabaseType.PKCS11Direct, secondaryDb, descriptorType);
			this.slotNumber = slotNumber;
		}
		
		@Override
		public int getSlotNumber() {
			return slotNumber;
		}
		
		@Override
		public String getName() {
			// Formats the localized "Label.Slot" pattern with the slot number.
			return MessageFormat.format(Messages.getString("Label.Slot"), slotNumber);
		}
		
		public static PKCS11ImplDatabaseDescriptorDirectImpl getDescriptor(CommandParameters params, CallbackHandler handler, DescriptorType descriptorType) throws KeyManagerException {
			String fileName;
			// A blank Crypto falls back to the default crypto module setting. If that is blank
			// too, NO_CRYPTO_MODULE_SPECIFIED is thrown with the setting's property key.
			if (params.getCrypto().trim().equals("")) {
				if(DefaultCryptoModule.getString().trim().equals("")) {
					throw new KeyManagerException(ExceptionReason.NO_CRYPTO_MODULE_SPECIFIED, DefaultCryptoModule.getPropertyKey());
				}
				fileName = DefaultCryptoModule.getString();
			} else {
				fileName=params.getCrypto();
			}
			
			int slotNumber = params.getRelativeSlotNumber();
			
			String password;
			try {
				// As in the config builder, a failure to read the crypto password leaves it null,
				// so the password is asked for later.
				password = params.getCryptoPassword();
			} catch (KeyManagerException kme) {
				password = null;
			}
			
			DatabaseDescriptor secondary = null;
			if (params.isParameterPresent(Parameter.SecondaryDb)) {
				secondary = getDatabaseDescriptor(params, handler, DescriptorType.Secondary);
			}
			
			return (new PKCS11ImplDatabaseDescriptorDirectImpl(fileName, password, slotNumber, handler, secondary, descriptorType));
		}

		@Override
		public ParameterMap getDatabaseParameters(boolean isTarget) throws KeyManagerException {
			// Builds its own map instead of extending the base one, adding RelativeSlotNumber
			// beside the module and password entries.
			ParameterMap params = new ParameterMap();
			
			params.put(Parameter.Crypto, getFileName().toString());
			params.put(Parameter.RelativeSlotNumber, this.slotNumber);

			if (isTarget) {
				params.put(Parameter.SecondPassword, getPassword());
				params.setTargetDescriptor(this);
			} else {
				params.put(Parameter.Password, getPassword());
				params.setSourceDescriptor(this);
			}
			
			return params;
		}
		
		@Override
		public String toString() {
			// Shows the crypto token label text followed by the slot number rather than a token
			// label.
			return Messages.getString("Label.CryptoToken")+" "+slotNumber;
		}

		@Override
		public boolean equals(Object o) {
			boolean returnValue = false;
			// Requires base equality (same class and module name) and the same slot number.
			if(super.equals(o) && o instanceof PKCS11ImplDatabaseDescriptorDirectImpl) {
				returnValue = (((PKCS11ImplDatabaseDescriptorDirectImpl) o).slotNumber == this.slotNumber);
			}
			
			return returnValue;
		}
		
		public int hashCode() {
			// Adds the slot number to the base hash; for example, slot 2 adds 2 to the class and
			// file name hash.
			return super.hashCode() + slotNumber;
		}

	}
	
	public interface DescriptorContainer extends DatabaseDescriptor {
		/**
		 * Returns null when no SecondaryDb parameter was given at construction.
		 */
		public DatabaseDescriptor getSecondaryDescriptor();
	}
}
