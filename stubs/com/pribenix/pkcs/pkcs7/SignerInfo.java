// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 SignerInfo (no signed attributes), backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import java.io.IOException;
import java.math.BigInteger;

import com.pribenix.asn.AsnObject;
import com.pribenix.pkix.pkix1explicit.Name;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;

public class SignerInfo extends AsnObject {
    final org.bouncycastle.asn1.pkcs.SignerInfo info;

    /** A version 1 SignerInfo carrying signature, made over the content itself (no signed attributes). */
    public SignerInfo(Name issuer, BigInteger serial, DigestAlgorithmIdentifier digest,
            DigestEncryptionAlgorithmIdentifier encryption, byte[] signature) throws IOException {
        this(new org.bouncycastle.asn1.pkcs.SignerInfo(new ASN1Integer(1),
                new org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber(X500Name.getInstance(issuer.encode(2)), serial),
                digest.id, null, encryption.id, new DEROctetString(signature), null));
    }

    SignerInfo(org.bouncycastle.asn1.pkcs.SignerInfo info) {
        super(info);
        this.info = info;
    }

    /** The JCA signature name, e.g. "SHA512withECDSA" or "SHA1withRSA". */
    public String getSignatureAlg() {
        String digest = DigestAlgorithmIdentifier.name(info.getDigestAlgorithm());
        return DigestEncryptionAlgorithmIdentifier.signatureName(digest, info.getDigestEncryptionAlgorithm());
    }

    public byte[] getSignature() {
        return info.getEncryptedDigest().getOctets();
    }

    public Name getIssuer() {
        return new Name(info.getIssuerAndSerialNumber().getName());
    }

    public BigInteger getSerialNum() {
        return info.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue();
    }
}
