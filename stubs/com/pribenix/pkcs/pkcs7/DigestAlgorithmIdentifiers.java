// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 DigestAlgorithmIdentifiers (SET OF), backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnSetOfAny;

public class DigestAlgorithmIdentifiers extends AsnSetOfAny {
    public DigestAlgorithmIdentifiers() {
    }
}
