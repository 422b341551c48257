/*
 * Signs and verifies BAR packages, which are zip archives described by META-INF/MANIFEST.MF, and
 * manages the keys and registrations used for signing. main adds a crypto provider, and run calls
 * parseArgs, which fills the instance fields every later step reads. run then dispatches to key
 * deletion, key setup, registration, verification through verifyBar, or signing through
 * signBarFile once per target. Signing loads an author PKCS#12 keystore, rewrites the manifest's
 * Archive-Asset digests and builds a JAR-style .SF file from them. It wraps a signature over that
 * file in PKCS#7 and writes a new archive with MANIFEST.MF, the .SF and the block first.
 * Verification recomputes the same digest chain and reports which RDK, PBDT and author signatures
 * exist and whether they cover every file.
 */
package net.rim.device.codesigning.barsigner;

import biz.source_code.base64Coder.Base64Coder;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.IResultMessage;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.IVersion;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.SigningType;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.manifest.Attribute;
import com.garrobex.tools.bar.internal.manifest.Section;
import com.certicom.ecc.jcae.Certicom;
import com.pribenix.asn.AsnObject;
import com.pribenix.asn.AsnObjectId;
import com.pribenix.asn.AsnSequence;
import com.pribenix.asn.AsnSetOfAny;
import com.pribenix.asn.AsnString;
import com.pribenix.pkcs.pkcs12.PFX;
import com.pribenix.pkcs.pkcs12.PKCS12;
import com.pribenix.pkcs.pkcs12.PKCS12PasswordKey;
import com.pribenix.pkcs.pkcs7.ContentInfo;
import com.pribenix.pkcs.pkcs7.DigestAlgorithmIdentifier;
import com.pribenix.pkcs.pkcs7.DigestAlgorithmIdentifiers;
import com.pribenix.pkcs.pkcs7.DigestEncryptionAlgorithmIdentifier;
import com.pribenix.pkcs.pkcs7.ExtendedCertificateOrCertificate;
import com.pribenix.pkcs.pkcs7.ExtendedCertificatesAndCertificates;
import com.pribenix.pkcs.pkcs7.IgnorableAttributes;
import com.pribenix.pkcs.pkcs7.IssuerAndSerialNumber;
import com.pribenix.pkcs.pkcs7.SignedData;
import com.pribenix.pkcs.pkcs7.SignerInfo;
import com.pribenix.pkcs.pkcs7.SignerInfos;
import com.pribenix.pkix.pkix1explicit.AttributeTypeAndValue;
import com.pribenix.pkix.pkix1explicit.Certificate;
import com.pribenix.pkix.pkix1explicit.Name;
import com.pribenix.pkix.pkix1explicit.RDNSequence;
import com.pribenix.pkix.pkix1explicit.RelativeDistinguishedName;
import com.pribenix.pkix.pkix1explicit.Validity;
import com.pribenix.pkix.pkix1explicit.X520CommonName;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.rim.device.codesigning.keytool.KeyTool;

import sun.security.provider.Sun;

/**
 * All option, key and certificate state lives in instance fields, so one instance serves one
 * command-line run. parseArgs must run before anything else reads those fields. loadCertificates
 * must run before signBarFile, because signing reads privateKey and certificates.
 */
public class BarSigner
{
   /**
    * Mode flags set by parseArgs. run tests cskDelete, then cskSetup, then register, then verify,
    * and signs when none is set, so an earlier flag wins over a later one. Setup combined with
    * verify or register, or register combined with verify, makes run exit with an error instead.
    */
   boolean   cskDelete        = false;
   boolean   cskSetup         = false;
   boolean   register         = false;
   boolean   verify           = false;
   boolean   showCerts        = false;
   /**
    * Version bump requests. run clears both after the first target, so a run over several targets
    * bumps each version once even though every target rewrites the file.
    */
   boolean   incrementAppVersion  = false;
   boolean   incrementPackageVersion = false;

   /**
    * Proxy settings. parseArgs requires host and port together and rejects a username or password
    * without a host. It then installs them as JVM-wide http.proxy properties and a default
    * Authenticator.
    */
   String    proxyHost        = null;
   String    proxyPort        = null;
   String    proxyUsername    = null;
   String    proxyPassword    = null;

   /**
    * 0 prints everything. At 1 or more, the success lines, the keystore fallback notice and
    * verifyBar's key summary are hidden. At 2 or more, signBarFile's certificate validity warnings
    * are hidden too. run forces 2 for every target but the last and restores the user's value for
    * the last one.
    */
   int       suppressLevel    = 0;
   boolean   verbose          = false;
   /**
    * Signing targets, in the order they are signed; when none are given, parseArgs fills in RDK
    * then AUTHOR. registerTargets holds the files listed after -register, and the first one also
    * supplies the company name for a new author key.
    */
   String[]  targets          = new String[0];
   String[]  registerTargets  = new String[0];
   /**
    * Secrets are held as char arrays so wipeSecrets can overwrite them in place. In the register
    * and RDK-signing paths, cskPass falls back to the same array as storePass when no CSK password
    * was given.
    */
   char[]    csjPin           = null;
   char[]    cskPass          = null;
   String    keystorePath     = null;
   char[]    storePass        = null;
   /**
    * barFile is the archive that is read. signBarFile writes to signedBarOut if it is set;
    * otherwise it writes to barFile plus .sig and renames that over barFile.
    */
   String    barFile          = null;
   String    signedBarOut     = null;
   /**
    * sigFile replaces the target name as the base of the META-INF signature entries for author
    * signing. It is refused with RDK signing or with more than one target. sigAlgorithm overrides
    * the JCA signature algorithm that signatureBytes would otherwise pick from the key type.
    */
   String    sigFile          = null;
   String    sigAlgorithm     = null;

   /**
    * Algorithm names for MessageDigest.getInstance; one digest per name is written for each asset
    * and into the .SF file. parseArgs seeds the list with SHA-512, and no option adds to it, so it
    * holds exactly that name.
    */
   LinkedList     digestAlgorithms  = null;

   /**
    * Filled by loadCertificates. certificates[0] is treated as the signing certificate by
    * checkCertValidity, getAuthorName, the author certificate hash and buildPkcs7, and privateKey
    * signs in the author path.
    */
   PKCS12         pkcs12         = null;
   PrivateKey     privateKey     = null;
   Certificate[]   certificates  = null;
   /**
    * These flags are only ever set to true, by checkCertValidity and verifyBar, and never cleared.
    * A warning raised for one target is therefore printed again after each later target.
    */
   boolean         notYetValid   = false;
   boolean         expiresSoon   = false;
   boolean         expired       = false;

   /**
    * Static, but assigned through this in parseArgs. It is passed unchanged to every CskSigner,
    * CskFile, CsjFile and DbFile call.
    */
   static String  dataDir        = null;

   /**
    * signBarFile compares these prefixes with case-sensitive startsWith when it collects META-INF
    * entries. isMetaInfEntry and isSignatureFile compare case-insensitively, so a file under a
    * lower-case meta-inf/ is digested as an ordinary asset.
    */
   final String META_INF_PREFIX  = "META-INF/";
   final String MANIFEST_PATH    = "META-INF/MANIFEST.MF";

   /**
    * Coordinates of the RDK public key, passed to verifyEcSignature as x and y and read by new
    * BigInteger as big-endian two's-complement numbers. Each array has the 66 slots that -pubkeys
    * overwrites in place.
    */
   byte[]         rdkKeyX = {(byte)0x01, (byte)0xc0, (byte)0xf0, (byte)0xa0, (byte)0x96, (byte)0x19, (byte)0xcd,
                             (byte)0x4a, (byte)0x76, (byte)0x68, (byte)0x4c, (byte)0xe7, (byte)0xda, (byte)0x41,
                             (byte)0x97, (byte)0x20, (byte)0x8b, (byte)0x59, (byte)0xc1, (byte)0x7d, (byte)0x91,
                             (byte)0x1f, (byte)0x02, (byte)0x01, (byte)0x5f, (byte)0xe3, (byte)0x74, (byte)0xed,
                             (byte)0x51, (byte)0xe9, (byte)0x76, (byte)0x2f, (byte)0xa7, (byte)0x10, (byte)0xba,
                             (byte)0x12, (byte)0xf8, (byte)0xa9, (byte)0x3e, (byte)0xa6, (byte)0xa4, (byte)0x69,
                             (byte)0xbc, (byte)0x1e, (byte)0xa0, (byte)0x03, (byte)0x8e, (byte)0x1f, (byte)0x61,
                             (byte)0x2c, (byte)0x0f, (byte)0x86, (byte)0x3c, (byte)0x33, (byte)0x2a, (byte)0xf0,
                             (byte)0x16, (byte)0xfe, (byte)0x44, (byte)0x54, (byte)0xfc, (byte)0x84, (byte)0x46,
                             (byte)0xe5, (byte)0xc3, (byte)0x60};
   byte[]         rdkKeyY = {(byte)0x00, (byte)0x38, (byte)0x43, (byte)0x9f, (byte)0xc4, (byte)0x86, (byte)0x70,
                             (byte)0x2e, (byte)0x89, (byte)0x41, (byte)0x0f, (byte)0x19, (byte)0x96, (byte)0xb0,
                             (byte)0x93, (byte)0xab, (byte)0x39, (byte)0x82, (byte)0x83, (byte)0x44, (byte)0xfa,
                             (byte)0x03, (byte)0x1a, (byte)0xab, (byte)0x12, (byte)0x70, (byte)0x4b, (byte)0x2f,
                             (byte)0x38, (byte)0xf9, (byte)0x24, (byte)0x66, (byte)0xd3, (byte)0x73, (byte)0x6d,
                             (byte)0xd0, (byte)0x87, (byte)0xb7, (byte)0x1c, (byte)0xc7, (byte)0x5f, (byte)0xe6,
                             (byte)0xaa, (byte)0x11, (byte)0x71, (byte)0x6a, (byte)0x23, (byte)0x46, (byte)0xfe,
                             (byte)0xca, (byte)0xcc, (byte)0x74, (byte)0xa7, (byte)0x86, (byte)0x9c, (byte)0x40,
                             (byte)0x4a, (byte)0xb1, (byte)0x9d, (byte)0x64, (byte)0x56, (byte)0x0a, (byte)0xc5,
                             (byte)0x9a, (byte)0x1c, (byte)0x95};
   /**
    * Same layout and use as the RDK arrays, for the PBDT key; -pubkeys can overwrite these 66-byte
    * arrays in place as well.
    */
   byte[]         pbdtKeyX = {(byte)0x01, (byte)0xff, (byte)0x7a, (byte)0x90, (byte)0x24, (byte)0x66, (byte)0x0c,
                             (byte)0xb0, (byte)0xfe, (byte)0x9b, (byte)0x4e, (byte)0x4d, (byte)0xb3, (byte)0xe5,
                             (byte)0x4d, (byte)0x26, (byte)0xda, (byte)0x07, (byte)0xae, (byte)0xae, (byte)0x6e,
                             (byte)0x5e, (byte)0x90, (byte)0x61, (byte)0xad, (byte)0xfb, (byte)0x5f, (byte)0x1a,
                             (byte)0x56, (byte)0xa9, (byte)0x0d, (byte)0x4a, (byte)0x6d, (byte)0x1b, (byte)0xe7,
                             (byte)0x34, (byte)0x6b, (byte)0xf3, (byte)0xbf, (byte)0x08, (byte)0x6c, (byte)0xd9,
                             (byte)0x51, (byte)0x5b, (byte)0x2d, (byte)0xeb, (byte)0x00, (byte)0x22, (byte)0x66,
                             (byte)0x24, (byte)0x6f, (byte)0x90, (byte)0xb3, (byte)0x8d, (byte)0xf8, (byte)0xbe,
                             (byte)0xce, (byte)0x7e, (byte)0x7c, (byte)0x2b, (byte)0x59, (byte)0x0f, (byte)0xa8,
                             (byte)0x78, (byte)0x45, (byte)0xcf};
   byte[]         pbdtKeyY = {(byte)0x00, (byte)0xcc, (byte)0x9f, (byte)0x48, (byte)0xa8, (byte)0xf2, (byte)0x53,
                             (byte)0xe9, (byte)0xd3, (byte)0x06, (byte)0x47, (byte)0x69, (byte)0x03, (byte)0x36,
                             (byte)0x7f, (byte)0xee, (byte)0xca, (byte)0x27, (byte)0x62, (byte)0x21, (byte)0x76,
                             (byte)0xc9, (byte)0x4b, (byte)0x10, (byte)0x87, (byte)0xc7, (byte)0x4a, (byte)0xf9,
                             (byte)0x9b, (byte)0x7a, (byte)0x0d, (byte)0x37, (byte)0x42, (byte)0xf7, (byte)0xc5,
                             (byte)0xcb, (byte)0xdc, (byte)0x12, (byte)0x6a, (byte)0xcf, (byte)0x3d, (byte)0x30,
                             (byte)0xbf, (byte)0x54, (byte)0xb8, (byte)0xa8, (byte)0x3e, (byte)0x36, (byte)0x47,
                             (byte)0xfe, (byte)0x1f, (byte)0x60, (byte)0x55, (byte)0xe5, (byte)0x95, (byte)0xb5,
                             (byte)0xa5, (byte)0x42, (byte)0x82, (byte)0x6d, (byte)0x9f, (byte)0x4a, (byte)0x69,
                             (byte)0x3b, (byte)0xb5, (byte)0xb1};

   /**
     * Command-line entry point.
     *
     */
   public static void main(String args[]) throws Exception
   {
      // The provider is registered before run starts, so its algorithms are available to every
      // getInstance call made while signing and verifying.
      Security.addProvider(new Certicom());
      new BarSigner().run(args);
   }

