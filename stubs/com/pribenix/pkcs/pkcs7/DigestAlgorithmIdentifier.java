// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 DigestAlgorithmIdentifier, backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import com.pribenix.asn.AsnObject;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class DigestAlgorithmIdentifier extends AsnObject {
    private static final Map<String, ASN1ObjectIdentifier> OIDS = Map.of(
            "SHA1", X509ObjectIdentifiers.id_SHA1,
            "SHA224", NISTObjectIdentifiers.id_sha224,
            "SHA256", NISTObjectIdentifiers.id_sha256,
            "SHA384", NISTObjectIdentifiers.id_sha384,
            "SHA512", NISTObjectIdentifiers.id_sha512);

    final AlgorithmIdentifier id;

    /** name as "SHA512" or "SHA1"; the callers pass no params. */
    public DigestAlgorithmIdentifier(String name, AsnObject params) throws NoSuchAlgorithmException {
        this(new AlgorithmIdentifier(oid(name)));
    }

    DigestAlgorithmIdentifier(AlgorithmIdentifier id) {
        super(id);
        this.id = id;
    }

    private static ASN1ObjectIdentifier oid(String name) throws NoSuchAlgorithmException {
        ASN1ObjectIdentifier oid = name == null ? null : OIDS.get(name.toUpperCase());
        if (oid == null) {
            throw new NoSuchAlgorithmException("unknown digest algorithm: " + name);
        }
        return oid;
    }

    /** The digest's name ("SHA512") for an algorithm identifier, or its dotted OID when unknown. */
    static String name(AlgorithmIdentifier id) {
        for (Map.Entry<String, ASN1ObjectIdentifier> e : OIDS.entrySet()) {
            if (e.getValue().equals(id.getAlgorithm())) {
                return e.getKey();
            }
        }
        return id.getAlgorithm().getId();
    }
}
