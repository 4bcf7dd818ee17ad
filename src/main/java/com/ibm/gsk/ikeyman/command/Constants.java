package com.ibm.gsk.ikeyman.command;

import java.util.Locale;

/**
 * Names shared by the commands: parameters, commands, database types and list filters.
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * The command parameters. On the command line each is written as "-" + its name, followed by
	 * its value; names are matched ignoring case.
	 */
	public enum Parameter {
		Crypto, DatabaseName, Dn, Expire, File, Gui, Label, ListFilter, NewPassword, OldFormat, Password, Pfx, RelativeSlotNumber, SecondPassword,
		SecondaryDb, SecondaryDbPassword, SecondaryDbType, Size, StashPassword, Target, TargetPassword, TargetType, Timeout, TokenLabel, Type;

		/**
		 * @return the parameter of that name, ignoring case, or null.
		 */
		public static Parameter forName(String name) {
			for (Parameter p : values()) {
				if (p.name().equalsIgnoreCase(name)) {
					return p;
				}
			}
			return null;
		}
	}

	/**
	 * The commands. The first group is what database descriptors decide on; the others are the
	 * jobs the start class runs.
	 */
	public enum CommandType {
		ExportCert, ConvertDB, ChangeDBPassword, StashDBPassword, DisplayDBPasswordExpiry,
		List, Details, RequestCreate, RequestList, RequestAdd, RequestDelete, RequestWatch, Delete;

		/**
		 * @return the command of that name, ignoring case, or null.
		 */
		public static CommandType forName(String name) {
			for (CommandType c : values()) {
				if (c.name().equalsIgnoreCase(name)) {
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * Database types, each with the file extension that implies it (none for tokens).
	 */
	public enum DatabaseType {
		CMS(".kdb"), PKCS12(".p12"), PFX(".pfx"), JKS(".jks"), JCEKS(".jceks"), PKCS11Config(null), PKCS11Direct(null), UNKNOWN(null);

		private final String m_extension;

		private DatabaseType(String extension) {
			m_extension = extension;
		}

		/**
		 * @param extension a file extension with its dot, e.g. ".kdb"; case is ignored.
		 * @return the type the extension implies, or UNKNOWN.
		 */
		public static DatabaseType getTypeForExtension(String extension) {
			if (extension != null) {
				for (DatabaseType t : values()) {
					if (t.m_extension != null && t.m_extension.equalsIgnoreCase(extension)) {
						return t;
					}
				}
			}
			return UNKNOWN;
		}

		/**
		 * @return the type of a database whose name says nothing: CMS.
		 */
		public static DatabaseType getDefaultType() {
			return CMS;
		}

		/**
		 * @return the type of that name, ignoring case, or null.
		 */
		public static DatabaseType forName(String name) {
			for (DatabaseType t : values()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * Which entries a listing shows.
	 */
	public enum ListFilter {
		All, Personal, CA, Secret;

		public static ListFilter forName(String name) {
			for (ListFilter f : values()) {
				if (f.name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
					return f;
				}
			}
			return null;
		}
	}
}
