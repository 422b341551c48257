/*
 * Static helpers that manage a local signing key and use it to obtain a server-issued signature
 * for a package manifest. deleteCsk, setupCsk and registerCsj work through CskFile and CsjFile.
 * registerCsj needs both files to validate first, so setupCsk must have produced a key beforehand.
 * sign reads the client ID and server URL for a signer from DbFile and unlocks the EC private key
 * from CskFile. It then sends the manifest, SF data and developer certificate in an ECDSA-signed
 * request through ServerInteraction and checks the reply field by field. Finally it writes the
 * returned identifiers into the caller's manifest and returns the server's signature re-encoded as
 * DER.
 */
package net.rim.device.codesigning.barsigner;

import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.manifest.Attribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;

import net.rim.device.codesigning.crypto.Base64;

/**
 * Helper methods for interacting with the CSJ server.
 */
class CskSigner {
    /**
     * Sent as the Version of every request; responses are checked separately against
     * PROTOCOL_VERSION_ONE.
     */
    public static final String VERSION_ONE = "1";

    /**
     * Request property names; SignedRequest signs their names and values together, sorted by name.
     */
    public static final String VERSION_KEY = "Version";
    public static final String COMMAND_KEY = "Command";
    public static final String SIGNER_ID_KEY = "SignerID";
    public static final String CLIENT_ID_KEY = "ClientID";
    public static final String MF_KEY = "MF";
    public static final String SF_KEY = "SF";
    public static final String DEV_CERT_KEY = "DevCert";

    /**
     * The only response Version that sign accepts; any other value, or none, aborts with the
     * server's Error text or a generic message.
     */
    public static final String PROTOCOL_VERSION_ONE = "1";

    /**
     * Same string as VERSION_KEY; used only as the label when the response is printed.
     */
    public static final String VERSION_KEY_ALT = "Version";
    public static final String RESPONSE_KEY = "Response";
    public static final String ERROR_KEY = "Error";
    /**
     * When ErrorCode is present, formatError looks up the template Websigner.<code> and fills its
     * placeholders from ErrorParam1 to ErrorParam3.
     */
    public static final String ERROR_CODE_KEY = "ErrorCode";
    public static final String ERROR_PARAM1_KEY = "ErrorParam1";
    public static final String ERROR_PARAM2_KEY = "ErrorParam2";
    public static final String ERROR_PARAM3_KEY = "ErrorParam3";

    /**
     * Confirm must appear in a response, but its value is never inspected.
     */
    public static final String CONFIRM_KEY = "Confirm";

    /**
     * Each of these names serves both as the response property read by sign and as the manifest
     * attribute it is written to.
     */
    public static final String PACKAGE_AUTHOR_ID_KEY = "Package-Author-Id";
    public static final String PACKAGE_ID_KEY = "Package-Id";
    public static final String PACKAGE_VERSION_KEY = "Package-Version";
    public static final String PACKAGE_VERSION_ID_KEY = "Package-Version-Id";
    public static final String APPLICATION_ID_KEY = "Application-Id";
    public static final String APPLICATION_VERSION_ID_KEY = "Application-Version-Id";
    /**
     * In a response this holds the Base64 raw signature that sign converts to DER.
     */
    public static final String SIGNATURE_KEY = "Signature";
    public static final String PACKAGE_ISSUE_DATE_KEY = "Package-Issue-Date";
    public static final String DEBUG_TOKEN_EXPIRY_DATE_KEY = "Debug-Token-Expiry-Date";
    public static final String DEBUG_TOKEN_SYSTEM_ACTIONS_KEY = "Debug-Token-System-Actions";

    /**
     * Delete old CSK.
     */
    public static void deleteCsk( boolean verbose, String dataDir ) {
        // The key file is built with a null password and only delete is called on it; the message
        // is printed after delete returns.
        CskFile cskFile = new CskFile( verbose, dataDir, null );
        cskFile.delete();
        System.out.println( Messages.getString( "Helper.23" ) );
    }

