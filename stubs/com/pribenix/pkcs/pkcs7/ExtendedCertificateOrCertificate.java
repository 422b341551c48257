// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 ExtendedCertificateOrCertificate (only the certificate choice), backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnObject;
import com.pribenix.pkix.pkix1explicit.Certificate;

public class ExtendedCertificateOrCertificate extends AsnObject {
    private final Certificate certificate;

    ExtendedCertificateOrCertificate(org.bouncycastle.asn1.x509.Certificate cert) {
        super(cert);
        certificate = new Certificate(cert);
    }

    public Certificate getCertificate() {
        return certificate;
    }
}
