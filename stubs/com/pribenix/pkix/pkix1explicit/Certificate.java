// Stand-in for the ASN.1/PKCS library (not available): X.509 Certificate, backed by BouncyCastle.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnObject;

public class Certificate extends AsnObject {
    private final org.bouncycastle.asn1.x509.Certificate cert;

    public Certificate(org.bouncycastle.asn1.x509.Certificate cert) {
        super(cert);
        this.cert = cert;
    }

    public AsnObject getTBSCertificate() {
        return new AsnObject(cert.getTBSCertificate());
    }

    public Name getSubjectName() {
        return new Name(cert.getSubject());
    }

    public Name getIssuerName() {
        return new Name(cert.getIssuer());
    }

    /** The serial number as two's-complement bytes, as new BigInteger(byte[]) takes them. */
    public byte[] getSerialNumber() {
        return cert.getSerialNumber().getValue().toByteArray();
    }

    public Validity getValidity() {
        return new Validity(cert.getStartDate(), cert.getEndDate());
    }
}
