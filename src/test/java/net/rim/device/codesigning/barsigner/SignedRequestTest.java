/*
 * Checks that convertDerSignature turns a DER ECDSA signature into 132 bytes: r right-aligned in
 * the first 66 and s in the last 66. Long-form integer lengths must give null.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SignedRequestTest {
    /**
     * Builds SEQUENCE {INTEGER r, INTEGER s}. The sequence length always uses the 0x81 one-byte
     * long form, and the integer lengths use short form. With 66-byte r and s the total is 4 + 66
     * + 66 = 136.
     */
    static byte[] der( byte[] r, byte[] s ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes( new byte[] { 0x30, (byte) 0x81, (byte) ( 4 + r.length + s.length ), 2, (byte) r.length } );
        out.writeBytes( r );
        out.writeBytes( new byte[] { 2, (byte) s.length } );
        out.writeBytes( s );
        return out.toByteArray();
    }

    static byte[] filled( int length, int value ) {
        byte[] bytes = new byte[length];
        Arrays.fill( bytes, (byte) value );
        return bytes;
    }

    /**
     * Calls the private static method through CskSignerTest.call.
     */
    static byte[] convert( byte[] signature ) throws Exception {
        return (byte[]) CskSignerTest.call( SignedRequest.class, "convertDerSignature", byte[].class, signature );
    }

    @Test
    void derIntegersBecomeTwoRightAlignedFields() throws Exception {
        byte[] expected = new byte[132];
        Arrays.fill( expected, 0, 66, (byte) 0x11 );
        Arrays.fill( expected, 67, 132, (byte) 0x22 );
        // r fills bytes 0 to 65. The 65-byte s starts at 67, leaving byte 66 zero as padding.
        assertArrayEquals( expected, convert( der( filled( 66, 0x11 ), filled( 65, 0x22 ) ) ) );

        expected = new byte[132];
        Arrays.fill( expected, 2, 66, (byte) 0x33 );
        Arrays.fill( expected, 66, 132, (byte) 0x44 );
        // The 64-byte r starts at 2 after two zero bytes; the 66-byte s fills 66 to 131.
        assertArrayEquals( expected, convert( der( filled( 64, 0x33 ), filled( 66, 0x44 ) ) ) );
    }

    @Test
    void longFormLengthsAreRefused() throws Exception {
        byte[] signature = der( filled( 66, 1 ), filled( 66, 2 ) );
        // Byte 4 is r's length (after 0x30, 0x81, the total and 0x02); 0x81 marks a long form.
        signature[4] = (byte) 0x81;
        assertNull( convert( signature ) );
        signature = der( filled( 66, 1 ), filled( 66, 2 ) );
        // s's length sits at 72: five header bytes, 66 bytes of r, then its 0x02 at 71.
        signature[72] = (byte) 0x81;
        assertNull( convert( signature ) );
    }
}
