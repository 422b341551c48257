/*
 * Registers a signer with a remote signing server. The constructor derives a 128-byte key from the
 * PIN with a SHA-512 based KeyDerivation and reads the signer settings from the properties file at
 * csjPath. It then stops with an exception if the local DbFile database is invalid or already
 * holds this signer ID. register() loads the private key through CskFile, asks the EC KeyFactory
 * for a public key built on that key's scalar and fixed curve parameters, and sends it
 * RC4-encrypted and Base64-encoded. The request carries an HMAC keyed with the derived key and a
 * signature from the private key. handleResponse checks the server's reply and, on confirmation,
 * stores the signer in the database.
 */
package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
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

public class CsjFile {

	/**
	 * VERSION_2 is the config-file version that loadConfig compares against, while VERSION_1 is
	 * the protocol version a server response must carry; VERSION_NAME and VERSION_KEY hold the
	 * same key text.
	 */
	public static final String VERSION_2 = "2";
	public static final String VERSION_NAME = "Version";
	public static final String SIGNER_ID_KEY = "SignerID";
	public static final String CLIENT_ID_KEY = "ClientID";
	public static final String URL_KEY = "URL";
	public static final String COMPANY_KEY = "Company";
	
	public static final String VERSION_1 = "1";
	public static final String VERSION_KEY = "Version";
	public static final String COMMAND_KEY = "Command";
	public static final String SIGNER_ID_PROPERTY = "SignerID";
	public static final String CLIENT_ID_PROPERTY = "ClientID";
	public static final String PUBLIC_KEY_KEY = "PublicKey";
	public static final String HMAC_KEY = "HMAC";
	public static final String SIGNATURE_KEY = "Signature";
	public static final String PROTOCOL_VERSION = "1";
	public static final String VERSION_PROPERTY = "Version";
	public static final String RESPONSE_KEY = "Response";
	public static final String ERROR_KEY = "Error";
	public static final String CONFIRM_KEY = "Confirm";
	
	/**
	 * Because this is false, verbose & DUMP_KEYS is false on every call, so the derived key is
	 * never printed by the constructor or register().
	 */
	public static final boolean DUMP_KEYS = false;
	/**
	 * These hex constants are parsed by hexToBigInteger in radix 16 into the field prime, curve
	 * coefficients, base point and order used to build the ECParameterSpec in register().
	 */
	private static final String FIELD_MODULUS = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

	private static final String CURVE_A = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC";

	private static final String CURVE_B = "0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00";

	private static final String BASE_X = "00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66";

	private static final String BASE_Y = "011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650";
	private static final String CURVE_ORDER = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409";

	private static final int COFACTOR = 1;
	/**
	 * KEY_LENGTH counts bytes: it sets how many bytes derive produces and how many of them
	 * SecureBytes copies as the RC4 key.
	 */
	private static final int KEY_LENGTH = 128;

	private boolean verbose;
	private String dataDir;
	private String cskPassword;
	private String csjPin;
	private String csjPath;
	/**
	 * Derived once per instance from the PIN; register() uses it both as the RC4 key for the
	 * public key and as the HMAC key.
	 */
	private byte[] rc4Key;
	private String signerId;
	private String clientId;
	private String serverUrl;
	private String company;

	public CsjFile(String dataDir, String cskPassword, String csjPin, String csjPath) throws NoSuchAlgorithmException {
		this(false, dataDir, cskPassword, csjPin, csjPath);
	}

	public CsjFile(boolean verbose, String dataDir, String cskPassword, String csjPin, String csjPath)
			throws NoSuchAlgorithmException {
		this.verbose = verbose;
		this.dataDir = dataDir;
		this.cskPassword = cskPassword;
		this.csjPin = csjPin;
		this.csjPath = csjPath;
		// The PIN is stretched with an empty byte array and the arguments 1 and KEY_LENGTH, giving
		// 128 key bytes.
		KeyDerivation keyDeriver = new KeyDerivation(MessageDigest.getInstance("SHA-512"));
		rc4Key = keyDeriver.derive(csjPin, new byte[0], 1, KEY_LENGTH);
		if (verbose & DUMP_KEYS) {
			System.out.println(Messages.getString("CsjFile.25"));
			HexDump.dump(rc4Key);
		}
		// loadConfig must run before the database check because it is what sets signerId; before
		// it, isRegistered would be asked about null.
		loadConfig();
		DbFile db = new DbFile(dataDir);
		// An instance can only be built for a signer the database does not list yet; an invalid
		// database gives CsjFile.26, an already registered signer gives CsjFile.27 followed by the
		// ID.
		if (db.isValid()) {
			if (db.isRegistered(signerId))
				throw new IllegalStateException(Messages.getString("CsjFile.27") + signerId);
		} else
			throw new IllegalStateException(Messages.getString("CsjFile.26"));
	}
	
