/*
 * Holds one command's parameters in a ParameterMap and converts each value when it is read:
 * strings come from toString, database types are resolved by name, ints are parsed and booleans
 * are read leniently. A value may be a typed object put there by the program or text put there by
 * parse, so every converter checks for the typed form first. The public getters are thin wrappers,
 * each naming one Parameter.
 */
package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;

/**
 * The parameters of one command with typed access. Values may be held as text (from the command
 * line) or typed (from a ParameterMap built by the program).
 */
public class CommandParameters {
	private final ParameterMap m_map;

	public CommandParameters(ParameterMap map) {
		m_map = map;
	}

	/**
	 * Reads "-Name value" pairs, Name being a Parameter name in any case.
	 */
	public static CommandParameters parse(String[] args, int from) throws KeyManagerException {
		ParameterMap map = new ParameterMap();
		// Arguments come in pairs starting at index from, so i steps by 2; args {cmd, -db, a.kdb,
		// -pw, x} with from 1 gives two pairs.
		for (int i = from; i < args.length; i += 2) {
			// A token without a leading dash, or one naming no Parameter, is rejected here; this
			// also catches a value given where a name was expected.
			Parameter p = args[i].startsWith("-") ? Parameter.forName(args[i].substring(1)) : null;
			if (p == null) {
				throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, args[i]);
			}
			// A trailing name with no value fails here rather than being dropped.
			if (i + 1 >= args.length) {
				throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, args[i] + " <missing value>");
			}
			map.put(p, args[i + 1]);
		}
		return new CommandParameters(map);
	}

	public ParameterMap getParameterMap() {
		return m_map;
	}

	public boolean isParameterPresent(Parameter p) {
		// Presence means a non-null value, so a key stored with null counts as absent.
		return m_map.get(p) != null;
	}

	private String getString(Parameter p) {
		Object value = m_map.get(p);
		return value == null ? null : value.toString();
	}

	private DatabaseType getDatabaseType(Parameter p) {
		Object value = m_map.get(p);
		// A missing value stays null, while text that forName cannot resolve maps to UNKNOWN, so
		// callers can tell an absent parameter from a bad one.
		if (value == null || value instanceof DatabaseType) {
			return (DatabaseType) value;
		}
		DatabaseType type = DatabaseType.forName(value.toString());
		return type == null ? DatabaseType.UNKNOWN : type;
	}

	private int getInt(Parameter p) throws KeyManagerException {
		Object value = m_map.get(p);
		if (value instanceof Integer) {
			return (Integer) value;
		}
		// Text is trimmed before parsing, so " 30 " gives 30; a non-number is reported as
		// INVALID_PARAMETER along with the flag and the value.
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, e, "-" + p.name() + " " + value);
		}
	}

	private boolean getBoolean(Parameter p) {
		Object value = m_map.get(p);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// An absent value reads as false, and so does any text other than "true" in any case;
		// "yes" gives false.
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	public String getNewPassword() { return getString(Parameter.NewPassword); }
	public String getPassword() { return getString(Parameter.Password); }
	public String getTargetPassword() { return getString(Parameter.TargetPassword); }
	public String getSecondaryDbPassword() { return getString(Parameter.SecondaryDbPassword); }
	public String getDatabaseName() { return getString(Parameter.DatabaseName); }
	public String getTarget() { return getString(Parameter.Target); }
	public String getSecondaryDb() { return getString(Parameter.SecondaryDb); }
	public String getFile() { return getString(Parameter.File); }
	public String getCrypto() { return getString(Parameter.Crypto); }
	public String getTokenLabel() { return getString(Parameter.TokenLabel); }

	public DatabaseType getType() { return getDatabaseType(Parameter.Type); }
	public DatabaseType getOldFormat() { return getDatabaseType(Parameter.OldFormat); }
	public DatabaseType getTargetType() { return getDatabaseType(Parameter.TargetType); }
	public DatabaseType getSecondaryDbType() { return getDatabaseType(Parameter.SecondaryDbType); }

	public boolean isPfx() { return getBoolean(Parameter.Pfx); }
	public boolean isStash() { return getBoolean(Parameter.StashPassword); }
	/** True to show in a dialog what the command would print. */
	public boolean isGui() { return getBoolean(Parameter.Gui); }

	/** Password expiry in days. */
	public int getExpire() throws KeyManagerException { return getInt(Parameter.Expire); }
	public int getRelativeSlotNumber() throws KeyManagerException { return getInt(Parameter.RelativeSlotNumber); }
	public int getSize() throws KeyManagerException { return getInt(Parameter.Size); }
	public int getTimeout() throws KeyManagerException { return getInt(Parameter.Timeout); }

	/**
	 * @return the password of a cryptographic token: SecondPassword if given, else Password.
	 * @throws KeyManagerException PASSWORD_CANNOT_BE_NULL when neither is given.
	 */
	public String getCryptoPassword() throws KeyManagerException {
		if (isParameterPresent(Parameter.SecondPassword)) {
			return getString(Parameter.SecondPassword);
		}
		if (isParameterPresent(Parameter.Password)) {
			return getPassword();
		}
		throw new KeyManagerException(ExceptionReason.PASSWORD_CANNOT_BE_NULL);
	}
}
