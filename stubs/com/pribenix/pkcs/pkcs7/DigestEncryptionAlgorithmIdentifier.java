// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 DigestEncryptionAlgorithmIdentifier, backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import com.pribenix.asn.AsnObject;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class DigestEncryptionAlgorithmIdentifier extends AsnObject {
    private static final Map<String, ASN1ObjectIdentifier> OIDS = Map.of(
            "SHA1withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA1,
            "SHA224withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA224,
            "SHA256withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA256,
            "SHA384withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA384,
            "SHA512withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA512,
            "RSA", PKCSObjectIdentifiers.rsaEncryption,
            "DSA", X9ObjectIdentifiers.id_dsa);

    final AlgorithmIdentifier id;

    /** name as "SHA512withECDSA", "RSA" or "DSA"; the callers pass no params (RSA gets NULL). */
    public DigestEncryptionAlgorithmIdentifier(String name, AsnObject params) throws NoSuchAlgorithmException {
        this(identifier(name));
    }

    DigestEncryptionAlgorithmIdentifier(AlgorithmIdentifier id) {
        super(id);
        this.id = id;
    }

    private static AlgorithmIdentifier identifier(String name) throws NoSuchAlgorithmException {
        for (Map.Entry<String, ASN1ObjectIdentifier> e : OIDS.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return new AlgorithmIdentifier(e.getValue(), e.getValue().equals(PKCSObjectIdentifiers.rsaEncryption) ? DERNull.INSTANCE : null);
            }
        }
        throw new NoSuchAlgorithmException("unknown digest encryption algorithm: " + name);
    }

    /** The JCA signature name for a digest name and a digest encryption algorithm, e.g. "SHA1withRSA". */
    static String signatureName(String digest, AlgorithmIdentifier id) {
        ASN1ObjectIdentifier oid = id.getAlgorithm();
        if (oid.equals(PKCSObjectIdentifiers.rsaEncryption)) {
            return digest + "withRSA";
        }
        if (oid.equals(X9ObjectIdentifiers.id_dsa)) {
            return digest + "withDSA";
        }
        if (oid.equals(X9ObjectIdentifiers.id_ecPublicKey)) {
            return digest + "withECDSA";
        }
        for (Map.Entry<String, ASN1ObjectIdentifier> e : OIDS.entrySet()) {
            if (e.getValue().equals(oid)) {
                return e.getKey();
            }
        }
        return oid.getId();
    }
}