	/**
	 * loadConfig swallows read errors and never checks these fields itself, so callers use this to
	 * see whether the three required settings were found; company is optional.
	 */
	public boolean isValid(){
		return signerId!=null && clientId!=null && serverUrl!=null;
	}

	public String getCompany() {
		return company;
	}
	
	public void register() throws IOException, NoSuchAlgorithmException {
		if (verbose) {
			System.out.println(Messages.getString("CsjFile.28"));
		}
		CskFile cskFile = new CskFile(verbose, dataDir, cskPassword);
		if (!cskFile.isValid()) {
			throw new IllegalStateException(Messages.getString("CsjFile.29"));
		}
		BigInteger p = hexToBigInteger(FIELD_MODULUS);
		ECFieldFp field = new ECFieldFp(p);
		BigInteger a = hexToBigInteger(CURVE_A);
		BigInteger b = hexToBigInteger(CURVE_B);
		EllipticCurve curve = new EllipticCurve(field, a, b);
		BigInteger bx = hexToBigInteger(BASE_X);
		BigInteger by = hexToBigInteger(BASE_Y);
		ECPoint base = new ECPoint(bx, by);
		BigInteger order = hexToBigInteger(CURVE_ORDER);
		ECParameterSpec params = new ECParameterSpec(curve, base, order, COFACTOR);
		if (params == null) {
			throw new IllegalStateException(Messages.getString("CsjFile.30"));
		}
		ECPrivateKey privateKey = null;
		ECPublicKey publicKey = null;
		byte[] x = null;
		byte[] y = null;
		try {
			privateKey = cskFile.getPrivateKey();
			if (privateKey == null) {
				throw new IllegalStateException(Messages.getString("CsjFile.31"));
			}
			// The spec pairs the private scalar S with the fixed curve parameters above, not with
			// whatever parameters the loaded key carries.
			ECPrivateKeySpec keySpec = new ECPrivateKeySpec(privateKey.getS(), params);
			KeyFactory keyFactory = KeyFactory.getInstance("EC");
			publicKey = (ECPublicKey) keyFactory.generatePublic(keySpec);
			// BigInteger.toByteArray gives the shortest big-endian two's-complement form, so a
			// coordinate can come back shorter than 66 bytes; it is right-aligned into a zeroed
			// 66-byte array, e.g. a 65-byte result is copied to offset 1 with byte 0 left as zero.
			// Longer results are left unchanged.
			x = publicKey.getW().getAffineX().toByteArray();
			if (x == null) {
				throw new IllegalStateException(Messages.getString("CsjFile.33"));
			}
			if (x.length < 66) {
				byte[] tmp = new byte[66];
				System.arraycopy(x, 0, tmp, 66 - x.length, x.length);
				x = tmp;
			}
			y = publicKey.getW().getAffineY().toByteArray();
			if (y == null) {
				throw new IllegalStateException(Messages.getString("CsjFile.33"));
			}
			if (y.length < 66) {
				byte[] tmp = new byte[66];
				System.arraycopy(y, 0, tmp, 66 - y.length, y.length);
				y = tmp;
			}
			if (verbose) {
				System.out.println(Messages.getString("CsjFile.35"));
				HexDump.dump(x);
				System.out.println(Messages.getString("CsjFile.36"));
				HexDump.dump(y);
			}
		} catch (InvalidKeySpecException e) {
			throw new IllegalStateException(Messages.getString("CsjFile.33"));
		}
		// uncompressed point: 0x04 || X || Y
		byte[] prefix = { 4 };
		// With both coordinates at 66 bytes the buffer is 1 + 66 + 66 = 133 bytes.
		byte[] rawPublicKey = new byte[prefix.length + x.length + y.length];
		System.arraycopy(prefix, 0, rawPublicKey, 0, prefix.length);
		System.arraycopy(x, 0, rawPublicKey, prefix.length, x.length);
		System.arraycopy(y, 0, rawPublicKey, prefix.length + x.length, y.length);
		if (verbose) {
			System.out.println(Messages.getString("CsjFile.37"));
			HexDump.dump(rawPublicKey);
		}
		// A fresh cipher is keyed here so the keystream starts at its beginning, and crypt then
		// encrypts rawPublicKey in place.
		SecureBytes secureKey = new SecureBytes(rc4Key, 0, KEY_LENGTH);
		Rc4Cipher keyCipher = new Rc4Cipher(secureKey);
		if (verbose & DUMP_KEYS) {
			System.out.println(Messages.getString("CsjFile.38"));
			HexDump.dump(rc4Key);
		}
		keyCipher.crypt(rawPublicKey, 0, rawPublicKey.length);
		if (verbose) {
			System.out.println(Messages.getString("CsjFile.39"));
			HexDump.dump(rawPublicKey);
		}
		// For 133 bytes, encodedLength gives 133*4/3 + 4 - 1 = 177 + 3 = 180 Base64 characters.
		byte[] encodedKey = Base64.encode(rawPublicKey);
		if (verbose) {
			System.out.println(Messages.getString("CsjFile.40"));
			HexDump.dump(encodedKey);
		}

		// The MacRequest holds the same five fields as the signed request and is used only to
		// produce the HMAC value copied into it, so the two field sets must stay in step.
		MacRequest mr = new MacRequest(verbose);
		mr.setProperty(VERSION_KEY, PROTOCOL_VERSION);
		mr.setProperty(COMMAND_KEY, "Register Request");
		mr.setProperty(SIGNER_ID_PROPERTY, signerId);
		mr.setProperty(CLIENT_ID_PROPERTY, clientId);
		mr.setProperty(PUBLIC_KEY_KEY, new String(encodedKey));
		mr.computeHmac(rc4Key);

		SignedRequest sr = new SignedRequest(verbose);
		sr.setProperty(VERSION_KEY, PROTOCOL_VERSION);
		sr.setProperty(COMMAND_KEY, "Register Request");
		sr.setProperty(SIGNER_ID_PROPERTY, signerId);
		sr.setProperty(CLIENT_ID_PROPERTY, clientId);
		sr.setProperty(PUBLIC_KEY_KEY, new String(encodedKey));
		sr.setProperty(HMAC_KEY, mr.getProperty(HMAC_KEY));
		// Signing comes after every property, the HMAC included, has been set; the resulting
		// Signature property is read back by the verbose dump below.
		sr.sign(privateKey);

		if (verbose) {
			System.out.println(Messages.getString("CsjFile.43"));
			String ek = new String(encodedKey);
			System.out.println(VERSION_KEY + " = " + PROTOCOL_VERSION);
			System.out.println(COMMAND_KEY + " = " + "Register Request");
			System.out.println(SIGNER_ID_PROPERTY + " = " + signerId);
			System.out.println(CLIENT_ID_PROPERTY + " = " + clientId);
			System.out.println(PUBLIC_KEY_KEY + " = ");
			HexDump.dump(ek.getBytes());
			System.out.println(Messages.getString("CsjFile.50") + HMAC_KEY + " = ");
			HexDump.dump(sr.getProperty(HMAC_KEY).getBytes());
			System.out.println(Messages.getString("CsjFile.50") + SIGNATURE_KEY + " = ");
			HexDump.dump(sr.getProperty(SIGNATURE_KEY).getBytes());
			System.out.println("]");
		}

		// A malformed serverUrl raises MalformedURLException, an IOException, which register()
		// passes to its caller.
		URL url = new URL(serverUrl);
		ServerInteraction si = new ServerInteraction(verbose, url);
		si.send(sr);
		Properties response = si.receive();
		handleResponse(response);
	}

