/*
 * Checks KeyDerivation in both modes against the JDK. The default mode must equal
 * PBKDF2WithHmacSHA512, HASH_MODE must equal SHA-512 applied repeatedly, and bad arguments must
 * throw.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class KeyDerivationTest {
    @Test
    void hmacModeIsPbkdf2WithHmacSha512() throws Exception {
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // The JDK's PBKDF2 is the reference for the default mode.
        SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA512" );
        // 100 bytes: a full block and a cut one; 1000 iterations as the CSK file uses.
        byte[] expected = pbkdf2.generateSecret( new PBEKeySpec( "secret".toCharArray(), salt, 1000, 800 ) ).getEncoded();
        // derive takes its length in bytes where PBEKeySpec takes bits, so 100 bytes match 800
        // bits.
        assertArrayEquals( expected, new KeyDerivation( MessageDigest.getInstance( "SHA-512" ) ).derive( "secret", salt, 1000, 100 ) );
        // 1024 bits are exactly two 64-byte blocks, with one iteration.
        expected = pbkdf2.generateSecret( new PBEKeySpec( "746398".toCharArray(), salt, 1, 1024 ) ).getEncoded();
        assertArrayEquals( expected, new KeyDerivation( MessageDigest.getInstance( "SHA-512" ) ).derive( "746398", salt, 1, 128 ) );
    }

    @Test
    void hashModeIteratesTheDigest() throws Exception {
        MessageDigest sha = MessageDigest.getInstance( "SHA-512" );
        // Hash mode digests the password bytes followed by the salt, so "pw" and "salt" give the
        // digest of "pwsalt".
        byte[] once = sha.digest( "pwsalt".getBytes() );
        byte[] twice = sha.digest( once );
        KeyDerivation kd = new KeyDerivation( MessageDigest.getInstance( "SHA-512" ), KeyDerivation.HASH_MODE );
        // One iteration, cut to the first 32 bytes.
        assertArrayEquals( Arrays.copyOf( once, 32 ), kd.derive( "pw", "salt".getBytes(), 1, 32 ) );
        // Two iterations hash the first digest again; 64 bytes is the whole digest.
        assertArrayEquals( twice, kd.derive( "pw", "salt".getBytes(), 2, 64 ) );
    }

    @Test
    void refusesBadArguments() throws Exception {
        KeyDerivation kd = new KeyDerivation( MessageDigest.getInstance( "SHA-512" ), KeyDerivation.HASH_MODE );
        // Zero iterations are refused.
        assertThrows( IllegalArgumentException.class, () -> kd.derive( "pw", new byte[0], 0, 16 ) );
        // 65 bytes exceed one 64-byte SHA-512 digest, which hash mode refuses.
        assertThrows( IllegalArgumentException.class, () -> kd.derive( "pw", new byte[0], 1, 65 ) );
        // Mode 3 is refused by the constructor.
        assertThrows( IllegalArgumentException.class, () -> new KeyDerivation( MessageDigest.getInstance( "SHA-512" ), 3 ) );
    }
}
