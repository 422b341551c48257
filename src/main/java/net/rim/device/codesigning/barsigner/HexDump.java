/*
 * Prints a byte array to standard output as lowercase hex pairs, each followed by a space,
 * starting a new CRLF-separated line every 16 bytes.
 */
package net.rim.device.codesigning.barsigner;

/**
 * Helper method for dumping byte arrays in hex.
 */
class HexDump {
    private static char toHexDigit( int i ) {
        char d;

        if ( 0 <= i && i < 10 ) {
            d = (char) ( '0' + i );
        } else if ( 10 <= i && i < 16 ) {
            d = (char) ( 'a' + ( i - 10 ) );
        } else {
            d = 'x';
        }

        return d;
    }

    public static void dump( byte[] arr ) {
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < arr.length; i++ ) {
            if ( i != 0 && i % 16 == 0 ) {
                buf.append( '\r' );
                buf.append( '\n' );
            }
            // Shifting and masking yields 0..15 even for negative bytes, so the 'x' fallback is
            // not reached; 0xA5 prints as 'a5 '.
            buf.append( toHexDigit( ( arr[i] >>> 4 ) & 0xf ) );
            buf.append( toHexDigit( arr[i] & 0xf ) );
            buf.append( ' ' );
        }

        System.out.println( buf.toString() );
    }
}