    /**
     * Create new CSK if necessary.
     */
    public static void setupCsk( boolean verbose, String dataDir, String cskPassword ) throws IOException,
            NoSuchAlgorithmException {
        final CskFile cskFile = new CskFile( verbose, dataDir, cskPassword );
        // A key file that already validates is kept, so generateKeys runs only when isValid is
        // false and repeat calls do not replace existing keys.
        if ( cskFile.isValid() ) {
            System.out.println( Messages.getString( "Helper.24" ) );
            return;
        }

        cskFile.generateKeys();
        System.out.println( Messages.getString( "Helper.25" ) );
    }

    /**
     * Register with BlackBerry signing authority.
     */
    public static void registerCsj( boolean verbose, String dataDir, String cskPassword, String csjPin,
            String csjPath ) throws IOException, NoSuchAlgorithmException {
        final CsjFile csjFile = new CsjFile( verbose, dataDir, cskPassword, csjPin, csjPath );
        // Both the CSJ file and the key file must validate before register is called; either
        // failure throws IllegalStateException and register is skipped.
        if ( !csjFile.isValid() ) {
            throw new IllegalStateException( Messages.getString( "Helper.26" ) );
        }

        final CskFile cskFile = new CskFile( verbose, dataDir, cskPassword );
        if ( !cskFile.isValid() ) {
            throw new IllegalStateException( Messages.getString( "CsjFile.29" ) );
        }

        csjFile.register();
        System.out.println( Messages.getString( "BarSigner.1" ) + Messages.getString( "Helper.28" ) );
    }

