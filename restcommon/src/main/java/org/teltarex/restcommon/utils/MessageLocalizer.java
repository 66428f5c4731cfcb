package org.teltarex.restcommon.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the localized texts of the library's resource bundle.
 */
public class MessageLocalizer {

    private static final String BUNDLE_NAME = "org.teltarex.restcommon.utils.Messages";

    private MessageLocalizer() {
    }

    /**
     * Returns the text for the key.
     *
     * @throws MissingResourceException if the bundle has no text for the key
     */
    public static String getMessage(String key) {
        // The bundle is resolved for the JVM default locale; ResourceBundle caches it, so repeated
        // calls do not reload it.
        return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
    }

    /**
     * Returns the text for the key formatted with the arguments, or the default message as it is
     * when the bundle has no text for the key.
     */
    public static String getMessage(String key, String defaultMessage, Object... args) {
        try {
            return MessageFormat.format(getMessage(key), args);
        } catch (MissingResourceException e) {
            // The default message is returned without formatting, so it must already hold any
            // argument values.
            return defaultMessage;
        }
    }
}
