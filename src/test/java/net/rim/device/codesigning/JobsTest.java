/*
 * Runs the BarSigner and DebugTokenRequest programs as child JVMs and checks their exit codes,
 * output and the files they leave. The tests run in a fixed order and share static state: one
 * temporary directory with home, data and tmp folders, the BAR file, and a SigningAuthority
 * started before the first test. Registration writes barsigner.db under data and author.p12 under
 * home. Signing, verifying and the debug token job then depend on those files, so a single test
 * run on its own fails once it needs them. The client CSJ files and the pubkeys file are read from
 * the directory but never written here.
 */
package net.rim.device.codesigning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.rim.device.codesigning.barsigner.Messages;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import signingauthority.SigningAuthority;

/**
 * One test a job: each runs the programs as a user does, in a new JVM, against the signing
 * authority stand-in. Later jobs use what the register job made.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class JobsTest {
    /**
     * PIN is given to the authority and passed as -csjpin at registration. The wrong-PIN check
     * uses "000000" instead.
     */
    static final String PIN = "746398";
    /**
     * Password of the author.p12 keystore made at registration. Signing and the debug token job
     * need the same value, and "wrongpass" must fail.
     */
    static final String STOREPASS = "secret12";
    /**
     * The non-ASCII letter makes the sign test see how the company name is encoded in the
     * manifest. It is given to the authority, and signing puts it into Package-Author in place of
     * the name in the unsigned manifest.
     */
    static final String COMPANY = "Ex\u00e4mple Co";

    /**
     * Static, so all ordered tests share one directory, which JUnit removes after the last one.
     */
    @TempDir
    static File dir;
    /**
     * Passed to every child as user.home, so the keystore registration makes lands at
     * home/.examplevendor/author.p12 and not in the real home.
     */
    static File home;
    /**
     * The -datadir of registration, signing and the debug token job; it holds barsigner.db.
     */
    static File data;
    /**
     * Written and signed in place by the sign test, then read by verify and by wrongStorePassword.
     */
    static File bar;
    /**
     * java.io.tmpdir of every child run; the last test asserts it is still empty.
     */
    static File tmp;
    /**
     * Created in start and stopped in stop, so it serves all tests.
     */
    static SigningAuthority authority;

    @BeforeAll
    static void start() throws Exception {
        home = new File( dir, "home" );
        data = new File( dir, "data" );
        tmp = new File( dir, "tmp" );
        home.mkdir();
        data.mkdir();
        tmp.mkdir();
        bar = new File( dir, "app.bar" );
        // The authority gets the shared directory, the PIN and the company name the later
        // assertions expect.
        authority = new SigningAuthority( 0, dir, PIN, COMPANY );
    }

    @AfterAll
    static void stop() {
        // Stops the authority after the last test.
        authority.stop();
    }

    /**
     * Jobs run on a platform whose charset is not UTF-8. Register runs in UTF-8, as the JDK's
     * keytool that it starts in the same locale must read its arguments in the charset they have.
     */
    static String run( int expectedExit, String program, String... args ) throws Exception {
        // Each child uses this JVM's java binary and classpath. tmpdir and user.home point into
        // the shared directory. The charset is UTF-8 only when "-register" appears among the
        // arguments.
        List<String> command = new ArrayList<String>( List.of( System.getProperty( "java.home" ) + "/bin/java",
                "-Djava.security.manager=allow", "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
                "-Dfile.encoding=" + ( List.of( args ).contains( "-register" ) ? "UTF-8" : "ISO-8859-1" ),
                "-Djava.io.tmpdir=" + tmp, "-Duser.home=" + home, "-cp", System.getProperty( "java.class.path" ), program ) );
        command.addAll( List.of( args ) );
        ProcessBuilder builder = new ProcessBuilder( command ).redirectErrorStream( true );
        // The locale is set for the child and for anything it starts, since they inherit the
        // environment.
        builder.environment().put( "LC_ALL", "C.UTF-8" );
        Process process = builder.start();
        // The merged output is read to the end before waitFor, so a child that prints a lot cannot
        // block on a full pipe. The bytes are decoded in this JVM's default charset.
        String output = new String( process.getInputStream().readAllBytes() );
        // The output is the failure message, so a wrong exit code shows what the program printed.
        assertEquals( expectedExit, process.waitFor(), output );
        return output;
    }

    static String signer( int expectedExit, String... args ) throws Exception {
        return run( expectedExit, "net.rim.device.codesigning.barsigner.BarSigner", args );
    }

    static String debugToken( int expectedExit, String... args ) throws Exception {
        return run( expectedExit, "net.rim.device.codesigning.debugtoken.DebugTokenRequest", args );
    }

    static File csj( String signerId ) {
        // Takes the first file in the directory whose name starts with "client-<id>-". The
        // trailing dash keeps one id from matching a longer one, and no match throws
        // ArrayIndexOutOfBoundsException.
        return dir.listFiles( ( folder, name ) -> name.startsWith( "client-" + signerId + "-" ) )[0];
    }

    static void writeBar( File file, Map<String, String> entries ) throws Exception {
        // Entries are written in the map's order, which is sorted by name for the TreeMaps used
        // here. A key ending in "/" with empty content becomes a directory entry.
        try ( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) ) ) {
            for ( Map.Entry<String, String> entry : entries.entrySet() ) {
                out.putNextEntry( new ZipEntry( entry.getKey() ) );
                // ISO-8859-1 turns each char into one byte, the inverse of readBar's decoding, so
                // contents round-trip unchanged.
                out.write( entry.getValue().getBytes( "ISO-8859-1" ) );
            }
        }
    }

    static Map<String, String> readBar( File file ) throws Exception {
        // The TreeMap sorts by name, so a map read back can be compared or rewritten in a stable
        // order.
        Map<String, String> entries = new TreeMap<String, String>();
        try ( ZipFile zip = new ZipFile( file ) ) {
            for ( ZipEntry entry : java.util.Collections.list( zip.entries() ) ) {
                entries.put( entry.getName(), new String( zip.getInputStream( entry ).readAllBytes(), "ISO-8859-1" ) );
            }
        }
        return entries;
    }

    static String digest( String content ) throws Exception {
        // SHA-512 of the content in the default charset (ASCII here), in URL-safe Base64 without
        // padding. The 64 bytes give 86 chars, the form the asset digests take in the signed
        // manifest.
        return Base64.getUrlEncoder().withoutPadding().encodeToString( MessageDigest.getInstance( "SHA-512" ).digest( content.getBytes() ) );
    }

    @Test
    @Order( 1 )
    void versionAndUnknownOption() throws Exception {
        // -version prints only the version message and exits 0.
        assertEquals( Messages.getString( "BarSigner.160" ), signer( 0, "-version" ).trim() );
        // An unknown option exits 1 with message 131 followed by the option.
        assertTrue( signer( 1, "-bogus", "app.bar" ).contains( Messages.getString( "BarSigner.131" ) + "-bogus" ) );
        // An option given without its value exits 1 with message 35 naming the option.
        assertTrue( signer( 1, "-keystore" ).contains( MessageFormat.format( Messages.getString( "BarSigner.35" ), "-keystore" ) ) );
    }

    @Test
    @Order( 2 )
    void cskSetupAndDelete() throws Exception {
        // A separate folder keeps this CSK out of data, where later jobs run.
        File other = new File( dir, "other" );
        File csk = new File( other, "barsigner.csk" );
        signer( 0, "-datadir", other.getPath(), "-csksetup", "-cskpass", "pass1234" );
        Properties properties = new Properties();
        try ( InputStream in = new FileInputStream( csk ) ) {
            properties.load( in );
        }
        // The CSK is a properties file of version 2 holding Salt and PrivateKey.
        assertEquals( "2", properties.getProperty( "Version" ) );
        assertTrue( properties.containsKey( "Salt" ) && properties.containsKey( "PrivateKey" ) );
        signer( 0, "-datadir", other.getPath(), "-cskdelete" );
        assertFalse( csk.exists() );
    }

    @Test
    @Order( 3 )
    void register() throws Exception {
        // Registers both client CSJ files with the authority's PIN in one run.
        signer( 0, "-datadir", data.getPath(), "-register", "-storepass", STOREPASS, "-csjpin", PIN, csj( "RDK" ).getPath(),
                csj( "PBDT" ).getPath() );
        Properties db = new Properties();
        try ( InputStream in = new FileInputStream( new File( data, "barsigner.db" ) ) ) {
            db.load( in );
        }
        // Each db entry must end with the authority's URL; the part before it is the client id, as
        // DataFilesTest checks.
        assertTrue( db.getProperty( "RDK" ).endsWith( authority.getUrl() ) );
        assertTrue( db.getProperty( "PBDT" ).endsWith( authority.getUrl() ) );
        KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
        try ( InputStream in = new FileInputStream( new File( home, ".examplevendor/author.p12" ) ) ) {
            keyStore.load( in, STOREPASS.toCharArray() );
        }
        // The keystore must hold a private key entry under the alias "author".
        assertTrue( keyStore.isKeyEntry( "author" ) );

        // A wrong PIN must exit 1 and say so. Using the other folder leaves data's registration
        // untouched.
        String output = signer( 1, "-datadir", new File( dir, "other" ).getPath(), "-register", "-storepass", STOREPASS, "-csjpin", "000000",
                csj( "RDK" ).getPath() );
        assertTrue( output.contains( "wrong PIN" ), output );
    }

    @Test
    @Order( 4 )
    void sign() throws Exception {
        Map<String, String> entries = new TreeMap<String, String>();
        // The manifest uses LF endings and blank lines between sections; Package-Author is a
        // placeholder that signing replaces.
        entries.put( "META-INF/MANIFEST.MF", "Archive-Manifest-Version: 1.2\nArchive-Created-By: JobsTest\n\n"
                + "Package-Author: Someone\nPackage-Name: com.example.app\nPackage-Version: 1.0.0.9\nPackage-Type: application\n\n"
                + "Application-Name: Example\nApplication-Version: 1.0.0.0\n\n" );
        // A directory entry, which the assertions below do not expect to be listed as an asset.
        entries.put( "assets/", "" );
        entries.put( "assets/a.txt", "first asset" );
        entries.put( "b.txt", "second asset" );
        writeBar( bar, entries );
        signer( 0, "-datadir", data.getPath(), "-storepass", STOREPASS, "-incrementPackageVersion", bar.getPath() );

        Map<String, String> signed = readBar( bar );
        // Both the RDK and the author signature must be added, each as a .SF and a .EC entry.
        assertTrue( signed.keySet().containsAll( List.of( "META-INF/RDK.SF", "META-INF/RDK.EC", "META-INF/AUTHOR.SF", "META-INF/AUTHOR.EC" ) ) );
        String manifest = signed.get( "META-INF/MANIFEST.MF" );
        // The signed manifest is rewritten with CRLF endings.
        assertTrue( manifest.contains( "Package-Version: 1.0.0.10\r\n" ), manifest );
        // The company name is written in UTF-8, so ä appears as two chars after readBar's
        // byte-per-char decoding.
        assertTrue( manifest.contains( "Package-Author: " + new String( COMPANY.getBytes( "UTF-8" ), "ISO-8859-1" ) + "\r\n" ), manifest );
        // Each file entry gets its name line followed directly by its SHA-512 digest line.
        assertTrue( manifest.contains( "Archive-Asset-Name: assets/a.txt\r\nArchive-Asset-SHA-512-Digest: " + digest( "first asset" ) + "\r\n" ), manifest );
        assertTrue( manifest.contains( "Archive-Asset-Name: b.txt\r\nArchive-Asset-SHA-512-Digest: " + digest( "second asset" ) + "\r\n" ), manifest );
        for ( String id : List.of( "Package-Author-Id", "Package-Id", "Package-Version-Id", "Application-Id", "Application-Version-Id" ) ) {
            // (?s) lets .* span lines. Each id must stand on its own CRLF-ended line as exactly 28
            // lowercase hex digits.
            assertTrue( manifest.matches( "(?s).*\r\n" + id + ": [0-9a-f]{28}\r\n.*" ), id + " in " + manifest );
        }

        File notABar = new File( dir, "not.bar" );
        Files.writeString( notABar.toPath(), "not a zip archive" );
        // A file that is not a zip must make signing fail with exit 1.
        signer( 1, "-datadir", data.getPath(), "-storepass", STOREPASS, notABar.getPath(), "AUTHOR" );
    }

    @Test
    @Order( 5 )
    void verify() throws Exception {
        String pubkeys = new File( dir, "pubkeys" ).getPath();
        String output = signer( 0, "-verify", "-pubkeys", pubkeys, bar.getPath() );
        // Success prints message 1 followed by message 235.
        assertTrue( output.contains( Messages.getString( "BarSigner.1" ) + Messages.getString( "BarSigner.235" ) ), output );

        Map<String, String> entries = readBar( bar );
        // Changing one file while keeping the signed manifest and signatures must make verify name
        // that file.
        entries.put( "b.txt", "changed asset" );
        File changed = new File( dir, "changed.bar" );
        writeBar( changed, entries );
        output = signer( 1, "-verify", "-pubkeys", pubkeys, changed.getPath() );
        assertTrue( output.contains( "SHA-512 digest error for b.txt" ), output );

        output = signer( 1, "-verify", "-pubkeys", new File( dir, "missing" ).getPath(), bar.getPath() );
        // A missing pubkeys file is reported with message CsjFile.62 and the
        // FileNotFoundException.
        assertTrue( output.contains( Messages.getString( "CsjFile.62" ) + "java.io.FileNotFoundException" ), output );
    }

    @Test
    @Order( 6 )
    void wrongStorePassword() throws Exception {
        String output = signer( 1, "-datadir", data.getPath(), "-storepass", "wrongpass", bar.getPath() );
        // The keystore made at registration must refuse any other password with message 21.
        assertTrue( output.contains( Messages.getString( "BarSigner.21" ) ), output );
    }

    @Test
    @Order( 7 )
    void debugToken() throws Exception {
        String token = new File( dir, "dt.bar" ).getPath();
        // Two -devicepin options, both kept in the token written to dt.bar.
        String output = debugToken( 0, "-datadir", data.getPath(), "-storepass", STOREPASS, "-devicepin", "50F2D211", "-devicepin", "50E92DDA", token );
        assertTrue( output.contains( Messages.getString( "DebugTokenRequest.172" ) ), output );

        output = debugToken( 0, "-verify", "-pubkeys", new File( dir, "pubkeys" ).getPath(), token );
        // Verify lists the device PINs in decimal, each on its own line indented four spaces.
        // 50F2D211 hex prints as 1358090769.
        assertTrue( output.contains( "\n    " + Long.parseLong( "50F2D211", 16 ) + "\n    " + Long.parseLong( "50E92DDA", 16 ) + "\n" ), output );
        // No field of the token may print as null.
        assertFalse( output.contains( "null" ), output );
        assertTrue( output.contains( Messages.getString( "DebugTokenRequest.1" ) + Messages.getString( "DebugTokenRequest.136" ) ), output );

        output = debugToken( 1, "-datadir", data.getPath(), "-storepass", STOREPASS, "-devicepin", "50G2", token );
        // A PIN that is not hex exits 1 with message 187 naming it.
        assertTrue( output.contains( MessageFormat.format( Messages.getString( "DebugTokenRequest.187" ), "50G2" ) ), output );

        // The token cannot be written into a folder that does not exist, so this run exits 1.
        debugToken( 1, "-datadir", data.getPath(), "-storepass", STOREPASS, "-devicepin", "50F2D211", new File( dir, "none/dt.bar" ).getPath() );
        // tmp is shared by every child run in the class, so this checks that none of them,
        // including the failed writes, left a file in java.io.tmpdir.
        assertEquals( 0, tmp.list().length );
    }
}