    /**
     * Create signature.
     */
    public static byte[] sign( boolean verbose, String dataDir, String cskPassword, IManifest manifest,
            String signerId, byte[] sf, byte[] devCert ) throws IOException, NoSuchAlgorithmException {
        // get serverUrl and clientId from db
        if ( verbose ) {
            System.out.println( Messages.getString( "Helper.29" ) );
        }
        // Signing fails fast with IllegalStateException when the DbFile store, the key file or the
        // private key is unusable; past that point the returned DER bytes come from the server
        // response, and the caller's manifest is modified in place.
        final DbFile dbFile = new DbFile( verbose, dataDir );
        if ( !dbFile.isValid() ) {
            throw new IllegalStateException( Messages.getString( "Helper.30" ) );
        }

        // Both values are looked up by the signer ID, so the request goes to the URL stored for
        // that signer.
        String clientId = dbFile.getClientId( signerId );
        URL serverUrl = dbFile.getUrl( signerId );

        // get privateKey from csk
        CskFile cskFile = new CskFile( verbose, dataDir, cskPassword );
        if ( !cskFile.isValid() ) {
            throw new IllegalStateException( Messages.getString( "Helper.31" ) );
        }

        // isValid alone is not enough: a null key still aborts before any request is built.
        ECPrivateKey privateKey = cskFile.getPrivateKey();
        if ( privateKey == null ) {
            throw new IllegalStateException( Messages.getString( "Helper.32" ) );
        }

        // convert manifest to mf
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The manifest is serialized as UTF-8 and then normalized to CRLF line ends, so the MF
        // bytes sent have CRLF endings whether write emits LF or CRLF.
        OutputStreamWriter osWriter = new OutputStreamWriter( os, StandardCharsets.UTF_8 );
        manifest.write( osWriter );
        osWriter.flush();

        byte[] mfBytes = toCrLf( os.toByteArray() );
        byte[] mfEncoded = Base64.encode( mfBytes );

        // encode SF and developer certificate
        byte[] sfEncoded = Base64.encode( sf );

        byte[] devCertEncoded = Base64.encode( devCert );

        // create the request
        SignedRequest request = new SignedRequest( verbose );
        // Every property must be set before request.sign runs, because the signature covers only
        // the properties present at that moment; a property added afterwards would not be covered.
        request.setProperty( CskSigner.VERSION_KEY, CskSigner.VERSION_ONE );
        request.setProperty( CskSigner.COMMAND_KEY, "Signature Request" );
        request.setProperty( CskSigner.SIGNER_ID_KEY, signerId );
        request.setProperty( CskSigner.CLIENT_ID_KEY, clientId );
        request.setProperty( CskSigner.MF_KEY, new String( mfEncoded ) );
        request.setProperty( CskSigner.SF_KEY, new String( sfEncoded ) );
        request.setProperty( CskSigner.DEV_CERT_KEY, new String( devCertEncoded ) );

        // sign request using ECDSA
        request.sign( privateKey );

        // The verbose dump shows the bytes of the Base64 text, not the raw MF, SF or certificate.
        if ( verbose ) {
            System.out.println( Messages.getString( "CsjFile.43" ) );
            System.out.println( CskSigner.VERSION_KEY + " = " + CskSigner.VERSION_ONE );
            System.out.println( CskSigner.COMMAND_KEY + " = " + "Signature Request" );
            System.out.println( CskSigner.SIGNER_ID_KEY + " = " + signerId );
            System.out.println( CskSigner.CLIENT_ID_KEY + " = " + clientId );
            System.out.println( CskSigner.MF_KEY + " = " );
            HexDump.dump( mfEncoded );
            System.out.println( CskSigner.SF_KEY + " = " );
            HexDump.dump( sfEncoded );
            System.out.println( CskSigner.DEV_CERT_KEY + " = " );
            HexDump.dump( devCertEncoded );
        }

        // The request is sent and the reply read through the same interactor, in that order.
        final ServerInteraction interactor = new ServerInteraction( verbose, serverUrl );
        interactor.send( request );

        Properties response = interactor.receive();

        if ( verbose ) {
            System.out.println( Messages.getString( "CsjFile.55" ) );
            System.out.println( CskSigner.VERSION_KEY_ALT + " = " + response.getProperty( VERSION_KEY ) );
            System.out.println( CskSigner.RESPONSE_KEY + " = " + response.getProperty( RESPONSE_KEY ) );
            System.out.println( CskSigner.CONFIRM_KEY + " = " + response.getProperty( CONFIRM_KEY ) );
            System.out.println( CskSigner.ERROR_KEY + " = " + formatError( response ) );
            System.out.println( "]" );
        }

        // Every required response field is checked the same way: when it is missing, the server's
        // formatted Error text is thrown if Error exists, otherwise a generic message.
        final String version = response.getProperty( VERSION_KEY );
        if ( version == null || !version.equals( PROTOCOL_VERSION_ONE ) ) {
            if ( response.getProperty( ERROR_KEY ) == null ) {
                throw new IllegalStateException( Messages.getString( "CsjFile.61" ) );
            }
            throw new IllegalStateException( formatError( response ) );
        }

        String response_id = response.getProperty( RESPONSE_KEY );
        if ( response_id == null ) {
            if ( response.getProperty( ERROR_KEY ) == null ) {
                throw new IllegalStateException( Messages.getString( "Helper.51" ) );
            }
            throw new IllegalStateException( formatError( response ) );
        }

        // The Response value must be exactly Signature Response; a mismatch throws a generic
        // message even when Error is set.
        if ( !response_id.equals( "Signature Response" ) ) {
            throw new IllegalStateException( Messages.getString( "Helper.54" ) );
        }

        final String confirm = response.getProperty( CONFIRM_KEY );
        if ( confirm == null ) {
            if ( response.getProperty( ERROR_KEY ) == null ) {
                throw new IllegalStateException( Messages.getString( "Helper.51" ) );
            }

            throw new IllegalStateException( formatError( response ) );
        }

        // Package-Issue-Date is only written for manifest version 1.2 and later
        Version referenceVersion = new Version( 1, 2 );

        // These three flags decide which further response fields are required and which manifest
        // attributes are written; a null package type sets neither type flag.
        boolean includePackageIssueDate = manifest.getVersion().isGreaterThanOrEqualTo( referenceVersion );
        // Types other than APPLICATION and DEBUG_TOKEN receive only the Package identifiers and,
        // for 1.2 and later manifests, the issue date.
        boolean includeApplicationAttributes = manifest.getPackageType() != null && manifest.getPackageType().equals( PackageType.APPLICATION );

        boolean includeDebugTokenAttributes = manifest.getPackageType() != null && manifest.getPackageType().equals( PackageType.DEBUG_TOKEN );

        // Package-Author-Id, Package-Id and Package-Version-Id are required for every package
        // type.
        final String packageAuthorId = response.getProperty( PACKAGE_AUTHOR_ID_KEY );
        if ( packageAuthorId == null ) {
            if ( response.getProperty( ERROR_KEY ) == null ) {
                throw new IllegalStateException( Messages.getString( "Helper.51" ) );
            }
            throw new IllegalStateException( formatError( response ) );
        }

        if ( verbose ) {
            System.out.println( Messages.getString( "CsjFile.50" ) + PACKAGE_AUTHOR_ID_KEY + " = " );
            HexDump.dump( packageAuthorId.getBytes() );
        }

        final String packageId = response.getProperty( PACKAGE_ID_KEY );
        if ( packageId == null ) {
            if ( response.getProperty( ERROR_KEY ) == null ) {
                throw new IllegalStateException( Messages.getString( "Helper.51" ) );
            }
            throw new IllegalStateException( formatError( response ) );
        }

        if ( verbose ) {
            System.out.println( Messages.getString( "CsjFile.50" ) + PACKAGE_ID_KEY + " = " );
            HexDump.dump( packageId.getBytes() );
        }

        final String packageVersionId = response.getProperty( PACKAGE_VERSION_ID_KEY );
        if ( packageVersionId == null ) {
            if ( response.getProperty( ERROR_KEY ) == null ) {
                throw new IllegalStateException( Messages.getString( "Helper.51" ) );
            }
            throw new IllegalStateException( formatError( response ) );
        }

        if ( verbose ) {
            System.out.println( Messages.getString( "CsjFile.50" ) + PACKAGE_VERSION_ID_KEY + " = " );
            HexDump.dump( packageVersionId.getBytes() );
        }

        final String packageIssueDate = response.getProperty( PACKAGE_ISSUE_DATE_KEY );
        // Required for debug tokens and wherever it is written into the manifest.
        if ( ( includeDebugTokenAttributes || includePackageIssueDate ) && packageIssueDate == null ) {
            if ( response.getProperty( ERROR_KEY ) == null ) {
                throw new IllegalStateException( Messages.getString( "Helper.51" ) );
            }
            throw new IllegalStateException( formatError( response ) );
        }

        if ( packageIssueDate != null && verbose ) {
            System.out.println( PACKAGE_ISSUE_DATE_KEY + " = " );
            HexDump.dump( packageIssueDate.getBytes() );
        }

        String applicationId = null;
        String applicationVersionId = null;
        // Application-Id and Application-Version-Id are required only for application packages;
        // for other types they stay null and are never written.
        if ( includeApplicationAttributes ) {
            applicationId = response.getProperty( APPLICATION_ID_KEY );
            if ( applicationId == null ) {
                if ( response.getProperty( ERROR_KEY ) == null ) {
                    throw new IllegalStateException( Messages.getString( "Helper.51" ) );
                }
                throw new IllegalStateException( formatError( response ) );
            }

            if ( verbose ) {
                System.out.println( Messages.getString( "CsjFile.50" ) + APPLICATION_ID_KEY + " = " );
                HexDump.dump( applicationId.getBytes() );
            }

            applicationVersionId = response.getProperty( APPLICATION_VERSION_ID_KEY );
            if ( applicationVersionId == null ) {
                if ( response.getProperty( ERROR_KEY ) == null ) {
                    throw new IllegalStateException( Messages.getString( "Helper.51" ) );
                }
                throw new IllegalStateException( formatError( response ) );
            }

            if ( verbose ) {
                System.out.println( Messages.getString( "CsjFile.50" ) + APPLICATION_VERSION_ID_KEY + " = " );
                HexDump.dump( applicationVersionId.getBytes() );
            }
        }

        String packageVersion = null;
        String debugTokenExpiryDate = null;
        String debugTokenSystemActions = null;
        // For debug tokens Package-Version and Debug-Token-Expiry-Date are required, while
        // Debug-Token-System-Actions may be absent.
        if ( includeDebugTokenAttributes ) {
            packageVersion = response.getProperty( PACKAGE_VERSION_KEY );
            if ( packageVersion == null ) {
                if ( response.getProperty( ERROR_KEY ) == null ) {
                    throw new IllegalStateException( Messages.getString( "Helper.51" ) );
                }
                throw new IllegalStateException( formatError( response ) );
            }

            if ( verbose ) {
                System.out.println( PACKAGE_VERSION_KEY + " = " );
                HexDump.dump( packageVersion.getBytes() );
            }

            debugTokenExpiryDate = response.getProperty( DEBUG_TOKEN_EXPIRY_DATE_KEY );
            if ( debugTokenExpiryDate == null ) {
                if ( response.getProperty( ERROR_KEY ) == null ) {
                    throw new IllegalStateException( Messages.getString( "Helper.51" ) );
                }
                throw new IllegalStateException( formatError( response ) );
            }

            if ( verbose ) {
                System.out.println( DEBUG_TOKEN_EXPIRY_DATE_KEY + " = " );
                HexDump.dump( debugTokenExpiryDate.getBytes() );
            }

            debugTokenSystemActions = response.getProperty( DEBUG_TOKEN_SYSTEM_ACTIONS_KEY );
            if ( verbose && debugTokenSystemActions != null ) {
                System.out.println( DEBUG_TOKEN_SYSTEM_ACTIONS_KEY + " = " );
                HexDump.dump( debugTokenSystemActions.getBytes() );
            }
        }

        // write package/applicationId/packageVerionId values to manifest
        final ISection packageSection = manifest.getSection( "Package" );

        // Each attribute is overwritten when the section already holds it and added otherwise; the
        // same pattern repeats for every attribute below.
        if ( packageSection.containsAttribute( PACKAGE_AUTHOR_ID_KEY ) ) {
            packageSection.setAttributeValue( PACKAGE_AUTHOR_ID_KEY, packageAuthorId );
        } else {
            packageSection.addAttribute( new Attribute( PACKAGE_AUTHOR_ID_KEY, packageAuthorId ) );
        }

        if ( packageSection.containsAttribute( PACKAGE_ID_KEY ) ) {
            packageSection.setAttributeValue( PACKAGE_ID_KEY, packageId );
        } else {
            packageSection.addAttribute( new Attribute( PACKAGE_ID_KEY, packageId ) );
        }

        if ( packageSection.containsAttribute( PACKAGE_VERSION_ID_KEY ) ) {
            packageSection.setAttributeValue( PACKAGE_VERSION_ID_KEY, packageVersionId );
        } else {
            packageSection.addAttribute( new Attribute( PACKAGE_VERSION_ID_KEY, packageVersionId ) );
        }

        // The date is written only for 1.2 and later manifests; for older debug-token manifests it
        // is required in the response but not stored here.
        if ( includePackageIssueDate ) {
            if ( packageSection.containsAttribute( PACKAGE_ISSUE_DATE_KEY ) ) {
                packageSection.setAttributeValue( PACKAGE_ISSUE_DATE_KEY, packageIssueDate );
            } else {
                packageSection.addAttribute( new Attribute( PACKAGE_ISSUE_DATE_KEY, packageIssueDate ) );
            }
        }

        if ( includeApplicationAttributes ) {
            // The Application and Debug-Token sections are looked up only when the package type
            // needs them.
            final ISection applicationSection = manifest.getSection( "Application" );

            if ( applicationSection.containsAttribute( APPLICATION_ID_KEY ) ) {
                applicationSection.setAttributeValue( APPLICATION_ID_KEY, applicationId );
            } else {
                applicationSection.addAttribute( new Attribute( APPLICATION_ID_KEY, applicationId ) );
            }

            if ( applicationSection.containsAttribute( APPLICATION_VERSION_ID_KEY ) ) {
                applicationSection.setAttributeValue( APPLICATION_VERSION_ID_KEY, applicationVersionId );
            } else {
                applicationSection.addAttribute( new Attribute( APPLICATION_VERSION_ID_KEY, applicationVersionId ) );
            }
        }

        if ( includeDebugTokenAttributes ) {
            if ( packageVersion != null ) {
                if ( packageSection.containsAttribute( PACKAGE_VERSION_KEY ) ) {
                    packageSection.setAttributeValue( PACKAGE_VERSION_KEY, packageVersion );
                } else {
                    packageSection.addAttribute( new Attribute( PACKAGE_VERSION_KEY, packageVersion ) );
                }
            }
            
            // Debug-Token-Expiry-Date is set on this section unconditionally, since it was
            // required from the response above.
            final ISection debugTokenSection = manifest.getSection( "Debug-Token" );

            if ( debugTokenSection.containsAttribute( DEBUG_TOKEN_EXPIRY_DATE_KEY ) ) {
                debugTokenSection.setAttributeValue( DEBUG_TOKEN_EXPIRY_DATE_KEY, debugTokenExpiryDate );
            } else {
                debugTokenSection.addAttribute( new Attribute( DEBUG_TOKEN_EXPIRY_DATE_KEY, debugTokenExpiryDate ) );
            }

            // add it only when it's not null
            if ( debugTokenSystemActions == null ) {
                // Dropping the attribute when the server omits it keeps an earlier value from
                // remaining in the manifest.
                debugTokenSection.removeAttribute( DEBUG_TOKEN_SYSTEM_ACTIONS_KEY );
            } else {
                if ( debugTokenSection.containsAttribute( DEBUG_TOKEN_SYSTEM_ACTIONS_KEY ) ) {
                    debugTokenSection.setAttributeValue( DEBUG_TOKEN_SYSTEM_ACTIONS_KEY, debugTokenSystemActions );
                } else {
                    debugTokenSection.addAttribute( new Attribute( DEBUG_TOKEN_SYSTEM_ACTIONS_KEY, debugTokenSystemActions ) );
                }
            }
        }

        // By this point the manifest has already been modified, so a missing Signature throws
        // after the identifier attributes were written.
        final String signature = response.getProperty( SIGNATURE_KEY );
        if ( signature == null ) {
            if ( response.getProperty( ERROR_KEY ) == null ) {
                throw new IllegalStateException( Messages.getString( "Helper.51" ) );
            }
            throw new IllegalStateException( formatError( response ) );
        }

        if ( verbose ) {
            System.out.println( Messages.getString( "CsjFile.50" ) + SIGNATURE_KEY + " = " );
            HexDump.dump( response.getProperty( SIGNATURE_KEY ).getBytes() );
        }

        // decode the raw signature (r || s) from base64
        byte[] rawSignature = Base64.decode( signature.getBytes() );
        if ( verbose ) {
            System.out.println( Messages.getString( "Helper.94" ) );
            HexDump.dump( rawSignature );
        }

        // raw r || s -> DER sequence of two integers
        final byte[] sequenceHeader = new byte[] { 0x30, (byte) 0x81, (byte) 0x88 };
        final byte[] integerHeader = new byte[] { 0x02, 0x42 };
        // Layout is the sequence header, then an integer header and the first half, then an
        // integer header and the second half. A 132-byte decoded value gives 139 bytes: first half
        // at 5..70, second integer header at 71..72, second half at 73..138.
        byte[] derSignature =
                new byte[sequenceHeader.length + integerHeader.length + integerHeader.length + rawSignature.length];
        // The declared lengths are constants, so the output is consistent only when the decoded
        // value is 132 bytes, that is two 66-byte halves.
        System.arraycopy( sequenceHeader, 0, derSignature, 0, sequenceHeader.length );
        System.arraycopy( integerHeader, 0, derSignature, sequenceHeader.length, integerHeader.length );
        System.arraycopy( rawSignature, 0, derSignature, sequenceHeader.length + integerHeader.length, rawSignature.length / 2 );
        System.arraycopy( integerHeader, 0, derSignature, sequenceHeader.length + integerHeader.length + rawSignature.length / 2, integerHeader.length );
        // The second half starts at source offset length/2, which is 66..131 for a 132-byte value.
        System.arraycopy(
                rawSignature,
                rawSignature.length / 2,
                derSignature,
                sequenceHeader.length + integerHeader.length + rawSignature.length / 2 + integerHeader.length,
                rawSignature.length / 2 );
        if ( verbose ) {
            System.out.println( Messages.getString( "Helper.95" ) );
            HexDump.dump( derSignature );
        }

        return derSignature;
    }

