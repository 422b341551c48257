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
    private static final int DERIVED_KEY_BITS = 256;
    private boolean verbose;
    private static String directoryOverride;
    private String passphrase;
    private ECPrivateKey privateKey;
    private String description;
    private String filePath;
    
    public CskFile(final String s, final String s2) {
        this(false, s, s2);
    }
    
    public CskFile(final boolean b, final String s, final String s2) {
        this.verbose = b;
        CskFile.directoryOverride = s;
        this.passphrase = s2;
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
        final byte[] array = new byte[256];
        random.nextBytes(array);
        final Rc4Cipher rc4Cipher = new Rc4Cipher(array);
        final byte[] array2 = new byte[8];
        random.nextBytes(array2);
        rc4Cipher.crypt(array2, 0, 8);
        final byte[] encode = Base64.encode(array2);
        if (this.verbose) {
            System.out.println(Messages.getString("CskFile.15"));
            HexDump.dump(array2);
        }
        // The private scalar is stored encrypted under a key derived from the passphrase and salt.
        final byte[] derive = new KeyDerivation(MessageDigest.getInstance("SHA-512")).derive(this.passphrase, array2, 1000, 256);
        if (false & this.verbose) {
            System.out.println(Messages.getString("CsjFile.38"));
            HexDump.dump(derive);
        }
        final Rc4Cipher rc4Cipher2 = new Rc4Cipher(new SecureBytes(derive, 0, 256));
        final BigInteger s = this.privateKey.getS();
        final byte[] byteArray = s.toByteArray();
        rc4Cipher2.crypt(byteArray, 0, byteArray.length);
        final byte[] encode2 = Base64.encode(byteArray);
        if (false & this.verbose) {
            System.out.println(Messages.getString("CskFile.18"));
            HexDump.dump(s.toByteArray());
            System.out.println(Messages.getString("CskFile.19"));
            HexDump.dump(byteArray);
        }
        FileOutputStream fileOutputStream = null;
        try {
            final String storagePath = getStoragePath();
            fileOutputStream = new FileOutputStream(storagePath);
            final Properties properties = new Properties();
            properties.setProperty("Version", "2");
            properties.setProperty("PrivateKey", new String(encode2));
            properties.setProperty("Salt", new String(encode));
            properties.store(fileOutputStream, "Do not edit manually.  Generated automatically by Example Vendor tools.");
            this.filePath = storagePath;
            if (this.verbose) {
                System.out.println(Messages.getString("CskFile.20"));
                System.out.println("Version = 2");
                System.out.println(Messages.getString("CsjFile.50") + "Salt" + " =");
                HexDump.dump(encode);
                System.out.println(Messages.getString("CskFile.24") + "PrivateKey" + " =");
                HexDump.dump(encode2);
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
    
    public void setCompany(final String property) {
        if (this.filePath == null) {
            throw new IllegalStateException(Messages.getString("CsjFile.29"));
        }
        Properties properties = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            (properties = new Properties()).load(fileInputStream);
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
        if (property == null) {
            properties.remove("Company");
        }
        else {
            properties.setProperty("Company", property);
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(this.filePath);
            properties.store(fileOutputStream, "Do not edit manually.  Generated automatically by Example Vendor tools.");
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
            final String property = properties.getProperty("Version");
            final String property2 = properties.getProperty("Salt");
            final String property3 = properties.getProperty("PrivateKey");
            if (property == null || !property.equals("2")) {
                return;
            }
            if (property2 != null && property3 != null) {
                if (this.verbose) {
                    System.out.println(Messages.getString("CskFile.20"));
                    System.out.println("Version = " + property);
                    System.out.println(Messages.getString("CsjFile.50") + "Salt" + " =");
                    HexDump.dump(property2.getBytes());
                    System.out.println(Messages.getString("CskFile.24") + "PrivateKey" + " =");
                    HexDump.dump(property3.getBytes());
                }
                if (this.passphrase != null && this.passphrase.length() > 0) {
                    final byte[] decode = Base64.decode(property2.getBytes());
                    if (this.verbose) {
                        System.out.println("Salt =");
                        HexDump.dump(decode);
                    }
                    final byte[] derive = new KeyDerivation(MessageDigest.getInstance("SHA-512")).derive(this.passphrase, decode, 1000, 256);
                    if (false & this.verbose) {
                        System.out.println(Messages.getString("CsjFile.38"));
                        HexDump.dump(derive);
                    }
                    final Rc4Cipher rc4Cipher = new Rc4Cipher(new SecureBytes(derive, 0, 256));
                    final byte[] decode2 = Base64.decode(property3.getBytes());
                    rc4Cipher.crypt(decode2, 0, decode2.length);
                    final BigInteger s = new BigInteger(decode2);
                    if (false & this.verbose) {
                        System.out.println(Messages.getString("CskFile.41"));
                        HexDump.dump(decode2);
                        System.out.println(Messages.getString("CskFile.18"));
                        HexDump.dump(s.toByteArray());
                    }
                    final BigInteger hex = parseHex("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
                    final ECFieldFp ecFieldFp = new ECFieldFp(hex);
                    final EllipticCurve ellipticCurve = new EllipticCurve(ecFieldFp, parseHex("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC"), parseHex("0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00"));
                    final ECPoint ecPoint = new ECPoint(parseHex("00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66"), parseHex("011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650"));
                    final ECParameterSpec ecParameterSpec = new ECParameterSpec(ellipticCurve, ecPoint, parseHex("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409"), 1);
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
        final String property = System.getProperty("os.name");
        final String property2 = System.getProperty("file.separator");
        final String property3 = System.getProperty("user.home");
        final String s = "Example Vendor";
        String s2 = "";
        if (property.startsWith("Mac OS X")) {
            final String s3 = property3 + property2 + "Library";
            final File file = new File(s3);
            if (!file.exists()) {
                file.mkdir();
            }
            if (!file.isDirectory()) {
                throw new IllegalStateException(Messages.getString("CskFile.52") + s3);
            }
            s2 = s3 + property2 + s;
        }
        else if (property.startsWith("Windows")) {
            if (!property.contains("Windows XP") && !property.contains(" 2000") && !property.contains(" 2003")) {
                s2 = property3 + property2 + "AppData" + property2 + "Local" + property2 + s;
            }
            else {
                s2 = property3 + property2 + "Local Settings" + property2 + "Application Data" + property2 + s;
            }
        }
        else {
            s2 = property3 + property2 + ".examplevendor";
        }
        if (CskFile.directoryOverride != null && CskFile.directoryOverride.length() > 0) {
            s2 = CskFile.directoryOverride;
        }
        File file = new File(s2);
        if (!file.exists()) {
            file.mkdir();
        }
        if (!file.exists()) {
            file = new File(s2 = property3 + property2 + s);
            file.mkdir();
        }
        if (!file.isDirectory()) {
            throw new IllegalStateException(Messages.getString("CskFile.52") + s2);
        }
        return s2 + property2 + "barsigner.csk";
    }
}
