package com.ibm.gsk.ikeyman.util;

/**
 * Checks of setting values.
 */
public final class SettingValidatorFactory {

	private SettingValidatorFactory() {
	}

	public interface SettingValidator {
		/**
		 * @throws Exception if the text is not a valid value; the setting then keeps its default.
		 */
		public void validateValue(String value) throws Exception;
	}
}
