// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 ExtendedCertificatesAndCertificates (the plain X.509 ones), backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnSetOfAny;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

public class ExtendedCertificatesAndCertificates extends AsnSetOfAny {
    /** Keeps the X.509 certificates of the set; extended (tagged) certificates are left out. */
    ExtendedCertificatesAndCertificates(ASN1Set set) {
        for (ASN1Encodable e : set) {
            if (e instanceof ASN1Sequence) {
                addValue(new ExtendedCertificateOrCertificate(org.bouncycastle.asn1.x509.Certificate.getInstance(e)));
            }
        }
    }
}
