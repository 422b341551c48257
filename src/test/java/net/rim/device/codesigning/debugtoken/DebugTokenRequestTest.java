/*
 * Feeds addDeviceId comments, hex and decimal ids, and values around the size limit. It checks
 * which values enter deviceIds and which throw NumberFormatException.
 */
package net.rim.device.codesigning.debugtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class DebugTokenRequestTest {
    @Test
    void addDeviceIdParsesAndLimitsIds() {
        DebugTokenRequest request = new DebugTokenRequest();
        // A fresh list, so the test sees exactly what addDeviceId adds.
        request.deviceIds = new Vector();
        // A line starting with # adds nothing.
        request.addDeviceId( "# a comment" );
        request.addDeviceId( "0x1F" );
        // The prefix and hex digits are read in either case, and the duplicate 31 is kept.
        request.addDeviceId( "0X1f" );
        // Without a prefix, the id is read as decimal.
        request.addDeviceId( "42" );
        // 41 hex digits stay within 50 decimal digits; 50 decimal digits are the limit.
        request.addDeviceId( "0x" + "f".repeat( 41 ) );
        request.addDeviceId( "9".repeat( 50 ) );
        assertEquals( List.of( BigInteger.valueOf( 31 ), BigInteger.valueOf( 31 ), BigInteger.valueOf( 42 ),
                new BigInteger( "f".repeat( 41 ), 16 ), new BigInteger( "9".repeat( 50 ) ) ), request.deviceIds );

        // 49 hex digits go well past the 50-decimal-digit limit.
        assertThrows( NumberFormatException.class, () -> request.addDeviceId( "0x" + "1".repeat( 49 ) ) );
        // 16^42 - 1 has 51 decimal digits, one over the limit.
        assertThrows( NumberFormatException.class, () -> request.addDeviceId( "0x" + "f".repeat( 42 ) ) );
        // 1 followed by 50 zeros is 51 digits.
        assertThrows( NumberFormatException.class, () -> request.addDeviceId( "1" + "0".repeat( 50 ) ) );
        // G is not a hex digit.
        assertThrows( NumberFormatException.class, () -> request.addDeviceId( "0x50G2" ) );
        // Ids that throw are not added, so the 5 earlier ones remain.
        assertEquals( 5, request.deviceIds.size() );
    }
}
