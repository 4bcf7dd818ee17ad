/*
 * Holds the program-wide constants and the typed Setting values that the rest of the tool reads,
 * loading each Setting only when it is first read and caching it. Each Setting constant pairs a
 * property key with a default, a loader that fetches the raw string and an optional validator. The
 * first getter call loads, validates and converts that string and caches the result on the
 * constant, falling back to the default when the string is absent or fails. Setting.reset clears
 * every cache so the next read reloads, and the CLI flag is static state shared process-wide that
 * setCLI writes.
 */
package com.ibm.gsk.ikeyman.util;

import com.ibm.gsk.ikeyman.command.Constants;
import com.ibm.gsk.ikeyman.command.ParserFactory;
import com.ibm.gsk.ikeyman.keystore.entry.X509Version;
import com.ibm.security.x509.CertificateVersion;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;

public class KeymanSettings {
    // Program constants
    public static final Locale LOCALE = Locale.getDefault();
    
    /**
     * Set once at class load to the major/minor text plus a build number, e.g. "iKeyman 8.0.7".
     */
    public static final String PROGRAM_VERSION;
    static {
        try {
            String build_number = "0";
            try {
                ResourceBundle b = ResourceBundle.getBundle("com.ibm.gsk.ikeyman.buildNumber");
                // Parsing through Integer normalizes the text, so "007" becomes "7"; a missing
                // bundle, missing key or non-numeric value throws here and leaves "0".
                build_number = new Integer(b.getString("formatted.build.number")).toString();
            } catch (Exception e) {
                // no usable build number; keep "0"
            }
            PROGRAM_VERSION = KeymanSettings.MAJOR_MINOR_VERSION + "." + build_number;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    // Cert related settings
    public static final Locale LOCALE_DEFAULT = Locale.ENGLISH;
    public static final X509Version X509_VERSION_DEFAULT = X509Version.THREE;
    public static final String TARGET_DEFAULT = "";
    public static final String PASSWORDLESS_CMS_PASSWORD = "";

    public static final CertificateVersion DEFAULT_CERTIFICATE_VERSION;
    static {
        try {
            // Any exception from the CertificateVersion constructor is rethrown unchecked, so a
            // failure here aborts initialization of the whole class.
            DEFAULT_CERTIFICATE_VERSION = new CertificateVersion(CertificateVersion.V3);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public static final String DEFAULT_SIGNATURE_ALGORITHM = "";
    // valid password expiry range
    public static final NumberRange VALID_PASSWORD_EXPIRY_RANGE = new NumberRange(0, 7300 );
    
    // Version number.
    private static final String MAJOR_MINOR_VERSION = "iKeyman 8.0";

    // Global setting
    private static Boolean isCLI = false;

    /**
     * Unboxes the shared flag, which stays false until setCLI is called.
     */
    public static boolean isCLI() {
        return isCLI;
    }

    public static void setCLI(boolean cli) {
        isCLI = cli;
    }   
    
    /**
     * A minimum and maximum, held as the first and second values of a Pair.
     */
    public static class NumberRange extends Pair<Integer,Integer> {
        public NumberRange(Integer minimum, Integer maximum) {
            super(minimum, maximum);
        }
        
        public int getMaximumDigits() {
            // Computes ceil(log10(maximum)); for the expiry range 0..7300, log10(7300) is about
            // 3.86, giving 4.
            return (new Double(Math.ceil(Math.log10(getSecond())))).intValue();
        }       
    }

    public static String getPropertyFileName() {
        // Gives "ikminit.properties" unless Settings.setBundle has changed the name; the
        // keyman.settings system property changes which bundle Settings loads but not the name
        // returned here.
        return Settings.getBundle() + ".properties";
    }   
    
    /**
     * Each constant is one configurable property: its key, the default used when the property is
     * absent or unusable, the loader that supplies the raw string and a validator, which is null
     * for every constant here.
     */
    public enum Setting {
        CMSPasswordRequired("DEFAULT_CMS_PASSWORD_REQUIRED", true, null),
        SANEnabled("DEFAULT_SUBJECT_ALTERNATIVE_NAME_SUPPORT", false, null),
        ResourceWarningEnabled("RESOURCE_WARNING_ENABLED", false, null),
        DefaultCryptoModule("DEFAULT_CRYPTOGRAPHIC_MODULE", "*", null),
        DefaultFileLocation("DEFAULT_FILE_LOCATION", ".", null),
        /**
         * Reads DEFAULT_CMS_FILE_LOCATION through the file-or-system-property loader wrapped with
         * DEFAULT_KEYDB_LOCATION_CMS as an alternative key, and has no default.
         */
        DefaultCMSFileLocation("DEFAULT_CMS_FILE_LOCATION", null, SettingLoaderFactory.getAlternativeKeyLoader(SettingLoaderFactory.getFileOrSystemPropertySettingLoader(), "DEFAULT_KEYDB_LOCATION_CMS"), null),
        DefaultJKSFileLocation("DEFAULT_JKS_FILE_LOCATION", null, null),
        DefaultPKCS12FileLocation("DEFAULT_PKCS12_FILE_LOCATION", null, null),
        DefaultJCEKSFileLocation("DEFAULT_JCEKS_FILE_LOCATION", null, null),
        DefaultCMSFileName("DEFAULT_CMS_FILE_NAME", "key", SettingLoaderFactory.getAlternativeKeyLoader(SettingLoaderFactory.getFileOrSystemPropertySettingLoader(), ""), null),
        DefaultJKSFileName("DEFAULT_JKS_FILE_NAME", "key", null),
        DefaultPKCS12FileName("DEFAULT_PKCS12_FILE_NAME", "key", null),
        DefaultJCEKSFileName("DEFAULT_JCEKS_FILE_NAME", "key", null),
        DefaultCMSFileNameExt("DEFAULT_CMS_FILE_NAME_EXT", "", SettingLoaderFactory.getAlternativeKeyLoader(SettingLoaderFactory.getFileOrSystemPropertySettingLoader(), ""), null),
        DefaultJKSFileNameExt("DEFAULT_JKS_FILE_NAME_EXT", "", null),
        DefaultPKCS12FileNameExt("DEFAULT_PKCS12_FILE_NAME_EXT", "", null),
        DefaultJCEKSFileNameExt("DEFAULT_JCEKS_FILE_NAME_EXT", "", null),
        UseLastOpenedLocationCMS("USE_LAST_OPENED_LOCATION_CMS", true, null),
        UseLastOpenedLocationJKS("USE_LAST_OPENED_LOCATION_JKS", true, null),
        UseLastOpenedLocationPKCS12("USE_LAST_OPENED_LOCATION_PCKS12", true, null),
        UseLastOpenedLocationJCEKS("USE_LAST_OPENED_LOCATION_JCEKS", true, null),
        DefaultCertReqName("DEFAULT_CERTREQ_NAME", "certreq.arm", null),
        DefaultCertificateNameArm("DEFAULT_CERTIFICATE_NAME_ARM", "", null),
        DefaultCertificateNameDer("DEFAULT_CERTIFICATE_NAME_DER", "", null),
        DefaultCryptoSecondaryDb("DEFAULT_CRYPTOGRAPHIC_TOKEN_SECONDARY_KEYDB", null, null),
        DefaultPasswordStashingState("DEFAULT_PASSWORD_STASHING_STATE", false, null),
        DefaultSSCertBasicConstraints("DEFAULT_SSCERT_BASIC_CONSTRAINTS", false, null),
        DefaultFIPSModeProcessing("DEFAULT_FIPS_MODE_PROCESSING", false, null),
        ViewHiddenFiles("VIEW_HIDDEN_FILES", false, null),
        DefaultCMSPassword("DEFAULT_CMS_PASSWORD", null, null),
        DefaultKeySize("DEFAULT_CERTIFICATE_KEYSIZE", 2048, null),
        DefaultListOption("DEFAULT_CERTIFICATE_LIST_OPTION", Constants.ListFilter.All.toString(), null),
        DefaultCertDefault("DEFAULT_CERTIFICATE_DEFAULT", null, null),
        DefaultCertTrust("DEFAULT_CERTIFICATE_TRUST", null, null),
        DefaultCertExpire("DEFAULT_CERTIFICATE_EXPIRE", 365, null),
        DefaultCertFormat("DEFAULT_CERTIFICATE_FORMAT", "ascii", null),
        DefaultEnglishErrorMessages("DEFAULT_ENGLISH_ERROR_MESSAGE", false, null),
        SecretKeyFunctionEnabled("SECRET_KEY_FUNCTION_ENABLED", true, null),
        RenameCertFunctionEnabled("RENAME_CERT_FUNCTION_ENABLED", true, null),
        SignatureAlgorithmFunctionEnabled("SIGNATURE_ALGORITHM_FUNCTION_ENABLED", true, null),
        NoDefaultCertsFunctionEnabled("NO_DEFAULT_CERTS_FUNCTION_ENABLED", true, null),
        /**
         * The debug and logging flags use the system-property loader instead of the
         * file-or-system-property loader the other constants get.
         */
        DebugModeEnabled("keyman.debug", false, SettingLoaderFactory.getSystemPropertySettingLoader(), null),
        LoggingModeEnabled("keyman.logging", false, SettingLoaderFactory.getSystemPropertySettingLoader(), null);

        private String propertyKey;
        private Object defaultValue;
        private SettingLoaderFactory.SettingLoader settingLoader;
        private SettingValidatorFactory.SettingValidator settingValidator;
        /**
         * Cached converted value, shared by every getter; null means not yet loaded, so a setting
         * whose result is null (such as a null default) is looked up again on each read.
         */
        private Object value = null;

        
        <T> Setting(String key, Object defaultVal, SettingValidatorFactory.SettingValidator validator) {
            // Constants that name no loader get the file-or-system-property loader.
            this(key, defaultVal, SettingLoaderFactory.getFileOrSystemPropertySettingLoader(), validator);
        }

        <T> Setting(String key, Object defaultVal, SettingLoaderFactory.SettingLoader loader, SettingValidatorFactory.SettingValidator validator) {
            this.propertyKey = key;
            this.defaultValue = defaultVal;
            settingLoader = loader;
            settingValidator = validator;
        }

        public String getPropertyKey() {
            return this.propertyKey;
        }

        public Object getDefault() {
            return this.defaultValue;
        }

        public Boolean getBoolean() {
            return getSetting(this, Boolean.class);
        }

        public String getString() {
            return getSetting(this, String.class);
        }

        public int getInteger() {
            return getSetting(this, Integer.class);
        }

        @SuppressWarnings("unchecked")
        public <T> T getValue(Class<T> valueType, ParserFactory.ParserDelegate<T> parserDelegate) {
            if (value == null) {
                String valAsString = settingLoader.getSetting(this.propertyKey);
                try {
                    if (valAsString == null) {
                        value = this.defaultValue;
                    } else {
                        if (settingValidator != null) {
                            // A validator rejects a value by throwing, which the catch below turns
                            // into the default.
                            settingValidator.validateValue(valAsString);
                        }
                        value = parserDelegate.parse(valAsString);
                    }
                } catch (Exception e) {
                    value = this.defaultValue;
                }
            }
            return (T) value;
        }

        /**
         * Clears every cached value so the next read goes back to the loader, e.g. after the
         * bundle has been switched.
         */
        public static void reset() {
            for (Setting s : Setting.values()) {
                s.value = null;
            }
        }

        @SuppressWarnings("unchecked")
        private static <T> T getSetting(Setting setting, Class<T> clazz) {
            if (setting.value == null) {
                String valAsString = setting.settingLoader.getSetting(setting.propertyKey);
                try {
                    if (valAsString == null) {
                        setting.value = setting.defaultValue;
                    } else {
                        if (setting.settingValidator != null) {
                            setting.settingValidator.validateValue(valAsString);
                        }
                        Constructor<T> ctor = clazz.getConstructor(String.class);
                        setting.value = ctor.newInstance(valAsString);
                    }
                } catch (NoSuchMethodException nsme) {
                    // no String constructor; fall back to a static valueOf(String)
                    try {
                        // valAsString is non-null here, because NoSuchMethodException can only
                        // come from getConstructor, which runs after the null check.
                        Method method = clazz.getMethod("valueOf", String.class);
                        setting.value = method.invoke(null, valAsString);
                    } catch (Exception e) {
                        setting.value = setting.defaultValue;
                    }
                } catch (Exception e) {
                    setting.value = setting.defaultValue;
                }
            }
            return (T) setting.value;
        }
    }
}
