/*
 * Loads the properties bundle that settings are read from and answers key lookups, returning null
 * for a missing key or when no bundle could be loaded. The bundle name comes from the
 * keyman.settings system property, falling back to ikminit, and setBundle can later replace both
 * the name and the bundle.
 */
package com.ibm.gsk.ikeyman.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Settings {
    
    private static String BUNDLE_NAME = "ikminit";

    private static ResourceBundle RESOURCE_BUNDLE;

    static {
        String name = null;
        try {
            name = System.getProperty("keyman.settings", BUNDLE_NAME);
            // Uses the system class loader and the default locale; on failure it logs and retries
            // ikminit, and if that also fails the bundle stays null.
            RESOURCE_BUNDLE = ResourceBundle.getBundle(name, Locale.getDefault(), ClassLoader.getSystemClassLoader());
        } catch (Exception e) {
            try {
                Debug.log("Error setting resource bundle to " + name + ": " + e);
                RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ClassLoader.getSystemClassLoader());
            } catch (Exception e2) {
                Debug.log("Error setting resource bundle to " + BUNDLE_NAME + ": " + e2);
                RESOURCE_BUNDLE = null;
            }
        }
    }

    /**
     * Sets the bundle of properties to be used.
     * 
     * @param bundle
     *            the bundle qualified name.
     */
    public static void setBundle(String bundle) {
        BUNDLE_NAME = bundle;
        // A missing bundle throws MissingResourceException to the caller, and values already
        // cached in KeymanSettings.Setting are kept until Setting.reset.
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    }

    public static String getBundle() {
        return new String(BUNDLE_NAME);
    }

    public static String getString(String key) {
        if (RESOURCE_BUNDLE == null) {
            return null;
        }
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // missing keys yield null
            return null;
        }
    }
}