   /**
    * Runs the tool with the given command-line arguments.
    *
    */
   public void run(String args[]) throws Exception
   {
      //
      // Parse command line args
      //
      parseArgs(args);

      // Exactly one branch runs, chosen by the mode flags. Any exception that escapes the branches
      // is printed and rethrown to main, and the finally block overwrites the held secrets on the
      // way out.
      try
      {
         if (cskDelete)
         {
            // Deletion needs no password and ignores every other flag, because cskDelete is tested
            // first.
            CskSigner.deleteCsk(verbose, dataDir);
         }
         else if (cskSetup)
         {
            // Setup cannot be combined with verify or register; the combination exits with status
            // 1 before any key work starts.
            if (verify || register)
            {
               System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.10"));
               System.exit(1);
            }
            // CskSigner takes the password as a String, so a copy is made from the char array; any
            // failure prints its message and exits with status 1.
            try
            {
               String cskPassString = new String(cskPass);
               CskSigner.setupCsk(verbose, dataDir, cskPassString);
            }
            catch (Exception e)
            {
               System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
               System.exit(1);
            }
         }
         else if (register)
         {
            if (verify)
            {
               System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.10"));
               System.exit(1);
            }
            try
            {
               // Registration accepts the keystore password in place of a CSK password. parseArgs
               // has already required that a PIN and at least one of the two passwords are
               // present.
               if (cskPass == null)
               {
                  if (storePass == null) {
                     System.out.println(Messages.getString("BarSigner.24"));
                     System.exit(1);
                  }
                  cskPass = storePass;
               }
               String cskPassString = new String(cskPass);
               String csjPinString = new String(csjPin);

               // if we have no CSK, generate keys
               CskFile cskFile = null;
               // A CSK file that fails isValid is replaced by freshly generated keys before any
               // registration is tried. Any error while loading or generating ends the run.
               try
               {
                  cskFile = new CskFile(verbose, dataDir, cskPassString);
                  if (!cskFile.isValid())
                  {
                     cskFile.generateKeys();
                     // Freshly generated keys go through the same registration loop below as
                     // existing ones.
                     System.out.println(Messages.getString("BarSigner.1") + Messages.getString("Helper.25"));
                  }
               }
               catch (Exception e)
               {
                  System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                  System.exit(1);
               }

               // if author key specified
               if (storePass != null)
               {
                  // An author keystore is created only when a store password was given and no
                  // keystore exists. Without -keystore, that means neither author.p12 in the local
                  // storage directory nor .keystore in the home directory is a file. With
                  // -keystore, it means the named file is missing.
                  boolean genAuthorKey = false;
                  if (keystorePath == null)
                  {
                     // This local shadows the field. It is copied into this.keystorePath only when
                     // a key must be generated, because generateKeyPair reads the field; otherwise
                     // loadCertificates later makes its own choice.
                     String keystorePath = getLocalStorageDir() + File.separator + "author.p12";
                     if (!new File(keystorePath).isFile())
                     {
                        String userKeystorePath = System.getProperty("user.home") + File.separator + ".keystore";
                        if (!new File(userKeystorePath).isFile())
                        {
                           this.keystorePath = keystorePath;
                           genAuthorKey = true;
                        }
                     }
                  }
                  else
                  {
                     if (!new File(keystorePath).isFile())
                     {
                        genAuthorKey = true;
                     }
                  }
                  if (genAuthorKey)
                  {
                     // The company name comes from the first registration file only. When it is
                     // null, no author key is generated and registration still goes ahead.
                     String authorName = new CsjFile(verbose, dataDir, cskPassString, csjPinString, registerTargets[0]).getCompany();
                     if (authorName != null)
                     {
                        // generate new author key
                        generateKeyPair(authorName);
                        // The CSK file is given the same company name that went into the CN of the
                        // new author certificate.
                        cskFile.setCompany(authorName);
                        System.out.println(Messages.getString("BarSigner.1") + MessageFormat.format(Messages.getString("BarSigner.457"), keystorePath));
                     }
                  }
               }

               // register keys
               for (int i=0; i<registerTargets.length; ++i)
               {
                  // Files are registered in command-line order. The first failure ends the process
                  // through the catches below, so later files are not registered.
                  CskSigner.registerCsj(verbose, dataDir, cskPassString, csjPinString, registerTargets[i]);
               }
            }
            catch (IllegalStateException e)
            {
               // A server error carrying the known message gets the extended server help text; any
               // other state error prints only its message. Both exit with status 1.
               if (Messages.getString("ServerInteraction.4").equals(e.getMessage()))
               {
                  reportServerError(e, Messages.getString("BarSigner.307"));
               }
               else
               {
                  System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
               }
               System.exit(1);
            }
            catch (UnknownHostException e)
            {
               // An unresolvable server host gets its own message prefix before exiting with
               // status 1.
               System.out.println(Messages.getString("BarSigner.17") + e.getMessage());
               System.exit(1);
            }
            catch (Exception e)
            {
               System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
               System.exit(1);
            }
         }
         else if (verify)
         {
            verifyBar();
         }
         else      // sign
         {
            // Signing loop. A target listed as registered in a valid local database is signed
            // through the CSK path. Any other target falls back to author signing, where the
            // keystore alias must equal the target name.
            DbFile dbFile = new DbFile(verbose, dataDir);
            int savedSuppressLevel = suppressLevel;
            for (int i = 0; i < targets.length; ++i)
            {
               // suppress in-progress warnings
               if (i+1 < targets.length)
               {
                  // Only the last target prints the success line and certificate warnings, at the
                  // level the user asked for; earlier targets run at level 2.
                  suppressLevel = 2;
               }
               else
               {
                  suppressLevel = savedSuppressLevel;
               }

               // The database check is made per target, so one run can mix CSK-signed and
               // author-signed targets.
               String target = targets[i];
               // check database
               if (dbFile.isValid() && dbFile.isRegistered(target))
               {
                  // sign with rdk
                  if (sigFile!=null)
                  {
                     // Signatures on this path are always named after the target, so -sigfile is
                     // rejected here rather than ignored.
                     System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.105"));
                     System.exit(1);
                  }

                  // if CSK not specified, check ks passwd
                  if (cskPass == null)
                  {
                     if (storePass == null)
                     {
                        System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.24"));
                        System.exit(1);
                     }
                     cskPass =  storePass;
                  }

                  // The author keystore is loaded on this path too. Its first certificate supplies
                  // the Package-Author name and certificate hash, and its alias must be author
                  // whatever the target is called.
                  loadCertificates();
                  checkCertValidity();

                  // force author key use
                  checkAuthorAlias("author");

                  // Exceptions without a message exit with status 1 and print nothing.
                  try
                  {
                     // true selects CSK signing: CskSigner makes the signature, and signBarFile
                     // fills in the package identity attributes and checks the signed rule set.
                     signBarFile(target, true);
                  }
                  catch (Exception e)
                  {
                     if (e.getMessage() != null)
                     {
                        System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                     }
                     System.exit(1);
                  }
               }
               else
               {
                  // fall back to author signing
                  // load & validate certificates
                  loadCertificates();

                  // check cert validity
                  checkCertValidity();

                  // check alias
                  checkAuthorAlias(target);

                  // sign with author key
                  try
                  {
                     // With -sigfile, the signature entries take that name instead of the
                     // target's. parseArgs allows this only when there is a single target.
                     if (sigFile!=null)
                     {
                        signBarFile(sigFile, false);
                     }
                     else
                     {
                        signBarFile(target, false);
                     }
                  }
                  catch (Exception e)
                  {
                     if (e.getMessage() != null)
                     {
                        System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                     }
                     System.exit(1);
                  }
               }

               // increment versions only once
               incrementPackageVersion = false;
               // Both flags are cleared after the first signing so the bump happens once, even
               // though every later target reads the rewritten file again.
               incrementAppVersion = false;

               // prepare for next iteration
               if (signedBarOut!=null)
               {
                  // next signing iteration will overwrite
                  barFile = signedBarOut;
                  // When an output file was named, later targets read that output and, with
                  // signedBarOut cleared, rewrite it in place. Without one, signBarFile has
                  // already replaced barFile in place.
                  signedBarOut = null;
               }
            }
         }
      }
      catch (Exception e)
      {
         // The message is printed here, then the exception is rethrown to main, which declares
         // throws Exception.
         System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
         throw e;
      }
      finally
      {
         // Runs whenever run returns or throws, and clears the CSK password, PIN and store
         // password arrays.
         wipeSecrets();
      }
   }

   /**
    * Reads leading options one at a time, matching names case-insensitively, and stops at the
    * first argument that does not start with a dash. An option that takes a value consumes the
    * next argument and exits with status 1 if it is missing. The remaining arguments are the BAR
    * file and signing targets, or the registration files with -register. Afterwards the method
    * cross-checks the options and installs the proxy settings.
    */
   private void parseArgs(String[] args)
   {
      // insufficient args
      if (args.length < 1)
      {
         // printUsage always exits, so an empty argument list never reaches the loop.
         printUsage();
      }

      int i = 0;
      digestAlgorithms = new LinkedList();
      // i is declared outside the loop because its final value marks where the positional
      // arguments begin.
      for (; i<args.length && args[i].startsWith("-"); ++i)
      {
         if (args[i].equalsIgnoreCase("-cskdelete"))
         {
            this.cskDelete = true;
         }
         else if (args[i].equalsIgnoreCase("-csksetup"))
         {
            this.cskSetup = true;
         }
         else if (args[i].equalsIgnoreCase("-register"))
         {
            this.register = true;
         }
         else if (args[i].equalsIgnoreCase("-verify"))
         {
            this.verify = true;
         }
         else if (args[i].equalsIgnoreCase("-certs"))
         {
            this.showCerts = true;
         }
         else if (args[i].equalsIgnoreCase("-incrementApplicationVersion"))
         {
            this.incrementAppVersion = true;
         }
         else if (args[i].equalsIgnoreCase("-incrementPackageVersion"))
         {
            this.incrementPackageVersion = true;
         }
         else if (args[i].equalsIgnoreCase("-proxyhost"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-proxyhost"));
               System.exit(1);
            }
            this.proxyHost = args[i];
         }
         else if (args[i].equalsIgnoreCase("-proxyport"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-proxyport"));
               System.exit(1);
            }
            this.proxyPort = args[i];
         }
         else if (args[i].equalsIgnoreCase("-proxyusername"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-proxyusername"));
               System.exit(1);
            }
            this.proxyUsername = args[i];
         }
         else if (args[i].equalsIgnoreCase("-proxypassword"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-proxypassword"));
               System.exit(1);
            }
            this.proxyPassword = args[i];
         }
         else if (args[i].equalsIgnoreCase("-suppress"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-suppress"));
               System.exit(1);
            }
            // A non-numeric level throws NumberFormatException out of parseArgs and out of run.
            this.suppressLevel = Integer.parseInt(args[i]);
         }
         else if (args[i].equalsIgnoreCase("-verbose"))
         {
            this.verbose = true;
         }
         else if (args[i].equalsIgnoreCase("-csjpin"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-csjpin"));
               System.exit(1);
            }
            // -csjpin, -cskpass and -storepass values become char arrays at once, so wipeSecrets
            // can overwrite them later.
            this.csjPin = args[i].toCharArray();
         }
         else if (args[i].equalsIgnoreCase("-cskpass"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-cskpass"));
               System.exit(1);
            }
            this.cskPass = args[i].toCharArray();
         }
         else if (args[i].equalsIgnoreCase("-keystore"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-keystore"));
               System.exit(1);
            }
            this.keystorePath = args[i];
         }
         else if (args[i].equalsIgnoreCase("-storepass"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-storepass"));
               System.exit(1);
            }
            this.storePass = args[i].toCharArray();
         }
         else if (args[i].equalsIgnoreCase("-signedbar"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-signedbar"));
               System.exit(1);
            }
            this.signedBarOut = args[i];
         }
         else if (args[i].equalsIgnoreCase("-sigalg"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-sigalg"));
               System.exit(1);
            }
            this.sigAlgorithm = args[i];
         }
         else if (args[i].equalsIgnoreCase("-datadir"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-datadir"));
               System.exit(1);
            }
            // Assigns the static field, so the directory is shared by every use in the class.
            this.dataDir = args[i];
         }
         else if (args[i].equalsIgnoreCase("-sigfile"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-sigfile"));
               System.exit(1);
            }
            this.sigFile = args[i];
         }
         else if (args[i].equalsIgnoreCase("-storetype"))
         {
            // The value is consumed but not stored; only a message is printed, and keystores are
            // always read as PKCS#12 by loadCertificates.
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-storetype"));
               System.exit(1);
            }
            System.out.println();
            System.out.println(Messages.getString("BarSigner.140"));
            System.out.println();
         }
         else if (args[i].equalsIgnoreCase("-pubkeys"))
         {
            if (++i >= args.length)
            {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-pubkeys"));
               System.exit(1);
            }

            try
            {
               // Reads a text file and looks for a line that starts with ID = RDK or ID = PBDT,
               // followed by a later line that starts with Public Key =. The key text after it is
               // read as 132 two-digit hex bytes set three characters apart. Any read or parse
               // error prints the exception and exits with status 1.
               FileInputStream     in  = new FileInputStream(args[i]);
               DataInputStream     din   = new DataInputStream(in);
               BufferedReader    br  = new BufferedReader(new InputStreamReader(din));

               String strLine;
               while ((strLine = br.readLine()) != null)
               {
                  if (strLine.startsWith("ID = RDK"))
                  {
                     while ((strLine = br.readLine()) != null)
                     {
                        if (strLine.startsWith("Public Key = "))
                        {
                           // Offset 16 skips the 13-character Public Key = label and three more
                           // characters. Byte j takes characters 3j and 3j+1: byte 0 comes from
                           // 0-1, byte 1 from 3-4, and byte 131 from 393-394. A shorter string
                           // throws, and the catch below exits.
                           String k = strLine.substring(16);

                           for (int j=0; j<132; ++j)
                           {
                              byte b = (byte)((Character.digit(k.charAt(3*j), 16)<<4) + Character.digit(k.charAt(3*j+1), 16));
                              // The first 66 bytes fill the x coordinate and the next 66 the y
                              // coordinate, overwriting the built-in arrays for the rest of the
                              // run.
                              if (j<66)
                              {
                                 rdkKeyX[j] = b;
                              }
                              else
                              {
                                 rdkKeyY[j-66] = b;
                              }
                           }
                           // Only one key line is read per ID block; the outer loop then carries
                           // on scanning from the line the inner loop stopped on.
                           break;
                        }
                     }
                  }
                  if (strLine.startsWith("ID = PBDT"))
                  {
                     while ((strLine = br.readLine()) != null)
                     {
                        if (strLine.startsWith("Public Key = "))
                        {
                           String k = strLine.substring(16);

                           for (int j=0; j<132; ++j)
                           {
                              byte b = (byte)((Character.digit(k.charAt(3*j), 16)<<4) + Character.digit(k.charAt(3*j+1), 16));
                              if (j<66)
                              {
                                 pbdtKeyX[j] = b;
                              }
                              else
                              {
                                 pbdtKeyY[j-66] = b;
                              }
                           }
                           break;
                        }
                     }
                  }
               }
               din.close();
            }
            catch (Exception e)
            {
               System.err.println(Messages.getString("CsjFile.62") + e);
               System.exit(1);
            }
         }
         else if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-help"))
         {
            // print usage
            printUsage();
         }
         else if (args[i].equalsIgnoreCase("-version"))
         {
            // print version
            printVersion();
            // -version prints and exits with status 0, even when other options or arguments
            // follow.
            System.exit(0);
         }
         else
         {
            // Any unrecognised argument starting with a dash is fatal.
            System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.131") + args[i]);
            System.exit(1);
         }
      }

