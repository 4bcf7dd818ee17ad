package com.ibm.gsk.ikeyman.util;

/**
 * Where setting values are looked up.
 */
public final class SettingLoaderFactory {

	private SettingLoaderFactory() {
	}

	public interface SettingLoader {
		/**
		 * @return the text value of the setting, or null if it is not set.
		 */
		public String getSetting(String key);
	}

	/**
	 * A system property of the key name wins; otherwise the settings file (Settings) is read.
	 */
	public static SettingLoader getFileOrSystemPropertySettingLoader() {
		return new SettingLoader() {
			public String getSetting(String key) {
				String value = System.getProperty(key);
				return value != null ? value : Settings.getString(key);
			}
		};
	}

	public static SettingLoader getSystemPropertySettingLoader() {
		return new SettingLoader() {
			public String getSetting(String key) {
				return System.getProperty(key);
			}
		};
	}

	/**
	 * Asks the loader for the key, then, if it is not set and alternativeKey is not empty, for
	 * alternativeKey.
	 */
	public static SettingLoader getAlternativeKeyLoader(final SettingLoader loader, final String alternativeKey) {
		return new SettingLoader() {
			public String getSetting(String key) {
				String value = loader.getSetting(key);
				if (value == null && alternativeKey != null && alternativeKey.length() > 0) {
					value = loader.getSetting(alternativeKey);
				}
				return value;
			}
		};
	}
}
