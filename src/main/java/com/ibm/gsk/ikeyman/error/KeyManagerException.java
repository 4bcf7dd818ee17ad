/*
 * Carries a failure reason code and its message arguments, and builds the text only when
 * getMessage is called. The pattern is looked up by the reason's name, MessageFormat fills it with
 * the stored arguments, and the cause's message is added in parentheses when there is one.
 */
package com.ibm.gsk.ikeyman.error;

import com.ibm.gsk.ikeyman.messages.Messages;

import java.text.MessageFormat;

/**
 * A failure of a key database operation: a reason code plus the arguments of its message. The
 * message text is the bundle entry "Error.<reason>" filled with the arguments.
 */
public class KeyManagerException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * getMessage looks each constant up by name as "Error." + name, so a renamed or added constant
	 * needs a matching bundle entry.
	 */
	public enum ExceptionReason {
		DELETION_FAILED,
		ENTRY_LOAD_ERROR,
		FILE_DELETION_FAILED,
		INCORRECT_PASSWORD,
		INVALID_ENTRY_TYPE,
		INVALID_OPERATION,
		INVALID_PARAMETER,
		INVALID_PFX_OPTION,
		INVALID_REQUEST_FILE,
		IO_ERROR,
		KEY_STORE_ENTRY_SET_ERROR,
		KEY_STORE_LOAD_ERROR,
		NO_CRYPTO_MODULE_SPECIFIED,
		NO_ENTRY_FOR_LABEL,
		NO_REQUEST_FOR_LABEL,
		NO_SOURCE_DATABASE_SPECIFIED,
		NO_SUCH_ALGORITHM,
		NO_TARGET_DATABASE_SPECIFIED,
		NULL_POINTER,
		OUTPUT_FILE_CREATION_ERROR,
		OUTPUT_STREAM_WRITE_ERROR,
		PASSWORD_CANNOT_BE_NULL,
		PKCS11_ERROR,
		PRIVATE_KEY_DECRYPTION_ERROR,
		PRIVATE_KEY_ENCRYPTION_ERROR,
		PUBLIC_KEY_COPY_ERROR,
		RDB_PASSWORD_CHANGE_ERROR,
		RDB_UNINITIALISED,
		RESTRICTED_POLICY_FILES,
		UNINITIALISED_KEY_STORE,
		UNKNOWN_COMMAND,
		UNRECOVERABLE_ENTRY,
		UNRECOVERABLE_KEY,
		UNSUPPORTED_CALLBACK,
		UNSUPPORTED_DATABASE_TYPE,
		UNSUPPORTED_ENCODING;
	}

	private final ExceptionReason m_reason;
	private final String[] m_arguments;

	public KeyManagerException(ExceptionReason reason, String... arguments) {
		this(reason, null, arguments);
	}

	public KeyManagerException(ExceptionReason reason, Throwable cause, String... arguments) {
		super(cause);
		m_reason = reason;
		// A null varargs array becomes an empty one, so MessageFormat gets no arguments. The array
		// is cloned, so later changes to the caller's array do not alter the message.
		m_arguments = arguments == null ? new String[0] : arguments.clone();
	}

	public ExceptionReason getReason() {
		return m_reason;
	}

	public String getMessage() {
		String pattern = Messages.getString("Error." + m_reason.name());
		// The cast passes the arguments as the varargs array itself rather than as one Object; a
		// {0} placeholder in the pattern takes the first argument.
		String text = MessageFormat.format(pattern, (Object[]) m_arguments);
		// A cause whose message is null adds nothing to the text.
		if (getCause() != null && getCause().getMessage() != null) {
			text += " (" + getCause().getMessage() + ")";
		}
		return text;
	}
}
