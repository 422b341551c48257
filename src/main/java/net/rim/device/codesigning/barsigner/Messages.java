/*
 * Looks up user-facing text in one resource bundle loaded when the class is first used; a missing
 * bundle makes that first use fail.
 */
package net.rim.device.codesigning.barsigner;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages properties and resources.
 */
public class Messages {
    private static final String BUNDLE_NAME = "net.rim.device.codesigning.barsigner.BarSignerMessages";
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

    private Messages() {
    }

    public static String getString( String key ) {
        try {
            return BUNDLE.getString( key );
        } catch ( MissingResourceException e ) {
            // Missing keys come back as !key! instead of throwing; getRequiredMessage throws
            // instead, so callers can fall back.
            return '!' + key + '!';
        }
    }

    public static String getRequiredMessage( String key ) throws MissingResourceException {
        return BUNDLE.getString( key );
    }
}
