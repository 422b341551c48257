/*
 * A Properties map that signs its own contents with SHA512withECDSA under a static lock. sign
 * feeds every entry to the signer in sorted key order as name bytes then value bytes. It then
 * converts the DER signature to a fixed 132-byte value with convertDerSignature and stores it
 * Base64-encoded under Signature. All properties must be set before sign, and a null conversion
 * result aborts with IllegalStateException.
 */
package net.rim.device.codesigning.barsigner;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import net.rim.device.codesigning.crypto.Base64;

/**
 * Class that creates a signed request to send to the server.
 */
public class SignedRequest extends Properties {
    private boolean verbose;

    private static final String SIGNATURE_PROPERTY = "Signature";
    /**
     * Shared by all instances, so only one sign call runs at a time across them.
     */
    private static Object lock = new Object();

    public SignedRequest() {
        this( false );
    }

    public SignedRequest( boolean verbose ) {
        this.verbose = verbose;
    }

    public void sign( PrivateKey key ) throws NoSuchAlgorithmException {
        synchronized ( lock ) {
            try {
                Signature signature = Signature.getInstance( "SHA512withECDSA" );
                signature.initSign( key );

                MessageDigest digest = MessageDigest.getInstance( "SHA-512" );

                int size = size();

                String[] keys = new String[size];
                int i = 0;
                for ( Enumeration keysEnum = keys(); keysEnum.hasMoreElements(); ) {
                    keys[i++] = (String) keysEnum.nextElement();
                }

                // Sorting gives a fixed order independent of Hashtable enumeration; names and
                // values are concatenated without separators.
                Arrays.sort( keys );

                for ( i = 0; i < size; i++ ) {
                    signature.update( keys[i].getBytes() );
                    digest.update( keys[i].getBytes() );
                    String value = getProperty( keys[i] );
                    signature.update( value.getBytes() );
                    digest.update( value.getBytes() );
                }

                // The SHA-512 digest is taken over the same bytes given to the signer and is used
                // only for the verbose printout.
                byte[] digestValue = digest.digest();
                if ( verbose ) {
                    System.out.println( Messages.getString( "SignProperties.3" ) );
                    HexDump.dump( digestValue );
                }

                byte[] derSignatureBytes = signature.sign();
                if ( verbose ) {
                    System.out.println( Messages.getString( "SignProperties.4" ) );
                    HexDump.dump( derSignatureBytes );
                }

                byte[] signatureBytes = convertDerSignature( derSignatureBytes );
                if ( signatureBytes == null ) {
                    throw new IllegalStateException( Messages.getString( "SignProperties.5" ) );
                }

                if ( verbose ) {
                    System.out.println( Messages.getString( "SignProperties.6" ) );
                    HexDump.dump( signatureBytes );
                }

                byte[] base64 = Base64.encode( signatureBytes );

                setProperty( SIGNATURE_PROPERTY, new String( base64 ) );
            } catch ( InvalidKeyException ex ) {
                // Key and signature failures are rethrown as IllegalStateException with a
                // localized message, without the original exception.
                throw new IllegalStateException( Messages.getString( "SignProperties.7" ) );
            } catch ( SignatureException ex ) {
                throw new IllegalStateException( Messages.getString( "SignProperties.8" ) );
            }
        }
    }

    /**
     * Expects a three-byte sequence header followed by 0x02 len1 r 0x02 len2 s, so index 4 holds
     * r's length. Each integer is right-aligned into a 66-byte slot, giving r in 0..65 and s in
     * 66..131; shorter values are left-padded with zeros and longer ones are trimmed from the
     * front.
     */
    private static byte[] convertDerSignature( byte[] signature ) {
        byte[] result = new byte[132];
        int i = 4;

        // A long-form length byte is not handled and yields null.
        if ( ( signature[i] & 0x80 ) != 0 ) {
            return null;
        }
        byte len1 = signature[i];
        if ( len1 >= 66 ) {
            // For len1 = 67 (one leading byte too many), i moves from 4 to 6, the last 66 bytes
            // 6..71 are copied, and i += 67 skips them and the next 0x02 tag to land on len2 at
            // index 73.
            i += len1 - 66 + 1;
            System.arraycopy( signature, i, result, 0, 66 );
            i += 67;
        } else {
            // For len1 = 65, i becomes 5, bytes 5..69 go to result 1..65, and i then becomes 71,
            // the index of s's length.
            i++;
            System.arraycopy( signature, i, result, 66 - len1, len1 );
            i += len1 + 1;
        }

        if ( ( signature[i] & 0x80 ) != 0 ) {
            return null;
        }
        byte len2 = signature[i];
        if ( len2 >= 66 ) {
            i += len2 - 66 + 1;
            System.arraycopy( signature, i, result, 66, 66 );
        } else {
            i++;
            System.arraycopy( signature, i, result, 66 + ( 66 - len2 ), len2 );
        }

        return result;
    }
}