	/**
	 * Accepts only a reply whose Version is "1", whose Response is "Register Response" and which
	 * has a Confirm entry; every other case throws IllegalStateException, with the server's Error
	 * text appended when one is present. Only an accepted reply writes the signer ID, client ID
	 * and server URL to the database.
	 */
	private void handleResponse(Properties response) throws IOException {
		if (verbose) {
			System.out.println(Messages.getString("CsjFile.55"));
			System.out.println(VERSION_KEY + " = " + response.getProperty(VERSION_KEY));
			System.out.println(RESPONSE_KEY + " = " + response.getProperty(RESPONSE_KEY));
			System.out.println(CONFIRM_KEY + " = " + response.getProperty(CONFIRM_KEY));
			System.out.println(ERROR_KEY + " = " + response.getProperty(ERROR_KEY));
			System.out.println("]");
		}
		String version = response.getProperty(VERSION_KEY);
		if (version != null && version.equals(VERSION_1)) {
			String action = response.getProperty(RESPONSE_KEY);
			if (action == null) {
				String message = response.getProperty(ERROR_KEY);
				if (message == null)
					throw new IllegalStateException(Messages.getString("CsjFile.63"));
				else {
					throw new IllegalStateException(Messages.getString("CsjFile.62") + message);
				}
			} else {
				if (action.equals("Register Response")) {
					// Only the presence of Confirm is checked; any value, even an empty string,
					// counts as confirmation.
					String confirm = response.getProperty(CONFIRM_KEY);
					if (confirm == null) {
						String message = response.getProperty(ERROR_KEY);
						if (message == null)
							throw new IllegalStateException(Messages.getString("CsjFile.63"));
						else {
							throw new IllegalStateException(Messages.getString("CsjFile.62") + message);
						}
					} else {
						DbFile db = new DbFile(dataDir);
						if (db.isValid()) {
							db.storeEntry(signerId, clientId, serverUrl);
						} else
							throw new IllegalStateException(Messages.getString("CsjFile.26"));
					}
				} else {
					throw new IllegalStateException(Messages.getString("CsjFile.66"));
				}
			}
		} else {
			String message = response.getProperty(ERROR_KEY);
			if (message == null)
				throw new IllegalStateException(Messages.getString("CsjFile.61"));
			else {
				throw new IllegalStateException(Messages.getString("CsjFile.62") + message);
			}
		}
	}