    /**
     * Builds the error text. Without ErrorCode, or when no Websigner.<code> template exists, it
     * returns the raw Error value, which may itself be null. Placeholders are counted by splitting
     * on '{', so a template like 'Bad {0} in {1}' splits into three pieces and gets ErrorParam1
     * and ErrorParam2; four or more braces still pass only three parameters.
     */
    private static String formatError( final Properties response ) {
        final String errorCode = response.getProperty( ERROR_CODE_KEY );

        if ( errorCode == null ) {
            return response.getProperty( ERROR_KEY );
        }

        final String messageFormat;
        try {
            messageFormat = Messages.getRequiredMessage( "Websigner." + errorCode );
        } catch ( MissingResourceException e ) {
            return response.getProperty( ERROR_KEY );
        }

        final String[] formatBits = messageFormat.split( "\\{" );
        int numVars = formatBits.length - 1;

        // A template without '{' is returned as is and MessageFormat is not applied, so any single
        // quotes in it stay literal.
        if ( numVars == 0 ) {
            return messageFormat;

        } else if ( numVars == 1 ) {
            return MessageFormat.format( messageFormat, response.getProperty( ERROR_PARAM1_KEY ) );

        } else if ( numVars == 2 ) {
            return MessageFormat.format( messageFormat, response.getProperty( ERROR_PARAM1_KEY ), response.getProperty( ERROR_PARAM2_KEY ) );

        } else {
            return MessageFormat.format( messageFormat, response.getProperty( ERROR_PARAM1_KEY ), response.getProperty( ERROR_PARAM2_KEY ), response.getProperty( ERROR_PARAM3_KEY ) );
        }
    }

    /**
     * Works in two passes: the first counts line feeds not preceded by a carriage return to size
     * the output, and the second copies while inserting a CR before each of them. For 'a\nb\r\n'
     * one bare LF is found, so 5 bytes become 6 ('a\r\nb\r\n'); lone CRs and existing CRLF pairs
     * pass unchanged.
     */
    private static byte[] toCrLf( byte[] src ) {
        int numLfs = 0;
        for ( int i = 0; i < src.length; i++ ) {
            if ( src[i] == '\n' && ( i == 0 || src[i - 1] != '\r' ) ) {
                numLfs++;
            }
        }

        // dst is longer than src by exactly the count of bare LFs, so input without any gives a
        // same-length copy.
        byte[] dst = new byte[src.length + numLfs];

        int j = 0;
        for ( int i = 0; i < src.length; i++ ) {
            // This test must match the counting loop exactly, otherwise dst would be too small or
            // end with unused zero bytes.
            if ( src[i] == '\n' && ( i == 0 || src[i - 1] != '\r' ) ) {
                dst[j++] = '\r';
            }
            dst[j++] = src[i];
        }

        return dst;
    }
}
