// Stand-in for the signing authority server (not available). It listens on 127.0.0.1 only, issues
// CSJ files and a pubkeys file, registers client signing keys (Register Request) and signs BAR
// signature files with its RDK and PBDT keys (Signature Request), checking what it receives.
package signingauthority;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.manifest.Attribute;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.rim.device.codesigning.barsigner.KeyDerivation;
import net.rim.device.codesigning.crypto.Base64;
import net.rim.device.codesigning.crypto.Rc4Cipher;
import net.rim.device.codesigning.crypto.SecureBytes;

public class SigningAuthority {
    private static final String[] SIGNER_IDS = { "RDK", "PBDT" };
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Map<String, KeyPair> signerKeys = new HashMap<String, KeyPair>();
    /** Registered client keys by SignerID + ClientID. */
    private final Map<String, PublicKey> clientKeys = new HashMap<String, PublicKey>();
    private final String clientId = Long.toString( 1000000000L + (long) ( Math.random() * 8999999999L ) );
    private final String pin;
    private final HttpServer server;
    private int tokenCount = 0;

    /**
     * Usage: SigningAuthority port folder pin company (port 0 takes a free one).
     */
    public static void main( String[] args ) throws Exception {
        System.out.println( new SigningAuthority( Integer.parseInt( args[0] ), new File( args[1] ), args[2], args[3] ).getUrl() );
    }

