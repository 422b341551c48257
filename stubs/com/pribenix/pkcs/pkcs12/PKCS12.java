// Stand-in for the ASN.1/PKCS library (not available): PKCS#12 key store access, handed on to the JDK's KeyStore "PKCS12".
package com.pribenix.pkcs.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PKCS12Attribute;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.Collections;

import com.pribenix.pkcs.pkcs7.IgnorableAttributes;
import com.pribenix.pkix.pkix1explicit.Certificate;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;

public class PKCS12 {
    private final byte[] der;
    private PrivateKey privateKey;
    private Certificate[] certificates;
    private DERSet keyAttributes = new DERSet();

    public PKCS12(PFX pfx) {
        der = pfx.der;
    }

    /** False when the store does not open with the password (the JDK checks the MAC on load). */
    public boolean verifyMac(PKCS12PasswordKey key) throws IOException {
        try {
            load(key.password);
            return true;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                return false;
            }
            throw e;
        }
    }

    /** Decrypts the private key (the store's first key entry) and reads its attributes. */
    public void decryptKey(char[] password) throws IOException, InvalidKeyException {
        KeyStore ks = load(password);
        try {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias(ks),
                    new KeyStore.PasswordProtection(password));
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (KeyStore.Entry.Attribute a : entry.getAttributes()) {
                if (a instanceof PKCS12Attribute) {
                    v.add(ASN1Primitive.fromByteArray(((PKCS12Attribute) a).getEncoded()));
                }
            }
            privateKey = entry.getPrivateKey();
            keyAttributes = new DERSet(v);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("cannot decrypt the private key: " + e.getMessage(), e);
        }
    }

    /** Reads the key's certificate chain, its own certificate first. */
    public void decryptCerts(char[] password) throws IOException, InvalidKeyException {
        KeyStore ks = load(password);
        try {
            java.security.cert.Certificate[] chain = ks.getCertificateChain(keyAlias(ks));
            Certificate[] certs = new Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                certs[i] = new Certificate(org.bouncycastle.asn1.x509.Certificate.getInstance(chain[i].getEncoded()));
            }
            certificates = certs;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("cannot read the certificates: " + e.getMessage(), e);
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getCertificates() {
        return certificates;
    }

    /** The key entry's attributes (friendlyName, localKeyId, ...); empty before decryptKey. */
    public IgnorableAttributes getKeyAttributes() {
        return new IgnorableAttributes(keyAttributes);
    }

    private KeyStore load(char[] password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(der), password);
            return ks;
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String keyAlias(KeyStore ks) throws KeyStoreException, InvalidKeyException {
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                return alias;
            }
        }
        throw new InvalidKeyException("the keystore holds no private key");
    }
}
