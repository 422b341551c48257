/*
 * A Properties map that authenticates its own contents with HMAC-SHA512. Callers fill in string
 * properties, then computeHmac adds an HMAC property computed over all entries present at that
 * moment. Entries are fed in key order as name bytes followed by value bytes, so any property set
 * afterwards is not covered.
 */
package net.rim.device.codesigning.barsigner;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.rim.device.codesigning.crypto.Base64;

/**
 * Class that creates a signed request to send to the server.
 */
public class MacRequest extends Properties {
    private boolean verbose;

    private static final String HMAC_PROPERTY = "HMAC";

    public MacRequest() {
        this( false );
    }

    public MacRequest( boolean verbose ) {
        this.verbose = verbose;
    }

    /**
     * Stores under HMAC a Base64 HMAC-SHA512 over all other properties, keyed by the secret
     * bytes.
     */
    public void computeHmac( byte[] secret ) throws NoSuchAlgorithmException {
        Mac mac = Mac.getInstance( "HmacSHA512" );
        SecretKeySpec key = new SecretKeySpec( secret, "HmacSHA512" );
        try {
            mac.init( key );
        } catch ( InvalidKeyException e ) {
            // InvalidKeyException when initing the mac should never happen
        }

        int size = size();

        String[] keys = new String[size];
        int i = 0;
        // Every key and value must be a String; other entries would fail the cast or yield a null
        // value.
        for ( Enumeration keysEnum = keys(); keysEnum.hasMoreElements(); ) {
            keys[i++] = (String) keysEnum.nextElement();
        }

        // Sorting fixes the order, since Hashtable enumeration order is unspecified; keys and
        // values are concatenated with no separator and encoded with the platform default charset.
        Arrays.sort( keys );

        for ( i = 0; i < size; i++ ) {
            mac.update( keys[i].getBytes() );
            String value = getProperty( keys[i] );
            mac.update( value.getBytes() );
        }

        byte[] hmacValue = mac.doFinal();
        if ( verbose ) {
            System.out.println( "HMAC =" );
            HexDump.dump( hmacValue );
        }

        byte[] base64 = Base64.encode( hmacValue );

        setProperty( HMAC_PROPERTY, new String( base64 ) );
    }
}