	/**
	 * A missing file throws CsjFile.70 with the path and an unreadable one throws CsjFile.71.
	 * FileNotFoundException and IOException during loading are ignored, leaving the fields null
	 * for isValid to report. The settings are read whatever the Version is; the VERSION_2 check
	 * only gates the verbose printout.
	 */
	private void loadConfig() {
		File config = new File(csjPath);
		if (!config.exists())
			throw new IllegalStateException(Messages.getString("CsjFile.70") + csjPath);
		if (config.canRead()) {
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(csjPath);
				Properties props = new Properties();
				props.load(stream);
				String version = props.getProperty(VERSION_NAME);
				signerId = props.getProperty(SIGNER_ID_KEY);
				clientId = props.getProperty(CLIENT_ID_KEY);
				serverUrl = props.getProperty(URL_KEY);
				company = props.getProperty(COMPANY_KEY);
				if (version != null && version.equals(VERSION_2)) {
					if (signerId != null && clientId != null && serverUrl != null) {
						if (verbose) {
							System.out.println(Messages.getString("CsjFile.72"));
							System.out.println(VERSION_NAME + " = " + version);
							System.out.println(SIGNER_ID_KEY + " = " + signerId);
							System.out.println(CLIENT_ID_KEY + " = " + clientId);
							System.out.println(URL_KEY + " = " + serverUrl);
							System.out.println(COMPANY_KEY + " = " + company);
							System.out.println("]");
						}
					}
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				// Closing in finally releases the file handle whether or not load succeeded, and
				// any close error is ignored.
				try {
					if (stream != null) {
						stream.close();
						stream = null;
					}
				} catch (IOException e) {
				}
			}
		} else {
			throw new IllegalStateException(Messages.getString("CsjFile.71"));
		}
	}

	/**
	 * Radix-16 parsing without a sign gives a non-negative value, so leading "00" or "01" digits
	 * only fix the magnitude.
	 */
	private static BigInteger hexToBigInteger(String hex) {
		return new BigInteger(hex, 16);
	}
}