    /**
     * Makes the RDK and PBDT keys, writes client-RDK-id.csj, client-PBDT-id.csj and pubkeys into
     * folder and starts serving.
     */
    public SigningAuthority( int port, File folder, String pin, String company ) throws Exception {
        this.pin = pin;
        folder.mkdirs();
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/", this::handle );
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "EC" );
        generator.initialize( new ECGenParameterSpec( "secp521r1" ) );
        StringBuilder pubkeys = new StringBuilder();
        for ( String signerId : SIGNER_IDS ) {
            KeyPair keyPair = generator.generateKeyPair();
            signerKeys.put( signerId, keyPair );
            Properties csj = new Properties();
            csj.setProperty( "Version", "2" );
            csj.setProperty( "SignerID", signerId );
            csj.setProperty( "ClientID", clientId );
            csj.setProperty( "URL", getUrl() );
            csj.setProperty( "Company", company );
            try ( OutputStream out = new FileOutputStream( new File( folder, "client-" + signerId + "-" + clientId + ".csj" ) ) ) {
                csj.store( out, null );
            }
            ECPoint w = ( (ECPublicKey) keyPair.getPublic() ).getW();
            pubkeys.append( "ID = " ).append( signerId ).append( "\nPublic Key = 04" );
            for ( byte b : concat( fixed( w.getAffineX() ), fixed( w.getAffineY() ) ) ) {
                pubkeys.append( String.format( " %02x", b & 0xff ) );
            }
            pubkeys.append( "\n\n" );
        }
        try ( OutputStream out = new FileOutputStream( new File( folder, "pubkeys" ) ) ) {
            out.write( pubkeys.toString().getBytes() );
        }
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop( 0 );
    }

    private void handle( HttpExchange exchange ) throws IOException {
        Properties request = new Properties();
        request.load( exchange.getRequestBody() );
        Properties response = new Properties();
        try {
            String command = request.getProperty( "Command" );
            if ( "Register Request".equals( command ) ) {
                register( request, response );
            } else if ( "Signature Request".equals( command ) ) {
                sign( request, response );
            } else {
                throw new IllegalArgumentException( "Unknown command: " + command );
            }
        } catch ( Exception e ) {
            response.clear();
            response.setProperty( "Error", e.getMessage() == null ? e.toString() : e.getMessage() );
        }
        response.setProperty( "Version", "1" );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.store( out, null );
        exchange.sendResponseHeaders( 200, out.size() );
        exchange.getResponseBody().write( out.toByteArray() );
        exchange.close();
    }

    private void register( Properties request, Properties response ) throws Exception {
        String signerId = request.getProperty( "SignerID" );
        if ( !signerKeys.containsKey( signerId ) || !clientId.equals( request.getProperty( "ClientID" ) ) ) {
            throw new IllegalArgumentException( "Unknown client " + request.getProperty( "ClientID" ) + " for " + signerId );
        }
        // The client derives its HMAC and RC4 key from the PIN in the same way (CsjFile).
        byte[] key = new KeyDerivation( MessageDigest.getInstance( "SHA-512" ) ).derive( pin, new byte[0], 1, 128 );
        Mac mac = Mac.getInstance( "HmacSHA512" );
        mac.init( new SecretKeySpec( key, "HmacSHA512" ) );
        if ( !Arrays.equals( mac.doFinal( sortedBytes( request, "HMAC", "Signature" ) ), decode( request, "HMAC" ) ) ) {
            throw new IllegalArgumentException( "Invalid HMAC: wrong PIN" );
        }
        byte[] point = decode( request, "PublicKey" );
        new Rc4Cipher( new SecureBytes( key, 0, 128 ) ).crypt( point, 0, point.length );
        if ( point.length != 133 || point[0] != 4 ) {
            throw new IllegalArgumentException( "Invalid public key" );
        }
        ECPoint w = new ECPoint( new BigInteger( 1, Arrays.copyOfRange( point, 1, 67 ) ), new BigInteger( 1, Arrays.copyOfRange( point, 67, 133 ) ) );
        ECPublicKey anyKey = (ECPublicKey) signerKeys.get( signerId ).getPublic();
        PublicKey clientKey = KeyFactory.getInstance( "EC" ).generatePublic( new ECPublicKeySpec( w, anyKey.getParams() ) );
        checkSignature( request, clientKey );
        clientKeys.put( signerId + clientId, clientKey );
        response.setProperty( "Response", "Register Response" );
        response.setProperty( "Confirm", "Registered " + signerId + " for client " + clientId );
    }

    private void sign( Properties request, Properties response ) throws Exception {
        String signerId = request.getProperty( "SignerID" );
        PublicKey clientKey = clientKeys.get( signerId + request.getProperty( "ClientID" ) );
        if ( clientKey == null ) {
            throw new IllegalArgumentException( "Client " + request.getProperty( "ClientID" ) + " is not registered for " + signerId );
        }
        checkSignature( request, clientKey );

        // Assign the ids and write them into the manifest as CskSigner will.
        IManifest manifest = BarLibrary.createManifest( new ByteArrayInputStream( decode( request, "MF" ) ) );
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
        dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        Date now = new Date();
        ISection packageSection = manifest.getSection( "Package" );
        String authorId = id( request.getProperty( "DevCert" ) );
        String packageId = id( authorId, manifest.getAttributeValue( "Package-Name" ) );
        put( response, packageSection, "Package-Author-Id", authorId );
        put( response, packageSection, "Package-Id", packageId );
        put( response, packageSection, "Package-Version-Id", id( packageId, manifest.getAttributeValue( "Package-Version" ) ) );
        response.setProperty( "Package-Issue-Date", dateFormat.format( now ) );
        if ( manifest.getVersion().isGreaterThanOrEqualTo( new Version( 1, 2 ) ) ) {
            put( response, packageSection, "Package-Issue-Date", dateFormat.format( now ) );
        }
        if ( PackageType.APPLICATION.equals( manifest.getPackageType() ) ) {
            ISection applicationSection = manifest.getSection( "Application" );
            String applicationId = id( packageId, manifest.getAttributeValue( "Application-Name" ) );
            put( response, applicationSection, "Application-Id", applicationId );
            put( response, applicationSection, "Application-Version-Id", id( applicationId, manifest.getAttributeValue( "Application-Version" ) ) );
        }
        if ( PackageType.DEBUG_TOKEN.equals( manifest.getPackageType() ) ) {
            ISection tokenSection = manifest.getSection( "Debug-Token" );
            put( response, packageSection, "Package-Version", "1.0.0." + ( ++tokenCount ) );
            put( response, tokenSection, "Debug-Token-Expiry-Date", dateFormat.format( new Date( now.getTime() + 10 * DAY ) ) );
            // The actions asked for are granted; without any, the reply leaves them out.
            IAttribute actions = tokenSection.getAttribute( "Debug-Token-System-Actions" );
            if ( actions != null ) {
                put( response, tokenSection, "Debug-Token-System-Actions", actions.getValue() );
            }
        }

        // Rebuild the SF as the client will rebuild it from that manifest: only the main
        // section's manifest digests change.
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        OutputStreamWriter wholeWriter = new OutputStreamWriter( whole, StandardCharsets.UTF_8 );
        manifest.write( wholeWriter );
        wholeWriter.flush();
        OutputStreamWriter mainWriter = new OutputStreamWriter( main, StandardCharsets.UTF_8 );
        for ( Iterator it = manifest.getSections().iterator(); it.hasNext(); ) {
            ISection section = (ISection) it.next();
            if ( "Archive-Asset".equals( section.getName() ) ) {
                break;
            }
            section.write( mainWriter );
        }
        mainWriter.flush();
        Manifest sf = new Manifest( new ByteArrayInputStream( decode( request, "SF" ) ) );
        Attributes mainAttributes = sf.getMainAttributes();
        for ( Object name : mainAttributes.keySet().toArray() ) {
            String attribute = name.toString();
            if ( attribute.endsWith( "-Digest-Manifest" ) ) {
                mainAttributes.putValue( attribute, digest( attribute, "-Digest-Manifest", whole ) );
            } else if ( attribute.endsWith( "-Digest-Manifest-Main-Attributes" ) ) {
                mainAttributes.putValue( attribute, digest( attribute, "-Digest-Manifest-Main-Attributes", main ) );
            }
        }
        ByteArrayOutputStream sfBytes = new ByteArrayOutputStream();
        sf.write( sfBytes );

        // The client frames r and s as fixed 66-byte DER integers, so sign again until neither
        // half has a redundant leading zero byte.
        Signature signer = Signature.getInstance( "SHA512withECDSAinP1363Format" );
        signer.initSign( signerKeys.get( signerId ).getPrivate() );
        byte[] signature;
        do {
            signer.update( sfBytes.toByteArray() );
            signature = signer.sign();
        } while ( !minimal( signature, 0 ) || !minimal( signature, 66 ) );
        response.setProperty( "Response", "Signature Response" );
        response.setProperty( "Confirm", "Signed by " + signerId );
        response.setProperty( "Signature", new String( Base64.encode( signature ) ) );
    }

    private static void put( Properties response, ISection section, String name, String value ) {
        if ( section.containsAttribute( name ) ) {
            section.setAttributeValue( name, value );
        } else {
            section.addAttribute( new Attribute( name, value ) );
        }
        response.setProperty( name, value );
    }

    /** Checks Signature (raw r || s) over the sorted keys and values of the other properties. */
    private static void checkSignature( Properties request, PublicKey key ) throws Exception {
        Signature verifier = Signature.getInstance( "SHA512withECDSAinP1363Format" );
        verifier.initVerify( key );
        verifier.update( sortedBytes( request, "Signature" ) );
        byte[] signature = decode( request, "Signature" );
        if ( signature == null || signature.length != 132 || !verifier.verify( signature ) ) {
            throw new IllegalArgumentException( "Invalid request signature" );
        }
    }

    private static byte[] sortedBytes( Properties request, String... leftOut ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for ( String key : new TreeSet<String>( request.stringPropertyNames() ) ) {
            if ( !Arrays.asList( leftOut ).contains( key ) ) {
                out.writeBytes( key.getBytes() );
                out.writeBytes( request.getProperty( key ).getBytes() );
            }
        }
        return out.toByteArray();
    }

    private static byte[] decode( Properties request, String name ) {
        String value = request.getProperty( name );
        if ( value == null ) {
            throw new IllegalArgumentException( "Missing " + name );
        }
        return Base64.decode( value.getBytes() );
    }

    private static String digest( String attribute, String suffix, ByteArrayOutputStream data ) throws Exception {
        MessageDigest md = MessageDigest.getInstance( attribute.substring( 0, attribute.length() - suffix.length() ) );
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString( md.digest( data.toByteArray() ) );
    }

    private static String id( String... parts ) throws Exception {
        MessageDigest md = MessageDigest.getInstance( "SHA-256" );
        for ( String part : parts ) {
            md.update( String.valueOf( part ).getBytes( "UTF-8" ) );
            md.update( (byte) 0 );
        }
        return HexFormat.of().formatHex( md.digest(), 0, 14 );
    }

    private static boolean minimal( byte[] signature, int offset ) {
        return signature[offset] != 0 || ( signature[offset + 1] & 0x80 ) != 0;
    }

    private static byte[] fixed( BigInteger value ) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[66];
        System.arraycopy( bytes, Math.max( 0, bytes.length - 66 ), result, Math.max( 0, 66 - bytes.length ), Math.min( 66, bytes.length ) );
        return result;
    }

    private static byte[] concat( byte[] a, byte[] b ) {
        byte[] result = Arrays.copyOf( a, a.length + b.length );
        System.arraycopy( b, 0, result, a.length, b.length );
        return result;
    }
}
