/*
 * Checks Rc4Cipher against fixed ciphertexts and Base64 against the RFC 4648 examples, plus round
 * trips and malformed input.
 */
package net.rim.device.codesigning.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CryptoTest {
    @Test
    void rc4MatchesKnownKeystreams() {
        byte[] data = "Plaintext".getBytes();
        // crypt works in place on the given range.
        new Rc4Cipher( "Key".getBytes() ).crypt( data, 0, data.length );
        assertEquals( "bbf316e8d940af0ad3", HexFormat.of().formatHex( data ) );

        // Keyed from the middle of a buffer, then continuing the stream across calls.
        data = "Attack at dawn".getBytes();
        // Offset 1 and length 6 take the key "Secret" out of the middle of the buffer.
        Rc4Cipher cipher = new Rc4Cipher( new SecureBytes( "xSecretx".getBytes(), 1, 6 ) );
        cipher.crypt( data, 0, 6 );
        // The second call continues the keystream, so the result equals one call over all 14
        // bytes.
        cipher.crypt( data, 6, data.length - 6 );
        assertEquals( "45a01f645fc35b383552544b9bf5", HexFormat.of().formatHex( data ) );

        // rekey with the same key restarts the stream. XORing the same keystream again turns the
        // ciphertext back into the plaintext.
        cipher.rekey( new SecureBytes( "Secret".getBytes() ) );
        cipher.crypt( data, 0, data.length );
        assertEquals( "Attack at dawn", new String( data ) );
    }

    @Test
    void base64MatchesRfc4648() {
        String[] plain = { "", "f", "fo", "foo", "foob", "fooba", "foobar" };
        String[] encoded = { "", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy" };
        for ( int i = 0; i < plain.length; i++ ) {
            assertEquals( encoded[i], new String( Base64.encode( plain[i].getBytes() ) ) );
            assertArrayEquals( plain[i].getBytes(), Base64.decode( encoded[i].getBytes() ) );
        }
        // All 256 byte values must survive encode then decode.
        byte[] all = new byte[256];
        for ( int i = 0; i < all.length; i++ ) {
            all[i] = (byte) i;
        }
        assertArrayEquals( all, Base64.decode( Base64.encode( all ) ) );
        // A character outside the alphabet makes decode return null.
        assertNull( Base64.decode( "Zm9v!A==".getBytes() ) );
        // Five chars are not a whole number of 4-char groups, so decode returns null.
        assertNull( Base64.decode( "Zm9vY".getBytes() ) );
    }
}
