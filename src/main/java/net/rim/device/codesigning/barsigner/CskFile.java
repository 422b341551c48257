package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;
import net.rim.device.codesigning.crypto.Base64;
import net.rim.device.codesigning.crypto.Rc4Cipher;
import net.rim.device.codesigning.crypto.SecureBytes;

public class CskFile
{
    public static final String FILE_NAME = "barsigner.csk";
    public static final String VERSION = "2";
    public static final String HEADER_COMMENT = "Do not edit manually.  Generated automatically by Example Vendor tools.";
    public static final String VERSION_KEY = "Version";
    public static final String SALT_KEY = "Salt";
    public static final String PRIVATE_KEY_KEY = "PrivateKey";
    public static final String COMPANY_KEY = "Company";
    public static final int KEY_LENGTH = 256;
    public static final int SALT_LENGTH = 8;
    public static final boolean DEBUG_ENABLED = false;
    private static final String ECC_PRIME_HEX = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    private static final String CURVE_A_HEX = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC";
    private static final String CURVE_B_HEX = "0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00";
    private static final String GENERATOR_X_HEX = "00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66";
    private static final String GENERATOR_Y_HEX = "011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650";
    private static final String CURVE_ORDER_HEX = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409";
    private static final int COFACTOR = 1;
    private static final int DERIVED_KEY_LENGTH = 256;
    private boolean verbose;
    private static String directoryOverride;
    private String passphrase;
    private ECPrivateKey privateKey;
    private String description;
    private String filePath;
    
    public CskFile(final String directory, final String passphrase) {
        this(false, directory, passphrase);
    }
    
    public CskFile(final boolean verbose, final String directory, final String passphrase) {
        this.verbose = verbose;
        CskFile.directoryOverride = directory;
        this.passphrase = passphrase;
        this.load();
    }
    
    public boolean isValid() {
        return this.privateKey != null;
    }
    
    public ECPrivateKey getPrivateKey() {
        return this.privateKey;
    }
    
