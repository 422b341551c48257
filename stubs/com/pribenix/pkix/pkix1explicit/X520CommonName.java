// Stand-in for the ASN.1/PKCS library (not available): X.520 common name (a DirectoryString), backed by BouncyCastle.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnString;
import org.bouncycastle.asn1.ASN1Encodable;

public class X520CommonName extends AsnString {
    X520CommonName(ASN1Encodable value) {
        super(value);
    }
}