      // add default digest algorithm
      if (digestAlgorithms.size()==0)
      {
         // Signing always uses SHA-512 for asset and signature-file digests, because the list is
         // otherwise empty at this point.
         digestAlgorithms.add("SHA-512");
      }

      // insufficient args
      if (!cskSetup && !cskDelete)
      {
         // Every mode except CSK setup and delete needs at least one positional argument after the
         // options.
         if (i >= args.length)
         {
            System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.133"));
            System.exit(1);
         }

         if (register)
         {
            // With -register, every remaining argument is a registration file. The array is copied
            // into a new one that is one element longer for each argument.
            while (i < args.length)
            {
               String[] newTargets = new String[registerTargets.length + 1];
               System.arraycopy(registerTargets, 0, newTargets, 0, registerTargets.length);
               registerTargets = newTargets;
               registerTargets[registerTargets.length - 1] = args[i++];
            }
         }
         else
         {
            barFile = args[i++];
            // Naming the input file as the output counts as giving no output. signBarFile then
            // writes a .sig file and renames it over the input, instead of writing to the file it
            // is still reading.
            if (barFile.equalsIgnoreCase(signedBarOut))
            {
               signedBarOut = null;
            }
         }
      }

      // Only plain signing collects targets. In verify mode, any arguments after the BAR file are
      // ignored.
      if (!verify && !cskSetup && !cskDelete && !register)
      {
         while (i < args.length)
         {
            String[] newTargets = new String[targets.length + 1];
            System.arraycopy(targets, 0, newTargets, 0, targets.length);
            targets = newTargets;
            targets[targets.length - 1] = args[i++];
         }

         // The default order signs with RDK first and the author key last.
         if (targets.length ==0)
         {
            targets = new String[2];
            targets[0] = "RDK";
            targets[1] = "AUTHOR";
         }
         else
         {
            // Once AUTHOR has been seen, a later RDK or PBDT exits. AUTHOR matches in any case,
            // but RDK and PBDT match only in upper case, so for example AUTHOR rdk passes this
            // check.
            boolean authorFound = false;
            for (int n=0; n<targets.length; ++n)
            {
               if (targets[n].compareToIgnoreCase("AUTHOR")==0)
               {
                  authorFound = true;
               }
               if (targets[n].equals("RDK") && authorFound)
               {
                  System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.452"));
                  System.exit(1);
               }
               if (targets[n].equals("PBDT") && authorFound)
               {
                  System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.453"));
                  System.exit(1);
               }
            }
         }

         // -sigfile names a single signature, so it cannot be combined with several targets.
         if (sigFile != null && targets.length > 1)
         {
            System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.104"));
            System.exit(1);
         }
      }

      // Cross-checks run after parsing. CSK setup needs -cskpass, registration needs a PIN and
      // either password, proxy host and port must come together, and a proxy username or password
      // needs a host.
      if (cskSetup && cskPass == null)
      {
         System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.145"));
         System.exit(1);
      }

      if (register)
      {
         if ((cskPass == null && storePass == null) || csjPin == null)
         {
            System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.147"));
            System.exit(1);
         }
      }

      if (proxyHost != null && proxyPort == null)
      {
         System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.149"));
         System.exit(1);
      }

      if (proxyHost == null && proxyPort != null)
      {
         System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.151"));
         System.exit(1);
      }

      if (proxyHost == null && proxyUsername != null)
      {
         System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.153"));
         System.exit(1);
      }

      if (proxyHost == null && proxyPassword != null)
      {
         System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.155"));
         System.exit(1);
      }