    public void generateKeys() throws IOException, NoSuchAlgorithmException {
        this.delete();
        if (this.verbose) {
            System.out.println(Messages.getString("CskFile.12"));
        }
        if (this.passphrase == null || this.passphrase.length() < 1) {
            throw new IllegalArgumentException(Messages.getString("CskFile.13"));
        }
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
        keyPairGenerator.initialize(521, new SecureRandom());
        this.privateKey = (ECPrivateKey)keyPairGenerator.generateKeyPair().getPrivate();
        final SecureRandom random = new SecureRandom();
        final byte[] saltKey = new byte[KEY_LENGTH];
        random.nextBytes(saltKey);
        final Rc4Cipher saltCipher = new Rc4Cipher(saltKey);
        final byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        saltCipher.crypt(salt, 0, SALT_LENGTH);
        final byte[] encodedSalt = Base64.encode(salt);
        if (this.verbose) {
            System.out.println(Messages.getString("CskFile.15"));
            HexDump.dump(salt);
        }
        // The private scalar is stored encrypted under a key derived from the passphrase and salt.
        final byte[] derivedKey = new KeyDerivation(MessageDigest.getInstance("SHA-512")).derive(this.passphrase, salt, 1000, DERIVED_KEY_LENGTH);
        if (DEBUG_ENABLED && this.verbose) {
            System.out.println(Messages.getString("CsjFile.38"));
            HexDump.dump(derivedKey);
        }
        final Rc4Cipher keyCipher = new Rc4Cipher(new SecureBytes(derivedKey, 0, DERIVED_KEY_LENGTH));
        final BigInteger s = this.privateKey.getS();
        final byte[] encryptedKey = s.toByteArray();
        keyCipher.crypt(encryptedKey, 0, encryptedKey.length);
        final byte[] encodedKey = Base64.encode(encryptedKey);
        if (DEBUG_ENABLED && this.verbose) {
            System.out.println(Messages.getString("CskFile.18"));
            HexDump.dump(s.toByteArray());
            System.out.println(Messages.getString("CskFile.19"));
            HexDump.dump(encryptedKey);
        }
        FileOutputStream fileOutputStream = null;
        try {
            final String storagePath = getStoragePath();
            fileOutputStream = new FileOutputStream(storagePath);
            final Properties properties = new Properties();
            properties.setProperty(VERSION_KEY, VERSION);
            properties.setProperty(PRIVATE_KEY_KEY, new String(encodedKey));
            properties.setProperty(SALT_KEY, new String(encodedSalt));
            properties.store(fileOutputStream, HEADER_COMMENT);
            this.filePath = storagePath;
            if (this.verbose) {
                System.out.println(Messages.getString("CskFile.20"));
                System.out.println("Version = 2");
                System.out.println(Messages.getString("CsjFile.50") + SALT_KEY + " =");
                HexDump.dump(encodedSalt);
                System.out.println(Messages.getString("CskFile.24") + PRIVATE_KEY_KEY + " =");
                HexDump.dump(encodedKey);
                System.out.println(Messages.getString("CskFile.26"));
            }
        }
        finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
                fileOutputStream = null;
            }
        }
    }
    
    public void setCompany(final String company) {
        if (this.filePath == null) {
            throw new IllegalStateException(Messages.getString("CsjFile.29"));
        }
        Properties properties = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            properties = new Properties();
            properties.load(fileInputStream);
        }
        catch (FileNotFoundException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
        catch (IOException ex2) {
            throw new IllegalStateException(ex2.getMessage());
        }
        finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                    fileInputStream = null;
                }
            }
            catch (IOException ex3) {}
        }
        if (company == null) {
            properties.remove(COMPANY_KEY);
        }
        else {
            properties.setProperty(COMPANY_KEY, company);
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(this.filePath);
            properties.store(fileOutputStream, HEADER_COMMENT);
        }
        catch (FileNotFoundException ex4) {
            throw new IllegalStateException(ex4.getMessage());
        }
        catch (IOException ex5) {
            throw new IllegalStateException(ex5.getMessage());
        }
        finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                    fileOutputStream = null;
                }
            }
            catch (IOException ex6) {}
        }
    }
    
    public void delete() {
        if (this.verbose) {
            System.out.println(Messages.getString("CskFile.27"));
        }
        if (this.filePath == null || this.filePath.length() == 0) {
            return;
        }
        final File file = new File(this.filePath);
        if (!file.exists()) {
            return;
        }
        if (!file.canWrite()) {
            throw new IllegalStateException(Messages.getString("CskFile.28"));
        }
        if (!file.delete()) {
            throw new IllegalStateException(Messages.getString("CskFile.29"));
        }
        new DbFile(CskFile.directoryOverride).delete();
        this.privateKey = null;
    }
    
    private void load() {
        if (this.verbose) {
            System.out.println(Messages.getString("CskFile.30"));
        }
        final String storagePath = getStoragePath();
        final File file = new File(storagePath);
        if (!file.exists()) {
            return;
        }
        if (!file.canRead()) {
            return;
        }
        this.filePath = storagePath;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            final Properties properties = new Properties();
            properties.load(fileInputStream);
            final String version = properties.getProperty(VERSION_KEY);
            final String encodedSalt = properties.getProperty(SALT_KEY);
            final String encodedKey = properties.getProperty(PRIVATE_KEY_KEY);
            if (version == null || !version.equals(VERSION)) {
                return;
            }
            if (encodedSalt != null && encodedKey != null) {
                if (this.verbose) {
                    System.out.println(Messages.getString("CskFile.20"));
                    System.out.println("Version = " + version);
                    System.out.println(Messages.getString("CsjFile.50") + SALT_KEY + " =");
                    HexDump.dump(encodedSalt.getBytes());
                    System.out.println(Messages.getString("CskFile.24") + PRIVATE_KEY_KEY + " =");
                    HexDump.dump(encodedKey.getBytes());
                }
                if (this.passphrase != null && this.passphrase.length() > 0) {
                    final byte[] salt = Base64.decode(encodedSalt.getBytes());
                    if (this.verbose) {
                        System.out.println("Salt =");
                        HexDump.dump(salt);
                    }
                    final byte[] derivedKey = new KeyDerivation(MessageDigest.getInstance("SHA-512")).derive(this.passphrase, salt, 1000, DERIVED_KEY_LENGTH);
                    if (DEBUG_ENABLED && this.verbose) {
                        System.out.println(Messages.getString("CsjFile.38"));
                        HexDump.dump(derivedKey);
                    }
                    final Rc4Cipher keyCipher = new Rc4Cipher(new SecureBytes(derivedKey, 0, DERIVED_KEY_LENGTH));
                    final byte[] keyBytes = Base64.decode(encodedKey.getBytes());
                    keyCipher.crypt(keyBytes, 0, keyBytes.length);
                    final BigInteger s = new BigInteger(keyBytes);
                    if (DEBUG_ENABLED && this.verbose) {
                        System.out.println(Messages.getString("CskFile.41"));
                        HexDump.dump(keyBytes);
                        System.out.println(Messages.getString("CskFile.18"));
                        HexDump.dump(s.toByteArray());
                    }
                    final EllipticCurve ellipticCurve = new EllipticCurve(new ECFieldFp(parseHex(ECC_PRIME_HEX)), parseHex(CURVE_A_HEX), parseHex(CURVE_B_HEX));
                    final ECPoint generator = new ECPoint(parseHex(GENERATOR_X_HEX), parseHex(GENERATOR_Y_HEX));
                    final ECParameterSpec ecParameterSpec = new ECParameterSpec(ellipticCurve, generator, parseHex(CURVE_ORDER_HEX), COFACTOR);
                    if (ecParameterSpec == null) {
                        throw new IllegalStateException(Messages.getString("CsjFile.30"));
                    }
                    // A wrong passphrase decrypts to a value that is, almost always, no private key.
                    if (s.signum() <= 0 || s.compareTo(ecParameterSpec.getOrder()) >= 0) {
                        return;
                    }
                    this.privateKey = (ECPrivateKey)KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(s, ecParameterSpec));
                }
            }
        }
        catch (FileNotFoundException ex) {}
        catch (IOException ex2) {}
        catch (NoSuchAlgorithmException ex3) {}
        catch (InvalidKeySpecException ex4) {}
        finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                    fileInputStream = null;
                }
            }
            catch (IOException ex5) {}
        }
    }
    
    private static BigInteger parseHex(final String s) {
        return new BigInteger(s, 16);
    }
    
    private static String getStoragePath() {
        final String osName = System.getProperty("os.name");
        final String separator = System.getProperty("file.separator");
        final String userHome = System.getProperty("user.home");
        final String vendor = "Example Vendor";
        String folder = "";
        if (osName.startsWith("Mac OS X")) {
            final String library = userHome + separator + "Library";
            final File file = new File(library);
            if (!file.exists()) {
                file.mkdir();
            }
            if (!file.isDirectory()) {
                throw new IllegalStateException(Messages.getString("CskFile.52") + library);
            }
            folder = library + separator + vendor;
        }
        else if (osName.startsWith("Windows")) {
            if (!osName.contains("Windows XP") && !osName.contains(" 2000") && !osName.contains(" 2003")) {
                folder = userHome + separator + "AppData" + separator + "Local" + separator + vendor;
            }
            else {
                folder = userHome + separator + "Local Settings" + separator + "Application Data" + separator + vendor;
            }
        }
        else {
            folder = userHome + separator + ".examplevendor";
        }
        if (CskFile.directoryOverride != null && CskFile.directoryOverride.length() > 0) {
            folder = CskFile.directoryOverride;
        }
        File file = new File(folder);
        if (!file.exists()) {
            file.mkdir();
        }
        if (!file.exists()) {
            file = new File(folder = userHome + separator + vendor);
            file.mkdir();
        }
        if (!file.isDirectory()) {
            throw new IllegalStateException(Messages.getString("CskFile.52") + folder);
        }
        return folder + separator + FILE_NAME;
    }
}
