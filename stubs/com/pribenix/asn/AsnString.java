// Stand-in for the ASN.1/PKCS library (not available): an ASN.1 character string, backed by BouncyCastle.
package com.pribenix.asn;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;

public class AsnString extends AsnObject {
    /** value must be one of BouncyCastle's string types (an ASN1String). */
    protected AsnString(ASN1Encodable value) {
        super(value);
    }

    public String getValue() {
        return ((ASN1String) toAsn1()).getString();
    }
}