      if (proxyHost != null)
      {
         // These are JVM-wide system properties, so every later HTTP connection in this process
         // goes through the proxy.
         System.getProperties().setProperty("proxySet", "true");
         System.getProperties().setProperty("http.proxyHost", proxyHost);
         System.getProperties().setProperty("http.proxyPort", proxyPort);
         // Username and password may be null; ProxyAuthenticator turns a null password into an
         // empty one when asked.
         Authenticator.setDefault(new ProxyAuthenticator(proxyUsername, proxyPassword));
      }
   }

   /**
    * Overwrites each secret char array with random values before dropping the reference. Each
    * random byte is cast to a char, giving values 0 to 127 or 0xFF80 and up. A second call does
    * nothing, because every nulled field is skipped.
    */
   private void wipeSecrets()
   {
      SecureRandom r = new SecureRandom();
      byte[] ar = null;
      if (cskPass != null)
      {
         ar = new byte[cskPass.length];
         r.nextBytes(ar);
         for (int i=0; i<cskPass.length; ++i)
         {
            cskPass[i] = (char)ar[i];
         }
         cskPass = null;
      }
      if (csjPin != null)
      {
         ar = new byte[csjPin.length];
         r.nextBytes(ar);
         for (int i=0; i<csjPin.length; ++i)
         {
            csjPin[i] = (char)ar[i];
         }
         csjPin = null;
      }
      if (storePass != null)
      {
         ar = new byte[storePass.length];
         r.nextBytes(ar);
         for (int i=0; i<storePass.length; ++i)
         {
            storePass[i] = (char)ar[i];
         }
         storePass = null;
      }
   }

   /**
    * Builds a keytool argument list that creates a key pair under alias author in keystorePath,
    * protected by storePass, with the author name as CN. KeyTool.main runs under the exit trap, so
    * its System.exit becomes an ExitException. Status 0 lets the caller continue; any other
    * status, or any other exception, restores the previous security manager and exits.
    */
   private void generateKeyPair(String authorName) throws Exception
   {
      String[] args = new String[9];
      int i=0;
      args[i++] = "-genkeypair";
      args[i++] = "-keystore";
      args[i++] = keystorePath;
      args[i++] = "-storepass";
      args[i++] = new String(storePass);
      args[i++] = "-dname";
      // The author name is wrapped in double quotes inside the CN value, so commas or spaces in it
      // stay part of a single attribute.
      args[i++] = "CN=\"" + authorName + "\"";
      args[i++] = "-alias";
      args[i++] = "author";

      // Each installExitTrap is paired with restoreSecurityManager on every path. The restore
      // before each System.exit is needed, because the trap would otherwise turn that exit into an
      // exception as well.
      SecurityManager oldManager = installExitTrap();
      try
      {
         KeyTool.main(args);
      }
      catch (ExitException ex)
      {
         // ExitException hands the status back as a decimal string, so it is parsed back to an int
         // here.
         int exitCode = Integer.parseInt(ex.getExitCode(), 10);
         if (exitCode != 0)
         {
            restoreSecurityManager(oldManager);
            System.exit(exitCode);
         }
      }
      catch (Exception ex)
      {
         restoreSecurityManager(oldManager);
         System.exit(1);
      }
      finally
      {
         restoreSecurityManager(oldManager);
      }
   }

   void printVersion()
   {
      System.out.println(Messages.getString("BarSigner.160"));
   }

   /**
    * Prints the help text, overwrites the secrets and exits with status 0. Callers never continue
    * after it, including when -h appears among other options.
    */
   void printUsage()
   {
      printVersion();
      System.out.println(Messages.getString("BarSigner.161"));
      System.out.println(Messages.getString("BarSigner.162"));
      System.out.println(Messages.getString("BarSigner.163"));
      System.out.println(Messages.getString("BarSigner.169"));
      System.out.println(Messages.getString("BarSigner.164"));
      System.out.println(Messages.getString("BarSigner.166"));
      System.out.println("");
      System.out.println(Messages.getString("BarSigner.167"));
      System.out.println(Messages.getString("BarSigner.168"));
      System.out.println("");
      System.out.println(Messages.getString("BarSigner.170"));
      System.out.println(Messages.getString("BarSigner.175"));
      System.out.println(Messages.getString("BarSigner.173"));
      System.out.println(Messages.getString("BarSigner.182"));
      System.out.println(Messages.getString("BarSigner.172"));
      System.out.println(Messages.getString("BarSigner.176"));
      System.out.println(Messages.getString("BarSigner.180"));
      System.out.println("");
      System.out.println(Messages.getString("BarSigner.177"));
      System.out.println(Messages.getString("BarSigner.458"));
      System.out.println(Messages.getString("BarSigner.459"));
      System.out.println(Messages.getString("BarSigner.174"));
      System.out.println(Messages.getString("BarSigner.186"));
      System.out.println(Messages.getString("BarSigner.190"));
      System.out.println(Messages.getString("BarSigner.191"));
      System.out.println(Messages.getString("BarSigner.202"));
      System.out.println(Messages.getString("BarSigner.203"));
      System.out.println(Messages.getString("BarSigner.204"));
      System.out.println(Messages.getString("BarSigner.205"));
      System.out.println("");
      System.out.println(Messages.getString("BarSigner.206"));
      System.out.println(Messages.getString("BarSigner.207"));
      System.out.println("      blackberry-signer -register -storepass rocket11 -csjpin 746398 client-RDK-7364904417.csj client-PBDT-7364904417.csj");
      System.out.println();
      System.out.println(Messages.getString("BarSigner.209"));
      System.out.println("      blackberry-signer -storepass rocket11 application.bar");
      System.out.println();
      System.out.println(Messages.getString("BarSigner.213"));
      System.out.println("      blackberry-signer -verify application.bar");
      wipeSecrets();
      System.exit(0);
   }

   /**
    * Checks the signatures of barFile in two passes. The first pass decodes each PKCS#7 block,
    * finds the signed .SF text inside it or in the matching .SF entry, checks it against the RDK
    * key, the PBDT key and the block's own signer, and then checks its digests against the BAR
    * manifest. The asset names each block covers are recorded per signer. The second pass walks
    * every zip entry, recomputes its asset digests from the manifest and notes which signers cover
    * it. Any exception prints a message and exits with status 1.
    */
   void verifyBar() throws Exception
   {
      int errorCount=0;
      ZipFile barZip = null;
      try
      {
         // Crack open bar zip
         IManifest manifest = BarLibrary.createBarFromArchive( new File( barFile ) ).getManifest();
         barZip = new ZipFile( new File( barFile ), ZipFile.OPEN_READ );
         boolean foundRdk = false;
         boolean foundPbdt = false;
         boolean foundAuthor = false;
         // These start true and are cleared by the first non-META-INF file that a signer does not
         // cover, so each ends true only if its signer covers all such files.
         boolean rdkIsSigner = true;
         boolean pbdtIsSigner = true;
         boolean authorIsSigner = true;
         // Both maps are keyed by the uppercased entry name without its extension, so
         // META-INF/RDK.SF and META-INF/RDK.EC pair up under META-INF/RDK. ec holds the .EC, .DSA
         // and .RSA blocks.
         Map sigFiles = new LinkedHashMap();
         Map ec = new LinkedHashMap();
         for (Enumeration entries = barZip.entries(); entries.hasMoreElements();)
         {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryName = entry.getName().toUpperCase();
            if (!entry.isDirectory() && isSignatureFile(entryName))
            {
               // lastIndexOf keeps any earlier dots in the name; META-INF/A.B.SF gives
               // META-INF/A.B.
               String baseName = entryName.substring(0, entryName.lastIndexOf("."));
               if (entryName.endsWith(".SF"))
               {
                  sigFiles.put(baseName, entry);
               }
               else
               {
                  ec.put(baseName, entry);
               }
            }
         }

         // perEntryCerts maps an asset name to a list of certificate chains, one for each signing
         // block whose digest for that asset matched. The three lists hold asset names covered by
         // the RDK key, the PBDT key and the block named META-INF/AUTHOR.
         Hashtable perEntryCerts = new Hashtable();
         ArrayList rdkentries = new ArrayList();
         ArrayList pbdtentries = new ArrayList();
         ArrayList authorentries = new ArrayList();
         for (Iterator i = ec.entrySet().iterator(); i.hasNext();)
         {
            // PROCESS EC FILE
            Map.Entry signatureEntry = (Map.Entry) i.next();

            ZipEntry signatureFile = (ZipEntry) signatureEntry.getValue();
            String p = signatureFile.getName().toUpperCase();
            String baseName = p.substring(0, p.lastIndexOf("."));

            // Parse the data
            ContentInfo ci = new ContentInfo();
            // A PKCS#7 block may carry the signed .SF bytes itself. When it has no data, the
            // detached .SF entry with the same base name is read instead, and a block with neither
            // is skipped.
            ci.decode(barZip.getInputStream(signatureFile), 2);
            SignedData sd = (SignedData) ci.getContent();
            byte[] sigData = sd.getData();
            if (sigData == null)
            {
               ZipEntry sigFile = (ZipEntry) sigFiles.get(signatureEntry.getKey());
               if (sigFile == null)
               {
                  continue;
               }
               // The .SF entry is read whole, using the size recorded in the zip directory.
               sigData = new byte[((int)sigFile.getSize())];
               DataInputStream dis = new DataInputStream(barZip.getInputStream(sigFile));
               dis.readFully(sigData, 0, sigData.length);
               dis.close();
            }

            // Parse manifest file
            Manifest mf = new Manifest();
            // The .SF text is parsed with java.util.jar.Manifest. Its main attributes then hold
            // the manifest digests, and its named entries hold one digest per asset.
            mf.read(new ByteArrayInputStream(sigData));

            // Every block is tried against both built-in EC keys. At least one of these keys or
            // the block's own signer must verify, otherwise verification stops with an exception.
            boolean sigVerifiedRdk = verifyEcSignature(sd, sigData, rdkKeyX, rdkKeyY);
            boolean sigVerifiedPbdt = verifyEcSignature(sd, sigData, pbdtKeyX, pbdtKeyY);
            SignerInfos sis = (SignerInfos)sd.getValue(5);
            int numberOfSigners = sis.size();
            SignerInfo vSigner = null;
            // vSigner ends as the last signer for which the SignedData check succeeded. A check
            // that throws IllegalArgumentException is passed over.
            for (int k = 0; k < numberOfSigners; ++k)
            {
               SignerInfo signerInfo = (SignerInfo)sis.getValue(k);
               try
               {
                  if (sd.verifySignatures(null, sigData))
                  {
                     vSigner = signerInfo;
                  }
               }
               catch (IllegalArgumentException ex)
               {
               }
            }
            // Without a verified signer, buildCertChain returns null, and the block records only
            // EC-key coverage.
            if ((vSigner == null) && !sigVerifiedRdk && !sigVerifiedPbdt)
            {
               throw new SecurityException("Cannot verify signature " + baseName);
            }

            // Build certificate chain
            ArrayList certChain = buildCertChain(sd, vSigner);

            // The whole-manifest digest is checked first, then the main-attributes digest, and a
            // failure in either is fatal. Both are recomputed from the BAR manifest parsed above,
            // not from the stored .SF values alone.
            String digestName = "-DIGEST-MANIFEST";
            if (!verifyDigests(mf.getMainAttributes(), digestName, null, manifest))
            {
               throw new SecurityException("Invalid signature file digest for Manifest.");
            }

            digestName = "-DIGEST-MANIFEST-MAIN-ATTRIBUTES";
            if (!verifyDigests(mf.getMainAttributes(), digestName, null, manifest))
            {
               throw new SecurityException("Invalid signature file digest for Manifest's main attributes.");
            }

            // Verify digests
            for (Iterator k = mf.getEntries().entrySet().iterator(); k.hasNext();)
            {
               Map.Entry e = (Map.Entry) k.next();
               String entryName = (String)e.getKey();
               digestName = "-DIGEST";
               // For asset digests, verifyDigests throws on a mismatch instead of returning false.
               // Every entry that reaches the body is therefore recorded as covered by this block.
               if (verifyDigests((Attributes)e.getValue(), digestName, entryName, manifest))
               {
                  // Only blocks with a signer chain record certificates. Blocks that verified only
                  // against an EC key add the name to rdkentries or pbdtentries instead.
                  if (certChain != null) {
                     ArrayList ec0 = (ArrayList)perEntryCerts.get(entryName);
                     if (ec0 == null) {
                        ec0 = new ArrayList();
                        perEntryCerts.put(entryName, ec0);
                     }
                     ec0.add(certChain);
                  }

                  if (sigVerifiedRdk) {
                     rdkentries.add(entryName);
                  }
                  if (sigVerifiedPbdt) {
                     pbdtentries.add(entryName);
                  }
                  // Author coverage is decided by the block's name alone, once its signature and
                  // digests have passed.
                  if (baseName.equals("META-INF/AUTHOR")) {
                     authorentries.add(entryName);
                  }
               }
            }
         }

         // Verify that all asset digests are in signature file
         if (manifest != null)
         {
            if (verbose)
            {
               System.out.println();
            }
            // Asset digests are looked up on this provider instance specifically, not through the
            // global provider list.
            Sun sunProvider = new Sun();
            for (Enumeration entries = barZip.entries(), e = entries; e.hasMoreElements();)
            {
               ZipEntry t = (ZipEntry) e.nextElement();
               // Names are compared in their original case here, to match the Archive-Asset-Name
               // values.
               String p = t.getName();

               ArrayList signingCerts = null;
               boolean rdkSigner = false;
               boolean pbdtSigner = false;
               boolean authorSigner = false;

               // check if entry is a signed file
               if (!t.isDirectory()&&(perEntryCerts.get(p)!=null || rdkentries.contains(p) || pbdtentries.contains(p)))
               {
                  // Find entry's attributes
                  ISection dmfes = null;
                  // Stops at the first Archive-Asset section whose name matches the entry.
                  for (Iterator it = manifest.getSections( "Archive-Asset" ).iterator(); it.hasNext() && dmfes == null;)
                  {
                     ISection dmfe = (ISection) it.next();
                     IAttribute entryName = dmfe.getAttribute("Archive-Asset-Name");
                     if (entryName!=null && entryName.getValue().equals(p))
                     {
                        dmfes = dmfe;
                     }
                  }

                  if (dmfes != null)
                  {
                     List attributes = dmfes.getAttributes();
                     final int BUFFER_SIZE = 8192;
                     byte[] buf = new byte[BUFFER_SIZE];
                     for (Iterator iti = attributes.iterator(); iti.hasNext();)
                     {
                        IAttribute attribute = (IAttribute) iti.next();
                        String algs = attribute.getName();
                        // Only attributes named Archive-Asset-<alg>-Digest are checked. For
                        // example, Archive-Asset-SHA-512-Digest yields the algorithm name SHA-512.
                        if (!algs.startsWith("Archive-Asset-") || !algs.endsWith("-Digest"))
                        {
                           continue;
                        }
                        algs = algs.substring("Archive-Asset-".length(), algs.lastIndexOf("-Digest"));

                        // Look up the digest algorithm
                        MessageDigest md = null;
                        try
                        {
                           md = MessageDigest.getInstance(algs, sunProvider);
                        } catch (NoSuchAlgorithmException nsae)
                        {
                           throw new SecurityException(nsae.getMessage());
                        }

                        // Compute the digest then compare
                        md.reset();
                        InputStream is = barZip.getInputStream(t);
                        int n = 0;
                        while ((n = is.read(buf, 0, buf.length)) != -1)
                        {
                           md.update(buf, 0, n);
                        }
                        is.close();
                        // Stored digests are unpadded base64url, so they are decoded with
                        // base64UrlDecode before the byte comparison. A mismatch is fatal for the
                        // whole verification.
                        if (!MessageDigest.isEqual(md.digest(), base64UrlDecode(attribute.getValue())))
                        {
                           throw new SecurityException(md.getAlgorithm() + " digest error for " + p);
                        }
                     }
                     // Signer coverage is taken only for entries with a matching Archive-Asset
                     // section. A signed entry without one counts as unsigned below.
                     signingCerts = (ArrayList)perEntryCerts.get(p);
                     rdkSigner = rdkentries.contains(p);
                     pbdtSigner = pbdtentries.contains(p);
                     authorSigner = authorentries.contains(p);
                  }
               }
               // Author coverage is not counted in isBarSigner unless its block also produced a
               // certificate chain.
               boolean isBarSigner = signingCerts!=null || rdkSigner || pbdtSigner;
               // Counts files outside the manifest and signature files that no signer covers. A
               // non-zero count prints a warning at the end but does not make verification fail.
               errorCount += (!t.isDirectory()&&!isBarSigner&&!isMetaInfEntry(p)) ? 1 : 0;

               if (isRdkKeyEntry(p))
               {
                  foundRdk = true;
               }
               if (isPbdtKeyEntry(p))
               {
                  foundPbdt = true;
               }
               if (isAuthorKeyEntry(p))
               {
                  foundAuthor = true;
               }
               // Directories and META-INF control files do not affect the all-covered flags.
               if (!t.isDirectory()&&!isMetaInfEntry(p))
               {
                  if (!rdkSigner)  rdkIsSigner = false;
                  if (!pbdtSigner) pbdtIsSigner = false;
                  if (!authorSigner) authorIsSigner = false;
               }

               if (verbose)
               {
                  boolean inAsset = false;
                  for (Iterator it = manifest.getSections("Archive-Asset").iterator(); it.hasNext() && !inAsset;)
                  {
                     ISection dmfe = (ISection) it.next();
                     IAttribute entryName = dmfe.getAttribute("Archive-Asset-Name");
                     if (entryName!=null && entryName.getValue().equals(p))
                     {
                        inAsset = true;
                     }
                  }
                  // Listing line: s marks a signed entry and m an entry with an Archive-Asset
                  // section, followed by the size right-aligned to six characters, the time and
                  // the name. For example, a 512-byte entry gets three padding spaces before its
                  // size.
                  System.out.print(((isBarSigner) ? "s" : " ") + ((inAsset) ? "m" : " ") + "    ");
                  String s = Long.toString(t.getSize());
                  for (int k = 0; k < 6 - s.length(); k++)
                  {
                     System.out.print(" ");
                  }
                  System.out.println(s + " " + new Date(t.getTime()).toString() + " " + t.getName());
                  if (showCerts)
                  {
                     String prefix = "      ";
                     // print out key info
                     if (rdkSigner)
                     {
                        System.out.println();
                        System.out.println(prefix + Messages.getString("BarSigner.227"));
                     }
                     if (pbdtSigner)
                     {
                        System.out.println();
                        System.out.println(prefix + Messages.getString("BarSigner.228"));
                     }
                     if (signingCerts != null)
                     {
                        for (Iterator ci = signingCerts.iterator(); ci.hasNext();)
                        {
                           ArrayList singleCerts = (ArrayList) ci.next();
                           System.out.println();
                           for (Iterator si = singleCerts.iterator(); si.hasNext();)
                           {
                              Certificate singleCert = (Certificate) si.next();
                              System.out.println(prefix + "X.509, " + singleCert.getSubjectName().getRDNSequence());
                              System.out.print(prefix + "[");
                              Validity validity = singleCert.getValidity();
                              Calendar notBefore = validity.getStart();
                              Calendar notAfter = validity.getExpiration();
                              Calendar today = Calendar.getInstance();
                              // Dates are classified the same way as in checkCertValidity: before
                              // the start, after expiry, or within six months of expiry. The
                              // matching sticky flag is set for the summary at the end.
                              if (today.before(notBefore))
                              {
                                 notYetValid = true;
                                 MessageFormat ecf = new MessageFormat(Messages.getString("BarSigner.254"));
                                 Object[] args0 = { notBefore.getTime(), };
                                 System.out.print(ecf.format(args0));
                              }
                              else if (today.after(notAfter))
                              {
                                 expired = true;
                                 MessageFormat ecf = new MessageFormat(Messages.getString("BarSigner.253"));
                                 Object[] args0 = { notAfter.getTime(), };
                                 System.out.print(ecf.format(args0));
                              }
                              else
                              {
                                 // add modifies the calendar in place, turning today into the date
                                 // six months ahead.
                                 today.add(Calendar.MONTH, 6);
                                 if (today.after(notAfter))
                                 {
                                    expiresSoon = true;
                                    MessageFormat ecf = new MessageFormat(Messages.getString("BarSigner.251"));
                                    Object[] args0 = { notAfter.getTime(), };
                                    System.out.print(ecf.format(args0));
                                 }
                                 else
                                 {
                                    MessageFormat ecf = new MessageFormat(Messages.getString("BarSigner.252"));
                                    Object[] args0 = { notBefore.getTime(), notAfter.getTime(), };
                                    System.out.print(ecf.format(args0));
                                 }
                              }
                              System.out.println("]");
                           }
                        }
                        System.out.println();
                     }
                  }
               }

               // Without -certs, only the first certificate of each chain is checked, and only for
               // expiry and the six-month window, not for a start date in the future.
               if (isBarSigner && signingCerts != null)
               {
                  for (Iterator ci = signingCerts.iterator(); ci.hasNext();)
                  {
                     ArrayList singleCerts = (ArrayList) ci.next();
                     Certificate singleCert = (Certificate) singleCerts.get(0);
                     if (!showCerts)
                     {
                        Validity validity = singleCert.getValidity();
                        Calendar notAfter = validity.getExpiration();
                        Calendar today = Calendar.getInstance();
                        if (today.after(notAfter))
                        {
                           expired = true;
                        }
                        else
                        {
                           today.add(Calendar.MONTH, 6);
                           if (today.after(notAfter))
                           {
                              expiresSoon = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         if (verbose)
         {
            System.out.println();
            System.out.println(Messages.getString("BarSigner.229"));
            System.out.println(Messages.getString("BarSigner.230"));
            System.out.println(Messages.getString("BarSigner.231"));
            System.out.println(Messages.getString("BarSigner.232"));
            System.out.println();
         }
         if (manifest == null)
         {
            System.out.println(Messages.getString("BarSigner.233"));
         }
         // A debug token needs PBDT and author signatures; any other package needs RDK and author.
         // Presence is decided by the fixed entry names META-INF/PBDT.EC, RDK.EC and AUTHOR.EC.
         // The first message prints only when both signers also cover every file.
         boolean isDebugToken  = (manifest != null) && (manifest.getPackageType() != null) && manifest.getPackageType().equals(PackageType.DEBUG_TOKEN);

         if (suppressLevel < 1)
         {
            if (isDebugToken)
            {
               if (foundPbdt && foundAuthor)
               {
                  if (pbdtIsSigner && authorIsSigner)
                  {
                     System.out.println(Messages.getString("BarSigner.1") + Messages.getString("BarSigner.235"));
                  }
                  else
                  {
                     System.out.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.460"));
                  }
               }
               else
               {
                  if (!foundPbdt)       System.out.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.455"));
                  if (!foundAuthor)   System.out.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.456"));
               }
            }
            else
            {
               if (foundRdk && foundAuthor)
               {
                  if (rdkIsSigner && authorIsSigner)
                  {
                     System.out.println(Messages.getString("BarSigner.1") + Messages.getString("BarSigner.235"));
                  }
                  else
                  {
                     System.out.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.460"));
                  }
               }
               else
               {
                  if (!foundRdk)     System.out.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.454"));
                  if (!foundAuthor)   System.out.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.456"));
               }
            }
         }
         // The coverage, expiry and validity warnings print regardless of suppressLevel.
         if (errorCount != 0)
         {
            System.out.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.240"));
         }
         if (expired)
         {
            System.out.println(Messages.getString("BarSigner.236") + Messages.getString("BarSigner.241"));
         }
         if (expiresSoon)
         {
            System.out.println(Messages.getString("BarSigner.236") + Messages.getString("BarSigner.242"));
         }
         if (notYetValid)
         {
            System.out.println(Messages.getString("BarSigner.236") + Messages.getString("BarSigner.243"));
         }
      }
      catch (Exception e)
      {
         System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
         System.exit(1);
      }
      finally
      {
         if (barZip != null)
         {
            barZip.close();
         }
      }
   }

   /**
    * Returns the value of the first common-name attribute in the certificate subject, scanning the
    * RDNs in order, or null if the subject has none. signBarFile uses the result as
    * Package-Author.
    */
   static String getAuthorName(Certificate cert)
   {
      RDNSequence rdns = cert.getSubjectName().getRDNSequence();
      for (int n=0; n<rdns.size(); ++n)
      {
         RelativeDistinguishedName aRdn = (RelativeDistinguishedName)rdns.getValue(n);
         for (int m=0; m<aRdn.size(); ++m)
         {
            AttributeTypeAndValue name = (AttributeTypeAndValue)aRdn.getValue(m);
            for (int i=0; i<name.size(); ++i)
            {
               AsnObject a = name.getValue(i);
               if (a instanceof X520CommonName)
               {
                  X520CommonName commonName = (X520CommonName)a;
                  return commonName.getValue();
               }
            }
         }
      }
      return null;
   }

   /**
    * Signs barFile with one signature named from p and writes the result. It validates the
    * manifest and matches the Archive-Asset sections to the archive's contents and the digest
    * list. With isRdkSigned it fills in the package identity attributes. It builds the .SF file
    * and the PKCS#7 block, then writes a new zip. Certificates must already be loaded, since
    * certificates[0] and privateKey are read here.
    */
   void signBarFile(String p, boolean isRdkSigned) throws Exception
   {
      String name = null;
      char[] c;
      // The base name is the first eight characters of p, uppercased, with anything other than
      // A-Z, 0-9, _ and - turned into _. For example, author becomes AUTHOR and my.app.target
      // becomes MY_APP_T.
      if (p.length() > 8)
      {
         name = p.substring(0, 8);
         c = name.toUpperCase().toCharArray();
      }
      else
      {
         c = p.toUpperCase().toCharArray();
      }

      for (int m = 0; m < c.length; m++)
      {
         if (c[m] != '_' && c[m] != '-' && !(c[m] >= '0' && c[m] <= '9') && !(c[m] >= 'A' && c[m] <= 'Z'))
         {
            c[m] = '_';
         }
      }
      String baseName = new String(c);

      ZipFile source = null;
      String destFile = signedBarOut;
      if (destFile == null)
      {
         // The default output sits next to the input and is renamed over it at the end.
         destFile = barFile + ".sig";
      }
      FileOutputStream fos = null;
      ZipOutputStream zipOutput = null;
      
      File s = new File(barFile);
      if (!s.exists())
      {
         System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.106"), barFile));
         System.exit(1);
      }

      // Create signed bar file
      File signedBar = new File(destFile);
      source = new ZipFile(barFile);
      try
      {
         // One digest object per configured algorithm. Each is reused for every asset, because
         // digest() resets it after returning the result.
         MessageDigest[] md = new MessageDigest[digestAlgorithms.size()];

         ListIterator li = digestAlgorithms.listIterator();
         for (int i0 = 0; li.hasNext(); ++i0)
         {
            String algorithm = (String) li.next();
            md[i0] = MessageDigest.getInstance(algorithm);
         }
         
         ZipEntry manifestEntry = source.getEntry(MANIFEST_PATH);

         if ( manifestEntry == null )
         {
            // An archive without META-INF/MANIFEST.MF cannot be signed; the exception reaches the
            // caller in run, which prints it and exits.
            throw new RuntimeException(Messages.getString("BarSigner.233"));
         }
         else
         {
            IManifest manifest = null;
            IVersion ruleSetVersion = null;
            PackageType ruleSetPackageType = null;

            // Validate!
            SecurityManager manager = installExitTrap();
            // The BAR library calls run under the exit trap, so an exit inside them becomes an
            // ExitException. Status 0 lets signing continue; any other status ends the process
            // after the previous manager is restored.
            try
            {
               manifest = BarLibrary.createManifest( source.getInputStream(manifestEntry));
               {
                  ruleSetVersion = manifest.getVersion();
                  // The rule set is chosen from both the manifest version and the package type, so
                  // a missing value of either ends the run.
                  if (ruleSetVersion == null)
                  {
                     System.out.print(Messages.getString("BarSigner.281"));
                     System.out.println(Messages.getString("BarSigner.100"));
                     restoreSecurityManager(manager);
                     System.exit(1);
                  }
                  else
                  {
                     ruleSetPackageType = manifest.getPackageType();
                     if (ruleSetPackageType == null)
                     {
                        System.out.print( Messages.getString("BarSigner.281"));
                        System.out.println(Messages.getString("BarSigner.101"));
                        restoreSecurityManager(manager);
                        System.exit(1);
                     }
                     IResultSet results = null;

                     //attempt to pre-validate to detect problems and avoid failing server-side validation
                     results = manifest.validate( BarLibrary.getRuleSet( ruleSetVersion, ruleSetPackageType, SigningType.UNSIGNED ) );
                     // The manifest is checked against the unsigned rule set before anything is
                     // changed, and every failing rule is printed before exiting.
                     if ( !results.isValid() )
                     {
                        for(IResultMessage result : results.getMessages())
                        {
                           System.out.print(Messages.getString("BarSigner.281"));
                           System.err.println(result);
                        }
                        restoreSecurityManager(manager);
                        System.exit(1);
                     }
                  }
               }
            }
            catch (ExitException ex)
            {
               int exitCode = Integer.parseInt(ex.getExitCode(), 10);
               if (exitCode != 0)
               {
                  restoreSecurityManager(manager);
                  System.exit(exitCode);
               }
            }
            catch (Exception ex)
            {
               System.out.print(Messages.getString("BarSigner.281"));
               System.err.println(ex.getMessage());
               restoreSecurityManager(manager);
               System.exit(1);
            }
            finally
            {
               restoreSecurityManager(manager);
            }

            // add empty section after the Package section for system packages if necessary
            if ((manifest.getPackageType() != null) && (manifest.getPackageType().equals(PackageType.SYSTEM)))
            {
               // For system packages, finds the last section before the first Archive-Asset
               // section. If that is the Package section, an empty section is inserted right after
               // it at index i. At least one section must come before the first Archive-Asset
               // section.
               int i = 0;
               ISection ce = null;
               List entries = manifest.getSections();
               for (Iterator it = entries.iterator(); it.hasNext();)
               {
                  ISection e = (ISection) it.next();
                  if (e.getName() != null && e.getName().equals("Archive-Asset"))
                  {
                     break;
                  }
                  ce = e;
                  ++i;
               }
               if (ce.getName() != null && ce.getName().equals("Package"))
               {
                  // Inserting at i places the empty section between Package and the first
                  // Archive-Asset section.
                  entries.add(i, new Section());
               }
            }
               
            // delete Archive-Asset sections not in package
            List entries = manifest.getSections("Archive-Asset");
            // Sections are collected first and removed afterwards, so the list is not changed
            // while it is being iterated. A section is removed when its asset is missing from the
            // archive, is a directory, or is the manifest or a signature file.
            List delete = new LinkedList();
            for (Iterator ix = entries.iterator(); ix.hasNext();)
            {
               ISection dmfe = (ISection)ix.next();
               IAttribute entryName = dmfe.getAttribute("Archive-Asset-Name");
               if (entryName != null)
               {
                  // p is reused as a scratch name from here on; the signature base name was
                  // already derived from it.
                  p = entryName.getValue();
                  ZipEntry ze = source.getEntry(p);
                  if (ze == null || ze.isDirectory() || isMetaInfEntry(p))
                  {
                     delete.add(dmfe);
                  }
               }
            }
            for (Iterator ix = delete.iterator(); ix.hasNext();)
            {
               manifest.removeSection((ISection)ix.next());
            }

            // collect META-INF entries and update asset digests
            ArrayList sigFiles = new ArrayList();
            // Every entry under META-INF/ is kept for copying later. The manifest and signature
            // files are then skipped, but other META-INF files are digested as assets.
            for (Enumeration e = source.entries(); e.hasMoreElements();)
            {
               ZipEntry t = (ZipEntry) e.nextElement();
               p = t.getName();
               if (p.startsWith(META_INF_PREFIX))
               {
                  sigFiles.add(t);
                  if (isMetaInfEntry(p))
                  {
                     continue;
                  }
               }

               // Find entry's attributes
               ISection dmfes = null;
               for (Iterator it = manifest.getSections("Archive-Asset").iterator(); it.hasNext();)
               {
                  ISection dmfe = (ISection) it.next();
                  IAttribute entryName = dmfe.getAttribute("Archive-Asset-Name");
                  if (entryName!=null && entryName.getValue().equals(t.getName()))
                  {
                     dmfes = dmfe;
                     break;
                  }
               }

               // Update digests on entry for each of digest algorithms
               if (dmfes!=null || !t.isDirectory())
               {
                  InputStream in = null;
                  try
                  {
                     in = source.getInputStream(t);
                     // Reads at most the entry's recorded size and feeds each chunk to every
                     // digest. A directory that has a section is read as empty, since its size is
                     // 0.
                     long remaining = t.getSize();
                     int n = 0;
                     byte[] buf = new byte[8192];
                     while (remaining > 0L && (n = in.read(buf)) != -1)
                     {
                        for (int i = 0 ; i < md.length ; ++i)
                        {
                           md[i].update(buf, 0, n);
                        }
                        remaining -= n;
                     }
                  }
                  finally
                  {
                     if (in != null)
                     {
                        in.close();
                     }
                  }
               }
               if (dmfes!=null)
               {
                  // remove unneeded attributes
                  List attributes = dmfes.getAttributes();
                  List delatt = new LinkedList();
                  // Drops digest attributes for algorithms not in the current list, comparing
                  // names case-insensitively, so only configured algorithms remain before the
                  // values are refreshed.
                  for (Iterator iti = attributes.iterator(); iti.hasNext();)
                  {
                     IAttribute attribute = (IAttribute) iti.next();
                     String algs = attribute.getName();
                     if (!algs.startsWith("Archive-Asset-") || !algs.endsWith("-Digest"))
                     {
                        continue;
                     }
                     algs = algs.substring("Archive-Asset-".length(), algs.lastIndexOf("-Digest"));
                     boolean found = false;
                     for (int i0 = 0; i0 < md.length; ++i0)
                     {
                        if (md[i0].getAlgorithm().equalsIgnoreCase(algs))
                        {
                           found = true;
                           break;
                        }
                     }
                     if (!found) {
                        delatt.add(attribute);
                     }
                  }
                  for (Iterator iti = delatt.iterator(); iti.hasNext();)
                  {
                     dmfes.removeAttribute(((IAttribute)iti.next()).getName());
                  }

                  for (int i0 = 0; i0 < md.length; ++i0)
                  {
                     // The attribute name uses the digest's own algorithm name, for example
                     // Archive-Asset-SHA-512-Digest. An existing value is replaced only when it
                     // differs, ignoring case.
                     String encoded = base64UrlEncode(md[i0].digest());
                     String n = "Archive-Asset-" + md[i0].getAlgorithm() + "-Digest";
                     IAttribute a = dmfes.getAttribute(n);
                     if (a==null)
                     {
                        dmfes.addAttribute(new Attribute(n, encoded));
                     }
                     else if (!encoded.equalsIgnoreCase(a.getValue()))
                     {
                        a.setValue(encoded);
                     }
                  }
               }
               else if (!t.isDirectory())
               {
                  // Files with no section get a new one holding their name and one digest per
                  // algorithm, appended at the end of the manifest.
                  Attribute a;
                  ISection dmfe = new Section();
                  a = new Attribute("Archive-Asset-Name", t.getName());
                  dmfe.addAttribute(a);
                  for (int i0 = 0; i0 < md.length; ++i0)
                  {
                     a = new Attribute("Archive-Asset-" + md[i0].getAlgorithm() + "-Digest", base64UrlEncode(md[i0].digest()));
                     dmfe.addAttribute(a);
                  }
                  manifest.addSection(dmfe);
               }
            }
            if (isRdkSigned)
            {
               // Package-Author takes the common name of the keystore's first certificate. A
               // certificate without a common name stops signing.
               String authorName = getAuthorName(certificates[0]);
               if ((authorName == null) || (authorName.length() <= 0))
               {
                  fail(Messages.getString("BarSigner.284"));
               }
               manifest.setAttributeValue("Package-Author", authorName);
            }
            if (incrementPackageVersion)
            {
               String q = manifest.getAttributeValue("Package-Version");
               String[] tokens = q.split("\\.");
               for (int i0=3; i0>=0; --i0)
               {
                  int x = Integer.parseInt(tokens[i0]);
                  if (x < 0xffff)
                  {
                     tokens[i0] = (x+1) + "";
                     break;
                  }
                  tokens[i0] = "0";
                  if (i0 == 0)
                  {
                     throw new RuntimeException(Messages.getString("BarSigner.450"));
                  }
               }
               manifest.setAttributeValue("Package-Version", tokens[0] + "." + tokens[1] + "." + tokens[2] + "." + tokens[3]);
            }
            boolean isApplication = (manifest.getPackageType() != null) && manifest.getPackageType().equals(PackageType.APPLICATION);
            // The same carry rule is applied to Application-Version, for application packages
            // only.
            if (isApplication && incrementAppVersion)
            {
               String q = manifest.getAttributeValue("Application-Version");
               String[] tokens = q.split("\\.");
               for (int i0=3; i0>=0; --i0)
               {
                  int x = Integer.parseInt(tokens[i0]);
                  if (x < 0xffff)
                  {
                     tokens[i0] = (x+1) + "";
                     break;
                  }
                  tokens[i0] = "0";
                  if (i0 == 0)
                  {
                     throw new RuntimeException(Messages.getString("BarSigner.451"));
                  }
               }
               manifest.setAttributeValue("Application-Version", tokens[0] + "." + tokens[1] + "." + tokens[2] + "." + tokens[3]);
            }

            IAttribute a = null;
            // Package-level attributes written below go into the Package section, so signing
            // through the CSK path needs one.
            ISection dmfe = manifest.getSection("Package");
            if (isRdkSigned)
            {
               // placeholder ids
               boolean b12 = manifest.getVersion().isGreaterThanOrEqualTo(new Version(1, 2));

               // generate Package-Author-Certificate-Hash
               byte[] da = certificates[0].getTBSCertificate().encode(2);
               if (verbose)
               {
                  System.out.println(Messages.getString("BarSigner.286"));
                  HexDump.dump(da);
               }
               // Package-Author-Certificate-Hash is the SHA-512 of the encoded to-be-signed part
               // of the first certificate, in unpadded base64url: 86 characters for the 64-byte
               // hash.
               MessageDigest m = MessageDigest.getInstance("SHA-512");
               m.update(da);
               da = m.digest();
               if (verbose)
               {
                  System.out.println(Messages.getString("BarSigner.288"));
                  HexDump.dump(da);
               }
               String e = base64UrlEncode(da);
               if (verbose)
               {
                  System.out.println(Messages.getString("BarSigner.289"));
                  HexDump.dump(e.getBytes());
               }
               
               // Each attribute is overwritten when present and appended otherwise, so existing
               // attributes keep their order. The id attributes below get fixed strings in the
               // same way.
               if (dmfe.containsAttribute("Package-Author-Certificate-Hash"))
               {
                  dmfe.setAttributeValue("Package-Author-Certificate-Hash", e);
               }
               else
               {
                  a = new Attribute("Package-Author-Certificate-Hash", e);
                  dmfe.addAttribute(a);
               }

               if (dmfe.containsAttribute("Package-Author-Id"))
               {
                  dmfe.setAttributeValue("Package-Author-Id", "bbbbbbbbbbbbbbbbbbbbbbbbbbb");
               }
               else
               {
                  a = new Attribute("Package-Author-Id", "bbbbbbbbbbbbbbbbbbbbbbbbbbb");
                  dmfe.addAttribute(a);
               }

               if (dmfe.containsAttribute("Package-Id"))
               {
                  dmfe.setAttributeValue("Package-Id", "ccccccccccccccccccccccccccc");
               }
               else
               {
                  a = new Attribute("Package-Id", "ccccccccccccccccccccccccccc");
                  dmfe.addAttribute(a);
               }

               if (dmfe.containsAttribute("Package-Version-Id"))
               {
                  dmfe.setAttributeValue("Package-Version-Id", "ddddddddddddddddddddddddddd");
               }
               else
               {
                  a = new Attribute("Package-Version-Id", "ddddddddddddddddddddddddddd");
                  dmfe.addAttribute(a);
               }

               // Package-Issue-Date is written only for manifest versions 1.2 and later.
               if (b12)
               {
                  if (dmfe.containsAttribute("Package-Issue-Date"))
                  {
                     dmfe.setAttributeValue("Package-Issue-Date", "2011-01-01T00:00:00Z");
                  }
                  else
                  {
                     a = new Attribute("Package-Issue-Date", "2011-01-01T00:00:00Z");
                     dmfe.addAttribute(a);
                  }
               }

               if (isApplication)
               {
                  // Application-Id and Application-Version-Id go into the Application section, so
                  // application packages must have one.
                  dmfe = manifest.getSection("Application");
                  if (dmfe.containsAttribute("Application-Id"))
                  {
                     dmfe.setAttributeValue("Application-Id", "eeeeeeeeeeeeeeeeeeeeeeeeeee");
                  }
                  else
                  {
                     a = new Attribute("Application-Id", "eeeeeeeeeeeeeeeeeeeeeeeeeee");
                     dmfe.addAttribute(a);
                  }

                  if (dmfe.containsAttribute("Application-Version-Id"))
                  {
                     dmfe.setAttributeValue("Application-Version-Id", "fffffffffffffffffffffffffff");
                  }
                  else
                  {
                     a = new Attribute("Application-Version-Id", "fffffffffffffffffffffffffff");
                     dmfe.addAttribute(a);
                  }
               }

               // After these changes, the manifest is checked again against the signed rule set,
               // with the same exit-trap handling as the first check.
               SecurityManager signedManager = installExitTrap();
               try
               {
                  IResultSet results = manifest.validate( BarLibrary.getRuleSet( ruleSetVersion, ruleSetPackageType, SigningType.SIGNED ) );
                  if ( !results.isValid() )
                  {
                     for(IResultMessage result : results.getMessages())
                     {
                        System.out.print( Messages.getString("BarSigner.281"));
                        System.err.println(result);
                     }
                     restoreSecurityManager(signedManager);
                     System.exit(1);
                  }
               }
               catch (ExitException ex)
               {
                  int exitCode = Integer.parseInt(ex.getExitCode(), 10);
                  if (exitCode != 0)
                  {
                     restoreSecurityManager(signedManager);
                     System.exit(exitCode);
                  }
               }
               catch (Exception ex)
               {
                  System.out.print( Messages.getString("BarSigner.281"));
                  System.err.println(ex.getMessage());
                  restoreSecurityManager(signedManager);
                  System.exit(1);
               }
               finally
               {
                  restoreSecurityManager(signedManager);
               }
            }
            // The manifest is serialized as UTF-8 with every bare LF turned into CRLF. These bytes
            // are what gets written as META-INF/MANIFEST.MF.
            byte[] mb = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
            manifest.write(osw);
            osw.flush();
            mb = baos.toByteArray();
            mb = toCrLf(mb);

            // The .SF digests are computed from the same serialized form, so any later change to
            // the manifest needs both forms rebuilt.
            Manifest smf = buildSignatureFile(md, manifest);

            byte[] sb = null;
            try
            {
               // For CSK signing the manifest object is passed into CskSigner.sign. Both forms are
               // rebuilt afterwards, so the written MANIFEST.MF and .SF match the manifest as it
               // stands after that call.
               sb = signatureBytes(manifest, baseName, smf, isRdkSigned);
               if (isRdkSigned)
               {
                  baos = new ByteArrayOutputStream();
                  osw = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
                  manifest.write(osw);
                  osw.flush();
                  mb = baos.toByteArray();
                  mb = toCrLf(mb);
                  smf = buildSignatureFile(md, manifest);
               }
            }
            catch (SocketTimeoutException ste)
            {
               // A timeout prints the server help text and exits with status 1.
               fail(Messages.getString("BarSigner.303") + Messages.getString("BarSigner.304") + Messages.getString("BarSigner.305") + Messages.getString("BarSigner.306") + "\n" + Messages.getString("BarSigner.202") + "\n" + Messages.getString("BarSigner.203") + "\n" + Messages.getString("BarSigner.204") + "\n" + Messages.getString("BarSigner.205"));
               System.exit(1);
            }
            catch (IllegalStateException e2)
            {
               // Status 2 is used only for the Websigner.49 message; every other failure here
               // exits with status 1.
               if (Messages.getString("ServerInteraction.4").equals(e2.getMessage()))
               {
                  reportServerError(e2, Messages.getString("BarSigner.303"));
                  System.exit(1);
               }
               else if (Messages.getString("Websigner.49").equals(e2.getMessage()))
               {
                  System.out.println(Messages.getString("CsjFile.62") + e2.getMessage());
                  System.exit(2);
               }
               else
               {
                  System.out.println(Messages.getString("CsjFile.62") + e2.getMessage());
                  System.exit(1);
               }
            }
            catch (Exception e2)
            {
               System.out.println(Messages.getString("CsjFile.62") + e2.getMessage());
               System.exit(1);
            }

            ZipEntry ze = new ZipEntry(MANIFEST_PATH);
            if (verbose)
            {
               System.out.println(Messages.getString("BarSigner.319") + ze.getName());
            }
            try
            {
               // If the output file cannot be opened, fail exits before fos is used.
               fos = new FileOutputStream(signedBar);
            }
            catch (IOException ioe)
            {
               fail(Messages.getString("BarSigner.320") + destFile);
            }
            PrintStream ps = new PrintStream(fos);
            // Entry order in the output: MANIFEST.MF, then the new .SF, then the new signature
            // block, then the other META-INF entries, then every remaining entry in source order.
            zipOutput = new ZipOutputStream(ps);
            zipOutput.putNextEntry(ze);
            zipOutput.write(mb);

            // Write output names
            p = META_INF_PREFIX + baseName;
            // For the base name AUTHOR this gives META-INF/AUTHOR.SF.
            String sigFileOut = p + ".SF";
            // EC for RDK signing, the private key's algorithm otherwise
            String ecFileOut = p + ".EC";

            if (!isRdkSigned)
            {
               // Author blocks take the key algorithm as their extension, for example
               // META-INF/AUTHOR.RSA for an RSA key, which isSignatureFile recognises.
               ecFileOut = p + "." + privateKey.getAlgorithm();
            }

            // Both new signature entries share one timestamp.
            long now = System.currentTimeMillis();
            ze = new ZipEntry(sigFileOut);
            ze.setTime(now);
            zipOutput.putNextEntry(ze);
            smf.write( zipOutput );

            if (verbose)
            {
               if (source.getEntry(sigFileOut) != null)
               {
                  System.out.println(Messages.getString("BarSigner.319") + sigFileOut);
               }
               else
               {
                  System.out.println(Messages.getString("BarSigner.318") + sigFileOut);
               }
            }
            // Write signature file
            ze = new ZipEntry(ecFileOut);
            ze.setTime(now);
            zipOutput.putNextEntry(ze);
            zipOutput.write(sb);

            if (verbose)
            {
               if (source.getEntry(ecFileOut) != null)
               {
                  System.out.println(Messages.getString("BarSigner.319") + ecFileOut);
               }
               else
               {
                  System.out.println(Messages.getString("BarSigner.318") + ecFileOut);
               }
            }

            // Write remaining bar file contents
            for (Iterator it = sigFiles.iterator(); it.hasNext();)
            {
               ZipEntry t = (ZipEntry) it.next();
               // Old copies of the manifest and of the two entries just written are skipped,
               // matching names case-insensitively. Signature files with other names are carried
               // over unchanged, so earlier signatures survive.
               if (t.getName().equalsIgnoreCase(MANIFEST_PATH) ||
                   t.getName().equalsIgnoreCase(sigFileOut) ||
                   t.getName().equalsIgnoreCase(ecFileOut))
               {
                  continue;
               }
               copyEntry(source, t, zipOutput);
            }
            for (Enumeration e = source.entries(); e.hasMoreElements();)
            {
               ZipEntry t = (ZipEntry) e.nextElement();
               p = t.getName();
               // Every META-INF entry was already handled by the loop above.
               if (p.startsWith(META_INF_PREFIX))
               {
                  continue;
               }

               if (verbose)
               {
                  // check if asset is in manifest
                  boolean inAsset = false;
                  for (Iterator it = manifest.getSections( "Archive-Asset" ).iterator(); it.hasNext() && !inAsset;)
                  {
                     ISection assetSection = (ISection) it.next();
                     IAttribute entryName = assetSection.getAttribute("Archive-Asset-Name");
                     if (entryName!=null && entryName.getValue().equals(p))
                     {
                        inAsset = true;
                     }
                  }
                  if (inAsset)
                  {
                     System.out.println(Messages.getString("BarSigner.330") + p);
                  }
                  else
                  {
                     System.out.println(Messages.getString("BarSigner.318") + p);
                  }
               }

               copyEntry(source, t, zipOutput);
            }
         }
      }
      catch (IOException ioe)
      {
         // delete partially-completed signed bar file
         if (fos != null)
         {
            // Only I/O errors delete the partial output; fail then exits with status 1.
            fos.close();
         }
         signedBar.delete();

         fail(Messages.getString("BarSigner.303") + ioe);
      }
      finally
      {
         if (source != null)
         {
            try
            {
               // Close errors are ignored, so the output stream is still closed after a failed
               // source close.
               source.close();
            }
            catch (Exception e)
            {
            }
            source = null;
         }
         if (zipOutput != null)
         {
            try
            {
               zipOutput.close();
            } catch (Exception e)
            {
            }
         }
      }

      // rename destFile to barFile
      if (signedBarOut == null)
      {
         // First tries renaming the output straight over barFile. If that fails, barFile moves to
         // barFile.bak, the rename is retried, and the backup is deleted on success. If the retry
         // fails, the backup stays in place and fail reports both names.
         if (!signedBar.renameTo(new File(barFile)))
         {
            File oldBarFile = new File(barFile + ".bak");
            if (new File(barFile).renameTo(oldBarFile))
            {
               if (signedBar.renameTo(new File(barFile)))
               {
                  oldBarFile.delete();
               }
               else
               {
                  fail(new MessageFormat(Messages.getString("BarSigner.334")).format(new Object[]{signedBar, new File(barFile)}));
               }
            }
            else
            {
               fail(new MessageFormat(Messages.getString("BarSigner.335")).format(new Object[]{new File(barFile), oldBarFile}));
            }
         }
      }

      // Validity warnings are hidden at level 2 and above, and the completion message at level 1
      // and above.
      if (suppressLevel < 2)
      {
         if (expired)
         {
            System.out.print(Messages.getString("BarSigner.236"));
            System.out.println(Messages.getString("BarSigner.340"));
         }
         if (expiresSoon)
         {
            System.out.print(Messages.getString("BarSigner.236"));
            System.out.println(Messages.getString("BarSigner.341"));
         }
         if (notYetValid)
         {
            System.out.print(Messages.getString("BarSigner.236"));
            System.out.println(Messages.getString("BarSigner.342"));
         }
      }

      if (suppressLevel < 1)
      {
         System.out.println(Messages.getString("BarSigner.1") + Messages.getString("BarSigner.343"));
      }
   }
   
   /**
    * True for MANIFEST.MF, for the META-INF/ directory entry itself and for signature files, all
    * compared case-insensitively. Other files under META-INF/ are treated as assets.
    */
   private boolean isMetaInfEntry(String p)
   {
      if (p.equalsIgnoreCase(MANIFEST_PATH) || p.equalsIgnoreCase(META_INF_PREFIX))
      {
         return true;
      }
      return (isSignatureFile(p));
   }

   /**
    * Matches only files directly under META-INF/, which the single-slash check enforces, that end
    * in .SF, .DSA, .RSA or .EC. So META-INF/AUTHOR.EC matches, but META-INF/SUB/X.SF does not.
    */
   private boolean isSignatureFile(String p)
   {
      p = p.toUpperCase();
      return (p.startsWith(META_INF_PREFIX) && p.indexOf("/") == p.lastIndexOf("/") &&
         (p.endsWith(".SF") || p.endsWith(".DSA") || p.endsWith(".RSA") || p.endsWith(".EC")));
   }
   
   /**
    * This check and the two below each compare the whole uppercased name with one fixed path, so
    * META-INF/rdk.ec also counts as the RDK block.
    */
   private boolean isRdkKeyEntry(String p)
   {
      if (p.toUpperCase().equals("META-INF/RDK.EC"))
      {
         return true;
      }
      return false;
   }
   
   private boolean isPbdtKeyEntry(String p)
   {
      if (p.toUpperCase().equals("META-INF/PBDT.EC"))
      {
         return true;
      }
      return false;
   }
   
   private boolean isAuthorKeyEntry(String p)
   {
      if (p.toUpperCase().equals("META-INF/AUTHOR.EC"))
      {
         return true;
      }
      return false;
   }

   /**
    * Copies one entry with its name, comment, extra field, method and time, reading at most its
    * recorded size. Deflated entries are compressed again by the output stream.
    */
   private void copyEntry(ZipFile source, ZipEntry t, ZipOutputStream output) throws IOException
   {
      ZipEntry ze = new ZipEntry(t.getName());
      ze.setComment(t.getComment());
      ze.setExtra(t.getExtra());
      ze.setMethod(t.getMethod());
      ze.setTime(t.getTime());
      // Stored entries need their size and CRC set before putNextEntry, so both are copied for
      // them.
      if (t.getMethod() == ZipEntry.STORED)
      {
         ze.setSize(t.getSize());
         ze.setCrc(t.getCrc());
      }
      output.putNextEntry(ze);
      InputStream in = null;
      try
      {
         in = source.getInputStream(t);
         long remaining = t.getSize();
         int n = 0;
         byte[] buf = new byte[8192];
         while (remaining > 0L && (n = in.read(buf)) != -1)
         {
            output.write(buf, 0, n);
            remaining -= n;
         }
      }
      finally
      {
         if (in != null)
         {
            in.close();
         }
      }
   }

   /**
    * Opens the author keystore and fills pkcs12, certificates and privateKey. Without -keystore it
    * uses author.p12 in the local storage directory. It falls back to .keystore in the home
    * directory only when author.p12 is missing and that file exists. The chosen path is stored
    * back into keystorePath.
    */
   private void loadCertificates()
   {
      if (keystorePath == null)
      {
         keystorePath = getLocalStorageDir() + File.separator + "author.p12";
         if (!new File(keystorePath).isFile())
         {
            String userKeystorePath = System.getProperty("user.home") + File.separator + ".keystore";
            if (new File(userKeystorePath).isFile())
            {
               if (suppressLevel < 1)
               {
                  System.out.println(MessageFormat.format(Messages.getString("BarSigner.236") + Messages.getString("BarSigner.449"), userKeystorePath, keystorePath));
               }
               keystorePath = userKeystorePath;
            }
         }
      }
      char[] pass = storePass;
      if (pass == null)
      {
         // A missing store password is tried as an empty one.
         pass = new char[0];
      }
      try
      {
         PFX pfx = new PFX();
         pfx.decode(keystorePath, 2);
         pkcs12 = new PKCS12(pfx);
         // The MAC is checked before anything is decrypted, so a wrong password fails with its own
         // message instead of a decryption error.
         if (!pkcs12.verifyMac(new PKCS12PasswordKey(pass)))
         {
            throw new RuntimeException(Messages.getString("BarSigner.21"));
         }
         pkcs12.decryptKey(pass);
         pkcs12.decryptCerts(pass);
      }
      catch (IOException e)
      {
         // I/O and key errors are rethrown unchecked with a message prefix, and reach run's outer
         // handler.
         throw new RuntimeException(Messages.getString("BarSigner.352") + e.getMessage());
      }
      catch (InvalidKeyException ike)
      {
         throw new RuntimeException(Messages.getString("BarSigner.352") + ike.getMessage());
      }
      // Read only after both decrypt calls have succeeded.
      certificates = pkcs12.getCertificates();
      privateKey = pkcs12.getPrivateKey();
   }

   /**
    * Classifies the first certificate against the current time: before its start sets notYetValid,
    * after its end sets expired, and within six months of its end sets expiresSoon. For example, a
    * certificate that ends in four months sets expiresSoon, because today plus six months is after
    * its end.
    */
   private void checkCertValidity()
   {
      Validity validity = certificates[0].getValidity();
      Calendar notBefore = validity.getStart();
      Calendar notAfter = validity.getExpiration();
      Calendar today = Calendar.getInstance();

      if (today.before(notBefore))
      {
         notYetValid = true;
      }
      else if (today.after(notAfter))
      {
         expired = true;
      }
      else
      {
         today.add(Calendar.MONTH, 6);
         if (today.after(notAfter))
         {
            expiresSoon = true;
         }
      }
   }

   /**
    * Reads the alias from the keystore's key attributes: the first string value of the attribute
    * with the object identifier below. Signing stops if there is no certificate or the alias
    * differs from the one required, ignoring case. Without that attribute the alias stays 1, so
    * only a target named 1 would match.
    */
   private void checkAuthorAlias(String alias)
   {
      String foundAlias = "1";
      IgnorableAttributes localKeyTags = pkcs12.getKeyAttributes();
      for (int n = 0; n < localKeyTags.size(); ++n)
      {
         AsnSequence attribute = (AsnSequence) localKeyTags.getValue(n);
         AsnObjectId type = (AsnObjectId) attribute.getValue(0);
         if (type.getValue().equals("1.2.840.113549.1.9.20"))
         {
            AsnSetOfAny values = (AsnSetOfAny) attribute.getValue(1);
            AsnString name = (AsnString) values.getValue(0);
            foundAlias = name.getValue();
            break;
         }
      }

      if (certificates==null || certificates.length<1 || !foundAlias.equalsIgnoreCase(alias))
      {
         MessageFormat ecf;
         if (alias.equalsIgnoreCase("author"))
         {
            ecf = new MessageFormat(Messages.getString("BarSigner.362"));
         }
         else
         {
            ecf = new MessageFormat(Messages.getString("BarSigner.363"));
         }
         fail(ecf.format(new Object[] { alias, alias }));
      }
   }

   /**
    * Prints the error prefix and message and exits with status 1. It never returns, so code after
    * a fail call is not reached.
    */
   private void fail(String mesg)
   {
      System.out.println(Messages.getString("CsjFile.62") + mesg);
      System.exit(1);
   }

   /**
    * Returns the local storage directory, creating it if needed.
    */
   public static File getLocalStorageDir()
   {

      // locate offline storage directory
      final String osname = System.getProperty("os.name");
      // On macOS the directory sits under Library in the home folder, which is created first if
      // missing. On Windows versions whose name contains XP, 2000 or 2003 it sits under Local
      // Settings, Application Data; on other Windows versions it sits under AppData, Local.
      // Elsewhere it is a hidden folder in the home directory.
      final String fs = System.getProperty("file.separator");
      final String dir = System.getProperty("user.home");
      final String VENDOR = "Example Vendor";
      final String SUFFIX = "";
      String path;
      if (osname.startsWith("Mac OS X"))
      {
         path = dir + fs + "Library";
         File library = new File(path);
         if (!library.exists())
         {
            library.mkdir();
         }
         if (!library.isDirectory())
         {
            throw new IllegalStateException(Messages.getString("CskFile.52") + path);
         }
         path += fs + VENDOR;
      }
      else if (osname.startsWith("Windows"))
      {
         if (osname.contains("Windows XP") || osname.contains(" 2000") || osname.contains(" 2003"))
         {
            path = dir + fs + "Local Settings" + fs + "Application Data" + fs + VENDOR;
         }
         else
         {
            path = dir + fs + "AppData" + fs + "Local" + fs + VENDOR;
         }
      }
      else
      {
         path = dir + fs + ".examplevendor";
      }

      File directory = new File(path);
      // mkdir creates only the last path component. If that fails, a folder directly under the
      // home directory is tried, and a path that is still not a directory throws
      // IllegalStateException.
      if (!directory.exists())
      {
         directory.mkdir();
      }
      // if directory doesn't exist, fall back to a directory in the home folder
      if (!directory.exists())
      {
         path = dir + fs + VENDOR;
         directory = new File(path);
         directory.mkdir();
      }

      if (!directory.isDirectory())
      {
         throw new IllegalStateException(Messages.getString("CskFile.52") + path);
      }

      return directory;
   }

   /**
    * Combines the prologue, the exception message and fixed help text, then exits through fail.
    */
   private void reportServerError(IllegalStateException e, String prologue)
   {
      fail(prologue + e.getMessage() + "\n" + Messages.getString("BarSigner.401") + Messages.getString("BarSigner.306") + "\n" + Messages.getString("BarSigner.202") + "\n" + Messages.getString("BarSigner.203") + "\n" + Messages.getString("BarSigner.204") + "\n" + Messages.getString("BarSigner.205"));
   }

   /**
     * Install a security manager to prevent System.exit() from working.
     *
     * @return      The last security manager prior to the new one.
     */
   public SecurityManager installExitTrap()
   {
      // The previous manager is returned so the caller can put it back with
      // restoreSecurityManager; it may be null when none was set.
      SecurityManager oldSecurityManager = System.getSecurityManager();
      System.setSecurityManager(new ExitTrappingSecurityManager());

      return oldSecurityManager;
   }

   /**
     * Restore the specified security manager.
     *
     *
     * @param        securityManager The security manager to be restored.
     */
   public static void restoreSecurityManager(SecurityManager securityManager)
   {
      System.setSecurityManager(securityManager);
   }

   /**
    * Inserts a CR before each LF that does not already follow one, counting them first to size the
    * result. For example, the bytes a LF b CR LF become a CR LF b CR LF, growing from 5 to 6
    * bytes. A lone CR is left alone.
    */
   private static byte[] toCrLf(byte[] data)
   {
      int length = 0;
      for (int i=0; i<data.length; ++i)
      {
         if (data[i]=='\n' && (i==0 || data[i-1]!='\r'))
         {
            ++length;
         }
      }
   
      byte[] data2 = new byte[data.length + length];
      int n = 0;
      for (int i=0; i<data.length; ++i)
      {
         if (data[i]=='\n' && (i==0 || data[i-1]!='\r'))
         {
            data2[n++] = '\r';
         }
         data2[n++] = data[i];
      }
   
      return data2;
   }
   
   /**
    * Builds the .SF text as a java.util.jar.Manifest. For each algorithm, the main attributes hold
    * a digest of the whole serialized manifest and one of the sections before the first
    * Archive-Asset section. Each named Archive-Asset section becomes an entry, keyed by its asset
    * name, that holds a digest of the section's own text. All digests use the CRLF form and
    * unpadded base64url, which verifyDigests recomputes.
    */
   private Manifest buildSignatureFile(MessageDigest[] md, IManifest manifest)
   {
      Manifest smf = new Manifest();
      Attributes mainAtt = smf.getMainAttributes();
      mainAtt.putValue( "Signature-Version", "1.0" );
      mainAtt.putValue( "Created-By", "1.0 (Example BarSigner Tool)" );
      for (int i0 = 0; i0 < md.length; ++i0)
      {
         // For SHA-512 the keys are SHA-512-Digest-Manifest and
         // SHA-512-Digest-Manifest-Main-Attributes.
         mainAtt.putValue(md[i0].getAlgorithm() + "-Digest-Manifest",
         base64UrlEncode(manifestDigest(manifest, md[i0])));
      }
      for (int i0 = 0; i0 < md.length; ++i0)
      {
         mainAtt.putValue(md[i0].getAlgorithm() + "-Digest-Manifest-Main-Attributes",
         base64UrlEncode(mainAttributesDigest(manifest, md[i0])));	
      }
      Map entries = smf.getEntries();
      // Sections without an Archive-Asset-Name are left out of the signature file.
      for (Iterator it = manifest.getSections("Archive-Asset").iterator(); it.hasNext();)
      {
         ISection dmfe = (ISection) it.next();
         IAttribute entryName = dmfe.getAttribute("Archive-Asset-Name");
         if (entryName==null)
            continue;

         String name = entryName.getValue();
         Attributes entryAtt = new Attributes();
         String algName;
         for (int i0 = 0; i0 < md.length; ++i0)
         {
            // Update digests for digest algorithms
            String sigDigestValue = base64UrlEncode(entryDigest(manifest, md[i0], name));
            algName = md[i0].getAlgorithm() + "-Digest";
            entryAtt.putValue(algName, sigDigestValue);
         }
         entries.put(name, entryAtt);
      }
      
      return smf;
   }
   
   /**
    * Signs the serialized .SF bytes and returns an encoded PKCS#7 block. CSK signing hands the
    * work to CskSigner.sign with the CSK password, the manifest, the base name and the first
    * certificate's encoding. Author signing uses privateKey with sigAlgorithm or a default chosen
    * from the key type.
    */
   private byte[] signatureBytes(IManifest manifest, String baseName, Manifest mf, boolean isRdkSigned) throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException
   {
      // Compose signature file bytes
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      mf.write(baos);
      byte[] smbytes = baos.toByteArray();

      byte[] sb = null;
      if (isRdkSigned)
      {
         // The returned signature is wrapped as SHA512withECDSA whatever the keystore key type is.
         byte[] derSignature = CskSigner.sign(verbose, dataDir, new String(cskPass), manifest, baseName, smbytes, certificates[0].encode(2));
         sb = buildPkcs7("SHA512withECDSA", derSignature, isRdkSigned);
      }
      else
      {
         // get algorithm
         String tAlgorithm = this.privateKey.getAlgorithm();

         // set algorithm
         String thisAlgorithm = this.sigAlgorithm;
         // Defaults are SHA1withDSA for DSA keys, SHA1withRSA for RSA keys and SHA512withECDSA for
         // EC keys; any other key type is refused.
         if (thisAlgorithm == null)
         {
            if (tAlgorithm.equalsIgnoreCase("DSA"))
            {
               thisAlgorithm = "SHA1with" + tAlgorithm;
            }
            else if (tAlgorithm.equalsIgnoreCase("RSA"))
            {
               thisAlgorithm = "SHA1with" + tAlgorithm;
            }
            else if (tAlgorithm.equalsIgnoreCase("EC"))
            {
               thisAlgorithm = "SHA512withECDSA";
            }
            else
            {
               throw new RuntimeException(Messages.getString("BarSigner.435"));
            }
         }

         // check
         String boundAlgorithm = thisAlgorithm.toUpperCase();
         // An explicit algorithm must fit the key; for example, SHA256withRSA with an EC key
         // throws SignatureException. Names that end in none of these suffixes pass this check and
         // are left to getInstance and initSign.
         if ((boundAlgorithm.endsWith("WITHRSA") && !tAlgorithm.equalsIgnoreCase("RSA")) ||
             (boundAlgorithm.endsWith("WITHDSA") && !tAlgorithm.equalsIgnoreCase("DSA")) ||
             (boundAlgorithm.endsWith("WITHECDSA") && !tAlgorithm.equalsIgnoreCase("EC")))
         {
            throw new SignatureException(Messages.getString("BarSigner.444"));
         }

         // substitute algorithm
         Signature sig = Signature.getInstance(thisAlgorithm);
         sig.initSign(this.privateKey);

         // Compute signature
         MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
         sig.update(smbytes);
         sha512.update(smbytes);
         if (verbose)
         {
            System.out.println(Messages.getString("BarSigner.448"));
            HexDump.dump(sha512.digest());
         }
         sb = buildPkcs7(thisAlgorithm, sig.sign(), isRdkSigned);
      }

      return sb;
   }

   /**
    * Builds the PKCS#7 signature structure.
    */
   public byte[] buildPkcs7(String signingAlgorithm, byte[] signatureBuffer, boolean isRdkSigned) throws NoSuchAlgorithmException, IOException {

      // CSK-signed blocks are always labelled EC; author blocks take the key's own algorithm.
      final String keyAlgorithm = isRdkSigned ? "EC" : this.privateKey.getAlgorithm();

      String digest = null;
      // The digest name is the uppercased part before WITH, so SHA512withECDSA gives SHA512 and
      // SHA1withRSA gives SHA1. A name without WITH, or one that starts with it, leaves the digest
      // null.
      int i = signingAlgorithm.toUpperCase().indexOf("WITH");
      if (i > 0)
      {
         digest = signingAlgorithm.toUpperCase().substring(0, i);
      }

      Name issuer = null;
      BigInteger serialNumber = null;
      // Issuer and serial identify the signing certificate, so verifyBar can find it again in
      // buildCertChain. With no certificates loaded, a fixed issuer name and serial 1 are used.
      if (this.certificates == null) {
         issuer = new Name(new RDNSequence("CN=Example Vendor"));
         serialNumber = BigInteger.ONE;
      } else {
         issuer = this.certificates[0].getIssuerName();
         serialNumber = new BigInteger(this.certificates[0].getSerialNumber());
      }

      DigestAlgorithmIdentifier dai = new DigestAlgorithmIdentifier(digest, null);
      DigestAlgorithmIdentifiers das = new DigestAlgorithmIdentifiers();
      das.addValue(dai);

      DigestEncryptionAlgorithmIdentifier deai;
      // EC signers record the full signing algorithm name, which verifyEcSignature compares
      // against. Other keys record only the key algorithm name.
      if (keyAlgorithm.equals("EC"))
      {
         deai = new DigestEncryptionAlgorithmIdentifier(signingAlgorithm, null);
      }
      else
      {
         deai = new DigestEncryptionAlgorithmIdentifier(keyAlgorithm, null);
      }

      SignerInfo si = new SignerInfo(issuer, serialNumber, dai, deai, signatureBuffer);
      SignerInfos sis = new SignerInfos();
      sis.addValue(si);

      // The inner content is typed data with no content, so the .SF is not embedded, and verifyBar
      // reads it from the .SF entry instead.
      ContentInfo ci = new ContentInfo("data", null);
      // All keystore certificates are embedded, which lets buildCertChain walk from the signer up
      // to its issuers.
      SignedData signedData = new SignedData(das, ci, this.certificates, null, sis);
      ContentInfo contentInfo = new ContentInfo(signedData);
      
      return( contentInfo.encode(2) );
   }

   /**
    * Digests the whole manifest as written by the BAR library, in UTF-8 with CRLF line ends, and
    * returns null if writing fails. The digest object is reset first, since the same instance is
    * shared across calls.
    */
   private byte[] manifestDigest(IManifest manifest, MessageDigest md)
   {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      try
      {
         manifest.write( osw );
         osw.flush();
      }
      catch (Exception ioe)
      {
         return null;
      }
      byte[] entryBytes = toCrLf(out.toByteArray());
      md.reset();
      md.update(entryBytes, 0, entryBytes.length);
      return md.digest();
   }

   /**
    * Copies every section up to, but not including, the first Archive-Asset section into a fresh
    * manifest and digests its serialized form the same way. A manifest with no Archive-Asset
    * section is digested in full.
    */
   private byte[] mainAttributesDigest(IManifest manifest, MessageDigest md)
   {
      IManifest mainManifest = new com.garrobex.tools.bar.internal.manifest.Manifest();
      
      for (Iterator it = manifest.getSections().iterator(); it.hasNext();)
      {
         ISection e = (ISection) it.next();
         if (e.getName() != null && e.getName().equals("Archive-Asset"))
         {
            break;
         }
         mainManifest.addSection(e);
      }

      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      try
      {
         mainManifest.write( osw );
         osw.flush();
      }
      catch (Exception ioe)
      {
         return null;
      }
      byte[] entryBytes = toCrLf(out.toByteArray());
      md.reset();
      md.update(entryBytes, 0, entryBytes.length);
      return md.digest();
   }

   /**
    * Digests the serialized text of the first Archive-Asset section named name, in the same UTF-8
    * CRLF form. Returns null if there is no such section or if writing fails.
    */
   private byte[] entryDigest(IManifest manifest, MessageDigest md, String name)
   {
      ISection section = null;
      for (Iterator it = manifest.getSections( "Archive-Asset" ).iterator(); it.hasNext();)
      {
         ISection e = (ISection) it.next();
         IAttribute entryName = e.getAttribute( "Archive-Asset-Name" );
         if (entryName!=null && entryName.getValue().equals(name))
         {
            section = e;
            break;
         }
      }

      // The entry should have digest attributes in MANIFEST. If not,
      // then something is wrong.
      if (section == null)
      {
         return null;
      }

      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      try
      {
         section.write( osw );
         osw.flush();
      }
      catch (Exception ioe)
      {
         return null;
      }
      byte[] entryBytes = toCrLf(out.toByteArray());
      md.reset();
      md.update(entryBytes, 0, entryBytes.length);
      return md.digest();
   }

   /**
    * Allows every permission check but turns every System.exit into an ExitException that carries
    * the status, so code run under it cannot end the process.
    */
   static private class ExitTrappingSecurityManager extends SecurityManager
   {
      public ExitTrappingSecurityManager()
      {
      }

      public void checkPermission(Permission perm)
      {
      }

      public void checkPermission(Permission perm, Object context)
      {
      }

      public void checkExit(int status)
      {
         // The base check runs first, and with checkPermission allowing everything it returns
         // normally; the throw then stands in for the exit.
         super.checkExit(status);
         throw new ExitException(status);
      }
   }

   /**
    * Unchecked, because SecurityException is a RuntimeException, so it passes through code that
    * does not declare it. Callers catch it before their general Exception handlers.
    */
   static private class ExitException extends SecurityException
   {
      public final int exitCode;

      public ExitException(int exitCode)
      {
         super();
         this.exitCode = exitCode;
      }

      /**
       * The status goes out as a decimal string and is parsed back to an int by the callers.
       */
      public String getExitCode()
      {
         return Integer.toString(exitCode);
      }
   }

   /**
    * Supplies the proxy username and password whenever the JVM asks for credentials; parseArgs
    * installs it as the default Authenticator.
    */
   static private class ProxyAuthenticator extends Authenticator
   {
      private String username=null, password=null;
      
      private ProxyAuthenticator()
      {
         super();
      }

      private ProxyAuthenticator(String username, String password)
      {
         super();
         this.username = username;
         this.password = password;
      }
      
      protected PasswordAuthentication getPasswordAuthentication()
      {
         // A missing password is replaced by an empty one, and the field keeps that value for
         // later requests.
         if (password==null)
         {
            password = "";
         }
         return new PasswordAuthentication(username, password.toCharArray());
      }
   }
   
   /**
    * Checks whether any SignerInfo in sd with algorithm SHA512withECDSA holds a valid signature
    * over data for the public key with the given coordinates. It returns true on the first signer
    * that verifies and skips signers with other algorithms. Any algorithm, key-spec, key or
    * signature error yields false.
    */
   private boolean verifyEcSignature(SignedData sd, byte[] data, byte[] keyX, byte[] keyY)
   {
      BigInteger p = hexToBigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
      ECFieldFp field = new ECFieldFp(p);
      BigInteger a = hexToBigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC");
      BigInteger b = hexToBigInteger("0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00");
      EllipticCurve curve = new EllipticCurve(field, a, b);

      BigInteger x = hexToBigInteger("00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66");
      BigInteger y = hexToBigInteger("011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650");
      ECPoint G = new ECPoint(x,y);

      BigInteger n = hexToBigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409");
      // Domain parameters are built from the fixed hex constants above with cofactor 1.
      ECParameterSpec params = new ECParameterSpec(curve, G, n, 1);

      // Verify
      if (params == null)
      {
         throw new IllegalStateException("cannot get EC parameters");
      }
      try
      {
         Signature sig = Signature.getInstance("SHA512withECDSA");
         KeyFactory keyFactory = KeyFactory.getInstance("EC");
         // new BigInteger(byte[]) reads each coordinate as a big-endian two's-complement number.
         PublicKey pub = keyFactory.generatePublic (new ECPublicKeySpec(new ECPoint(new BigInteger(keyX), new BigInteger(keyY)), params));
         sig.initVerify(pub);
         sig.update(data);
         
         // Field 5 of SignedData is read as its SignerInfos, the same index verifyBar uses.
         SignerInfos sis = (SignerInfos)sd.getValue(5);
         int numberOfSigners = sis.size();
         for (int k = 0; k < numberOfSigners; ++k)
         {
            SignerInfo si = (SignerInfo)sis.getValue(k);
            if (!si.getSignatureAlg().equals("SHA512withECDSA"))
            {
               continue;
            }
            if (sig.verify(si.getSignature()))
            {
               return true;
            }
         }
      }
      catch (NoSuchAlgorithmException x1)
      {
      }
      catch (InvalidKeyException x1)
      {
      }
      catch (InvalidKeySpecException x1)
      {
      }
      catch (SignatureException x1)
      {
      }
   
      return false;
   }

   private BigInteger hexToBigInteger(String k)
   {
      return new BigInteger(k, 0x10);
   }

   /**
    * Checks every attribute in att whose uppercased name ends with digestName, taking the rest of
    * the name as the algorithm: SHA-512-Digest-Manifest with -DIGEST-MANIFEST gives SHA-512. The
    * expected value is recomputed from the BAR manifest and compared with the decoded attribute. A
    * mismatch returns false for the two manifest digests but throws for an asset digest. With no
    * matching attribute the method returns true.
    */
   private boolean verifyDigests(Attributes att, String digestName, String entryName, IManifest manifest) throws IOException, NoSuchAlgorithmException
   {
      for (Iterator i = att.entrySet().iterator(); i.hasNext();)
      {
         Map.Entry t = (Map.Entry) i.next();
         String algorithmName = t.getKey().toString();
         if (!algorithmName.toUpperCase().endsWith(digestName))
         {
            continue;
         }
         algorithmName = algorithmName.substring(0, algorithmName.length() - digestName.length());

         // An unknown algorithm name throws NoSuchAlgorithmException out of this method and ends
         // verification.
         MessageDigest md = MessageDigest.getInstance(algorithmName);
         if (md == null)
         {
            continue;
         }
         byte[] digest = null;

         // Compute the digest of the part named by digestName
         if (digestName.equals("-DIGEST-MANIFEST"))
         {
            digest = manifestDigest(manifest, md);
         }
         else if (digestName.equals("-DIGEST-MANIFEST-MAIN-ATTRIBUTES"))
         {
            digest = mainAttributesDigest(manifest, md);
         }
         else
         {
            digest = entryDigest(manifest, md, entryName);
         }
         byte[] expectedDigest = base64UrlDecode((String)t.getValue());
         if (!MessageDigest.isEqual(digest, expectedDigest))
         {
            if (digestName.equals("-DIGEST"))
            {
               throw new SecurityException("invalid " + md.getAlgorithm() + " signature file digest for " + entryName);
            }
            else
            {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Returns the signer's certificate followed by its issuers, found by matching each issuer name
    * against the subject names of the certificates in sd. It stops at a self-signed certificate or
    * when no parent is found. It returns null when there is no signer or its certificate is not in
    * sd. For example, signer, intermediate and root give a three-element list ending at the root.
    */
   private ArrayList buildCertChain(SignedData sd, SignerInfo si) throws IOException
   {
      if (si == null)
      {
         return null;
      }
      Certificate sc = (Certificate) sd.findCert(new IssuerAndSerialNumber(si.getIssuer(), si.getSerialNum()), null);
      if (sc == null)
      {
         return null;
      }
      ArrayList entryCerts = new ArrayList();
      entryCerts.add(sc);
      Name subject = sc.getSubjectName();
      Name issuer = sc.getIssuerName();

      // If self-signed, we're done
      if (subject.equals(issuer))
      {
         return entryCerts;
      }

      boolean foundParent = false;
      // Field 3 of SignedData is read as its certificate set; without one, the chain is just the
      // signer's certificate.
      ExtendedCertificatesAndCertificates ecac = (ExtendedCertificatesAndCertificates)sd.getValue(3);
      if (ecac == null)
      {
         return entryCerts;
      }
      int length = ecac.size();
      do
      {
         foundParent = false;
         for (int k = 0; k < length; ++k)
         {
            ExtendedCertificateOrCertificate ecoc = (ExtendedCertificateOrCertificate)ecac.getValue(k);
            Certificate fc = ecoc.getCertificate();
            subject = fc.getSubjectName();
            if (subject.equals(issuer))
            {
               foundParent = true;
               entryCerts.add(fc);
               subject = fc.getSubjectName();
               issuer = fc.getIssuerName();
               // A self-signed parent ends the chain at once; otherwise the scan restarts from the
               // first certificate with the new issuer.
               if (subject.equals(issuer))
               {
                  return entryCerts;
               }
               break;
            }
         }
      }
      while (foundParent);

      return entryCerts;
   }

   /**
    * Restores the padding that base64UrlEncode removed, based on the length mod 4, and maps - and
    * _ back to + and /. For example, an 86-character value has length mod 4 equal to 2 and gets ==
    * appended.
    */
   private byte[] base64UrlDecode(String v)
   {
      int mod = v.length() % 4;
      if (mod == 2)
      {
         v = v + "==";
      }
      if (mod == 3)
      {
         v = v + "=";
      }
      v = v.replace('-', '+').replace('_', '/');
      return Base64Coder.decode(v);
   }

   /**
    * Encodes in standard base64, swaps + and / for - and _, and drops up to two trailing = signs.
    * A 64-byte digest encodes to 88 characters ending in == and comes out as 86.
    */
   private String base64UrlEncode(byte[] v)
   {
      char[] result = Base64Coder.encode(v);
      for (int k = 0; k < result.length; ++k)
      {
         if (result[k] == '+') {result[k] = '-';}
         if (result[k] == '/') {result[k] = '_';}
      }
      int mod = 0;
      if ((result.length>=1) && (result[result.length-1] == '='))
      {
         mod++;
      }
      if ((result.length>=2) && (result[result.length-2] == '='))
      {
         mod++;
      }
      return new String(result, 0, result.length - mod);
   }
}
