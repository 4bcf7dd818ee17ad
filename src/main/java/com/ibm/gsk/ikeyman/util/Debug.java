package com.ibm.gsk.ikeyman.util;

/**
 * Debug log on standard error, written only when the system property keyman.debug is true. It
 * reads the property directly because it also logs while the settings are still being loaded.
 */
public final class Debug {

	private Debug() {
	}

	public static boolean isEnabled() {
		return Boolean.getBoolean("keyman.debug");
	}

	public static void log(String message) {
		if (isEnabled()) {
			System.err.println("[debug] " + message);
		}
	}
}
