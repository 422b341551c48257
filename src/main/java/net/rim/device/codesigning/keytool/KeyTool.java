package net.rim.device.codesigning.keytool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generates the author key pair: an EC P-521 key with a self-signed SHA512withECDSA certificate,
 * stored as a PKCS#12 keystore. The work is handed on to the JDK's keytool.
 */
public class KeyTool {
    /**
     * Takes -genkeypair -keystore F -storepass P -dname D -alias A. On an error it prints
     * "keytool error: " and the reason and exits with 1.
     */
    public static void main( String[] args ) {
        List<String> command = new ArrayList<String>();
        command.add( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "keytool" );
        command.addAll( Arrays.asList( args ) );
        // Ten years, so that signing does not warn that the certificate expires soon.
        command.addAll( Arrays.asList( "-keyalg", "EC", "-groupname", "secp521r1", "-sigalg", "SHA512withECDSA", "-validity",
                "3650", "-storetype", "PKCS12" ) );

        int exitCode;
        try {
            exitCode = new ProcessBuilder( command ).inheritIO().start().waitFor();
        } catch ( Exception e ) {
            System.out.println( "keytool error: " + e );
            exitCode = 1;
        }
        if ( exitCode != 0 ) {
            System.exit( exitCode );
        }
    }
}
