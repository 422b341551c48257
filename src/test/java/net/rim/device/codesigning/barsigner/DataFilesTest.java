/*
 * Checks CskFile and DbFile against files in a fresh temporary folder.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFilesTest {
    @TempDir
    File dir;

    @Test
    void cskDecryptedToNoPrivateKeyIsNotValid() throws Exception {
        // Builds a version 2 CSK by hand: 8 zero salt bytes and 66 zero bytes as the encrypted
        // key.
        Properties csk = new Properties();
        csk.setProperty( "Version", "2" );
        csk.setProperty( "Salt", Base64.getEncoder().encodeToString( new byte[8] ) );
        csk.setProperty( "PrivateKey", Base64.getEncoder().encodeToString( new byte[66] ) );
        try ( OutputStream out = new FileOutputStream( new File( dir, "barsigner.csk" ) ) ) {
            csk.store( out, null );
        }
        // Opening it with a password must not throw; isValid must report false.
        assertFalse( new CskFile( dir.getPath(), "wrongpass" ).isValid() );
    }

    @Test
    void registrationSplitsClientIdFromUrl() throws Exception {
        // storeEntry takes the signer id, client id and URL; the getters read them back.
        DbFile db = new DbFile( dir.getPath() );
        db.storeEntry( "RDK", "httpclient", "https://127.0.0.1:1/http" );
        assertEquals( "httpclient", db.getClientId( "RDK" ) );
        // With a scheme in the URL, the stored value splits back into the client id and the URL.
        assertEquals( "https://127.0.0.1:1/http", db.getUrl( "RDK" ).toString() );
        db.storeEntry( "PBDT", "1234", "127.0.0.1:1" );
        // Without a scheme, no URL is found, so the whole stored value is returned as the client
        // id and getUrl gives null.
        assertEquals( "1234127.0.0.1:1", db.getClientId( "PBDT" ) );
        assertNull( db.getUrl( "PBDT" ) );
    }
}
